/*
 * Static helpers for a MIDP program. They cover length-prefixed binary reading and writing of
 * arrays over DataInputStream and DataOutputStream, integer trigonometry in whole degrees from
 * lookup tables, a bounded random number, and loading an image from a compact resource that is
 * expanded into a full PNG byte buffer. Each write method has a matching read method in the same
 * format: a short count, then an unsigned byte length for each inner row. Data must be read back
 * in the order it was written. loadImage uses createChunkHeader, putIntBigEndian and crc32 to
 * rebuild header bytes and their checksum.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;


// General utility functions
public final class ByteUtils {
	private static Random random = new Random();

	/**
	 * 91 entries indexed 0 to 90. sinDegrees and cosDegrees fold an angle from 0 to 360 into that
	 * index range and pick the sign by quadrant.
	 */
	private static int[] sineTable = { 0x0, 0x11, 0x23, 0x35, 0x47, 0x59, 0x6b, 0x7c, 0x8e, 0xa0, 0xb1, 0xc3, 0xd4, 0xe6, 0xf7, 0x109, 0x11a, 0x12b, 0x13c, 0x14d, 0x15e, 0x16e, 0x17f, 0x190, 0x1a0, 0x1b0, 0x1c0, 0x1d0, 0x1e0, 0x1f0, 0x1ff, 0x20f, 0x21e, 0x22d, 0x23c, 0x24b, 0x259, 0x268, 0x276, 0x284, 0x292, 0x29f, 0x2ad, 0x2ba, 0x2c7, 0x2d4, 0x2e0, 0x2ec, 0x2f8, 0x304, 0x310, 0x31b, 0x326, 0x331, 0x33c, 0x346, 0x350, 0x35a, 0x364, 0x36d, 0x376, 0x37f, 0x388, 0x390, 0x398, 0x3a0, 0x3a7, 0x3ae, 0x3b5, 0x3bb, 0x3c2, 0x3c8, 0x3cd, 0x3d3, 0x3d8, 0x3dd, 0x3e1, 0x3e5, 0x3e9, 0x3ed, 0x3f0, 0x3f3, 0x3f6, 0x3f8, 0x3fa, 0x3fc, 0x3fd, 0x3fe, 0x3ff, 0x3ff, 0x400 };

	/**
	 * The angle functions treat an index from 0 to 45 as whole degrees and compare the entry
	 * against a coordinate ratio scaled by 1024. The last entry, 1024, matches a ratio of exactly
	 * one.
	 */
	private static short[] tangentTable = { 0, 17, 35, 53, 71, 89, 107, 125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352, 372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639, 664, 690, 717, 743, 771, 800, 829, 859, 890, 922, 954, 988, 1024 };
	/**
	 * Shared by loadImage for the resource stream and set back to null after a successful load.
	 */
	private static DataInputStream reader;
	private static int pngSignatureHigh = -1991225785;
	private static int pngSignatureLow = 218765834;
	/**
	 * Written both into the image buffer and into the checksum input, so both copies always agree.
	 */
	private static int ihdrType = 0x49484452;

	// Builds the IHDR chunk type and data used for the header checksum
	private static byte[] createChunkHeader(int width, int height) {
		// 4 bytes of chunk type plus 13 data bytes. This must stay byte-for-byte equal to bytes 12
		// to 28 of the buffer in loadImage, because its CRC is stored at offset 29 there.
		byte[] header = new byte[17];

		putIntBigEndian(header, 0, ihdrType);
		putIntBigEndian(header, 4, width);
		putIntBigEndian(header, 8, height);
		header[12] = 8;
		putIntBigEndian(header, 13, 50331648);

		return header;
	}

	/**
	 * Filled lazily by the first crc32 call. crcTableReady records that it is built.
	 */
	private static long[] crcTable = new long[256];

	private static int crcTableReady = 0;

	public static int compareInts(int first, int second) {
		if(first < second) return -1;
		else if(first > second) return 1;
		else return 0;
	}

	public static int multiplyInts(int first, int second) {
		return second * first;
	}

	// Approximates atan2(y, x) in whole degrees using the tangent table
	public static final int angleDegrees(int x, int y) {
		// The outer loop searches backwards through blocks of 12 entries for the first block whose
		// start entry is at or below the ratio. The inner loop then walks forward in strides of 4.
		// For x=2, y=1 the ratio is 512: block 36 (743) fails, block 24 (455) passes, index 24
		// fails and index 28 (544) exceeds 512, giving 28.
		byte step = 3;
		int absX = Math.abs(x);
		int absY = Math.abs(y);
		int angle;
		if(absX < absY) {
			// Smaller magnitude over larger, shifted left by 10, so the ratio is below 1024. The
			// divisor is the strictly larger magnitude, so it is never zero.
			angle = (absX << 10) / absY;

			for(; step >= 0; --step) {
				if(angle >= tangentTable[step * 12]) {
					for(int index = step * 12; index < 46; index += 4) {
						if(angle < tangentTable[index]) {
							// Here the ratio is x over y, so the table angle is measured from the
							// y axis and taken from 90.
							angle = 90 - index;
							break;
						} else if(index > 41) {
							// A ratio at or above the entry at index 44 leaves no larger entry in
							// the stride, so the result is 45.
							angle = 45;
						}
					}
					break;
				}
			}
		} else if(absX > absY) {
			angle = (absY << 10) / absX;

			for(; step >= 0; --step) {
				if(angle >= tangentTable[step * 12]) {
					for(int index = step * 12; index < 46; index += 4) {
						if(angle < tangentTable[index]) {
							angle = index;
							break;
						} else if(index > 41) {
							angle = 45;
						}
					}
					break;
				}
			}
		} else {
			// Equal magnitudes, including x and y both zero, give 45 before the quadrant step.
			angle = 45;
		}

		// Maps the first-quadrant angle into 0 to 360 by the signs of x and y. For example, x<0
		// and y<0 add 180.
		if(x >= 0) {
			if(y < 0) {
				angle = 360 - angle;
			}
		} else if(y >= 0) {
			angle = 180 - angle;
		} else {
			angle += 180;
		}

		return angle;
	}

	// Finer variant of angleDegrees that scans the tangent table one entry at a time
	public static final int angleDegreesApprox(int x, int y) {
		// Same search in blocks of 6 with a stride of 1, so the result is exact to one table
		// entry. For ratio 512: block 24 passes, entries 25 (477) and 26 (499) fail, and 27 (521)
		// exceeds it, giving 27.
		byte step = 6;
		int absX = Math.abs(x);
		int absY = Math.abs(y);
		int angle;
		if (absX < absY) {
			angle = (absX << 10) / absY;

			for (; step >= 0; --step) {
				if (angle >= tangentTable[step * 6]) {
					// The ratio is always below the final entry, 1024, so this loop always finds
					// an index and breaks.
					for (int index = step * 6; index < 46; ++index) {
						if (angle < tangentTable[index]) {
							angle = 90 - index;
							break;
						}
					}
					break;
				}
			}
		} else if (absX > absY) {
			int ratio = (absY << 10) / absX;
			angle = ratio;

			for (; step >= 0; --step) {
				if (ratio >= tangentTable[step * 6]) {
					for (int index = step * 6; index < 46; ++index) {
						if (ratio < tangentTable[index]) {
							angle = index;
							break;
						}
					}
					break;
				}
			}
		} else {
			angle = 45;
		}

		if (x >= 0) {
			if (y < 0) {
				angle = 360 - angle;
			}
		} else if (y >= 0) {
			angle = 180 - angle;
		} else {
			angle += 180;
		}

		return angle;
	}

	public static void writeBytes(DataOutputStream stream, byte[] values) throws IOException {
		// The count goes out as a short and readByteArray reads it back with readShort, so lengths
		// above 32767 come back negative.
		stream.writeShort(values.length);
		stream.write(values);
	}

	public static void writeBooleans(DataOutputStream stream, boolean[] values) throws IOException {
		stream.writeShort(values.length);

		for(short i = 0; i < values.length; ++i) {
			stream.writeBoolean(values[i]);
		}

	}

	public static void writeIntMatrix(DataOutputStream stream, int[][] values) throws IOException {
		stream.writeShort(values.length);

		for(int i = 0; i < values.length; ++i) {
			// Each row length is a single byte, and readIntMatrix reads it with readUnsignedByte,
			// so a row must have at most 255 entries.
			stream.writeByte(values[i].length);

			for(int j = 0; j < values[i].length; ++j) {
				stream.writeInt(values[i][j]);
			}
		}

	}

	public static void writeShortMatrix(DataOutputStream stream, short[][] values) throws IOException {
		stream.writeShort(values.length);

		for(int i = 0; i < values.length; ++i) {
			stream.writeByte(values[i].length);

			for(int j = 0; j < values[i].length; ++j) {
				stream.writeShort(values[i][j]);
			}
		}

	}

	public static void writeShortCube(DataOutputStream stream, short[][][] values) throws IOException {
		stream.writeShort(values.length);

		for(int i = 0; i < values.length; ++i) {
			stream.writeByte(values[i].length);

			for(int j = 0; j < values[i].length; ++j) {
				stream.writeByte(values[i][j].length);

				for(int k = 0; k < values[i][j].length; ++k) {
					stream.writeShort(values[i][j][k]);
				}
			}
		}

	}

	/**
	 * Stores value most significant byte first, the order DataInputStream and PNG use.
	 */
	private static void putIntBigEndian(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte)(value >>> 24);
		buffer[offset + 1] = (byte)(value >>> 16);
		buffer[offset + 2] = (byte)(value >>> 8);
		buffer[offset + 3] = (byte)value;
	}

	public static boolean[] readBooleans(DataInputStream stream) throws IOException {
		boolean[] values = new boolean[stream.readShort()];

		for(int i = 0; i < values.length; ++i) {
			values[i] = stream.readBoolean();
		}

		return values;
	}

	// Rebuilds a full PNG from a stripped ".p" resource; falls back to the ".png" resource
	public static javax.microedition.lcdui.Image loadImage(String name) {
		javax.microedition.lcdui.Image image;

		try {
			byte[] lengthBytes = new byte[4];
			// The resource starts with a 4-byte big-endian payload length, then a short width, a
			// short height and an unsigned byte palette count, followed by the payload.
			reader = new DataInputStream(MIDPHelper.getResourceAsStream(name.getClass(), name + ".p"));
			reader.readFully(lengthBytes);
			// Each byte is shifted into place and masked so that sign extension of negative bytes
			// cannot spill into the other bytes.
			int dataLength = lengthBytes[0] << 24 & -16777216;
			dataLength |= lengthBytes[1] << 16 & 16711680;
			dataLength |= lengthBytes[2] << 8 & '\uff00';
			dataLength |= lengthBytes[3] & 255;
			short width = reader.readShort();
			short height = reader.readShort();
			int paletteSize = reader.readByte() & 255;
			// The fixed framing around the payload comes to 48 bytes. The payload is read into the
			// span from offset 41 up to the last 12 bytes.
			int totalLength = dataLength + 48;
			byte[] png = new byte[totalLength];
			reader.readFully(png, 41, totalLength - 41 - 12);
			putIntBigEndian(png, 0, pngSignatureHigh);
			putIntBigEndian(png, 4, pngSignatureLow);
			putIntBigEndian(png, 8, 13);
			putIntBigEndian(png, 12, ihdrType);
			putIntBigEndian(png, 16, width);
			putIntBigEndian(png, 20, height);
			png[24] = 8;
			putIntBigEndian(png, 25, 50331648);
			byte[] header = createChunkHeader(width, height);
			// The checksum covers the 17 bytes from createChunkHeader, which mirror bytes 12 to 28
			// just written.
			putIntBigEndian(png, 29, (int)crc32(header, header.length));
			// The length of the following chunk is three bytes for each palette entry.
			putIntBigEndian(png, 33, paletteSize * 3);
			putIntBigEndian(png, 37, 1347179589);
			// The last 12 bytes form a closing chunk with zero data length.
			putIntBigEndian(png, totalLength - 12, 0);
			putIntBigEndian(png, totalLength - 8, 1229278788);
			putIntBigEndian(png, totalLength - 4, -1371381630);
			image = javax.microedition.lcdui.Image.createImage(png, 0, totalLength);
			reader.close();
			reader = null;
		} catch (Exception e) {
			try {
				image = javax.microedition.lcdui.Image.createImage(name + ".png");
			} catch (IOException e2) {
				image = null;
			}
		}

		return image;
	}

	public static int combineShort(byte high, byte low) {
		// The result is sign-extended from 16 bits. For example, high 0x12 and low 0xFF give 4863,
		// while high 0xFF and low 0xFE give -2.
		return (short)((short)(high & 255) << 8) | (short)(low & 255);
	}

	public static byte[] readByteArray(DataInputStream stream) throws IOException {
		byte[] values = new byte[stream.readShort()];
		stream.readFully(values);
		return values;
	}

	public static byte[][] readByteMatrix(DataInputStream stream) throws IOException {
		byte[][] values = new byte[stream.readShort()][];

		for(int i = 0; i < values.length; ++i) {
			values[i] = new byte[stream.readUnsignedByte()];
			stream.readFully(values[i]);
		}

		return values;
	}

	public static byte[][][] readByteCube(DataInputStream stream) throws IOException {
		byte[][][] values = new byte[stream.readShort()][][];

		for(int i = 0; i < values.length; ++i) {
			values[i] = new byte[stream.readUnsignedByte()][];

			for(int j = 0; j < values[i].length; ++j) {
				values[i][j] = new byte[stream.readUnsignedByte()];
				stream.readFully(values[i][j]);
			}
		}

		return values;
	}

	//generates a random integer value between the specified range from Min to Max inclusive
	public static int randomInRange(int min, int max) {
		// The span max - min + 1 gives an inclusive range. For min 3 and max 5 the remainder is 0
		// to 2, so the result is 3 to 5.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	public static String[] readStrings(DataInputStream stream) throws IOException {
		String[] values = new String[stream.readShort()];

		for(int i = 0; i < values.length; ++i) {
			values[i] = stream.readUTF();
		}

		return values;
	}

	public static short[][] readShortMatrix(DataInputStream stream) throws IOException {
		short[][] values = new short[stream.readShort()][];

		for(int i = 0; i < values.length; ++i) {
			values[i] = new short[stream.readUnsignedByte()];

			for(short j = 0; j < values[i].length; ++j) {
				values[i][j] = stream.readShort();
			}
		}

		return values;
	}

	public static short[][][] readShortCube(DataInputStream stream) throws IOException {
		short[][][] values = new short[stream.readShort()][][];

		for(int i = 0; i < values.length; ++i) {
			values[i] = new short[stream.readUnsignedByte()][];

			for(short j = 0; j < values[i].length; ++j) {
				values[i][j] = new short[stream.readUnsignedByte()];

				for(short k = 0; k < values[i][j].length; ++k) {
					values[i][j][k] = stream.readShort();
				}
			}
		}

		return values;
	}

	public static final int cosDegrees(int degrees) {
		// Valid for 0 to 360, since other values index outside the table. For example, 120 falls
		// in the second branch and gives -sineTable[30] = -0x1ff.
		return degrees <= 90 ? sineTable[90 - degrees] : (degrees <= 180 ? -sineTable[degrees - 90] : (degrees <= 270 ? -sineTable[270 - degrees] : sineTable[degrees - 270]));
	}

	private static long crc32(byte[] data, int length) {
		// Builds the 256-entry table once with the reflected polynomial of the standard CRC-32 and
		// reuses it on later calls.
		if(crcTableReady == 0){
			for(int i = 0; i < 256; ++i) {
				long entry = (long)i;

				for(int bit = 0; bit < 8; ++bit) {
					if((int)(1L & entry) != 0) {
						entry = entry >> 1 ^ 0xedb88320L;
					} else {
						entry >>= 1;
					}
				}

				crcTable[i] = entry;
			}

			crcTableReady = 1;
		}

		// Starts from all ones and inverts at the end, as standard CRC-32 does. Only the first
		// length bytes of data are included.
		long crc = 4294967295L;

		for(int i = 0; i < length; ++i) {
			crc = crc >> 8 ^ crcTable[(int)(data[i] ^ crc) & 255];
		}

		return crc ^ 4294967295L;
	}

	public static int[][] readIntMatrix(DataInputStream stream) throws IOException {
		int[][] values = new int[stream.readShort()][];

		for(int i = 0; i < values.length; ++i) {
			values[i] = new int[stream.readUnsignedByte()];

			for(short j = 0; j < values[i].length; ++j) {
				values[i][j] = stream.readInt();
			}
		}

		return values;
	}

	public static final int sinDegrees(int degrees){
		// For example, 210 falls in the third branch and gives -sineTable[30] = -0x1ff.
		return degrees <= 90 ? sineTable[degrees] : (degrees <= 180 ? sineTable[180 - degrees] : (degrees <= 270 ? -sineTable[degrees - 180] : -sineTable[360 - degrees]));
	}
}
