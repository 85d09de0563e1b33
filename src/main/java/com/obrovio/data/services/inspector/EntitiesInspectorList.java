/*
 * Keeps an ordered list of EntityInspector objects, created lazily on the first add, and writes
 * and reads it through the project's Serializer.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class EntitiesInspectorList extends Serializable {

    ArrayList<EntityInspector> mEntities;

    public EntitiesInspectorList() {
    }

    public EntitiesInspectorList(ArrayList<EntityInspector> entities) {
        this.mEntities = entities;
    }

    public ArrayList<EntityInspector> getEntities() {
        return mEntities;
    }

    public void setEntities(ArrayList<EntityInspector> entities) {
        this.mEntities = entities;
    }

    public void add(EntityInspector entity) {
        if (mEntities == null) {
            mEntities = new ArrayList<>();
        }
        mEntities.add(entity);
        // Trimming after each add keeps capacity equal to size, so every later add grows the
        // backing array again.
        mEntities.trimToSize();
    }

    /**
     * Returns null only while the list has never been created. Once it exists, an index outside 0
     * to size minus 1 throws IndexOutOfBoundsException.
     */
    public EntityInspector get(int index) {
        if (mEntities != null) {
            return mEntities.get(index);
        } else {
            return null;
        }
    }

    public int size() {
        if (mEntities != null) {
            return mEntities.size();
        } else {
            return 0;
        }
    }

    /**
     * Empties the existing list but keeps the object, so size then returns 0 and the list is not
     * recreated.
     */
    public void clear() {
        if (mEntities != null) {
            mEntities.clear();
        }
    }

    @Override
    public void serialize(Serializer serializer, boolean isInList) {
        serializer.initData((isInList) ? "Entities" : "");
        super.serialize(serializer, isInList);

        // each entity is written under its own "EntityInspector" property
        if (mEntities != null && !mEntities.isEmpty()) {
            for (EntityInspector e : mEntities) {
                serializer.addProperty("EntityInspector", null);
                e.serialize(serializer, false);
            }
        }

        serializer.endData(isInList);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {

        if (nodes != null && !nodes.isEmpty()) {
            // Every node becomes an entity, whatever its name, and the list is replaced. A null or
            // empty node list leaves the current entities unchanged.
            mEntities = new ArrayList<>();
            for (Serializer.SerializedNode node:nodes) {
                EntityInspector insp = new EntityInspector();
                insp.deserialize(node.list);
                mEntities.add(insp);
            }
        }
    }
}
