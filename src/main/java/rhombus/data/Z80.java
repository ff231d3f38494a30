/*
 * Renders one byte as a dc.b directive with two upper-case hex digits, so 0xA7 becomes "dc.b $A7".
 */
package rhombus.data;

public class Z80 {

    // Render a single byte as a raw dc.b directive.
    public static final String getOpcode(int offset, byte[] data) {
        final byte b = data[offset];
        
        return "dc.b $" + byteToHex((b & 0xf0) >>> 4) + byteToHex(b & 0x0f);
    }

    /**
     * Maps a nibble to a hex digit; values outside 0 to 15 give '0'.
     */
    public final static char byteToHex(final int ch) {
        char result = '0';

        if (ch >= 0 && ch <= 9)
            result = (char) ('0' + ch);
        else if (ch >= 10 && ch <= 15)
            result = (char) ('A' + ch - 10);

        return result;
    }
}
