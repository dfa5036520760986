/*
 * Loads a sprite sheet as an AnimatedEntity and draws it part by part. The ".hy" data holds
 * rectangles, frames of four-short part entries and run-length sequences, and every count here is
 * a short. draw shows frame sequences[animIndex][animFrame] at posX and posY. tick moves animFrame
 * on once every frameDelay calls and wraps it at the sequence end. drawAt and drawPart draw a
 * given frame or rectangle at any point, even while disabled. An IOException makes load return
 * null.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

final public class SpriteBank extends AnimatedEntity {

    /**
     * The part data is held here, and super only gets the image.
     */
    private SpriteBank(javax.microedition.lcdui.Image image, short[][] rects, short[][][] parts, short[][] seqs) {
        super(image);
        partRects = rects;
        frameParts = parts;
        sequences = seqs;
        entityType = 9;
    }

    public static SpriteBank load(String filename) {
        try {
            DataInputStream dataInputStream = 
					new DataInputStream(MIDPHelper.getResourceAsStream(GameMain.getInstance().getClass(), filename + ".hy"));
            short[][] partRects = new short[dataInputStream.readShort()][4];

            for (int i = 0; i < partRects.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    partRects[i][j] = dataInputStream.readShort();
                }
            }

            short[][][] frameParts = new short[dataInputStream.readShort()][][];
            for (int i = 0; i < frameParts.length; ++i) {
                frameParts[i] = new short[dataInputStream.readShort()][4];

                for (int k = 0; k < frameParts[i].length; ++k) {
                    for (int j = 0; j < 4; ++j) {
                        frameParts[i][k][j] = dataInputStream.readShort();
                    }
                }
            }

            short[][] sequences = new short[dataInputStream.readShort()][];

            for (int i = 0; i < sequences.length; ++i) {
                // run-length pairs: first half are counts, second half are values
                short[] indices = new short[dataInputStream.readShort()];
                int k = 0;
                for (int j = 0; j < indices.length; ++j) {
                    indices[j] = dataInputStream.readShort();
                    if (j < indices.length >> 1) {
                        k += indices[j];
                    }
                }
                sequences[i] = new short[k];
                int idx = 0;
                for (int j = 0; j < indices.length >> 1; ++j) {
                    int value = 0;
                    while (value < indices[j]) {
                        sequences[i][idx] = indices[(indices.length >> 1) + j];
                        ++value;
                        ++idx;
                    }
                }
            }

            dataInputStream.close();
            javax.microedition.lcdui.Image image = ByteUtils.loadImage(filename);
            return new SpriteBank(image, partRects, frameParts, sequences);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Scratch values overwritten for each part drawn.
     */
    private byte flipFlags;
    private short[][] partRects;
    private short[][][] frameParts;
    private short[][] sequences;
    private int frameIndex, partX, partY, part;

    @Override
    public final void draw(javax.microedition.lcdui.Graphics graphics) {
        if (!disabled) {
            // Sequences map animation frames to frame numbers, so one frame can repeat.
            frameIndex = sequences[animIndex][animFrame];
            for (int i = 0; i < frameParts[frameIndex].length; ++i) {
                part = frameParts[frameIndex][i][0];
                partX = posX + frameParts[frameIndex][i][2];
                partY = posY + frameParts[frameIndex][i][3];

                // Example: flags 6 subtracts the first value from x and adds it back, so the
                // position does not change.
                if (frameParts[frameIndex][i][1] > 3) {
                    partX -= partRects[part][0];
                    if ((frameParts[frameIndex][i][1] & 0x2) != 0) {
                        partX += partRects[part][0];
                    }
                    if ((frameParts[frameIndex][i][1] & 0x1) != 0) {
                        partY -= partRects[part][1];
                    }
                } else {
                    if ((frameParts[frameIndex][i][1] & 0x1) != 0) {
                        partX -= partRects[part][1];
                    }
                    if ((frameParts[frameIndex][i][1] & 0x2) != 0) {
                        partY -= partRects[part][0];
                    }
                }
                // Unlike drawAt and drawPart, this uses drawClippedImage.
                UiRenderer.drawClippedImage(graphics, spriteSheet, partRects[part][2], partRects[part][3], partRects[part][1], partRects[part][0], frameParts[frameIndex][i][1], partX, partY);
            }
        }
    }

    @Override
    public final void drawAt(javax.microedition.lcdui.Graphics graphics, int frame, int x, int y) {
        for (int i = 0; i < frameParts[frame].length; ++i) {
            partX = x + frameParts[frame][i][2];
            partY = y + frameParts[frame][i][3];
            flipFlags = (byte) frameParts[frame][i][1];
            part = frameParts[frame][i][0];

            if (flipFlags > 3) {
                partX -= partRects[part][0];
                if ((flipFlags & 0x2) != 0) {
                    partX += partRects[part][0];
                }
                if ((flipFlags & 0x1) != 0) {
                    partY -= partRects[part][1];
                }
            } else {
                if ((flipFlags & 0x1) != 0) {
                    partX -= partRects[part][1];
                }
                if ((flipFlags & 0x2) != 0) {
                    partY -= partRects[part][0];
                }
            }
            UiRenderer.drawBackgroundClipped(graphics, spriteSheet, partRects[part][2], partRects[part][3], partRects[part][1], partRects[part][0], flipFlags, partX, partY);
        }
    }

    @Override
    public final void drawPart(javax.microedition.lcdui.Graphics graphics, int frame, int x, int y, int flags) {
        // The parameter frame is used here as a rectangle index.
        UiRenderer.drawBackgroundClipped(graphics, spriteSheet, partRects[frame][2], partRects[frame][3], partRects[frame][1], partRects[frame][0], flags, x, y);
    }

    @Override
    public final boolean isOnScreen() {
        return !disabled;
    }

    @Override
    public final void step() {
    }

    @Override
    public final void advanceFrame() {
        ++animFrame;
        // Wraps to the first entry of the current sequence.
        if (animFrame >= sequences[animIndex].length) {
            animFrame = 0;
        }
    }

    @Override
    public final void release() {
        // Any draw, tick or getFrameCount after this throws a NullPointerException.
        partRects = null;
        frameParts = null;
        sequences = null;
        spriteSheet = null;
    }

    @Override
    public final int getFrameCount(int i) {
        return sequences[i].length;
    }

    @Override
    public final void tick() {
        ++frameTick;
        // An out-of-range animFrame forces the advance at once, which wraps it to 0.
        if (animFrame >= sequences[animIndex].length) {
            frameTick = frameDelay;
        }
        // Example: with frameDelay 3, the third call advances and the count starts over.
        if (frameTick >= frameDelay) {
            frameTick = 0;
            advanceFrame();
        }
    }

    @Override
    public final void onLoad(byte[] data) {
    }
}
