// Stands in for com.obrovio.zxing.CaptureActivity (the maker's barcode scanner module, not served): decodes the
// back camera's preview frames, or the picture that the intent's data Uri names, with zxing core's MultiFormatReader
// and answers SCAN_RESULT and SCAN_RESULT_FORMAT. Extras: SCAN_FORMATS (comma-separated BarcodeFormat names), fullScreen.
package com.obrovio.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obrovio.gui.camera.CameraActivity;
import com.obrovio.gui.camera.CameraPreview;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity implements Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    private final MultiFormatReader mReader = new MultiFormatReader();
    private FrameLayout mLayout;
    private Camera mCamera;
    private CameraPreview mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("fullScreen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        String formats = intent.getStringExtra("SCAN_FORMATS");
        if (formats != null) {
            List<BarcodeFormat> possibleFormats = new ArrayList<>();
            for (String format : formats.split(",")) {
                possibleFormats.add(BarcodeFormat.valueOf(format.trim()));
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        }
        mReader.setHints(hints);

        mLayout = new FrameLayout(this);
        setContentView(mLayout);

        if (intent.getData() != null) {
            decodePicture(intent.getData());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        try {
            mCamera = CameraActivity.openCamera(this, new Camera.CameraInfo());
            mPreview = CameraActivity.addPreview(mLayout, mCamera);
            mCamera.setOneShotPreviewCallback(this);
        } catch (RuntimeException ex) {
            Log.e(TAG, "Camera not available", ex);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraActivity.releaseCamera(mLayout, mPreview, mCamera);
        mPreview = null;
        mCamera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The luminance is the first plane of the preview frame (NV21)
        Camera.Size size = camera.getParameters().getPreviewSize();
        LuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        if (!decode(source)) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    private void decodePicture(Uri uri) {
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap != null) {
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                if (decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))) {
                    return;
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "Read " + uri, ex);
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    // Answers the code found in the image, if any
    private boolean decode(LuminanceSource source) {
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent data = new Intent();
            data.putExtra("SCAN_RESULT", result.getText());
            data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().name());
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        } catch (NotFoundException ex) {
            return false;
        } finally {
            mReader.reset();
        }
    }
}
