package com.obrovio.host;

import com.obrovio.porcelanosa.MyApplication;

/**
 * The app's process on the host's device: the device has its id (Settings.Secure.ANDROID_ID) before the app starts,
 * as a device has (Robolectric's has none). Named in robolectric.properties.
 */
public class DeviceApplication extends MyApplication {
    @Override
    public void onCreate() {
        LocationHost.deviceId(this, "5f3c9a7e21d04b68");
        super.onCreate();
    }
}
