package com.obrovio.core.threads;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obrovio.core.activities.CoreActivity;
import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.worker.SynchronizationWorker;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.host.AppHost;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PGSynchroPlugin SendData: the rows waiting to be sent go to the backend (SOAP a row a call, or a REST package) */
@RunWith(RobolectricTestRunner.class)
public class SendDataTest {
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

    /** Logs tecnico of DEMO in against a backend of that version, opens Clientes and saves two new clients and a change */
    private void openClientesWithRowsToSend(String platformVersion) throws Exception {
        server.data.platformVersion = platformVersion;
        host.start();
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.LOGIN).success);
        assertTrue(host.callAndGet("PGGlobalPlugin", "GoToApp", "[{\"alias\":\"clientes\"}]").success);
        host.retrieve();
        assertEquals(0, EntityManager.getDataPendingCount());

        // As SaveData stores the detalle screen's rows (insertEntity, INSERT, ready to send)
        save("Added", "", "C100", "Azulejos Sur", "954000100");
        save("Added", "", "C101", "Gres Levante", "963000101");
        save("Modified", "C001", "C001", "Cerámicas del Norte", "942999999");
        assertEquals(3, EntityManager.getDataPendingCount());
    }

    private void save(String state, String pk, String codigo, String nombre, String telefono) {
        EntityVersion entity = Global._Entity.clone();
        EntityRow row = new EntityRow("Cliente");
        row.addColumn("$PK", pk);
        row.addColumn("Codigo", codigo);
        row.addColumn("Nombre", nombre);
        row.addColumn("Telefono", telefono);
        entity.setXmlDataSerialized(new DataSerialized(new Entity("Cliente", new ArrayList<>(Arrays.asList(row)))));
        entity.setXmlRowState(new ArrayList<>(Arrays.asList(state)));
        Global.getDatabaseManager().insertEntity(entity, EntitiesConnector.ActionOperation.INSERT, true);
    }

    /** The stand-in's Cliente rows, Codigo to Telefono */
    private Map<String, String> telefonos() {
        Map<String, String> telefonos = new HashMap<>();
        for (Map<String, String> row : stubs.server.Data.entity(server.data.client("DEMO"), "Cliente").rows)
            telefonos.put(row.get("Codigo"), row.get("Telefono"));
        return telefonos;
    }

    private void assertSent() {
        Map<String, String> telefonos = telefonos();
        assertEquals(5, telefonos.size());
        assertEquals("954000100", telefonos.get("C100"));
        assertEquals("963000101", telefonos.get("C101"));
        assertEquals("942999999", telefonos.get("C001"));
        assertEquals(0, EntityManager.getDataPendingCount());
    }

    @Test
    public void sendDataUploadsThePendingRowsBySoapAndMarksThemSent() throws Exception {
        openClientesWithRowsToSend("1.14.5");

        AppHost.Result r = host.callAndGet("PGSynchroPlugin", "SendData", "[[\"Cliente\",\"Provincia\"]]");

        assertTrue(String.valueOf(r), r.success);
        assertSent();
    }

    @Test
    public void withSmartSynchroSendDataUploadsThePendingRowsAsAPackage() throws Exception {
        openClientesWithRowsToSend("1.14.5.16");
        Global._Config.setSmartSynchro(true);

        AppHost.Result r = host.callAndGet("PGSynchroPlugin", "SendData", "[]");

        assertTrue(String.valueOf(r), r.success);
        assertSent();
    }

    /**
     * As a device with background synchronisation: the next launch enqueues the worker and the worker sends on its
     * own. WorkManager holds its periodic work for the start of its flex window and its network constraint, which
     * Robolectric doesn't meet: the host runs the enqueued worker as WorkManager would (its class, id, doWork)
     */
    @Test
    public void theSynchronizationWorkerSendsThePendingRowsOnItsOwn() throws Exception {
        openClientesWithRowsToSend("1.14.5");
        Global._Config.getSynchronization().setType(Synchronization.SyncronizationType.Automatic);
        AppSettingsManager.getInstance(host.app).getSettings().setBackgroundSync(true);

        Robolectric.buildActivity(CoreActivity.class).setup();
        WorkInfo work = null;
        for (long end = System.currentTimeMillis() + 10000; work == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            List<WorkInfo> infos = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("sync").get();
            work = infos.isEmpty() ? null : infos.get(0);
        }
        assertTrue(work.getTags().contains(SynchronizationWorker.class.getName()));
        assertEquals(ListenableWorker.Result.success(), new SynchronizationWorker(host.app, AppHost.workerParameters(work)).doWork());

        for (long end = System.currentTimeMillis() + 30000; EntityManager.getDataPendingCount() > 0 && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSent();
    }

    /** Another user logs in: the user answers OK to the change of user and to sending first what tecnico left */
    @Test
    public void aUserChangeAtLoginFirstSendsWhatThePreviousUserLeft() throws Exception {
        openClientesWithRowsToSend("1.14.5");

        List<AppHost.Result> results = host.call("PGLoginPlugin", "checkLogin", AppHost.loginFields("supervisor", "supervisor1", "DEMO", true), 0);
        Set<AlertDialog> answered = new HashSet<>();
        for (long end = System.currentTimeMillis() + 60000; results.stream().noneMatch(r -> r.callbackId != null) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) && answered.add(dialog))
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            results.addAll(host.retrieve());
        }

        assertEquals(2, answered.size());
        assertTrue(results.toString(), results.stream().anyMatch(r -> r.callbackId != null && r.success));
        assertSent();
    }

    @Test
    public void withTheBackendDownSendDataAnswersAConnectionErrorAndTheRowsStayPending() throws Exception {
        openClientesWithRowsToSend("1.14.5");
        server.stop();

        AppHost.Result down = host.callAndGet("PGSynchroPlugin", "SendData", "[\"Cliente\"]");
        AppHost.Result unknown = host.callAndGet("PGSynchroPlugin", "SendData", "[\"NoExiste\"]");

        assertFalse(down.success);
        assertTrue(down.message, down.message.contains("\"errorCode\":102"));
        assertEquals(3, EntityManager.getDataPendingCount());
        assertFalse(unknown.success);
        assertTrue(unknown.message, unknown.message.contains("\"errorCode\":101"));
    }

    /** One save holding a changed client and then a new one: the new one is stored and sent too */
    @Test
    public void aNewRowSavedAfterAChangedOneInTheSameBatchIsSentToo() throws Exception {
        openClientesWithRowsToSend("1.14.5");
        EntityVersion entity = Global._Entity.clone();
        ArrayList<EntityRow> rows = new ArrayList<>();
        for (String[] c : new String[][]{{"C002", "C002", "Azulejos Levante", "963999999"}, {"", "C102", "Baños Mediterráneo", "965000102"}}) {
            EntityRow row = new EntityRow("Cliente");
            row.addColumn("$PK", c[0]);
            row.addColumn("Codigo", c[1]);
            row.addColumn("Nombre", c[2]);
            row.addColumn("Telefono", c[3]);
            rows.add(row);
        }
        entity.setXmlDataSerialized(new DataSerialized(new Entity("Cliente", rows)));
        entity.setXmlRowState(new ArrayList<>(Arrays.asList("Modified", "Added")));
        Global.getDatabaseManager().insertEntity(entity, EntitiesConnector.ActionOperation.INSERT, true);
        assertEquals(5, EntityManager.getDataPendingCount());

        assertTrue(host.callAndGet("PGSynchroPlugin", "SendData", "[[\"Cliente\",\"Provincia\"]]").success);
        assertEquals("963999999", telefonos().get("C002"));
        assertEquals("965000102", telefonos().get("C102"));
    }

    /** A screen's listener on the send: it runs its step when told that the send starts or that a package moves on */
    private static class Listener implements SynchroThread.OnSendDataListener {
        private final Runnable onStart, onProgress;

        Listener(Runnable onStart, Runnable onProgress) {
            this.onStart = onStart;
            this.onProgress = onProgress;
        }

        public void onStartSend() { onStart.run(); }
        public void onStopSend() {}
        public void onSendData() {}
        public void onDataProgress(int idPackage, int total) { onProgress.run(); }
    }

    /** A client changed again while its package is on its way: the change stays pending and goes with the next send */
    @Test
    public void aClientChangedWhileItsPackageIsSentStaysPendingAndGoesNext() throws Exception {
        openClientesWithRowsToSend("1.14.5.16");
        Global._Config.setSmartSynchro(true);
        SynchroThread thread = new SynchroThread(host.app);
        boolean[] changed = {false};
        thread.addOnSendDataListener(new Listener(() -> {}, () -> {
            if (!changed[0]) {
                changed[0] = true;
                save("Modified", "C001", "C001", "Cerámicas del Norte", "942111111");
            }
        }));

        thread.syncSend(null);
        assertTrue(changed[0]);
        assertEquals(1, EntityManager.getDataPendingCount());

        thread.syncSend(null);
        assertEquals("942111111", telefonos().get("C001"));
        assertEquals(0, EntityManager.getDataPendingCount());
    }

    /** A screen starts listening just as the send tells its listeners that it starts: the send goes on */
    @Test
    public void aListenerAddedAsTheSendStartsLetsTheSendGoOn() throws Exception {
        openClientesWithRowsToSend("1.14.5");
        SynchroThread thread = new SynchroThread(host.app);
        Listener screen = new Listener(() -> {}, () -> {});
        thread.addOnSendDataListener(new Listener(() -> thread.addOnSendDataListener(screen), () -> {}));

        thread.syncSend(null);
        assertSent();
    }
}
