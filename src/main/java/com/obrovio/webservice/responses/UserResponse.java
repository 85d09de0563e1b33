/*
 * Wraps one user for the Serializer format. serialize writes an empty "user" property and, when a
 * user is set, its fields in the same container. deserialize builds a new user from the children
 * of the "user" node.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.users.User;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class UserResponse implements ISerializable {

    User mUser;

    public UserResponse()
    {
    }

    public UserResponse(User user)
    {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "UserResponse" : "";

        serializer.initData(rootName);

        //user
        serializer.addProperty("user", null);
        if (mUser != null){
             // false keeps the user's fields inside this container, the shape that deserialize
             // passes straight to User.
             mUser.serialize(serializer, false);
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("user")) {
                    // Any "user" node replaces the current user, even one with no children;
                    // without such a node the field is unchanged.
                    mUser = new User();
                    mUser.deserialize(serializedNode.list);
                }
            }
        }
    }
}
