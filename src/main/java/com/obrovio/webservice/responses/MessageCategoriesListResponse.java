/*
 * Wraps a list of message categories so it can be written through the shared Serializer and read
 * back from its parsed node tree. serialize opens a container and adds an empty "Categories"
 * property, then each category writes itself as its own root container right after it. deserialize
 * walks the parsed top-level nodes and rebuilds the list from the children of the "Categories"
 * node.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class MessageCategoriesListResponse implements ISerializable {

    /**
     * Left null by the no-argument constructor and set only by the other constructor, the setter
     * or deserialize.
     */
    ArrayList<MessageCategory> mCategories;

    public MessageCategoriesListResponse()
    {
    }

    public MessageCategoriesListResponse(ArrayList<MessageCategory> categories)
    {
        mCategories = categories;
    }

    public ArrayList<MessageCategory> getCategories() {
        return mCategories;
    }

    public void setCategories(ArrayList<MessageCategory> categories) {
        mCategories = categories;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "MessageCategoriesList" : "";

        serializer.initData(rootName);

        //Categories
        serializer.addProperty("Categories", null);
        // Expects mCategories to be set, since the loop reads it with no null check.
        for (MessageCategory category : mCategories) {
            category.serialize(serializer, true);
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("Categories")){
                    // A fresh list is made for each "Categories" node, so if the node appears
                    // twice only the items of the last one remain; with no such node the field
                    // keeps its old value.
                    mCategories = new ArrayList<>();
                    if (serializedNode.list != null && serializedNode.list.size()>0){
                        for (Serializer.SerializedNode categoryNode: serializedNode.list){
                            MessageCategory category = new MessageCategory();
                            // Each child node holds one category, whose own properties sit in its
                            // list.
                            category.deserialize(categoryNode.list);
                            mCategories.add(category);
                        }
                    }
                }
            }
        }
    }
}
