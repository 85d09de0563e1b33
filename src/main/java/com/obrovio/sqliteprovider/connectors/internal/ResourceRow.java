package com.obrovio.sqliteprovider.connectors.internal;

public class ResourceRow {

    long id;
    String path;
    String type;

    public ResourceRow() {
    }

    public ResourceRow(long id, String path, String type) {
        this.id = id;
        this.path = path;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
