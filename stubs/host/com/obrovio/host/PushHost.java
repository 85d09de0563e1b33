package com.obrovio.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Firebase's push service and the status bar, hosts that Robolectric lacks: a data message or a new
 * token reaches the service the app's manifest names for com.google.firebase.MESSAGING_EVENT, as the push service
 * delivers them on a device; the user taps the newest notification the app shows.
 */
public class PushHost {
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** A data message reaches the app (a JSON object of its data pairs; a value that is not a string goes as JSON);
     *  returns when the work the app enqueued for it has run. */
    public static void deliver(Context context, String jsonData) throws Exception {
        JSONObject json = new JSONObject(jsonData);
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, json.get(key).toString());
        }
        service(context).onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").setData(data).build());
        ShadowJobWorkScheduler.awaitWork(30000);
    }

    /** The push service gives the app a new token; returns when the work the app enqueued for it has run. */
    public static void newToken(Context context, String token) throws Exception {
        service(context).onNewToken(token);
        ShadowJobWorkScheduler.awaitWork(30000);
    }

    private static FirebaseMessagingService service(Context context) throws Exception {
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(MESSAGING_EVENT).setPackage(context.getPackageName()), 0);
        if (found.isEmpty()) throw new IllegalStateException("no service for " + MESSAGING_EVENT);
        Class<?> cls = Class.forName(found.get(0).serviceInfo.name);
        return Robolectric.buildService(cls.asSubclass(FirebaseMessagingService.class)).create().get();
    }

    /** The newest notification shown, or null. */
    public static Notification newestNotification(Context context) {
        StatusBarNotification newest = null;
        for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications())
            if (newest == null || n.getId() > newest.getId()) newest = n;
        return newest == null ? null : newest.getNotification();
    }

    /** Title and text of a notification. */
    public static String describe(Notification n) {
        return n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The user taps the newest notification: its content intent is sent. */
    public static Notification tapNewestNotification(Context context) throws PendingIntent.CanceledException {
        Notification n = newestNotification(context);
        if (n != null) n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }
}
