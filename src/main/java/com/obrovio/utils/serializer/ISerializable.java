/*
 * Contract for objects that write themselves into a Serializer and rebuild themselves from its
 * parsed nodes.
 */
package com.obrovio.utils.serializer;

import java.util.ArrayList;

public interface ISerializable {
    void serialize(Serializer serializer, boolean addNamespace);
    void deserialize(ArrayList<Serializer.SerializedNode> nodes);
}
