/*
 * Collects ResourceFile entries from serialized nodes. Each entry is built from the attributes of
 * a node named ResourceFile rather than from child nodes, and every matching node adds one entry
 * in list order.
 */
package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class ResourceFilesGroup implements ISerializable {
    ArrayList<ResourceFile> mResourceFiles;

    public ResourceFilesGroup() {
    }

    public ResourceFilesGroup(ArrayList<ResourceFile> resources) {
        mResourceFiles = resources;
    }

    public ArrayList<ResourceFile> getResourceFiles() {
        return mResourceFiles;
    }

    public void setResourceFiles(ArrayList<ResourceFile> resources) {
        mResourceFiles = resources;
    }

    @Override
    public void serialize(Serializer serializer, boolean root) {

    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> SerializedInfoList) {
        if (SerializedInfoList != null) {
            for (Serializer.SerializedNode SerializedInfo : SerializedInfoList) {
                if (SerializedInfo.name.equals("ResourceFile")) {

                    // The list is created lazily on the first ResourceFile node, so it stays null
                    // when none is found, and a later call appends to the existing list.
                    if (mResourceFiles == null) {
                        mResourceFiles = new ArrayList<>();
                    }

                    // A node with no attributes still adds an entry whose fields are all null.
                    ResourceFile resource = new ResourceFile();
                    if (SerializedInfo.attrs != null && SerializedInfo.attrs.size() > 0) {
                        for (SerializerAttribute attr: SerializedInfo.attrs) {
                            if (attr.getKey().equals("resourceName")) {
                                resource.setResourceName(attr.getValue());
                            } else if (attr.getKey().equals("realName")) {
                                resource.setRealName(attr.getValue());
                            } else if (attr.getKey().equals("directory")) {
                                resource.setDirectory(attr.getValue());
                            } else if (attr.getKey().equals("platforms")) {
                                // An empty value leaves platforms null. Otherwise the value is
                                // split on semicolons, so "a;b" gives [a, b]. String.split drops
                                // trailing empty parts, so "a;b;" also gives two entries, while
                                // ";a" keeps a leading empty string.
                                if (attr.getValue().length() > 0) {
                                    String[] vals =  attr.getValue().split(";");
                                    // Each platforms attribute starts a fresh list, so a repeated
                                    // attribute replaces the earlier list rather than adding to
                                    // it.
                                    resource.setPlatforms(new ArrayList<>());
                                    for (String val : vals) {
                                        resource.getPlatforms().add(val);
                                    }
                                }
                            }
                        }
                    }

                    mResourceFiles.add(resource);
                }
            }
        }
    }
}
