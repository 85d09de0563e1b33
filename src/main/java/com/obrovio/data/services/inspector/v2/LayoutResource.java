/*
 * Holds a layout id and a synchronization date, and converts them to and from the Serializer node
 * form. It follows the same layout as AppVersionResource, except that the id property is
 * "LayoutID". serialize and deserialize must agree on the property names, but deserialize does not
 * depend on their order.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class LayoutResource extends Serializable {

    long mLayoutId;
    String mSynchronizationDate;

    /**
     * Defaults are an id of -1 and an empty date; deserialize overwrites only the fields whose
     * nodes are present.
     */
    public LayoutResource() {
        mLayoutId = -1;
        mSynchronizationDate = "";
    }

    public LayoutResource(long layoutId, String synchronizationDate) {
        mLayoutId = layoutId;
        mSynchronizationDate = synchronizationDate;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String mSynchronizationDate) {
        this.mSynchronizationDate = mSynchronizationDate;
    }

    public long getLayoutId() {
        return mLayoutId;
    }

    public void setLayoutId(long mLayoutId) {
        this.mLayoutId = mLayoutId;
    }

    @Override
    public void serialize(Serializer serializer, boolean flagOfNode) {
        // ResourcesInspectorGroup serializes each layout with flagOfNode true, so each one gets a
        // node named "LayoutResource".
        serializer.initData(flagOfNode ? "LayoutResource" : "");
        super.serialize(serializer, flagOfNode);
        serializer.addProperty("SynchronizationDate", mSynchronizationDate);
        serializer.addProperty("LayoutID", String.valueOf(mLayoutId));
        serializer.endData(flagOfNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> items) {
        if (items != null) {
            for (SerializedNode node : items) {
                if (node.name.equals("LayoutID")) {
                    try {
                        mLayoutId = Long.parseLong(node.value);
                    } catch (NumberFormatException e) {
                        mLayoutId = -1;
                    }
                } else if (node.name.equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                }
            }
        }
    }
}
