/*
 * Holds a date string plus two resource lists, "resources" and "allResources", for the Serializer
 * format. serialize writes the date, then each list as an empty property followed by its items,
 * each as its own root container, in that fixed order. deserialize matches top-level nodes by name
 * in any order and refills the existing lists in place. So the lists created by the default
 * constructor, or handed in through the constructor or setters, are the ones that end up holding
 * the read items.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.resources.Resource;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ResourceListResponse implements ISerializable {

    /**
     * Kept as the raw string from the node; nothing here parses or checks its format.
     */
    String mDate;
    ArrayList<Resource> mResources;
    ArrayList<Resource> mAllResources;

    /**
     * Both lists start empty so serialize can loop over them and deserialize can clear them.
     */
    public ResourceListResponse()
    {
        mResources = new ArrayList<>();
        mAllResources = new ArrayList<>();
    }

    /**
     * The lists are stored as given, so serialize and deserialize need them non-null.
     */
    public ResourceListResponse(String date, ArrayList<Resource> resources, ArrayList<Resource> allResources)
    {
        mDate = date;
        mResources = resources;
        mAllResources = allResources;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public ArrayList<Resource> getResources() {
        return mResources;
    }

    public void setResources(ArrayList<Resource> resources) {
        mResources = resources;
    }

    public ArrayList<Resource> getAllResources() {
        return mAllResources;
    }

    public void setAllResources(ArrayList<Resource> allResources) {
        mAllResources = allResources;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "ResourceListResponse" : "";

        serializer.initData(rootName);

        // date
        serializer.addProperty("date", mDate);

        // resources
        serializer.addProperty("resources", null);
        // The date and the empty "resources" property are written before this loop whatever their
        // values; the loop itself needs mResources non-null.
        for (Resource resource: mResources){
            resource.serialize(serializer, true);
        }

        // all resources
        serializer.addProperty("allResources", null);
        for (Resource resource: mAllResources){
            resource.serialize(serializer, true);
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("date")){
                    mDate = serializedNode.value;
                }
                else if (serializedNode.name.equals("resources")){
                    // Clearing the same list means a caller holding it sees the new contents; a
                    // second "resources" node discards the items of the first.
                    mResources.clear();
                    if (serializedNode.list != null && serializedNode.list.size()>0){
                        for (Serializer.SerializedNode resourceNode: serializedNode.list){
                            Resource resource = new Resource();
                            // Each child node carries one resource's properties in its list.
                            resource.deserialize(resourceNode.list);
                            mResources.add(resource);
                        }
                    }
                }
                else if (serializedNode.name.equals("allResources")){
                    // Same in-place refill as for "resources", kept separate so the two lists
                    // never share Resource objects.
                    mAllResources.clear();
                    if (serializedNode.list != null && serializedNode.list.size()>0){
                        for (Serializer.SerializedNode resourceNode: serializedNode.list){
                            Resource resource = new Resource();
                            resource.deserialize(resourceNode.list);
                            mAllResources.add(resource);
                        }
                    }
                }
            }
        }
    }
}
