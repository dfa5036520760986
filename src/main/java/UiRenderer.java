/*
 * Static drawing helpers for a 320 by 240 screen, built on MIDP Graphics. Numbers and small icons
 * come from horizontal strips in GameDataLoader.unitSprites: a clip one cell wide is set, then the
 * whole strip is drawn shifted left, and glyphSizes gives each strip's cell size. A packed bitmap
 * font is read once in the static initializer and plotted pixel by pixel by drawGlyph and
 * drawGlyphs. drawClippedImage and drawBackgroundClipped use an extra clip rectangle stored by
 * setClipRect and switched by setClipEnabled, and they map local transform codes through
 * mapTransform. Most methods reset the clip when done, either to the screen or to a 30000-pixel
 * square.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {

    private static final int COLOR_BUTTON_GREEN = 65280;
    /**
     * When true, the two clipped image methods also restrict drawing to the rectangle stored by
     * setClipRect.
     */
    private static boolean clipEnabled = false;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * One row per strip size. Column 0 is the cell width used for clipping and for stepping
     * between cells, column 1 the cell height, and column 2 the width used for anchoring and digit
     * spacing. For example, size 0 cells are 18 by 22, with 18-pixel digit steps.
     */
    private static final byte glyphSizes[][] = {
        {
            18, 22, 18
        }, {
            6, 8, 7
        }, {
            6, 7, 5
        }, {
            12, 17, 12
        }, {
            9, 12, 9
        }, {
            5, 7, 4
        }, {
            24, 31, 20
        }
    };
    /**
     * Three gradients of 11 colours, one colour per glyph pixel row, chosen by drawGlyph's
     * colorRow.
     */
    private static final int glyphColors[][] = {
        {
            16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873,
            14241873
        }, {
            11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474,
            298474
        }, {
            16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760,
            16725760
        }
    };
    /**
     * Packed font bytes, 18 per glyph code.
     */
    private static byte fontData[];
    /**
     * Scratch values shared between calls of drawGlyph.
     */
    private static int glyphOffset;
    private static int pixelX;
    private static int pixelY;
    /**
     * Scratch copy used by drawNumber to count digits, so value itself is kept for drawing.
     */
    private static int number;

    static {
        // Runs at class initialisation; SplashState's class only serves to resolve the resource
        // path. A read failure prints the trace and loading continues.
        if (fontData == null) {
            DataInputStream dataInputStream = new DataInputStream(MIDPHelper.getResourceAsStream(SplashState.getInstance().getClass(), "/u/font.hy"));
            try {
                // The font file starts with an int giving the byte count, then the packed glyphs.
                fontData = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(fontData);
                dataInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Places the two labels in the bottom corners: left-aligned at x 0 (anchor 20, TOP | LEFT) and
     * right-aligned at x 320 (anchor 24, TOP | RIGHT).
     */
    public static void drawConfirmButtons(Graphics g) {
        drawColoredText(g, "\u662f", 0, 234 - ColorCodes.fontHeight, 20, COLOR_BUTTON_GREEN);
        drawColoredText(g, "\u5426", 320, 234 - ColorCodes.fontHeight, 24, COLOR_BUTTON_GREEN);
    }

    /**
     * Draws three one-pixel rounded outlines, each inset one pixel from the last, then fills the
     * interior inset by three.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(9339775);
        g.drawRoundRect(x, y, width, height, 8, 8);
        g.setColor(11246738);
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
        g.setColor(15065557);
        g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
        g.setColor(13024168);
        g.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 8, 8);
    }

    /**
     * Anchor values are MIDP flags: 3 centres both ways, 6 and 10 centre vertically at the left or
     * right, and 17, 24, 33, 36 and 40 mean top-centre, top-right, bottom-centre, bottom-left and
     * bottom-right. Any other value, such as 20, leaves x and y as the top-left corner.
     */
    public static void drawIcon(Graphics g, int frame, int x, int y, int size, int anchor) {
        switch (anchor) {
        case 3: // '\003'
            x -= glyphSizes[size][2] >> 1;
            y -= glyphSizes[size][1] >> 1;
            break;

        case 6: // '\006'
            y -= glyphSizes[size][1] >> 1;
            break;

        case 10: // '\n'
            x -= glyphSizes[size][2];
            y -= glyphSizes[size][1] >> 1;
            break;

        case 17: // '\021'
            x -= glyphSizes[size][2] >> 1;
            break;

        case 24: // '\030'
            x -= glyphSizes[size][2];
            break;

        case 33: // '!'
            x -= glyphSizes[size][2] >> 1;
            y -= glyphSizes[size][1];
            break;

        case 36: // '$'
            y -= glyphSizes[size][1];
            break;

        case 40: // '('
            x -= glyphSizes[size][2];
            y -= glyphSizes[size][1];
            break;
        }
        g.setClip(x, y, glyphSizes[size][0], glyphSizes[size][1]);
        // Icon frames start at cell 10, after the ten digit cells that drawNumber uses. For
        // example, frame 0 of size 0 shifts the strip left by 180 pixels.
        g.drawImage(GameDataLoader.unitSprites[size], x - (frame + 10) * glyphSizes[size][0], y, 20);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws two one-pixel rows, light above dark, each length + 1 pixels long because drawLine
     * includes both ends.
     */
    public static void drawLine(Graphics g, int x, int y, int length, boolean flag) {
        g.setColor(15065557);
        g.drawLine(x, y, x + length, y);
        g.setColor(9339775);
        g.drawLine(x, y + 1, x + length, y + 1);
    }

    /**
     * Draws the width by height region at srcX, srcY with its top-left at x, y. Without a
     * transform, it clips to the target and offsets the whole image instead of calling drawRegion.
     * The stored clip replaces the current one, whereas drawBackgroundClipped intersects it with
     * the screen.
     */
    public static void drawClippedImage(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (clipEnabled) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (transform == 0) {
            g.clipRect(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            g.drawRegion(image, srcX, srcY, width, height, mapTransform(transform), x, y, 0);
        }
        // Resets to a 30000-pixel square, which covers far more than the screen.
        g.setClip(0, 0, 30000, 30000);
    }

    public static void drawColoredText(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws the string in white at the eight positions around (160, 236), then in red on top,
     * which gives a one-pixel outline; anchor 65 is HCENTER | BASELINE.
     */
    public static void drawOutlinedText(Graphics g, String s, int i, int j, int k, int l, int m) {
        g.setFont(ColorCodes.font);
        g.setColor(16777215);
        g.drawString(s, 160, 235, 65);
        g.drawString(s, 159, 236, 65);
        g.drawString(s, 159, 235, 65);
        g.drawString(s, 159, 237, 65);
        g.drawString(s, 161, 235, 65);
        g.drawString(s, 160, 237, 65);
        g.drawString(s, 161, 236, 65);
        g.drawString(s, 161, 237, 65);
        g.setColor(16711680);
        g.drawString(s, 160, 236, 65);
    }

    /**
     * Each glyph advances 12 pixels. Anchor 2 centres the row and raises it 6, anchor 1 only
     * raises it 6, and anchor 3 centres it and raises it 12. For example, four codes with anchor 2
     * at (160, 132) start at x 136, y 126, and the last one starts at x 172.
     */
    public static void drawGlyphs(Graphics g, short codes[], int colorRow, int x, int y, int anchor) {
        switch (anchor) {
        case 2: // '\002'
            x -= codes.length * 6;
            // fall through

        case 1: // '\001'
            y -= 6;
            break;

        case 3: // '\003'
            x -= codes.length * 6;
            y -= 12;
            break;
        }
        for (int index = 0; index < codes.length; index++) {
            drawGlyph(g, codes[index], colorRow, x, y);
            x += 12;
        }

    }

    public static void setClipEnabled(boolean flag) {
        clipEnabled = flag;
    }

    /**
     * Draws icon cell 10 of size 2 bottom-centred at x, y. The left number is right-aligned 3
     * pixels to its left, and the right number left-aligned 3 pixels to its right.
     */
    public static void drawPanel(Graphics g, int left, int right, int x, int y) {
        drawIcon(g, 0, x, y, 2, 33);
        drawNumber(g, left, x - 3, y, 2, 40);
        drawNumber(g, right, x + 3, y, 2, 36);
    }

    /**
     * Draws the decimal value from its last digit leftwards, one cell per digit. The first switch
     * moves x to where the rightmost digit ends; anchors 10 and 40 already give that edge. With
     * anchor 20, size 2 and value 123, x moves 15 to the right and the digits land at x + 10, x +
     * 5 and x. Zero still draws one digit because both loops are do-while.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int size, int anchor) {
        number = value;
        // move x to the right edge according to the digit count
        switch (anchor) {
        case 0: // '\0'
        case 20: // '\024'
            do {
                x += glyphSizes[size][2];
            } while ((number /= 10) != 0);
            break;

        case 3: // '\003'
            do {
                x += glyphSizes[size][2] >> 1;
            } while ((number /= 10) != 0);
            y -= glyphSizes[size][1] >> 1;
            break;

        case 6: // '\006'
            do {
                x += glyphSizes[size][2];
            } while ((number /= 10) != 0);
            y -= glyphSizes[size][1] >> 1;
            break;

        case 10: // '\n'
            y -= glyphSizes[size][1] >> 1;
            break;

        case 17: // '\021'
            do {
                x += glyphSizes[size][2] >> 1;
            } while ((number /= 10) != 0);
            break;

        case 33: // '!'
            do {
                x += glyphSizes[size][2] >> 1;
            } while ((number /= 10) != 0);
            y -= glyphSizes[size][1];
            break;

        case 36: // '$'
            do {
                x += glyphSizes[size][2];
            } while ((number /= 10) != 0);
            y -= glyphSizes[size][1];
            break;

        case 40: // '('
            y -= glyphSizes[size][1];
            break;
        }
        do {
            x -= glyphSizes[size][2];
            g.setClip(x, y, glyphSizes[size][0], glyphSizes[size][1]);
            // value % 10 picks the digit cell by shifting the strip left by that many cell widths.
            g.drawImage(GameDataLoader.unitSprites[size], x - value % 10 * glyphSizes[size][0], y, 20);
        } while ((value /= 10) != 0);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws the image at x 160 with the given y and anchor, clipped to the screen.
     */
    public static void drawImageCentered(Graphics g, Image image, int i, int j, int y, int anchor) {
        g.setClip(0, 0, 320, 240);
        g.drawImage(image, 160, y, anchor);
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Like drawClippedImage, but it starts from the full screen and intersects the stored clip
     * with it.
     */
    public static void drawBackgroundClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        if (width <= 0 || height <= 0) {
            return;
        }
        g.setClip(0, 0, 320, 240);
        if (clipEnabled) {
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
        if (transform == 0) {
            g.clipRect(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            g.drawRegion(image, srcX, srcY, width, height, mapTransform(transform), x, y, 0);
        }
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Types 0 to 2 draw value bottom-centred with strip sizes 3, 0 and 4. Type 3 with value 0
     * draws the 40 by 22 region at (180, 0) of strip 0, with its top-left 20 pixels up and left of
     * x, y; any other value draws a fixed string in blue.
     */
    public static void drawStatus(Graphics g, int type, int value, int x, int y) {
        switch (type) {
        case 0: // '\0'
            drawNumber(g, value, x, y, 3, 33);
            break;

        case 1: // '\001'
            drawNumber(g, value, x, y, 0, 33);
            break;

        case 2: // '\002'
            drawNumber(g, value, x, y, 4, 33);
            break;

        case 3: // '\003'
            switch (value) {
            case 0: // '\0'
                drawBackgroundClipped(g, GameDataLoader.unitSprites[0], 180, 0, 40, 22, 0, x - 20, y - 20);
                break;

            default:
                g.setColor(255);
                g.drawString("\u5176\u4ED6\u72B6\u6001", x, y, 65);
                break;
            }
            break;
        }
    }

    public static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Each pair of rows uses three bytes. An even row takes all 8 bits of one byte and the top 3
     * bits of the next; the odd row after it takes the low 4 bits of that same byte and the top 7
     * bits of a third byte. Rows 0 to 9 therefore use 15 bytes, and row 10 uses two more. colorRow
     * -1 keeps the caller's colour; any other value gives each row its own gradient entry.
     */
    public static void drawGlyph(Graphics g, int code, int colorRow, int x, int y) {
        // each glyph is 11 rows of 11 pixels packed into 18 bytes
        glyphOffset = code * 18;
        for (int row = 0; row < 11; row++) {
            if (colorRow != -1) {
                g.setColor(glyphColors[colorRow][row]);
            }
            if ((row & 1) == 0) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((fontData[glyphOffset] & 1 << 7 - bit) != 0) {
                        pixelX = x + bit;
                        pixelY = y + row;
                        // A line from a point to itself plots a single pixel.
                        g.drawLine(pixelX, pixelY, pixelX, pixelY);
                    }
                }

                // Stays on this byte, because the following odd row reads its low 4 bits.
                glyphOffset++;
                for (int bit = 0; bit < 3; bit++) {
                    if ((fontData[glyphOffset] & 1 << 7 - bit) != 0) {
                        pixelX = x + bit + 8;
                        pixelY = y + row;
                        g.drawLine(pixelX, pixelY, pixelX, pixelY);
                    }
                }

            } else {
                for (int bit = 0; bit < 4; bit++) {
                    if ((fontData[glyphOffset] & 1 << 3 - bit) != 0) {
                        pixelX = x + bit;
                        pixelY = y + row;
                        g.drawLine(pixelX, pixelY, pixelX, pixelY);
                    }
                }

                glyphOffset++;
                for (int bit = 0; bit < 7; bit++) {
                    if ((fontData[glyphOffset] & 1 << 7 - bit) != 0) {
                        pixelX = x + bit + 4;
                        pixelY = y + row;
                        g.drawLine(pixelX, pixelY, pixelX, pixelY);
                    }
                }

                glyphOffset++;
            }
        }

    }

    /**
     * Converts world coordinates to screen coordinates through the camera, then draws a 25 by 3
     * black outline and a grey 24 by 2 background. It then fills value * 24 / max pixels in two
     * tones; for example, value 30 of max 120 fills 6 pixels.
     */
    public static void drawProgressBar(Graphics g, int value, int max, int x, int y) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.drawRect(x - BattleScene.cameraX - 13, y - BattleScene.cameraY - 2, 25, 3);
        g.setColor(4473924);
        g.fillRect(x - BattleScene.cameraX - 12, y - BattleScene.cameraY - 1, 24, 2);
        g.setColor(15874591);
        g.fillRect(x - BattleScene.cameraX - 12, y - BattleScene.cameraY - 1, value * 24 / max, 1);
        g.setColor(10299161);
        g.fillRect(x - BattleScene.cameraX - 12, y - BattleScene.cameraY, value * 24 / max, 1);
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Maps local codes to the Sprite transform constants that drawRegion expects: 1 mirror, 2
     * mirror rotated 180, 3 rotate 180, 4 rotate 90, 5 mirror rotated 90, 6 mirror rotated 270, 7
     * rotate 270. Any other value means no transform.
     */
    private static final int mapTransform(int i) {
        int j;
        switch (i) {
        case 1: // '\001'
            j = 2;
            break;

        case 2: // '\002'
            j = 1;
            break;

        case 3: // '\003'
            j = 3;
            break;

        case 4: // '\004'
            j = 5;
            break;

        case 5: // '\005'
            j = 7;
            break;

        case 6: // '\006'
            j = 4;
            break;

        case 7: // '\007'
            j = 6;
            break;

        default:
            j = 0;
            break;
        }
        return j;
    }

    /**
     * Only stores the rectangle. It takes effect in the two clipped image methods while
     * clipEnabled is true.
     */
    public static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }
}
