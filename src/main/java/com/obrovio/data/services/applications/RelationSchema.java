/*
 * Describes a link from a source entity and field to a destination entity and field, with a
 * description for each side, and serializes it as six text properties. serialize writes each
 * property under the name returned by getProperty. deserialize runs every incoming name through
 * clearProperty before matching, so both methods must use the same six names. Values are copied as
 * plain strings with no checking.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class RelationSchema extends Serializable {
    String mSourceEntity;
    String mSourceField;
    String mDestinationEntity;
    String mDestinationField;
    String mSourceDescription;
    String mDestinationDescription;

    /**
     * Leaves all six fields null until they are set or deserialized.
     */
    public RelationSchema() {
    }

    /**
     * Takes the six values in this order: source entity, source field, destination entity,
     * destination field, source description, destination description. Swapping two of these
     * same-typed arguments still compiles without error.
     */
    public RelationSchema(String sourceEntity, String sourceField, String destinationEntity, String destinationField, String sourceDescription, String destinationDescription) {
        mSourceEntity = sourceEntity;
        mSourceField = sourceField;
        mDestinationEntity = destinationEntity;
        mDestinationField = destinationField;
        mSourceDescription = sourceDescription;
        mDestinationDescription = destinationDescription;
    }

    public String getSourceEntity() {
        return mSourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        mSourceEntity = sourceEntity;
    }

    public String getSourceField() {
        return mSourceField;
    }

    public void setSourceField(String sourceField) {
        mSourceField = sourceField;
    }

    public String getDestinationEntity() {
        return mDestinationEntity;
    }

    public void setDestinationEntity(String destinationEntity) {
        mDestinationEntity = destinationEntity;
    }

    public String getDestinationField() {
        return mDestinationField;
    }

    public void setDestinationField(String destinationField) {
        mDestinationField = destinationField;
    }

    public String getSourceDescription() {
        return mSourceDescription;
    }

    public void setSourceDescription(String sourceDescription) {
        mSourceDescription = sourceDescription;
    }

    public String getDestinationDescription() {
        return mDestinationDescription;
    }

    public void setDestinationDescription(String destinationDescription) {
        mDestinationDescription = destinationDescription;
    }

    @Override
    public void serialize(Serializer serializer, boolean serializeFather) {
        serializer.initData(serializeFather ? "RelationSchema" : "");
        super.serialize(serializer, serializeFather);

        // Null fields are still passed to addProperty, as null values, in this fixed order.
        serializer.addProperty(getProperty("SourceEntity"),mSourceEntity);
        serializer.addProperty(getProperty("SourceField"),mSourceField);
        serializer.addProperty(getProperty("DestinationEntity"),mDestinationEntity);
        serializer.addProperty(getProperty("DestinationField"),mDestinationField);
        serializer.addProperty(getProperty("SourceDescription"),mSourceDescription);
        serializer.addProperty(getProperty("DestinationDescription"),mDestinationDescription);
        serializer.endData(serializeFather);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> data) {
        // A null data list leaves every field unchanged.
        if (data != null){
            for (Serializer.SerializedNode n: data){
                // Names that match none of the six are ignored, and fields with no matching node
                // keep their earlier value. A repeated name overwrites, so the last node wins: two
                // SourceField nodes with values a then b leave mSourceField as b.
                String key = clearProperty(n.name);
                if (key.equals("SourceEntity")){
                    mSourceEntity = n.value;
                }
                else if (key.equals("SourceField")){
                    mSourceField = n.value;
                }
                else if (key.equals("DestinationEntity")){
                    mDestinationEntity = n.value;
                }
                else if (key.equals("DestinationField")){
                    mDestinationField = n.value;
                }
                else if (key.equals("SourceDescription")){
                    mSourceDescription = n.value;
                }
                else if (key.equals("DestinationDescription")){
                    mDestinationDescription = n.value;
                }
            }
        }
    }
}
