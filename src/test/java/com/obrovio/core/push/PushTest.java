package com.obrovio.core.push;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obrovio.core.activities.CoreActivity;
import com.obrovio.core.plugins.PGFieldServicesPluginTest;
import com.obrovio.host.AppHost;
import com.obrovio.host.PushHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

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
    public void aNewTokenIsRegisteredAtTheBackend() throws Exception {
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", PGFieldServicesPluginTest.LOGIN).success);

        PushHost.newToken(host.app, "token-de-prueba-1");

        Map<String, String> tokens = server.data.client("DEMO").pushTokens;
        assertTrue(tokens.toString(), tokens.containsValue("token-de-prueba-1"));
        assertEquals("token-de-prueba-1", PushManager.getToken(host.app));
    }
}
