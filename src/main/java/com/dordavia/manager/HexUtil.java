/*
 * Converts between hex text and byte arrays, using lowercase digits when encoding.
 */
package com.dordavia.manager;

public class HexUtil {

    private static final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * "cc" gives the single byte 0xCC; an odd trailing character is dropped.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return new byte[0];
        }
        int length = hexString.length() / 2;
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each pair is parsed base 16 and narrowed to a byte, so "ff" becomes -1; a pair that
            // is not hex makes parseInt throw NumberFormatException.
            d[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return d;
    }

    public static String encodeHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The high nibble is masked and then shifted down, so byte -1 gives indexes 15 and 15
            // and the text "ff".
            sb.append(DIGITS_LOWER[(b & 0xf0) >>> 4]).append(DIGITS_LOWER[b & 0x0f]);
        }
        return sb.toString();
    }
}
