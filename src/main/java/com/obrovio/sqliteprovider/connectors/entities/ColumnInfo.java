package com.obrovio.sqliteprovider.connectors.entities;

/**
 * Una fila de PRAGMA table_info: cid, name, type, notnull, dflt_value, pk.
 */
public class ColumnInfo {

    int cid;
    String name;
    String type;
    int notnull;
    String dflt_value;
    int pk;

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNotnull(int notnull) {
        this.notnull = notnull;
    }

    public void setDflt_value(String dflt_value) {
        this.dflt_value = dflt_value;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }
}
