/*
 * Wraps android.util.Base64 with static overloads that fill in Base64.DEFAULT when no flags are
 * given, and adds String input and output forms on top of the byte-array calls. The String forms
 * convert through getBytes() and new String(byte[]), both of which use the platform default
 * charset, so text round-trips only when the encoding and decoding sides share that charset.
 * isBase64Encoded is a separate pattern check that never calls the decoder.
 */
package com.obrovio.utils;

import android.util.Base64;

public class Base64Helper {

    public static byte[] encode(byte[] input, int offset, int len, int flags) {
        return Base64.encode(input, offset, len, flags);
    }

    public static byte[] encode(byte[] input, int flags) {
        return Base64.encode(input, flags);
    }

    public static byte[] encode(byte[] input) {
        return Base64.encode(input, Base64.DEFAULT);
    }

    /**
     * input must be non-null, since getBytes() is called on it directly.
     */
    public static byte[] encode(String input, int flags) {
        return Base64.encode(input.getBytes(), flags);
    }

    public static byte[] encode(String input) {
        return Base64.encode(input.getBytes(), Base64.DEFAULT);
    }

    public static String encodeToString(byte[] input, int offset, int len,
                                        int flags) {
        return Base64.encodeToString(input, offset, len, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static String encodeToString(byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    public static String encodeToString(String input, int flags) {
        return Base64.encodeToString(input.getBytes(), flags);
    }

    public static String encodeToString(String input) {
        return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
    }

    public static byte[] decode(byte[] input, int offset, int len, int flags) {
        return Base64.decode(input, offset, len, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return Base64.decode(input, flags);
    }

    public static byte[] decode(byte[] input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }

    public static byte[] decode(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    public static String decodeToString(byte[] input, int offset, int len,
                                        int flags) {
        // Decoding errors raised by android.util.Base64, such as bad padding, propagate out of
        // every decode and decodeToString overload as IllegalArgumentException.
        return new String(Base64.decode(input, offset, len, flags));
    }

    public static String decodeToString(byte[] input, int flags) {
        return new String(Base64.decode(input, flags));
    }

    public static String decodeToString(byte[] input) {
        return new String(Base64.decode(input, Base64.DEFAULT));
    }

    public static String decodeToString(String input, int flags) {
        return new String(Base64.decode(input, flags));
    }

    public static String decodeToString(String input) {
        return new String(Base64.decode(input, Base64.DEFAULT));
    }

    /**
     * Removes spaces, then requires a length that is a multiple of four and only standard or
     * URL-safe alphabet characters, line breaks, at most two trailing = and optional trailing line
     * breaks. Line breaks count toward the length. For example, abcd passes, abc fails the length
     * test, and an empty string passes. A null argument throws on the replace call.
     */
    public static boolean isBase64Encoded(String base64) {
        String stripped = base64.replace(" ", "");
        return stripped.length() % 4 == 0
                && stripped.matches("[A-Za-z0-9+/_\\-\\r\\n]*=?=?[\\r\\n]*");
    }
}
