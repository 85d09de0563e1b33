package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

public class Attachment {

    @SerializedName("ID_Attachment")
    long id;
    @SerializedName("ID_Owner")
    long idOwner;
    @SerializedName("Mime")
    String mime;
    @SerializedName("Name")
    String name;
    String path;
    @SerializedName("File")
    byte[] file;

    public Attachment() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdOwner() {
        return idOwner;
    }

    public void setIdOwner(long idOwner) {
        this.idOwner = idOwner;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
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

    public void setPath(String path) {
        this.path = path;
    }

    public byte[] getFile() {
        return file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }
}
