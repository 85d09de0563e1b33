/*
 * Describes one bound field (name, entity name, optional rel, order and a GET or SET type) and
 * writes it as attributes of a field element. Reading is done by DataBindingControl, which parses
 * those attributes and calls the setters, since deserialize here does nothing.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class DataBindingField implements ISerializable {

    /**
     * serialize writes these as the lowercase text get or set.
     */
    public enum DataBindingFieldType {
        GET,
        SET
    }

    String mName;
    String mEntityName;
    String mRel;
    int mOrder;
    DataBindingFieldType mType;

    public DataBindingField() {
    }

    public DataBindingField(String name, String entityName, String rel, int order, DataBindingFieldType type) {
        mName = name;
        mEntityName = entityName;
        mRel = rel;
        mOrder = order;
        mType = type;
    }


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEntityName() {
        return mEntityName;
    }

    public void setEntityName(String entityName) {
        mEntityName = entityName;
    }

    public String getRel() { return mRel; }

    public void setRel(String rel) { mRel = rel; }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public DataBindingFieldType getType() {
        return mType;
    }

    public void setType(DataBindingFieldType type) {
        mType = type;
    }


    /**
     * Serialize object to parameter 'serializer'
     */
    public void serialize(Serializer serializer, boolean root) {
        serializer.initData(root ? "field": "");

        serializer.addAttribute("name", mName);
        serializer.addAttribute("entity", mEntityName);
        // rel is left out when null, so a field read back through DataBindingControl then keeps a
        // null rel.
        if (mRel != null)
            serializer.addAttribute("rel", mRel);
        serializer.addAttribute("order", String.valueOf(mOrder));

        // Anything but GET, including a null type, is written as set, so a field built without a
        // type reads back as SET.
        if(mType == DataBindingFieldType.GET)
            serializer.addAttribute("type", "get");
        else
            serializer.addAttribute("type", "set");

        serializer.endData(root);
    }

    /**
     * Does nothing; DataBindingControl fills the field from its attributes instead.
     */
    public void deserialize(ArrayList<SerializedNode> list) {

    }
}
