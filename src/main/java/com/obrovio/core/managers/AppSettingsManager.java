/*
 * Loads the bundled settings.json asset into an AppSettings object through JsonHelper. The parsed
 * result is kept in a static field, so any instance, and any later call, sees the last settings
 * that loaded.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.content.res.AssetManager;

import com.obrovio.core.globals.AppSettings;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.IOException;
import java.io.InputStream;

public class AppSettingsManager {
    private static final String SETTINGS_FILENAME = "settings.json";

    private Context mContext;
    /**
     * Static, so getSettings and getFleet on a fresh instance return what an earlier instance
     * loaded; both return null before the first successful load.
     */
    private static AppSettings mSettings;

    AppSettingsManager(Context context) {
        mContext = context;
    }

    public static AppSettingsManager getInstance(Context context) {

        // A new instance is built on every call; only the static settings are shared between
        // instances.
        return new AppSettingsManager(context);
    }

    public AppSettings load() throws IOException {
        AssetManager assets = mContext.getResources().getAssets();
        InputStream inputStream = assets.open(SETTINGS_FILENAME);

        String jsonSettings = IOUtil.streamToString(inputStream);

        AppSettings appSettings = null;

        // Empty asset content returns null and leaves any previously stored settings unchanged; a
        // missing asset makes assets.open throw an IOException instead.
        if (jsonSettings.length() > 0)
            mSettings = appSettings = JsonHelper.fromJson(jsonSettings, AppSettings.class);

        return appSettings;
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public AppSettings.Fleet getFleet() {
        return mSettings != null ? mSettings.getFleet() : null;
    }
}
