/*
 * Registers this device's Firebase token with the server as queued background work. Callers
 * enqueue through either register overload. onHandleWork uses the given token, or fetches the
 * current one from FirebaseMessaging when the token is empty, and both routes end in
 * registerPushDevice. That method calls the server only when the token differs from the one
 * PushManager has stored, and it stores the new token only after the server accepts it, so a
 * failed attempt is tried again on the next run.
 */
package com.obrovio.core.fcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.push.PushManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmRegistrationIntentService extends JobIntentService {
    private static final String TAG = "FcmRegIntentService";
    private static final String EXTRA_NEW_TOKEN = "token";

    /**
     * Both register overloads use this id, since JobIntentService expects one job id per service
     * class.
     */
    static final int JOB_ID = 1001;

    public static void register(Context context) {
        // An empty token tells onHandleWork to fetch the current token itself.
        enqueueWork(context, FcmRegistrationIntentService.class, JOB_ID, getIntent(""));
    }

    public static void register(Context context, String token) {
        enqueueWork(context, FcmRegistrationIntentService.class, JOB_ID, getIntent(token));
    }

    private static Intent getIntent(String token) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_NEW_TOKEN, token);
        return intent;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String token = intent.getStringExtra(EXTRA_NEW_TOKEN);
        // Covers both a missing extra (null) and the empty string.
        if (TextUtils.isEmpty(token)) {
            // The token is fetched only when the backoffice version is 1.14.4 or later; otherwise
            // a warning is logged and nothing is registered.
            if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.4")) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    String msg = ServiceManager.checkException(task.getException());
                                    Log.e(TAG, "Registro del dispositivo en la plataforma FIREBASE:" + msg);
                                    String message = "Registro del dispositivo en la plataforma FIREBASE:" + msg;
                                    AMPLogManager.warn(message);
                                    return;
                                }

                                String token = task.getResult();
                                // The completion listener runs on the main thread by default, so
                                // the server call is moved to a new thread.
                                final Thread thread = new Thread(new Runnable() {
                                    public void run() {
                                        registerPushDevice(token);
                                    }
                                });
                                thread.start();
                            }
                        });
            } else {
                AMPLogManager.warn("Push - Versión de backoffice no compatible: " + Global.BACKOFFICE_VERSION);
            }
        } else {
            registerPushDevice(token);
        }
    }

    private void registerPushDevice(String token) {
        try {
            String myToken = PushManager.getToken(getApplicationContext());
            // A null stored token does not equal the new one, so registration goes ahead.
            if (!token.equals(myToken)) {
                Log.v(TAG, token);

                // Because of short-circuit evaluation, the server is not called without
                // credentials, and the token is saved only when the call returns true.
                if (Global._Credentials != null && ServiceManager.registerPushDeviceEx(Global.APP_CODE, token, 2, 2)) {
                    PushManager.setToken(getApplicationContext(), token);
                }
            }
        } catch (Exception e) {
            String msg = ServiceManager.checkException(e);
            Log.e(TAG, "Registro del dispositivo en la plataforma FIREBASE:" + msg);
            String message = "Registro del dispositivo en la plataforma FIREBASE:" + msg;
            AMPLogManager.warn(message);
        }
    }
}
