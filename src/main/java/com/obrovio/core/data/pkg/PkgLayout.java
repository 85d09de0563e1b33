package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

public class PkgLayout {
    @SerializedName("LayoutID")
    private long id;

    @SerializedName("Resources")
    private PkgResource resources;

    public long getId() {
        return id;
    }

    public PkgResource getResources() {
        return resources;
    }
}
