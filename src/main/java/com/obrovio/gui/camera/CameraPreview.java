package com.obrovio.gui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = "CameraPreview";

    private SurfaceHolder mHolder;
    private Camera mCamera;

    private boolean mHasAutoFocus = false;

    public CameraPreview(Context context, int cameraId) {
        super(context);

        stopPreviewAndFreeCamera();

        // Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // attach the surface and start camera preview
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("surfaceChanged", "surfaceChanged");
        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // set preview size and resize the view

        // start preview with new settings
        Camera.Parameters parameters = mCamera.getParameters();
        setPreviewSize(parameters, width, height);
        mCamera.setParameters(parameters);
        resizeView(parameters.getPreviewSize(), width, height);

        try {
            mHolder.setKeepScreenOn(true);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    public void setCamera(Camera camera) {
        //method to set a camera instance
        mCamera = camera;
        if (mCamera != null) {
            requestLayout();
        }
    }

    private void stopPreviewAndFreeCamera() {
        if (mCamera != null) {
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();
            // Call release() to release the camera for use by other applications.
            mCamera.release();
            mCamera = null;
        }
    }

    private void setPreviewSize(Camera.Parameters parameters, int previewWidth, int previewHeight) {
        int minWidth = 0;
        int minHeight = 0;

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        // Take the size matching the rotated view dimensions, otherwise the widest supported size
        for (Camera.Size size : sizes ) {
            if(previewWidth == size.height && previewHeight == size.width) {
                // take the resolution
                minWidth = size.width;
                minHeight = size.height;
                break;
            } else if (size.width > minWidth ) {
                // set resolution
                minWidth = size.width;
                minHeight = size.height;
            }
        }

        parameters.setPreviewSize(minWidth, minHeight);
    }

    private void resizeView(Camera.Size previewSize, int previewWidth, int previewHeight) {
        int Height;
        if (previewSize.width == previewHeight) {
            // preview width already matches the view height
        } else {
            // scale the view height to the preview aspect ratio
            Height = (int) ((float)previewSize.width / previewSize.height * previewWidth);
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = previewWidth;
            params.height = Height;
            setLayoutParams(params);
            Log.d("Size", String.valueOf(previewWidth) + "x" + String.valueOf(Height));
        }
    }
}
