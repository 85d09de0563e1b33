/*
 * A named payload held as Base64 text, which can be written into a directory under its name or
 * filled from a file on disk. make stores the file name with a leading "/", and save appends the
 * name directly to the directory string.
 */
package com.obrovio.core.util.blobs;

import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.Base64Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataBlob {

    String mName;
    String mData;

    public DataBlob(){
    }

    public DataBlob(String name, String data){
        this.mName = name;
        this.mData = data;
    }

    public String getName(){
        return this.mName ;
    }

    public void setName(String name){
        this.mName = name ;
    }

    public String getData(){
        return this.mData ;
    }

    public void setData(String data) {
         this.mData = data ;
    }

    public void save(String outputDirectory) throws IOException {
        // No separator is added, so "/data/out" plus "/pic.jpg" gives "/data/out/pic.jpg"; a name
        // without a leading "/" would be glued onto the last directory name.
        String outputPath = outputDirectory.concat(mName);
        // Runs before anything is written, so a name with ".." that resolves outside the directory
        // throws and leaves no file behind.
        ensureInsideDirectory(outputDirectory, outputPath);
        InputStream inputStream = Base64Util.base64ToStream(mData);
        FilesUtil.saveFile(outputPath, inputStream);
        inputStream.close();
    }

    private static void ensureInsideDirectory(String directory, String path) throws IOException {
        String base = new File(directory).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/outX" from passing as inside
        // "/data/out"; a target equal to the directory itself is also refused.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException("Blob name resolves outside of output directory: " + path);
        }
    }

    public void make(String filePath) throws IOException {
        // "a/b/c.txt" gives "/c.txt", and "c.txt" also gives "/c.txt", keeping the leading slash
        // that save relies on.
        mName = filePath.lastIndexOf("/") >= 0 ? filePath.substring(filePath.lastIndexOf("/"), filePath.length()) : "/" + filePath;
        File f = new File(filePath);
        if(f.exists()) {
            InputStream input = new FileInputStream(f);
            mData = Base64Util.streamToBase64(input);
            input.close();
        }
        else {
            // A missing file leaves empty data instead of throwing.
            mData = "";
        }
    }
}
