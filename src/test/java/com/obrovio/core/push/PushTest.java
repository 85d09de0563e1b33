package com.obrovio.core.push;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obrovio.core.activities.CoreActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.host.AppHost;
import com.obrovio.host.PushHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.server.Data;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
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

    @Test
    public void aNoticeShowsANotificationWhoseTapBringsTheAppBackAndThePageGetsIt() throws Exception {
        PushHost.deliver(host.app, "{\"cmds\":{\"code\":\"0\"},\"alert\":\"Revisión de la caldera a las 9\"}");

        Notification n = PushHost.newestNotification(host.app);
        assertNotNull(n);
        assertEquals("Revisión de la caldera a las 9", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        PushHost.tapNewestNotification(host.app);
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CoreActivity.class.getName(), started.getComponent().getClassName());

        host.callAndGet("PGMessagingPlugin", "DispatchPushCommands", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) host.appView().getView()).getLastLoadedUrl();
        assertTrue(url, url.contains("pushReceived") && url.contains("Revisión de la caldera a las 9"));
    }

    @Test
    public void anEntitySyncDownloadsTheEntitysNewRowsWithTheAppOpen() throws Exception {
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.LOGIN).success);
        assertTrue(host.callAndGet("PGGlobalPlugin", "GoToApp", "[{\"alias\":\"clientes\"}]").success);
        host.retrieve();
        Map<String, String> row = new HashMap<>();
        row.put("Codigo", "C200");
        row.put("Nombre", "Baños del Sur");
        row.put("FechaHora", LocalDateTime.now(ZoneOffset.UTC).toString());
        Data.entity(server.data.client("DEMO"), "Cliente").rows.add(row);

        PushHost.deliver(host.app, "{\"cmds\":{\"code\":\"1\",\"parameters\":[\"601\"]}}");

        HashMap<String, String>[] rows = null;
        for (long end = System.currentTimeMillis() + 10000; (rows == null || rows.length == 0) && System.currentTimeMillis() < end; Thread.sleep(50))
            rows = Global.getDatabaseManager().getData("Cliente", new String[]{"Nombre"}, new HashMap<>(Collections.singletonMap("Codigo", "C200")));
        assertEquals("Baños del Sur", rows[0].get("Nombre"));
    }

    @Test
    public void aLogRequestSendsTheNamedLogFileToTheBackend() throws Exception {
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.LOGIN).success);
        String name = AMPLogManager.getLogFileNames()[0];

        PushHost.deliver(host.app, "{\"cmds\":{\"code\":\"100\",\"parameters\":[\"" + name + "\"]}}");

        assertEquals(1, server.data.logFiles.size());
        assertEquals(name, server.data.logFiles.get(0).get("NAME"));
    }

    @Test
    public void aNewTokenIsRegisteredAtTheBackend() throws Exception {
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.LOGIN).success);

        PushHost.newToken(host.app, "token-de-prueba-1");

        Map<String, String> tokens = server.data.client("DEMO").pushTokens;
        assertTrue(tokens.toString(), tokens.containsValue("token-de-prueba-1"));
        assertEquals("token-de-prueba-1", PushManager.getToken(host.app));
    }
}
