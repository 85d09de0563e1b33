/*
 * Carries an id, a name, an update flag and a language id, and converts them to and from
 * Serializer properties as text. serialize turns each field into a string with String.valueOf.
 * deserialize parses the values back and falls back to -1 for numbers that do not parse. -1 is
 * also what the no-argument constructor sets, so an unparsed id looks the same as an unset one.
 */
package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class UILanguageResource extends Serializable {
    long mId;
    String mName;
    boolean mUpdate;
    long mLanguageId;

    public UILanguageResource() {
        mId = -1;
        mName = "";
        mUpdate = false;
        mLanguageId = -1;
    }

    public UILanguageResource(long id, String name, boolean update, long languageId) {
        mId = id;
        mName = name;
        mUpdate = update;
        mLanguageId = languageId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isUpdate() {
        return mUpdate;
    }

    public void setUpdate(boolean update) {
        mUpdate = update;
    }

    public long getLanguageId() {
        return mLanguageId;
    }

    public void setLanguageId(long languageId) {
        mLanguageId = languageId;
    }

    @Override
    public void serialize(Serializer serializer, boolean root) {

        // The root tag is UIResource, the same tag UIResource itself writes, so the tag alone does
        // not tell the two classes apart.
        serializer.initData(root ? "UIResource" : "");

        super.serialize(serializer, root);

        serializer.addProperty("Id", String.valueOf(mId));
        serializer.addProperty("Name", mName);
        // The flag goes out as true or false, which Boolean.parseBoolean reads back unchanged.
        serializer.addProperty("Update", String.valueOf(mUpdate));
        serializer.addProperty("LanguageId", String.valueOf(mLanguageId));

        serializer.endData(root);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> SerializedInfoList) {
        if (SerializedInfoList != null) {
            for (Serializer.SerializedNode SerializedInfo : SerializedInfoList) {
                if (SerializedInfo.name.equals("Id")) {
                    try {
                        // Long.parseLong throws NumberFormatException on null, empty or
                        // out-of-range text such as 9223372036854775808, and the catch then resets
                        // the id to -1.
                        mId = Long.parseLong(SerializedInfo.value);
                    } catch (NumberFormatException nfe) {
                        mId = -1;
                    }
                } else if (SerializedInfo.name.equals("Name")) {
                    mName = SerializedInfo.value;
                } else if (SerializedInfo.name.equals("Update")) {
                    // Any text other than true, in any letter case, gives false, and so does null.
                    mUpdate = Boolean.parseBoolean(SerializedInfo.value);
                } else if (SerializedInfo.name.equals("LanguageId")) {
                    try {
                        // This uses the same fallback as Id: unparsable text leaves -1.
                        mLanguageId = Long.parseLong(SerializedInfo.value);
                    } catch (NumberFormatException nfe) {
                        mLanguageId = -1;
                    }
                }
            }
        }
    }
}
