/*
 * Extends PkgResourceUpdate with a LanguageID; the constructor hands id, key, value and update
 * date to the parent and keeps only languageId here.
 */
package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

public class PkgLanguageResourceUpdate extends PkgResourceUpdate {
    @SerializedName("LanguageID")
    private long languageId;

    public PkgLanguageResourceUpdate(long id, String key, String value, String updateDate, long languageId) {
        super(id, key, value, updateDate);
        this.languageId = languageId;
    }

    public long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(long languageId) {
        this.languageId = languageId;
    }
}
