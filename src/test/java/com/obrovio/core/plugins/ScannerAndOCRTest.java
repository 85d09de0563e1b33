package com.obrovio.core.plugins;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrovio.host.AppHost;
import com.obrovio.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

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
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();

        Field f = CaptureActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(new QRCodeWriter().encode("OBR-4711", BarcodeFormat.QR_CODE, 160, 160), size.width, size.height));
        assertTrue(capture.isFinishing());
        shadowOf(host.activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        AppHost.Result r = PGMediaPluginTest.answer(host);
        JSONObject code = new JSONObject(r.message);
        assertEquals("OBR-4711", code.getString("barcodeNum"));
        assertEquals("txtCode", code.getString("target"));
        assertEquals("QR_CODE", code.getString("format"));
    }

    /** A preview frame (NV21: luminance plane, then grey chroma) with the code in the middle on white. */
    private static byte[] nv21(BitMatrix code, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
            }
        }
        return frame;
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
