package com.obrovio.host;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for location in the start (StartMain): its id, its position (location providers and the
 * geofencing stand-in), the places its geocoder knows, the services the app started, the user's answer to a permission request, a long press on
 * the map.
 */
public class LocationHost {
    /** The device's id (Settings.Secure.ANDROID_ID). */
    public static void deviceId(Application app, String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** A minute later the device is at this position, its GPS on: the providers report it and the geofencing sees it. */
    public static void moveTo(Application app, double latitude, double longitude) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        for (String feature : new String[]{PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_LOCATION_NETWORK}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(10);
        l.setSpeed(1);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        shadowOf(lm).simulateLocation(l);
        ShadowLocationServices.moveTo(l);
    }

    /** Runs the services the app started since the last call; answers their names. */
    public static List<String> runStartedServices(Application app) throws Exception {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            names.add(cls.getSimpleName());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    /** The script the page (the app's web view, in this activity) was last given, or null. */
    public static String pageScript(Activity activity) {
        WebView webView = findWebView(activity.getWindow().getDecorView());
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        return url != null && url.startsWith("javascript:") ? url : null;
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The user answers the activity's last permission request (as the system hands the answer back). */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false); // the request is answered
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** A place the device's geocoder knows: its position and its address lines (separated by " | "). */
    public static void place(double latitude, double longitude, String lines) {
        Address a = new Address(Locale.getDefault());
        String[] parts = lines.split("\\s*\\|\\s*");
        for (int i = 0; i < parts.length; i++) a.setAddressLine(i, parts[i]);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        ShadowDeviceGeocoder.addPlace(a);
    }

    /** The user presses this point of the map shown. */
    public static void longPress(double latitude, double longitude) {
        ShadowGoogleMap.last().longPress(new LatLng(latitude, longitude));
    }
}
