/*
 * Turns a byte array into lowercase hex, two digits per byte.
 */
package com.obrovio.core.util.cryptographer.util;

public class ByteArrayToString {

    public static String get(byte[] bytes) {
        String result = "";
        for (byte b : bytes) {
            // Masking turns byte -1 into 255, printed as ff rather than ffffffff; values below 16,
            // such as 10, get a leading zero and print as 0a.
            int current = b & 0xff;

            if (Integer.toHexString(current).length() == 1) {
                result += "0";
            }

            result += Integer.toHexString(current);
        }
        return result;
    }

}
