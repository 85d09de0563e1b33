/*
 * Holds a synchronization mode (Automatic or Manual) and a frequency, serializes them as "Modo"
 * and "Frequency" properties, and reads them back the same way. clone gives an independent copy,
 * because both fields are an enum and a primitive.
 */
package com.obrovio.core.data.configuration;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class Synchronization implements ISerializable, Cloneable {

    public enum SyncronizationType {
        Automatic,
        Manual
    }

    SyncronizationType mType;
    /**
     * 0 unless set by the constructor, the setter or a "Frequency" node.
     */
    long mFrequency = 0;

    public Synchronization() {
    }

    public Synchronization(SyncronizationType type, long frequency) {
        mType = type;
        mFrequency = frequency;
    }

    public SyncronizationType getType() {
        return mType;
    }

    public void setType(SyncronizationType type) {
        this.mType = type;
    }

    public long getFrequency() {
        return mFrequency;
    }

    public void setFrequency(long frequency) {
        this.mFrequency = frequency;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "Synchronization" : "");
        // A null type is left out of the output, so deserialize keeps whatever mType it had.
        if (mType != null)
            serializer.addProperty("Modo", mType.toString());
        serializer.addProperty("Frequency", String.valueOf(mFrequency));
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
            for(Serializer.SerializedNode item : list) {
                if (item.name.equals("Modo")) {
                    // Any value other than exactly "Automatic", including different casing,
                    // becomes Manual.
                    if (item.value.equals("Automatic")) mType = SyncronizationType.Automatic;
                    else mType = SyncronizationType.Manual;
                }
                else if (item.name.equals("Frequency")) mFrequency = Long.parseLong(item.value);
        }
    }

    @Override
    public Synchronization clone() {
        Synchronization copy = new Synchronization();
        try {
            copy = (Synchronization) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            copy = this;
        }

        return copy;
    }
}
