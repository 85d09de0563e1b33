/*
 * Language counterpart of PkgResource that uses the same SynchronizationDate and AllResourceIDs
 * keys. Its updates come from LanguageResourcesToUpdate and are typed as
 * PkgLanguageResourceUpdate, which adds a language id to each update.
 */
package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

public class PkgLanguageResource {
    @SerializedName("SynchronizationDate")
    private String date;

    /**
     * The field is named languageResourceUpdates, but its accessors are getResourceUpdates and
     * setResourceUpdates, matching the names used in PkgResource.
     */
    @SerializedName("LanguageResourcesToUpdate")
    private PkgLanguageResourceUpdate[] languageResourceUpdates;

    @SerializedName("AllResourceIDs")
    private long[] allIds;

    public PkgLanguageResource(String date, PkgLanguageResourceUpdate[] resourceUpdates, long[] allIds) {
        this.date = date;
        this.languageResourceUpdates = resourceUpdates;
        this.allIds = allIds;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public PkgLanguageResourceUpdate[] getResourceUpdates() {
        return languageResourceUpdates;
    }

    public void setResourceUpdates(PkgLanguageResourceUpdate[] resourceUpdates) {
        this.languageResourceUpdates = resourceUpdates;
    }

    public long[] getAllIds() {
        return this.allIds;
    }

    public void setAllIds(long[] allIds) {
        this.allIds = allIds;
    }
}
