/*
 * Carries an entity id, an entity version id, a synchronization date and an optional
 * GroupedFilter, converted to and from the Serializer node form. Unlike EntityUpdateInspectorBase,
 * it nests a filter rather than an RFV string. serialize writes the filter after a "Filter"
 * property with flagOfNode false, so the filter's properties follow without a type-named node of
 * their own. deserialize hands that node's child list to a new GroupedFilter.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class EntityUpdateInspector extends Serializable {

    long mId;
    long mVersionId;
    String mSynchronizationDate;
    GroupedFilter mFilter;

    /**
     * Ids start at -1; mSynchronizationDate and mFilter stay null until set or deserialized.
     */
    public EntityUpdateInspector() {
        mId = -1;
        mVersionId = -1;
    }

    public EntityUpdateInspector(long id, long versionId, GroupedFilter filter, String synchronizationDate) {
        mId = id;
        mSynchronizationDate = synchronizationDate;
        mFilter = filter;
        mVersionId = versionId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public long getVersionId() {
        return mVersionId;
    }

    public void setVersionId(long mVersionId) {
        this.mVersionId = mVersionId;
    }

    public GroupedFilter getFilter() {
        return mFilter;
    }

    public void setFilter(GroupedFilter mFilter) {
        this.mFilter = mFilter;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String mSynchronizationDate) {
        this.mSynchronizationDate = mSynchronizationDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean flagOfNode) {
        serializer.initData(flagOfNode ? "EntityUpdateInspector" : "");
        super.serialize(serializer, flagOfNode);
        serializer.addProperty("EntityID", String.valueOf(mId));
        serializer.addProperty("EntityVersionID", String.valueOf(mVersionId));
        // Without a filter, no "Filter" property is written, and deserialize then leaves mFilter
        // unchanged.
        if (mFilter != null) {
            serializer.addProperty("Filter", null);
            mFilter.serialize(serializer, false);
        }
        // mSynchronizationDate is passed as is, so it may be null for an object built with the
        // no-argument constructor.
        serializer.addProperty("SynchronizationDate", mSynchronizationDate);
        serializer.endData(flagOfNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> items) {
        if (items != null) {
            for (SerializedNode node : items) {
                if (node.name.equals("EntityID")) {
                    try {
                        mId = Long.parseLong(node.value);
                    } catch (NumberFormatException e) {
                        mId = -1;
                    }
                } else if (node.name.equals("EntityVersionID")) {
                    try {
                        mVersionId = Long.parseLong(node.value);
                    } catch (NumberFormatException e) {
                        mVersionId = -1;
                    }
                } else if (node.name.equals("Filter")) {
                    // Each "Filter" node creates a fresh GroupedFilter, so a repeated node
                    // replaces the earlier filter rather than merging with it.
                    mFilter = new GroupedFilter();
                    mFilter.deserialize(node.list);
                } else if (node.name.equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                }
            }
        }
    }

}
