/*
 * Checks and requests Android runtime permissions, either directly on an Activity or through a
 * Cordova plugin. It remembers in preferences, keyed by the permission string, whether each
 * permission has been asked before. getPermissionStatus combines the grant check, that flag and
 * shouldShowRequestPermissionRationale into granted, denied or never-ask. The dialog-taking
 * requestPermission overloads use that status to choose between showing a supplied dialog and
 * triggering the system prompt. Every overload except the plain Activity one clears the flag after
 * prompting.
 */
package com.obrovio.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obrovio.core.managers.PreferencesManager;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class PermissionHelper {

    public static final int PERMISSION_STATUS_GRANTED = 0;
    public static final int PERMISSION_STATUS_DENIED = 1;
    public static final int PERMISSION_STATUS_NEVER_ASK = 2;

    public static boolean hasPermission(Context context, @NonNull String permission) {
        // Before API 23 (M), permissions are granted at install time, so the answer is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The rationale check alone is false both before the first request and after "don't ask
     * again", so the stored flag tells them apart. A never-asked permission gives DENIED. Once
     * asked and refused with "don't ask again", the flag is false and the rationale is false,
     * which gives NEVER_ASK.
     */
    public static int getPermissionStatus(Activity activity, @NonNull String permission) {
        if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if(isPermissionFirstAsked(activity, permission)) {
                return PERMISSION_STATUS_DENIED;
            }
            else if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return PERMISSION_STATUS_DENIED;
            } else {
                return PERMISSION_STATUS_NEVER_ASK;
            }
        }

        return PERMISSION_STATUS_GRANTED;
    }

    /**
     * Does not clear the first-ask flag, so getPermissionStatus keeps reporting DENIED for a
     * permission asked only through this overload.
     */
    public static void requestPermission(Activity activity, @NonNull String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{ permission }, requestCode);
    }

    /**
     * Does nothing when the permission is already granted. The supplied dialogs are only shown;
     * any request made from their buttons is up to the caller.
     */
    public static void requestPermission(Activity activity, @NonNull String permission, int requestCode, AlertDialog permissionDeniedDialog, AlertDialog permissionNeverAskDialog) {
        int permissionStatus = getPermissionStatus(activity, permission);
        if( permissionStatus == PERMISSION_STATUS_DENIED ) {
            // On a first ask the rationale is false, so the system prompt appears directly even
            // when a denied dialog is supplied; the dialog is only used after an earlier refusal.
            if (permissionDeniedDialog == null || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                setPermissionAlreadyAsked(activity, permission);
            }
            else {
                permissionDeniedDialog.show();
            }
        }
        else if( permissionStatus == PERMISSION_STATUS_NEVER_ASK ) {
            // With no never-ask dialog it still requests, though the system is expected to refuse
            // without showing a prompt.
            if(permissionNeverAskDialog != null) {
                permissionNeverAskDialog.show();
            }
            else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                setPermissionAlreadyAsked(activity, permission);
            }
        }
    }

    /**
     * Always prompts through Cordova, which routes the result back to the plugin, and then marks
     * the permission as asked.
     */
    public static void requestPermission(CordovaInterface cordova, CordovaPlugin plugin, @NonNull String permission, int requestCode) {
        cordova.requestPermission(plugin, requestCode, permission);
        setPermissionAlreadyAsked(cordova.getActivity(), permission);
    }

    /**
     * Same decision flow as the Activity overload, but the request goes through Cordova so the
     * plugin receives the result.
     */
    public static void requestPermission(CordovaInterface cordova, CordovaPlugin plugin, @NonNull String permission, int requestCode, AlertDialog permissionDeniedDialog, AlertDialog permissionNeverAskDialog) {
        Activity activity = cordova.getActivity();
        int permissionStatus = getPermissionStatus(activity, permission);
        if( permissionStatus == PERMISSION_STATUS_DENIED ) {
            if (permissionDeniedDialog == null || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                cordova.requestPermission(plugin, requestCode, permission);
                setPermissionAlreadyAsked(activity, permission);
            }
            else {
                permissionDeniedDialog.show();
            }
        }
        else if( permissionStatus == PERMISSION_STATUS_NEVER_ASK ) {
            if(permissionNeverAskDialog != null) {
                permissionNeverAskDialog.show();
            }
            else {
                cordova.requestPermission(plugin, requestCode, permission);
                setPermissionAlreadyAsked(activity, permission);
            }
        }
    }

    private static boolean isPermissionFirstAsked(Context context, String permission) {
        // A missing key defaults to true, so any permission never recorded counts as a first ask.
        return PreferencesManager.getBooleanPreference(context, permission, true);
    }

    private static void setPermissionAlreadyAsked(Context context, String permission) {
        // Writes only while the flag is still true, so later requests skip the preference write.
        if(PreferencesManager.getBooleanPreference(context, permission, true)) {
            PreferencesManager.putBooleanPreference(context, permission, false);
        }
    }
}
