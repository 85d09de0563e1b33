/*
 * Groups the resource synchronization state: three ResourceInspector objects for platform,
 * language and client resources, plus arrays of AppVersionResource and LayoutResource, converted
 * to and from the Serializer node form. serialize writes each part that is set after its own
 * "...ResourcesInspector" property. Single inspectors use flagOfNode false, while array elements
 * use true so each gets its own type-named node. deserialize matches those property names, creates
 * fresh objects and delegates to each one's deserialize with the node's child list. A part left
 * null is not written and, on reading, stays as it was.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class ResourcesInspectorGroup extends Serializable {

    ResourceInspector mPlatformResources;
    ResourceInspector mLanguageResources;
    ResourceInspector mClientResources;
    AppVersionResource[] mAppVersionResources;
    LayoutResource[] mLayoutResources;

    /**
     * All parts stay null until set, and serialize skips the null ones.
     */
    public ResourcesInspectorGroup() { }

    public ResourcesInspectorGroup(ResourceInspector platform, ResourceInspector language, ResourceInspector client,
                                   AppVersionResource[] appVersionResourcesInspector,
                                   LayoutResource[] layoutResources) {
        mPlatformResources = platform;
        mLanguageResources = language;
        mClientResources = client;
        mAppVersionResources = appVersionResourcesInspector;
        mLayoutResources = layoutResources;
    }

    public ResourceInspector getPlatformResources() {
        return mPlatformResources;
    }

    public void setPlatformResources(ResourceInspector resources) {
        mPlatformResources = resources;
    }

    public ResourceInspector getLanguageResources() {
        return mLanguageResources;
    }

    public void setLanguageResources(ResourceInspector resources) {
        mLanguageResources = resources;
    }

    public ResourceInspector getClientResources() {
        return mClientResources;
    }

    public void setClientResources(ResourceInspector resources) {
        mClientResources = resources;
    }


    public AppVersionResource[] getAppVersionResources() {
        return mAppVersionResources;
    }

    public void setAppVersionResources(AppVersionResource[] mAppVersionResources) {
        this.mAppVersionResources = mAppVersionResources;
    }

    /**
     * The getter and setter are named AppLayoutResources but work on mLayoutResources, the field
     * written as "LayoutResourcesInspector".
     */
    public LayoutResource[] getAppLayoutResources() {
        return mLayoutResources;
    }

    public void setAppLayoutResources(LayoutResource[] mAppLayoutResources) {
        this.mLayoutResources = mAppLayoutResources;
    }

    @Override
    public void serialize(Serializer serializer, boolean flagOfNode) {
        serializer.initData(flagOfNode ? "ResourcesInspectorGroup" : "");
        super.serialize(serializer, flagOfNode);
        // Output order is app versions, client, language, layouts, platform; deserialize does not
        // depend on this order.
        if (mAppVersionResources != null) {
            serializer.addProperty("AppVersionResourcesInspector", null);
            for (AppVersionResource n : mAppVersionResources) {
                n.serialize(serializer, true);
            }
        }
        if (mClientResources != null) {
            serializer.addProperty("ClientResourcesInspector", null);
            // flagOfNode false writes the inspector's properties straight after the property,
            // without a type-named node. This matches deserialize, which passes node.list directly
            // to the inspector.
            mClientResources.serialize(serializer, false);
        }
        if (mLanguageResources != null) {
            serializer.addProperty("LanguageResourcesInspector", null);
            mLanguageResources.serialize(serializer, false);
        }
        if (mLayoutResources != null) {
            serializer.addProperty("LayoutResourcesInspector", null);
            for (LayoutResource n : mLayoutResources) {
                n.serialize(serializer, true);
            }
        }
        if (mPlatformResources != null) {
            serializer.addProperty("PlatformResourcesInspector", null);
            mPlatformResources.serialize(serializer, false);
        }
        serializer.endData(flagOfNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> items) {
        if (items != null) {
            for (SerializedNode node : items) {
                // A repeated single-inspector property replaces the earlier object, since a new
                // ResourceInspector is made each time.
                if (node.name.equals("PlatformResourcesInspector")) {
                    mPlatformResources = new ResourceInspector();
                    mPlatformResources.deserialize(node.list);
                } else if (node.name.equals("LanguageResourcesInspector")) {
                    mLanguageResources = new ResourceInspector();
                    mLanguageResources.deserialize(node.list);
                } else if (node.name.equals("ClientResourcesInspector")) {
                    mClientResources = new ResourceInspector();
                    mClientResources.deserialize(node.list);
                } else if (node.name.equals("AppVersionResource") || node.name.equals("AppVersionResourcesInspector")) {
                    // An empty or missing list leaves mAppVersionResources unchanged. Otherwise
                    // the children are collected in order and copied into an array of the same
                    // size; for example, three child nodes give a three-element array.
                    if (node.list != null && node.list.size() > 0) {
                        AppVersionResource n;
                        ArrayList<AppVersionResource> appVersionResources = new ArrayList<AppVersionResource>();
                        for (SerializedNode nodeObj : node.list) {
                            n = new AppVersionResource();
                            n.deserialize(nodeObj.list);
                            appVersionResources.add(n);
                        }
                        mAppVersionResources = appVersionResources.toArray(new AppVersionResource[0]);
                    }
                } else if (node.name.equals("LayoutResourcesInspector")) {
                    // Layouts follow the same rule: when there are no children, the current array
                    // is kept.
                    if (node.list != null && node.list.size() > 0) {
                        LayoutResource n;
                        ArrayList<LayoutResource> layoutResources = new ArrayList<LayoutResource>();
                        for (SerializedNode nodeObj : node.list) {
                            n = new LayoutResource();
                            n.deserialize(nodeObj.list);
                            layoutResources.add(n);
                        }
                        mLayoutResources = layoutResources.toArray(new LayoutResource[0]);
                    }
                }
            }
        }
    }
}
