/*
 * Gson-mapped reply holding a RegCount number, the entity data and a RowState string array, all
 * stored and returned by reference.
 */
package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

public class PkgEntityResponse {
    @SerializedName("RegCount")
    private int regCount;

    /**
     * The JSON key is Entity while the field and accessors say data, so renaming the annotation
     * alone changes what Gson reads.
     */
    @SerializedName("Entity")
    private PkgEntityData data;

    @SerializedName("RowState")
    private String[] rowState;

    public PkgEntityResponse(int regCount, PkgEntityData data, String[] rowState) {
        this.regCount = regCount;
        this.data = data;
        this.rowState = rowState;
    }

    public int getRegCount() {
        return regCount;
    }

    public void setRegCount(int regCount) {
        this.regCount = regCount;
    }

    public PkgEntityData getData() {
        return data;
    }

    public void setData(PkgEntityData data) {
        this.data = data;
    }

    public String[] getRowState() {
        return rowState;
    }

    public void setRowState(String[] rowState) {
        this.rowState = rowState;
    }
}
