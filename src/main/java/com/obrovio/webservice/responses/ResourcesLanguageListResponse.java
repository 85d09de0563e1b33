/*
 * Pairs a date string with a list of language resources for the Serializer format. serialize
 * writes the date, an empty "resources" property and then each language resource as its own root
 * container. deserialize reads the date and refills the existing list in place from the children
 * of the "resources" node, ignoring other names.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.resources.LanguageResource;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ResourcesLanguageListResponse implements ISerializable {

    String mDate;
    /**
     * Starts empty from the default constructor; the other constructor stores whatever list it is
     * given.
     */
    ArrayList<LanguageResource> mResources;

    public ResourcesLanguageListResponse()
    {
        mResources = new ArrayList<>();
    }

    public ResourcesLanguageListResponse(String date, ArrayList<LanguageResource> resources)
    {
        mDate = date;
        mResources = resources;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public ArrayList<LanguageResource> getResources() {
        return mResources;
    }

    public void setResources(ArrayList<LanguageResource> resources) {
        mResources = resources;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        // Uses the same root name as ResourceListResponse, so the root alone does not tell the two
        // apart.
        String rootName = rootContainer ? "ResourceListResponse" : "";

        serializer.initData(rootName);

        // date
        serializer.addProperty("date", mDate);

        // resources
        serializer.addProperty("resources", null);
        // Needs mResources non-null, since it is read without a check.
        for (LanguageResource resource: mResources){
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
                    // Cleared rather than replaced, so a list handed in through the constructor or
                    // setter is emptied and refilled; a second "resources" node keeps only its own
                    // items.
                    mResources.clear();
                    if (serializedNode.list != null && serializedNode.list.size()>0){
                        for (Serializer.SerializedNode resourceNode: serializedNode.list){
                            LanguageResource resource = new LanguageResource();
                            resource.deserialize(resourceNode.list);
                            mResources.add(resource);
                        }
                    }
                }
            }
        }
    }
}
