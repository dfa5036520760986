/*
 * Shows the game's dialog box. A show method picks a layout mode, stores the text, resets the
 * paging counters and sets BattleScene.dialogOpen. render is then called once per frame. In phase
 * 0 it reveals one more visible character per call, and it switches to phase 1 when a two-line
 * page is full or the text ends, after which a blinking marker appears. When
 * GameMain.consumeKey(4112) reports true, advance either finishes the current page at once or, in
 * phase 1, starts the next page or clears dialogOpen at the end. A separate notice banner uses
 * showNotice and renderNotice and shares only the single instance.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Graphics;

/**
 * Used through the one instance that getInstance creates; the constructor is private.
 */
public final class TextDialog {

    /**
     * Colour each page starts drawing with. It is set per type by showText and replaced by
     * savedColor when a page is turned.
     */
    private int color;
    /**
     * Layout selector read by render. Modes -1, 0, 2 and 3 share the paged box at the bottom of
     * the screen, and the other modes each draw their own panel.
     */
    private byte mode;

    private char[] text;
    /**
     * Drawn only in mode 4, below text.
     */
    private char[] secondLine;
    /**
     * Drawn only in mode 10, beside the glyph row.
     */
    private char[] sideLine;

    /**
     * Incremented by advance at every page turn and reset by the show methods.
     */
    private int pageIndex;
    /**
     * Index just past the last revealed character, kept within 0..text.length. A colour code moves
     * it three places in one step.
     */
    private int charPos;
    /**
     * Index in text where the current page begins. showItems reuses it to hold the stage number.
     */
    private int lineStart;
    /**
     * Visible characters revealed so far across all pages, with colour codes excluded. Page breaks
     * fall where it reaches a multiple of pageSize.
     */
    private int shownCount;
    /**
     * Characters per page, which is two lines' worth.
     */
    private int pageSize;
    private int charsPerLine;
    /**
     * Height of the mode 9 item panel, computed by showItems.
     */
    private int boxHeight;
    /**
     * Left margin that centres charsPerLine glyphs in the available width.
     */
    private int offsetX;

    /**
     * Counter cycling from 0 to 10 while waiting; the marker shows on values 6 to 10.
     */
    private int blinkTimer;
    /**
     * 0 while characters are being revealed, 1 while the page waits for a key.
     */
    private int phase = 0;

    /**
     * Colour chosen by the most recent colour code, so a colour change carries over into the next
     * page.
     */
    private int savedColor = 0xffffff;

    private int glyphColor = 0xffffff;
    /**
     * Drawn in a small panel in modes -1 and 0 when not empty.
     */
    private String caption = "";
    /**
     * Codes passed to UiRenderer.drawGlyphs in modes 7 and 10.
     */
    private short[] glyphs;

    private String message;
    /**
     * Calls left before renderNotice hides the banner.
     */
    private int noticeTimer;
    private int noticeColor;

    private static TextDialog instance;
    /**
     * Rows read from the resource. startAnimation matches columns 0 and 1, and uses column 2 as
     * the sprite number and column 3 as the direction.
     */
    public static byte[][] effectTable;

    /**
     * Loads effectTable only while it is still null, so the static table is read once and shared.
     */
    private TextDialog() {
        color = 0xffffff;
        mode = 0;
        blinkTimer = 0;
        noticeTimer = 0;
        if (effectTable == null) {
            DataInputStream dataInputStream = new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), "/s/nh.hy"));
            try {
                effectTable = ByteUtils.readByteMatrix(dataInputStream);
                dataInputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * With a nonzero group, looks for a row whose first two bytes equal group and index. On a hit
     * it makes MenuScreen.frameSprite show that row's sprite and returns -1, the mode value render
     * uses to draw frameSprite beside the box; with no hit it returns 0. With group 0 nothing is
     * looked up, and index 0, 1 and 2 give 2, 3 and 1, any other index 0. A nonzero group reads
     * effectTable, so getInstance must have run first.
     */
    public static byte startAnimation(byte group, byte index, byte animation) {
        byte result = 0;
        if (group != 0) {
            for (int i = 0; i < effectTable.length; i++) {
                if (effectTable[i][0] == group && effectTable[i][1] == index) {
                    // moveSpeed doubles as the record of which sprite number is loaded, so the
                    // sprite is reloaded only when the row asks for a different one.
                    if (MenuScreen.frameSprite == null || MenuScreen.frameSprite.moveSpeed != effectTable[i][2]) {
                        MenuScreen.frameSprite = SpriteBank.load("/f/" + effectTable[i][2]);
                        MenuScreen.frameSprite.moveSpeed = effectTable[i][2];
                    }
                    MenuScreen.frameSprite.setAnimation(animation);
                    MenuScreen.frameSprite.direction = effectTable[i][3];
                    return -1;
                }
            }

            return result;
        }
        switch (index) {
        case 0: // '\0'
            result = 2;
            break;

        case 1: // '\001'
            result = 3;
            break;

        case 2: // '\002'
            result = 1;
            break;
        }
        return result;
    }

    /**
     * Creates the single instance on first use, which also loads effectTable.
     */
    public static TextDialog getInstance() {
        if (instance == null) {
            instance = new TextDialog();
        }
        return instance;
    }

    public final void showItems(int stage) {
        mode = 9;
        // Starts in the waiting phase because the item list has no character reveal.
        phase = 1;
        // Two items per row at 14 pixels each, plus the title and margins. For example, 3 items
        // give (3 + 1 >> 1) = 2 rows, so the height is 28 + fontHeight + 22.
        boxHeight = (GameDataLoader.stageData[stage].length + 1 >> 1) * 14 + ColorCodes.fontHeight + 22;
        lineStart = stage;
        BattleScene.dialogOpen = true;
    }

    /**
     * Type 2 gives red text, type 3 yellow, type 6 a narrow box drawn whole, and every other type
     * white text in the wide paged box. Each type resets the reveal, so the next render starts
     * from character 0.
     */
    public final void showText(int type, char chars[]) {
        mode = (byte) type;
        switch (type) {
        case 6: // '\006'
            color = 0xffffff;
            text = chars;
            phase = 1;
            pageIndex = 0;
            charPos = 0;
            blinkTimer = 0;
            shownCount = 0;
            // With glyphWidth 12: 160 / 12 = 13 per line, offsetX = (160 - 156) >> 1 = 2, and
            // pageSize is 26.
            charsPerLine = 160 / ColorCodes.glyphWidth;
            offsetX = 160 - ColorCodes.glyphWidth * charsPerLine >> 1;
            pageSize = charsPerLine << 1;
            BattleScene.dialogOpen = true;
            return;

        case 2: // '\002'
            color = 0xff0000;
            break;

        case 3: // '\003'
            color = 0xffff00;
            break;

        default:
            color = 0xffffff;
            break;
        }
        text = chars;
        savedColor = color;
        shownCount = 0;
        pageIndex = 0;
        charPos = 0;
        lineStart = 0;
        phase = 0;
        blinkTimer = 0;
        // With glyphWidth 12: 290 / 12 = 24 per line, offsetX = (290 - 288) >> 1 = 1, and pageSize
        // is 48.
        charsPerLine = 290 / ColorCodes.glyphWidth;
        offsetX = 290 - ColorCodes.glyphWidth * charsPerLine >> 1;
        pageSize = charsPerLine << 1;
        BattleScene.dialogOpen = true;
    }

    /**
     * showText never clears caption, so it stays set for later texts until replaced.
     */
    public final void showCaptionedText(int type, char chars[], String s) {
        caption = s;
        showText(type, chars);
    }

    public final void render(Graphics g) {
        switch (phase) {
        case 1: // '\001'
            // Increments the marker counter and wraps it from 11 back to 0.
            blinkTimer = ++blinkTimer <= 10 ? blinkTimer : 0;
            break;

        case 0: // '\0'
            // a backslash starts a two-character colour code
            if (text[charPos] == '\\') {
                // Skips the backslash and the code letter, so the character after them is revealed
                // in this same frame.
                charPos += 2;
            }
            charPos++;
            // Clamps so that a code at the very end cannot leave charPos beyond the array.
            if (charPos >= text.length) {
                charPos = text.length;
            }
            shownCount++;
            // shownCount counts visible characters, so the reveal pauses at each full page or at
            // the end of the text.
            if (shownCount % pageSize == 0 || charPos == text.length) {
                phase = 1;
            }
            break;
        }
        switch (mode) {
        // Draws the sprite at the left or right edge according to its direction, then continues
        // into the caption and box drawing.
        case -1:
            if (MenuScreen.frameSprite != null) {
                switch (MenuScreen.frameSprite.direction) {
                case 0: // '\0'
                    MenuScreen.frameSprite.setPosition(0, 180);
                    break;

                case 1: // '\001'
                    MenuScreen.frameSprite.setPosition(320, 180);
                    break;
                }
                MenuScreen.frameSprite.draw(g);
                MenuScreen.frameSprite.tick();
            }
            // fall through

        case 0: // '\0'
            // The caption panel goes on the side opposite the sprite. Direction 0 puts it flush
            // right, while direction 1 or no sprite puts it at the left edge. Its width is one
            // glyph width per character plus 10.
            if (!caption.equals("")) {
                if (MenuScreen.frameSprite != null) {
                    switch (MenuScreen.frameSprite.direction) {
                    case 0: // '\0'
                        MenuScreen.getInstance().drawPanelShape(g, 25, 320 - caption.length() * ColorCodes.glyphWidth - 10, 142, caption.length() * ColorCodes.glyphWidth + 10, 26);
                        UiRenderer.drawColoredText(g, caption, 315 - (caption.length() * ColorCodes.glyphWidth >> 1), 156 - ColorCodes.halfHeight, 17, 0xffffff);
                        break;

                    case 1: // '\001'
                        MenuScreen.getInstance().drawPanelShape(g, 25, 0, 142, caption.length() * ColorCodes.glyphWidth + 10, 26);
                        UiRenderer.drawColoredText(g, caption, (caption.length() * ColorCodes.glyphWidth >> 1) + 5, 156 - ColorCodes.halfHeight, 17, 0xffffff);
                        break;
                    }
                } else {
                    MenuScreen.getInstance().drawPanelShape(g, 25, 0, 142, caption.length() * ColorCodes.glyphWidth + 10, 26);
                    UiRenderer.drawColoredText(g, caption, (caption.length() * ColorCodes.glyphWidth >> 1) + 5, 156 - ColorCodes.halfHeight, 17, 0xffffff);
                }
            }
            // fall through

        case 3: // '\003'
        case 2: // '\002'
            MenuScreen.getInstance().drawPanelShape(g, 26, 0, 175, 320, 65);
            // drawn counts only visible characters since lineStart, so its remainder by
            // charsPerLine gives the column and its quotient the row. With 24 per line, the 30th
            // visible character sits in column 5 of row 1, 25 pixels lower.
            int drawn = lineStart;
            // Every frame starts from the page colour and replays the codes up to charPos.
            g.setColor(color);
            for (int index = lineStart; index < charPos; index++) {
                if (text[index] == '\\') {
                    savedColor = ColorCodes.colorOf(text[index + 1], color);
                    g.setColor(savedColor);
                    index += 2;
                }
                g.drawChar(text[index], offsetX + 15 + (drawn - lineStart) % charsPerLine * ColorCodes.glyphWidth, 197 - ColorCodes.halfHeight + (drawn - lineStart) / charsPerLine * 25, 20);
                drawn++;
            }

            // The green marker appears only while waiting, in the second half of each blink cycle.
            if (phase == 1 && blinkTimer > 5) {
                g.setColor(65280);
                g.fillTriangle(160, 235, 155, 232, 165, 232);
            }
            break;

        case 1: // '\001'
            // Draws the whole text on one centred line at once. The centring counts code
            // characters too, and the bounds check covers a code at the end of the array.
            MenuScreen.getInstance().drawPanelShape(g, 15, 22, 98, 276, 52);
            g.setColor(color);
            for (int i = 0; i < text.length; i++) {
                if (text[i] == '\\') {
                    savedColor = ColorCodes.colorOf(text[i + 1], color);
                    g.setColor(savedColor);
                    i += 2;
                }
                if (i < text.length) {
                    g.drawChar(text[i], 160 - (ColorCodes.glyphWidth * text.length >> 1) + ColorCodes.glyphWidth * i, 122 - ColorCodes.halfHeight, 20);
                }
            }

            break;

        case 4: // '\004'
            // Centres the two stored lines; anchor 17 is HCENTER | TOP.
            MenuScreen.getInstance().drawPanelShape(g, 15, 0, 83, 320, 72);
            g.setColor(color);
            g.drawChars(text, 0, text.length, 160, 108 - ColorCodes.halfHeight, 17);
            g.drawChars(secondLine, 0, secondLine.length, 160, 132 - ColorCodes.halfHeight, 17);
            break;

        case 5: // '\005'
            // Centres a single line in a smaller panel.
            MenuScreen.getInstance().drawPanelShape(g, 15, 73, 91, 174, 56);
            g.setColor(color);
            g.drawChars(text, 0, text.length, 160, 120 - ColorCodes.halfHeight, 17);
            break;

        case 6: // '\006'
            // Draws every character on a grid at once, ignoring charPos, with fontHeight between
            // rows.
            MenuScreen.getInstance().drawPanelShape(g, 15, 73, 66, 174, 101);
            g.setColor(color);
            for (short index = 0; index < text.length; index++) {
                g.drawChar(text[index], offsetX + 80 + index % charsPerLine * ColorCodes.glyphWidth, index / charsPerLine * ColorCodes.fontHeight + 80, 20);
            }

            break;

        case 9: // '\t'
            // The panel is centred vertically on y 120. Items fill two columns 88 pixels apart:
            // slot & 1 picks the column and slot >> 1 the row, with rows 13 pixels apart below the
            // title.
            MenuScreen.getInstance().drawPanelShape(g, 15, 72, 120 - (boxHeight >> 1) - 10, 176, boxHeight + 12);
            g.setColor(0xffffff);
            g.drawString("\u771F\u53EF\u60DC,\u672A\u80FD\u83B7\u5F97:", 160, 120 - (boxHeight >> 1) + 4, 17);
            for (byte slot = 0; slot < GameDataLoader.stageData[lineStart].length; slot++) {
                MenuScreen.getInstance().drawItemNameAndCount(g, GameDataLoader.stageData[lineStart][slot][0], GameDataLoader.stageData[lineStart][slot][1], (slot & 1) * 88 + 125, (slot >> 1) * 13 + (120 - (boxHeight >> 1) + 6 + ColorCodes.fontHeight), GameDataLoader.stageData[lineStart][slot][2], 0);
            }

            break;

        case 7: // '\007'
            MenuScreen.getInstance().drawPanelShape(g, 15, 0, 83, 320, 72);
            g.setColor(color);
            g.drawChars(text, 0, text.length, 160, 108 - ColorCodes.halfHeight, 17);
            g.setColor(glyphColor);
            // The glyph row is centred on x 160 in glyphColor, since colorRow -1 keeps the current
            // colour.
            UiRenderer.drawGlyphs(g, glyphs, -1, 160, 132, 2);
            break;

        case 10: // '\n'
            MenuScreen.getInstance().drawPanelShape(g, 15, 0, 83, 320, 72);
            g.setColor(color);
            g.drawChars(text, 0, text.length, 160, 108 - ColorCodes.halfHeight, 17);
            g.setColor(glyphColor);
            UiRenderer.drawGlyphs(g, glyphs, -1, 160, 132, 2);
            g.setColor(color);
            // Adds a third line centred at x 208, next to the glyph row.
            g.drawChars(sideLine, 0, sideLine.length, 208, 122, 17);
            break;
        }
    }

    /**
     * Shows two fixed lines in mode 4. The paging values are reset, but mode 4 draws both arrays
     * whole.
     */
    public final void showTwoLines(char first[], char second[]) {
        mode = 4;
        pageIndex = 0;
        charPos = 0;
        phase = 0;
        blinkTimer = 0;
        text = first;
        secondLine = second;
        color = 0xffffff;
        charsPerLine = 290 / ColorCodes.glyphWidth;
        pageSize = charsPerLine << 1;
        BattleScene.dialogOpen = true;
    }

    /**
     * Mode 7 pairs a text line with a red glyph row below it.
     */
    public final void showOptions(char chars[], short glyphs[], int i) {
        mode = 7;
        pageIndex = 0;
        charPos = 0;
        phase = 0;
        blinkTimer = 0;
        text = chars;
        this.glyphs = glyphs;
        color = 0xffffff;
        savedColor = 0xffffff;
        glyphColor = 0xff0000;
        charsPerLine = 290 / ColorCodes.glyphWidth;
        pageSize = charsPerLine << 1;
        BattleScene.dialogOpen = true;
    }

    /**
     * Same as showOptions, but with an extra side line and a glyph colour chosen by the caller.
     */
    public final void showOptionsWithLine(char chars[], short glyphs[], char line[], int glyphColor) {
        mode = 10;
        pageIndex = 0;
        charPos = 0;
        phase = 0;
        blinkTimer = 0;
        text = chars;
        this.glyphs = glyphs;
        sideLine = line;
        color = 0xffffff;
        savedColor = 0xffffff;
        this.glyphColor = glyphColor;
        charsPerLine = 290 / ColorCodes.glyphWidth;
        pageSize = charsPerLine << 1;
        BattleScene.dialogOpen = true;
    }

    /**
     * Called once per frame while the overlay is on. A duration of 30 keeps the banner for 30
     * calls, after which showOverlay is cleared. The panel is eight glyph widths wide and centred
     * on x 160.
     */
    public final void renderNotice(Graphics g) {
        MenuScreen.getInstance().drawPanelShape(g, 26, 160 - (ColorCodes.glyphWidth << 2), 30, ColorCodes.glyphWidth << 3, 30);
        g.setColor(noticeColor);
        g.drawString(message, 160, 45 - ColorCodes.halfHeight, 17);
        noticeTimer--;
        if (noticeTimer <= 0) {
            noticeTimer = 0;
            BattleScene.showOverlay = false;
        }
    }

    /**
     * Requires text to have been set by a show method.
     */
    public final void advance() {
        if (GameMain.consumeKey(4112)) {
            switch (phase) {
            case 0: // '\0'
                // Repeats the step render uses until the page boundary or the end, so the rest of
                // the page appears at once.
                do {
                    if (text[charPos] == '\\') {
                        charPos += 2;
                    }
                    charPos++;
                    if (charPos >= text.length) {
                        charPos = text.length;
                    }
                    shownCount++;
                } while (shownCount % pageSize != 0 && charPos != text.length);
                phase = 1;
                break;

            case 1: // '\001'
                // At the end of the text the dialog closes. Otherwise the next page starts where
                // this one stopped, in the colour the last code selected.
                if (charPos == text.length) {
                    BattleScene.dialogOpen = false;
                }
                lineStart = charPos;
                pageIndex++;
                color = savedColor;
                phase = 0;
                break;
            }
        }
    }

    /**
     * Sets the banner text in white and turns on BattleScene.showOverlay, which the countdown in
     * renderNotice later turns off.
     */
    public final void showNotice(String s, int duration) {
        noticeColor = 0xffffff;
        message = s;
        noticeTimer = duration;
        BattleScene.showOverlay = true;
    }
}
