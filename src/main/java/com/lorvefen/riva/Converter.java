package com.lorvefen.riva;

public class Converter {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // The first length bytes of bytes, two hex digits each, in order
    public static String bytesToHex(byte[] bytes, int length) {
        char[] hexChars = new char[length * 2];
        for (int i = 0; i < length; i++) {
            // Masking keeps negative bytes in 0..255, so (byte) 0xFF indexes 15 twice and gives
            // "FF".
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }
}
