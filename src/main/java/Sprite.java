/*
 * Loads and draws a static multi-part picture from "/c/" plus filename plus ".hy". The file lists
 * part rectangles, then frames, and each frame lists parts as four shorts: part index, flags, x
 * offset and y offset. load returns null if reading fails.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

final public class Sprite {

    private javax.microedition.lcdui.Image sheet;
    private short[][] partRects;
    private short[][][] frameParts;
    /**
     * Scratch values reused for each part during draw.
     */
    private int x, y, part;
    private short flags;

    private Sprite(javax.microedition.lcdui.Image image, short[][] pieceData, short[][][] frameData) {
        partRects = pieceData;
        frameParts = frameData;
        sheet = image;
    }

    public static Sprite load(String filename) {
        System.out.println(filename);
        DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(GameMain.getInstance().getClass(), "/c/" + filename + ".hy"));
        Sprite output = null;
        try {
            short[][] pieceData = new short[stream.readUnsignedByte()][4];
            for (int i = 0; i < pieceData.length; i++) {
                for (int j = 0; j < 4; j++) {
                    pieceData[i][j] = stream.readShort();
                }
            }

            short[][][] frameData = new short[stream.readUnsignedByte()][][];
            for (int i = 0; i < frameData.length; i++) {
                frameData[i] = new short[stream.readUnsignedByte()][4];
                for (int j = 0; j < frameData[i].length; j++) {
                    for (int k = 0; k < 4; k++) {
                        frameData[i][j][k] = stream.readShort();
                    }
                }
            }
            stream.close();
            javax.microedition.lcdui.Image image = ByteUtils.loadImage("/c/" + filename);
            output = new Sprite(image, pieceData, frameData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Flags above 3 first subtract the rectangle's first value from x, but bit 2 adds it back.
     * Flags up to 3 shift x by the second value on bit 1 and y by the first on bit 2. Example:
     * flags 5 gives x minus the first value and y minus the second.
     */
    public final void draw(javax.microedition.lcdui.Graphics g, int frameNum, int offsetX, int offsetY) {
        for (int i = 0; i < frameParts[frameNum].length; i++) {
            part = frameParts[frameNum][i][0];
            flags = frameParts[frameNum][i][1];
            x = frameParts[frameNum][i][2] + offsetX;
            y = frameParts[frameNum][i][3] + offsetY;
            if (flags > 3) {
                x -= partRects[part][0];
                if ((flags & 2) != 0) {
                    x += partRects[part][0];
                }
                if ((flags & 1) != 0) {
                    y -= partRects[part][1];
                }
            } else {
                if ((flags & 1) != 0) {
                    x -= partRects[part][1];
                }
                if ((flags & 2) != 0) {
                    y -= partRects[part][0];
                }
            }
            UiRenderer.drawBackgroundClipped(g, sheet, partRects[part][2], partRects[part][3],
                    partRects[part][1], partRects[part][0], flags, x, y);
        }
    }

    /**
     * Any draw after release throws a NullPointerException.
     */
    public final void release() {
        sheet = null;
        partRects = null;
        frameParts = null;
    }
}
