/*
 * Static helpers for local files on Android: creating, deleting, copying, moving, reading and
 * writing files, reporting sizes, downloading over HTTP, splitting files into parts and building
 * shareable URIs. Most String-path overloads wrap the path in a File and delegate, so the
 * behaviour lives in the File versions. Writes share one streaming path: saveFile copies a stream
 * in 8 KB blocks with an optional cumulative progress callback, and downloadFile feeds an HTTP
 * response into it and relays progress against Content-Length. The static synchronized methods all
 * lock FilesUtil.class, so they exclude one another; the other methods take no lock. saveFile and
 * copyToFile read the streams they are given to the end but leave them open for the caller.
 */
package com.obrovio.core.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods to handle files.
 */
public class FilesUtil {


    /**
     * Returns the external storage root as an absolute path with a trailing slash, but only when
     * the state is MEDIA_MOUNTED; a read-only mount or any other state yields "", so callers must
     * check for it before appending names.
     */
    public static String getExternalPath () {

        String state = Environment.getExternalStorageState ();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if ( Environment.MEDIA_MOUNTED.equals (state) ) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals (state) ) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable ? Environment.getExternalStorageDirectory ().getAbsolutePath ().toString () + "/" : "";

    }


    /**
     * Returns a File, not a stream. When append is false an existing file is emptied by deleting
     * and recreating it; when append is true it is left as is. A missing file is created empty.
     * createNewFile does not make parent directories, so the parent must already exist.
     */
    public static File openFile ( String filePath, boolean append ) throws IOException {

        File f = new File ( filePath );
        if ( f.exists () ) {

            if ( !append ) {
                f.delete ();
                f.createNewFile ();
            }

        }
        else {
            f.createNewFile ();
        }

        return f;

    }

    public static boolean createDirectory ( String dirPath, boolean clearIfExists ) {
        return createDirectory ( new File ( dirPath ), clearIfExists );
    }

    /**
     * After the directory is made, an empty .nomedia file can be added, which tells the Android
     * media scanner to skip the folder. An existing .nomedia is fine, since only an IOException
     * turns the result to false.
     */
    public static boolean createDirectory ( String dirPath, boolean clearIfExists, boolean createNoMediaFile ) {

        if ( createDirectory ( new File ( dirPath ), clearIfExists ) ) {

            if ( createNoMediaFile ) {
                File f = new File ( dirPath.concat ( "/.nomedia" ) );
                try {
                    f.createNewFile ();
                }
                catch ( IOException e ) {
                    e.printStackTrace ();
                    return false;
                }
            }

            return true;

        }

        return false;

    }

    /**
     * With clearIfExists the whole tree is deleted and the result is whether mkdirs then succeeds.
     * Without it, an existing directory keeps its contents and counts as success. mkdirs also
     * creates missing parents.
     */
    public synchronized static boolean createDirectory ( File dir, boolean clearIfExists ) {

        if ( dir.exists () ) {

            if ( clearIfExists ) {
                deleteDirectory ( dir );
                return dir.mkdirs ();
            }
            return true;

        }
        else {
            return dir.mkdirs ();
        }

    }

    /**
     * A path that does not exist counts as deleted and returns true.
     */
    public static boolean deleteFile ( String filePath ) {
        File file = new File ( filePath );
        if ( file.exists () ) {
            return file.delete ();
        }
        return true;
    }

    public static boolean deleteFiles ( String dirPath, String regExp ) {
        return deleteFiles ( new File ( dirPath ), regExp );
    }
    /**
     * Only direct children whose whole name matches regExp are deleted, because String.matches
     * needs a full match: "tmp" does not match "a.tmp" but ".*\\.tmp" does. A missing directory
     * returns true, and a null listing, as for a path that is not a directory, returns false. Once
     * one delete fails, success stays false and the remaining matches are not deleted.
     */
    public static boolean deleteFiles ( File dir, String regExp ) {

        boolean success = true;

        if ( dir.exists () ) {
            File[] files = dir.listFiles ( new FilenameFilter () {
                @Override
                public boolean accept ( File dir, String name ) {
                    return name.matches ( regExp );
                }
            } );
            if ( files == null )
                return false;
            for ( File file : files ) {
                if ( success ) {
                    success = file.delete ();
                }
            }
            return success;
        }

        return success;

    }

    public static boolean deleteDirectory ( String dirPath ) {
        return deleteDirectory ( new File ( dirPath ) );
    }

    /**
     * Deletes depth-first and ignores each child's result, so the return value is only whether dir
     * itself was deleted, which fails if any child survived. Unlike deleteFile, a missing path
     * returns false. A plain file also works: listFiles gives null for it, so only the final
     * delete runs.
     */
    public static boolean deleteDirectory ( File dir ) {

        if ( dir.exists () ) {

            File[] children = dir.listFiles ();

            if ( children != null && children.length > 0 ) {

                for ( int i = 0; i < children.length; i++ ) {

                    if ( children[i].isDirectory () )
                        deleteDirectory ( children[i].getPath () );
                    else
                        children[i].delete ();

                }

            }

            return dir.delete ();

        }

        return false;

    }

    /**
     * Receives the running total of bytes written so far after each block, not the size of that
     * block.
     */
    public interface SaveFileProgress {
        void onProgress ( long downloadedBytes );
    }

    /**
     * Writes the whole string in the platform default charset. Any earlier contents are replaced
     * because FileOutputStream truncates the file.
     */
    public synchronized static void saveTextFile ( File file, String content ) throws IOException {

        FileOutputStream fileOutputStream = new FileOutputStream ( file );
        try {
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter ( fileOutputStream );

        BufferedWriter bw = new BufferedWriter ( outputStreamWriter );

        bw.write ( content );
        bw.flush ();
        bw.close ();

        fileOutputStream.flush ();
        }
        finally {
            fileOutputStream.close ();
        }

    }

    /**
     * openFile with append false first makes sure an empty file exists at path, then the File
     * overload writes into it.
     */
    public static void saveTextFile ( String path, String content ) throws IOException {

        File file = openFile ( path, false );

        saveTextFile (file, content);

    }

    /**
     * Copies is into file in 8 KB blocks until read returns -1, truncating any existing file, and
     * does not close is. With a callback, each block reports the cumulative count: a 20,000-byte
     * stream read in full blocks reports 8192, 16384 and then 20000.
     */
    public static void saveFile ( File file, InputStream is, SaveFileProgress onSaveFileProgress ) throws IOException {

        FileOutputStream fos = new FileOutputStream ( file );
        try {
        byte[] buffer = new byte[8192];
        int count;

        long totalDownloaded = 0;
        while ( ( count = is.read ( buffer ) ) != -1 ) {
            fos.write ( buffer, 0, count );
            if ( null != onSaveFileProgress ) {
                totalDownloaded += count;
                onSaveFileProgress.onProgress ( totalDownloaded );
            }
        }

        fos.flush ();
        }
        finally {
            fos.close ();
        }

    }

    public static void saveFile ( File file, InputStream stream ) throws IOException {
        saveFile ( file, stream, null );
    }

    public static void saveFile ( String path, InputStream stream ) throws IOException {

        File file = openFile ( path, false);

        saveFile (file, stream);

    }


    public static boolean exists ( String path ) {
        File f = new File ( path );
        return f.exists ();
    }


    /**
     * File.renameTo copies no data, so it can fail when source and target are on different file
     * systems. A missing source returns false without trying.
     */
    public static boolean move ( File fileSource, File fileTarget ) {
        if ( fileSource.exists () )
            return fileSource.renameTo ( fileTarget );
        return false;
    }

    public static boolean move ( String source, String target ) {
        return move ( new File ( source ), new File ( target ) );
    }


    public static boolean copyFile ( String source, String target) {

        return copyFile ( new File ( source ), new File ( target ) );

    }

    /**
     * try-with-resources closes the source stream, and a source that cannot be opened returns
     * false instead of throwing.
     */
    public static boolean copyFile ( File source, File target) {

        boolean res = false;
        try ( InputStream is = new FileInputStream ( source ) ) {
            res = copyToFile ( is, target );
        }
        catch ( IOException e ) {
            return false;
        }

        return res;

    }

    /**
     * Replaces destFile with a new file and copies inputStream into it until read reports end of
     * stream. Any IOException, including one from creating the file, becomes false. inputStream
     * stays open for the caller.
     */
    public static boolean copyToFile ( InputStream inputStream, File destFile ) {

        try {

            if ( destFile.exists () )
                destFile.delete ();

            destFile.createNewFile ();

            FileOutputStream out = new FileOutputStream ( destFile );

            try {

                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;

                while ( ( len = inputStream.read ( buf ) ) >= 0 ) {
                    out.write ( buf, 0, len );
                }

                return true;

            }
            finally {

                // Flushes, then asks the OS with sync to write the bytes to storage before
                // closing. A sync failure on its own does not change the result.
                out.flush ();

                try {
                    out.getFD ().sync ();
                }
                catch ( IOException e ) {
                    // a failed sync is ignored
                }

                out.close ();

            }

        }
        catch ( IOException e ) {
            return false;
        }

    }


    /**
     * Returns the free bytes available on the file system that holds path, capped at
     * Integer.MAX_VALUE because the result is an int. For example, 4096-byte blocks × 1,000,000
     * free blocks is 4,096,000,000, which is reported as 2,147,483,647. The long cast before
     * multiplying keeps the product itself from overflowing.
     */
    public static int getAvailableSize ( String path ) {

        StatFs stat = new StatFs ( path );
        int sdAvailSize = (int) Math.min ( (long) stat.getBlockSize () * stat.getAvailableBlocks (), Integer.MAX_VALUE );

        return sdAvailSize;

    }


    /**
     * This method is thread safe
     * @return the contents of the file passed as parameter
     * @throws IOException
     */
    public synchronized static String readTextFile ( String filePath ) throws IOException {

        // Decodes in the platform default charset and appends 1024-char chunks until end of
        // stream.
        FileInputStream fileInputStream = new FileInputStream ( filePath );
        InputStreamReader inputStreamReader = new InputStreamReader ( fileInputStream );

        BufferedReader br = new BufferedReader ( inputStreamReader );

        char[] chars = new char[1024];
        int count;
        StringBuilder sb = new StringBuilder ();
        while ( ( count = br.read ( chars ) ) > 0 ) {
            sb.append ( chars, 0, count );
        }

        br.close ();
        inputStreamReader.close ();
        fileInputStream.close ();

        return sb.toString ();

    }

    /**
     * This method is thread safe
     * @return the contents of the file passed as parameter
     * @throws IOException
     */
    public synchronized static String readTextFile ( File file ) throws IOException {

        // Reads raw bytes and decodes them all at the end with ByteArrayOutputStream.toString,
        // which uses the platform default charset.
        InputStream is = new FileInputStream ( file );
        BufferedInputStream bis = new BufferedInputStream ( is );

        try {

            ByteArrayOutputStream buf = new ByteArrayOutputStream ();

            byte[] data = new byte[1024];
            int size;

            while ( ( size = bis.read ( data ) ) > 0 ) {
                buf.write ( data, 0, size );
                // The loop ends at end of stream or right after the first read that returns fewer
                // than 1024 bytes, and returns whatever was read up to then.
                if ( size != data.length )
                    break;
            }

            return buf.toString ();

        }
        finally {

            bis.close ();
            is.close ();

        }

    }

    /**
     * Each value is the exponent of 1024 that getFileSize divides by, so SIZE_MB divides by 1024².
     */
    public static final int SIZE_BYTES = 0;
    public static final int SIZE_KB = 1;
    public static final int SIZE_MB = 2;
    public static final int SIZE_GB = 3;

    /**
     * Reports free space, not total capacity, of the file system holding the system root
     * directory, with the same int cap as getAvailableSize.
     */
    public static int getFileSystemSize () {
        File fileSystemRoot = Environment.getRootDirectory ();
        return getAvailableSize ( fileSystemRoot.getAbsolutePath () );
    }

    public static long getFileSize ( String filePath ) {
        return getFileSize ( filePath, SIZE_BYTES );
    }
    public static long getFileSize ( File file ) {
        return getFileSize ( file, SIZE_BYTES );
    }

    public static long getFileSize ( String filePath, int sizeType ) {
        return getFileSize ( new File ( filePath ), sizeType );
    }

    /**
     * Divides the length by 1024^sizeType and rounds to the nearest whole number: 1,572,864 bytes
     * with SIZE_MB is 1.5, reported as 2, and 500 bytes with SIZE_KB rounds to 0. Values outside
     * SIZE_BYTES..SIZE_GB fall back to bytes, and a missing file has length 0.
     */
    public static long getFileSize ( File file, int sizeType ) {

        long size = file.length ();

        long s;

        if ( sizeType >= SIZE_BYTES && sizeType <= SIZE_GB )
            s = Math.round ( size / Math.pow ( 1024, sizeType ) );
        else
            s = size;

        return s;

    }

    /**
     * The extension is the text after the last dot, but only when that dot comes after the last
     * slash: "/a/b.tar.gz" gives "gz", while "/a.b/c" gives "".
     */
    public static String getFileExtension ( String path ) {

        int indexOfSlash = path.lastIndexOf ( "/" );
        int indexOfPoint = path.lastIndexOf ( "." );

        String extension = "";

        if ( indexOfPoint > indexOfSlash )
            extension = path.substring ( indexOfPoint + 1 );

        return extension;

    }

    /**
     * Strips "." plus the extension found by getFileExtension from the file name, so
     * "/x/photo.jpg" gives "photo".
     */
    public static String getFileNameWithoutExtension ( String absoluteFilePath ) {

        File f = new File ( absoluteFilePath );

        return f.getName ().replace ( "." + getFileExtension ( absoluteFilePath ), "" );

    }

    /**
     * Gets the cumulative bytes and the Content-Length total; the total is 0 when the server sends
     * no such header.
     */
    public interface DownloadFileProgress {
        void onProgress ( long downloadedBytes, long totalFileBytes );
    }

    /**
     * attempts starts at 0, and a retry happens while attempts is at most this value. That allows
     * six retries after the first try, seven tries in all.
     */
    private static final int CONNECTION_RETRY_ATTTEMPTS = 5;

    /**
     * Worker behind every public downloadFile overload. It streams the response body through
     * saveFile into directory/fileName, then closes the stream and disconnects. On an IOException
     * whose message mentions "reset by peer" or "connection abort", it sleeps 500 ms and calls
     * itself with attempts + 1; any other IOException goes straight to the caller.
     */
    private static File downloadFile ( String url, File directory, String fileName, DownloadFileProgress onDownloadFileProgress, int attempts, HashMap<String, String> headers ) throws IOException {

        if ( TextUtils.isEmpty ( fileName ) ) {

            // Without a name, everything from the URL's last slash onward is used, slash included;
            // File(directory, name) still resolves that inside directory.
            fileName = url.substring ( url.lastIndexOf ( "/" ) );

            if ( TextUtils.isEmpty ( fileName ) )
                fileName = String.valueOf ( System.currentTimeMillis () );

        }

        // The mkdirs result is not checked; a directory that cannot be made shows up later as an
        // IOException when the target file is opened.
        if ( ! directory.exists () )
            directory.mkdirs ();

        URL u = new URL ( url );

        try {

            HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection ();

            // Headers must be set before getInputStream connects, because HttpURLConnection
            // rejects request properties once it is connected.
            if ( null != headers && ! headers.isEmpty () ) {
                for ( Map.Entry<String, String> entry : headers.entrySet () ) {
                    urlConnection.setRequestProperty ( entry.getKey (), entry.getValue () );
                }
            }

            InputStream is = urlConnection.getInputStream ();
            try {

            long totalFileBytes = 0;

            if ( null != onDownloadFileProgress ) {

                // Content-Length is read only when a progress callback exists. A malformed value
                // makes parseLong throw NumberFormatException, which is not an IOException and so
                // is never retried.
                String header = urlConnection.getHeaderField ( "content-length" );

                if ( null != header )
                    totalFileBytes = Long.parseLong ( header );

            }

            final long totalBytes = totalFileBytes;

            File targetFile = new File ( directory, fileName );

            // saveFile truncates, and a retry reuses the fileName already derived here, so a
            // retried download overwrites the same partial target instead of appending to it.
            saveFile ( targetFile, is,
                    totalDownloaded -> {
                        if ( null != onDownloadFileProgress )
                            onDownloadFileProgress.onProgress ( totalDownloaded, totalBytes );
                    } );

            return targetFile;

            }
            finally {
                is.close ();
                urlConnection.disconnect ();
            }

        }
        catch ( IOException e ) {

            // Only these two message fragments count as transient; a null message is rethrown.
            if ( e.getMessage () != null && ( e.getMessage ().contains ( "reset by peer" ) || e.getMessage ().contains ( "connection abort" ) ) ) {

                if ( attempts <= CONNECTION_RETRY_ATTTEMPTS ) {

                    try {
                        Thread.sleep ( 500 );
                    }
                    catch ( InterruptedException e1 ) {
                        // If the wait is interrupted, the interrupt flag is restored and the
                        // original IOException is thrown instead of retrying.
                        Thread.currentThread ().interrupt ();
                        throw e;
                    }

                    e.printStackTrace ();

                    //retry download
                    return downloadFile ( url, directory, fileName, onDownloadFileProgress, attempts + 1, headers );

                }
                else
                    throw e;

            }
            else
                throw e;

        }

    }

    /**
     * The public overloads default the progress callback and headers to null and start attempts at
     * 0.
     */
    public static File downloadFile ( String url, File directory, String fileName ) throws IOException {
        return downloadFile ( url, directory, fileName, null, null );
    }
    public static File downloadFile ( String url, File directory, String fileName, HashMap<String, String> headers ) throws IOException {
        return downloadFile ( url, directory, fileName, null, headers );
    }

    public static File downloadFile ( String url, String pathDir, DownloadFileProgress onDownloadFileProgress ) throws IOException {
        return downloadFile ( url, new File ( pathDir ), null, onDownloadFileProgress );
    }
    public static File downloadFile ( String url, String pathDir, DownloadFileProgress onDownloadFileProgress, HashMap<String, String> headers )
            throws IOException {
        return downloadFile ( url, new File ( pathDir ), null, onDownloadFileProgress, headers );
    }

    public static File downloadFile ( String url, File directory, String fileName, DownloadFileProgress onDownloadFileProgress ) throws IOException {
        return downloadFile ( url, directory, fileName, onDownloadFileProgress, 0, null );
    }
    public static File downloadFile ( String url, File directory, String fileName, DownloadFileProgress onDownloadFileProgress,
        HashMap<String, String> headers ) throws IOException {
        return downloadFile ( url, directory, fileName, onDownloadFileProgress, 0, headers );
    }

    public static File downloadFile ( String url, String pathToDownload ) throws IOException {
        return downloadFile ( url, new File ( pathToDownload), null);
    }

    public static Uri getUriForFile ( Context context, File file ) {

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
            return Uri.fromFile ( file );
        else
            return FileProvider.getUriForFile ( context, context.getPackageName () + ".fileprovider", file );

    }

    /**
     * Splits a file in smaller files with the specified sizes
     *
     * @return The generated files
     */
    public static File[] splitFile ( File file, long maxFileSize ) throws IOException {

        return splitFile ( file, maxFileSize, "" );

    }

    /**
     * Writes consecutive parts beside the source in its parent directory, named source name +
     * chunkFileNamePrefix + a part number starting at 1. A 20,000-byte "data.bin" with maxFileSize
     * 8192 and prefix ".part" gives data.bin.part1 and data.bin.part2 of 8192 bytes each and
     * data.bin.part3 of 3616. A part is the last one only when a full maxFileSize would overshoot,
     * so an exact multiple such as 16,384 gives two full parts and no empty third part.
     */
    public static File[] splitFile ( File file, long maxFileSize, String chunkFileNamePrefix ) throws IOException {

        List<File> fileParts = new ArrayList<> ();
        File parentDir = file.getParentFile ();

        FileInputStream fis = new FileInputStream ( file );

        try {

            long totalBytesReadFromSources = 0;
            long totalBytesToReadFromSources = file.length ();

            int partNum = 1;

            do {

                boolean lastPart = totalBytesReadFromSources + maxFileSize > totalBytesToReadFromSources;
                long fileSize = lastPart ? totalBytesToReadFromSources - totalBytesReadFromSources : maxFileSize;

                String chunkFileName = file.getName () + chunkFileNamePrefix + partNum++;

                File newFile = new File ( parentDir, chunkFileName );
                FileOutputStream fos = new FileOutputStream ( newFile );
                try {

                int bytesAmount = 0;

                int bufferSize = 8192;
                byte[] buffer = new byte[bufferSize];

                long totalBytesReadFromSource = 0;

                do {

                    long bytesLeft = fileSize - bytesAmount;

                    // The buffer shrinks to exactly the bytes still owed to this part, so a read
                    // never takes bytes that belong to the next part.
                    if ( bytesLeft < buffer.length )
                        buffer = new byte[( (int) bytesLeft )];

                    // For an empty source the only part has size 0, the buffer is zero-length,
                    // read returns 0, and one empty part file is written.
                    int bytesRead = fis.read ( buffer );

                    fos.write ( buffer, 0, bytesRead );
                    bytesAmount += bytesRead;
                    totalBytesReadFromSource = bytesAmount;

                } while ( totalBytesReadFromSource < fileSize );

                totalBytesReadFromSources += totalBytesReadFromSource;

                fos.flush ();
                }
                finally {
                    fos.close ();
                }
                fileParts.add ( newFile );

            } while ( totalBytesReadFromSources < totalBytesToReadFromSources );

        } finally {

            fis.close ();

        }

        return fileParts.toArray ( new File[fileParts.size ()] );

    }

}
