package com.obrovio.core.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.AudioCaptureActivity;
import com.obrovio.core.plugins.media.AudioManager;
import com.obrovio.core.plugins.media.MediaActivity;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.activities.GalleryFileActivity;
import com.obrovio.gui.camera.CameraActivity;
import com.obrovio.gui.video.CameraVideoActivity;
import com.obrovio.utils.serializer.JsonHelper;
import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity results and background responses reply through the inherited callbackContext field, not
 * through a per-call context. That field is overwritten on every execute call, so it must still
 * hold the context of the call that launched the activity when the result arrives.
 */
public class PGMediaPlugin extends BasePlugin {
    /**
     * Log tag; execute logs each incoming action name under it.
     */
    private static final String TAG = "PGMediaPlugin";

    // ============================================================
    // Contract and settings
    // ============================================================

    public enum MediaError {
        /**
         * Each constant carries the numeric code that is passed to sendErrorResponse, so the
         * JavaScript caller receives the number, not the constant name.
         */
        MicroPhoneNotFound(100),
        FileNotFound(101),
        NotRecording(102),
        NotPlaying(103),
        FormatNotSupported(104),
        EncoderNotSupported(105),
        InvalidMimeType(106);

        /**
         * Read directly as MediaError.X.value throughout the plugin; the enclosing class can reach
         * this private field because the enum is nested inside it.
         */
        private int value;

        private MediaError(int value) {
            this.value = value;
        }
    }

    /**
     * Checked exception wrapping a MediaError. checkRecordAudioRequestParams throws it, and both
     * recording paths catch it and turn the error's value into an error response before any
     * recording starts.
     */
    private class MediaException extends Exception {
        private MediaError error;

        public MediaException(MediaError error) {
            this.error = error;
        }

        public MediaError getError() {
            return error;
        }
    }

    /**
     * Outcome of the checkRequest overloads. When valid is false, the open methods send errorCode
     * and errorMessage back to the caller instead of opening the file.
     */
    private class RequestCheckResult {
        private boolean valid;
        private int errorCode;
        private String errorMessage;

        /**
         * The no-argument form starts out invalid, with CommonError.None and an empty message, so
         * a caller using it has to set valid explicitly.
         */
        public RequestCheckResult() {
            super();

            this.valid = false;
            this.errorCode = CommonError.None.value;
            this.errorMessage = "";
        }

        public RequestCheckResult(boolean valid, int errorCode) {
            super();

            this.valid = valid;
            this.errorCode = errorCode;
            this.errorMessage = "";
        }

        public RequestCheckResult(boolean valid, int errorCode, String errorMessage) {
            super();

            this.valid = valid;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Base of the gallery and camera replies. Each subclass instance is handed to getJsonObject or
     * getJsonArray to build the JSON sent to the JavaScript side.
     */
    private class GalleryResponse {
        private String path;
        /**
         * Size in kilobytes; every creator of these objects computes it with FilesUtil.getFileSize
         * and FilesUtil.SIZE_KB.
         */
        private long size;

        public GalleryResponse(String path, long size) {
            this.path = path;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Image reply that echoes the caller's target string next to the processed file.
     */
    private class GalleryImageResponse extends GalleryResponse {
        /**
         * Copied unchanged from mImageTarget, which holds the target of the request that opened
         * the camera or gallery.
         */
        private String target;

        public GalleryImageResponse(String path, long size, String target) {
            super(path, size);

            this.target = target;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    /**
     * Audio picked in the media browser; the path points to a temporary copy, not to the original
     * file.
     */
    private class GalleryAudioResponse extends GalleryResponse {
        /**
         * Whole seconds, derived by callers from the picked file's duration by dividing by the
         * milliseconds in one second.
         */
        private int duration;

        public GalleryAudioResponse(String path, long size, int duration) {
            super(path, size);

            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

    /**
     * Video reply shared by gallery picks and, through a subclass, camera recordings.
     */
    private class GalleryVideoResponse extends GalleryResponse {
        private int duration;

        public GalleryVideoResponse(String path, long size, int duration) {
            super(path, size);

            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

    /**
     * Reply for a finished recording. It is built both from the capture screen's extras in
     * onActivityResult and from mAudioMgr in stopRecordingAudio.
     */
    private class RecordAudioResponse {
        private String path;
        private int duration;
        private long size;

        public RecordAudioResponse(String path, int duration, long size) {
            this.path = path;
            this.duration = duration;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Camera recording reply, which adds the size limit the caller should apply.
     */
    private class GetVideoFromCameraResponse extends GalleryVideoResponse {
        /**
         * Filled with MAX_VIDEO_SIZE_IN_KB, that is 15 * 1024 = 15360; the plugin only reports
         * this value and does not check the file against it.
         */
        private int sizeLimit;

        public GetVideoFromCameraResponse(String path, long size, int duration, int sizeLimit) {
            super(path, size, duration);

            this.sizeLimit = sizeLimit;
        }

        public int getSizeLimit() {
            return sizeLimit;
        }

        public void setSizeLimit(int sizeLimit) {
            this.sizeLimit = sizeLimit;
        }
    }

    /**
     * Camera photo reply that adds the rotation reported by the capture screen.
     */
    private class GetImageFromCameraResponse extends GalleryImageResponse {
        /**
         * Taken from the result intent's "degrees" extra, or 0 when the intent or the extra is
         * absent.
         */
        private float degrees;

        public GetImageFromCameraResponse(String path,
                                          long size,
                                          String target,
                                          float degrees) {
            super(path, size, target);

            this.degrees = degrees;
        }
    }

    /**
     * Request of the OpenImage action; only a path is expected in the JSON argument.
     */
    private class OpenImageRequest {
        private String path;

        public OpenImageRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (path != null) {
                // replaceFirst takes a regular expression, but this prefix holds no special
                // characters, so it matches literally.
                if (path.startsWith("file://")) {
                    return path.replaceFirst("file://", "");
                } else {
                    return path;
                }
            }

            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    private class OpenVideoRequest {
        private String path;

        public OpenVideoRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (path != null) {
                if (path.startsWith("file://")) {
                    return path.replaceFirst("file://", "");
                } else {
                    return path;
                }
            }

            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Request of the OpenAudio action, with the same path handling as the other open requests.
     */
    private class OpenAudioRequest {
        private String path;

        public OpenAudioRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (path != null) {
                if (path.startsWith("file://")) {
                    return path.replaceFirst("file://", "");
                } else {
                    return path;
                }
            }

            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Request of the StartPlayingAudio action; the stripped path is checked for existence before
     * playback starts.
     */
    private class PlayAudioRequest {
        private String path;

        public PlayAudioRequest(String path) {
            this.path = path;
        }

        /**
         * Same stripping as the open requests, so both URI-style and plain paths reach
         * FilesUtil.exists in plain form.
         */
        public String getPath() {
            if (path != null) {
                if (path.startsWith("file://")) {
                    return path.replaceFirst("file://", "");
                } else {
                    return path;
                }
            }

            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    private class SaveToGalleryRequest {
        String path;

        /**
         * Only a getter exists; the field gets its value from the JSON parsed by JsonHelper.
         */
        public String getPath() {
            return path;
        }
    }

    /**
     * Parsed from the GetImageFromCamera argument. getImageFromCamera copies its values into the
     * plugin's image fields before launching a camera.
     */
    private class GetImageFromCameraRequest {
        private String target;
        /**
         * JPEG quality for re-encoding; zero or negative values are replaced by 80 when the
         * request is applied.
         */
        private int quality;
        /**
         * Size limit passed to compressImage; zero or less skips resizing and compression.
         */
        private int maxSize;
        /**
         * true launches CameraActivity; false launches the system capture intent, which itself
         * falls back to CameraActivity if it cannot be started.
         */
        private boolean customCamera;
        /**
         * When true, the processed photo is also copied into the gallery directory and registered
         * as media.
         */
        private boolean saveToGallery;
        private boolean notifyOnCancel;

        public GetImageFromCameraRequest(String target,
                                         int quality,
                                         int maxSize,
                                         boolean customCamera,
                                         boolean saveToGallery,
                                         boolean notifyOnCancel) {
            this.target = target;
            this.quality = quality;
            this.maxSize = maxSize;
            this.customCamera = customCamera;
            this.saveToGallery = saveToGallery;
            this.notifyOnCancel = notifyOnCancel;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public boolean isCustomCamera() {
            return customCamera;
        }

        public void setCustomCamera(boolean customCamera) {
            this.customCamera = customCamera;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public void setSaveToGallery(boolean saveToGallery) {
            this.saveToGallery = saveToGallery;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public void setNotifyOnCancel(boolean notifyOnCancel) {
            this.notifyOnCancel = notifyOnCancel;
        }
    }

    /**
     * Parsed from the GetImageFromGallery argument; its values drive how each picked image is
     * copied, resized and re-encoded.
     */
    private class GalleryImageRequest {
        private String target;
        private int maxSize;
        private int quality;
        private boolean notifyOnCancel;
        /**
         * Stored in mIsMultiSelection, which both the media browser and sendGalleryResponse read:
         * an array reply when true, only the first file when false.
         */
        private boolean isMultiSelection;

        public GalleryImageRequest(String target,
                                   int maxSize,
                                   int quality,
                                   boolean notifyOnCancel,
                                   boolean isMultiSelection) {
            this.target = target;
            this.maxSize = maxSize;
            this.quality = quality;
            this.notifyOnCancel = notifyOnCancel;
            this.isMultiSelection = isMultiSelection;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public void setNotifyOnCancel(boolean notifyOnCancel) {
            this.notifyOnCancel = notifyOnCancel;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }

        public void setMultiSelection(boolean multiSelection) {
            isMultiSelection = multiSelection;
        }
    }

    /**
     * Parsed from the GetVideoFromCamera argument. Apart from saveToGallery, its fields have no
     * setters here and keep their defaults unless the parsed JSON supplies them.
     */
    private class GetVideoFromCameraRequest {
        private boolean customCamera;
        /**
         * The SD and HD time and size limits are forwarded to CameraVideoActivity only when they
         * are greater than zero.
         */
        private int maxTimeSD;
        private int maxSizeSD;
        private int maxTimeHD;
        private int maxSizeHD;
        private boolean saveToGallery;
        private boolean withCompression;
        private boolean notifyOnCancel;

        /**
         * Sets only the gallery flag; every other field keeps the Java default of false or 0.
         */
        public GetVideoFromCameraRequest(boolean saveToGallery) {
            super();

            this.saveToGallery = saveToGallery;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public boolean isCustomCamera() {
            return customCamera;
        }

        public int getMaxTimeSD() {
            return maxTimeSD;
        }

        public int getMaxSizeSD() {
            return maxSizeSD;
        }

        public int getMaxTimeHD() {
            return maxTimeHD;
        }

        public int getMaxSizeHD() {
            return maxSizeHD;
        }

        public boolean isWithCompression() {
            return withCompression;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }
    }

    /**
     * Parsed from the GetVideoFromGallery argument and copied into the plugin's video fields
     * before the media browser opens.
     */
    private class GalleryVideoRequest {
        /**
         * Values 1 to 3 select compression with VideoCompress; any other value, including an unset
         * 0, copies the videos without compression.
         */
        private int compressQuality;
        /**
         * true suppresses the progress bar dialog during compression.
         */
        private boolean hideDialog;
        private boolean notifyOnCancel;
        private boolean isMultiSelection;

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }

        public int getCompressQuality() {
            return compressQuality;
        }

        public boolean isHideDialog() {
            return hideDialog;
        }
    }

    /**
     * Parsed from the GetAudioFromGallery argument; only cancel handling and multi-selection can
     * be configured.
     */
    private class GalleryAudioRequest {
        private boolean notifyOnCancel;
        private boolean isMultiSelection;

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }
    }

    /**
     * Settings shared by GetAudioFromRecorder and StartRecordingAudio. The format and encoder
     * numbers follow MediaRecorder.OutputFormat and MediaRecorder.AudioEncoder.
     */
    private class RecordAudioRequest {
        /**
         * 1 matches MediaRecorder.OutputFormat.THREE_GPP and MediaRecorder.AudioEncoder.AMR_NB,
         * giving a .3gp file by default.
         */
        public static final int DEFAULT_FORMAT = 1;
        public static final int DEFAULT_ENCODER = 1;

        private int format;
        private int encoder;
        /**
         * Limit in seconds; the capture screen receives it converted to milliseconds, and 0 is
         * passed through as 0.
         */
        private int maxTime;

        public RecordAudioRequest() {
            super();

            this.format = DEFAULT_FORMAT;
            this.encoder = DEFAULT_ENCODER;
            this.maxTime = 0;
        }

        /**
         * Used by callers that give all three values; checkRecordAudioRequestParams may still
         * replace a format or encoder of 0 with its concrete default.
         */
        public RecordAudioRequest(int format, int encoder, int maxTime) {
            super();

            this.format = format;
            this.encoder = encoder;
            this.maxTime = maxTime;
        }

        public int getFormat() {
            return format;
        }

        public void setFormat(int format) {
            this.format = format;
        }

        public int getEncoder() {
            return encoder;
        }

        public void setEncoder(int encoder) {
            this.encoder = encoder;
        }

        public int getMaxTime() {
            return maxTime;
        }

        public void setMaxtime(int maxTime) {
            this.maxTime = maxTime;
        }
    }

    /**
     * Bundle keys under which onSaveInstanceState stores the pending capture settings.
     */
    private static final String EXTRA_IMAGE_TARGET = "imageTarget";
    private static final String EXTRA_IMAGE_MAX_SIZE = "imageMaxSize";
    private static final String EXTRA_OUTPUT_IMAGE_PATH = "outputImagePath";
    private static final String EXTRA_OUTPUT_VIDEO_PATH = "outputVideoPath";

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell camera,
     * recorder and media browser results apart.
     */
    private static final int IMAGE_SYSTEM_CAPTURE_CODE = 1000;
    private static final int IMAGE_CUSTOM_CAPTURE_CODE = 1001;
    private static final int VIDEO_CAPTURE_CODE = 1003;
    private static final int OPEN_GALLERY_IMAGE_CODE = 1004;
    private static final int OPEN_GALLERY_AUDIO_CODE = 1005;
    private static final int OPEN_GALLERY_VIDEO_CODE = 1006;
    private static final int AUDIO_RECORD_CODE = 1002;

    /**
     * Codes for runtime permission requests. They reuse numbers from the activity codes, but they
     * arrive through onRequestPermissionResult, a separate callback.
     */
    private static final int CODE_PERMISSION_GET_IMAGE = 1000;
    private static final int CODE_PERMISSION_GET_VIDEO = 1001;
    private static final int CODE_PERMISSION_RECORD_AUDIO = 1002;
    private static final int CODE_PERMISSION_GET_AUDIO_FROM_RECORDER = 1003;
    private static final int CODE_PERMISSION_GET_IMAGE_FROM_GALLERY = 1004;
    private static final int CODE_PERMISSION_GET_VIDEO_FROM_GALLERY = 1005;
    private static final int CODE_PERMISSION_GET_AUDIO_FROM_GALLERY = 1006;
    /**
     * Passed as the action code of the never-ask permission dialogs; onActivityResult treats it as
     * a return from the settings screen and resumes the pending action.
     */
    private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1007;

    /**
     * Recording file extensions, chosen by getExtensionByOutputFormat from the output format
     * number.
     */
    private static final String AMR_FILE_EXTENSION = ".amr";
    private static final String AAC_FILE_EXTENSION = ".aac";
    private static final String THREGPP_FILE_EXTENSION = ".3gp";
    private static final String MPEG4_FILE_EXTENSION = ".mp4";

    /**
     * VideoCompress quality levels; the range check in getVideoGalleryResponse uses HIGH as the
     * lower bound and LOW as the upper bound.
     */
    private static final int COMPRESS_QUALITY_HIGH = 1;
    private static final int COMPRESS_QUALITY_MEDIUM = 2;
    private static final int COMPRESS_QUALITY_LOW = 3;

    /**
     * One recorder or player shared by all plugin instances. Each new recording or playback
     * replaces it, and releaseAudioManager stops it and clears it.
     */
    private static AudioManager mAudioMgr;

    // ============================================================
    // Plugin state.
    // ============================================================

    final int MIN_QUALITY_IMAGE = 20;
    /**
     * The reduce factor and the minimum quality, 10 and 20, are passed with the size limit to
     * ImageHelper.compressImage.
     */
    final int QUALITY_REDUCE_FACTOR = 10;
    /**
     * Bound given to ImageHelper.resizeImage before each compression.
     */
    final int MAX_IMAGE_SIZE = 1280;
    /**
     * 15 * 1024 = 15360 KB, reported to the caller as sizeLimit in camera video replies.
     */
    final int MAX_VIDEO_SIZE_IN_KB = 15 * 1024;

    /**
     * Settings of the last image or video request. They outlive the call because the camera or
     * browser result arrives later in onActivityResult.
     */
    private String mOutputImagePath = "";
    private String mImageTarget = "";
    private int mImageMaxSize = 0;
    /**
     * Starts at 80 and is reset to 80 whenever a request gives a quality of zero or less.
     */
    private int mImageQuality = 80;
    private String mOutputVideoPath = "";
    /**
     * Set by camera image and video requests and read when their result is processed.
     */
    private boolean mSaveToGallery = false;
    /**
     * Read by sendNullOrNoResult to choose between a null result and no result on cancel.
     */
    private boolean mNotifyOnCancel = false;
    /**
     * Written by the gallery requests; the last one applied decides whether gallery replies are
     * arrays.
     */
    private boolean mIsMultiSelection = false;
    /**
     * Used only by video picks; starts at COMPRESS_QUALITY_HIGH and is kept when a request is
     * null.
     */
    private int mVideoCompressQuality = COMPRESS_QUALITY_HIGH;
    private boolean mVideoGalleryHideDialog = false;

    /**
     * Remembers which action waits for a permission, so a return from the settings screen can
     * resume the right one.
     */
    private int mCurrentPermissionRequestCode = 0;
    /**
     * These are filled only when a permission is missing, and are read back when the permission
     * outcome arrives.
     */
    private GetImageFromCameraRequest mGetImageFromCameraRequest;
    private GalleryImageRequest mGalleryImageRequest;
    private GetVideoFromCameraRequest mGetVideoFromCameraRequest;
    private GalleryVideoRequest mGalleryVideoRequest;
    private GalleryAudioRequest mGalleryAudioRequest;
    private RecordAudioRequest mRecordAudioRequest;

    // ============================================================
    // Lifecycle
    // ============================================================

    /**
     * Executes the requested action.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Logs every action name, including unknown ones.
        Log.d(TAG, action);

        // Stored before dispatch because onActivityResult and the background responders reply
        // through this field.
        this.callbackContext = callbackContext;

        // Get Image from Camera
        if (action.equals("GetImageFromCamera")) {
            // Each handler queues its work and returns at once; the JavaScript callback is
            // answered later through the context.
            getImageFromCamera(action, args, callbackContext);

            return true;
        }
        // Get Image from Gallery
        else if (action.equals("GetImageFromGallery")) {
            getImageFromGallery(action, args, callbackContext);

            return true;
        }
        // Open Image
        else if (action.equals("OpenImage")) {
            openImage(action, args, callbackContext);

            return true;
        }
        // Get Video from Camera
        else if (action.equals("GetVideoFromCamera")) {
            getVideoFromCamera(action,args, callbackContext);

            return true;
        }
        // Get Video from Gallery
        else if (action.equals("GetVideoFromGallery")) {
            getVideoFromGallery(action,args, callbackContext);

            return true;
        }
        // Open Video
        else if (action.equals("OpenVideo")) {
            openVideo(action, args, callbackContext);

            return true;
        }
        // Get Audio from Recorder
        else if (action.equals("GetAudioFromRecorder")) {
            getAudioFromRecorder(action, args, callbackContext);

            return true;
        }
        // Get Audio from Gallery
        else if (action.equals("GetAudioFromGallery")) {
            getAudioFromGallery(action, args, callbackContext);

            return true;
        }
        // Open Audio
        else if (action.equals("OpenAudio")) {
            openAudio(action, args, callbackContext);

            return true;
        }
        // Start Recording Audio
        else if (action.equals("StartRecordingAudio")) {
            startRecordingAudio(action, args, callbackContext);

            return true;
        }
        // Stop Recording Audio
        else if (action.equals("StopRecordingAudio")) {
            stopRecordingAudio(action, args, callbackContext);

            return true;
        }
        // Start Playing Audio
        else if (action.equals("StartPlayingAudio")) {
            startPlayingAudio(action, args, callbackContext);

            return true;
        }
        // Stop Playing Audio
        else if (action.equals("StopPlayingAudio")) {
            stopPlayingAudio(action, args, callbackContext);

            return true;
        }
        // Save to Gallery
        else if (action.equals("SaveToGallery")) {
            saveToGallery(action, args, callbackContext);

            return true;
        }

        // Unrecognised actions return false, which Cordova reports to the caller as an invalid
        // action.
        return false;
    }

    /**
     * Called when app goes in background
     */
    @Override
    public void onPause(boolean multitasking) {
        // Stops any playback or recording when the app is paused; releaseAudioManager deletes the
        // file of an unfinished recording.
        super.onPause(multitasking);

        // Release audio resources
        releaseAudioManager();

        // Hide recording notification
        hideRecordingNotification();
    }

    /**
     * Called when App receives messages.
     */
    @Override
    public Object onMessage(String id, Object data) {
        // Navigation messages stop audio in the same way as onPause, so audio does not continue on
        // the next screen.
        if (id.equals("backToPreviousPage")
                || id.equals("goToScreen")) {
            // Release audio resources
            releaseAudioManager();

            // Hide recording notification
            hideRecordingNotification();
        }

        // Every message, handled or not, is still forwarded to the base plugin.
        return super.onMessage(id, data);
    }

    /**
     * Saves plugin values
     */
    @Override
    public Bundle onSaveInstanceState() {
        // Only the image target, output paths and size limit are saved. Quality, gallery flag,
        // cancel flag and multi-selection are not, so a recreated plugin uses their initial
        // values.
        Bundle state = new Bundle();
        state.putString(EXTRA_IMAGE_TARGET, mImageTarget);
        state.putString(EXTRA_OUTPUT_IMAGE_PATH, mOutputImagePath);
        state.putInt(EXTRA_IMAGE_MAX_SIZE, mImageMaxSize);
        // Saved so a video captured while the activity was recreated can still be found in
        // onActivityResult.
        state.putString(EXTRA_OUTPUT_VIDEO_PATH, mOutputVideoPath);

        return state;
    }

    /**
     * Restores plugin values
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state,
                                                CallbackContext context) {
        // Runs before onActivityResult when Cordova restores the plugin after the activity was
        // recreated.
        super.onRestoreStateForActivityResult(state, context);

        // Restores the reply channel; without it, the result of the pending activity would have no
        // context to answer.
        this.callbackContext = context;
        mImageTarget = state.getString(EXTRA_IMAGE_TARGET);
        mOutputImagePath = state.getString(EXTRA_OUTPUT_IMAGE_PATH);
        // A missing key gives 0, which skips resizing of the captured photo.
        mImageMaxSize = state.getInt(EXTRA_IMAGE_MAX_SIZE, 0);
        // A missing key gives "", which the existence check in onActivityResult reports as
        // FileNotFound.
        mOutputVideoPath = state.getString(EXTRA_OUTPUT_VIDEO_PATH, "");
    }

    /**
     * Handles OnActivityResult.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent intent) {
        // Capture image from camera
        if ((requestCode == IMAGE_CUSTOM_CAPTURE_CODE)
                || (requestCode == IMAGE_SYSTEM_CAPTURE_CODE)) {
            // Only RESULT_OK processes the photo; any other code counts as a cancel.
            if ((resultCode == Activity.RESULT_OK)) {
                float degrees = (float)0.0;
                if (intent != null) {
                    // Rotation reported by the capture screen, 0 when the extra is absent.
                    degrees = intent.getFloatExtra("degrees", (float)0.0);
                }

                // Both camera codes share this path; the code is passed on because processing
                // differs between system and custom camera output.
                sendCaptureImageResponse(requestCode, degrees);
            }
            else {
                // Cancel: a null result if the request set notifyOnCancel, otherwise no result.
                this.sendNullOrNoResult(this.callbackContext);
            }
        }
        // Get audio from recorder
        else if ((requestCode == AUDIO_RECORD_CODE)) {
            // Success
            if (resultCode == Activity.RESULT_OK) {
                // Checks result
                if ((intent != null) && (intent.getExtras() != null)) {
                    // Extras written by AudioCaptureActivity; missing values give null, 0 and 0.
                    String filePath = intent.getStringExtra("filePath");
                    int duration = intent.getIntExtra("audioDuration", 0);
                    long size = intent.getLongExtra("fileSize", 0l);

                    // Duration and size are passed through as reported, without re-reading the
                    // file.
                    RecordAudioResponse response = new RecordAudioResponse(filePath, duration, size);

                    try {
                        JSONObject responseJSON = this.getJsonObject(response);
                        this.callbackContext.success(responseJSON);
                    }
                    catch (JSONException ex) {
                        error(this.callbackContext, "GetAudioFromRecorder", ex);
                    }
                }
                else {
                    this.sendNullOrNoResult(this.callbackContext);
                }
            }
            // Canceled or error
            else {
                // Logs error
                if ((intent != null) && (intent.getExtras() != null)) {
                    // The capture screen reports its failure as an AudioCaptureActivity.ErrorCode,
                    // logged by name before the cancel reply.
                    AudioCaptureActivity.ErrorCode errorCode = (AudioCaptureActivity.ErrorCode)intent.getSerializableExtra("errorCode");

                    AMPLogManager.error("GetAudioFromRecorder error: " + errorCode.name());
                }

                // Failures and cancels both end as a null result or no result, depending on
                // mNotifyOnCancel.
                this.sendNullOrNoResult(this.callbackContext);
            }
        }
        // Capture video
        else if (requestCode == VIDEO_CAPTURE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // mOutputVideoPath is where the camera was told to write; an OK result without
                    // a file there is reported as FileNotFound.
                    if (FilesUtil.exists(mOutputVideoPath)) {
                        sendCaptureVideoResponse(mOutputVideoPath);
                    }
                    else {
                        this.sendErrorResponse(this.callbackContext, MediaError.FileNotFound.value, "File not found");
                    }
                }
                catch (Exception ex) {
                    // Errors from gallery copying, thumbnail creation or metadata parsing are
                    // reported under the GetVideoFromCamera action.
                    error(this.callbackContext, "GetVideoFromCamera", ex);
                }
            }
            else {
                this.sendNullOrNoResult(this.callbackContext);
            }
        }
        // Get images, videos or audios from gallery
        else if ((requestCode == OPEN_GALLERY_IMAGE_CODE) ||
                (requestCode == OPEN_GALLERY_AUDIO_CODE) ||
                (requestCode == OPEN_GALLERY_VIDEO_CODE)) {
            // With RESULT_OK, sendGalleryResponse reads the picked files from the intent extras.
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    sendGalleryResponse(intent, requestCode);
                }
            }
            else {
                // Picker cancel follows the same null or no-result rule as the camera paths.
                this.sendNullOrNoResult(this.callbackContext);
            }
        }
        else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
            // The user may have changed the permission in settings, so each branch checks it again
            // before resuming the stored request.
            if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_IMAGE) {
                if (hasCameraPermission()) {
                    // Resumes with the request saved when the permission was first missing.
                    getImageFromCamera(this.callbackContext, mGetImageFromCameraRequest);
                } else {
                    sendNoResult(this.callbackContext);
                }
            }
            else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_VIDEO) {
                if (hasCameraPermission()) {
                    getVideoFromCamera(this.callbackContext, mGetVideoFromCameraRequest);
                } else {
                    sendNoResult(this.callbackContext);
                }
            }
            else if (mCurrentPermissionRequestCode == CODE_PERMISSION_RECORD_AUDIO) {
                if (hasAudioPermission()) {
                    try {
                        startRecordingAudio(this.callbackContext, mRecordAudioRequest);
                    }
                    catch (IOException ex) {
                        error(this.callbackContext, "StartRecordingAudio", ex);
                    }
                } else {
                    sendNoResult(this.callbackContext);
                }
            }
            else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_AUDIO_FROM_RECORDER) {
                if (hasAudioPermission()) {
                    getAudioFromRecorder(this.callbackContext, mRecordAudioRequest);
                } else {
                    sendNoResult(this.callbackContext);
                }
            }
            else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_IMAGE_FROM_GALLERY) {
                // From Android 13 (TIRAMISU) media access uses per-type permissions; earlier
                // versions use READ_EXTERNAL_STORAGE.
                boolean hasPermission = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? hasMediaImagesPermission() : hasStoragePermission());

                if (hasPermission) {
                    getImageFromGallery(this.callbackContext, mGalleryImageRequest);
                } else {
                    sendNoResult(this.callbackContext);
                }
            }
            else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_VIDEO_FROM_GALLERY) {
                // Same version split for videos, using READ_MEDIA_VIDEO on Android 13 and later.
                boolean hasPermission = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? hasMediaVideoPermission() : hasStoragePermission());

                if (hasPermission) {
                    getVideoFromGallery(mGalleryVideoRequest);
                } else {
                    sendNoResult(this.callbackContext);
                }
            }
            else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_AUDIO_FROM_GALLERY) {
                boolean hasPermission = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? hasMediaAudioPermission() : hasStoragePermission());

                if (hasPermission) {
                    getAudioFromGallery(mGalleryAudioRequest);
                } else {
                    sendNoResult(this.callbackContext);
                }
            }
        }
        else {
            // Request codes that this plugin did not start get the base class's no-result reply.
            this.sendNoResult();
        }

        // The base class is notified for every request code, after the plugin's own handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
        // Walks the returned permissions, but each branch reads grantResults[0]; the request
        // helpers here ask for a single permission at a time.
        for (int i = 0; i < permissions.length; i++) {
            // Camera
            if (permissions[i].equals("android.permission.CAMERA")) {
                // On grant, the request code decides whether the saved photo or video request
                // resumes.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_GET_IMAGE) {
                        getImageFromCamera(this.callbackContext, mGetImageFromCameraRequest);
                    }
                    else if (requestCode == CODE_PERMISSION_GET_VIDEO) {
                        getVideoFromCamera(this.callbackContext, mGetVideoFromCameraRequest);
                    }
                } else {
                    // A denial answers the pending call with no result instead of an error.
                    sendNoResult(this.callbackContext);
                }
            }
            // Microphone
            else if (permissions[i].equals("android.permission.RECORD_AUDIO")) {
                // The microphone grant resumes either a direct recording or the capture screen,
                // depending on the request code.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_RECORD_AUDIO) {
                        try {
                            startRecordingAudio(this.callbackContext, mRecordAudioRequest);
                        }
                        catch (IOException ex) {
                            error(this.callbackContext, "StartRecordingAudio", ex);
                        }
                    }
                    else if (requestCode == CODE_PERMISSION_GET_AUDIO_FROM_RECORDER) {
                        getAudioFromRecorder(this.callbackContext, mRecordAudioRequest);
                    }
                }
                else {
                    sendNoResult(this.callbackContext);
                }
            }
            // Storage and Media
            else if ((permissions[i].equals("android.permission.READ_EXTERNAL_STORAGE")) ||
                    (permissions[i].equals("android.permission.READ_MEDIA_IMAGES")) ||
                    (permissions[i].equals("android.permission.READ_MEDIA_VIDEO")) ||
                    (permissions[i].equals("android.permission.READ_MEDIA_AUDIO"))) {
                // The storage and media permissions all resume the gallery request that matches
                // the request code.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_GET_IMAGE_FROM_GALLERY) {
                        getImageFromGallery(this.callbackContext, mGalleryImageRequest);
                    }
                    else if (requestCode == CODE_PERMISSION_GET_VIDEO_FROM_GALLERY) {
                        getVideoFromGallery(mGalleryVideoRequest);
                    }
                    else if (requestCode == CODE_PERMISSION_GET_AUDIO_FROM_GALLERY) {
                        getAudioFromGallery(mGalleryAudioRequest);
                    }
                } else {
                    sendNoResult(this.callbackContext);
                }
            }
        }

        // Logs the outcome for every permission result, whatever branch ran.
        Global.logPermission(permissions, grantResults);
    }

    // ============================================================
    // Get Image from Camera
    // ============================================================

    private void getImageFromCamera(final String action,
                                    final JSONArray args,
                                    final CallbackContext context) {
        // Parsing and the permission check run on Cordova's thread pool, off the thread that
        // called execute.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GetImageFromCameraRequest request = null;

                    // Without an argument the request stays null, and the camera uses the settings
                    // left by earlier requests.
                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GetImageFromCameraRequest.class);
                    }

                    // With the permission already granted, the camera opens straight from this
                    // worker thread.
                    if (hasCameraPermission()) {
                        getImageFromCamera(context, request);
                    } else {
                        // Stored together with the pending code so both the permission callback
                        // and a return from settings can resume it.
                        mGetImageFromCameraRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_IMAGE;
                        requestCameraPermission(CODE_PERMISSION_GET_IMAGE);
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Copies the request into the shared image fields, creates a temporary output path and
     * launches the chosen camera. A null request keeps the previous field values and uses the
     * system camera.
     */
    private void getImageFromCamera(CallbackContext context, GetImageFromCameraRequest request) {
        boolean useCustomCamera = false;

        // These fields are read again when the photo comes back in onActivityResult.
        if (request != null) {
            mImageTarget = request.getTarget();
            mImageMaxSize = request.getMaxSize();
            // A quality of 0 or -5 becomes 80; 95 stays 95.
            mImageQuality = request.getQuality() > 0 ? request.getQuality() : 80;
            useCustomCamera = request.isCustomCamera();
            mSaveToGallery = request.isSaveToGallery();
            mNotifyOnCancel = request.isNotifyOnCancel();
        }

        // Creates a temporal image
        String directoryPath = Path.getTemporaryDir();

        // When no temporary directory is available, no camera is launched.
        if (directoryPath != null) {
            FilesUtil.createDirectory(directoryPath, false, true);
            // The name is the current time in milliseconds, giving a path like the temporary
            // directory followed by <millis>.jpg.
            String fileName = String.valueOf(System.currentTimeMillis());
            mOutputImagePath = directoryPath + fileName + ".jpg";

            // The custom camera is used only when the request asked for it.
            if (useCustomCamera) {
                // Use custom camera
                captureImageFromCustomCamera(mOutputImagePath);
            } else {
                // Use system camera
                captureImageFromSystemCamera(mOutputImagePath);
            }
        }
    }

    /**
     * Capture image from system camera.
     */
    private void captureImageFromSystemCamera(String outputPath) {
        // The system camera writes straight into the temporary file, whose URI comes from
        // FilesUtil.getUriForFile so the camera app can reach it.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(outputPath);
        // The temporary file is passed as the output target through MediaStore.EXTRA_OUTPUT.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesUtil.getUriForFile(this.getActivity().getApplicationContext(), file));

        // Progress dialog shown while the camera starts, and dismissed on both paths.
        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));

        try {
            // Success is reported later by onActivityResult under IMAGE_SYSTEM_CAPTURE_CODE.
            this.cordova.startActivityForResult(this, intent, IMAGE_SYSTEM_CAPTURE_CODE);
            dismissProgressDialog();
        }
        catch (Exception ex) {
            dismissProgressDialog();
            // If starting the system camera throws, for example when no app handles the capture
            // intent, the in-app camera is used with the same path.
            captureImageFromCustomCamera(outputPath);
        }
    }

    /*
     * Capture image from custom camera.
     */
    private void captureImageFromCustomCamera(String outputPath) {
        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));

        // The in-app camera receives the output path, the JPEG quality and its localized labels.
        Intent intent = new Intent(this.getActivity(), CameraActivity.class);
        intent.putExtra("imagePath", outputPath);
        intent.putExtra("imageQuality", mImageQuality);
        // Labels are sent as a HashMap extra built by getCameraTexts.
        intent.putExtra("texts", getCameraTexts());
        this.cordova.startActivityForResult(this, intent, IMAGE_CUSTOM_CAPTURE_CODE);
        dismissProgressDialog();
    }

    private void sendCaptureImageResponse(final int requestCode, final float degrees) {
        // Decoding, compressing and saving images is heavy, so it runs on the thread pool instead
        // of the callback thread.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Resizing happens only with a size limit. The orientation tag is read before
                    // compressImage rewrites the file and is written back to the result
                    // afterwards.
                    if (mImageMaxSize > 0) {
                        // In case of resize image we must detect image rotation
                        String rotation = new ExifInterface(mOutputImagePath).getAttribute(ExifInterface.TAG_ORIENTATION);

                        // Resize image
                        compressImage(mOutputImagePath, mImageMaxSize);

                        // Set image rotation
                        ExifInterface finalImage = new ExifInterface(mOutputImagePath);
                        // Copies the orientation read before compression into the compressed file.
                        finalImage.setAttribute(ExifInterface.TAG_ORIENTATION, rotation);
                        finalImage.saveAttributes();
                    }

                    // System camera output is rotated according to its EXIF orientation; custom
                    // camera output is only re-encoded at the chosen quality.
                    if (requestCode == IMAGE_SYSTEM_CAPTURE_CODE) {
                        // Rotate image
                        rotateImage(mOutputImagePath, mImageQuality);
                    } else {
                        // Optimize or scale image
                        saveImage(mOutputImagePath, mImageQuality);
                    }

                    // The gallery copy is made after processing, so it contains the final pixels.
                    if (mSaveToGallery) {
                        saveToGallery(mOutputImagePath, MediaHelper.MEDIA_TYPE_IMAGE);
                    }

                    // Creates a thumbnail
                    ImageHelper.saveThumbnail(mOutputImagePath);

                    // Gets file size
                    long size = FilesUtil.getFileSize(mOutputImagePath, FilesUtil.SIZE_KB);

                    // The reply carries the processed path, its size in KB, the echoed target and
                    // the rotation from the capture screen.
                    GetImageFromCameraResponse response = new GetImageFromCameraResponse(mOutputImagePath, size, mImageTarget, degrees);
                    JSONObject responseJSON = getJsonObject(response);
                    callbackContext.success(responseJSON);
                    // Asks the runtime to collect the bitmaps decoded during processing.
                    System.gc();
                }
                catch (Exception ex) {
                    error(callbackContext, "GetImageFromCamera", ex);
                }
            }
        });
    }

    private void sendGalleryResponse(final Intent data, final int requestCode) {
        // Copying, compressing and measuring the picked files runs on the thread pool.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // MediaActivity returns the picked files as a parcelable list under
                    // EXTRA_FILES.
                    ArrayList<MediaHelper.MediaFile> files = data.getParcelableArrayListExtra(MediaActivity.EXTRA_FILES);

                    // No files, or a missing extra, is answered with FileNotFound.
                    if ((files != null) && (files.size() > 0)) {
                        GalleryResponse[] response = getGalleryResponse(files, getMediaType(requestCode));

                        // Multiselection
                        if (mIsMultiSelection) {
                            // Multi-selection answers with a JSON array of every processed file.
                            JSONArray responseJSON = getJsonArray(response);
                            callbackContext.success(responseJSON);
                        }
                        // No multiselection
                        else {
                            // Single selection answers with an object built from the first
                            // processed file only.
                            JSONObject responseJSON = getJsonObject(response[0]);
                            callbackContext.success(responseJSON);
                        }
                    } else {
                        sendErrorResponse(MediaError.FileNotFound.value, "Files not found");
                    }
                } catch (Exception ex) {
                    // Any failure during processing, including a worker's rethrown exception or a
                    // timeout, becomes a GenericError with the exception message.
                    sendErrorResponse(CommonError.GenericError.value, ex.getMessage());
                }
            }
        });
    }

    /**
     * Chooses the processing by media type, using the settings stored when the browser was opened.
     */
    private GalleryResponse[] getGalleryResponse(ArrayList<MediaHelper.MediaFile> files, int mediaType) throws Exception {
        if (mediaType == MediaHelper.MEDIA_TYPE_IMAGE) {
            return getImageGalleryResponse(files, mImageTarget, mImageMaxSize, mImageQuality);
        } else if (mediaType == MediaHelper.MEDIA_TYPE_AUDIO) {
            return getAudioGalleryResponse(files);
        } else if (mediaType == MediaHelper.MEDIA_TYPE_VIDEO) {
            return getVideoGalleryResponse(files, mVideoCompressQuality, mVideoGalleryHideDialog);
        }

        // An unknown media type gives an empty array.
        return new GalleryResponse[0];
    }

    private GalleryImageResponse[] getImageGalleryResponse(final ArrayList<MediaHelper.MediaFile> files,
                                                           final String target,
                                                           final int maxSize,
                                                           final int quality) throws Exception {
        // Synchronized because up to five workers add to it at once. Entries appear in completion
        // order, which need not match the order in which the files were picked.
        final List<GalleryImageResponse> responses = Collections.synchronizedList(new ArrayList<GalleryImageResponse>());
        // A fresh pool of five threads for each call, so at most five images are processed at a
        // time.
        final ThreadPoolExecutor mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        // One-slot array that lets the lambdas record a failure; if several workers fail, the last
        // one written wins.
        final Exception[] exception = {null};

        for (MediaHelper.MediaFile file : files) {
            // Each picked file is copied, resized and re-encoded in its own task.
            mExecutor.execute(() -> {
                try {
                    GalleryImageResponse response = getImageGalleryResponse(file, target, maxSize, quality);
                    responses.add(response);
                } catch (Exception ex) {
                    exception[0] = ex;
                    // On the first failure, shutdownNow interrupts running workers and drops files
                    // still queued.
                    mExecutor.shutdownNow();
                }
            });
        }

        // shutdown lets queued tasks finish but accepts no new ones, which awaitTermination needs
        // to be able to return.
        mExecutor.shutdown();

        try {
            // Waits up to five minutes in total; on timeout, the workers are stopped and a
            // TimeoutException is reported instead.
            if (!mExecutor.awaitTermination(5, TimeUnit.MINUTES)) {
                mExecutor.shutdownNow();
                exception[0] = new TimeoutException("Image processing timed out");
            }
        } catch (InterruptedException e) {
            // An interrupted wait is only printed, and the method goes on with whatever results
            // exist.
            e.printStackTrace();
        }

        // Clears any progress dialog left by the compressImage calls of the workers.
        dismissProgressDialog();

        // Throw exception
        if (exception[0] != null) {
            // Failures are rethrown on the calling thread, where sendGalleryResponse turns them
            // into an error reply.
            throw exception[0];
        }

        // Convert list to array
        return responses.toArray(new GalleryImageResponse[responses.size()]);
    }

    /**
     * Works on a temporary copy, so the user's original file is not changed.
     */
    private GalleryImageResponse getImageGalleryResponse(MediaHelper.MediaFile file, String target, int maxSize, int quality) throws Exception {
        // The source path comes from MediaFile.getData, and the copy's path is returned by
        // FilesManager.
        String destinationPath = FilesManager.copyFileToTemp(file.getData());

        // Resize image
        compressImage(destinationPath, maxSize);

        // Optimize image
        saveImage(destinationPath, quality);

        // Creates a thumbnail
        ImageHelper.saveThumbnail(destinationPath);

        // Size measured after resizing and re-encoding, in KB.
        long size = FilesUtil.getFileSize(destinationPath, FilesUtil.SIZE_KB);
        GalleryImageResponse response = new GalleryImageResponse(destinationPath, size, target);

        return response;
    }

    /**
     * Same five-thread pattern as the image path, but each task only copies the file and reads its
     * duration.
     */
    private GalleryAudioResponse[] getAudioGalleryResponse(final ArrayList<MediaHelper.MediaFile> files) throws Exception {
        final List<GalleryAudioResponse> responses = Collections.synchronizedList(new ArrayList<GalleryAudioResponse>());
        final ThreadPoolExecutor mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        final Exception[] exception = {null};

        for (MediaHelper.MediaFile file : files) {
            mExecutor.execute(() -> {
                try {
                    GalleryAudioResponse response = getAudioGalleryResponse(file);
                    responses.add(response);
                } catch (Exception ex) {
                    exception[0] = ex;
                    mExecutor.shutdownNow();
                }
            });
        }

        mExecutor.shutdown();

        try {
            if (!mExecutor.awaitTermination(5, TimeUnit.MINUTES)) {
                mExecutor.shutdownNow();
                exception[0] = new TimeoutException("Audio processing timed out");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        dismissProgressDialog();

        // Throw exception
        if (exception[0] != null) {
            throw exception[0];
        }

        // Convert list to array
        return responses.toArray(new GalleryAudioResponse[responses.size()]);
    }

    /**
     * Audio is copied without transcoding.
     */
    private GalleryAudioResponse getAudioGalleryResponse(MediaHelper.MediaFile file) throws IOException {
        // The reply points to this temporary copy, not to the picked file.
        String destinationPath = FilesManager.copyFileToTemp(file.getData());
        long size = FilesUtil.getFileSize(destinationPath, FilesUtil.SIZE_KB);
        // The cast requires MediaActivity to deliver audio entries as MediaHelper.AudioFile; the
        // millisecond duration is divided by 1000 to give seconds.
        int duration = Math.round(((MediaHelper.AudioFile) file).getDuration() / TimeUnit.SECONDS.toMillis(1));
        GalleryAudioResponse response = new GalleryAudioResponse(destinationPath, size, duration);

        return response;
    }

    /**
     * Compresses the picked videos in parallel when the quality is 1 to 3; otherwise it copies
     * them one after another on the calling thread.
     */
    private GalleryVideoResponse[] getVideoGalleryResponse(final ArrayList<MediaHelper.MediaFile> files,
                                                           final int quality,
                                                           final boolean hideProgressDialog) throws Exception {
        // Synchronized for the parallel branch; the sequential branch adds from a single thread.
        final List<GalleryVideoResponse> responses = Collections.synchronizedList(new ArrayList<GalleryVideoResponse>());

        // Check if it must compress
        if ((quality >= COMPRESS_QUALITY_HIGH) && (quality <= COMPRESS_QUALITY_LOW)) {
            // Five compression tasks at most run at a time, sharing one failure slot as in the
            // image path.
            final ThreadPoolExecutor mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
            final Exception[] exception = {null};

            if (!hideProgressDialog) {
                // A single progress bar covers every file; its value is the average of the
                // per-file percentages.
                showProgressBarDialog(LanguageManager.getText("Video"), LanguageManager.getText("CompressingVideo"), null);
            }

            // One slot per file, written by that file's listener and read to compute the overall
            // progress.
            final float[] percents = new float[files.size()];

            for (int i = 0; i < files.size(); i++) {
                final MediaHelper.MediaFile file = files.get(i);

                final int fileIndex = i;
                // fileIndex is copied into a final local so each listener writes its own slot.
                mExecutor.execute(() -> {
                    try {
                        VideoCompress.CompressListener listener = new VideoCompress.CompressListener() {
                            @Override
                            public void onStart() {
                                // onStart and onSuccess pin the slot to 0 and 100, so finished
                                // files count fully.
                                percents[fileIndex] = 0;
                            }

                            @Override
                            public void onSuccess() {
                                percents[fileIndex] = 100;
                            }

                            @Override
                            public void onFail() {
                            }

                            @Override
                            public void onProgress(float percent) {
                                // Without a dialog, progress is neither recorded nor shown.
                                if (!hideProgressDialog) {
                                    percents[fileIndex] = percent;
                                    float progress = 0;

                                    for (float p : percents) {
                                        progress += p;
                                    }

                                    // Average over all files: two files at 50 and 100 percent give
                                    // 75.
                                    progress = progress/percents.length;
                                    updateProgressBarValue((int) progress);
                                }
                            }
                        };

                        // Blocks this worker until the compression of its file completes.
                        GalleryVideoResponse response = getVideoGalleryResponse(file, quality, listener);
                        responses.add(response);
                    } catch (Exception ex) {
                        exception[0] = ex;
                        // Stops the remaining compressions after the first failure.
                        mExecutor.shutdownNow();
                    }
                });
            }

            mExecutor.shutdown();

            try {
                // The five-minute limit covers all videos together, not each one.
                if (!mExecutor.awaitTermination(5, TimeUnit.MINUTES)) {
                    mExecutor.shutdownNow();
                    exception[0] = new TimeoutException("Video compression timed out");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The dialog is dismissed only if this method showed it.
            if (!hideProgressDialog) {
                dismissProgressDialog();
            }

            // Throw exception
            if (exception[0] != null) {
                // Rethrown so sendGalleryResponse can answer with an error.
                throw exception[0];
            }
        } else {
            // No compression
            for (MediaHelper.MediaFile file : files) {
                // No compression: each video is copied and measured in turn.
                GalleryVideoResponse response = getVideoGalleryResponse(file);
                responses.add(response);
            }
        }

        // Convert list to array
        return responses.toArray(new GalleryVideoResponse[responses.size()]);
    }

    /**
     * Copies the video to a temporary path, reads its rotation, compresses it and returns the
     * temporary path with its size and duration.
     */
    private GalleryVideoResponse getVideoGalleryResponse(MediaHelper.MediaFile file, int quality, VideoCompress.CompressListener listener) throws IOException, ExecutionException, InterruptedException {
        // Copy file to temporal path and compress it
        String destinationPath = FilesManager.copyFileToTemp(file.getData());

        // Get metadata
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Rotation read from the source and passed to the compressor with the paths.
        String metadata;
        // The retriever reads the original source, not the temporary copy.
        try {
            retriever.setDataSource(file.getData());
            metadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        } finally {
            // Released in finally so the native retriever is freed even when reading fails.
            retriever.release();
        }

        // Compress video
        VideoCompress.VideoCompressTask task = new VideoCompress.VideoCompressTask(listener, quality);
        // get() waits for the task; a failure inside it arrives as ExecutionException and an
        // interrupt as InterruptedException.
        task.execute(
                file.getData(),
                destinationPath,
                metadata
        ).get();

        // Creates a thumbnail
        ImageHelper.saveThumbnail(destinationPath);

        // Gets file size
        long size = FilesUtil.getFileSize(destinationPath, FilesUtil.SIZE_KB);

        // Requires a MediaHelper.VideoFile entry; its millisecond duration is divided by 1000.
        int duration = Math.round(((MediaHelper.VideoFile) file).getDuration() / TimeUnit.SECONDS.toMillis(1));
        GalleryVideoResponse response = new GalleryVideoResponse(destinationPath, size, duration);

        return response;
    }

    /**
     * Copy-only variant used when no compression quality applies; the thumbnail and size come from
     * the copy.
     */
    private GalleryVideoResponse getVideoGalleryResponse(MediaHelper.MediaFile file) throws IOException {
        // Copy file to temporal path
        String destinationPath = FilesManager.copyFileToTemp(file.getData());

        // Creates a thumbnail
        ImageHelper.saveThumbnail(destinationPath);

        // Gets file size
        long size = FilesUtil.getFileSize(destinationPath, FilesUtil.SIZE_KB);

        int duration = Math.round(((MediaHelper.VideoFile) file).getDuration() / TimeUnit.SECONDS.toMillis(1));
        GalleryVideoResponse response = new GalleryVideoResponse(destinationPath, size, duration);

        return response;
    }

    /**
     * Shows a progress dialog while the image is resized and then compressed in place at the same
     * path.
     */
    private void compressImage(String outputPath, int imagemaxSize) throws Exception {
        // A limit of zero or less skips both steps and shows no dialog.
        if (imagemaxSize > 0) {
            showProgressDialog(LanguageManager.getText("Image"), LanguageManager.getText("CompressingImage"));

            try {
                // Resize image
                ImageHelper.resizeImage(outputPath, MAX_IMAGE_SIZE);

                // Compress image
                ImageHelper.compressImage(outputPath, imagemaxSize, QUALITY_REDUCE_FACTOR, MIN_QUALITY_IMAGE);
            }
            catch (Exception ex) {
                // Errors are passed on unchanged; the catch only exists next to the finally.
                throw ex;
            }
            finally
            {
                // The dialog is closed whether compression succeeds or fails.
                dismissProgressDialog();
            }
        }
    }

    /**
     * Turns the pixels to match the EXIF orientation and overwrites the file as JPEG. Failures are
     * logged and leave the file as it was, so they do not fail the capture.
     */
    private void rotateImage(String outputPath, int imageQuality) {
        try {
            int degree = 0;
            ExifInterface exif = new ExifInterface(outputPath);
            String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // ImageHelper.getRotation maps the orientation tag to degrees.
            degree = ImageHelper.getRotation(attribute);

            // Rotate image and save it.
            Bitmap image = BitmapFactory.decodeFile(outputPath);
            // The rotated bitmap replaces the decoded one before it is saved.
            image = ImageHelper.rotateImage(image, degree);
            // Overwrites the original path at the request's quality.
            ImageHelper.saveImage(outputPath, image, Bitmap.CompressFormat.JPEG, imageQuality);
            image.recycle();
        }
        catch (Exception ex) {
            // Logged both to the console and to AMPLogManager as a warning.
            ex.printStackTrace();
            AMPLogManager.warn(Global.getStackTraceLog("Rotate image", ex));
        }
    }

    /**
     * Decodes the file and re-encodes it as JPEG at the given quality in place; the quality value
     * controls the output size.
     */
    private void saveImage(String outputPath, int imageQuality) throws IOException {
        Bitmap image = BitmapFactory.decodeFile(outputPath);
        // Same path for input and output, so the original bytes are replaced.
        ImageHelper.saveImage(outputPath, image, Bitmap.CompressFormat.JPEG, imageQuality);
        image.recycle();
    }

    private void getImageFromGallery(final String action,
                                     final JSONArray args,
                                     final CallbackContext context) {
        // Parses the request and checks media access on the thread pool.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GalleryImageRequest request = null;
                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GalleryImageRequest.class);
                    }

                    // Android 13 and later need READ_MEDIA_IMAGES; earlier versions need
                    // READ_EXTERNAL_STORAGE.
                    boolean hasMediaPermissions = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? hasMediaImagesPermission() : hasStoragePermission());
                    if (hasMediaPermissions) {
                        getImageFromGallery(context, request);
                    }
                    else {
                        // Saved for resumption by the permission callback or a return from
                        // settings.
                        mGalleryImageRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_IMAGE_FROM_GALLERY;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestMediaImagesPermission(CODE_PERMISSION_GET_IMAGE_FROM_GALLERY);
                        }
                        else {
                            requestStoragePermission(CODE_PERMISSION_GET_IMAGE_FROM_GALLERY);
                        }
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Applies the request to the shared image fields and opens the media browser for images. A
     * null request keeps the previous values.
     */
    private void getImageFromGallery(CallbackContext context, GalleryImageRequest request) {
        if (request != null) {
            mImageTarget = request.getTarget();
            mImageMaxSize = request.getMaxSize();
            mImageQuality = request.getQuality() > 0 ? request.getQuality() : 80;
            mNotifyOnCancel = request.isNotifyOnCancel();
            // Stored because sendGalleryResponse reads it to choose between an array and a single
            // object.
            mIsMultiSelection = request.isMultiSelection();
        }

        // The selection comes back in onActivityResult under OPEN_GALLERY_IMAGE_CODE.
        openGallery(MediaHelper.MEDIA_TYPE_IMAGE, mIsMultiSelection);
    }

    private void openImage(final String action,
                             final JSONArray args,
                             final CallbackContext context) {
        // Answers with insufficient parameters when no argument is given.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    try {
                        if (args.length() > 0) {
                            OpenImageRequest request = JsonHelper.fromJson(args.getString(0), OpenImageRequest.class);
                            // Rejects a missing request or a path that is null after stripping.
                            RequestCheckResult checkResult = checkRequest(request);

                            if (checkResult.isValid()) {
                                openImage(context, request);
                            }
                            else {
                                // Sends the code and message chosen by checkRequest.
                                sendErrorResponse(context, checkResult.getErrorCode(), checkResult.getErrorMessage());
                            }
                        }
                        else {
                            sendInsuficientParams(context);
                        }
                    }
                    catch (Exception ex) {
                        error(context, action, ex);
                    }
                }
                else {
                    // Reached when the argument array is empty.
                    sendInsuficientParams(context);
                }
            }
        });
    }

    /**
     * Checks the file before opening the viewer; success is sent right after the viewer starts,
     * without waiting for it to close.
     */
    private void openImage(CallbackContext context, OpenImageRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openImage(request.getPath());
            // The reply carries no data.
            context.success();
        }
        else {
            sendErrorResponse(context, MediaError.FileNotFound.value);
        }
    }

    /**
     * A valid result needs both a request and a non-null path; existence is checked later by
     * openImage.
     */
    private RequestCheckResult checkRequest(OpenImageRequest request) {
        if (request != null) {
            if (request.getPath() != null) {
                return new RequestCheckResult(true, CommonError.None.value);
            }
            else {
                return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
            }
        }
        else {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }
    }

    /**
     * Open image in custom gallery.
     */
    private void openImage(String path) {
        // Shows the single image in the in-app GalleryFileActivity, which receives a one-entry
        // path list.
        Intent intent = new Intent(this.getActivity(), GalleryFileActivity.class);
        ArrayList<String> filePaths = new ArrayList<>();
        filePaths.add(path);
        // The list is passed under "imagePathsList", with a localized message for images that
        // cannot be shown.
        intent.putStringArrayListExtra("imagePathsList", filePaths);
        intent.putExtra("noImagesMessage", LanguageManager.getText("CannotShowImage"));
        this.getActivity().startActivity(intent);
    }

    /**
     * Localized labels for CameraActivity, looked up through LanguageManager each time a camera
     * opens.
     */
    private HashMap<String, String> getCameraTexts() {
        HashMap<String, String> texts = new HashMap<>();
        texts.put("ResolutionText", LanguageManager.getText("CameraResolution"));
        texts.put("FlashText", LanguageManager.getText("CameraFlash"));
        texts.put("SavingPhotoMessageText", LanguageManager.getText("SavingPhotoMessage"));
        texts.put("SavingPhotoTitleText", LanguageManager.getText("SavingPhotoTitle"));
        texts.put("SettingsText", LanguageManager.getText("CameraSettings"));
        return texts;
    }

    // ============================================================
    // Capture Video
    // ============================================================

    private void getVideoFromCamera(final String action,
                                    final JSONArray args,
                                    final CallbackContext context) {
        // Same parse and permission flow as the photo path, resumed with
        // CODE_PERMISSION_GET_VIDEO.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GetVideoFromCameraRequest request = null;
                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GetVideoFromCameraRequest.class);
                    }

                    // Check permissions
                    if (hasCameraPermission()) {
                        getVideoFromCamera(context, request);
                    } else {
                        // Saved so the video capture can resume after the camera permission is
                        // granted.
                        mGetVideoFromCameraRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_VIDEO;
                        requestCameraPermission(CODE_PERMISSION_GET_VIDEO);
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Creates a fresh output path and launches the camera. The custom camera is used only with a
     * non-null request, so the request is non-null wherever its limits are read.
     */
    private void getVideoFromCamera(CallbackContext context, GetVideoFromCameraRequest request) {
        boolean useCustomCamera = false;

        if (request != null) {
            mSaveToGallery = request.isSaveToGallery();
        }

        // Every call gets a new <millis>.mp4 path, which onActivityResult checks for the
        // recording.
        mOutputVideoPath = getVideoFilePath();

        if (request != null) {
            useCustomCamera = request.isCustomCamera();
        }

        // The custom camera receives the SD and HD limits and the compression flag from the
        // request.
        if (useCustomCamera) {
            captureVideo(mOutputVideoPath, request.getMaxTimeSD(), request.getMaxSizeSD(), request.getMaxTimeHD(), request.getMaxSizeHD(), request.isWithCompression());
        } else {
            // The system camera receives only the output path.
            captureVideo(mOutputVideoPath);
        }
    }

    /**
     * Capture video using system camera.
     */
    private void captureVideo(String path) {
        // The system camera app writes directly to the given file through a content URI.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File file = new File(path);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesUtil.getUriForFile(this.getActivity().getApplicationContext(), file));
        this.cordova.startActivityForResult(this, intent, VIDEO_CAPTURE_CODE);
    }

    /**
     * Capture video using custom camera.
     */
    private void captureVideo(String path, int maxSDTime, int maxSDSize, int maxHDTime, int maxHDSize, boolean withCompression) {
        // CameraVideoActivity takes the directory and the file name as separate extras.
        Intent intent = new Intent(this.getActivity(), CameraVideoActivity.class);
        File file = new File(path);
        // The directory is sent with a trailing slash.
        intent.putExtra("outputFilePath", file.getParent() + "/");
        intent.putExtra("outputFileName", file.getName());
        // A limit of zero or less leaves its extra absent.
        if (maxSDTime > 0) {
            intent.putExtra("maxTimeSD", maxSDTime);
        }
        if (maxSDSize > 0) {
            intent.putExtra("maxSizeSD", maxSDSize);
        }
        if (maxHDTime > 0) {
            intent.putExtra("maxTimeHD", maxHDTime);
        }
        if (maxHDSize > 0) {
            intent.putExtra("maxSizeHD", maxHDSize);
        }
        // Always sent, false unless the request asked for compression.
        intent.putExtra("requestCompression", withCompression);
        this.cordova.startActivityForResult(this, intent, VIDEO_CAPTURE_CODE);
    }

    // ============================================================
    // Get Video from Gallery
    // ============================================================

    private void getVideoFromGallery(final String action,
                                     final JSONArray args,
                                     final CallbackContext context) {
        // Parses the request and checks video access, saving the request when a permission must be
        // asked for.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GalleryVideoRequest request = null;
                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GalleryVideoRequest.class);
                    }

                    // READ_MEDIA_VIDEO on Android 13 and later, READ_EXTERNAL_STORAGE before.
                    boolean hasMediaPermissions = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? hasMediaVideoPermission() : hasStoragePermission());
                    if (hasMediaPermissions) {
                        getVideoFromGallery(request);
                    } else {
                        mGalleryVideoRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_VIDEO_FROM_GALLERY;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestMediaVideoPermission(CODE_PERMISSION_GET_VIDEO_FROM_GALLERY);
                        } else {
                            requestStoragePermission(CODE_PERMISSION_GET_VIDEO_FROM_GALLERY);
                        }
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Applies the request to the shared video fields and opens the browser; the picked files are
     * processed in onActivityResult.
     */
    private void getVideoFromGallery(GalleryVideoRequest request) {
        if (request != null) {
            mNotifyOnCancel = request.isNotifyOnCancel();
            mIsMultiSelection = request.isMultiSelection();
            // An absent value gives 0, which falls outside 1 to 3, so no compression.
            mVideoCompressQuality = request.getCompressQuality();
            // Read when the picked files are processed, not here.
            mVideoGalleryHideDialog = request.isHideDialog();
        }

        openGallery(MediaHelper.MEDIA_TYPE_VIDEO, mIsMultiSelection);
    }

    private void openVideo(final String action,
                           final JSONArray args,
                           final CallbackContext context) {
        // Same validation and reply pattern as OpenImage.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        OpenVideoRequest request = JsonHelper.fromJson(args.getString(0), OpenVideoRequest.class);
                        RequestCheckResult checkResult = checkRequest(request);

                        if (checkResult.isValid()) {
                            openVideo(context, request);
                        }
                        else {
                            sendErrorResponse(context, checkResult.getErrorCode(), checkResult.getErrorMessage());
                        }
                    }
                    else {
                        sendInsuficientParams(context);
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Opens an external player only when the stripped path exists; otherwise FileNotFound.
     */
    private void openVideo(CallbackContext context, OpenVideoRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openVideo(request.getPath());
            context.success();
        }
        else {
            sendErrorResponse(context, MediaError.FileNotFound.value);
        }
    }

    /**
     * Same null checks as the image overload.
     */
    private RequestCheckResult checkRequest(OpenVideoRequest request) {
        if (request != null) {
            if (request.getPath() != null) {
                return new RequestCheckResult(true, CommonError.None.value);
            }
            else {
                return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
            }
        }
        else {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }
    }

    private void openVideo(String outputImagePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(outputImagePath);
        intent.setDataAndType(FilesUtil.getUriForFile(this.getActivity().getApplicationContext(), file), "video/*");
        // Grants the receiving app read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.getActivity().startActivity(intent);
    }

    /**
     * Returns a new .mp4 path named by the current millisecond in the temporary directory,
     * creating the directory if needed.
     */
    private String getVideoFilePath() {
        String outputVideoPath = "";
        String directoryPath = Path.getTemporaryDir();

        // Uses the two-argument createDirectory, unlike the image and recording paths.
        if (!FilesUtil.exists(directoryPath)) {
            FilesUtil.createDirectory(directoryPath, false);
        }

        // The directory path is joined to the name without a separator, so it has to end with one.
        outputVideoPath = directoryPath.concat(String.valueOf(System.currentTimeMillis()) + MPEG4_FILE_EXTENSION);
        return outputVideoPath;
    }

    /**
     * Copies to the gallery when requested, creates a thumbnail, and replies with the duration,
     * size and size limit.
     */
    private void sendCaptureVideoResponse(String path) throws Exception {
        // mSaveToGallery comes from the request that started this capture.
        if (mSaveToGallery) {
            saveToGallery(path, MediaHelper.MEDIA_TYPE_VIDEO);
        }

        // Creates a thumbnail
        ImageHelper.saveThumbnail(path);

        // Gets video duration
        String videoDuration = MediaHelper.extractMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Converts the millisecond duration to whole seconds by truncation: 65900 gives 65. A
        // non-numeric or missing value throws, and the caller reports it as an error.
        int duration = (int)TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(videoDuration));

        // Gets file size
        long size = FilesUtil.getFileSize(path, FilesUtil.SIZE_KB);

        // sizeLimit is 15360 KB.
        GetVideoFromCameraResponse response = new GetVideoFromCameraResponse(path, size, duration, MAX_VIDEO_SIZE_IN_KB);
        JSONObject responseJSON = getJsonObject(response);
        this.callbackContext.success(responseJSON);
    }

    // ============================================================
    // Get Audio from Recorder
    // ============================================================

    private void getAudioFromRecorder(final String action,
                                      final JSONArray args,
                                      final CallbackContext context) {
        // Opens the recording screen after the microphone permission is confirmed.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Defaults (format 1, encoder 1, no time limit) apply when no argument is
                    // given.
                    RecordAudioRequest request = new RecordAudioRequest();

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0),
                                RecordAudioRequest.class);
                    }

                    // With the permission granted, the capture screen starts straight away.
                    if (hasAudioPermission()) {
                        getAudioFromRecorder(context, request);
                    }
                    else {
                        mRecordAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_AUDIO_FROM_RECORDER;
                        requestAudioPermission(CODE_PERMISSION_GET_AUDIO_FROM_RECORDER);
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Validates the format and encoder, then opens AudioCaptureActivity; its result arrives in
     * onActivityResult under AUDIO_RECORD_CODE.
     */
    private void getAudioFromRecorder(CallbackContext context, RecordAudioRequest request) {
        if (hasMicrophone()) {
            try {
                // May replace a format or encoder of 0 with its concrete default before the values
                // go into the intent.
                checkRecordAudioRequestParams(request);
            }
            catch (MediaException ex) {
                sendErrorResponse(context, ex.getError().value);
                return;
            }

            // Opens the audio capture activity
            Intent intent = new Intent(this.getActivity(), AudioCaptureActivity.class);
            // The recording goes into the temporary directory.
            intent.putExtra("directory", Path.getTemporaryDir());
            intent.putExtra("audioFormat", request.getFormat());
            intent.putExtra("audioEncoder", request.getEncoder());
            // Seconds become milliseconds: 30 gives 30000, and 0 stays 0.
            intent.putExtra("maxTime", TimeUnit.SECONDS.toMillis(request.getMaxTime()));
            this.cordova.startActivityForResult(this, intent, AUDIO_RECORD_CODE);
        }
        else {
            // Devices without the microphone feature get MicroPhoneNotFound without a permission
            // prompt.
            sendErrorResponse(context, MediaError.MicroPhoneNotFound.value);
        }
    }

    private void getAudioFromGallery(final String action,
                                     final JSONArray args,
                                     final CallbackContext context) {
        // Parses the request and checks audio access with the same version split as images and
        // videos.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GalleryAudioRequest request = null;
                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GalleryAudioRequest.class);
                    }

                    boolean hasMediaPermissions = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? hasMediaAudioPermission() : hasStoragePermission());
                    if (hasMediaPermissions) {
                        getAudioFromGallery(request);
                    }
                    else {
                        mGalleryAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_AUDIO_FROM_GALLERY;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestMediaAudioPermission(CODE_PERMISSION_GET_AUDIO_FROM_GALLERY);
                        }
                        else {
                            requestStoragePermission(CODE_PERMISSION_GET_AUDIO_FROM_GALLERY);
                        }
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Stores cancel handling and multi-selection, then opens the browser for audio.
     */
    private void getAudioFromGallery(GalleryAudioRequest request) {
        if (request != null) {
            mNotifyOnCancel = request.isNotifyOnCancel();
            // Read later by sendGalleryResponse to shape the reply.
            mIsMultiSelection = request.isMultiSelection();
        }

        openGallery(MediaHelper.MEDIA_TYPE_AUDIO, mIsMultiSelection);
    }

    private void openAudio(final String action,
                           final JSONArray args,
                           final CallbackContext context) {
        // Same validation and reply pattern as OpenImage and OpenVideo.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        OpenAudioRequest request = JsonHelper.fromJson(args.getString(0), OpenAudioRequest.class);
                        RequestCheckResult checkResult = checkRequest(request);

                        if (checkResult.isValid()) {
                            openAudio(context, request);
                        }
                        else {
                            sendErrorResponse(context, checkResult.getErrorCode(), checkResult.getErrorMessage());
                        }
                    }
                    else {
                        sendInsuficientParams(context);
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Opens an external audio player when the stripped path exists.
     */
    private void openAudio(CallbackContext context, OpenAudioRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openAudio(request.getPath());
            context.success();
        }
        else {
            sendErrorResponse(context, MediaError.FileNotFound.value);
        }
    }

    /**
     * Same null checks as the other checkRequest overloads.
     */
    private RequestCheckResult checkRequest(OpenAudioRequest request) {
        if (request != null) {
            if (request.getPath() != null) {
                return new RequestCheckResult(true, CommonError.None.value);
            }
            else {
                return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
            }
        }
        else {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }
    }

    /**
     * StartRecordingAudio records directly through mAudioMgr, without a capture screen.
     */
    private void startRecordingAudio(final String action,
                                     final JSONArray args,
                                     final CallbackContext context) {
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    RecordAudioRequest request = new RecordAudioRequest();

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0),
                                RecordAudioRequest.class);
                    }

                    if (hasAudioPermission()) {
                        startRecordingAudio(context, request);
                    } else {
                        mRecordAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_RECORD_AUDIO;
                        requestAudioPermission(CODE_PERMISSION_RECORD_AUDIO);
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Stops any earlier audio, validates the request, starts the microphone recording and shows an
     * ongoing notification. Success is sent as soon as recording begins.
     */
    private void startRecordingAudio(CallbackContext context, RecordAudioRequest request) throws IllegalStateException, IOException {
        // The release inside this branch stops any playback, and a running recording is stopped
        // and its file deleted.
        if (hasMicrophone()) {
            // Releases audio resources
            releaseAudioManager();

            // Creates temporal directory
            String directoryPath = Path.getTemporaryDir();
            // Uses the three-argument createDirectory, as the camera path does.
            if (!FilesUtil.exists(directoryPath)) {
                FilesUtil.createDirectory(directoryPath, false, true);
            }

            try {
                // Validation runs before a file path is built, because it may change the format
                // that picks the extension.
                checkRecordAudioRequestParams(request);
            }
            catch (MediaException ex) {
                sendErrorResponse(context, ex.getError().value);
                return;
            }

            // Start recording
            String filePath = getFilePath(directoryPath, request.getFormat());
            // Stored in the static field so StopRecordingAudio, onPause and navigation messages
            // can reach it.
            mAudioMgr = new AudioManager();
            // Records from the microphone with the validated format and encoder into a <millis>
            // file whose extension follows the format.
            mAudioMgr.startRecording(
                    MediaRecorder.AudioSource.MIC,
                    request.getFormat(),
                    request.getEncoder(),
                    filePath
            );

            // Show notification
            showRecordingNotification();
            // The call returns while recording continues; StopRecordingAudio delivers the file.
            context.success();
        }
        else {
            sendErrorResponse(context, MediaError.MicroPhoneNotFound.value);
        }
    }

    private void stopRecordingAudio(final String action,
                                    final JSONArray args,
                                    final CallbackContext context) {
        // The finally removes the recording notification even when stopping fails.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    stopRecordingAudio(context);
                } catch (Exception ex) {
                    error(context, action, ex);
                } finally {
                    hideRecordingNotification();
                }
            }
        });
    }

    /**
     * Stops the current recording and replies with its path, duration in seconds and size in KB;
     * without an active recording the reply is NotRecording.
     */
    private void stopRecordingAudio(CallbackContext context) throws IllegalStateException, IOException, JSONException {
        if (mAudioMgr != null) {
            if (mAudioMgr.isRecording()) {
                // Stopped before the metadata is read, so the duration comes from the finished
                // file.
                mAudioMgr.stopRecording();

                // Get audio duration and size
                String filePath = mAudioMgr.getFilePath();
                // The duration comes back as a string of milliseconds.
                String audioDuration = MediaHelper.extractMetadata(mAudioMgr.getFilePath(), MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Truncates to whole seconds: 4500 gives 4.
                int duration = (int)TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(audioDuration));
                long size = FilesUtil.getFileSize(filePath, FilesUtil.SIZE_KB);

                // Built before releaseAudioManager, which clears mAudioMgr.
                RecordAudioResponse response = new RecordAudioResponse(mAudioMgr.getFilePath(), duration, size);
                // Clears the shared manager so the next start creates a new one.
                releaseAudioManager();

                JSONObject responseJSON = getJsonObject(response);
                context.success(responseJSON);
            }
            else {
                // A manager that exists but is not recording, for example while playing, gives
                // NotRecording.
                sendErrorResponse(context, MediaError.NotRecording.value);
            }
        }
        else {
            sendErrorResponse(context, MediaError.NotRecording.value);
        }
    }

    // ============================================================
    // Start Playing Audio
    // ============================================================

    private void startPlayingAudio(final String action,
                                   final JSONArray args,
                                   final CallbackContext context) {
        // No argument check: an empty array makes getString throw, and the catch reports it as an
        // error.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    PlayAudioRequest request = JsonHelper.fromJson(args.getString(0),
                            PlayAudioRequest.class);

                    startPlayingAudio(context, request);
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Stops any earlier audio and starts playing the file; success is sent when playback starts,
     * not when it ends.
     */
    private void startPlayingAudio(CallbackContext context, PlayAudioRequest request) throws Exception {
        if (FilesUtil.exists(request.getPath())) {
            // Releases audio resources
            releaseAudioManager();

            // A new manager for every playback, stored statically so StopPlayingAudio can find it.
            mAudioMgr = new AudioManager();

            try {
                // Start failures release the manager so no half-started player remains.
                mAudioMgr.startPlaying(request.getPath());
            }
            catch (FileNotFoundException ex) {
                // A FileNotFoundException is answered as FileNotFound instead of being rethrown.
                releaseAudioManager();
                sendErrorResponse(context, MediaError.FileNotFound.value);
                return;
            }
            catch (Exception ex) {
                // Other failures are rethrown after cleanup, and the caller reports them as
                // errors.
                releaseAudioManager();
                throw ex;
            }

            // Empty success once playback has started.
            context.success();
        }
        else {
            sendErrorResponse(context, MediaError.FileNotFound.value);
        }
    }

    private void stopPlayingAudio(final String action,
                                  final JSONArray args,
                                  final CallbackContext context) {
        // Errors from stopping are reported under the action name.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    stopPlayingAudio(context);
                } catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Stops playback and clears the manager; without active playback the reply is NotPlaying.
     */
    private void stopPlayingAudio(CallbackContext context) throws IllegalStateException, IOException, JSONException {
        if (mAudioMgr != null) {
            if (mAudioMgr.isPlaying()) {
                // Stopped before release, so releaseAudioManager finds nothing more to stop.
                mAudioMgr.stopPlaying();
                releaseAudioManager();
                context.success();
            }
            else {
                sendErrorResponse(context, MediaError.NotPlaying.value);
            }
        }
        else {
            sendErrorResponse(context, MediaError.NotPlaying.value);
        }
    }

    // ============================================================
    // Save to Gallery
    // ============================================================

    private void saveToGallery(final String action,
                               final JSONArray args,
                               final CallbackContext context) {
        // Parses the path and copies the file into the gallery when it is an image or a video.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // An empty argument array gives insufficient parameters.
                    if (args.length() > 0) {
                        SaveToGalleryRequest request = JsonHelper.fromJson(args.getString(0),
                                SaveToGalleryRequest.class);
                        saveToGallery(context, request);
                    } else {
                        sendInsuficientParams(context);
                    }
                }
                catch (Exception ex) {
                    error(context, action, ex);
                }
            }
        });
    }

    /**
     * Derives the MIME type from the file extension and accepts only image and video types.
     */
    private void saveToGallery(CallbackContext context, SaveToGalleryRequest request) throws Exception {
        String inputPath =  request.getPath();

        if (FilesUtil.exists(inputPath)) {
            // MimeTypeMap looks the type up by extension only, not by file content.
            String extension = FilesUtil.getFileExtension(inputPath);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // "photo.jpg" maps to "image/jpeg" and is stored as an image; "clip.mp4" maps to a
            // "video/" type.
            if (mimeType != null && mimeType.startsWith("image/")) {
                saveToGallery(inputPath, MediaHelper.MEDIA_TYPE_IMAGE);
                context.success();
            }
            else if (mimeType != null && mimeType.startsWith("video/")) {
                saveToGallery(inputPath, MediaHelper.MEDIA_TYPE_VIDEO);
                context.success();
            }
            else {
                // Audio types such as "audio/mpeg", and unknown extensions that give null, end
                // here.
                sendErrorResponse(context, MediaError.InvalidMimeType.value, "Invalid mime type: " + mimeType);
            }
        }
        else {
            sendErrorResponse(context, MediaError.FileNotFound.value, "File not found");
        }
    }

    // ============================================================
    // Helpers
    // ============================================================

    private void sendNullOrNoResult(CallbackContext context) {
        // mNotifyOnCancel comes from the last camera or gallery request that set it.
        if (mNotifyOnCancel) {
            sendNullResult(context);
        }
        else {
            sendNoResult(context);
        }
    }

    /**
     * Maps a browser request code to its media type; anything other than the audio or video code
     * counts as image.
     */
    private int getMediaType(int requestCode) {
        if (requestCode == OPEN_GALLERY_AUDIO_CODE) {
            return MediaHelper.MEDIA_TYPE_AUDIO;
        }
        else if (requestCode == OPEN_GALLERY_VIDEO_CODE) {
            return MediaHelper.MEDIA_TYPE_VIDEO;
        }
        else {
            return MediaHelper.MEDIA_TYPE_IMAGE;
        }
    }

    /**
     * Maps MediaRecorder output format numbers to file extensions. After validation, the values
     * that reach here are 1 to 4 and 6.
     */
    private String getExtensionByOutputFormat(int outputFormat) {
        String extension = "";

        switch (outputFormat) {
            case 1:
                extension = THREGPP_FILE_EXTENSION;
                break;
            case 2:
                extension = MPEG4_FILE_EXTENSION;
                break;
            // 3 and 4 are the AMR output formats and share the .amr extension.
            case 3:
            case 4:
                extension = AMR_FILE_EXTENSION;
                break;
            // After validation only 6, AAC_ADTS, reaches this branch.
            default:
                extension = AAC_FILE_EXTENSION;
                break;
        }

        return extension;
    }

    /**
     * Opens MediaActivity for one media type and matches the request code to it, so
     * onActivityResult can route the result.
     */
    private void openGallery(int mediaType, boolean isMultiSelection) {
        Intent intent = new Intent(this.getActivity(), MediaActivity.class);
        intent.putExtra(MediaActivity.EXTRA_MEDIA_TYPE, mediaType);
        intent.putExtra(MediaActivity.EXTRA_MULTISELECTION, isMultiSelection);

        // An unknown media type keeps request code 0, which onActivityResult does not treat as a
        // gallery result.
        int requestCode = 0;
        if (mediaType == MediaHelper.MEDIA_TYPE_IMAGE) {
            requestCode = OPEN_GALLERY_IMAGE_CODE;
        } else if (mediaType == MediaHelper.MEDIA_TYPE_AUDIO) {
            requestCode = OPEN_GALLERY_AUDIO_CODE;
        } else if (mediaType == MediaHelper.MEDIA_TYPE_VIDEO) {
            requestCode = OPEN_GALLERY_VIDEO_CODE;
        }

        this.cordova.startActivityForResult(this, intent, requestCode);
    }

    /**
     * Checks the hardware feature only; the permission is checked separately.
     */
    private boolean hasMicrophone() {
        return this.getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Stops whatever the shared manager is doing and drops it. An unfinished recording has its
     * file deleted, so only StopRecordingAudio keeps a recording.
     */
    private void releaseAudioManager() {
        if (mAudioMgr != null) {
            // Playback is checked first; a manager is either playing or recording.
            if (mAudioMgr.isPlaying()) {
                mAudioMgr.stopPlaying();
            } else if (mAudioMgr.isRecording()) {
                mAudioMgr.stopRecording();

                // Delete recorded file
                FilesUtil.deleteFile(mAudioMgr.getFilePath());
            }

            // Cleared so later stop calls answer NotPlaying or NotRecording.
            mAudioMgr = null;
        }
    }

    /**
     * Joins the directory, the current milliseconds and the format's extension: format 2 gives
     * <millis>.mp4.
     */
    private String getFilePath(String path, int outputFormat) {
        return path
                + String.valueOf(System.currentTimeMillis())
                + getExtensionByOutputFormat(outputFormat);
    }

    /**
     * Rejects formats outside 0 to 6 or equal to 5, and encoders outside 0 to 5. It then swaps a
     * default 0 for THREE_GPP or AMR_NB, changing the request in place.
     */
    private void checkRecordAudioRequestParams(RecordAudioRequest request) throws MediaException {
        // Valid formats are DEFAULT through AAC_ADTS except 5, which has no extension in
        // getExtensionByOutputFormat.
        int format = request.getFormat();

        // Check valid format
        if ((format < MediaRecorder.OutputFormat.DEFAULT) || (format > MediaRecorder.OutputFormat.AAC_ADTS) || (format == 5)) {
            throw new MediaException(MediaError.FormatNotSupported);
        }

        // Set default format
        if (format == MediaRecorder.OutputFormat.DEFAULT) {
            // DEFAULT becomes THREE_GPP, so the file gets the .3gp extension.
            request.setFormat(MediaRecorder.OutputFormat.THREE_GPP);
        }

        // Encoder bounds run from AudioEncoder.DEFAULT, 0, to AAC_ELD, 5.
        int encoder = request.getEncoder();

        // Check valid encoder
        if ((encoder < MediaRecorder.AudioEncoder.DEFAULT) || (encoder > MediaRecorder.AudioEncoder.AAC_ELD)) {
            throw new MediaException(MediaError.EncoderNotSupported);
        }

        // Set encoder
        if (encoder == MediaRecorder.AudioEncoder.DEFAULT) {
            // DEFAULT becomes AMR_NB, the encoder number 1.
            request.setEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
    }

    /**
     * Posts an ongoing notification, id 1000 on the "Recording" channel, while a direct recording
     * is active.
     */
    private void showRecordingNotification() {
        // The channel id has to match a registered channel on Android 8 and later for the
        // notification to appear.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this.getActivity(), "Recording");
        notification.setSmallIcon(R.drawable.ic_stat_notify_recording)
                .setContentTitle(LanguageManager.getText("StatRecordingTitle"))
                .setContentText(LanguageManager.getText("StatRecordingText"))
                .setTicker(LanguageManager.getText("StatRecordingTicker"))
                .setAutoCancel(false)
                .setColor(getResources().getColor(R.color.notification_recording))
                .setOngoing(true);
        NotificationManager notificationManager = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1000 is the one hideRecordingNotification cancels.
        notificationManager.notify(1000, notification.build());
    }

    /**
     * Cancels notification 1000; nothing happens when it is not showing.
     */
    private void hideRecordingNotification() {
        NotificationManager notifcationManager = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notifcationManager.cancel(1000);
    }

    private void openAudio(String outputImagePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(outputImagePath);
        intent.setDataAndType(FilesUtil.getUriForFile(this.getActivity().getApplicationContext(), file), "audio/*");
        // setFlags leaves the read grant as the only flag on the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.getActivity().startActivity(intent);
    }

    /**
     * Copies the file into the app's gallery directory under the same name and registers images
     * and videos with the media store. A missing source file is skipped without error.
     */
    private void saveToGallery(String path, int mediaType) throws Exception {
        // Copy file to gallery directory
        File file = new File(path);

        // Only an existing file is copied.
        if (file.exists()) {
            String galleryDir = Path.getGalleryDir(this.getActivity().getApplicationContext());

            if (!FilesUtil.exists(galleryDir)) {
                FilesUtil.createDirectory(galleryDir, false, false);
            }

            String fileName = file.getName();
            // The gallery directory path is joined to the name directly, so it has to end with a
            // separator.
            String filePath = galleryDir + fileName;
            FilesUtil.copyFile(path, filePath);

            // Only images and videos are registered; any other media type is copied but not
            // registered.
            if (mediaType == MediaHelper.MEDIA_TYPE_IMAGE) {
                MediaHelper.insertMedia(this.getActivity().getContentResolver(), filePath, fileName, "", MediaHelper.MEDIA_TYPE_IMAGE);
            }
            else if (mediaType == MediaHelper.MEDIA_TYPE_VIDEO) {
                MediaHelper.insertMedia(this.getActivity().getContentResolver(), filePath, fileName, "", MediaHelper.MEDIA_TYPE_VIDEO);
            }
        }
    }

    /**
     * CAMERA covers both photo and video capture.
     */
    private boolean hasCameraPermission() {
        return hasPermission("android.permission.CAMERA");
    }

    /**
     * Requests a permission and supplies a dialog for the never-ask-again case, whose action uses
     * CODE_REQUEST_APPLICATION_SETTINGS.
     */
    private void requestCameraPermission(int requestCode) {
        // Dialogs have to be built on the UI thread, and these methods are called from pool
        // threads.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = getNeverAskPermissionDialog(
                        LanguageManager.getText("NeverAskCameraPermissionTitle"),
                        LanguageManager.getText("NeverAskCameraPermissionMessage"),
                        CODE_REQUEST_APPLICATION_SETTINGS);
                // A null is passed for requestPermission's third argument.
                requestPermission("android.permission.CAMERA", requestCode, null, dialog);
            }
        });
    }

    private boolean hasAudioPermission() {
        return hasPermission("android.permission.RECORD_AUDIO");
    }

    /**
     * Same pattern for the microphone, with its own localized dialog texts.
     */
    private void requestAudioPermission(int requestCode) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = getNeverAskPermissionDialog(
                        LanguageManager.getText("NeverAskMicrophonePermissionTitle"),
                        LanguageManager.getText("NeverAskMicrophonePermissionMessage"),
                        CODE_REQUEST_APPLICATION_SETTINGS);

                requestPermission("android.permission.RECORD_AUDIO", requestCode, null, dialog);
            }
        });
    }

    /**
     * Used before Android 13 for every gallery media type.
     */
    private boolean hasStoragePermission() {
        return hasPermission("android.permission.READ_EXTERNAL_STORAGE");
    }

    private void requestStoragePermission(int requestCode) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = getNeverAskPermissionDialog(
                        LanguageManager.getText("NeverAskStoragePermissionTitle"),
                        LanguageManager.getText("NeverAskStoragePermissionMessage"),
                        CODE_REQUEST_APPLICATION_SETTINGS);

                requestPermission("android.permission.READ_EXTERNAL_STORAGE", requestCode, null, dialog);
            }
        });
    }

    /**
     * Android 13 and later: image access for the image gallery path.
     */
    private boolean hasMediaImagesPermission() {
        return hasPermission("android.permission.READ_MEDIA_IMAGES");
    }

    /**
     * Image permission request with its own dialog texts, built on the UI thread.
     */
    private void requestMediaImagesPermission(int requestCode) {
        this.getActivity().runOnUiThread(() -> {
            AlertDialog dialog = getNeverAskPermissionDialog(
                    LanguageManager.getText("NeverAskMediaImagesPermissionTitle"),
                    LanguageManager.getText("NeverAskMediaImagesPermissionMessage"),
                    CODE_REQUEST_APPLICATION_SETTINGS);

            requestPermission("android.permission.READ_MEDIA_IMAGES", requestCode, null, dialog);
        });
    }

    private boolean hasMediaVideoPermission() {
        return hasPermission("android.permission.READ_MEDIA_VIDEO");
    }

    private void requestMediaVideoPermission(int requestCode) {
        this.getActivity().runOnUiThread(() -> {
            AlertDialog dialog = getNeverAskPermissionDialog(
                    LanguageManager.getText("NeverAskMediaVideoPermissionTitle"),
                    LanguageManager.getText("NeverAskMediaVideoPermissionMessage"),
                    CODE_REQUEST_APPLICATION_SETTINGS);

            requestPermission("android.permission.READ_MEDIA_VIDEO", requestCode, null, dialog);
        });
    }

    private boolean hasMediaAudioPermission() {
        return hasPermission("android.permission.READ_MEDIA_AUDIO");
    }

    /**
     * Audio media permission request, used only on Android 13 and later.
     */
    private void requestMediaAudioPermission(int requestCode) {
        this.getActivity().runOnUiThread(() -> {
            AlertDialog dialog = getNeverAskPermissionDialog(
                    LanguageManager.getText("NeverAskMediaAudioPermissionTitle"),
                    LanguageManager.getText("NeverAskMediaAudioPermissionMessage"),
                    CODE_REQUEST_APPLICATION_SETTINGS);

            requestPermission("android.permission.READ_MEDIA_AUDIO", requestCode, null, dialog);
        });
    }
}
