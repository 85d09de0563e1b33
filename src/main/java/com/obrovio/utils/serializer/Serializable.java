/*
 * Base for objects that declare XML namespaces. serialize sets the Serializer's namespace from the
 * main Namespace, then passes an xmlns:name attribute for it and for each extra one, in insertion
 * order. It also carries the same property-name template helpers as NETSerializable, driven by
 * isNETSerializable.
 */
package com.obrovio.utils.serializer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Serializable implements ISerializable {

    private final String SerializableExp = "_x003C_%s_x003E_k__BackingField";
    public boolean isNETSerializable = false;
    private Namespace mNamespace;
    private ArrayList<Namespace> mExtraNamespaces = new ArrayList<Namespace>();

    @Override
    public void serialize(Serializer serializer, boolean addNamespace) {
        // A null main namespace skips both the prefix and its declaration; the extras are still
        // passed on.
        if (this.mNamespace != null) {
            serializer.setNamespace(this.mNamespace.name);
            serializer.addAttribute(String.format("xmlns:%s", this.mNamespace.name), this.mNamespace.content);
        }

        if (this.mExtraNamespaces.size() > 0) {
            for (Namespace namespace : this.mExtraNamespaces) {
                serializer.addAttribute(String.format("xmlns:%s", namespace.name), namespace.content);
            }
        }
    }

    /**
     * Replaces any earlier main namespace; the Namespace overload stores the given object itself.
     */
    public void setNamespace(String name, String content) {
        this.mNamespace = new Namespace(name, content);
    }

    public void setNamespace(Namespace namespace) {
        this.mNamespace = namespace;
    }

    /**
     * Duplicates are not filtered, so adding the same prefix twice passes it to addAttribute
     * twice.
     */
    public void addExtraNamespace(String name, String content) {
        this.mExtraNamespaces.add(new Namespace(name, content));
    }

    public void addExtraNamespace(Namespace namespace) {
        this.mExtraNamespaces.add(namespace);
    }

    protected String getProperty(String value) {
        if (this.isNETSerializable) {
            return String.format(this.SerializableExp, value);
        }else {
            return value;
        }
    }

    protected String clearProperty(String value) {
        String property = value;

        Pattern pattern = Pattern.compile(String.format(this.SerializableExp, "(\\w*)"));
        Matcher matcher = pattern.matcher(value);

        if (matcher.find()) {
            try {
                property = matcher.group(1);
            }
            catch (Exception ex) {}
        }

        return property;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {

    }
}
