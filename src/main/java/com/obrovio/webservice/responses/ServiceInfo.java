/*
 * Describes a service by URL, namespace, contract name, name and description, and maps these five
 * strings to and from the Serializer format. serialize writes them as flat properties in a fixed
 * order, and deserialize sets each field from the node whose name matches, whatever the order.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ServiceInfo implements ISerializable {

    String mUrl;
    String mNamespace;
    String mContractName;
    String mName;
    /**
     * Set only by the full constructor and deserialize, and read only by serialize, as no getter
     * or setter exists for it.
     */
    String mDescription;

    public ServiceInfo()
    {
    }

    public ServiceInfo(String url, String namespace, String contractName, String name, String description)
    {
        mUrl = url;
        mNamespace = namespace;
        mContractName = contractName;
        mName = name;
        mDescription = description;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    public String getContractName() {
        return mContractName;
    }

    public void setContractName(String contractName) {
        mContractName = contractName;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "ServiceInfo" : "";

        serializer.initData(rootName);

        // Written in the order ContractName, Description, Name, Namespace, URL, and addProperty is
        // called for each whether its value is null or not.
        serializer.addProperty("ContractName",mContractName);
        serializer.addProperty("Description", mDescription);
        serializer.addProperty("Name", mName);
        serializer.addProperty("Namespace", mNamespace);
        serializer.addProperty("URL", mUrl);

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        // With null input nothing changes; fields with no matching node keep their old values.
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                // Names are matched exactly and case-sensitively, so a node named "Url" would be
                // ignored; the property is "URL" while the field is mUrl.
                if (serializedNode.name.equals("URL")) {
                    mUrl = serializedNode.value;
                }
                else if (serializedNode.name.equals("Namespace")) {
                    mNamespace = serializedNode.value;
                }
                else if (serializedNode.name.equals("ContractName")) {
                    mContractName = serializedNode.value;
                }
                else if (serializedNode.name.equals("Name")) {
                    mName = serializedNode.value;
                }
                else if (serializedNode.name.equals("Description")) {
                    mDescription = serializedNode.value;
                }
            }
        }
    }
}
