package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obrovio.core.R;
import com.obrovio.core.plugins.media.MediaActivity;

import com.obrovio.core.globals.Path;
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
import java.io.FileOutputStream;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PGMediaPluginTest {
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

    /** The plugin's late answer to the call in progress (after the device's part). */
    static AppHost.Result answer(AppHost host) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (AppHost.Result r : host.retrieve()) {
                if (r.callbackId != null) return r;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void photoFromTheSystemCameraComesBackResizedWithItsThumbnail() throws Exception {
        host.call("PGMediaPlugin", "GetImageFromCamera", "[{\"target\":\"img1\",\"quality\":70,\"maxSize\":200}]", 2000);
        AppHost.grantRequestedPermissions(host.activity);
        Intent camera = AppHost.waitForStartedActivity(host.activity, 5000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        AppHost.cameraAnswers(host.activity, camera);

        AppHost.Result r = answer(host);
        assertTrue(r.toString(), r.success);
        JSONObject photo = new JSONObject(r.message);
        assertEquals("img1", photo.getString("target"));
        File file = new File(photo.getString("path"));
        assertTrue(file.exists());
        assertEquals(Math.round(file.length() / 1024.0), photo.getLong("size"));
        assertEquals(1280, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertTrue(new File(Path.getThumbnailPath(file.getPath())).exists());
    }

    @Test
    public void twoPicturesPickedInTheGalleryComeBackAsAnArray() throws Exception {
        File dir = new File(host.app.getExternalFilesDir(null), "DCIM/Camera");
        dir.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            File f = new File(dir, name);
            try (FileOutputStream os = new FileOutputStream(f)) {
                Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                b.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, f.getPath());
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            host.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        host.call("PGMediaPlugin", "GetImageFromGallery", "[{\"target\":\"pics\",\"quality\":80,\"isMultiSelection\":true}]", 2000);
        AppHost.grantRequestedPermissions(host.activity);
        Intent pick = AppHost.waitForStartedActivity(host.activity, 5000);
        MediaActivity gallery = Robolectric.buildActivity(MediaActivity.class, pick).setup().get();
        click(gallery, R.id.albumGrid, 0);
        click(gallery, R.id.galleryGrid, 0);
        click(gallery, R.id.galleryGrid, 1);
        gallery.findViewById(R.id.fab_done).performClick();
        assertTrue(gallery.isFinishing());
        shadowOf(host.activity).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        AppHost.Result r = answer(host);
        assertTrue(r.toString(), r.success);
        JSONArray pictures = new JSONArray(r.message);
        assertEquals(2, pictures.length());
        for (int i = 0; i < 2; i++) {
            JSONObject picture = pictures.getJSONObject(i);
            assertEquals("pics", picture.getString("target"));
            assertTrue(new File(picture.getString("path")).exists());
        }
    }

    private static void click(Activity activity, int gridId, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(gridId);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioRecordingStartsAndStopsAndReturnsItsFileDurationAndSize() throws Exception {
        host.call("PGMediaPlugin", "StartRecordingAudio", "[{\"format\":3,\"encoder\":1}]", 2000);
        AppHost.grantRequestedPermissions(host.activity);
        assertTrue(answer(host).success);
        Thread.sleep(2000); // the microphone times on the real clock

        AppHost.Result r = host.callAndGet("PGMediaPlugin", "StopRecordingAudio", "[]");
        assertTrue(r.toString(), r.success);
        JSONObject audio = new JSONObject(r.message);
        File file = new File(audio.getString("path"));
        assertTrue(file.getName().endsWith(".amr"));
        assertEquals(2, audio.getInt("duration"));
        assertEquals(Math.round(file.length() / 1024.0), audio.getLong("size"));
    }

    @Test
    public void aMissingFileAnswers101AndAnUnsupportedAudioFormat104() throws Exception {
        AppHost.Result r = host.callAndGet("PGMediaPlugin", "OpenImage", "[{\"path\":\"file:///sdcard/none.jpg\"}]");
        assertEquals(101, new JSONObject(r.message).getInt("errorCode"));

        shadowOf(host.app).grantPermissions("android.permission.RECORD_AUDIO");
        r = host.callAndGet("PGMediaPlugin", "StartRecordingAudio", "[{\"format\":5}]");
        assertEquals(104, new JSONObject(r.message).getInt("errorCode"));
    }
}
