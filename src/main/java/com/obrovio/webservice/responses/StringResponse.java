/*
 * Carries one string under the property "value" with the same serialize and deserialize methods as
 * the other responses. It does not implement ISerializable, so it cannot be passed where that
 * interface is required.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class StringResponse {

    String mValue;

    public StringResponse()
    {
    }

    public StringResponse(String value)
    {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void serialize(Serializer serializer, boolean rootContainer) {
        // Unlike StringMessageResponse, the "value" property is written even when mValue is null.
        String rootName = rootContainer ? "StringResponse" : "";

        serializer.initData(rootName);

        // value
        serializer.addProperty("value", mValue);

        serializer.endData(rootContainer);
    }

    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("value")){
                    mValue = serializedNode.value;
                }
            }
        }
    }
}
