/*
 * Posts status-bar notifications for notices and for data-send progress. Notices either broadcast
 * to NotificationClickReceiver or open the messaging screen or the app's launch activity. Their
 * ids come from getNoticeNotificationId unless the caller passes one. Progress is driven by one
 * static listener registered with SynchroManager; its send callbacks create, update and cancel a
 * notification under the fixed id SEND_DATA_NOTIFICATION_ID. SynchroManager.start creates its
 * thread before calling setupSynchroThreadProgressNotification, which matters because registration
 * is skipped when no thread exists.
 */
package com.obrovio.core.managers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obrovio.core.R;
import com.obrovio.core.activities.messaging.MessagingActivity;
import com.obrovio.core.receiver.NotificationClickReceiver;
import com.obrovio.core.threads.SynchroThread;

import java.util.Arrays;
import java.util.Comparator;

/**
 * <p>Esta clase administra todas las notificaciones de la barra de estado.</p>
 */

public class StatusBarNotificationManager {

    /**
     * Fixed id reserved for notices.
     */
    public static final int NOTICE_NOTIFICATION_ID = 1;
    /**
     * Fixed id shared by every progress notification, so creating, updating and cancelling all
     * address the same entry.
     */
    public static final int SEND_DATA_NOTIFICATION_ID = 102;

    /**
     * Next notice id on devices below Android 6.0, where active notifications cannot be queried;
     * it only grows for the life of the process.
     */
    private static int mNextNotificationId = 1000;
    /**
     * Single shared listener; null means no progress listener is registered.
     */
    private static OnSendDataListenerImpl mOnSendDataListener;

    public static void showNoticeNotification(Context context, String title, String message) {
        // A notice id of 0 means the id is chosen automatically.
        showNoticeNotification(context, title, message, 0);
    }

    public static void showNoticeNotification(Context context, String title, String message, int noticeId) {

        // A null or empty message posts nothing and only logs a warning.
        if (message != null && message.length() > 0) {

            Intent intent = new Intent(context, NotificationClickReceiver.class);
            // Same request code and intent every time, so all notices share one PendingIntent,
            // which FLAG_UPDATE_CURRENT reuses.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // On Android 8.0 and later a notification appears only if a channel with this id has
            // been created.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "Messaging_")
                            .setSmallIcon(R.drawable.ic_stat_notify_new_message)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setTicker(message)
                            .setContentIntent(pendingIntent)
                            .setVibrate(new long[]{0L, 500L})
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setLights(Color.argb(1, 0, 0, 255), 500, 500)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setColor(context.getResources().getColor(R.color.notification_new_message));

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // A caller-chosen id replaces any notice already shown under it, while 0 picks an id
            // one above the highest active one.
            int noticeID = noticeId == 0 ? getNoticeNotificationId(context) : noticeId;
            notificationManager.notify(noticeID, mBuilder.build());

        } else {
            AMPLogManager.warn("[Notificaciones] El mensaje de la notificación está vacío.");
        }
    }

    public static void showNotificationOpenMessaging(Context context, String message) {

        if (message != null && message.length() > 0) {

            Uri soundUri;
            Intent intent;
            PendingIntent pendingIntent;
            NotificationCompat.Builder mBuilder;
            NotificationManagerCompat notificationManager;

            intent = new Intent(context, MessagingActivity.class);
            intent.putExtra("synchro", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for this intent and makes a
            // new one, so only the newest messaging notification keeps a working tap action.
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder = new NotificationCompat.Builder(context, "Messaging_")
                    .setSmallIcon(R.drawable.ic_stat_notify_new_message)
                    .setContentTitle(LanguageManager.getText("NewMessagesTitle"))
                    .setContentText(message)
                    .setTicker(message)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{0L, 500L})
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setLights(Color.argb(1, 0, 0, 255), 500, 2000)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setColor(context.getResources().getColor(R.color.notification_new_message));

            notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(getNoticeNotificationId(context), mBuilder.build());
        } else {
            AMPLogManager.warn("[Notificaciones] El mensaje de la notificación está vacío.");
        }
    }


    public static void showNotificationOpenMain(Context context, String message) {

        if (message != null && message.length() > 0) {

            Uri soundUri;
            Intent intent;
            PendingIntent pendingIntent;
            NotificationCompat.Builder mBuilder;
            NotificationManagerCompat notificationManager;

            // Returns null when the package declares no launcher activity, so the app needs one
            // for this method to work.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity to the
            // front instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder = new NotificationCompat.Builder(context, "Messaging_")
                    .setSmallIcon(R.drawable.ic_stat_notify_new_message)
                    .setContentTitle(LanguageManager.getText("NewMessagesTitle"))
                    .setContentText(message)
                    .setTicker(message)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{0L, 500L})
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setLights(Color.argb(1, 0, 0, 255), 500, 500)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setColor(context.getResources().getColor(R.color.notification_new_message));

            notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(getNoticeNotificationId(context), mBuilder.build());
        } else {
            AMPLogManager.warn("[Notificaciones] El mensaje de la notificación está vacío.");
        }
    }

    /**
     * Esta función muestra el progreso de sincronización en la barra de estado.
     *
     * @param context Contexto
     */

    public static void setupSynchroThreadProgressNotification(Context context) {
        // Registers only once; a second call keeps the first listener and the context it captured.
        if (mOnSendDataListener == null) {
            mOnSendDataListener = new OnSendDataListenerImpl(context);
            // SynchroManager ignores the listener when it has no thread, so this must run after
            // the thread exists.
            SynchroManager.addOnSendDataListener(mOnSendDataListener);
        }
    }

    public static void removeSynchroThreadProgressNotification(Context context) {
        // Unregister first so no callback reaches the listener after the notification is
        // cancelled. Clearing the field afterwards lets the next setup register a new listener.
        SynchroManager.removeOnSendDataListener(mOnSendDataListener);
        cancelSynchroThreadNotification(context);
        mOnSendDataListener = null;
    }

    private static void cancelSynchroThreadNotification(Context context) {
        NotificationManagerCompat notificationManager;

        notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(SEND_DATA_NOTIFICATION_ID);
    }

    /**
     * On Android 6.0 and later this returns one above the highest active notification id of the
     * app. Example: active ids 1, 102 and 1005 give 1006, while only 1 and 102 give 103, which can
     * be below 1000. With none active it is 1000.
     */
    private static int getNoticeNotificationId(Context context) {

        int noticeId;

        // ANDROID 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            StatusBarNotification[] notifications;
            NotificationManager notificationManager;

            notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            notifications = notificationManager.getActiveNotifications();
            if (notifications.length > 0) {
                // Ascending by id, so the last one holds the highest id
                Arrays.sort(notifications, new Comparator<StatusBarNotification>() {
                    @Override
                    public int compare(final StatusBarNotification first, final StatusBarNotification second) {
                        return Integer.compare(first.getId(), second.getId());
                    }
                });

                noticeId = notifications[notifications.length - 1].getId() + 1;

            } else {
                noticeId = 1000;
            }
        }

        // OTHER VERSIONS
        else {
            // Post-increment hands out 1000, 1001, 1002 and so on.
            noticeId = mNextNotificationId++;
        }

        return noticeId;
    }

    /**
     * Esta clase implementa la interfaz para las notificaciones de progreso de sincronización.
     */

    private static class OnSendDataListenerImpl implements SynchroThread.OnSendDataListener {

        /**
         * -1 until onStartSend takes the pending count at the start of a send.
         */
        private int totalPendingCount;
        private Context context;
        private NotificationCompat.Builder builder;
        private NotificationManagerCompat notificationManager;

        public OnSendDataListenerImpl(Context context) {

            this.totalPendingCount = -1;
            this.context = context;
        }

        @Override
        public void onSendData() {
            updateDataPendingProgress(EntityManager.getDataPendingCount());
        }

        @Override
        public void onDataProgress(final int sent, final int total) {
            // Remaining work is taken as the current pending count minus the records already sent.
            updateDataPendingProgress(EntityManager.getDataPendingCount() - sent);
        }

        @Override
        public void onStartSend() {
            // The notification is built before the total is read, so update callbacks find builder
            // and notificationManager set.
            createNotification(this.context);
            this.totalPendingCount = EntityManager.getDataPendingCount();
        }

        @Override
        public void onStopSend() {
            releaseNotification();
        }

        private void createNotification(Context context) {
            Intent intent = new Intent(context, NotificationClickReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Determinate bar out of 100, starting at 0, on the "Sync" channel.
            this.builder = new NotificationCompat.Builder(context, "Sync")
                    .setSmallIcon(R.drawable.ic_stat_notify_sync)
                    .setContentTitle(LanguageManager.getText("PendingDataSendTilte"))
                    .setContentText(LanguageManager.getText("PendingDataProgress"))
                    .setProgress(100, 0, false)
                    .setContentIntent(pendingIntent)
                    .setColor(context.getResources().getColor(R.color.notification_sync));

            this.notificationManager = NotificationManagerCompat.from(context);
            this.notificationManager.notify(SEND_DATA_NOTIFICATION_ID, builder.build());
        }

        private void releaseNotification() {

            // The null check lets onStopSend run before any onStartSend, or twice, without
            // failing.
            if (notificationManager != null) {
                notificationManager.cancel(SEND_DATA_NOTIFICATION_ID);
            }

            this.builder = null;
            this.notificationManager = null;
        }

        /**
         * Needs createNotification to have run, since builder and notificationManager are set only
         * there.
         */
        private void updateDataPendingProgress(final int dataPendingCount) {

            int progress;
            // Progress is the share already sent, using integer division: total 40 and 10 pending
            // gives 30 * 100 / 40 = 75, and total 3 with 2 pending gives 33.
            progress = (this.totalPendingCount - dataPendingCount);

            // A total of 0 shows 100 rather than dividing by zero.
            progress = this.totalPendingCount != 0 ? progress * 100 / this.totalPendingCount : 100;

            this.builder.setProgress(100, progress, false);
            this.notificationManager.notify(SEND_DATA_NOTIFICATION_ID, this.builder.build());
        }
    }

}
