/*
 * Holds the resources synchronized for one application version, with the synchronization date and
 * the application and version identifiers. It converts itself to and from the project's Serializer
 * nodes. The property names written by serialize are the ones deserialize matches, and unknown
 * names are skipped.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class AppVersionResourcesInspectorWithDetail extends Serializable{

    ArrayList<UIResource> mResources;
    String mSynchronizationDate;
    long mAppId;
    long mAppVersionId;

    /**
     * These are the start values used before deserialize: -1 for each identifier and empty text
     * for the date. They are kept for any property the input lacks, and mResources remains null.
     */
    public AppVersionResourcesInspectorWithDetail() {
        mSynchronizationDate = "";
        mAppId = -1;
        mAppVersionId = -1;
    }

    public AppVersionResourcesInspectorWithDetail(ArrayList<UIResource> resources, String synchronizationDate, long appId, long appVersionId) {
        this.mResources = resources;
        this.mSynchronizationDate = synchronizationDate;
        this.mAppId = appId;
        this.mAppVersionId = appVersionId;
    }

    public ArrayList<UIResource> getResources() {
        return mResources;
    }

    public void setResources(ArrayList<UIResource> resources) {
        this.mResources = resources;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String synchronizationDate) {
        this.mSynchronizationDate = synchronizationDate;
    }

    public long getAppId() {
        return mAppId;
    }

    public void setAppId(long appId) {
        this.mAppId = appId;
    }

    public long getAppVersionId() {
        return mAppVersionId;
    }

    public void setAppVersionId(long appVersionId) {
        this.mAppVersionId = appVersionId;
    }

    @Override
    public void serialize(Serializer serializer, boolean isInArray) {
        serializer.initData((isInArray) ? "AppVersionResourcesInspectorWithDetail" : "");
        super.serialize(serializer, isInArray);

        // A null-valued Resources header precedes the resources, each written as an array item.
        serializer.addProperty("Resources", null);
        if (mResources != null) {
            for (UIResource r : mResources) {
                r.serialize(serializer, true);
            }
        }
        // The date is written through DateTime.getNETDateTime with false and read back through
        // DateTime.getAMPlusDateTime. After a read the field holds the converted form rather than
        // the text received.
        serializer.addProperty("SynchronizationDate", DateTime.getNETDateTime(mSynchronizationDate, false));
        // Identifiers are written as decimal text, so the default -1 is sent as -1 when no real
        // value was set.
        serializer.addProperty("AppId", String.valueOf(mAppId));
        serializer.addProperty("AppVersionId", String.valueOf(mAppVersionId));

        serializer.endData(isInArray);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {


        if (nodes != null) {
            for (Serializer.SerializedNode element: nodes) {
                if (element.name.equals("Resources")) {
                    // A missing or empty list leaves any earlier mResources in place. A non-empty
                    // one replaces it with freshly deserialized entries, one per child node.
                    if (element.list != null && element.list.size() > 0) {
                        mResources = new ArrayList<UIResource>();
                        for (Serializer.SerializedNode member: element.list) {
                            UIResource resource = new UIResource();
                            resource.deserialize(member.list);
                            mResources.add(resource);
                        }
                    }
                } else if (element.name.equals("SynchronizationDate")) {
                    mSynchronizationDate = DateTime.getAMPlusDateTime(element.value);
                } else if (element.name.equals("AppId")) {
                    // Long.parseLong raises NumberFormatException for null, empty or non-numeric
                    // text, and any such exception resets the identifier to -1. For example, 7
                    // gives 7 and 7.5 gives -1.
                    try {
                        mAppId = Long.parseLong(element.value);
                    } catch (NumberFormatException e) {
                        mAppId = -1;
                    }
                } else if (element.name.equals("AppVersionId")) {
                    try {
                        mAppVersionId = Long.parseLong(element.value);
                    } catch (NumberFormatException e) {
                        mAppVersionId = -1;
                    }
                }
            }
        }
    }
}
