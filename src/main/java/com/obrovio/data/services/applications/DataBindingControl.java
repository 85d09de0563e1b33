/*
 * Describes one bound control: a name and a list of fields. serialize writes the name as an
 * attribute and each field as its own element. deserialize rebuilds every field from that
 * element's attributes, because DataBindingField's own deserialize does nothing, and it does not
 * read the control's name.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class DataBindingControl implements ISerializable {

    String mName;
    ArrayList<DataBindingField> mFields;

    public DataBindingControl() {
        mFields = new ArrayList<DataBindingField>();
    }

    public DataBindingControl(String name, ArrayList<DataBindingField> fields) {
        mName = name;
        mFields = fields;
    }


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public ArrayList<DataBindingField> getFields() {
        return mFields;
    }

    public void setFields(ArrayList<DataBindingField> fields) {
        mFields = fields;
    }


    /**
     * Serialize object to parameter 'serializer'
     */
    public void serialize(Serializer serializer, boolean root) {
        // With root true the element is named control; with root false an empty name is passed to
        // initData.
        serializer.initData(root ? "control": "");

        serializer.addAttribute("name", mName);

        serializer.addProperty("fields", null);
        // Fields are written with root true, each as a field element carrying its values as
        // attributes.
        for (DataBindingField field : mFields) {
            field.serialize(serializer, true);
        }

        serializer.endData(root);
    }

    /**
     * Deserialize object from ArrayList<Node>
     */
    public void deserialize(ArrayList<SerializedNode> list) {

        // Replaced on each call, so a null list yields no fields instead of the previous ones.
        mFields = new ArrayList<DataBindingField>();
        if (list != null) {

            for (SerializedNode node : list) {
                if (node.name.equals("fields")) {
                    if(node.list!=null && node.list.size()>0){
                        for (SerializedNode field : node.list) {
                            DataBindingField dbField = new DataBindingField();

                            // Each attribute is matched by key; unknown keys are ignored and
                            // missing ones leave the new field's defaults: null strings, order 0
                            // and a null type.
                            for (SerializerAttribute attr : field.attrs) {
                                // An order value that is not an integer makes Integer.parseInt
                                // throw NumberFormatException, which ends the whole deserialize.
                                if (attr.getKey().equals("name"))
                                    dbField.setName(attr.getValue());
                                else if (attr.getKey().equals("entity"))
                                    dbField.setEntityName(attr.getValue());
                                else if (attr.getKey().equals("rel"))
                                    dbField.setRel(attr.getValue());
                                else if (attr.getKey().equals("order"))
                                    dbField.setOrder(Integer.parseInt(attr.getValue()));
                                else if (attr.getKey().equals("type")) {
                                    // The match is case-sensitive: "get" gives GET, and any other
                                    // text, including "GET", gives SET.
                                    if (attr.getValue().equals("get"))
                                        dbField.setType(DataBindingField.DataBindingFieldType.GET);
                                    else
                                        dbField.setType(DataBindingField.DataBindingFieldType.SET);
                                 }
                            }

                            mFields.add(dbField);
                        }
                    }
                }
            }
        }
    }
}
