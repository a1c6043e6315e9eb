package com.dradelio.util;

/**
 * Versions as bytes (major, minor, revision) and as "a.b.c" text.
 */
public class Versions {

    /**
     * True when have is at least need, compared byte by byte, unsigned.
     */
    public static boolean isHighEnough(byte[] have, byte[] need) {
        if (have == null) {
            return false;
        }
        for (int i = 0; i < need.length; i++) {
            // A missing byte counts as 0, so {2,4} meets {2,4,0} but not {2,4,1}.
            int h = i < have.length ? have[i] & 0xff : 0;
            int n = need[i] & 0xff;
            if (h != n) {
                return h > n;
            }
        }
        // Equal over need's length is enough; any extra bytes in have are not compared.
        return true;
    }

    public static byte[] byteFormat(String version) {
        String[] parts = version.trim().split("\\.");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Parts over 255 wrap, so "300" becomes 44. A part that is not a number throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return bytes;
    }

    public static String stringFormat(byte[] version) {
        StringBuilder sb = new StringBuilder();
        for (byte b : version) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(b & 0xff);
        }
        return sb.toString();
    }
}
