/*
 * Wraps a list of per-version resource records for the project's Serializer. It writes them as
 * array items under one header property and rebuilds them from the node of the same name.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class AppVersionResourcesInspector extends Serializable {

    ArrayList<AppVersionResourcesInspectorWithDetail> mAppVersionResources;

    public AppVersionResourcesInspector() {
    }

    public AppVersionResourcesInspector(ArrayList<AppVersionResourcesInspectorWithDetail> appVersionResources) {
        this.mAppVersionResources = appVersionResources;
    }

    public ArrayList<AppVersionResourcesInspectorWithDetail> getAppVersionResources() {
        return mAppVersionResources;
    }

    public void setAppVersionResources(ArrayList<AppVersionResourcesInspectorWithDetail> serviceResources) {
        this.mAppVersionResources = serviceResources;
    }

    @Override
    public void serialize(Serializer serializer, boolean isInArray) {
        // The block gets a name only when this object is an array item; otherwise an empty name is
        // passed.
        serializer.initData((isInArray) ? "AppVersionResourcesInspector" : "");
        super.serialize(serializer, isInArray);

        serializer.addProperty("AppVersionResourcesInspectorWithDetail", null);
        if (mAppVersionResources != null) {
            for (AppVersionResourcesInspectorWithDetail r : mAppVersionResources) {
                r.serialize(serializer, true);
            }
        }

        serializer.endData(isInArray);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {

        // The base class reads the nodes first, then this loop looks only for the list node.
        super.deserialize(nodes);

        if (nodes != null) {
            for (Serializer.SerializedNode element: nodes) {
                if (element.name.equals("AppVersionResourcesInspectorWithDetail")) {
                    // The list is created whenever the node is present, so an empty child list
                    // yields an empty, non-null list. The child list is iterated without a null
                    // check, so it must be present.
                    mAppVersionResources = new ArrayList<AppVersionResourcesInspectorWithDetail>();
                    for (Serializer.SerializedNode member: element.list) {
                        AppVersionResourcesInspectorWithDetail resource = new AppVersionResourcesInspectorWithDetail();
                        resource.deserialize(member.list);
                        mAppVersionResources.add(resource);
                    }
                }
            }
        }
    }
}
