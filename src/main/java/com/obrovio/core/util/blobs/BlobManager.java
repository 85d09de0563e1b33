/*
 * Converts between a packed Base64 string and a name plus content. The decoded bytes hold a
 * 100-byte, zero-padded name followed by the raw content. getBlobFromBase64 splits such a string
 * into a DataBlob whose data is Base64 again, getBase64FromBlob does the reverse, and
 * getBase64FromFile builds the same layout straight from a file.
 */
package com.obrovio.core.util.blobs;

import android.text.TextUtils;

import com.obrovio.utils.Base64Helper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class BlobManager {

    /**
     * Needs at least 100 decoded bytes, or the name loop goes out of bounds. For example, 130
     * decoded bytes give a name from bytes 0 to 99 and 30 data bytes.
     */
    public static DataBlob getBlobFromBase64( String b64 ) {
        byte[] allArrayBytes = Base64Helper.decode( b64 );

        //Read Name
        byte[] nameBytes = new byte[100];
        for( int i = 0; i < 100; i++ )
            nameBytes[i] = allArrayBytes[i];
        String name = new String( nameBytes );

        //Read Data
        byte[] dataBytes = new byte[allArrayBytes.length - 100];
        for( int c = 100, i = 0; c < allArrayBytes.length; c++, i++ )
            dataBytes[i] = allArrayBytes[c];
        String data = Base64Helper.encodeToString( dataBytes );

        // trim removes the zero padding, because zero chars fall below the space that String.trim
        // strips; leading or trailing spaces in a real name are lost too.
        return new DataBlob( name.trim(), data );
    }

    public static String getBase64FromBlob(DataBlob blob) {
        byte[] nameBytes;
        byte[] paddedName = new byte[100];

        nameBytes = blob.getName().getBytes();
        // Names longer than 100 bytes are cut at byte 100, which can split a multi-byte character.
        for (int i = 0; i < Math.min(nameBytes.length, 100); i++) {
            paddedName[i] = nameBytes[i];
        }
        for(int i = nameBytes.length; i < 100; i++ )
            paddedName[i] = 0;

        byte[] dataBytes;
        byte[] everything;

        // The blob's Base64 data is decoded to raw bytes so that the name header and the content
        // are encoded together as one string.
        dataBytes = Base64Helper.decode(blob.getData());
        everything = new byte[100 + dataBytes.length];
        System.arraycopy( paddedName, 0, everything, 0, 100);
        System.arraycopy( dataBytes, 0, everything, 100, dataBytes.length);

        return Base64Helper.encodeToString(everything);
    }

    public static String getBase64FromFile(String filePath, String fileName) throws IOException {
        byte[] nameBytes;
        byte[] paddedName = new byte[100];
        // If there is no filename specified we will extract the filename from the path
        String name = TextUtils.isEmpty(fileName) ? filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()) : fileName;

        File f = new File(filePath);
        // A missing file returns an empty string instead of throwing.
        if(f.exists()) {
            byte[] dataBytes = FileUtils.readFileToByteArray(f);

            nameBytes = name.getBytes();
            for (int i = 0; i < Math.min(nameBytes.length, 100); i++) {
                paddedName[i] = nameBytes[i];
            }
            for(int i = nameBytes.length; i < 100; i++ )
                paddedName[i] = 0;

            byte[] everything = new byte[100 + dataBytes.length];
            System.arraycopy( paddedName, 0, everything, 0, 100);
            System.arraycopy( dataBytes, 0, everything, 100, dataBytes.length);

            return Base64Helper.encodeToString(everything);
        }
        else {
            return "";
        }
    }

}
