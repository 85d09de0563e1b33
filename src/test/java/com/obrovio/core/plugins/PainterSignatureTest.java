package com.obrovio.core.plugins;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawn pixels need native graphics: a sandbox of its own, so this class needs a JVM of its own (the app loads its
 *  native SQLite stand-in once per JVM). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterSignatureTest {
    private StubServer server;
    private final AppHost host = new AppHost();


    @Before
    public void setUp() throws Exception {
        // Drawn frames wait for the clock, or the splash's endless progress animation keeps the looper busy
        ShadowChoreographer.setPaused(true);
        server = new StubServer().start();
        host.pointAt(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aSignatureIsSavedWithItsStrokes() throws Exception {
        host.start();
        host.call("PGPainterPlugin", "GetSignature", "[\"signature\", 1, 10]", 2000);
        Intent intent = AppHost.waitForStartedActivity(host.activity, 5000);
        PainterActivity painter = Robolectric.buildActivity(PainterActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View canvas = painter.findViewById(R.id.painterView);
        stroke(canvas, 20, 40, canvas.getWidth() - 20, 40);
        stroke(canvas, 20, 100, canvas.getWidth() - 20, 100);
        shadowOf(painter).clickMenuItem(R.id.action_done);
        assertTrue(painter.isFinishing());
        shadowOf(host.activity).receiveResult(intent, shadowOf(painter).getResultCode(), shadowOf(painter).getResultIntent());

        AppHost.Result r = PGMediaPluginTest.answer(host);
        assertTrue(r.toString(), r.success);
        assertTrue(r.message.endsWith(".png"));
        Bitmap image = BitmapFactory.decodeFile(r.message);
        int x = image.getWidth() / 2;
        assertEquals(Color.BLACK, image.getPixel(x, 40));
        assertEquals(Color.BLACK, image.getPixel(x, 100));
        assertEquals(Color.WHITE, image.getPixel(x, 70));
    }

    /** A finger drawn straight from (x1, y1) to (x2, y2) in ten moves. */
    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
