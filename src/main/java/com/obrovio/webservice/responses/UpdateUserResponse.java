/*
 * Reports a single changed flag for the Serializer format, stored as text under the property
 * "result".
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class UpdateUserResponse implements ISerializable {

    boolean mChanged;

    public UpdateUserResponse()
    {
    }

    public UpdateUserResponse(boolean changed)
    {
        mChanged = changed;
    }

    public boolean getChanged() {
        return mChanged;
    }

    public void setChanged(boolean changed) {
        mChanged = changed;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        // The flag goes out as "true" or "false" via String.valueOf, under the name "result"
        // rather than the field's name.
        String rootName = rootContainer ? "UpdateUserResponse" : "";

        serializer.initData(rootName);

        // changed
        serializer.addProperty("result", String.valueOf(mChanged));

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("result")){
                    // Boolean.parseBoolean ignores case and gives false for anything else, null
                    // included, so "TRUE" reads as true while "1" or "yes" read as false.
                    mChanged = Boolean.parseBoolean(serializedNode.value);
                }
            }
        }
    }
}
