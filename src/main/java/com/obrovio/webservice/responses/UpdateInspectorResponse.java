/*
 * Bundles an entity inspector list and a resource inspector list for the Serializer format.
 * serialize writes an empty "Entities" property and an empty "Resources" property, each followed
 * by that list's own output when it is set. deserialize reads them back differently: the entity
 * list is rebuilt item by item from the children of "Entities", while the resource list is handed
 * the children of "Resources" to read itself.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.inspector.EntitiesInspectorList;
import com.obrovio.data.services.inspector.EntityInspector;
import com.obrovio.data.services.inspector.ResourcesInspectorList;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class UpdateInspectorResponse implements ISerializable {

    EntitiesInspectorList mEntities;
    ResourcesInspectorList mResources;

    public UpdateInspectorResponse()
    {
    }

    public UpdateInspectorResponse(EntitiesInspectorList entities, ResourcesInspectorList resources)
    {
        mEntities = entities;
        mResources = resources;
    }

    public EntitiesInspectorList getEntities() {
        return mEntities;
    }

    public void setEntities(EntitiesInspectorList entities) {
        mEntities = entities;
    }

    public ResourcesInspectorList getResources() {
        return mResources;
    }

    public void setResources(ResourcesInspectorList resources) {
        mResources = resources;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "UpdateInspectorInfo" : "";

        serializer.initData(rootName);

        //EntitiesInspectorList
        serializer.addProperty("Entities", null);
        if (mEntities != null) {
            // false writes the list's contents inside this container rather than under a root of
            // its own.
            mEntities.serialize(serializer, false);
        }

        //ResourcesInspectorList
        serializer.addProperty("Resources", null);
        if (mResources != null) {
            mResources.serialize(serializer, false);
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {
                if (serializedNode.name.equals("Entities")){
                    // Every "Entities" node gets a new list, so with duplicates only the last
                    // survives.
                    mEntities = new EntitiesInspectorList();
                    if (serializedNode.list != null && serializedNode.list.size()>0){
                        // Each child is taken to be one EntityInspector whose fields are in its
                        // own list.
                        for (Serializer.SerializedNode inspectorNode: serializedNode.list){
                            EntityInspector entityInspector = new EntityInspector();
                            entityInspector.deserialize(inspectorNode.list);
                            mEntities.add(entityInspector);
                        }
                    }
                }
                else if (serializedNode.name.equals("Resources")) {
                    mResources = new ResourcesInspectorList();
                    // The whole child list goes to the resource list, which decides how to read
                    // its items.
                    mResources.deserialize(serializedNode.list);
                }
            }
        }
    }
}
