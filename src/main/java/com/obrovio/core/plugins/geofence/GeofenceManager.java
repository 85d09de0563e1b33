/*
 * Keeps a process-wide in-memory list of GeofenceData, reached through one lazily created
 * instance. Every add goes through addGeofence, which first drops any stored entry with the same
 * id, so each id appears at most once. Removal by id collects the matching indices and then
 * deletes them. The list is created on the first add and set back to null by removeAllGeofences,
 * so callers of getStore must handle null.
 */
package com.obrovio.core.plugins.geofence;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager
{
    private static GeofenceManager mGeofenceManager = null;
    /**
     * Null until the first add and again after removeAllGeofences; otherwise holds at most one
     * entry per id.
     */
    private List<GeofenceData> mGeofenceStore;
    private Context mContext;

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static GeofenceManager getInstance(Context context)
    {
        if (mGeofenceManager == null)
            mGeofenceManager = new GeofenceManager(context);

        return mGeofenceManager;
    }

    private GeofenceManager(Context context)
    {
        mContext = context;
    }

    public void addGeofence(GeofenceData geofenceData)
    {
        if (geofenceData != null)
        {
            if (mGeofenceStore == null)
                mGeofenceStore = new ArrayList<GeofenceData>();

            // Replacing removes the old entry before appending, so a re-added id moves to the end
            // of the list.
            if (contains(geofenceData.getId()))
                removeGeofences(geofenceData.getId());

            mGeofenceStore.add(geofenceData);
        }
    }

    public void addGeofences(GeofenceData[] geofenceDatas)
    {
        // A null or empty array does nothing, and null elements are skipped inside addGeofence.
        if ((geofenceDatas != null) && (geofenceDatas.length > 0))
        {
            for (GeofenceData geofenceDada : geofenceDatas)
                addGeofence(geofenceDada);
        }
    }

    public void addGeofences(List<GeofenceData> geofenceDatas)
    {
        if ((geofenceDatas != null) && (geofenceDatas.size() > 0))
        {
            for (GeofenceData geofenceDada : geofenceDatas)
                addGeofence(geofenceDada);
        }
    }

    public void removeGeofence(GeofenceData geofenceData)
    {
        if (geofenceData != null)
            removeGeofences(geofenceData.getId());
    }

    /**
     * Each stored entry is checked against every requested id; the break records an index once
     * even if an id is repeated. Example: store [a,b,c] with removeGeofences("a","c") collects
     * [0,2], removes index 2 and then 0, and leaves [b]. No ids removes nothing.
     */
    public void removeGeofences(String... requestIds)
    {
        if (mGeofenceStore != null)
        {
            List<Integer> listIndex = new ArrayList<Integer>();

            for (int i = 0; i < mGeofenceStore.size(); i++)
            {
                for (String id : requestIds)
                {
                    if (mGeofenceStore.get(i).getId().equals(id))
                    {
                        listIndex.add(i);
                        break;
                    }
                }
            }

            if (listIndex.size() > 0)
            {
                // Remove from the highest index down so earlier removals don't shift later ones
                for (int j = listIndex.size() - 1; j >= 0; j--)
                {
                    // intValue makes Java pick remove(int index) rather than remove(Object), which
                    // would look for an Integer element.
                    mGeofenceStore.remove(listIndex.get(j).intValue());
                }
            }
        }
    }

    public void removeAllGeofences()
    {
        if (mGeofenceStore != null)
        {
            mGeofenceStore.clear();
            // Dropping the list means the next add builds a fresh one, and getStore returns null
            // until then.
            mGeofenceStore = null;
        }
    }

    public List<GeofenceData> getStore()
    {
        // Returns the live list, not a copy, so changes made by the caller change the store; null
        // when nothing has been added.
        return mGeofenceStore;
    }

    /**
     * Linear scan that returns the first entry whose id matches, or null.
     */
    public GeofenceData getById(String id)
    {
        if ((mGeofenceStore != null) && (mGeofenceStore.size() > 0))
        {
            for (GeofenceData geofenceData : mGeofenceStore)
            {
                if (geofenceData.getId().equals(id))
                    return geofenceData;
            }
        }
        return null;
    }

    private boolean contains(String id)
    {
        if ((mGeofenceStore != null) && (mGeofenceStore.size() > 0))
        {
            for (GeofenceData geofenceData : mGeofenceStore)
            {
                if (geofenceData.getId().equals(id))
                    return true;
            }
        }
        return false;
    }
}
