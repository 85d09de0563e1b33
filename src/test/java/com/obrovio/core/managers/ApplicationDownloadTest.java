package com.obrovio.core.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.activities.Common;
import com.obrovio.core.activities.DownloadApplicationsActivity;
import com.obrovio.core.adapters.DownloadAdapter;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login downloads the user's applications (ApplicationDownloadManager) with the progress screen; GoToApp opens one. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationDownloadTest {
    private StubServer server;
    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        host.pointAt(server.getUrl());
        host.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().equals(Common.Actions.ACTION_CLOSE) ? "close"
                        : intent.getLongExtra(Common.Extras.EXTRA_APP_ID, 0) + ":" + intent.getIntExtra(Common.Extras.EXTRA_PROGRESS, 0));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter(Common.Actions.ACTION_UPDATE_ITEM));
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter(Common.Actions.ACTION_CLOSE));
    }

    /** As a new process: no database manager (on an earlier test's files) nor download manager left by an earlier start */
    @After
    public void tearDown() {
        server.stop();
    }

    /** tecnico of DEMO: the applications Clientes (10) and Visitas (11) */
    private AppHost.Result login() throws Exception {
        return host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.LOGIN);
    }

    @Test
    public void loginDownloadsTheApplicationsWithScreensAndDataAndGoToAppOpensOne() throws Exception {
        assertTrue(login().success);
        host.retrieve();

        Intent progress = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DownloadApplicationsActivity.class.getName(), progress.getComponent().getClassName());
        // the screen comes up after the downloads ended (and their ACTION_CLOSE): it closes by itself
        DownloadApplicationsActivity screen = Robolectric.buildActivity(DownloadApplicationsActivity.class, progress).setup().get();
        assertTrue(screen.isFinishing());
        DownloadAdapter items = (DownloadAdapter) screen.getListAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Clientes", items.getItem(0).getTitle());
        assertEquals("Visitas", items.getItem(1).getTitle());
        assertTrue(broadcasts.toString(), broadcasts.contains("10:100") && broadcasts.contains("11:100"));
        assertEquals("close", broadcasts.get(broadcasts.size() - 1));

        String appDir = Path.getApplicationDir("10");
        assertTrue(new String(Files.readAllBytes(new File(appDir, "main.html").toPath())).contains("lstClientes"));
        assertTrue(new File(appDir, "detalle.html").exists());
        assertTrue(new String(Files.readAllBytes(new File(Global.getClientDir(), "apps.xml").toPath())).contains("<Alias>clientes</Alias>"));
        HashMap<String, String>[] clientes = Global.getDatabaseManager().getData("Cliente", new String[]{"Codigo", "Nombre", "Provincia"}, null);
        assertEquals(3, clientes.length);
        assertEquals(3, Global.getDatabaseManager().getData("Provincia", new String[]{"Codigo", "Nombre"}, null).length);

        AppHost.Result open = host.callAndGet("PGGlobalPlugin", "GoToApp", "[{\"alias\":\"clientes\"}]");
        host.retrieve();
        assertTrue(String.valueOf(open), open.success);
        assertEquals(10, Global._App.getIdApplication().getLong());
        assertEquals("Cliente", Global._Entity.getName());
        assertEquals(("file://" + appDir + "main.html").toLowerCase(), host.appView().getUrl());
    }

    @Test
    public void goToAppOfAnUnknownAliasAnswersItsError() throws Exception {
        assertTrue(login().success);

        AppHost.Result r = host.callAndGet("PGGlobalPlugin", "GoToApp", "[{\"alias\":\"noexiste\"}]");

        assertFalse(r.success);
        assertEquals("Application alias not found", r.message);
    }
}
