/*
 * Registers and removes the app's notification channels, with a create and a delete method per
 * channel kind. Each create method reads a localized name and description from string resources
 * and passes them, with a fixed id and importance, to NotificationUtil, which does nothing below
 * API 26. Messaging uses high importance, while tracking, recording and sync use low. The older
 * messaging id has only a delete method, so callers can remove that channel.
 */
package com.obrovio.core.util;

import android.app.NotificationManager;
import android.content.Context;

import com.obrovio.core.R;

public class NotificationHelper {

    /**
     * Differs from CHANNEL_ID_OLD_MESSAGING, so the two ids name separate channels and creating
     * this one leaves the old one in place until deleteOldMessagingNotificationChannel removes it.
     */
    public static final String CHANNEL_ID_MESSAGING = "Messaging_";

    public static final String CHANNEL_ID_OLD_MESSAGING = "Messaging";

    public static final String CHANNEL_ID_TRACKING = "Tracking";

    public static final String CHANNEL_ID_RECORDING = "Recording";

    public static final String CHANNEL_ID_SYNC = "Sync";

    public static void createMessagingNotificationChannel(Context context) {
        String name = context.getString(R.string.notification_channel_messaging_name);
        String description = context.getString(R.string.notification_channel_messaging_desc);

        // High importance lets messaging notifications make sound and appear as heads-up alerts;
        // once the channel is registered its importance cannot be changed from code.
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_HIGH, name, description, CHANNEL_ID_MESSAGING);
    }

    public static void deleteMessagingNotificationChannel(Context context) {
        NotificationUtil.deleteNotificationChannel(context, CHANNEL_ID_MESSAGING);
    }

    public static void createTrackingNotificationChannel(Context context) {
        String name = context.getString(R.string.notification_channel_tracking_name);
        String description = context.getString(R.string.notification_channel_tracking_desc);

        // Low importance shows the notification without sound, for ongoing background work.
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW, name, description, CHANNEL_ID_TRACKING);
    }

    public static void deleteTrackingNotificationChannel(Context context) {
        NotificationUtil.deleteNotificationChannel(context, CHANNEL_ID_TRACKING);
    }

    /**
     * The old messaging id is never created here, only deleted.
     */
    public static void deleteOldMessagingNotificationChannel(Context context) {
        NotificationUtil.deleteNotificationChannel(context, CHANNEL_ID_OLD_MESSAGING);
    }

    public static void createRecordingNotificationChannel(Context context) {
        String name = context.getString(R.string.notification_channel_recording_name);
        String description = context.getString(R.string.notification_channel_recording_desc);

        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW, name, description, CHANNEL_ID_RECORDING);
    }

    public static void deleteRecordingNotificationChannel(Context context) {
        NotificationUtil.deleteNotificationChannel(context, CHANNEL_ID_RECORDING);
    }

    public static void createSyncNotificationChannel(Context context) {
        String name = context.getString(R.string.notification_channel_sync_name);
        String description = context.getString(R.string.notification_channel_sync_desc);

        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW, name, description, CHANNEL_ID_SYNC);
    }

    public static void deleteSyncNotificationChannel(Context context) {
        NotificationUtil.deleteNotificationChannel(context, CHANNEL_ID_SYNC);
    }

}
