/*
 * Carries one string for the Serializer format under the property "value", written only when the
 * string is set and read back from the node of that name.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class StringMessageResponse implements ISerializable {

    String mValue;

    public StringMessageResponse()
    {
    }

    public StringMessageResponse(String value)
    {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "StringMessage" : "";

        serializer.initData(rootName);

        // value
        if (mValue != null) {
            // A null value writes no property at all, so after a round trip the reader's field is
            // left unchanged rather than set to null.
            serializer.addProperty("value", mValue);
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("value")){
                    // The last "value" node wins if there are several.
                    mValue = serializedNode.value;
                }
            }
        }
    }
}
