/*
 * Wraps a list of per-layout resource records for the project's own Serializer. Serialization
 * opens a data block and lets the base class write its part. It then writes a header property with
 * a null value, writes each record as an array item and closes the block. Deserialization walks
 * the incoming nodes and rebuilds the list from the node with the matching name.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class AppLayoutResourcesInspector extends Serializable {

    ArrayList<AppLayoutResourcesInspectorWithDetail> mAppLayoutResources;

    public AppLayoutResourcesInspector() {
    }

    public AppLayoutResourcesInspector(ArrayList<AppLayoutResourcesInspectorWithDetail> mAppLayoutResources) {
        this.mAppLayoutResources = mAppLayoutResources;
    }

    public ArrayList<AppLayoutResourcesInspectorWithDetail> getAppLAyoutResources() {
        return mAppLayoutResources;
    }

    public void setAppLAyoutResources(ArrayList<AppLayoutResourcesInspectorWithDetail> serviceResources) {
        this.mAppLayoutResources = serviceResources;
    }

    @Override
    public void serialize(Serializer serializer, boolean isInArray) {
        // The block is named only when this object is itself an array item; at top level an empty
        // name is passed.
        serializer.initData((isInArray) ? "AppLayoutResourcesInspector" : "");
        super.serialize(serializer, isInArray);

        serializer.addProperty("AppLayoutResourcesInspectorWithDetail", null);
        if (mAppLayoutResources != null) {
            for (AppLayoutResourcesInspectorWithDetail r : mAppLayoutResources) {
                r.serialize(serializer, true);
            }
        }

        serializer.endData(isInArray);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {

        if (nodes != null) {
            for (Serializer.SerializedNode element : nodes) {
                if (element.name.equals("AppLayoutResourcesInspectorWithDetail")) {
                    // A missing or empty child list leaves mAppLayoutResources as it was, which is
                    // null after the no-argument constructor. A repeated node replaces the list.
                    if (element.list != null && element.list.size() > 0) {
                        mAppLayoutResources = new ArrayList<AppLayoutResourcesInspectorWithDetail>();
                        for (Serializer.SerializedNode member : element.list) {
                            AppLayoutResourcesInspectorWithDetail resource = new AppLayoutResourcesInspectorWithDetail();
                            resource.deserialize(member.list);
                            mAppLayoutResources.add(resource);
                        }
                    }
                }
            }
        }
    }

}
