package com.obrovio.core.plugins;

import com.obrovio.core.globals.Path;
import com.obrovio.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PGFieldServicesPluginTest {
    private StubServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        host.pointAt(server.getUrl());
        host.start();
        assertTrue(host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.LOGIN).success);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AppHost.Result call(String action, String args) throws Exception {
        return host.callAndGet("PGFieldServicesPlugin", action, "[" + args + "]");
    }

    @Test
    public void templateListWithDownloadListsTheElementsTemplatesAndTheirTasks() throws Exception {
        JSONArray elements = new JSONArray(call("GetElementList", "{\"download\":true,\"groupId\":1,\"templateId\":10}").message);
        assertEquals(2, elements.length());

        AppHost.Result r = call("GetTemplateList", "{\"download\":true,\"corrective\":0,\"elementId\":5}");

        assertTrue(r.success);
        JSONArray templates = new JSONArray(r.message);
        assertEquals(1, templates.length());
        assertEquals(10, templates.getJSONObject(0).getLong("id"));
        JSONArray tasks = new JSONArray(call("GetTaskList", "{\"download\":true,\"corrective\":0,\"templateId\":10}").message);
        assertEquals("Limpieza del quemador", tasks.getJSONObject(0).getString("name"));
        assertEquals(2, tasks.length());
    }

    /** Needs an open application (its blobs folder): the stand-in's applications of branch b-apps */
    @Test
    public void anAttachmentIsFetchedAndItsFileWrittenInTheOpenApplication() throws Exception {
        assertTrue(host.callAndGet("PGGlobalPlugin", "GoToApp", "[{\"alias\":\"clientes\"}]").success);

        AppHost.Result r = call("GetAttachment", "{\"download\":true,\"id\":1,\"ownerId\":5}");

        assertTrue(r.message, r.success);
        JSONObject attachment = new JSONObject(r.message);
        assertEquals("manual.txt", attachment.getString("name"));
        assertTrue(attachment.getString("path").startsWith(Path.getBlobsFieldServicesDir("10")));
        assertEquals("Manual de la caldera de la sala 1",
                new String(Files.readAllBytes(new File(attachment.getString("path")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void createJobSendsTheJobAndAnswersItsId() throws Exception {
        AppHost.Result r = call("CreateJob", "{\"dateStartJob\":\"2026-12-18T10:00:00\",\"descriptionTask\":\"Limpieza\","
                + "\"descriptionExtended\":\"Quemador sucio\",\"templateId\":10,\"taskId\":100,\"elementId\":5,\"responsible\":1}");

        assertTrue(r.success);
        assertEquals(1, new JSONObject(r.message).getLong("result"));
        Map<String, Object> job = server.data.client("DEMO").fieldServices.jobs.get(0);
        assertEquals("100", job.get("ID_Task"));
        assertEquals("5", job.get("ID_Element"));
        assertEquals("Quemador sucio", job.get("Description_Extended"));
    }

    @Test
    public void aBackendErrorAnswers101() throws Exception {
        AppHost.Result r = call("GetTaskList", "{\"download\":true,\"corrective\":0,\"templateId\":99}");

        assertFalse(r.success);
        assertEquals(101, new JSONObject(r.message).getInt("errorCode"));
        assertEquals("Error del servidor", new JSONObject(r.message).getString("errorMessage"));
    }

    @Test
    public void attachmentListDropsTheRowsNoLongerOnTheServer() throws Exception {
        assertEquals(2, new JSONArray(call("GetAttachmentList", "{\"download\":true,\"ownerId\":5}").message).length());
        server.data.client("DEMO").fieldServices.attachments.removeIf(a -> a.id == 2);

        AppHost.Result r = call("GetAttachmentList", "{\"download\":true,\"ownerId\":5}");

        assertTrue(r.message, r.success);
        JSONArray list = new JSONArray(r.message);
        assertEquals(1, list.length());
        assertEquals("manual.txt", list.getJSONObject(0).getString("name"));
    }

    @Test
    public void anEmptyAttachmentListDropsAllTheOwnersRows() throws Exception {
        assertEquals(2, new JSONArray(call("GetAttachmentList", "{\"download\":true,\"ownerId\":5}").message).length());
        server.data.client("DEMO").fieldServices.attachments.removeIf(a -> a.owner == 5);

        AppHost.Result r = call("GetAttachmentList", "{\"download\":true,\"ownerId\":5}");

        assertTrue(r.message, r.success);
        assertEquals(0, new JSONArray(r.message).length());
    }
}
