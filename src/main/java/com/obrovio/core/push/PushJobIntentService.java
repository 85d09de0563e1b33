/*
 * Turns an incoming Firebase push message into a CommandManager command on a background worker.
 * The enqueueWork overloads wrap the RemoteMessage in an Intent and hand it to JobIntentService,
 * which later calls onHandleWork off the main thread. Processing decodes the JSON under the "cmds"
 * data key and falls back to an inbox update when that yields null. It copies the remaining data
 * entries into the command's extras and, for two codes, replaces the parameters with the "alert"
 * text before passing the command to onCommandReceived.
 */
package com.obrovio.core.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.obrovio.core.managers.CommandManager;
import com.obrovio.utils.serializer.JsonHelper;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class PushJobIntentService extends JobIntentService {

    /**
     * Shared by both enqueue overloads, since JobIntentService expects one job id per service
     * class.
     */
    static final int JOB_ID = 1000;
    private static final String EXTRA_REMOTE_MESSAGE = "remoteMessage";

    private static class PushParams {
        public static String Commands = "cmds";
        public static String Alert = "alert";
    }

    public static void enqueueWork(Context context, RemoteMessage remoteMessage) {
        Class<?> jobClass = PushJobIntentService.class;
        enqueueWork(context, jobClass, JOB_ID, getIntent(remoteMessage));
    }

    /**
     * Lets a caller name another service class while keeping the same intent layout and job id.
     */
    public static void enqueueWork(Context context, Class<?> jobClass, RemoteMessage remoteMessage) {
        enqueueWork(context, jobClass, JOB_ID, getIntent(remoteMessage));
    }

    private static Intent getIntent(RemoteMessage remoteMessage) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_REMOTE_MESSAGE, remoteMessage);

        return intent;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras!= null){
            // An intent without this extra yields null here, and proccessMessage then does
            // nothing.
            RemoteMessage remoteMessage = extras.getParcelable(EXTRA_REMOTE_MESSAGE);
            proccessMessage(remoteMessage);
        }
    }

    private void proccessMessage(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {
            Map<String, String> mapData = remoteMessage.getData();
            String message = mapData.get(PushParams.Alert);
            String cmdsTemplate = mapData.get(PushParams.Commands);

            CommandManager.Command command = JsonHelper.fromJson(cmdsTemplate, CommandManager.Command.class);

            // Without a command payload, fall back to an inbox update
            if(command == null) {
                // Command is an inner class, so a throwaway CommandManager instance is needed to
                // construct it.
                command = new CommandManager().new Command(CommandManager.CommandCodes.INBOX_UPDATE, new String[] {""});
            }

            // Every data key except "cmds", including "alert", is copied, and the extras map is
            // created on first use.
            for (Map.Entry<String, String> entry : mapData.entrySet()) {
                if(!entry.getKey().equals(PushParams.Commands)) {
                    if(command.getExtras() == null) {
                        command.setExtras(new HashMap<String, String>());
                    }
                    command.getExtras().put(entry.getKey(),entry.getValue());
                }
            }

            // Example: data {"alert":"Hi"} with no "cmds" gives INBOX_UPDATE with parameters
            // ["Hi"] and extras {"alert":"Hi"}. A missing alert leaves a single null parameter.
            if(command.getCode().equals(CommandManager.CommandCodes.SIMPLE_PLUSH) || command.getCode().equals(CommandManager.CommandCodes.INBOX_UPDATE)) {
                command.setParameters(new String[] {message});
            }

            onCommandReceived(getApplicationContext(), command);
        }
    }

    /**
     * Subclasses may override this hook; the default passes the command to
     * CommandManager.dispatchCommand.
     */
    protected void onCommandReceived(Context context, CommandManager.Command command) {
        CommandManager.dispatchCommand(context, command);
    }
}
