/*
 * Converts bitmaps and streams to Base64 text and back, delegating all encoding and decoding to
 * Base64Helper. Encoding defaults to Base64.DEFAULT unless flags are passed, and decoding always
 * uses the default flags.
 */
package com.obrovio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64Util {
    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
        return bitmapToBase64(bitmap, format, Base64.DEFAULT);
    }

    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int flags) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses at quality 100 into an in-memory buffer, so the whole image is held first as
        // bytes and then as a string.
        bitmap.compress(format, 100, baos);
        return Base64Helper.encodeToString(baos.toByteArray(), flags);
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] decodedBytes = Base64Helper.decode(base64);
        // BitmapFactory returns null when the decoded bytes are not an image format it can read.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public static String streamToBase64(InputStream input) throws IOException {
        return streamToBase64(input, Base64.DEFAULT);
    }

    public static String streamToBase64(InputStream input, int flags) throws IOException {
        // The whole stream is read into a byte array through IOUtil before encoding, so memory use
        // grows with the stream's size.
        return Base64Helper.encodeToString(
                IOUtil.streamToByteArray(input), flags);
    }

    public static InputStream base64ToStream(String base64) {
        // The returned stream is backed by the fully decoded array held in memory.
        return new ByteArrayInputStream(base64ToByteArray(base64));
    }

    public static byte[] base64ToByteArray(String base64) {
        return Base64Helper.decode(base64);
    }
}
