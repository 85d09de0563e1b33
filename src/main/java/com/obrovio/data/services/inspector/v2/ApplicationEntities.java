/*
 * Pairs an application id with an array of EntityUpdateInspectorBase items, and converts the pair
 * to and from the Serializer node form. serialize writes the id first. When the array is set, it
 * then writes an "Entities" property, followed by each item serialized under its own type-named
 * node. deserialize reads the "Entities" node's child list back into a new array of the same size.
 * toString builds a compact text form from each item's own toString.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

/**
 * An application id together with the entities to inspect for it.
 */

public class ApplicationEntities extends Serializable {

    private long mAppId;
    private EntityUpdateInspectorBase[] mEntities;

    /**
     * mAppId stays 0 here, not -1; only a failed parse in deserialize sets it to -1.
     */
    public ApplicationEntities() { }

    public ApplicationEntities(long appId, EntityUpdateInspectorBase[] objectData) {
        mAppId = appId;
        mEntities = objectData;
    }

    public long getAppId() {
        return mAppId;
    }

    public void setAppId(long appId) {
        mAppId = appId;
    }

    public EntityUpdateInspectorBase[] getEntities() {
        return mEntities;
    }

    public void setEntities(EntityUpdateInspectorBase[] entities) {
        mEntities  = entities;
    }

    @Override
    public void serialize(Serializer serializer, boolean flagOfNode) {
        serializer.initData(flagOfNode ? "ApplicationEntities" : "");
        super.serialize(serializer, flagOfNode);
        serializer.addProperty("ApplicationID", String.valueOf(mAppId));
        // A null array writes no "Entities" property at all, so a round trip leaves the field
        // null.
        if (mEntities != null) {
            serializer.addProperty("Entities", null);
            for (EntityUpdateInspectorBase n : mEntities) {
                n.serialize(serializer, true);
            }
        }
        serializer.endData(flagOfNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> items) {
        if (items != null) {
            for (SerializedNode node : items) {
                if (node.name.equals("ApplicationID")) {
                    try {
                        mAppId = Long.parseLong(node.value);
                    } catch (NumberFormatException e) {
                        mAppId = -1;
                    }
                } else if (node.name.equals("Entities")) {
                    // A missing or empty child list leaves mEntities unchanged instead of
                    // replacing it with an empty array.
                    if (node.list != null && node.list.size() > 0) {
                        mEntities = new EntityUpdateInspectorBase[node.list.size()];
                        EntityUpdateInspectorBase n;
                        int i = 0;
                        for (SerializedNode nodeObj : node.list) {
                            n = new EntityUpdateInspectorBase();
                            // Each child node carries its own property list, which the item reads
                            // by name in its deserialize.
                            n.deserialize(nodeObj.list);
                            mEntities[i++] = n;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Example: id 5 with one item (id 1, version 2, date "d", no RFV) gives "5[1-2(d){};]".
        // Null items are skipped, and an empty or null array gives just "5".
        StringBuilder builder = new StringBuilder(String.valueOf(mAppId));
        if (mEntities != null && mEntities.length > 0) {
            builder.append("[");
            for (EntityUpdateInspectorBase row : mEntities) {
                if (row != null) {
                    builder.append(row.toString());
                    builder.append(";");
                }
            }
            builder.append("]");
        }
        return builder.toString();
    }
}
