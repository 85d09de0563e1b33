/*
 * Wraps a single message for the Serializer format. serialize adds an empty "Message" property and
 * lets the message write its fields into the same container, and deserialize builds a new message
 * from the children of the "Message" node.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.messages.Message;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class MessageResponse implements ISerializable {

    Message mMessage;

    public MessageResponse()
    {
    }

    public MessageResponse(Message message)
    {
        mMessage = message;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void setMessage(Message message) {
        mMessage = message;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "MessageRequest" : "";

        serializer.initData(rootName);

        //Message
        serializer.addProperty("Message", null);
        if (mMessage != null) {
            // Passing false writes the message's fields without a root of its own, matching
            // deserialize, which hands the node's children straight to the message.
            mMessage.serialize(serializer, false);
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("Message")){
                    // A new Message is made for every "Message" node, even one with no children;
                    // with no such node the field keeps its old value.
                    mMessage = new Message();
                    mMessage.deserialize(serializedNode.list);
                }
            }
        }
    }
}
