/*
 * Stores the push token in preferences and looks up an app-specific push service class by name.
 */
package com.obrovio.core.push;

import android.content.Context;

import com.obrovio.core.managers.PreferencesManager;

public class PushManager {

    private static final String KEY_TOKEN = "push_token";
    public static String SENDER_ID = "";

    public static String getToken(Context context) {
        // Returns an empty string when no token has been stored.
        return PreferencesManager.getStringPreference(context, KEY_TOKEN, "");
    }

    public static void setToken(Context context, String token) {
        PreferencesManager.putStringPreference(context, KEY_TOKEN, token);
    }

    public static void removeToken(Context context) {
        PreferencesManager.removePreference(context, KEY_TOKEN);
    }

    public static Class getPushJobIntentService(Context context) {
        Class cPush = null;
        // Resolves to <package>.PushJobIntentService in the running app, and returns null if no
        // such class exists.
        String className = context.getPackageName() + ".PushJobIntentService";
        try {
            cPush =  Class.forName(className);
        } catch (ClassNotFoundException e) { }

        return cPush;
    }
}
