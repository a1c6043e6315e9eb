package com.dradelio.util;

/**
 * Hex text to bytes and back.
 */
public class Raw {

    /**
     * Decodes pairs of hex digits; an odd last digit is dropped and a pair that is not hex gives 0.
     */
    public static byte[] hexStringToByteArray(String s) {
        // An odd length drops the last digit: "ABC" gives one byte.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = hexStringToByte(s.substring(2 * i, 2 * i + 2));
        }
        return bytes;
    }

    public static byte hexStringToByte(String s) {
        try {
            // Surrounding spaces are trimmed. Values from 128 to 255 wrap, so "FF" gives -1.
            return (byte) Integer.parseInt(s.trim(), 16);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static String ByteArrayTohexString(byte[] data) {
        return ByteArrayTohexString(data, data.length, 0);
    }

    public static String ByteArrayTohexString(byte[] data, int length) {
        return ByteArrayTohexString(data, length, 0);
    }

    public static String ByteArrayTohexString(byte[] data, int length, int offset) {
        StringBuilder sb = new StringBuilder(length * 2);
        // Offset plus length must stay within data, or this throws.
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
