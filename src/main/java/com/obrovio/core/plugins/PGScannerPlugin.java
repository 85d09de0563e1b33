/*
 * Runs a barcode scan through CaptureActivity and returns the code, its format and a
 * caller-supplied target. execute sends "ScanCode" to scanCode, which reads either a JSON request
 * object or positional arguments on the thread pool. It stores the request in mScanCodeRequest,
 * then either opens the scanner or asks for camera permission. A grant in
 * onRequestPermissionResult resumes the scan. Coming back from the app settings screen, reached
 * through the never-ask dialog, re-checks the permission in onActivityResult. mScanCodeObj holds
 * the result between opening the scanner and its result, and is saved and restored as a Parcelable
 * so it survives activity recreation.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obrovio.core.activities.Common;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.zxing.CaptureActivity;
import com.google.gson.annotations.SerializedName;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGScannerPlugin extends BasePlugin {

    /**
     * Request code given to the never-ask dialog for the settings screen; its return is handled in
     * onActivityResult.
     */
    private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1000;
    private static final String EXTRA_SCAN_CODE_OBJECT = "scanCodeObject";

    boolean mResultResponse = false;
    /**
     * Created by openCameraForScan and filled in onActivityResult; it must be non-null when a
     * SCAN_CODE result arrives.
     */
    ScanCodeObj mScanCodeObj = null;

    /**
     * Also stored in mCurrentPermissionRequestCode so a return from settings knows which action to
     * resume.
     */
    private static final int CODE_PERMISSION_SCAN_CODE = 1000;
    private int mCurrentPermissionRequestCode = 0;
    /**
     * Kept so the scan can resume after a permission grant; null when ScanCode was called without
     * arguments.
     */
    private ScanCode mScanCodeRequest = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;
        Log.d("Plugin", action);

        try {
            if (action.equals("ScanCode")) {
                scanCode(action, args, callbackContext);
                return true;
            }
        } catch (Exception ex) {
            error(callbackContext, action, ex);
        }

        return false;

    }

    /**
     * Only mScanCodeObj is saved, so the target it carries survives if the activity is recreated
     * while the scanner is open.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(EXTRA_SCAN_CODE_OBJECT, mScanCodeObj);
        return state;
    }

    /**
     * Cordova supplies a fresh callback after recreation; storing it lets onActivityResult answer
     * the restored call.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        super.onRestoreStateForActivityResult(state, callbackContext);
        this.callbackContext = callbackContext;
        mScanCodeObj = state.getParcelable(EXTRA_SCAN_CODE_OBJECT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On success, code and format come from the "SCAN_RESULT" and "SCAN_RESULT_FORMAT" extras.
        // On any other result, code becomes "" and format keeps its initial "", so a cancel still
        // succeeds, e.g. with barcodeNum "" and the original target.
        if (requestCode == Common.RequestCodes.SCAN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String scanResult = intent.getStringExtra("SCAN_RESULT");
                String scanResultFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
                mScanCodeObj.setCode(scanResult);
                mScanCodeObj.setFormat(scanResultFormat);
            } else {
                mScanCodeObj.setCode("");
            }
            // A serialization failure turns the success into an error carrying the exception
            // message.
            try {
                JSONObject jResponse = getJsonObject(mScanCodeObj);
                callbackContext.success(jResponse);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }
        else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
            if (mCurrentPermissionRequestCode == CODE_PERMISSION_SCAN_CODE) {
                if (hasCameraPermission())
                    openCameraForScan(mScanCodeRequest);
                else
                    sendNoResult(callbackContext);
            }
        }

        // Runs for every request code, including the two handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * For the CAMERA entry, a grant opens the scanner only for CODE_PERMISSION_SCAN_CODE, and a
     * denial ends the call with no result.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_SCAN_CODE)
                        openCameraForScan(mScanCodeRequest);
                }
                else
                    sendNoResult(callbackContext);
            }
        }
    }

    /**
     * Accepted forms: a JSON object at [0], deserialized from its string form, or [0] target, [1]
     * qrCode, [2] fullScreen, where both flags default to false. For example, ["A1", true] scans
     * QR codes only, not full screen, with target "A1".
     */
    private void scanCode(String action, JSONArray args, CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    ScanCode scRequest = null;

                    if (args.length() > 0) {
                        // optJSONObject gives null for anything that is not a JSON object, which
                        // selects the positional form.
                        if (args.optJSONObject(0) != null) {
                            String scanRequestJson = args.getString(0);
                            scRequest = JsonHelper.fromJson(scanRequestJson, ScanCode.class);
                        } else {
                            String target = args.getString(0);
                            boolean qrCode = args.length() > 1 ? args.getBoolean(1) : false;
                            boolean fullScreen = args.length() > 2 ? args.getBoolean(2) : false;

                            scRequest = new ScanCode(target, qrCode, fullScreen);
                        }
                    }

                    // Stored before the permission check so either permission path can resume with
                    // the same request.
                    mScanCodeRequest = scRequest;

                    if (hasCameraPermission())
                        openCameraForScan(scRequest);
                    else {
                        // Recorded so that the return from settings in onActivityResult knows a
                        // scan was waiting.
                        mCurrentPermissionRequestCode = CODE_PERMISSION_SCAN_CODE;
                        requestCameraPermission(CODE_PERMISSION_SCAN_CODE);
                    }
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * Starts every scan with a new result object holding empty strings; the target is copied from
     * the request, and the QR-only and full-screen extras are added only when their flags are set.
     */
    private void openCameraForScan(ScanCode scRequest) {
        Intent intentScan = new Intent(getActivity(), CaptureActivity.class);
        intentScan.setAction("com.obrovio.zxing.SCAN");
        mScanCodeObj = new ScanCodeObj("", "", "");

        if (scRequest != null) {
            mScanCodeObj.setTarget(scRequest.getTarget());
            if (scRequest.isQrCode())
                intentScan.putExtra("SCAN_FORMATS", "QR_CODE");
            if (scRequest.isFullScreen())
                intentScan.putExtra("fullScreen", true);
        }

        cordova.startActivityForResult(this, intentScan, Common.RequestCodes.SCAN_CODE);
    }

    private boolean hasCameraPermission()
    {
        return hasPermission(Manifest.permission.CAMERA);
    }

    /**
     * scanCode runs on a pool thread and an AlertDialog needs a Looper thread, so the dialog and
     * the permission request are built on the UI thread.
     */
    private void requestCameraPermission(final int requestCode) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskCameraPermissionTitle"), LanguageManager.getText("NeverAskCameraPermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
                requestPermission(Manifest.permission.CAMERA, requestCode, null, dialog);
            }
        });
    }

    /**
     * Scan result returned as JSON, where code is written under the key "barcodeNum". The Parcel
     * read order in the Parcel constructor must match the write order in writeToParcel: code,
     * target, format.
     */
    private static class ScanCodeObj implements Parcelable {
        @SerializedName("barcodeNum")
        public String code;
        public String target;
        public String format;

        public ScanCodeObj(String code, String target, String format) {
            setCode(code);
            setTarget(target);
            setFormat(format);
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getFormat() {return format;}

        public void setFormat(String format) {this.format = format;}

        public ScanCodeObj(Parcel in) {
            code = in.readString();
            target = in.readString();
            format = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(target);
            dest.writeString(format);
        }

        /**
         * Required by Parcelable so Bundle.getParcelable can rebuild the object in
         * onRestoreStateForActivityResult.
         */
        public static final Creator<ScanCodeObj> CREATOR = new Creator<ScanCodeObj>() {
            public ScanCodeObj createFromParcel(Parcel in) {
                return new ScanCodeObj(in);
            }

            public ScanCodeObj[] newArray(int size) {
                return new ScanCodeObj[size];
            }
        };
    }

    /**
     * Parsed scan request, built either by JsonHelper from a JSON object or from positional
     * arguments.
     */
    private static class ScanCode {
        private String target;
        private boolean qrCode;
        private boolean fullScreen;

        public ScanCode(String target, boolean qrCode, boolean fullScreen) {
            setTarget(target);
            setQrCode(qrCode);
            setFullScreen(fullScreen);
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public boolean isQrCode() {
            return qrCode;
        }

        public void setQrCode(boolean qrCode) {
            this.qrCode = qrCode;
        }

        public boolean isFullScreen() {
            return fullScreen;
        }

        public void setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
        }
    }
}
