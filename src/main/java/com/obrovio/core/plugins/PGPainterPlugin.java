/*
 * Opens a drawing or signature screen for a Cordova caller and returns the image the user saves.
 * execute sends "GetSignature" and "GetImageFromPaint" to handlers that run on Cordova's thread
 * pool. Each handler builds a temporary file path from the current time and the chosen compress
 * format, then calls callPainter, which records mType and starts PainterActivity with request code
 * CALL_PAINTER. onActivityResult reads the saved path and answers in one of two ways: a plain path
 * for signatures, or a JSON object with path and size for drawings, with an optional gallery copy
 * first. mImagePath, mType, mSaveToGallery, mNotifyOnCancel and callbackContext carry the pending
 * request from the call to its result, so a new call before the result arrives replaces them.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.obrovio.core.activities.Common;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.painter.PainterActivity;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGPainterPlugin extends BasePlugin {

    /**
     * Path handed to PainterActivity as "ImagePath" and replaced in onActivityResult by the path
     * the activity reports; it keeps its old value when the temporary directory cannot be created.
     */
    String mImagePath;

    final String TYPE_DRAW = "draw";
    final String TYPE_SIGNATURE = "signature";
    boolean mResultResponse = false;
    /**
     * Set by callPainter just before the activity starts; onActivityResult compares it with
     * TYPE_SIGNATURE, and any other value gets the drawing response.
     */
    String mType = TYPE_SIGNATURE;

    /**
     * Assigned only from a GetImageFromPaint request and read only while building that action's
     * response.
     */
    private boolean mSaveToGallery = false;
    /**
     * Chooses what a cancelled painter sends back: a null result when true, no result when false.
     */
    private boolean mNotifyOnCancel = false;

    /**
     * Error codes sent through sendErrorResponse when a background image given in a
     * GetImageFromPaint request fails its check.
     */
    enum PainterError {
        FileNotFound(100),
        BadBase64(101);

        private int value;

        private PainterError(int value) {
            this.value = value;
        }
    }

    /**
     * Returns true once an action is accepted; the work finishes later on the thread pool and in
     * onActivityResult, so true does not mean the callback has been answered yet.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;
        Log.d("Plugin", action);

        try {
            if (action.equals("GetSignature")) {
                getSignature(action, args, callbackContext);
                return true;
            } else if (action.equals("GetImageFromPaint")) {
                getImageFromPaint(action, args, callbackContext);
                return true;
            }
        } catch (Exception ex) {
            error(callbackContext, action, ex);
        }

        return false;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for other request codes are ignored here.
        if (requestCode == Common.RequestCodes.CALL_PAINTER) {

            if (resultCode == Activity.RESULT_OK) {
                // The result Intent must carry an "ImagePath" extra; its value replaces the path
                // that was requested.
                mImagePath = data.getExtras().getString("ImagePath");
                if(mType.equals(TYPE_SIGNATURE))
                    sendGetSignatureResponse(mImagePath);
                else
                    sendGetImageFromPaintResponse(mImagePath);
            } else {
                // Any non-OK result code, including a user cancel, ends up here.
                sendNullOrNoResult(callbackContext);
            }
        }
    }


    /**
     * Positional arguments: [0] type string passed unchanged to callPainter, [1] index into
     * Bitmap.CompressFormat.values() (default 0), [2] stroke width as an int (default 6).
     */
    private void getSignature(String action, JSONArray args, CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {

                    if (args.length() > 0) {

                        String type = args.getString(0);
                        int compressFormat = args.optInt(1, 0);
                        // optInt truncates a fractional value, so 2.5 becomes a stroke width of
                        // 2.0f.
                        float strokeWidth = (float)args.optInt(2, 6);

                        if(FilesUtil.createDirectory(Path.getTemporaryDir(), false, true)) {
                            // File name is the millisecond timestamp, e.g. <temp dir>1234567890123
                            // plus the extension for the chosen format.
                            String fileNameNoExt = Path.getTemporaryDir() + String.valueOf(System.currentTimeMillis());
                            String extension = ImageHelper.getExtensionByCompressFormat(Bitmap.CompressFormat.values()[compressFormat]);
                            mImagePath = String.format("%s.%s", fileNameNoExt, extension);
                        }


                        mNotifyOnCancel = args.optBoolean(1);

                        // A negative stroke width is clamped to 0.
                        callPainter(type, mImagePath, null, null, compressFormat, Math.max(strokeWidth, 0f));
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });


    }

    /**
     * The optional first argument is a JSON string deserialized into GetImageFromPaintRequest;
     * with no arguments the request is null and defaults are used.
     */
    private void getImageFromPaint(String action, JSONArray args, CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {

                    GetImageFromPaintRequest gipRequest = null;

                    if (args.length() > 0) {
                        String gipRequestJson = args.getString(0);
                        gipRequest = JsonHelper.fromJson(gipRequestJson, GetImageFromPaintRequest.class);
                    }

                    getImageFromPaint(callbackContext, gipRequest);

                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });

    }

    /**
     * The format index falls back to 0 when the request is null, negative or past the last
     * CompressFormat constant; for example, -1 and 99 both give 0.
     */
    private void getImageFromPaint(CallbackContext callbackContext, GetImageFromPaintRequest gipRequest) {
        int compressFormat = 0;

        if(gipRequest != null && gipRequest.getCompressFormat() >= 0)
            compressFormat = gipRequest.getCompressFormat();

        if(compressFormat >= Bitmap.CompressFormat.values().length)
            compressFormat = 0;

            if(FilesUtil.createDirectory(Path.getTemporaryDir(), false, true)) {
                String fileNameNoExt = Path.getTemporaryDir() + String.valueOf(System.currentTimeMillis());
                String extension = ImageHelper.getExtensionByCompressFormat(Bitmap.CompressFormat.values()[compressFormat]);
                mImagePath = String.format("%s.%s", fileNameNoExt, extension);
            }

            // A background file path takes precedence over base64. Each is checked before the
            // painter opens; if the check fails, a PainterError code is sent and no activity
            // starts.
            if(gipRequest != null) {
                mSaveToGallery = gipRequest.isSaveToGallery();
                mNotifyOnCancel = gipRequest.isNotifyOnCancel();
                float strokeWidth = Math.max(gipRequest.getStrokeWidth(), 0f);

                String backgroundImage = gipRequest.getBackgroundImage();
                String backgroundImageBase64;

                if (backgroundImage != null) {
                    if (FilesUtil.exists(backgroundImage))
                        callPainter(TYPE_DRAW, mImagePath, backgroundImage, null, compressFormat, strokeWidth);
                    else
                        sendErrorResponse(callbackContext, PainterError.FileNotFound.value, "File not found");
                } else {
                    backgroundImageBase64 = gipRequest.getBackgroundImageBase64();

                    if (backgroundImageBase64 != null) {
                        if (Base64Helper.isBase64Encoded(backgroundImageBase64))
                            callPainter(TYPE_DRAW, mImagePath, null, backgroundImageBase64, compressFormat, strokeWidth);
                        else
                            sendErrorResponse(callbackContext, PainterError.BadBase64.value, "Bad Base64");
                    } else
                        callPainter(TYPE_DRAW, mImagePath, null, null, compressFormat, strokeWidth);
                }
            } else {
                // Without a request, the same defaults as GetSignature apply: format 0 and stroke
                // width 6.
                callPainter(TYPE_DRAW, mImagePath, null, null, 0, 6f);
            }
    }

    /**
     * The "Signature" extra is true only for TYPE_SIGNATURE. Titles are looked up through
     * LanguageManager for each call, and the background extras stay null when no background was
     * given.
     */
    private void callPainter(String type, String imagePath, String backgroundImagePath, String backgroundImageBase64, int compressFormat, float strokeWidth) {

        Intent intent = new Intent(getActivity(), PainterActivity.class);
        intent.putExtra("ImagePath", imagePath);
        intent.putExtra("Signature", type.equals(TYPE_SIGNATURE));
        intent.putExtra("signatureTitle", LanguageManager.getText("SignatureTitle"));
        intent.putExtra("canvasTitle", LanguageManager.getText("CanvasTitle"));
        intent.putExtra("chooseColorTitle", LanguageManager.getText("ChooseColorTitleText"));
        intent.putExtra("strokeWidthTitle", LanguageManager.getText("StrokeWidthTitleText"));
        intent.putExtra("backgroundImagePath", backgroundImagePath);
        intent.putExtra("backgroundImageBase64", backgroundImageBase64);
        intent.putExtra("compressFormat",compressFormat);
        intent.putExtra("strokeWidth", strokeWidth);

        // Must be set before the activity starts so that onActivityResult builds the matching
        // response.
        mType = type;
        // Passing this plugin routes the activity result back to this instance's onActivityResult.
        cordova.startActivityForResult(this, intent, Common.RequestCodes.CALL_PAINTER);
    }


    /**
     * Writes a thumbnail, then returns the path as a plain string; failures are reported as
     * GenericError on the stored callbackContext.
     */
    private void sendGetSignatureResponse(final String imagePath) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    ImageHelper.saveThumbnail(mImagePath);

                    callbackContext.success(mImagePath);

                } catch (Exception ex) {
                    sendErrorResponse(BasePlugin.CommonError.GenericError.value, ex.getMessage());
                }
            }
        });

    }

    /**
     * Measures the size in KB before the gallery copy and thumbnail, then serializes path and size
     * through getJsonObject as the success payload.
     */
    private void sendGetImageFromPaintResponse(final String imagePath) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    long imageSize = FilesUtil.getFileSize(imagePath, FilesUtil.SIZE_KB);

                    if(mSaveToGallery)
                        saveToGallery(imagePath);

                    ImageHelper.saveThumbnail(imagePath);

                    GetImageFromPaintResponse gipResponse = new GetImageFromPaintResponse(imagePath, imageSize);
                    JSONObject jResponse = getJsonObject(gipResponse);

                    callbackContext.success(jResponse);

                } catch (Exception ex) {
                    sendErrorResponse(BasePlugin.CommonError.GenericError.value, ex.getMessage());
                }
            }
        });

    }

    /**
     * Copies the image into the gallery directory under the same file name and registers it
     * through MediaHelper.insertMedia; a missing source file is skipped without an error.
     */
    private void saveToGallery(String imagePath) throws Exception {
        File sourceFile = new File(imagePath);

        if(sourceFile.exists()) {
            String destDir = Path.getGalleryDir(getActivity().getApplicationContext());
            if(!FilesUtil.exists(destDir))
             FilesUtil.createDirectory(destDir, false, false);
            String fileName = sourceFile.getName();
            // The directory and file name are joined by plain concatenation, so getGalleryDir must
            // return a path ending in a separator.
            String destFile = destDir + fileName;
            FilesUtil.copyFile(imagePath, destFile);
            MediaHelper.insertMedia(getActivity().getContentResolver(),
                                    destFile, fileName, "", 1);
        }

    }

    /**
     * Called only when the painter result is not RESULT_OK.
     */
    private void sendNullOrNoResult(CallbackContext callbackContext) {
        if(mNotifyOnCancel)
            sendNullResult(callbackContext);
        else
            sendNoResult(callbackContext);
    }

    /**
     * Filled only through JsonHelper.fromJson, since it has no setters; fields missing from the
     * JSON keep Java defaults.
     */
    private class GetImageFromPaintRequest {
        private String backgroundImage;

        private String backgroundImageBase64;

        private int compressFormat;

        private boolean saveToGallery;

        private boolean notifyOnCancel;

        private float strokeWidth;

        public String getBackgroundImage() {
            return backgroundImage;
        }

        public String getBackgroundImageBase64() {
            return backgroundImageBase64;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public boolean isNotifyOnCancel() {return notifyOnCancel; }

        public int getCompressFormat() {return compressFormat;}

        public float getStrokeWidth () {return strokeWidth;}
    }

    /**
     * Serialized by getJsonObject into the success payload; size is in kilobytes.
     */
    private class GetImageFromPaintResponse {
        private String path;
        private long size;

        public GetImageFromPaintResponse(String path, long size) {
            setPath(path);
            setSize(size);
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
}
