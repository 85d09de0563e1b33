/*
 * Holds a client's synchronized resources and the date of that synchronization, converting both to
 * and from the project's Serializer nodes. Serialize writes the resource list under a Resources
 * header and then the date. Deserialize reads those two names back and skips any others.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ClientResourcesInspector extends Serializable{

    ArrayList<UIResource> mResources;
    String mSynchronizationDate;

    /**
     * Only the date gets a start value here; mResources stays null until it is set or read from a
     * non-empty node.
     */
    public ClientResourcesInspector() {
        mSynchronizationDate = "";
    }

    public ClientResourcesInspector(ArrayList<UIResource> resources, String synchronizationDate) {
        this.mResources = resources;
        this.mSynchronizationDate = synchronizationDate;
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

    @Override
    public void serialize(Serializer serializer, boolean isInArray) {
        // As an array item the block is named ResourcesInspector, not after the class; at top
        // level the name is empty.
        serializer.initData((isInArray) ? "ResourcesInspector" : "");
        super.serialize(serializer, isInArray);

        serializer.addProperty("Resources", null);
        if (mResources != null) {
            for (UIResource r : mResources) {
                r.serialize(serializer, true);
            }
        }
        // The date is converted by DateTime.getNETDateTime with false on the way out and by
        // DateTime.getAMPlusDateTime on the way in.
        serializer.addProperty("SynchronizationDate", DateTime.getNETDateTime(mSynchronizationDate, false));

        serializer.endData(isInArray);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {


        if (nodes != null) {
            for (Serializer.SerializedNode element: nodes) {
                if (element.name.equals("Resources")) {
                    // An absent or empty child list keeps the current mResources rather than
                    // clearing it.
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
                }
            }
        }
    }
}
