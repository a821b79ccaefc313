/*
 * Converts between bytes and uppercase hexadecimal text, two characters per byte with the high
 * nibble first. Byte ranges can be encoded into a new char array or String, into a caller-supplied
 * char array at an offset, or appended to an AString. The int and long forms write their bytes
 * starting from the least significant one, and hexToBytes performs the reverse conversion.
 */
package io.aether.utils;

import java.util.Arrays;

public class HexUtils {

    /**
     * Sorted by character code ('0'-'9' come before 'A'-'F'), so hexToBytes can binary-search it
     * and the index it finds equals the digit value.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static byte[] hexToBytes(CharSequence s) {
        // Each pair of characters yields one byte, and the input is upper-cased so lowercase
        // digits decode too; for example, "1f" gives c1 = 1 and c2 = 15, which is byte 0x1F.
        byte[] byteArray = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            int c1 = Arrays.binarySearch(HEX_ARRAY, Character.toUpperCase(s.charAt(i)));
            int c2 = Arrays.binarySearch(HEX_ARRAY, Character.toUpperCase(s.charAt(i + 1)));
            byteArray[i / 2] = (byte) ((c1 << 4) | c2);
        }
        return byteArray;
    }

    public static String toHexString(byte[] bytes) {
        return new String(toHexString2(bytes));
    }

    public static char[] toHexString2(byte[] bytes) {
        return toHexString2(bytes, 0, bytes.length);
    }

    public static String toHexString(byte[] bytes, int offset, int endIndex) {
        return new String(toHexString2(bytes, offset, endIndex));
    }

    public static char[] toHexString2(byte[] bytes, int offset, int endIndex) {
        if (bytes == null || bytes.length == 0) {
            return new char[]{};
        }
        // endIndex is exclusive, so bytes offset through endIndex-1 become 2*(endIndex-offset)
        // chars; a null or empty array yields an empty result whatever the bounds are.
        int len = endIndex - offset;
        char[] res = new char[len * 2];
        toHexString(bytes, offset, endIndex, res, 0);
        return res;
    }

    public static void toHexString(byte[] bytes, int offset, int endIndex, char[] hexChars, int destOffset) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        int len = endIndex - offset;
        assert hexChars.length - destOffset >= len * 2 : hexChars.length + "-" + destOffset + "<" + len + "*2==" + len * 2;
        for (int j = 0; j < len; j++) {
            int v = bytes[j + offset] & 0xFF;
            hexChars[destOffset + j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[destOffset + j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
    }

    public static void toHexString(int src, AString hexChars) {
        // Only the low 8 bits are encoded, so the long overload below likewise writes just its
        // lowest byte as two chars.
        src &= 0xFF;
        hexChars.add(HEX_ARRAY[src >>> 4]);
        hexChars.add(HEX_ARRAY[src & 0x0F]);
    }

    public static void toHexString(long src, AString hexChars) {
        toHexString((int) src, hexChars);
    }

    public static void toHexString(byte[] bytes, int offset, int endIndex, AString hexChars) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        int len = endIndex - offset;
        for (int j = 0; j < len; j++) {
            int v = bytes[j + offset] & 0xFF;
            toHexString(v, hexChars);
        }
    }

    public static void toHexString(int bytes, char[] hexChars, int destOffset) {
        int len = 4;
        assert hexChars.length - destOffset >= len * 2;
        for (int j = 0; j < len; j++) {
            // Bytes are taken from the lowest upward, so 0x12345678 is written as "78563412"
            // rather than in big-endian order.
            int v = (bytes >> (8 * j)) & 0xFF;
            hexChars[destOffset + j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[destOffset + j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
    }

    public static void toHexString(long bytes, char[] hexChars, int destOffset) {
        int len = 8;
        assert hexChars.length - destOffset >= len * 2;
        for (int j = 0; j < len; j++) {
            // Same byte order as the int form, spread over eight bytes into sixteen chars.
            int v = (int) ((bytes >> (8 * j)) & 0xFF);
            hexChars[destOffset + j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[destOffset + j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
    }
}
