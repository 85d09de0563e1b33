/*
 * Plain holder for one file entry: a resource name, a real name, a directory and a list of
 * platform strings. These are filled by the constructor, the setters, or
 * ResourceFilesGroup.deserialize from node attributes.
 */
package com.obrovio.data.services.resources;

import java.util.ArrayList;

public class ResourceFile {
    String mResourceName;
    String mRealName;
    String mDirectory;
    /**
     * This stays null unless a non-empty platforms attribute was read or a list was set, so
     * readers must allow for null.
     */
    ArrayList<String> mPlatforms;


    public ResourceFile() {
    }

    public ResourceFile(String resourceName, String realName, String directory, ArrayList<String> platforms) {
        mResourceName = resourceName;
        mRealName = realName;
        mDirectory = directory;
        mPlatforms = platforms;
    }

    public String getResourceName() {
        return mResourceName;
    }

    public void setResourceName(String resourceName) {
        mResourceName = resourceName;
    }

    public String getRealName() {
        return mRealName;
    }

    public void setRealName(String realName) {
        mRealName = realName;
    }

    public String getDirectory() {
        return mDirectory;
    }

    public void setDirectory(String directory) {
        mDirectory = directory;
    }

    public ArrayList<String> getPlatforms() {
        return mPlatforms;
    }

    public void setPlatforms(ArrayList<String> platforms) {
        mPlatforms = platforms;
    }
}
