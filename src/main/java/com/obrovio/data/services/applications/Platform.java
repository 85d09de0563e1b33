package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Define una plataforma.
 */
public class Platform extends Serializable implements Cloneable {
    Identifier mId;
    String mName;

    /**
     * Constructor vacío.
     */
    public Platform() { }

    /**
     * Constructor básico.
     * @param id Id de la plataforma
     * @param name Nombre de la plataforma
     */
    public Platform(Identifier id, String name){
        mId = id;
        mName = name;
    }

    /**
     * Obtiene el id de la plataforma.
     * @return Id de la plataforma
     */
    public Identifier getId() {
        return mId;
    }

    /**
     * Cambia el id de la plataforma.
     * @param id Id de la plataforma
     */
    public void setId(Identifier id) {
        mId = id;
    }

    /**
     * Obtiene el nombre de la plataforma.
     * @return Nombre de la plataforma
     */
    public String getName() {
        return mName;
    }

    @Override
    public void serialize(Serializer serializer, boolean serializeFather) {
        serializer.initData(serializeFather ? "Platform" : "");
        super.serialize(serializer, serializeFather);

        serializer.addProperty("Id", null);
        if (mId != null) {
            mId.serialize(serializer, false);
        }
        serializer.addProperty("Name", mName);

        serializer.endData(serializeFather);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> data) {
        if (data != null){
            for (Serializer.SerializedNode n: data){
                if (n.name.equals("Id")){
                    mId = new Identifier();
                    mId.deserialize(n.list);
                }
                else if (n.name.equals("Name")){
                    mName = n.value;
                }
            }
        }
    }

    @Override
    public Platform clone(){
        Platform clone = new Platform();
        try {
            clone = (Platform) super.clone();
            if (mId!= null) clone.setId(mId.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            clone = this;
        }
        return clone;
    }
}
