package com.obrovio.core.plugins;

import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrovio.host.AppHost;
import com.obrovio.host.ShadowDeviceCamera;
import com.obrovio.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerAndOCRTest {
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
    public void aQrCodeSeenByTheCameraComesBackWithItsTarget() throws Exception {
        host.call("PGScannerPlugin", "ScanCode", "[{\"target\":\"txtCode\",\"qrCode\":true}]", 2000);
        AppHost.grantRequestedPermissions(host.activity);
        Intent scan = AppHost.waitForStartedActivity(host.activity, 5000);
        assertEquals("com.obrovio.zxing.SCAN", scan.getAction());
        File picture = new File(host.app.getFilesDir(), "code.png");
        BitMatrix matrix = new QRCodeWriter().encode("OBR-4711", BarcodeFormat.QR_CODE, 640, 480);
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        ImageIO.write(image, "png", picture);
        ShadowDeviceCamera.sees(picture);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
        shadowOf(host.activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        AppHost.Result r = PGMediaPluginTest.answer(host);
        JSONObject code = new JSONObject(r.message);
        assertEquals("OBR-4711", code.getString("barcodeNum"));
        assertEquals("txtCode", code.getString("target"));
        assertEquals("QR_CODE", code.getString("format"));
    }

    @Test
    public void textFromAMissingFileAnswers101() throws Exception {
        AppHost.Result r = host.callAndGet("PGOCRPlugin", "GetTextFromImage", "[{\"path\":\"/sdcard/none.jpg\"}]");
        assertEquals(101, new JSONObject(r.message).getInt("errorCode"));
    }

    @Test
    public void textOnAPictureComesBackInBlocksLinesAndWords() throws Exception {
        JSONObject text = recognise("label.png", "Azulejo blanco", "", "", "Ref 4711", "Lot B");
        JSONArray blocks = text.getJSONArray("blocks");
        assertEquals(text.getString("text"), 2, blocks.length());
        JSONObject line = blocks.getJSONObject(1).getJSONArray("lines").getJSONObject(0);
        assertEquals("Ref 4711", line.getString("text"));
        assertEquals("[\"Ref\",\"4711\"]", line.getJSONArray("elements").toString());
        assertEquals("Azulejo blanco", blocks.getJSONObject(0).getString("text"));
    }

    @Test
    public void aPictureWithoutTextAnswersNoBlocks() throws Exception {
        JSONObject text = recognise("blank.png");
        assertEquals("", text.getString("text"));
        assertEquals(0, text.getJSONArray("blocks").length());
    }

    /** Prints the lines in black on white into a picture the user has, and asks the plugin for its text. */
    private JSONObject recognise(String name, String... lines) throws Exception {
        BufferedImage image = new BufferedImage(360, 40 + 40 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 20, 50 + 40 * i);
        g.dispose();
        File picture = new File(host.app.getFilesDir(), name);
        ImageIO.write(image, "png", picture);
        AppHost.Result r = host.callAndGet("PGOCRPlugin", "GetTextFromImage", "[{\"path\":\"" + picture.getPath() + "\"}]");
        assertTrue(r.message, r.success);
        return new JSONObject(r.message);
    }
}
