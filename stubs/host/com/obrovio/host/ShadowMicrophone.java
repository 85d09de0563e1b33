package com.obrovio.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the device's microphone and recorder under Robolectric, whose MediaRecorder writes nothing: on stop the
 * output file gets the time recorded on the real clock, as AMR-NB 12.2 kbit/s frames of zero bits (32 bytes every
 * 20 ms, after the "#!AMR" header), or from the camera as an MP4 of no frames whose header gives the duration; the device's
 * media framework (MediaMetadataRetriever) and player (MediaPlayer) then know its duration.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try (FileOutputStream os = new FileOutputStream(getOutputPath())) {
            record(os, getOutputPath(), getVideoSource() == MediaRecorder.VideoSource.CAMERA, Math.max(20, System.currentTimeMillis() - startedAt));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Writes a recording of that many milliseconds to the file at that path, which the media framework then knows. */
    static void record(OutputStream os, String path, boolean video, long duration) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        if (video) { // ftyp, then moov holding only mvhd (timescale 1000, the duration, rate 1, volume 1, unity matrix)
            out.writeInt(20); out.writeBytes("ftypisom"); out.writeInt(0x200); out.writeBytes("isom");
            out.writeInt(116); out.writeBytes("moov"); out.writeInt(108); out.writeBytes("mvhd"); out.write(new byte[12]);
            out.writeInt(1000); out.writeInt((int) duration); out.writeInt(0x10000); out.writeShort(0x100); out.write(new byte[10]);
            for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) out.writeInt(m);
            out.write(new byte[24]); out.writeInt(1);
        } else {
            out.writeBytes("#!AMR\n");
            for (long t = 0; t < duration; t += 20) out.write(Arrays.copyOf(new byte[]{0x3C}, 32));
        }
        out.flush();
        ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
    }
}
