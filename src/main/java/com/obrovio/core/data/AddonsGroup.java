/*
 * Holds a list of Addon entries and converts it to and from the project's Serializer format. Each
 * addon is written as an Addon property carrying name, message and url attributes, and deserialize
 * reads the same shape back.
 */
package com.obrovio.core.data;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class AddonsGroup implements ISerializable {

    /**
     * The no-argument constructor starts it empty, while the other constructor and the setter
     * store the given list as is; deserialize clears it in place, so it must be non-null by then.
     */
    ArrayList<Addon> mAddons;

    public AddonsGroup() {
        this.mAddons = new ArrayList<>();
    }

    public AddonsGroup(ArrayList<Addon> addons) {
        this.mAddons = addons;
    }

    public ArrayList<Addon> getAddons() {
        return mAddons;
    }

    public void setAddons(ArrayList<Addon> addons) {
        this.mAddons = addons;
    }

    @Override
    public void serialize(Serializer serializer, boolean isDocument) {
        // Only a top-level document gets the Addons root name; nested use passes an empty name.
        serializer.initData(isDocument ? "Addons" : "");
        if(mAddons != null && mAddons.size() > 0) {
            for (Addon addon : mAddons) {
                serializer.addProperty("Addon", null);
                serializer.addAttribute("name", addon.getName());
                serializer.addAttribute("message", addon.getMessage());
                serializer.addAttribute("url", addon.getUrl());
            }
        }
        serializer.endData(isDocument);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> array) {
        // Clears rather than replaces the list, so a caller holding the list from getAddons sees
        // the new contents.
        mAddons.clear();
        if (array != null) {
            for (Serializer.SerializedNode node : array) {
                if (node.name.equals("Addon")) {
                    // Addon nodes with no attributes are skipped; unknown attribute keys are
                    // ignored, and missing ones leave the Addon's defaults.
                    if (node.attrs != null && node.attrs.size() > 0) {
                        Addon addon = new Addon();
                        for (SerializerAttribute attr: node.attrs) {
                            if(attr.getKey().equals("name")) {
                                addon.setName(attr.getValue());
                            }
                            else if(attr.getKey().equals("message")) {
                                addon.setMessage(attr.getValue());
                            }
                            else if(attr.getKey().equals("url")) {
                                addon.setUrl(attr.getValue());
                            }
                        }
                        mAddons.add(addon);
                    }
                }
            }
        }
    }
}
