/*
 * Checks ByteUtils round trips. A stream is written with its writers plus hand-built bytes for the
 * read-only layouts, then read back in the same order. A shift in any one layout therefore breaks
 * every later read and the final check that nothing is left. It also checks how operand bytes are
 * joined, and image loading with its fallbacks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** ByteUtils: the table layouts every data file and save uses, script operands, and image loading. */
public class ByteUtilsTest {

    /**
     * Fills n bytes with 0, 1, 2 and so on; the byte cast wraps, so filled(200) holds 0..127 then
     * -128..-57, covering both signs.
     */
    private static byte[] filled(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) i;
        }
        return b;
    }

    @Test
    public void writersAndReadersKeepTheLayouts() throws IOException {
        short[] longRow = new short[200]; // row lengths are unsigned bytes
        // A negative value in the 200th entry checks that it still comes back as a signed short
        // after the unsigned length.
        longRow[199] = -5;
        short[][] shorts = {{-1, 300}, longRow, {}};
        short[][][] cube = {{{1, 2}, {}}, {{-3}}};
        int[][] ints = {{1, -70000}, {}};
        boolean[] bools = {true, false, true};
        byte[] bytes = {1, -2, 127};
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        ByteUtils.writeShortMatrix(out, shorts);
        ByteUtils.writeShortCube(out, cube);
        ByteUtils.writeIntMatrix(out, ints);
        ByteUtils.writeBooleans(out, bools);
        ByteUtils.writeBytes(out, bytes);
        // the read-only layouts of the data files: byte matrix, byte cube, strings
        out.writeShort(2);
        // Byte matrix: the row count, then each row as one length byte and its bytes; 200 fits
        // only if the length is read unsigned, and the second row is empty.
        out.writeByte(200);
        out.write(filled(200));
        out.writeByte(0);
        // Byte cube: one outer entry holding one row of two bytes, -1 and 9.
        out.writeShort(1);
        out.writeByte(1);
        out.writeByte(2);
        out.write(new byte[]{-1, 9});
        // Strings: a short count, then each in modified UTF-8; the non-ASCII character checks
        // multi-byte decoding.
        out.writeShort(2);
        out.writeUTF("a");
        out.writeUTF("\u4e2d");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
        assertArrayEquals(shorts, ByteUtils.readShortMatrix(in));
        assertArrayEquals(cube, ByteUtils.readShortCube(in));
        assertArrayEquals(ints, ByteUtils.readIntMatrix(in));
        assertArrayEquals(bools, ByteUtils.readBooleans(in));
        assertArrayEquals(bytes, ByteUtils.readByteArray(in));
        assertArrayEquals(new byte[][]{filled(200), {}}, ByteUtils.readByteMatrix(in));
        assertArrayEquals(new byte[][][]{{{-1, 9}}}, ByteUtils.readByteCube(in));
        assertArrayEquals(new String[]{"a", "\u4e2d"}, ByteUtils.readStrings(in));
        assertEquals("all read", -1, in.read());
    }

    @Test
    public void scriptOperandsAreSignedShorts() {
        // The high byte is shifted up eight bits and the low byte is taken unsigned: 0x12 and 0xFF
        // give 0x12FF, where a sign-extended low byte would give 0x11FF.
        assertEquals(0x12FF, ByteUtils.combineShort((byte) 0x12, (byte) 0xFF));
        // 0xFFD8 read as a signed 16-bit value is 65496 - 65536 = -40.
        assertEquals(-40, ByteUtils.combineShort((byte) 0xFF, (byte) 0xD8));
    }

    @Test
    public void imagesLoadFromTheStrippedFileThenThePngElseNull() {
        // Images need the running MIDP host, so the emulator is started first.
        Emulator.start();
        // t/dot.p: a 3x2 indexed PNG (red, green, blue / blue, green, red) stripped to the .p layout
        Image p = ByteUtils.loadImage("/t/dot");
        assertEquals(3, p.getWidth());
        assertEquals(2, p.getHeight());
        int[] rgb = new int[6];
        // With scan length 3 the rows lie one after another: index 2 ends the top row and index 3
        // starts the bottom one, both blue.
        p.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        // Masking drops the alpha byte so only the colour is compared.
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[2] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[3] & 0xFFFFFF);
        Image png = ByteUtils.loadImage("/l/c");
        assertEquals(160, png.getWidth());
        // With no file for the path, loadImage gives null rather than throwing.
        assertNull(ByteUtils.loadImage("/t/none"));
    }
}
