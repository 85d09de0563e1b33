/*
 * Handles a notification click by bringing the app to the foreground, reusing an existing task
 * when there is one.
 */
package com.obrovio.core.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        if (tasks.size() > 0) {
            tasks.get(0).moveToFront();
        } else {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Starting an activity from a receiver context requires the new-task flag.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
