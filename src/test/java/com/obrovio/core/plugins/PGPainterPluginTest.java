package com.obrovio.core.plugins;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.obrovio.core.globals.Path;
import com.obrovio.gui.R;
import com.obrovio.gui.painter.PainterActivity;
import com.obrovio.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PGPainterPluginTest {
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
    public void aDrawingOverAPictureComesBackAsAJpegOfThePicturesSize() throws Exception {
        File background = new File(Path.getTemporaryDir(), "plan.jpg");
        background.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(background)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        host.call("PGPainterPlugin", "GetImageFromPaint", "[{\"backgroundImage\":\"" + background.getPath() + "\",\"compressFormat\":0}]", 2000);
        Intent intent = AppHost.waitForStartedActivity(host.activity, 5000);
        PainterActivity painter = Robolectric.buildActivity(PainterActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(painter).clickMenuItem(R.id.action_done);
        assertTrue(painter.isFinishing());
        shadowOf(host.activity).receiveResult(intent, shadowOf(painter).getResultCode(), shadowOf(painter).getResultIntent());

        AppHost.Result r = PGMediaPluginTest.answer(host);
        assertTrue(r.toString(), r.success);
        String path = new JSONObject(r.message).getString("path");
        assertTrue(path.endsWith(".jpg"));
        Bitmap image = BitmapFactory.decodeFile(path);
        assertEquals(200, image.getWidth());
        assertEquals(150, image.getHeight());
    }

    @Test
    public void aMissingBackgroundAnswers100() throws Exception {
        AppHost.Result r = host.callAndGet("PGPainterPlugin", "GetImageFromPaint", "[{\"backgroundImage\":\"/sdcard/none.jpg\"}]");
        assertEquals(100, new JSONObject(r.message).getInt("errorCode"));
    }
}
