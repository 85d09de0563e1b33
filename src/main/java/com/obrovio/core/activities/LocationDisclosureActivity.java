/*
 * Shows a disclosure screen before asking for background location access and reports the outcome
 * to its caller. It closes immediately when PermissionHelper says the permission can no longer be
 * asked for. Allow starts the request through PermissionHelper, handing it a dialog whose continue
 * button asks again. Skip closes without a result. The permission answer sets RESULT_OK when
 * granted and closes the screen either way.
 */
package com.obrovio.core.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;

public class LocationDisclosureActivity extends AppCompatActivity {

    /**
     * Permission results go back to the activity that requested them, so this code cannot clash
     * with CoreActivity's codes.
     */
    private static final int CODE_PERMISSION_BACKGROUND_LOCATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_disclosure);

        // Finishes when the permission is not granted and can no longer be asked for (asked before, no rationale to show)
        if (PermissionHelper.getPermissionStatus(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PermissionHelper.PERMISSION_STATUS_NEVER_ASK) {
            finish();
        }

        findViewById(R.id.button_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBackgroundLocationPermission(CODE_PERMISSION_BACKGROUND_LOCATION);
            }
        });

        // Skipping closes without calling setResult, so the caller receives RESULT_CANCELED.
        findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textOpenPrivacyPolicy = (TextView) findViewById(R.id.text_privacy_policy);
        // OR-ing UNDERLINE_TEXT_FLAG into the current flags keeps the view's other paint flags.
        textOpenPrivacyPolicy.setPaintFlags(textOpenPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        textOpenPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The address comes from a string resource and opens in whatever app handles
                // ACTION_VIEW for it.
                intent.setData(Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CODE_PERMISSION_BACKGROUND_LOCATION) {
            // An empty grantResults from an interrupted request counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResult(RESULT_OK);
            }

            // Closes whether or not the permission was granted. On denial the result stays
            // RESULT_CANCELED.
            finish();
        }

        // Logs every permission result, including results for request codes other than this
        // activity's own.
        Global.logPermission(permissions, grantResults);
    }

    private void requestBackgroundLocationPermission(final int requestCode) {
        // Continue asks again with the same request code. No cancel action is attached, and null
        // is passed in place of a never-ask dialog.
        AlertDialog denialDialog = UIHelper.createConfirmDialog(
                this,
                LanguageManager.getText("DeniedBackgroundLocationPermissionTitle"),
                LanguageManager.getText("DeniedBackgroundLocationPermissionMessage"),
                LanguageManager.getText("Continue"),
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper.requestPermission(LocationDisclosureActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, requestCode);
                    }
                },
                LanguageManager.getText("Cancel"),
                null
        );

        PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, requestCode, denialDialog, null);
    }

}
