/*
 * Collects file path strings, merges other collections into it, and reads paths from Serializer
 * nodes named FilePath.
 */
package com.obrovio.core.data;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class AssetFilesCollection implements ISerializable {

    /**
     * Null until it is set, merged into or deserialized; the no-argument constructor leaves it
     * null.
     */
    ArrayList<String> mFiles;

    public AssetFilesCollection() {}

    public AssetFilesCollection(ArrayList<String> files) {
        this.mFiles = files;
    }

    public ArrayList<String> getFiles() {
        return mFiles;
    }

    public void setFiles(ArrayList<String> files) {
        this.mFiles = files;
    }

    public void addFiles(AssetFilesCollection files) {
        if(files != null && files.getFiles() != null) {
            // Appends in order and keeps duplicates; while this list is still null, a new list is
            // built from the other's entries, so the two collections do not share one list.
            if(mFiles != null) {
                mFiles.addAll(files.getFiles());
            }
            else {
                mFiles = new ArrayList<>(files.getFiles());
            }
        }
    }

    @Override
    public void serialize(Serializer serializer, boolean isDocument) {
        serializer.initData(isDocument ? "CordovaSourceDictionary" : "");
        serializer.endData(isDocument);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> array) {
        // Starts a fresh list each time and drops earlier entries; array must not be null, since
        // the loop reads it directly.
        mFiles = new ArrayList<>();
        for (Serializer.SerializedNode node : array) {
            if (node.name.equals("FilePath")) {
                if (node.attrs != null) {
                    // Each value attribute on a FilePath node adds one path, so a node with two
                    // value attributes adds two.
                    for (SerializerAttribute attr : node.attrs) {
                        if(attr.getKey().equals("value")) {
                            mFiles.add(attr.getValue());
                        }
                    }
                }
            }
        }
    }
}
