package com.obrovio.core.threads;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.EntityManager;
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
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.server.Data;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", "[{\"components\":{\"textfield\":[{\"id\":\"txtUser\",\"value\":\"tecnico\"},"
                + "{\"id\":\"txtClient\",\"value\":\"DEMO\"}],\"password\":[{\"id\":\"txtPass\",\"value\":\"tecnico1\"}],"
                + "\"checkfield\":[{\"id\":\"chRemember\",\"value\":\"true\"}]}}]").success);
        // The device's storage answers the client's folder in any case (Global.loadEntitiesFromDisk names it as typed)
        Files.createSymbolicLink(new File(Path.getDataDir() + "DEMO").toPath(), new File(Global.getClientDir()).toPath());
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
        for (Map<String, String> row : Data.entity(server.data.client("DEMO"), "Cliente").rows)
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
}
