/*
 * Describes one numbered version of a schema: the schema's identifier and name, the version's own
 * identifier, its number, a published flag and an optional definition schema. serialize writes
 * these as properties in a fixed order, with the identifiers and the definition nested under their
 * properties. deserialize reads them back after passing each name through clearProperty. Number
 * and Published travel as text and are parsed on the way in.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class SchemaVersion extends Serializable {
    Identifier mIdSchema;
    String mName;
    Identifier mIdSchemaVersion;
    int mNumber;
    boolean mPublished;
    DefinitionSchema mDefinitionSchema;

    public SchemaVersion(){
        // An empty default means serialize writes an empty name instead of the text null.
        mName = "";
    }

    public SchemaVersion(Identifier idSchema, String name, Identifier idSchemaVersion, int number, boolean published, DefinitionSchema definitionSchema){
        mIdSchema = idSchema;
        mName = name;
        mIdSchemaVersion = idSchemaVersion;
        mNumber = number;
        mPublished = published;
        mDefinitionSchema = definitionSchema;
    }

    public Identifier getIdSchema() {
        return mIdSchema;
    }

    /**
     * setId assigns mIdSchema, the value that getIdSchema returns.
     */
    public void setId(Identifier idSchema) {
        mIdSchema = idSchema;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Identifier getIdSchemaVersion() {
        return mIdSchemaVersion;
    }

    public void setIdSchemaVersion(Identifier idSchemaVersion) {
        mIdSchemaVersion = idSchemaVersion;
    }

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    public boolean getPublished() {
        return mPublished;
    }

    public void setPublished(boolean published) {
        mPublished = published;
    }

    public DefinitionSchema getDefinitionSchema() {
        return mDefinitionSchema;
    }

    public void setDefinitionSchema(DefinitionSchema definitionSchema) {
        mDefinitionSchema = definitionSchema;
    }

    @Override
    public void serialize(Serializer serializer, boolean serializeFather) {
        serializer.initData(serializeFather ? "SchemaVersion" : "");
        super.serialize(serializer, serializeFather);

        serializer.addProperty(getProperty("IdSchema"),null);
        if (mIdSchema != null) mIdSchema.serialize(serializer, false);

        // String.valueOf on a null mName yields the text "null", which is then read back as that
        // string.
        serializer.addProperty(getProperty("Name"), String.valueOf(mName));

        serializer.addProperty(getProperty("IdSchemaVersion"),null);
        if (mIdSchemaVersion != null) mIdSchemaVersion.serialize(serializer, false);

        // Number is written as decimal text, so 3 becomes "3", and Published is written as "true"
        // or "false".
        serializer.addProperty(getProperty("Number"), String.valueOf(mNumber));
        serializer.addProperty(getProperty("Published"), String.valueOf(mPublished));

        // This lowercase property name must match the key checked in deserialize.
        serializer.addProperty(getProperty("definitionSchema"), null);

        if (mDefinitionSchema != null) mDefinitionSchema.serialize(serializer, false);

        serializer.endData(serializeFather);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> data) {
        if (data != null) {
            for (Serializer.SerializedNode n: data){
                String key = clearProperty(n.name);
                // Identifier and definition nodes are used only when they have children, so a node
                // with an empty or null child list leaves the current value untouched.
                if (key.equals("IdSchema") && n.list != null && n.list.size() > 0){
                    mIdSchema = new Identifier();
                    mIdSchema.deserialize(n.list);
                }
                else if (key.equals("Number")){
                    // Integer.parseInt throws NumberFormatException for a null or non-numeric
                    // value, which ends deserialization and leaves the fields read so far already
                    // set.
                    mNumber = Integer.parseInt(n.value);
                }
                else if (key.equals("Name")){
                    mName = n.value != null ? n.value : "";
                }
                else if (key.equals("IdSchemaVersion") && n.list != null && n.list.size() > 0){
                    mIdSchemaVersion = new Identifier();
                    mIdSchemaVersion.deserialize(n.list);
                }
                else if (key.equals("Published")){
                    mPublished = Boolean.parseBoolean(n.value);
                }
                else if (key.equals("definitionSchema") && n.list != null && n.list.size() > 0){
                    mDefinitionSchema = new DefinitionSchema();
                    mDefinitionSchema.deserialize(n.list);
                }
            }
        }
    }
}
