package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

public class PkgResourceUpdate {
    @SerializedName("ResourceID")
    private long id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Path")
    private String path;

    @SerializedName("Mime")
    private String mime;

    public PkgResourceUpdate(long id, String name, String path, String mime) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.mime = mime;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getMime() {
        return mime;
    }
}
