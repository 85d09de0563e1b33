/*
 * Composes and sends a message. It loads the user list on a background thread, then either locks
 * in a recipient passed through the arguments or lets the user pick one from a dialog. It checks
 * that all fields are filled and sends the message on another background thread. Each background
 * task reports through a SynchroThreadListener field, whose callbacks hop back to the UI thread
 * through runOnUiThread. mUserList, mUsers and mSelectedUser are shared between these steps, and
 * mUsers[i] must stay the name of mUserList.get(i), because a dialog choice is mapped from one to
 * the other by index.
 */
package com.obrovio.core.activities.messaging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.DateTime;

import java.util.ArrayList;

public class NewMessageFragment extends Fragment {
    EditText mEditUser;
    EditText mEditSubject;
    EditText mEditBody;
    String mSubject = "";
    /**
     * Compound user string from the arguments; when it is non-empty, the recipient is looked up
     * and locked, and the picker is not opened automatically, neither on focus nor after loading.
     */
    String mPredefinedUser;
    String mBody = "";
    /**
     * Copied into every composed message; stays -1 unless the arguments carry a category.
     */
    long mCategory = -1;
    ArrayList<UserContract> mUserList ;
    UserContract mSelectedUser ;
    String[] mUsers;

    /**
     * onSuccess runs on the loader thread, and args[0] is the list that loadUsers passes to
     * success, with the current user already removed. If a preset user is given but not found,
     * neither the lock nor the picker happens, and the recipient stays unset until the field is
     * clicked.
     */
    SynchroThreadListener mLoadUsersListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... args) {
            mUserList = (ArrayList<UserContract>) args[0];
            mUsers = getUsersNames(mUserList);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkPredefinedUser();
                    if(TextUtils.isEmpty(mPredefinedUser))
                        showUsersList();
                }
            });
        }

        @Override
        public void onError(Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
    /**
     * Both outcomes close the progress dialog opened by sendMessage and finish the activity; only
     * the toast text differs.
     */
    SynchroThreadListener mSendMessageListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelper.dismissProgressDialog();
                    Toast.makeText(getActivity().getApplicationContext(), LanguageManager.getText("MessageSent"), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
        }

        @Override
        public void onError(Exception e) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelper.dismissProgressDialog();
                    Toast.makeText(getActivity().getApplicationContext(), LanguageManager.getText("CannotSendMessage"), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_message, container, false);

        initScreen(view);
        return view;
    }

    /**
     * Reads the prefill values as soon as arguments are set, and initScreen copies mSubject and
     * mBody into the fields, so arguments must be set before the view is created; missing keys
     * fall back to empty strings and -1.
     */
    public void setArguments(Bundle params){
        super.setArguments(params);
        if(params != null) {
            mSubject = params.getString(NewMessageActivity.EXTRA_SUBJECT, "");
            mPredefinedUser = params.getString(NewMessageActivity.EXTRA_USER_TO, "");
            mBody = params.getString(NewMessageActivity.EXTRA_BODY, "");
            mCategory = params.getLong(NewMessageActivity.EXTRA_CATEGORY, -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is loaded once per fragment instance; later starts reuse it.
        if (mUserList == null)
            loadUsers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_send)
        {
            // Sending needs a recipient chosen from the list, not just text in the To field, plus
            // a non-empty subject and body.
            if(areAllMessageFieldsComplete())
                sendMessage();
            else
                showIncompleteMessageFields();
        }
        // Returns true for every item, so the selection is always reported as handled.
        return true;
    }

    private void initScreen(View view) {
        View.OnClickListener showUsersListWhenClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUsersList();
            }
        };


        mEditUser = (EditText) view.findViewById(R.id.edit_to);
        mEditSubject = (EditText) view.findViewById(R.id.edit_subject);
        mEditBody = (EditText) view.findViewById(R.id.edit_body);
        mEditUser.setOnClickListener(showUsersListWhenClick);
        mEditUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                // A preset recipient suppresses the picker here; once matched, its field is also
                // disabled.
                if (TextUtils.isEmpty(mPredefinedUser) && hasfocus)
                    showUsersList();
            }
        });

        mEditUser.setHint(LanguageManager.getText("MessageDestiny"));

        mEditSubject.setText(mSubject);
        mEditSubject.setHint(LanguageManager.getText("MessageSubject"));

        mEditBody.setText(mBody);
        mEditBody.setHint(LanguageManager.getText("MessageBody"));
        mEditSubject.requestFocus();
    }

    private String[] getUsersNames(ArrayList<UserContract> userList){
        String[] result = new String[userList.size()];
        for(int i=0;i<result.length;i++)
            result[i] = userList.get(i).getFullUserName();
        return result;
    }

    private ArrayList<String> getUsersList(ArrayList<UserContract> userList){
        ArrayList<String> result = new ArrayList<>();
        for(UserContract user : userList){
            result.add(user.getFullUserName());
        }
        return result;
    }

    private ArrayList<UserContract> retrieveUsers() {
        ArrayList<UserContract> userList;

        userList = Global.getDatabaseManager(getActivity().getApplicationContext()).getUserList();
        return userList;
    }

    /**
     * Combines the chosen recipient and the current user: the id is the current time in
     * milliseconds, the client comes from the recipient, and the timestamp is reformatted from a
     * seconds pattern to a milliseconds pattern.
     */
    private Message compoundMessage(UserContract user, String subject, String body){
        UserContract me = Global.getCurrentUser();

        Message msg = new Message();

        msg.setId(System.currentTimeMillis());
        msg.setBody(body);
        msg.setDestination(user.getCompoundUser());
        msg.setMimeType("text/plain");
        msg.setClient(user.getClient());
        msg.setMsgId(1L);
        msg.setSource(me.getCompoundUser());
        msg.setSubject(subject);
        msg.setType(Message.MessageType.Text);
        msg.setTimestamp(DateTime.convertDateTime(DateTime.getAMPlusDateTime(), "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss.SSS"));
        msg.setCategory(mCategory);
        return msg;
    }

    /**
     * Needs mUsers and mUserList from a finished load. A tap stores both the display name and the
     * UserContract at the same index, then moves focus to the subject.
     */
    private void showUsersList(){
        AlertDialog.Builder dialogo = UIHelper.createDialog(getActivity());
        dialogo.setTitle(LanguageManager.getText("MessageDestiny"))
                .setItems(mUsers, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mEditUser.setText(mUsers[which]);
                        mSelectedUser = mUserList.get(which);
                        mEditSubject.requestFocus();
                    }});
        AlertDialog alerta = dialogo.create();
        alerta.show();
    }

    /**
     * Matches on the compound user string, not the display name; the first match fills and
     * disables the To field, selects that user and moves focus to the body. With no match, nothing
     * changes.
     */
    private void checkPredefinedUser() {
        if(!TextUtils.isEmpty(mPredefinedUser)) {
            for(int i = 0; i < mUserList.size(); i++){
                if(mUserList.get(i).getCompoundUser().equals(mPredefinedUser)){
                    mEditUser.setText(mUserList.get(i).getFullUserName());
                    mEditUser.setEnabled(false);
                    mSelectedUser = mUserList.get(i);
                    mEditBody.requestFocus();
                    break;
                }
            }
        }
    }

    private void showIncompleteMessageFields() {
        Toast.makeText(getContext(), LanguageManager.getText("IncompleteMessageFields"), Toast.LENGTH_SHORT).show();
    }

    private boolean areAllMessageFieldsComplete() {
        return (mSelectedUser != null && isEditTextNotEmpty(mEditUser) && isEditTextNotEmpty(mEditSubject) && isEditTextNotEmpty(mEditBody));
    }

    private boolean isEditTextNotEmpty(EditText editText) {
        // Whitespace counts as content, so a field holding only spaces passes.
        return editText.getText().toString().length() > 0;
    }

    private void loadUsers()
    {
        // Reads users from the database on a new thread and drops the current user, so that entry
        // cannot be picked; any exception goes to onError instead of escaping the thread.
        SynchroThread loadUsersThread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    ArrayList<UserContract> userList = retrieveUsers();
                    removeCurrentUser(userList);
                    success(userList);
                } catch (Exception e) {
                    error(e);
                }
            }
        };
        loadUsersThread.setSynchroThreadListener(mLoadUsersListener);
        loadUsersThread.start();
    }

    private void sendMessage(){
        // The send listener closes this dialog on either outcome.
        UIHelper.showProgressDialog(getActivity(),  LanguageManager.getText("SendingMessage"), "");
        SynchroThread sendMessageThread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    String subject = mEditSubject.getText().toString();
                    String body = mEditBody.getText().toString();
                    MessagingManager.sendMessage(compoundMessage(mSelectedUser, subject, body), MessagingConnector.BoxType.INBOX);
                    success();
                } catch (Exception e) {
                    error(e);
                }
                // Runs after both success and failure, so MessagingActivity receivers are notified
                // even when sending threw.
                sendNewMessageBroadcast();
            }
        };
        sendMessageThread.setSynchroThreadListener(mSendMessageListener);
        sendMessageThread.start();
    }

    private void sendNewMessageBroadcast() {
        // Does nothing once the fragment has no context, since this runs on the worker thread
        // after finish may already have been posted.
        Context context = getContext();
        if (context == null)
            return;
        Intent messagingActivityIntent = new Intent(MessagingActivity.ACTION_NEW_MESSAGE);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(messagingActivityIntent);
    }

    /**
     * Removes only the first entry whose compound user equals the current user's, changing the
     * list in place.
     */
    private void removeCurrentUser(ArrayList<UserContract> userList) {
        String myUser = Global.getCurrentUser().getCompoundUser();
        for(int i = 0; i < userList.size(); i++){
            if(myUser.equals(userList.get(i).getCompoundUser())){
                userList.remove(i);
                break;
            }
        }
    }

    /**
     * Posts only while an activity is attached; otherwise the runnable is dropped, so results that
     * arrive after the screen closes are ignored.
     */
    private void runOnUiThread(Runnable runnable){
        if(getActivity() != null){
            getActivity().runOnUiThread(runnable);
        }
    }
}
