package com.obrovio.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's microphone and recorder under Robolectric, whose MediaRecorder writes nothing: on stop the
 * output file gets the recorded time as AMR-NB frames of silence (one 20 ms "no data" frame a byte, after the "#!AMR"
 * header), and the device's media framework then knows its duration (MediaMetadataRetriever).
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        long duration = Math.max(20, SystemClock.uptimeMillis() - startedAt);
        try (FileOutputStream os = new FileOutputStream(getOutputPath())) {
            os.write("#!AMR\n".getBytes());
            for (long t = 0; t < duration; t += 20) os.write(0x7C);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        ShadowMediaMetadataRetriever.addMetadata(getOutputPath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
    }
}
