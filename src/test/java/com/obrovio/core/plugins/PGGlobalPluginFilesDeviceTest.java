package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.plugins.global.BrowserActivity;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PGGlobalPlugin's jobs on files, resources, the device and logs, called as the HTML screens call them. */
@RunWith(RobolectricTestRunner.class)
public class PGGlobalPluginFilesDeviceTest {
    static final byte[] PDF = "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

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

    private AppHost.Result global(String action, String args) throws Exception {
        return host.callAndGet("PGGlobalPlugin", action, args);
    }

    private static String arg(JSONObject o) {
        return new JSONArray().put(o.toString()).toString();
    }

    @Test
    public void base64BecomesAFileAndTheFileBase64Again() throws Exception {
        String base64 = Base64.getEncoder().encodeToString(PDF);
        AppHost.Result r = global("GetFileFromBase64", arg(new JSONObject().put("data", "data:application/pdf;base64," + base64)));
        assertTrue(r.toString(), r.success);
        String path = new JSONObject(r.message).getString("path");
        assertTrue(path, path.startsWith(Path.getTemporaryDir()) && path.endsWith(".pdf"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(path).toPath()));

        r = global("GetBase64FromFile", arg(new JSONObject().put("path", path)));
        assertTrue(r.toString(), r.success);
        assertEquals(base64, new JSONObject(r.message).getString("data"));
        assertEquals("application/pdf", new JSONObject(r.message).getString("mimeType"));

        // The file opens in the device's viewer through the FileProvider
        r = global("OpenPDF", arg(new JSONObject().put("path", "file://" + path)));
        assertTrue(r.toString(), r.success);
        Intent view = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.obrovio.porcelanosa.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void aMissingFileAnswersFileNotFound() throws Exception {
        String missing = Path.getTemporaryDir() + "missing.pdf";
        for (String action : new String[]{"GetBase64FromFile", "OpenPDF"}) {
            AppHost.Result r = global(action, arg(new JSONObject().put("path", missing)));
            assertFalse(r.toString(), r.success);
            assertEquals(action, 104, new JSONObject(r.message).getInt("errorCode"));
        }
    }

    @Test
    public void getResourceFindsAFileOfTheClientFolderOnly() throws Exception {
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.LOGIN).success);
        File pdf = new File(Global.getClientDir(), "manual.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), new byte[3000]);

        AppHost.Result r = global("GetResource", arg(new JSONObject().put("type", 1).put("name", "manual.pdf")));
        assertTrue(r.toString(), r.success);
        assertEquals(pdf.getPath(), new JSONObject(r.message).getString("path"));
        assertEquals(3, new JSONObject(r.message).getLong("size")); // KB, rounded

        // Not there, outside the folder, or a type it does not know
        assertEquals(103, errorCode(global("GetResource", arg(new JSONObject().put("type", 1).put("name", "none.pdf")))));
        assertEquals(103, errorCode(global("GetResource", arg(new JSONObject().put("type", 1).put("name", "../lib/profile.js")))));
        assertEquals(102, errorCode(global("GetResource", arg(new JSONObject().put("type", 4).put("name", "manual.pdf")))));
    }

    private static int errorCode(AppHost.Result r) throws Exception {
        assertFalse(r.toString(), r.success);
        return new JSONObject(r.message).getInt("errorCode");
    }

    @Test
    public void getFilePicksTwoFilesInTheBrowserAfterThePermissions() throws Exception {
        File dir = new File(FilesUtil.getExternalPath());
        assertTrue(dir.isAbsolute() && dir.isDirectory());
        Files.write(new File(dir, "a.pdf").toPath(), PDF);
        Files.write(new File(dir, "b.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Files.write(new File(dir, "c.txt").toPath(), new byte[]{'x'});

        List<AppHost.Result> results = host.call("PGGlobalPlugin", "GetFile",
                arg(new JSONObject().put("extensions", new JSONArray().put("pdf").put("png")).put("isMultiSelection", true)), 500);
        Intent next;
        while ((next = AppHost.waitForStartedActivity(host.activity, 10000)) != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            AppHost.grantRequestedPermissions(host.activity);
        }
        assertNotNull(next);
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = browser.findViewById(android.R.id.list);
        int a = -1, b = -1;
        for (int i = 0; i < list.getCount(); i++) {
            String name = ((File) list.getItemAtPosition(i)).getName();
            assertFalse(name.equals("c.txt"));
            if (name.equals("a.pdf")) a = i;
            if (name.equals("b.png")) b = i;
        }
        list.performItemClick(null, a, a);
        list.performItemClick(null, b, b);
        browser.findViewById(com.obrovio.core.R.id.fab_done).performClick();
        assertTrue(browser.isFinishing());
        shadowOf(host.activity).receiveResult(next, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        long end = System.currentTimeMillis() + 10000;
        AppHost.Result r = null;
        while (r == null && System.currentTimeMillis() < end) {
            results.addAll(host.retrieve());
            for (AppHost.Result x : results) if (x.callbackId != null) r = x;
            Thread.sleep(20);
        }
        assertNotNull(r);
        assertTrue(r.toString(), r.success);
        JSONArray files = new JSONArray(r.message);
        assertEquals(2, files.length());
        assertEquals(Path.getTemporaryDir() + "a.pdf", files.getJSONObject(0).getString("path"));
        assertEquals(Path.getTemporaryDir() + "b.png", files.getJSONObject(1).getString("path"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(Path.getTemporaryDir() + "a.pdf").toPath()));
    }

    @Test
    public void getDeviceInfoAnswersTheDevice() throws Exception {
        AppHost.Result r = global("GetDeviceInfo", "[]");
        assertTrue(r.toString(), r.success);
        JSONObject info = new JSONObject(r.message);
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("systemVersion"));
        assertEquals("VANILLA_ICE_CREAM", info.getString("systemName"));
        assertEquals(com.obrovio.core.BuildConfig.CORE_VERSION_CODE, info.getInt("coreVersionCode"));
        assertTrue(info.getLong("totalStorage") > 0 && info.getLong("freeStorage") <= info.getLong("totalStorage"));
        assertTrue(info.getLong("totalMemory") > 0);
        assertEquals(info.getLong("totalMemory"), info.getLong("memoryInUse") + info.getLong("memoryFree"));
        assertTrue(info.getJSONObject("dateTime").getInt("year") >= 2024);
    }

    @Test
    public void aLogLineWrittenIsSentWithItsFile() throws Exception {
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.LOGIN).success);
        assertTrue(global("WriteLog", arg(new JSONObject().put("text", "línea de la página").put("type", "w"))).success);
        File[] logs = null;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && ((logs = AMPLogManager.getLogFilesFromNewerToOlder()) == null || !read(logs[0]).contains("línea de la página"))) {
            Thread.sleep(20);
        }

        AppHost.Result r = global("SendLogFiles", arg(new JSONObject().put("indexes", new JSONArray().put(0))));
        assertTrue(r.toString(), r.success);
        assertEquals(1, server.data.logFiles.size());
        java.util.Map<String, String> sent = server.data.logFiles.get(0);
        assertEquals(logs[0].getName(), sent.get("NAME"));
        assertEquals(logs[0].getName(), sent.get("FILE"));
        assertEquals("DEMO", sent.get("CLIENT"));
        assertEquals("tecnico", sent.get("USER"));
        assertTrue(sent.get("content").contains("JS_Log - línea de la página"));

        // Sent again, by its date: the backend already holds it, and keeps the newer copy
        String date = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH).format(new java.util.Date(logs[0].lastModified()));
        r = global("SendLogFiles", arg(new JSONObject().put("dates", new JSONArray().put(date))));
        assertTrue(r.toString(), r.success);
        assertEquals(1, server.data.logFiles.size());
        assertTrue(server.data.logFiles.get(0).get("content").contains("Envío de logs: Fin"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
