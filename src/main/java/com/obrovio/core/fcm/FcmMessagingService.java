/*
 * Receives Firebase Cloud Messaging callbacks: incoming messages are queued for background
 * handling, and new tokens are passed to the registration service.
 */
package com.obrovio.core.fcm;

import android.content.Context;

import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.push.PushJobIntentService;
import com.obrovio.core.push.PushManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context context = getApplicationContext();
        // When PushManager supplies a service class, that class receives the message; a null
        // result falls back to the default enqueueWork overload.
        Class<?> enqueueObject = PushManager.getPushJobIntentService(context);
        if (enqueueObject != null) PushJobIntentService.enqueueWork(context, enqueueObject, remoteMessage);
        else PushJobIntentService.enqueueWork(context, remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        AMPLogManager.info("onNewToken");
        // Passing the new token lets the registration service skip fetching one from Firebase.
        FcmRegistrationIntentService.register(this, s);
    }
}
