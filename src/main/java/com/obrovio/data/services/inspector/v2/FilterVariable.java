package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class FilterVariable extends Serializable {

    private String mName;
    private String mValue;

    public FilterVariable() { }

    public FilterVariable(String name, String value) {
        mName = name;
        mValue = value;
    }

    @Override
    public void serialize(Serializer serializer, boolean flagOfNode) {
        serializer.initData(flagOfNode ? "FilterVariable" : "");
        super.serialize(serializer, flagOfNode);
        serializer.addProperty("Name", mName);
        serializer.addProperty("Value", mValue);
        serializer.endData(flagOfNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> items) {
        if (items != null) {
            for (SerializedNode node : items) {
                if (node.name.equals("Name")) {
                    mName = node.value;
                } else if (node.name.equals("Value")) {
                    mValue = node.value;
                }
            }
        }
    }

    @Override
    public String toString() {
        return mName + "=" + mValue;
    }
}
