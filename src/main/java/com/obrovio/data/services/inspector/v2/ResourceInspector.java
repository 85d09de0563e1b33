/*
 * Holds one synchronization date string and converts it to and from the Serializer node form under
 * the "SynchronizationDate" property. ResourcesInspectorGroup keeps three of these, for platform,
 * language and client resources.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class ResourceInspector extends Serializable {

    String mSynchronizationDate;

    public ResourceInspector() {
        mSynchronizationDate = "";
    }

    public ResourceInspector(String synchronizationDate) {
        mSynchronizationDate = synchronizationDate;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String mSynchronizationDate) {
        this.mSynchronizationDate = mSynchronizationDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean flagOfNode) {
        // The node name "ResourcesInspector" differs from the class name. ResourcesInspectorGroup
        // calls this with flagOfNode false, so there the name is empty and only the outer property
        // names the object.
        serializer.initData(flagOfNode ? "ResourcesInspector" : "");
        super.serialize(serializer, flagOfNode);
        serializer.addProperty("SynchronizationDate", mSynchronizationDate);
        serializer.endData(flagOfNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> items) {
        // Only "SynchronizationDate" is read. A missing node keeps the current value, which is ""
        // after the no-argument constructor.
        if (items != null) {
            for (SerializedNode node : items) {
                 if (node.name.equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                }
            }
        }
    }
}
