/*
 * Static helpers that read an InputStream to its end, as bytes or as text, and turn a byte array
 * into a String; decoding uses the platform default charset, and neither reader closes the stream.
 */
package com.obrovio.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class IOUtil {

    public static String byteArrayToString(byte[] array) {
        return new String(array);
    }

    /**
     * Reads one byte per call until read returns -1, holding the whole stream in memory.
     */
    public static byte[] streamToByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int data = input.read();

        while(data > -1) {
            byteBuffer.write(data);
            data = input.read();
        }

        byteBuffer.flush();

        return byteBuffer.toByteArray();
    }

    public static String streamToString(InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        StringWriter sw = new StringWriter();
        char[] buffer = new char[4 * 1024];
        int n;
        while (-1 != (n = isr.read(buffer))) {
            sw.write(buffer, 0, n);
        }

        return sw.toString();
    }

}
