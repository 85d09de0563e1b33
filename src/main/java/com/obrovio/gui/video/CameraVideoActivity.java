package com.obrovio.gui.video;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obrovio.gui.R;
import com.obrovio.gui.camera.CameraActivity;
import com.obrovio.gui.camera.CameraPreview;
import com.obrovio.utils.LocaleHelper;
import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.io.IOException;

public class CameraVideoActivity extends Activity {
    //region Constants
    public static final String EXTRA_OUTPUT_FILE_PATH       = "outputFilePath";
    public static final String EXTRA_OUTPUT_FILE_NAME       = "outputFileName";
    // Limits of each quality: time in seconds, size in KB (0 = no limit)
    public static final String EXTRA_MAX_TIME_SD            = "maxTimeSD";
    public static final String EXTRA_MAX_SIZE_SD            = "maxSizeSD";
    public static final String EXTRA_MAX_TIME_HD            = "maxTimeHD";
    public static final String EXTRA_MAX_SIZE_HD            = "maxSizeHD";
    public static final String EXTRA_REQUEST_COMPRESSION    = "requestCompression";
    //endregion

    //region Properties
    String mOutputPath              = "";
    String mRecordPath              = "";
    int mMaxTimeSD                  = 0;
    int mMaxSizeSD                  = 0;
    int mMaxTimeHD                  = 0;
    int mMaxSizeHD                  = 0;
    boolean mRequestCompression     = false;
    boolean mHD                     = false;
    int mRotation                   = 0;

    Camera mCamera;
    MediaRecorder mRecorder;
    CameraPreview mPreview;
    FrameLayout mPreviewLayout;
    Button mBtnRecord;
    Button mBtnQuality;
    Button mBtnCancel;
    //endregion

    //region Events
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.buttonRecord) {
                if (mRecorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            } else if (viewId == R.id.buttonQuality) {
                mHD = !mHD;
                mBtnQuality.setText(mHD ? "HD" : "SD");
            } else if (viewId == R.id.buttonCancel) {
                releaseRecorder();
                new File(mRecordPath).delete();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    };

    MediaRecorder.OnInfoListener mOnInfo = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if ((what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    || (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
                stopRecording();
            }
        }
    };
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_video_activity);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String outputFilePath = extras.getString(CameraVideoActivity.EXTRA_OUTPUT_FILE_PATH);
            String outputFileName = extras.getString(CameraVideoActivity.EXTRA_OUTPUT_FILE_NAME);
            mOutputPath = outputFilePath + outputFileName;
            mMaxTimeSD = extras.getInt(CameraVideoActivity.EXTRA_MAX_TIME_SD, 0);
            mMaxSizeSD = extras.getInt(CameraVideoActivity.EXTRA_MAX_SIZE_SD, 0);
            mMaxTimeHD = extras.getInt(CameraVideoActivity.EXTRA_MAX_TIME_HD, 0);
            mMaxSizeHD = extras.getInt(CameraVideoActivity.EXTRA_MAX_SIZE_HD, 0);
            mRequestCompression = extras.getBoolean(CameraVideoActivity.EXTRA_REQUEST_COMPRESSION, false);
            // With compression the camera records beside the output, which gets the compressed video
            mRecordPath = mRequestCompression ? outputFilePath + "rec_" + outputFileName : mOutputPath;
        }

        mPreviewLayout = findViewById(R.id.cameraPreview);
        mBtnRecord = findViewById(R.id.buttonRecord);
        mBtnQuality = findViewById(R.id.buttonQuality);
        mBtnCancel = findViewById(R.id.buttonCancel);
        mBtnRecord.setOnClickListener(mOnClick);
        mBtnQuality.setOnClickListener(mOnClick);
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
            Log.e("CameraVideoActivity", "Camera not available", ex);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseRecorder();
        CameraActivity.releaseCamera(mPreviewLayout, mPreview, mCamera);
        mPreview = null;
        mCamera = null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    //region Recording
    private void startRecording() {
        int maxTime = mHD ? mMaxTimeHD : mMaxTimeSD;
        int maxSize = mHD ? mMaxSizeHD : mMaxSizeSD;
        boolean withAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        mRecorder = new MediaRecorder();
        try {
            CamcorderProfile profile = getProfile();
            mCamera.unlock();
            mRecorder.setCamera(mCamera);
            if (withAudio) {
                mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(profile.fileFormat);
            mRecorder.setVideoFrameRate(profile.videoFrameRate);
            mRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            mRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mRecorder.setVideoEncoder(profile.videoCodec);
            if (withAudio) {
                mRecorder.setAudioEncodingBitRate(profile.audioBitRate);
                mRecorder.setAudioChannels(profile.audioChannels);
                mRecorder.setAudioSamplingRate(profile.audioSampleRate);
                mRecorder.setAudioEncoder(profile.audioCodec);
            }
            mRecorder.setOutputFile(mRecordPath);
            if (maxTime > 0) {
                mRecorder.setMaxDuration(maxTime * 1000);
            }
            if (maxSize > 0) {
                mRecorder.setMaxFileSize(maxSize * 1024L);
            }
            mRecorder.setOrientationHint(mRotation);
            mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
            mRecorder.setOnInfoListener(mOnInfo);
            mRecorder.prepare();
            mRecorder.start();

            mBtnRecord.setText("Stop");
            mBtnQuality.setEnabled(false);
        } catch (IOException | RuntimeException ex) {
            Log.e("CameraVideoActivity", "Start recording", ex);
            Toast.makeText(this, "The video could not be recorded.", Toast.LENGTH_LONG).show();
            releaseRecorder();
        }
    }

    private void stopRecording() {
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException ex) {
            // Stopped before any frame was recorded
            recorded = false;
        }
        releaseRecorder();
        mBtnRecord.setText("Record");
        mBtnQuality.setEnabled(true);

        if (!recorded) {
            new File(mRecordPath).delete();
        } else if (mRequestCompression) {
            compressVideo();
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            mCamera.lock();
        }
    }

    private CamcorderProfile getProfile() {
        if (mHD) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        }
        return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
    }

    private void compressVideo() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, null, true);
        VideoCompress.CompressListener listener = new VideoCompress.CompressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                new File(mRecordPath).delete();
                progressDialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFail() {
                // The video goes as recorded
                new File(mRecordPath).renameTo(new File(mOutputPath));
                progressDialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onProgress(float percent) {
            }
        };

        new VideoCompress.VideoCompressTask(listener, VideoCompress.COMPRESS_QUALITY_MEDIUM)
                .execute(mRecordPath, mOutputPath, String.valueOf(mRotation));
    }
    //endregion
}
