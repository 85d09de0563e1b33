package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

public class PkgApplication {
    @SerializedName("AppVersionID")
    private long versionId;

    @SerializedName("Resources")
    private PkgResource resources;

    public long getVersionId() {
        return versionId;
    }

    public PkgResource getResources() {
        return resources;
    }
}
