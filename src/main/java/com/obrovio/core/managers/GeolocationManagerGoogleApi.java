/*
 * Gets a location through the fused location client of Google Play services, blocking the calling
 * thread while it waits. The last known fix is fetched first by polling its task. If that fix is
 * missing or at least two minutes old, a high-accuracy current fix is requested and polled for up
 * to the given number of seconds, with the last fix as the fallback. Completion listeners store
 * the results in mLocation and mLastLocation, which the polling loops read.
 */
package com.obrovio.core.managers;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.util.PermissionHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GeolocationManagerGoogleApi implements IGeoLocationManager {
    Context mContext;
    FusedLocationProviderClient mClient;
    Location mLocation;
    Location mLastLocation;

    /**
     * Invariabilizar el tiempo entre localización de ubicaciones. 2 minutos.
     */
    private final long MAX_TIME_BETWEEN_LOCATIONS = TimeUnit.MINUTES.toMillis(2);

    GeolocationManagerGoogleApi(Context mContext) {
        this.mContext = mContext;

    }

    public static GeolocationManagerGoogleApi getInstance(Context context) {
        return new GeolocationManagerGoogleApi(context);
    }

    /**
     * Obtiene la localización actual.
     *
     * @param timeSeconds Tiempo máximo de espera en segundos.
     * @return Localización obtenida, o null si no hay permiso o proveedor activo.
     */
    @Override
    public Location getLocation(int timeSeconds) {
        Location objLocation = null;
        // Without fine-location permission, or when both the network and GPS providers are off,
        // the method returns null without contacting the client.
        if (hasLocationPermission(mContext)) {
            if (GeoLocationHelper.isProviderEnabled(mContext, LocationManager.NETWORK_PROVIDER) ||
                    GeoLocationHelper.isProviderEnabled(mContext, LocationManager.GPS_PROVIDER)) {
                mClient = LocationServices.getFusedLocationProviderClient(mContext);

                requestLastLocation();

                // Long.MAX_VALUE is kept when there is no last fix, so that case always takes the
                // fresh-request branch.
                long msLastLocation = Long.MAX_VALUE;

                if (mLastLocation != null) {
                    msLastLocation = System.currentTimeMillis() - mLastLocation.getTime();
                }

                if (msLastLocation >= MAX_TIME_BETWEEN_LOCATIONS) {
                    //Si el tiempo desde la ultima localización es mayor o igual que el definido toma una nueva localización.
                    Location objLocation2;
                    CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

                    // Task listeners added without an executor run on the main thread, so this
                    // method must run on another thread, or mLocation is never set while the loop
                    // below blocks.
                    mClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken())
                            .addOnCompleteListener(new OnCompleteListener<Location>() {
                                @Override
                                public void onComplete(Task<Location> task) {
                                    if (task.isSuccessful()) {
                                        mLocation = task.getResult();
                                    }
                                }
                            });

                    int intSeconds2 = 0;
                    // The wait is counted in 100 ms ticks. For example, timeSeconds 5 gives 50
                    // ticks, and the loop runs until the counter passes 50 (about 5.1 s) or a fix
                    // appears. mLocation is read before each sleep, so a value left by an earlier
                    // call on the same instance ends the wait at once.
                    timeSeconds = timeSeconds * 10;
                    do {
                        objLocation2 = mLocation;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        intSeconds2++;
                    } while (intSeconds2 <= timeSeconds && objLocation2 == null);

                    if (objLocation2 == null) {
                        objLocation2 = mLastLocation;
                    }

                    objLocation = objLocation2;
                    // Cancelling stops a current-location request that is still pending once the
                    // wait is over; a task that has already finished is unaffected.
                    cancellationTokenSource.cancel();
                } else {
                    objLocation = mLastLocation;    /*[Intenta obtener la ultima localización si su registro es reciente.]*/
                }

            }
        }

        return objLocation;
    }

    /**
     * Comprobar permisos de localización.
     */
    private boolean hasLocationPermission(Context mContext) {
        return PermissionHelper.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestLastLocation() {
        Task<Location> task = mClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                if (task.isSuccessful()) {

                    mLastLocation = task.getResult();

                    if (mLastLocation != null) {
                        Log.d("LastLocation", new Date(mLastLocation.getTime()).toString());
                    }
                }
            }

        });

        // Espera a que termine la consulta de la última localización.
        while (!task.isComplete()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // The result is read from the task itself, so mLastLocation is set even if the listener
        // has not run yet. After an interrupt the earlier value stays. A successful task can still
        // give null when the device has no last fix.
        if (task.isComplete() && task.isSuccessful()) {
            mLastLocation = task.getResult();
        }
    }

}
