package com.obrovio.core.managers;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.util.PermissionHelper;

import java.util.concurrent.TimeUnit;

public class GeoLocationManager implements IGeoLocationManager{

    /** Valores mínimos para el objeto LocationManagerRequest.**/
    static long MIN_TIME = TimeUnit.SECONDS.toMillis(10);
    static int MIN_DISTANCE = 1;
    static int MAX_ACCURACY = 1000;

    /**
     * [Tiempo máximo para tomar como válida la última localización registrada.
     * Default: 2 min.]**/
    final static long MAX_TIME_BETWEEN_LOCATIONS = TimeUnit.MINUTES.toMillis(2);

    LocationManager mLocationMgr;
    /** Objeto Localización**/
    Location mLocation;
    /** Objeto de última localización**/
    Location mLastKnownLocation;
    Context mContext;
    boolean mStarted = false;
    /** Valor que informa sobre existencia de localización.**/
    boolean mLocationFeature = false;
    /** Valor que informa de la existencia de GPS.**/
    boolean mGPSLocationFeature = false;
    /** Valor localización por redes.**/
    boolean mNetworkLocationFeautre = false;

    boolean mGPSProviderEnabled = false;
    boolean mNetworkProviderEnabled = false;
    int mMaxAccuracy = MAX_ACCURACY;

    LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
            if("gps".equals(s)){
                mGPSProviderEnabled = true;
            } else if("network".equals(s)){
                mNetworkProviderEnabled = true;
            }
        }

        @Override
        public void onProviderDisabled(String s) {
            if ("gps".equals(s)){
                mGPSProviderEnabled=false;
            } else if("network".equals(s)){
                mNetworkProviderEnabled=false;
            }
        }

        @Override
        public void onLocationChanged(Location location) {

            if(isBetterLocation(location, mLocation, MAX_TIME_BETWEEN_LOCATIONS, mMaxAccuracy)){
                mLocation = location;
            }else{
                return;
            }
        }
    };

    GeoLocationManager (Context context)
    {
        mContext = context;
    }

    public static GeoLocationManager getInstance(Context context) {
        return new GeoLocationManager(context);
    }

    public Location getLocation()
    {
        return mLocation;
    }

    public Location getLastKnownLocation(){
        return mLastKnownLocation;
    }

    /**
     * Obtener localización actual. El proceso permite obtener la mejor localización durante un tiempo definido.
     * @param intSeconds Tiempo máximo para obtener localización en segundos.
     * @return Datos de Localización.
     */
    @Override
    public Location getLocation (int intSeconds){
        Location objLocation = null;

        if (hasLocationPermission(mContext)) {
            if (GeoLocationHelper.isProviderEnabled(mContext, LocationManager.NETWORK_PROVIDER) ||
                    GeoLocationHelper.isProviderEnabled(mContext, LocationManager.GPS_PROVIDER)) {

                startCapture(MIN_TIME, MIN_DISTANCE, MAX_ACCURACY);
                long msLastLocation = Long.MAX_VALUE;

                if(mLastKnownLocation != null) {
                    msLastLocation = System.currentTimeMillis() - mLastKnownLocation.getTime();}

                if (msLastLocation >= MAX_TIME_BETWEEN_LOCATIONS ) {
                    int intSeconds2 = 0;
                    Location objLocation2;
                    do {
                        objLocation2 = mLocation;
                        try {
                            Thread.sleep(1000);
                        }catch (InterruptedException ex){
                            Thread.currentThread().interrupt();
                            break;
                        }
                        intSeconds2++;
                    } while (intSeconds2 <= intSeconds && objLocation2 == null);
                    objLocation = objLocation2;
                }else{
                    objLocation = mLastKnownLocation;    /*[Intenta obtener la ultima localización si su registro es reciente.]*/
                }
                stopCapture();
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

    public void startCapture (long nSpaceTime, float nPrecision, int nAccuracy)
    {
        if (!mStarted) {
            Location locNet = null;
            Location locGPS = null;
            mStarted = true;
            checkLocationFeatures(mContext);

            if (mLocationFeature) {
                mLocationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                if (mNetworkLocationFeautre){
                    mNetworkProviderEnabled = mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, nSpaceTime, nPrecision, mLocationListener, Looper.getMainLooper());

                    locNet = mLocationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); /*[Devuelve la ultima localización conocida.]*/
                } else{
                    AMPLogManager.warn("No hay soporte para localización por redes.");
                }

                if (mGPSLocationFeature){
                    mGPSProviderEnabled = mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, nSpaceTime, nPrecision, mLocationListener, Looper.getMainLooper());

                    locGPS = mLocationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }else{
                    AMPLogManager.warn("No hay soporte para localización pore GPS.");
                }

                if(locNet!=null && locGPS!=null){
                    if(locGPS.getTime()>locNet.getTime()){
                        mLastKnownLocation=locGPS;
                    }else{
                        mLastKnownLocation=locNet;
                    }
                }else if(locGPS!=null && locNet==null){
                    mLastKnownLocation = locGPS;
                }else if(locNet!=null && locGPS==null){
                    mLastKnownLocation = locNet;
                }
            } else {
                AMPLogManager.warn("No hay soporte para localización.");
            }
        }
    }

    /**
     * Termina la captura de localización.
     */
    public void stopCapture ()
    {
        mStarted = false;
        if(mLocationMgr!=null) {
            mLocationMgr.removeUpdates(mLocationListener);
            mLocationMgr = null;
        }
    }

    /**
     * Verifica la existencia de algún sistema de captura de localización.
     * @param context Object con el contexto de la aplicación.
     */
    private void checkLocationFeatures (Context context)
    {
        mLocationFeature = GeoLocationHelper.checkIfLocationAvailable(context);
        mGPSLocationFeature = GeoLocationHelper.checkIfGpsLocationAvailable(context);
        mNetworkLocationFeautre = GeoLocationHelper.checkIfNetworkLocationAvailable(context);
    }

    public boolean isBetterLocation(Location location, Location currentBestLocation, long maxTimeBetweenReadings, int maxAccuracy) {
        if (currentBestLocation == null)
        // La nueva ubicación es automáticamente mejor que no ubicarse.
            return true;


        // Compruebe si la nueva ubicación es mucho más reciente o más antigua.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > maxTimeBetweenReadings;
        boolean isSignificantlyOlder = timeDelta < -maxTimeBetweenReadings;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            // Si ya ha pasado más del tiempo límite desde la localización actual, la nueva es mejor.
            return true;
        } else if (isSignificantlyOlder) {
            // La nueva ubicación es mucho más antigua, se descarta.
            return false;
        }

        // Compruebe si la nueva ubicación es más o menos precisa.
        //isSignificantlyLessAccurate si es más impreciso que el máximo.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > maxAccuracy;

        // Compruebe, es del mismo proveedor de ubicación
        boolean isFromSameProvider = isSameProvider(location.getProvider(),currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Compruebe si dos proveedores son iguales.**/
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
