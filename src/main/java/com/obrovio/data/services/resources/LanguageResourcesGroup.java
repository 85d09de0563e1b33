/*
 * Plain holder pairing a date string with a list of LanguageResource entries, with no
 * serialization of its own; the list handed in is stored as the same reference.
 */
package com.obrovio.data.services.resources;

import java.util.ArrayList;

public class LanguageResourcesGroup {

    String mDate;
    ArrayList<LanguageResource> mResources;

    /**
     * Both fields start null here, so callers must set the list before iterating it.
     */
    public LanguageResourcesGroup() {
    }

    public LanguageResourcesGroup(String date, ArrayList<LanguageResource> resources) {
        mDate = date;
        mResources = resources;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public ArrayList<LanguageResource> getResources() {
        return mResources;
    }

    public void setResources(ArrayList<LanguageResource> resources) {
        mResources = resources;
    }
}
