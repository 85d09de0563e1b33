/*
 * Holds an app version id and a synchronization date string, and converts them to and from the
 * Serializer node form. serialize writes both as string properties. deserialize reads them back by
 * property name, so the two methods must keep the same names ("AppVersionID",
 * "SynchronizationDate").
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class AppVersionResource extends Serializable {

    long mAppVersionId;
    String mSynchronizationDate;

    /**
     * Defaults are an id of -1 and an empty date. deserialize overwrites only the fields whose
     * nodes are present, so a fresh object keeps these values for any absent node.
     */
    public AppVersionResource() {
        mAppVersionId = -1;
        mSynchronizationDate = "";
    }
    public AppVersionResource(long appVersionId, String synchronizationDate) {
        mAppVersionId = appVersionId;
        mSynchronizationDate = synchronizationDate;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String mSynchronizationDate) {
        this.mSynchronizationDate = mSynchronizationDate;
    }

    public long getAppVersionId() {
        return mAppVersionId;
    }

    public void setAppVersionId(long mAppVersionId) {
        this.mAppVersionId = mAppVersionId;
    }

    @Override
    public void serialize(Serializer serializer, boolean flagOfNode) {
        // With flagOfNode true, the properties sit under a node named after the type; with false,
        // an empty name is passed.
        serializer.initData(flagOfNode ? "AppVersionResource" : "");
        super.serialize(serializer, flagOfNode);
        serializer.addProperty("SynchronizationDate", mSynchronizationDate);
        serializer.addProperty("AppVersionID", String.valueOf(mAppVersionId));
        serializer.endData(flagOfNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> items) {
        // Nodes are matched by name in any order. Unknown names are ignored, and a repeated name
        // overwrites the earlier value.
        if (items != null) {
            for (SerializedNode node : items) {
                if (node.name.equals("AppVersionID")) {
                    try {
                        mAppVersionId = Long.parseLong(node.value);
                    } catch (NumberFormatException e) {
                        mAppVersionId = -1;
                    }
                } else if (node.name.equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                }
            }
        }
    }
}
