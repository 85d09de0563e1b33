package com.obrovio.gui.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.R;
import com.obrovio.utils.LocaleHelper;

import java.io.IOException;
import java.util.HashMap;

public class CameraActivity extends Activity {
    //region Constants
    public static final String EXTRA_IMAGE_PATH     = "imagePath";
    public static final String EXTRA_IMAGE_QUALITY  = "imageQuality";
    public static final String EXTRA_TEXTS          = "texts";
    public static final String EXTRA_DEGREES        = "degrees";
    //endregion

    //region Properties
    String mImagePath                   = "";
    int mImageQuality                   = 100;
    HashMap<String, String> mTexts      = new HashMap<>();
    float mDegrees                      = 0;
    int mRotation                       = 0;

    Camera mCamera;
    CameraPreview mPreview;
    FrameLayout mPreviewLayout;
    Button mBtnCapture;
    Button mBtnCancel;
    ProgressDialog mProgressDialog;
    //endregion

    //region Events
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.buttonCapture) {
                mBtnCapture.setEnabled(false);
                // Azimuth of the device when the photo is taken
                OrientationSensorHelper.getOrientationDegrees(CameraActivity.this, new OrientationSensorHelper.DegreesListener() {
                    @Override
                    public void onGetOrientationDegrees(float[] cameraOrientationDegrees) {
                        mDegrees = cameraOrientationDegrees[0];
                    }
                });
                mCamera.takePicture(null, null, mPictureCallback);
            } else if (viewId == R.id.buttonCancel) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    };

    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            mProgressDialog = ProgressDialog.show(CameraActivity.this, mTexts.get("SavingPhotoTitleText"), mTexts.get("SavingPhotoMessageText"), true);
            new SaveImageTask().execute(data);
        }
    };
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mImagePath = extras.getString(CameraActivity.EXTRA_IMAGE_PATH);
            mImageQuality = extras.getInt(CameraActivity.EXTRA_IMAGE_QUALITY, mImageQuality);
            if (extras.getSerializable(CameraActivity.EXTRA_TEXTS) != null) {
                mTexts = (HashMap<String, String>) extras.getSerializable(CameraActivity.EXTRA_TEXTS);
            }
        }

        mPreviewLayout = findViewById(R.id.cameraPreview);
        mBtnCapture = findViewById(R.id.buttonCapture);
        mBtnCancel = findViewById(R.id.buttonCancel);
        mBtnCapture.setOnClickListener(mOnClick);
        mBtnCancel.setOnClickListener(mOnClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            mCamera = CameraActivity.openCamera(this, cameraInfo);
            mRotation = CameraActivity.getRotation(this, cameraInfo);
            mPreview = CameraActivity.addPreview(mPreviewLayout, mCamera);
        } catch (RuntimeException ex) {
            Log.e("CameraActivity", "Camera not available", ex);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraActivity.releaseCamera(mPreviewLayout, mPreview, mCamera);
        mPreview = null;
        mCamera = null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    //region Camera
    /**
     * Opens the back camera (or the first one) and turns its preview to the display; fills its info.
     */
    public static Camera openCamera(Activity activity, Camera.CameraInfo cameraInfo) {
        int cameraId = 0;
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        Camera camera = Camera.open(cameraId);
        int rotation = getRotation(activity, cameraInfo);
        camera.setDisplayOrientation((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? (360 - rotation) % 360 : rotation);
        return camera;
    }

    /**
     * Shows the camera's preview in the layout.
     */
    public static CameraPreview addPreview(FrameLayout layout, Camera camera) {
        CameraPreview preview = new CameraPreview(layout.getContext(), 0);
        preview.setCamera(camera);
        layout.addView(preview);
        return preview;
    }

    /**
     * Takes the preview out of the layout and frees the camera.
     */
    public static void releaseCamera(FrameLayout layout, CameraPreview preview, Camera camera) {
        if (preview != null) {
            preview.setCamera(null);
            layout.removeView(preview);
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
    }

    /**
     * Degrees to turn the camera's image clockwise to see it upright on the display.
     */
    public static int getRotation(Activity activity, Camera.CameraInfo cameraInfo) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraInfo.orientation + degrees) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }
    //endregion

    class SaveImageTask extends AsyncTask<byte[], Void, Boolean> {
        @Override
        protected Boolean doInBackground(byte[]... params) {
            try {
                Bitmap image = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);
                if (image == null) {
                    return false;
                }
                // Saved upright: the JPEG of the camera is in the sensor's orientation
                image = ImageHelper.rotateImage(image, mRotation);
                ImageHelper.saveImage(mImagePath, image, Bitmap.CompressFormat.JPEG, mImageQuality);
                image.recycle();
                return true;
            } catch (IOException ex) {
                Log.e("CameraActivity", "Save image", ex);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            mProgressDialog.dismiss();
            if (saved) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(CameraActivity.EXTRA_DEGREES, mDegrees);
                setResult(Activity.RESULT_OK, returnIntent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }
}
