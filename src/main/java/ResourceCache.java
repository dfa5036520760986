/*
 * Loads a packed animation resource, filename plus ".hy" next to the Midlet class, as an
 * AnimatedEntity. The resource holds part rectangles of four signed bytes, then frames of
 * four-byte entries, then run-length sequences. Each count is an unsigned byte. The image is
 * loaded only after the stream is closed, and any IOException yields null.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

final public class ResourceCache extends AnimatedEntity {

    private ResourceCache(javax.microedition.lcdui.Image image, byte[][] partRects, byte[][][] frames, byte[][] frameIndices) {
        super(image, partRects, frames, frameIndices, null);
    }

    public static ResourceCache load(String filename) {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(Midlet.instance.getClass(), filename + ".hy"));
            byte[][] partRects = new byte[stream.readUnsignedByte()][4];

            for (int i = 0; i < partRects.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    partRects[i][j] = stream.readByte();
                }
            }

            byte[][][] frames = new byte[stream.readUnsignedByte()][][];
            for (int i = 0; i < frames.length; ++i) {
                frames[i] = new byte[stream.readUnsignedByte()][4];

                for (int j = 0; j < frames[i].length; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        frames[i][j][k] = stream.readByte();
                    }
                }
            }

            byte[][] frameIndices = new byte[stream.readUnsignedByte()][];

            for (int i = 0; i < frameIndices.length; ++i) {
                // run-length pairs: first half are counts, second half are values
                byte[] indices = new byte[stream.readUnsignedByte()];
                int length = 0;
                for (int j = 0; j < indices.length; ++j) {
                    indices[j] = stream.readByte();

                    if (j < indices.length >> 1) {
                        length += indices[j];
                    }
                }
                frameIndices[i] = new byte[length];

                int index = 0;
                for (int j = 0; j < indices.length >> 1; ++j) {
                    int value = 0;

                    while (value < indices[j]) {
                        frameIndices[i][index] = indices[(indices.length >> 1) + j];
                        ++value;
                        ++index;
                    }
                }
            }

            stream.close();
            javax.microedition.lcdui.Image image = ByteUtils.loadImage(filename);
            return new ResourceCache(image, partRects, frames, frameIndices);
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    public final boolean isOnScreen() {
        // The cache is treated as on screen whenever it is not disabled.
        return !disabled;
    }

    @Override
    public final void step() {
    }

    @Override
    public final void onLoad(byte[] data) {
    }
}
