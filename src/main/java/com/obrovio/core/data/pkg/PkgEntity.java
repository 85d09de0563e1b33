package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

public class PkgEntity {
    @SerializedName("EntityID")
    private long id;

    @SerializedName("Path")
    private String path;

    @SerializedName("SynchronizationDate")
    private String date;

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getDate() {
        return date;
    }
}
