package com.obrovio.host;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for the device's back camera (Robolectric's Camera sees nothing): it sees one picture (a blue scene until
 * the host shows it another, {@link #sees}); the preview callback gets it as a frame (NV21, once a picture), and a
 * photo taken is it as a JPEG, as is what the system camera app answers (AppHost.cameraAnswers). Its camcorder
 * profiles (MPEG-4 at 480p and 720p) let the app's recorder be set up.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static BufferedImage seen = scene(1600, 1200);
    private static ShadowDeviceCamera waiting;
    @RealObject private Camera camera;
    private BufferedImage framed;

    /** The device has a back camera with its camcorder profiles. */
    public static void install() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        for (int quality : new int[]{CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_HIGH}) {
            boolean hd = quality == CamcorderProfile.QUALITY_HIGH;
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality, MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.VideoEncoder.H264, 2000000, 30, hd ? 1280 : 720, hd ? 720 : 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }

    @Resetter
    public static void reset() {
        seen = scene(1600, 1200);
        waiting = null;
    }

    /** The camera is shown the picture in that file; a preview waiting for a frame gets it. */
    public static void sees(File picture) throws IOException {
        BufferedImage read = ImageIO.read(picture);
        seen = scene(read.getWidth(), read.getHeight());
        seen.createGraphics().drawImage(read, 0, 0, null);
        if (waiting != null) waiting.frame();
    }

    private static BufferedImage scene(int width, int height) {
        BufferedImage scene = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scene.createGraphics();
        g.setColor(new Color(0x3366CC));
        g.fillRect(0, 0, width, height);
        return scene;
    }

    /** What the camera sees, as the JPEG a photo of it is. */
    public static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(seen, "jpg", out);
        return out.toByteArray();
    }

    @Override
    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        waiting = this;
        frame();
    }

    /** The preview's next frame, on the main thread as a device's camera hands it: its luminance plane, then grey chroma. */
    private void frame() {
        if (framed == seen) return;
        framed = seen;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isReleased()) return;
            Camera.Size size = camera.getParameters().getPreviewSize();
            BufferedImage grey = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
            grey.createGraphics().drawImage(framed, 0, 0, size.width, size.height, null);
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(nv21, (byte) 128);
            grey.getRaster().getDataElements(0, 0, size.width, size.height, nv21);
            invokePreviewCallback(nv21);
        });
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        try {
            if (jpeg != null) jpeg.onPictureTaken(jpeg(), camera);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
