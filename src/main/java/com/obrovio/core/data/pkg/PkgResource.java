/*
 * Gson-mapped resource block pairing the SynchronizationDate string with the ResourcesToUpdate
 * array and the AllResourceIDs array of longs. Package holds two of these, one for platform
 * resources and one for client resources.
 */
package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

public class PkgResource {
    /**
     * The date stays the raw JSON string; nothing here parses it or checks its format.
     */
    @SerializedName("SynchronizationDate")
    private String date;

    @SerializedName("ResourcesToUpdate")
    private PkgResourceUpdate[] resourceUpdates;

    @SerializedName("AllResourceIDs")
    private long[] allIds;

    /**
     * Both arrays are kept by reference, not copied.
     */
    public PkgResource(String date, PkgResourceUpdate[] resourceUpdates, long[] allIds) {
        this.date = date;
        this.resourceUpdates = resourceUpdates;
        this.allIds = allIds;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public PkgResourceUpdate[] getResourceUpdates() {
        return resourceUpdates;
    }

    public void setResourceUpdates(PkgResourceUpdate[] resourceUpdates) {
        this.resourceUpdates = resourceUpdates;
    }

    public long[] getAllIds() {
        return this.allIds;
    }

    public void setAllIds(long[] allIds) {
        this.allIds = allIds;
    }
}
