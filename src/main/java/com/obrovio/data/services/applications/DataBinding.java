/*
 * Holds the data-binding screens of an application version and converts them to and from the
 * Serializer tree, writing each screen under a screens property and rebuilding them from that
 * property's children.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class DataBinding implements ISerializable {

    ArrayList<DataBindingScreen> mScreens;

    public DataBinding() {

        mScreens = new ArrayList<DataBindingScreen>();
    }

    public DataBinding(ArrayList<DataBindingScreen> screens) {
        mScreens = screens;
    }

    public ArrayList<DataBindingScreen> getScreens() {
        return mScreens;
    }

    public void setScreens(ArrayList<DataBindingScreen> screens) {
        mScreens = screens;
    }


    /**
     * Serialize object to parameter 'serializer'
     */
    public void serialize(Serializer serializer, boolean root) {
        serializer.initData(root ? "ActionBinding": "");

        serializer.addProperty("screens", null);
        // Each screen writes itself with root true; mScreens must not be null here, which the
        // no-argument constructor and deserialize both ensure.
        for (DataBindingScreen screen : mScreens) {
            screen.serialize(serializer, true);
        }

        serializer.endData(root);
    }


    /**
     * Deserialize object from ArrayList<Node>
     */
    public void deserialize(ArrayList<SerializedNode> list) {

        // The list is replaced on every call, so a null or screen-less input yields an empty list
        // rather than the previous screens.
        mScreens = new ArrayList<DataBindingScreen>();

        if (list != null) {
            for (SerializedNode node : list) {

                if (node.name.equals("screens")) {

                    if(node.list!=null && node.list.size()>0){
                        for (SerializedNode screen : node.list) {
                            DataBindingScreen dataBindingScreen = new DataBindingScreen();
                            dataBindingScreen.deserialize(screen.list);
                            // The name comes from the child's name attribute and is set after the
                            // screen's own deserialize, so the attribute's value is the one kept.
                            for (SerializerAttribute attribute : screen.attrs) {
                                if(attribute.getKey().equals("name"))
                                    dataBindingScreen.setName(attribute.getValue());
                            }

                            mScreens.add(dataBindingScreen);
                        }
                    }
                }
            }
        }
    }
}
