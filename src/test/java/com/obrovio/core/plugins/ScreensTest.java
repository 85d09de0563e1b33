package com.obrovio.core.plugins;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of PGGlobalPlugin that an application's screens call: the application Clientes of tecnico (DEMO) open */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private StubServer server;
    private final AppHost host = new AppHost();
    private String appDir;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        host.pointAt(server.getUrl());
        host.start();
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.LOGIN).success);
        assertTrue(call("GoToApp", "{\"alias\":\"clientes\"}").success);
        appDir = Path.getApplicationDir("10");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AppHost.Result call(String action, String... args) throws Exception {
        JSONArray json = new JSONArray();
        for (String arg : args)
            json.put(arg);
        AppHost.Result r = host.callAndGet("PGGlobalPlugin", action, json.toString());
        host.retrieve();
        return r;
    }

    private static String screen(String id, String components) {
        return "{\"id\":\"" + id + "\",\"components\":{" + components + "}}";
    }

    private static String detalle(String codigo, String nombre, String telefono) {
        return screen("detalle", "\"textfield\":[{\"id\":\"txtCodigo\",\"value\":\"" + codigo + "\"},{\"id\":\"txtNombre\",\"value\":\"" + nombre
                + "\"},{\"id\":\"txtTelefono\",\"value\":\"" + telefono + "\"}]");
    }

    @Test
    public void goToLoadsTheScreenAndGoBackReturnsWhileAScreenThatDoesNotExistIsNotFound() throws Exception {
        String main = ("file://" + appDir + "main.html").toLowerCase();
        String detalle = ("file://" + appDir + "detalle.html").toLowerCase();
        // A plugin listening for goToScreen: the media plugin hides its recording notification
        host.appView().getPluginManager().getPlugin("PGMediaPlugin");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1000, new NotificationCompat.Builder(host.app, "test").setSmallIcon(android.R.drawable.ic_media_play).build());

        assertTrue(call("GoTo", appDir + "detalle.html").success);
        assertEquals(detalle, host.appView().getUrl());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(call("PageLoaded").success);

        AppHost.Result missing = call("GoTo", appDir + "noexiste.html");
        assertFalse(missing.success);
        assertTrue(missing.message, missing.message.startsWith(com.obrovio.core.managers.LanguageManager.getText("ScreenNotFound") + ":"));

        assertTrue(call("GoBack").success);
        assertEquals(main, host.appView().getUrl());
        assertEquals(main, Global._PagesStack.peek());

        assertTrue(call("GoToAppList").success);
        assertEquals(Global.getAppListUrl().toLowerCase(), host.appView().getUrl());
        assertTrue(call("GoToLogin").success);
        assertEquals(Global.getLoginUrl().toLowerCase(), host.appView().getUrl());
        assertTrue(call("Exit").success);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void loadFieldsFillsTheListAndSaveDataStoresANewRowThatLoadEntityReadsBack() throws Exception {
        AppHost.Result list = call("LoadFields_", screen("main", "\"listfield\":[{\"id\":\"lstClientes\"}]"));
        assertTrue(String.valueOf(list), list.success);
        JSONArray items = new JSONObject(list.message).getJSONObject("components").getJSONArray("listfield").getJSONObject(0).getJSONArray("items");
        assertEquals(3, items.length());
        assertTrue(items.toString(), items.toString().contains("\"Nombre\":\"Cerámicas del Norte\""));

        // Nombre is required
        assertTrue(call("SetData_", detalle("C010", "", "900000010")).success);
        AppHost.Result refused = call("SaveData", "", "false");
        assertFalse(refused.success);
        assertEquals(com.obrovio.core.managers.LanguageManager.getText("IncompleteRequiredFields"), refused.message);

        assertTrue(call("SetData_", detalle("C010", "Gres Galicia", "900000010")).success);
        // replaceData true: the row is ready to send
        AppHost.Result saved = call("SaveData", "", "true");
        assertTrue(String.valueOf(saved), saved.success);
        HashMap<String, String>[] rows = Global.getDatabaseManager().getData("Cliente", new String[]{"Codigo", "Nombre"}, new HashMap<>(Collections.singletonMap("Codigo", "C010")));
        assertEquals(1, rows.length);
        assertEquals("Gres Galicia", rows[0].get("Nombre"));
        assertFalse(Global._Entity.getXmlDataSerialized().getEntity().getRowAt(0).getColumnValue("$HDN_DateTime").isEmpty());
        assertEquals("1", call("GetPendingData").message);

        assertTrue(call("LoadEntity").success);
        AppHost.Result fields = call("LoadFields_", detalle("", "", ""));
        assertTrue(fields.message, fields.message.contains("Gres Galicia"));

        assertTrue(call("CleanData").success);
        assertNull(Global._Entity.getXmlDataSerialized());
    }

    @Test
    public void loadEntityOnARowOpenedFromTheListReadsTheSavedValuesBackOverAnUnsavedEdit() throws Exception {
        JSONObject row = new JSONObject(call("LoadFields_", screen("main", "\"listfield\":[{\"id\":\"lstClientes\"}]")).message)
                .getJSONObject("components").getJSONArray("listfield").getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertTrue(call("GoTo", appDir + "detalle.html").success);
        // The page fills its hidden control hdnPK (set on $PK) with the key of the row opened
        assertTrue(call("SetData_", screen("detalle", "\"textfield\":[{\"id\":\"hdnPK\",\"value\":\"" + row.getString("$PK") + "\"},{\"id\":\"txtCodigo\",\"value\":\""
                + row.getString("Codigo") + "\"},{\"id\":\"txtNombre\",\"value\":\"Sin guardar\"}]")).success);

        assertTrue(call("LoadEntity").success);
        String fields = call("LoadFields_", detalle("", "", "")).message;
        assertTrue(fields, fields.contains("\"value\":\"" + row.getString("Nombre") + "\""));
        assertFalse(fields, fields.contains("Sin guardar"));
    }

    @Test
    public void selectionChangeFillsTheComboOfTheRelatedEntity() throws Exception {
        // cmbCliente (Cliente: Provincia, Nombre) -> cmbProvincia (Provincia: Codigo, Nombre) by the relation Cliente.Provincia -> Provincia.Codigo
        AppHost.Result r = call("SelectionChange", screen("detalle", "\"combofield\":[{\"id\":\"cmbCliente\",\"selected\":\"0\",\"items\":[{\"name\":\"Azulejos Levante\",\"value\":\"46\"}]},"
                + "{\"id\":\"cmbProvincia\",\"selected\":\"\",\"items\":[]}]"), "cmbCliente");

        assertTrue(String.valueOf(r), r.success);
        JSONArray items = new JSONObject(r.message).getJSONObject("components").getJSONArray("combofield").getJSONObject(1).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("Valencia", items.getJSONObject(0).getString("name"));
        assertEquals("46", items.getJSONObject(0).getString("value"));
    }

    @Test
    public void getDataEntityDownloadsAndReturnsTheRowsMatchingTheFilter() throws Exception {
        AppHost.Result r = call("GetDataEntity", "Cliente", "{\"filter\":{\"filters\":{\"Filter\":[{\"Campo\":\"Provincia\",\"Valor\":\"46\",\"operador\":\"Igual\"}]}}}", "true", "", "true");

        assertTrue(String.valueOf(r), r.success);
        assertTrue(r.message, r.message.contains("Azulejos Levante"));
        assertFalse(r.message, r.message.contains("Cerámicas del Norte"));
    }

    @Test
    public void aSessionValueSetIsReadBackAndASystemVariableIsNotOverwritten() throws Exception {
        assertTrue(call("SetSessionValue", "cliente", "C002").success);
        assertEquals("C002", call("GetSessionValue", "cliente").message);
        assertEquals("C002", call("GetSessionObject", "cliente").message);

        assertTrue(call("SetSessionValue", "$_Login", "otro").success);
        assertEquals("tecnico", call("GetSessionValue", "$_Login").message);
        assertEquals("Ana", call("GetSessionValue", "$_UserName").message);
    }
}
