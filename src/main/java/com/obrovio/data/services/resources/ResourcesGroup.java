/*
 * Plain holder for a date string and two Resource lists, one named for resources and one for all
 * resources; nothing here keeps the two lists in step.
 */
package com.obrovio.data.services.resources;

import java.util.ArrayList;

public class ResourcesGroup {
    String mDate;
    ArrayList<Resource> mResources;
    ArrayList<Resource> mAllResources;

    /**
     * Unlike LanguageResourcesGroup, both lists start empty rather than null, so callers can add
     * at once. The other constructor stores whatever references it gets, null included.
     */
    public ResourcesGroup() {
        mResources = new ArrayList<Resource>();
        mAllResources = new ArrayList<Resource>();
    }

    public ResourcesGroup(String date, ArrayList<Resource> resources, ArrayList<Resource> allResources) {
        mDate = date;
        mResources = resources;
        mAllResources = allResources;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public ArrayList<Resource> getResources() {
        return mResources;
    }

    public void setResources(ArrayList<Resource> resources) {
        mResources = resources;
    }

    public ArrayList<Resource> getAllResources() {
        return mAllResources;
    }

    public void setAllResources(ArrayList<Resource> allResources) {
        mAllResources = allResources;
    }
}
