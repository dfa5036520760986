public final class ColorCodes {
    public static final javax.microedition.lcdui.Font font;
    public static final byte fontHeight;
    public static final byte glyphWidth;
    public static final byte halfHeight;

    // Maps the colour code characters '0'..'7' to RGB; any other character keeps the given colour.
    public static final int colorOf(final char c, int color) {
        // Example: '1' gives 0xFF0000, while '9' returns color unchanged.
        switch (c) {
            case '0': {
                color = 16777215;
                break;
            }
            case '1': {
                color = 16711680;
                break;
            }
            case '2': {
                color = 16776960;
                break;
            }
            case '3': {
                color = 1113706;
                break;
            }
            case '4': {
                color = 11710458;
                break;
            }
            case '5': {
                color = 65280;
                break;
            }
            case '6': {
                color = 13138687;
                break;
            }
            case '7': {
                color = 16770841;
                break;
            }
        }
        return color;
    }

    static {
        // In MIDP, getFont(0, 0, 8) requests the system face, plain style and small size. The
        // metrics are cast to byte, so each must stay below 128.
        font = javax.microedition.lcdui.Font.getFont(0, 0, 8);
        fontHeight = (byte)ColorCodes.font.getHeight();
        glyphWidth = (byte)ColorCodes.font.charWidth('\u6211');
        halfHeight = (byte)(ColorCodes.fontHeight >> 1);
    }
}
