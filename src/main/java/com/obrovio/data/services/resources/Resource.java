/*
 * Describes one resource by file, identifier, MIME type and name, and writes or reads those values
 * through Serializer. The string fields go out as plain property values. The identifier is written
 * as an empty property followed by its own nested data, and deserialize reverses that by building
 * a new Identifier from the node's child list.
 */
package com.obrovio.data.services.resources;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class Resource extends Serializable {

    String mFichero;
    Identifier mId;
    String mMime;
    String mNombre;

    public Resource() {
    }

    public Resource(String fichero, Identifier id, String mime, String nombre) {
        mFichero = fichero;
        mId = id;
        mMime = mime;
        mNombre = nombre;
    }

    public String getFichero() {
        return mFichero;
    }

    public void setFichero(String fichero) {
        mFichero = fichero;
    }

    public Identifier getId() {
        return mId;
    }

    public void setId(Identifier id) {
        mId = id;
    }

    public String getMime() {
        return mMime;
    }

    public void setMime(String mime) {
        mMime = mime;
    }

    public String getNombre() {
        return mNombre;
    }

    public void setNombre(String nombre) {
        mNombre = nombre;
    }

    @Override
    public void serialize(Serializer serializer, boolean root) {

        // The Resource tag is used only at the root; when nested under LanguageResource the tag is
        // empty and the enclosing property name labels the data.
        serializer.initData(root ? "Resource" : "");

        super.serialize(serializer, root);

        serializer.addProperty("Fichero", mFichero);
        // Unlike the string fields, Id holds no value of its own; when mId is null nothing follows
        // it.
        serializer.addProperty("Id", null);
        if (mId != null)
            mId.serialize(serializer, false);
        serializer.addProperty("Mime", mMime);
        serializer.addProperty("Nombre", mNombre);

        serializer.endData(root);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> SerializedInfoList) {
        // Null input changes nothing, unknown names are ignored, and for a repeated name the last
        // one wins.
        if (SerializedInfoList != null) {
            for (Serializer.SerializedNode SerializedInfo : SerializedInfoList) {
                if (SerializedInfo.name.equals("Fichero")) {
                    mFichero = SerializedInfo.value;
                } else if (SerializedInfo.name.equals("Id")) {
                    mId = new Identifier();
                    mId.deserialize(SerializedInfo.list);
                } else if (SerializedInfo.name.equals("Mime")) {
                    mMime = SerializedInfo.value;
                } else if (SerializedInfo.name.equals("Nombre")) {
                    mNombre = SerializedInfo.value;
                }
            }
        }
    }
}
