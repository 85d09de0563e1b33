package com.obrovio.core.plugins;

import android.app.AlertDialog;

import com.obrovio.core.globals.Global;

import com.obrovio.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PGMessagingPluginTest {
    private StubServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        host.pointAt(server.getUrl());
        host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in; when the app asks whether to change the user, the user answers OK */
    private void login(String user, String password) throws Exception {
        List<AppHost.Result> results = host.call("PGLoginPlugin", "checkLogin", AppHost.loginFields(user, password, "DEMO", true), 5000);
        for (int i = 0; results.stream().noneMatch(r -> r.callbackId != null) && i < 3000; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing())
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            results.addAll(host.retrieve());
            Thread.sleep(20);
        }
        assertTrue(results.toString(), results.stream().anyMatch(r -> r.callbackId != null && r.success));
    }

    @Test
    public void sentMessageReachesTheInboxAndItsBodyIsDownloaded() throws Exception {
        login("tecnico", "tecnico1");
        AppHost.Result sent = host.callAndGet("PGMessagingPlugin", "SendMessage",
                "[{\"to\":[\"supervisor\"],\"subject\":\"Hola\",\"body\":\"Cuerpo <b>1</b> & más\"}]");
        assertTrue(sent.message, sent.success);

        login("supervisor", "supervisor1");
        AppHost.Result inbox = host.callAndGet("PGMessagingPlugin", "DownloadMessages",
                "[{\"boxType\":0,\"page\":0,\"count\":10,\"isAsc\":false}]");
        JSONArray messages = new JSONArray(inbox.message);
        assertEquals(1, messages.length());
        assertEquals("Hola", messages.getJSONObject(0).getString("SUBJECT"));
        assertEquals("1/1/tecnico", messages.getJSONObject(0).getString("SOURCE"));
        assertEquals(1, new JSONObject(host.callAndGet("PGMessagingPlugin", "GetPendingMessagesCount", "[]").message).getInt("count"));

        String id = messages.getJSONObject(0).getString("ID_MESSAGE");
        AppHost.Result body = host.callAndGet("PGMessagingPlugin", "DownloadMessageBody", "[{\"messageId\":\"" + id + "\"}]");
        assertEquals("Cuerpo <b>1</b> & más", new JSONObject(body.message).getString("BODY"));
        assertEquals(0, new JSONObject(host.callAndGet("PGMessagingPlugin", "GetPendingMessagesCount", "[]").message).getInt("count"));
    }

    @Test
    public void sendAnswersTheCodesOwnErrorsForAMissingRecipientAndAnUnknownLogin() throws Exception {
        login("tecnico", "tecnico1");
        AppHost.Result none = host.callAndGet("PGMessagingPlugin", "SendMessage", "[{\"to\":[],\"subject\":\"Hola\",\"body\":\"x\"}]");
        assertFalse(none.success);
        assertEquals(100, new JSONArray(none.message).getJSONObject(0).getInt("errorCode"));

        AppHost.Result unknown = host.callAndGet("PGMessagingPlugin", "SendMessage",
                "[{\"to\":[\"nadie\",\"supervisor\"],\"subject\":\"Hola\",\"body\":\"x\"}]");
        JSONObject error = new JSONArray(unknown.message).getJSONObject(0);
        assertEquals(103, error.getInt("errorCode"));
        assertEquals("nadie", error.getJSONArray("userTo").getString(0));
        assertEquals(1, server.data.client("DEMO").messages.size());

        // Without the backend the send fails: the message waits in the outbox
        server.stop();
        AppHost.Result failed = host.callAndGet("PGMessagingPlugin", "SendMessage", "[{\"to\":[\"supervisor\"],\"subject\":\"Luego\",\"body\":\"y\"}]");
        assertEquals(105, new JSONArray(failed.message).getJSONObject(0).getInt("errorCode"));
        assertEquals("Luego", Global.getDatabaseManager().getOutboxMessages().get(0).getSubject());
    }
}
