/*
 * Holds an ordered list of layout screens and an optional alias, and maps them to and from a
 * screens node. Each screen is kept as a layout string with a name and a main flag. serialize
 * writes that string as the value of a screen property that carries name and main attributes.
 * deserialize rebuilds the string by turning each screen node back into XML through a new
 * Serializer.
 */
package com.obrovio.data.services.applications;

import android.text.TextUtils;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class LayoutDefinition implements ISerializable {
    ArrayList<LayoutScreen> mScreens;
    String mAlias;

    public LayoutDefinition(){
        mScreens = new ArrayList<>();
    }

    public LayoutDefinition(ArrayList<LayoutScreen> screens){
        mScreens = screens;
    }

    public ArrayList<LayoutScreen> getScreens() {
        return mScreens;
    }

    public void setScreens(ArrayList<LayoutScreen> screens) {
        mScreens = screens;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    @Override
    public void serialize(Serializer serializer, boolean serializeFather) {
        serializer.initData(serializeFather ? "LayoutDefinition" : "");
        serializer.addProperty("screens",null);

        // The alias attribute is written only when it is neither null nor empty, so deserializing
        // into a fresh object then leaves mAlias null.
        if (!TextUtils.isEmpty(mAlias)) serializer.addAttribute("alias", mAlias);

        for (LayoutScreen screen: mScreens) {
            serializer.initData("");
            serializer.addProperty("screen", screen.getLayout());
            serializer.addAttribute("name", screen.getName());
            // main is written only for main screens, and on reading a missing attribute leaves the
            // LayoutScreen default of false.
            if (screen.isMain()) serializer.addAttribute("main", "true");
            serializer.endData(false);
        }
        serializer.endData(serializeFather);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> data) {
        if (data != null){
            for (Serializer.SerializedNode screens: data){
                if (screens.name.equals("screens")){
                    // The list is replaced only when a screens node is present; without one, the
                    // previous screens remain.
                    mScreens = new ArrayList<>();
                    if (screens.list != null && screens.list.size() > 0) {
                        for (Serializer.SerializedNode screen : screens.list) {
                            if (screen.name.equals("screen")) {
                                LayoutScreen s = new LayoutScreen();
                                for (SerializerAttribute a : screen.attrs) {
                                    if (a.getKey().equals("name")) {
                                        s.setName(a.getValue());
                                    }
                                    else if (a.getKey().equals("main")) {
                                        // Boolean.parseBoolean returns true only for "true" in any
                                        // letter case, so values such as "yes" or "1" give false.
                                        s.isMain(Boolean.parseBoolean(a.getValue()));
                                    }
                                }
                                Serializer ser = new Serializer();
                                // Clearing the name changes the parsed input node itself, before
                                // it is handed to setData; the XML text that toXML returns becomes
                                // the layout.
                                screen.name = null;
                                ser.setData(screen);
                                s.setLayout(ser.toXML());
                                mScreens.add(s);
                            }
                        }
                    }

                    if (screens.attrs != null && screens.attrs.size() > 0) {
                        for (SerializerAttribute attr : screens.attrs) {
                            if (attr.getKey().equals("alias")) {
                                mAlias = attr.getValue();
                            }
                        }
                    }
                }
            }
        }
    }
}
