/*
 * Appends timestamped lines, each tagged with a level, to a single log file. The path starts as
 * the external path from FilesUtil and can be changed by init. Each level method passes a
 * one-letter code to write, which creates the file if needed and appends one line.
 */
package com.obrovio.core.util;

import com.obrovio.utils.DateTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class AMPLogger {

    static String mPath = FilesUtil.getExternalPath();

    public static void init(String absolutePath, boolean append) {
        mPath = absolutePath;
        if (!append) {
            try {
                // Opening in non-append mode and closing at once empties an existing file.
                new FileWriter(absolutePath, false).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void debug(String log) {
        write(log, "D");
    }

    public static void info(String log) {
        write(log, "I");
    }

    public static void warn(String log) {
        write(log, "W");
    }

    public static void error(String log) {
        write(log, "E");
    }

    public static void fatal(String log) {
        write(log, "F");
    }

    public static void trace(String log) {
        write(log, "T");
    }

    /**
     * Synchronized on the class so lines from different threads are not interleaved.
     */
    public static synchronized void write(String log, String code) {

        File file = new File(mPath);

        if (!FilesUtil.exists(mPath)) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                // If the file cannot be created, this line is dropped.
                return;
            }
        }

        String dateTime = DateTime.getAMPlusDateTimeWithMillis();
        // A warning "disk full" becomes "[W][<timestamp>] disk full" followed by CRLF.
        String content = String.format("[%s][%s] %s\r\n", code, dateTime, log);
        try (FileWriter fileWriter = new FileWriter(mPath, true)) {
            fileWriter.write(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
