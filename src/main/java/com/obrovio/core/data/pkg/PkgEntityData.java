package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class PkgEntityData {
    @SerializedName("Rows")
    private HashMap<String, String>[] data;

    public HashMap<String, String>[] getData() {
        return data;
    }
}
