/*
 * Wraps one EntityData for the Serializer format. serialize writes the "entityData" property and
 * the data's fields only when data is set, so an empty response has no such property. deserialize
 * builds new EntityData from the children of that node.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.entities.EntityData;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class SetDataEntityResponse implements ISerializable {

    EntityData mData;

    public SetDataEntityResponse()
    {
    }

    public SetDataEntityResponse(EntityData entityData)
    {
        mData = entityData;
    }

    public EntityData getData() {
        return mData;
    }

    public void setData(EntityData data) {
        mData = data;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "SetDataEntityResponse" : "";

        serializer.initData(rootName);

        // Unlike the other responses here, the property itself is skipped when mData is null; a
        // reader then finds no "entityData" node and its mData stays null.
        if (mData != null){
            serializer.addProperty("entityData", null);
            mData.serialize(serializer, false);
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("entityData")) {
                    mData = new EntityData();
                    // The node's list is passed on as is, even when it is empty or null.
                    mData.deserialize(serializedNode.list);
                }
            }
        }
    }
}
