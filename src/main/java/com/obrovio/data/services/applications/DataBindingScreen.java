/*
 * Holds a named screen and its list of data-binding controls, and converts it to and from the
 * serializer's node tree. serialize writes the name as an attribute, then writes each control as a
 * nested element under a controls property. deserialize rebuilds the control list from that
 * property and takes each control's name from its node attributes.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class DataBindingScreen implements ISerializable {
    ArrayList<DataBindingControl> mControls;
    String mName;

    public DataBindingScreen(){
        mControls = new ArrayList<>();
    }

    public DataBindingScreen(String name, ArrayList<DataBindingControl> controls){
        mName = name;
        mControls = controls;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public ArrayList<DataBindingControl> getControls() {
        return mControls;
    }

    public void setControls(ArrayList<DataBindingControl> controls) {
        mControls = controls;
    }

    @Override
    public void serialize(Serializer serializer, boolean serializeFather) {
        // The element name is "screen" only when serializeFather is true, and endData receives the
        // same flag.
        serializer.initData(serializeFather ? "screen" : "");
        serializer.addAttribute("name", mName);
        serializer.addProperty("controls",null);
        for (DataBindingControl control: mControls) {
            control.serialize(serializer, true);
        }
        serializer.endData(serializeFather);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> data) {
        // The list is reset once, before the loop, so input with no controls node leaves it empty,
        // and a second controls node appends to the same list.
        mControls = new ArrayList<>();
        for (Serializer.SerializedNode n: data){
            if (n.name.equals("controls")){
                if (n.list != null && n.list.size() > 0){
                    for(Serializer.SerializedNode screen: n.list){
                        DataBindingControl o = new DataBindingControl();
                        o.deserialize(screen.list);
                        for (SerializerAttribute a: screen.attrs){
                            if(a.getKey().equals("name")) {
                                o.setName(a.getValue());
                            }
                        }
                        mControls.add(o);
                    }
                }
            }
        }
    }
}
