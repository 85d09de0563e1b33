/*
 * Holds an entity id, an entity version id, an RFV string and a synchronization date, and converts
 * them to and from the Serializer node form; ApplicationEntities stores arrays of it. serialize
 * writes all four as string properties in a fixed order. deserialize reads them back by name in
 * any order and leaves a field untouched when its node is absent. toString gives the short form
 * that ApplicationEntities and ApplicationsInspector embed in their own text.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Locale;

public class EntityUpdateInspectorBase extends Serializable {

    long mId;
    long mVersionId;
    String mRFV;
    String mSynchronizationDate;

    /**
     * Ids default to -1, while mRFV and mSynchronizationDate stay null.
     */
    public EntityUpdateInspectorBase() {
        mId = -1;
        mVersionId = -1;
    }

    /**
     * mRFV is not taken here and stays null until setRFV or deserialize sets it.
     */
    public EntityUpdateInspectorBase(long id, long versionId, String synchronizationDate) {
        mId = id;
        mSynchronizationDate = synchronizationDate;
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

    public String getRFV() {
        return mRFV;
    }

    public void setRFV(String RFV) {
        mRFV = RFV;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String mSynchronizationDate) {
        this.mSynchronizationDate = mSynchronizationDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean flagOfNode) {
        serializer.initData(flagOfNode ? "EntityUpdateInspectorBase" : "");
        super.serialize(serializer, flagOfNode);
        serializer.addProperty("EntityID", String.valueOf(mId));
        serializer.addProperty("EntityVersionID", String.valueOf(mVersionId));
        // mRFV may be null; it is handed to addProperty unchanged.
        serializer.addProperty("RFV", mRFV);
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
                } else if (node.name.equals("RFV")) {
                    mRFV = node.value;
                } else if (node.name.equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                }
            }
        }
    }


    @Override
    public String toString() {
        // Example: id 7, version 3, date "s" and no RFV give "7-3(s){}". A null date prints as
        // "null" through %s, while a null RFV is replaced by an empty string. Locale.ENGLISH keeps
        // the %d digits in ASCII whatever the default locale is.
        return String.format(Locale.ENGLISH,"%d-%d(%s){%s}", mId, mVersionId, mSynchronizationDate,
                mRFV == null ? "" : mRFV);
    }
}
