/*
 * Launches the app's entry screen. It makes sure the permission required for the running Android
 * version is held before it starts initialization. onCreate either goes straight to onInit or
 * starts a request through PermissionHelper, handing it a denial dialog and a never-ask dialog.
 * The answers come back through onRequestPermissionsResult, or through onActivityResult after a
 * trip to the system settings, and both paths call init, which runs Init.initialize and then
 * onInit. onInit works on a background thread: it schedules the synchronization worker when
 * background sync is enabled and credentials are stored, then calls Init.run.
 */
package com.obrovio.core.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.obrovio.core.Init;
import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.core.worker.SynchronizationWorker;

public class CoreActivity extends Activity {
    /**
     * Compared in onActivityResult. Its value 1000 equals CODE_PERMISSION_PHONE, which all three
     * never-ask dialogs pass to openApplicationDetailsSettings, so returning from the settings
     * screen lands in that branch.
     */
    private final int CODE_REQUEST_APPLICATION_SETTINGS = 1000;
    private final int CODE_PERMISSION_PHONE         = 1000;
    private final int CODE_PERMISSION_STORAGE       = 1001;
    private final int CODE_PERMISSION_NOTIFICATIONS = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivityContentView is overridable, so a subclass chooses the layout before the
        // permission flow begins.
        setContentView(getActivityContentView());

        // On this path onInit runs directly and Init.initialize is not called. The
        // permission-result paths go through init, which calls Init.initialize first.
        if (hasPermissions()) {
            onInit();
        }
        else {
            requestPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
            // Back from the app details screen, requestPermissions checks again. If the required
            // permission is still missing it requests it again instead of initializing.
            if (requestPermissions()) {
                init();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CODE_PERMISSION_PHONE) {
            // An empty grantResults, as happens when the request is interrupted, counts as a
            // denial and starts another request. The cycle repeats until the permission is granted
            // or the activity finishes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init();
            }
            else {
                requestPhonePermission();
            }
        }
        else if (requestCode == CODE_PERMISSION_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init();
            }
            else {
                requestStoragePermission();
            }
        }
        else if (requestCode == CODE_PERMISSION_NOTIFICATIONS) {
            // Notifications are not required: init runs whether the user granted or denied.
            init();
        }
    }

    protected void onInit() {
        // The new thread keeps the settings read, the credentials lookup and Init.run off the
        // calling thread, and onInit returns before any of them complete.
        new Thread(() -> {
            boolean enableBackgroundSynchronization = AppSettingsManager.getInstance(getApplicationContext()).getSettings().isBackgroundSync();
            if (enableBackgroundSynchronization) {
                initSynchronizationWorker(getApplicationContext());
            }

            Init.run(this);
        }).start();
    }

    protected int getActivityContentView() {
        return R.layout.main;
    }

    private boolean hasPermissions() {
        boolean result = true;

        // Below Android 10 (Q) the phone-state permission is required, and from Android 13
        // (TIRAMISU) the notifications permission. API levels 29 to 32 require neither, so result
        // stays true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result &= hasPhonePermission();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result &= hasNotificationsPermission();
        }

        return result;
    }

    private boolean requestPermissions() {
        boolean result = true;

        // Follows the same per-version choice as hasPermissions, but each check also starts a
        // request when the permission is missing. A true result means nothing had to be asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result &= checkPhonePermission();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result &= checkNotificationsPermission();
        }

        return result;
    }

    private boolean checkPhonePermission() {
        // Returns the state at call time. When it is false, a request has just been started and
        // its outcome arrives later in onRequestPermissionsResult.
        boolean result = hasPhonePermission();

        if (!result) {
            requestPhonePermission();
        }

        return result;
    }

    private boolean checkStoragePermission() {
        boolean result = hasStoragePermission();

        if (!result) {
            requestStoragePermission();
        }

        return result;
    }

    private boolean checkNotificationsPermission() {
        boolean result = hasNotificationsPermission();

        if (!result) {
            requestNotificactionsPermission();
        }

        return result;
    }

    private boolean hasPhonePermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
    }

    private void requestPhonePermission() {
        // Both dialogs are built up front and handed to PermissionHelper along with the permission
        // and its request code.
        AlertDialog denialDialog = getPermissionDeniedDialog(
                getString(R.string.denied_phone_permission_title),
                getString(R.string.denied_phone_permission_message),
                Manifest.permission.READ_PHONE_STATE,
                CODE_PERMISSION_PHONE
        );

        AlertDialog neverAskAgainDialog = getPermissionNeverAskDialog(
                getString(R.string.never_ask_phone_permission_title),
                getString(R.string.never_ask_phone_permission_message),
                CODE_PERMISSION_PHONE
        );

        PermissionHelper.requestPermission(this, Manifest.permission.READ_PHONE_STATE, CODE_PERMISSION_PHONE, denialDialog, neverAskAgainDialog);
    }

    private boolean hasStoragePermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void requestStoragePermission() {
        AlertDialog denialDialog = getPermissionDeniedDialog(
                getString(R.string.denied_storage_permission_title),
                getString(R.string.denied_storage_permission_message),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                CODE_PERMISSION_STORAGE
        );

        AlertDialog neverAskAgainDialog = getPermissionNeverAskDialog(
                getString(R.string.never_ask_storage_permission_title),
                getString(R.string.never_ask_storage_permission_message),
                CODE_PERMISSION_PHONE
        );

        PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_PERMISSION_STORAGE, denialDialog, neverAskAgainDialog);
    }

    private boolean hasNotificationsPermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS);
    }

    private void requestNotificactionsPermission() {
        AlertDialog denialDialog = getPermissionDeniedDialog(
                getString(R.string.denied_notifications_permission_title),
                getString(R.string.denied_notifications_permission_message),
                Manifest.permission.POST_NOTIFICATIONS,
                CODE_PERMISSION_NOTIFICATIONS
        );

        AlertDialog neverAskAgainDialog = getPermissionNeverAskDialog(
                getString(R.string.never_ask_notifications_permission_title),
                getString(R.string.never_ask_notifications_permission_message),
                CODE_PERMISSION_PHONE
        );

        PermissionHelper.requestPermission(this, Manifest.permission.POST_NOTIFICATIONS, CODE_PERMISSION_NOTIFICATIONS, denialDialog, neverAskAgainDialog);
    }

    private AlertDialog getPermissionDeniedDialog(String title, String message, final String permission, final int requestCode) {
        AlertDialog.OnClickListener continueListener = new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Requests again with the same code, so the answer comes back through
                // onRequestPermissionsResult.
                PermissionHelper.requestPermission(CoreActivity.this, permission, requestCode);
            }
        };
        AlertDialog.OnClickListener exitListener = new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes the activity instead of requesting again.
                finish();
            }
        };

        return UIHelper.createConfirmDialog(this, title, message, getString(R.string.continue_), continueListener, getString(android.R.string.cancel), exitListener);
    }

    private AlertDialog getPermissionNeverAskDialog(String title, String message, int requestCode) {
        AlertDialog.OnClickListener grantPermissionListener = new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openApplicationDetailsSettings(requestCode);
            }
        };
        AlertDialog.OnClickListener exitListener = new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        return UIHelper.createConfirmDialog(this, title, message, getString(R.string.grant_permission), grantPermissionListener, getString(android.R.string.cancel), exitListener);
    }

    private void openApplicationDetailsSettings(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI naming this app makes the system settings open this app's own details
        // page, where the user can grant the permission by hand.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Starting the settings screen with startActivityForResult makes the return from it arrive
        // in onActivityResult with this request code.
        startActivityForResult(intent, requestCode);
    }

    private void init() {
        // Init.initialize runs on the calling thread before onInit starts its background work.
        Init.initialize(this);
        onInit();
    }

    private void initSynchronizationWorker(Context context) {
        // Without stored credentials nothing is scheduled, and onInit still goes on to Init.run.
        if (areCredentialsStored(context)) {
            SynchronizationWorker.Companion.run(context);
        }
    }

    private boolean areCredentialsStored(Context context) {
        return Global.getDatabaseManager(context).getCredentials() != null;
    }
}
