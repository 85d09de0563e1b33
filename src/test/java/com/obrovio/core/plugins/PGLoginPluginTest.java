package com.obrovio.core.plugins;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.SystemTimeManager;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.worker.SystemTimeUpdateWorker;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.host.AppHost;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PGLoginPluginTest {
    private StubServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        SendDeviceInfoThread.stop();
        server = new StubServer().start();
        host.pointAt(server.getUrl());
        host.start();
    }

    @After
    public void tearDown() {
        SendDeviceInfoThread.stop();
        server.stop();
    }

    /** The login page's call: its fields as the page sends them. */
    private AppHost.Result checkLogin(String user, String password, String client) throws Exception {
        return host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.loginFields(user, password, client, true));
    }

    @Test
    public void logsInOnlineSavingTheUserAndSendingTheDeviceInfo() throws Exception {
        // Device info goes to the backend when sending is automatic (the user's choice in the settings)
        Global._Config.getSynchronization().setType(Synchronization.SyncronizationType.Automatic);

        AppHost.Result r = checkLogin("tecnico", "tecnico1", "DEMO");

        assertTrue(r.toString(), r.success);
        StubServer.Session session = server.sessions.get(Global._Token.getToken());
        assertEquals("tecnico", session.user.login);
        assertEquals(Global._DeviceId, session.device);
        assertEquals("tecnico", Global.getDatabaseManager().getCredentials().getLogin());
        boolean userSaved = false;
        for (UserContract u : Global.getDatabaseManager().getUserList()) userSaved |= "tecnico".equals(u.getLogin());
        assertTrue(userSaved);
        List<Map<String, String>> infos = server.data.client("DEMO").deviceInfos;
        long end = System.currentTimeMillis() + 30000;
        while (infos.stream().noneMatch(i -> Global._DeviceId.equals(i.get("IMEI"))) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(infos.toString(), infos.stream().anyMatch(i -> Global._DeviceId.equals(i.get("IMEI"))));
    }

    @Test
    public void badCredentialsOrAnEmptyFieldAnswerTheAppsMessage() throws Exception {
        AppHost.Result r = checkLogin("tecnico", "mala", "DEMO");
        assertFalse(r.success);
        assertEquals(LanguageManager.getText("IncorrectUserOrPassword"), r.message);
        assertTrue(server.sessions.isEmpty());

        r = checkLogin("tecnico", "", "DEMO");
        assertFalse(r.success);
        assertEquals("Hay campos vacíos", r.message);
    }

    @Test
    public void logsInOfflineWithTheSavedCredentials() throws Exception {
        assertTrue(checkLogin("tecnico", "tecnico1", "DEMO").success);
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        AppHost.Result r = checkLogin("tecnico", "tecnico1", "DEMO");
        assertTrue(r.toString(), r.success);
        assertEquals("tecnico", Global._Credentials.getLogin());

        r = checkLogin("tecnico", "otra", "DEMO");
        assertFalse(r.success);
        assertEquals(LanguageManager.getText("CredentialsDontMatch"), r.message);
    }

    /** The server's time, when the login can't fetch it, is left to the SystemTimeUpdate worker, which stores it once the backend answers */
    @Test
    public void aFailedFetchOfTheServerTimeIsRetriedByTheWorker() throws Exception {
        assertTrue(checkLogin("tecnico", "tecnico1", "DEMO").success);
        int port = server.getPort();
        server.stop();
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(checkLogin("tecnico", "tecnico1", "DEMO").success);

        List<WorkInfo> works = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("SystemTimeUpdate").get();
        for (long end = System.currentTimeMillis() + 10000; works.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50))
            works = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("SystemTimeUpdate").get();
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());

        // The backend is back: WorkManager runs the worker once the network is there
        server = new StubServer().start(port);
        SystemTimeManager.getInstance(host.app).reset();
        assertEquals(ListenableWorker.Result.success(), new SystemTimeUpdateWorker(host.app, AppHost.workerParameters(works.get(0))).doWork());
        assertTrue(PreferencesManager.getLongPreference(host.app, "timeDif", 0) > 0);
    }

    /** The server's time is kept against the time since boot: after a restart the device's clock serves until the next sync */
    @Test
    public void afterARestartTheDevicesClockServesUntilTheNextSync() throws Exception {
        assertTrue(checkLogin("tecnico", "tecnico1", "DEMO").success);
        // The login fetches the server's time on a thread of its own
        for (long end = System.currentTimeMillis() + 10000; PreferencesManager.getLongPreference(host.app, "timeDif", 0) == 0 && System.currentTimeMillis() < end; Thread.sleep(50));
        assertTrue(PreferencesManager.getLongPreference(host.app, "timeDif", 0) > 0);

        // The device restarts and runs for a day
        int bootCount = Settings.Global.getInt(host.app.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.BOOT_COUNT, bootCount + 1);
        ShadowSystemClock.advanceBy(Duration.ofDays(1));

        assertEquals(System.currentTimeMillis(), SystemTimeManager.getInstance(host.app).getSystemUtcDateInMillis(), 60000);
    }
}
