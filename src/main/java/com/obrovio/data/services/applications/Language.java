/*
 * Describes a language by identifier, name, code and icon bitmap, and can serialize and copy
 * itself. The icon travels as a Base64 string: serialize encodes the bitmap as PNG, and
 * deserialize decodes it back, setting null when decoding fails.
 */
package com.obrovio.data.services.applications;

import android.graphics.Bitmap;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.Base64Util;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class Language extends Serializable implements Cloneable {
    Identifier mId;
    String mName;
    Bitmap mIcon;
    String mCode;

    public Language(){

    }

    public Language(Identifier id, String name, String code, Bitmap icon) {
        mId = id;
        mName = name;
        mIcon = icon;
        mCode = code;
    }

    public Identifier getId() {
        return mId;
    }

    public void setId(Identifier id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> data) {
        if (data != null){
            for (Serializer.SerializedNode n: data){
                // Node names are compared exactly here, without clearProperty, and unknown names
                // are ignored.
                if (n.name.equals("Id")){
                    mId = new Identifier();
                    mId.deserialize(n.list);
                }
                else if (n.name.equals("Name")){
                    mName = n.value;
                }
                else if (n.name.equals("Code")){
                    mCode = n.value;
                }
                else if (n.name.equals("Base64Icon")){
                    // Any exception from decoding, for example from a malformed Base64 string, is
                    // caught and leaves the icon null instead of stopping the loop.
                    try {
                        mIcon = Base64Util.base64ToBitmap(n.value);
                    } catch (Exception ex){
                        mIcon = null;
                    }
                }
            }
        }
    }

    @Override
    public void serialize(Serializer serializer, boolean serializeFather) {
        serializer.initData(serializeFather ? "Language" : "");
        super.serialize(serializer, serializeFather);
        serializer.addProperty("Id", null);
        if (mId != null) {
            mId.serialize(serializer, false);
        }
        serializer.addProperty("Name", mName);
        serializer.addProperty("Code", mCode);
        // A null icon is passed to addProperty as a null value, not as an empty string.
        serializer.addProperty("Base64Icon", mIcon != null ? Base64Util.bitmapToBase64(mIcon, Bitmap.CompressFormat.PNG) : null);
        serializer.endData(serializeFather);
    }

    @Override
    public Language clone() {
        // On success this placeholder is discarded in favour of super.clone(), whose mId is then
        // replaced with mId.clone(). If cloning is refused, the method returns this, so the caller
        // gets the same object, not a copy.
        Language clone = new Language();
        try {
            clone = (Language) super.clone();
            if (mId != null) clone.setId(mId.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            clone = this;
        }
        return clone;
    }
}
