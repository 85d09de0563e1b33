package com.obrovio.core.activities.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obrovio.core.R;
import com.obrovio.core.managers.CommandManager;
import com.obrovio.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.Data;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingActivityTest {
    private StubServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        host.pointAt(server.getUrl());
        host.start();
        Data.Message m = new Data.Message();
        m.id = 7;
        m.source = "1/1/tecnico";
        m.destination = "1/1/supervisor";
        m.subject = "Revisión";
        m.body = "Pasa por el almacén";
        m.mimeType = "text/plain";
        m.timestamp = "2026-01-02T10:00:00.000";
        server.data.client("DEMO").messages.add(m);
        AppHost.Result login = host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.loginFields("supervisor", "supervisor1", "DEMO", true));
        assertTrue(login.message, login.success);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newMessageNotificationOpensTheInboxWhereTheMessageIsReadRepliedAndDeleted() throws Exception {
        // The inbox update command of a push shows the new-message notification, and the user taps it
        CommandManager.dispatchCommand(host.app, new CommandManager().new Command(CommandManager.CommandCodes.INBOX_UPDATE, new String[]{"Nuevo mensaje"}));
        List<Notification> notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Intent tapped = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();
        assertEquals(MessagingActivity.class.getName(), tapped.getComponent().getClassName());
        MessagingActivity messaging = Robolectric.buildActivity(MessagingActivity.class, tapped).setup().get();

        RecyclerView list = messaging.findViewById(R.id.recycler_inbox);
        waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getItemCount() >= 1
                && ((TextView) list.getChildAt(0).findViewById(R.id.text_subject)).getText().length() > 0);
        assertEquals("Revisión", ((TextView) list.getChildAt(0).findViewById(R.id.text_subject)).getText().toString());

        list.getChildAt(0).performClick();
        Activity detail = open(messaging, MessageDetailActivity.class);
        TextView body = detail.findViewById(R.id.text_body);
        waitFor(() -> "Pasa por el almacén".contentEquals(body.getText()));

        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_reply));
        Activity reply = open(detail, NewMessageActivity.class);
        EditText to = reply.findViewById(R.id.edit_to);
        waitFor(() -> to.getText().length() > 0);
        ((EditText) reply.findViewById(R.id.edit_body)).setText("Voy ahora");
        assertTrue(shadowOf(reply).clickMenuItem(R.id.action_send));
        waitFor(reply::isFinishing);
        Data.Message answer = server.data.client("DEMO").messages.get(1);
        assertEquals("1/1/tecnico", answer.destination);
        assertEquals("Voy ahora", answer.body);

        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertTrue(server.data.client("DEMO").messages.get(0).deletedByReceiver);
    }

    private static Activity open(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = AppHost.waitForStartedActivity(from, 10000);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
