/*
 * Wraps one resource for the Serializer format. serialize adds an empty "resource" property and,
 * when a resource is set, lets it write its fields into the same container. deserialize builds a
 * resource from the children of the "resource" node.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.resources.Resource;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ResourceResponse implements ISerializable {

    Resource mResource;

    public ResourceResponse()
    {
    }

    public ResourceResponse(Resource resource)
    {
        mResource = resource;
    }

    public Resource getResource() {
        return mResource;
    }

    public void setResources(Resource resource) {
        mResource = resource;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "ResourceResponse" : "";

        serializer.initData(rootName);

        // resource
        serializer.addProperty("resource", null);
        if (mResource != null){
            // false keeps the fields inside this container, the shape deserialize expects when it
            // passes the node's children straight on.
            mResource.serialize(serializer, false);
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("resource")){
                    // A "resource" node with no children leaves mResource as it was instead of
                    // making an empty resource; after the default constructor that means it stays
                    // null.
                    if (serializedNode.list != null && serializedNode.list.size()>0){
                        mResource = new Resource();
                        mResource.deserialize(serializedNode.list);
                    }
                }
            }
        }
    }
}
