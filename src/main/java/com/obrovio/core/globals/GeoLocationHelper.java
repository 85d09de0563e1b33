/*
 * Static helpers that check location hardware and providers, open the system location settings,
 * and choose a location manager implementation depending on Google Play services.
 */
package com.obrovio.core.globals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.obrovio.core.managers.GeoLocationManager;
import com.obrovio.core.managers.GeolocationManagerGoogleApi;
import com.obrovio.core.managers.IGeoLocationManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GeoLocationHelper {
    public static boolean isProviderEnabled(Context context, String provider) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports whether the user has the named provider switched on, not whether the device has
        // it.
        return service.isProviderEnabled(provider);
    }

    public static boolean checkIfLocationAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Checks only that the device declares location support; it says nothing about whether
        // location is switched on.
        return (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION));
    }

    public static boolean checkIfGpsLocationAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        // Both conditions must hold: the device declares GPS hardware, and the location service
        // lists the GPS provider, whether or not that provider is enabled.
        return (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER));
    }

    public static boolean checkIfNetworkLocationAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        return (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)
                && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER));
    }

    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles the settings action, nothing is started, which avoids the exception
        // startActivity would throw.
        Intent intentReady = intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
        if (intentReady != null) context.startActivity(intent);
    }

    public static IGeoLocationManager getLocationManager(Context context) {
        // Any result other than SUCCESS, such as Play services being missing or out of date, falls
        // back to GeoLocationManager.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            return GeolocationManagerGoogleApi.getInstance(context);
        } else {
            return GeoLocationManager.getInstance(context);
        }
    }
}
