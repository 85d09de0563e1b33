/*
 * Holds one language's display settings (id, name, date-time mask and regex, decimal separator and
 * regex, code, and a list of key/value parameters) and converts them to and from the Serializer
 * node format. serialize writes each scalar as a named property, and each parameter as an empty
 * "param" property followed by addAttribute calls for "value" and "key". deserialize walks a flat
 * node list and matches on node name. Both methods use the same property names, so renaming one on
 * either side breaks the round trip.
 */
package com.obrovio.core.data.configuration;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class LanguageConfig implements ISerializable {
    /**
     * -1 after the no-arg constructor, and written as "-1" by serialize.
     */
    long mId;
    String mName;
    String mDateTimeMask;
    String mDateTimeRegex;
    /**
     * Null after the no-arg constructor until setParams is called or deserialize meets a "param"
     * node with attributes.
     */
    ArrayList<LanguageParam> mParams;
    String mDecimalSeparator;
    String mDecimalRegex;
    String mCode;

    /**
     * mName and mParams are left null here, while the other strings start empty and the separator
     * starts as ".".
     */
    public LanguageConfig() {
        mId = -1;
        mDateTimeMask = "";
        mDateTimeRegex = "";
        mDecimalSeparator = ".";
        mDecimalRegex = "";
        mCode = "";
    }
    /**
     * The params list is stored as the caller's reference, so later changes to that list show
     * through getParams.
     */
    public LanguageConfig(long id, String name, String dateTimeMask, String dateTimeRegex, String decimalSeparator, String decimalRegex, String code, ArrayList<LanguageParam> params) {
        mId = id;
        mName = name;
        mDateTimeMask = dateTimeMask;
        mDateTimeRegex = dateTimeRegex;
        mDecimalSeparator = decimalSeparator;
        mDecimalRegex = decimalRegex;
        mCode = code;
        mParams = params;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDateTimeMask() {
        return mDateTimeMask;
    }

    public void setDateTimeMask(String dateTimeMask) {
        this.mDateTimeMask = dateTimeMask;
    }

    public String getDateTimeRegex() {
        return mDateTimeRegex;
    }

    public void setDateTimeRegex(String dateTimeRegex) {
        this.mDateTimeRegex = dateTimeRegex;
    }

    /**
     * May return null, so callers must check before iterating.
     */
    public ArrayList<LanguageParam> getParams() {
        return mParams;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.mDecimalSeparator = decimalSeparator;
    }

    public String getDecimalSeparator() {
        return mDecimalSeparator;
    }

    public void setDecimalRegex(String decimalRegex) {
        this.mDecimalRegex = decimalRegex;
    }

    public String getDecimalRegex() {
        return mDecimalRegex;
    }

    public void setParams(ArrayList<LanguageParam> params) {
        this.mParams = params;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        // A root object opens data named "language" and a nested one opens with an empty name;
        // endData gets the same flag, so both calls must agree.
        serializer.initData(isRoot ? "language" : "");
        serializer.addProperty("id", String.valueOf(mId));
        serializer.addProperty("name", mName);
        serializer.addProperty("datetimeMask", mDateTimeMask);
        serializer.addProperty("datetimeRegex", mDateTimeRegex);
        serializer.addProperty("decimalSeparator", mDecimalSeparator);
        serializer.addProperty("decimalRegex", mDecimalRegex);
        serializer.addProperty("code", mCode);
        // A null list writes no "param" entries, and deserialize then leaves mParams untouched.
        if (mParams != null)
            for(LanguageParam item : mParams) {
                // The property carries no value of its own; the key and value travel only as
                // attributes, which deserialize reads from item.attrs.
                serializer.addProperty("param", null);
                serializer.addAttribute("value", item.getValue());
                serializer.addAttribute("key", item.getKey());
            }

        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
            for(Serializer.SerializedNode item : list) {
                // Long.parseLong throws NumberFormatException on non-numeric text, which ends the
                // loop and keeps the fields read so far. Node names that match none of the
                // branches are ignored.
                if (item.name.equals("id")) mId = Long.parseLong(item.value);
                else if (item.name.equals("name")) mName = item.value;
                else if (item.name.equals("datetimeMask")) mDateTimeMask = item.value;
                else if (item.name.equals("datetimeRegex")) mDateTimeRegex = item.value;
                else if (item.name.equals("decimalSeparator")) mDecimalSeparator = item.value;
                else if (item.name.equals("decimalRegex")) mDecimalRegex = item.value;
                else if (item.name.equals("code")) mCode = item.value;
                else if (item.name.equals("param")) {
                    // A "param" node without attributes is skipped rather than adding an empty
                    // parameter.
                    if (item.attrs != null && item.attrs.size() > 0) {
                        // New params are appended to any existing list, so deserializing twice
                        // into the same object duplicates them.
                        if (mParams == null) mParams = new ArrayList<>();
                        LanguageParam p = new LanguageParam();
                        for(SerializerAttribute attrItem : item.attrs) {
                            // Attribute keys other than "key" and "value" are ignored, and
                            // attribute order does not matter.
                            if (attrItem.getKey().equals("key")) p.setKey(attrItem.getValue());
                            else if (attrItem.getKey().equals("value")) p.setValue(attrItem.getValue());
                        }
                        mParams.add(p);
                    }
                }
            }
    }
}
