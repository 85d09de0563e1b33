/*
 * Carries a list of messages to and from the Serializer format. The default constructor starts the
 * list empty. serialize writes an empty "Messages" property followed by each message as its own
 * root container, and deserialize replaces the list with one built from the children of the
 * "Messages" node.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.messages.Message;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class MessageListResponse implements ISerializable {

    ArrayList<Message> mMessages;

    public MessageListResponse()
    {
        // Starting empty lets serialize and getMessages work before any data is set; the list
        // constructor can still store null.
        mMessages = new ArrayList<>();
    }

    public MessageListResponse(ArrayList<Message> messages)
    {
        mMessages = messages;
    }

    public ArrayList<Message> getMessages() {
        return mMessages;
    }

    public void setMessages(ArrayList<Message> messages) {
        mMessages = messages;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "MessageList" : "";

        serializer.initData(rootName);

        //Messages
        serializer.addProperty("Messages", null);
        // A null list yields just the empty "Messages" property.
        if (mMessages != null) {
            for (Message message : mMessages) {
                message.serialize(serializer, true);
            }
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("Messages")){
                    // Replaced rather than cleared, so a list passed in from outside is never
                    // changed here; an absent "Messages" node keeps the current list.
                    mMessages = new ArrayList<>();
                    if (serializedNode.list != null && serializedNode.list.size()>0){
                        for (Serializer.SerializedNode messageNode: serializedNode.list){
                            Message message = new Message();
                            message.deserialize(messageNode.list);
                            mMessages.add(message);
                        }
                    }
                }
            }
        }
    }
}
