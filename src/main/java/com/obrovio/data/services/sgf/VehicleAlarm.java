/*
 * Describes a vehicle alarm by id, name, automatic flag and an XML configuration string, and
 * converts it to and from the Serializer node format. The configuration is Base64-encoded when
 * serialized and decoded when deserialized, so the field holds plain text while the serialized
 * form carries Base64. getConfigParams then parses that text into a key-value map.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents the information related to a vehicle alarm
 *
 */
public class VehicleAlarm extends Serializable {

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Automatic state
     */
    static public final int STATE_AUTO = -1;

    /**
     * Vehicle alarm unique identifier
     */
    int mId;

    /**
     * Vehicle alarm name
     */
    String mName;

    /**
     * Whether or not the vehicle alarm is automatic
     */
    boolean mAuto;

    /**
     * Vehicle alarm configuration
     */
    String mConfig;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public VehicleAlarm() {
    }

    public VehicleAlarm(int id, String name, boolean auto, String config) {
        mId = id;
        mName = name;
        mAuto = auto;
        mConfig = config;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessors
    ///////////////////////////////////////////////////////////////////////////

    public int getId() {
        return mId;
    }

    public void setId(int stateId) {
        this.mId = stateId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String alarmName) {
        mName = alarmName;
    }

    public boolean isAuto() {
        return mAuto;
    }

    public void setAuto(boolean auto) {
        mAuto = auto;
    }

    public String getConfig() {
        return mConfig;
    }

    public void setConfig(String config) {
        mConfig = config;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the parameter list of an alarm configuration
     * @return list of parameters
     */
    public HashMap<String, String> getConfigParams() {
        // A null or empty configuration, or one that fails to parse, yields an empty map rather
        // than null.
        HashMap<String, String> params = new HashMap<String, String>();

        if (mConfig != null && mConfig.length() > 0) {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it
            try {
                // If the parser does not support rejecting DOCTYPE declarations, the exception is
                // ignored and parsing continues with the factory's default settings.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            DocumentBuilder dBuilder;
            try {
                dBuilder = dbFactory.newDocumentBuilder();
                // The string is turned into bytes with the platform's default charset before
                // parsing.
                Document doc = dBuilder.parse(
                        new ByteArrayInputStream(mConfig.getBytes()));
                // Only the direct children of the document's first node are read; deeper elements
                // are ignored, and the check below also skips text and comment children.
                NodeList nodes = doc.getFirstChild().getChildNodes();
                Node node;
                NamedNodeMap attribs;
                int nodeCount = nodes.getLength();
                for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
                    node = nodes.item(nodeIndex);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        attribs = node.getAttributes();
                        // An element needs at least two attributes: the first attribute's value
                        // becomes the key and the second's becomes the value, in the order the
                        // NamedNodeMap lists them. Elements with fewer attributes are skipped, and
                        // a repeated key keeps the value from the last such element.
                        if (attribs.getLength() > 1)
                            params.put(attribs.item(0).getNodeValue(),
                                    attribs.item(1).getNodeValue());
                    }
                }
            }
            catch (SAXException e) {
                // Parse and configuration errors are only printed. The method still returns the
                // map, which is empty at that point because these exceptions come from building
                // the parser or from parse, before the loop starts.
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }

        return params;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Serializable implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void serialize(Serializer serializer, boolean root) {
        // The tag "AlarmaMobile" is used only when this object is the root; nested alarms pass an
        // empty tag.
        serializer.initData(root ? "AlarmaMobile" : "");
        super.serialize(serializer, root);

        serializer.addProperty("IdAlarma", String.valueOf(mId));
        serializer.addProperty("Nombre", mName);
        serializer.addProperty("Auto", String.valueOf(mAuto));
        // A null configuration is sent as an empty string instead of being encoded.
        serializer.addProperty("Config",
                mConfig != null ? Base64Helper.encodeToString(mConfig) : "");

        serializer.endData(root);
    }

   @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> values) {
        if (values != null && !values.isEmpty()) {
            for (Serializer.SerializedNode child: values) {
                if (child != null && child.name != null) {
                    if (child.name.equals("IdAlarma")) {
                        try {
                            // A missing or non-numeric id is stored as -1, which equals
                            // STATE_AUTO.
                            mId = Integer.parseInt(child.value);
                        }
                        catch (Exception ex) {
                            mId = -1;
                        }
                    }
                    else if (child.name.equals("Nombre")) {
                        mName = child.value != null ? child.value : "";
                    }
                    else if (child.name.equals("Auto")) {
                        try {
                            // parseBoolean returns true only for "true" in any letter case and
                            // false for null or any other text, so "1" or "yes" read as false.
                            mAuto = Boolean.parseBoolean(child.value);
                        } catch (Exception ex) {
                            mAuto = false;
                        }
                    }
                    else if (child.name.equals("Config"))
                        mConfig = child.value != null ? Base64Helper.decodeToString(child.value)
                                : "";
                }
            }
        }
    }
}
