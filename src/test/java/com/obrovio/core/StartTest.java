package com.obrovio.core;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.InitDownloadManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.host.AppHost;

import org.apache.cordova.PluginManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        host.pointAt(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsToTheLoginPageWithEveryPluginAndTheDatabase() throws Exception {
        host.start();

        assertEquals(Global.getLoginUrl(), host.appView().getUrl());
        PluginManager plugins = host.appView().getPluginManager();
        for (String name : new String[]{"PGFieldServicesPlugin", "PGFleetPlugin", "PGGeofencePlugin", "PGGlobalPlugin",
                "PGLocationPlugin", "PGLoginPlugin", "PGMapsLocationPlugin", "PGMediaPlugin", "PGMessagingPlugin",
                "PGOCRPlugin", "PGPainterPlugin", "PGScannerPlugin", "PGSynchroPlugin", "PGTrackPlugin"}) {
            assertNotNull(name, plugins.getPlugin(name));
        }
        assertTrue(new java.io.File(com.obrovio.core.globals.Path.getDataBasePath(host.app)).exists());
        assertTrue(new java.io.File(Global.getLoginUrl().substring("file://".length())).exists());

        host.callAndGet("PGGlobalPlugin", "SetSessionValue", "[\"x\", \"42\"]");
        AppHost.Result r = host.callAndGet("PGGlobalPlugin", "GetSessionValue", "[\"x\"]");
        assertTrue(r.success);
        assertEquals("42", r.message);
    }

    @Test
    public void getLocaleStringsAnswersTheCorePagesTextsFromTheLanguageFile() throws Exception {
        host.start();

        AppHost.Result r = host.callAndGet("PGGlobalPlugin", "GetLocaleStrings", "[]");
        assertTrue(r.success);
        org.json.JSONObject texts = new org.json.JSONObject(r.message);
        assertEquals("Usuario", texts.getString("User"));
        assertEquals("Inicio de sesión", texts.getString("LoginTitle"));
    }

    @Test
    public void downloadsThePlatformsTheLanguagesAndTheClientsResourcesBeforeTheLogin() throws Exception {
        host.start();

        File french = new File(Path.getLanguageDir(), "2/language.xml");
        assertTrue(french.exists());
        assertTrue(new File(Path.getAddonsDir()).exists());
        assertTrue(new File(Global.getClientDir(), "2.xml").exists());
        assertArrayEquals(new String[]{"Español", "Français"}, LanguageManager.getLanguagesNames());
        // the next start's download asks only for what is newer than the dates it was answered
        assertTrue(french.delete());
        InitDownloadManager.getInstance(host.app).download();
        assertFalse(french.exists());
    }

    @Test
    public void anUnreachableBackendDoesNotStopTheStart() throws Exception {
        host.pointAt("http://127.0.0.1:9/services");
        host.start();

        assertEquals(Global.getLoginUrl(), host.appView().getUrl());
        assertFalse(new File(Path.getLanguageDir(), "2").exists());
    }
}
