/*
 * Carries a list of user contracts for the Serializer format. serialize writes an empty "users"
 * property followed by each user as its own root container. deserialize empties the current list
 * first, then refills it from the children of the "users" node, creating the list only when that
 * node is found.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class UserListResponse implements ISerializable {

    /**
     * Null after the default constructor, and it stays null through deserialize unless a "users"
     * node arrives.
     */
    ArrayList<UserContract> mUsers;

    public UserListResponse ()
    {
    }

    public UserListResponse (ArrayList<UserContract> users)
    {
        mUsers = users;
    }

    public ArrayList<UserContract> getUsers() {
        return mUsers;
    }

    public void setUsers(ArrayList<UserContract> users) {
        mUsers = users;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "UserList" : "";

        serializer.initData(rootName);

        //users
        serializer.addProperty("users", null);
        if (mUsers != null){
            for (UserContract user : mUsers) {
                user.serialize(serializer, true);
            }
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        // Clearing happens before the null check on text, so even a null input empties a list
        // shared with the caller.
        if (mUsers != null)
            mUsers.clear();
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("users")) {
                    // Created lazily; if several "users" nodes appear, their items accumulate in
                    // the one list.
                    if (mUsers == null)
                        mUsers = new ArrayList<>();
                    if (serializedNode.list != null && serializedNode.list.size()>0){
                        for (Serializer.SerializedNode userNode: serializedNode.list){
                            UserContract user = new UserContract();
                            user.deserialize(userNode.list);
                            mUsers.add(user);
                        }
                    }
                }
            }
        }
    }
}
