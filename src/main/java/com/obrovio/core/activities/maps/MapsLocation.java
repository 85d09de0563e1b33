/*
 * Lets the user pick a place on a Google Map and returns its address and coordinates to the
 * calling activity. The map arrives asynchronously in onCreate. setup() then turns on the
 * my-location layer and asks the fused location provider for one fix while no place has been
 * chosen yet. Every route to a choice ends in mLongClick: a user long-press, the first fix, or a
 * tap on the my-location button once the camera settles. mLongClick reverse-geocodes through
 * setAddressMarker and getAddress, stores mAddress and mCoordinates, and reveals the done button,
 * whose mSave handler returns them. setup() only works once mMap is set and location permission is
 * held, so it is called from the map-ready callback, from onResume and from the permission result.
 */
package com.obrovio.core.activities.maps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.utils.LocaleHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsLocation extends AppCompatActivity {

    final String TAG = "MapsLocation";
    /**
     * Result extra keys; coordinates are sent as a double array of {latitude, longitude}.
     */
    public final static String EXTRA_MAP_COORDINATES = "coordinates";
    public final static String EXTRA_MAP_ADDRESS = "address";

    /**
     * Request code passed to requestLocationPermission and matched in onRequestPermissionsResult
     * before setup() runs.
     */
    private static final int CODE_PERSMISSION_LOCATION = 1000;

    FloatingActionButton fabDone;
    GoogleMap mMap;
    MenuItem menuItemType;

    /**
     * Empty until a marker is placed; getAddress sets it to null, and setAddressMarker then
     * replaces that with the geocoded text, which is "" when no address was found.
     */
    String mAddress = "";
    /**
     * Stays (0,0) until the first marker is placed.
     */
    LatLng mCoordinates = new LatLng(0.0,0.0);

    /**
     * Set by the my-location button so that the next camera-idle event places a marker at the
     * camera target.
     */
    private boolean myLocationButtonClicked = false;
    /**
     * Pending one-shot location callback, or null when none is registered; onPause and the first
     * result both clear it.
     */
    private LocationCallback mLocationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // When the activity is recreated, restores global state before the rest of the screen is
        // built.
        if(savedInstanceState != null){
            ApplicationStateManager.restoreGlobalPrimitives(
                    getApplicationContext(),
                    savedInstanceState
            );
        }
        MapsInitializer.initialize(
                this,
                MapsInitializer.Renderer.LATEST,
                renderer -> Log.d("onMapsSdkInitialized", renderer.toString()));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.MapsTitle);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            // The map arrives after onResume may already have called setup() with mMap still null,
            // which did nothing, so setup() runs again here if permission is held.
            mapFragment.getMapAsync(mMap -> {
                this.mMap = mMap;
                this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                this.mMap.setOnMapLongClickListener(mLongClick);

                if (hasLocationPermission()) {
                    setup();
                }
            });
        }
        fabDone=findViewById(R.id.fab_done);
        // Hidden until a location is chosen; setup() also uses this visibility as the flag for
        // "nothing picked yet".
        fabDone.setVisibility(View.GONE);
        fabDone.setOnClickListener(mSave);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e(TAG,"onSaveInstanceState");
        ApplicationStateManager.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        Log.e(TAG,"RestoreInstanceState");

        // Global._Restored limits the restore to the first call while the flag is false.
        if(!Global._Restored) {
            ApplicationStateManager.restoreInstanceState(getApplicationContext(), outState);
            Global._Restored = true;
        }
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Reads only grantResults[0], which matches the single permission that
        // requestLocationPermission asks for.
        for(String permission : permissions){
            if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERSMISSION_LOCATION) {
                        setup();
                    }
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);
        menuItemType = menu.findItem(R.id.action_type);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen without setting a result.
        if(id == android.R.id.home){
            finish();
        }else if (id == R.id.action_type){
            changeMapType();
        }

        return true;
    }

    /**
     * Clearing the map first leaves only one marker; the Geocoder lookup in getAddress blocks the
     * calling thread before the marker appears.
     */
    private void setAddressMarker(double latitude, double longitude){
        mMap.clear();

        String address = getAddress(latitude,longitude);
        showMarker(address,latitude,longitude);
        mAddress = address ;
        mCoordinates = new LatLng(latitude,longitude);
    }

    /**
     * After each toggle the icon shows the map type that the next tap will switch to.
     */
    private void changeMapType(){
        if(mMap != null){
            if(mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                menuItemType.setIcon(R.drawable.ic_map_normal);
            }else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                menuItemType.setIcon(R.drawable.ic_map_hybrid);
            }
        }
    }

    private void showMarker(String address,double latitude, double longitude){
        // With no geocoded address, the title falls back to the coordinates, e.g. "48.1 , 11.5".
        if(address.isEmpty()){
            address = String.valueOf(latitude) + " , " + String.valueOf(longitude);
        }
        Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude,longitude)).title(address));
        if(marker != null) marker.showInfoWindow();
    }

    /**
     * Reverse-geocodes to one address and returns "" when there is no result or when any exception
     * is thrown.
     */
    private String getAddress(double latitude, double longitude) {
        String address = "";
        try {
            Geocoder gcd = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = null;

            mAddress = null;
            try {
                addresses = gcd.getFromLocation(latitude, longitude, 1);

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses!=null && addresses.size() > 0 ) {
                Address addr = addresses.get(0);
                StringBuilder builder = new StringBuilder();
                // getMaxAddressLineIndex is -1 when there are no lines; otherwise each line gets
                // ", " appended and the final two characters are removed, so "A","B" gives "A, B,
                // " and then "A, B".
                int count =  addr.getMaxAddressLineIndex();
                if(count > -1) {
                    for (int i = 0; i <= count; i++){
                        builder.append(addr.getAddressLine(i)).append(", ");
                    }
                    if(builder.length() > 1){
                        builder.delete(builder.length() -2,builder.length());
                    }
                }

                address = builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Shared handler for a user long-press, the first location fix and the my-location button; it
     * places the marker and reveals the done button.
     */
    private final GoogleMap.OnMapLongClickListener mLongClick = latLng -> {
        setAddressMarker(latLng.latitude,latLng.longitude );
        if (fabDone.getVisibility() == View.GONE){
            fabDone.setVisibility(View.VISIBLE);
        }
    };

    private final View.OnClickListener mSave = v -> {
        // On success, sets RESULT_OK with both extras and closes; if mAddress is null, shows a
        // message instead.
        if (mAddress != null ){
            Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_MAP_ADDRESS,mAddress);
            double[] coor = new double[]{mCoordinates.latitude,mCoordinates.longitude};
            returnIntent.putExtra(EXTRA_MAP_COORDINATES,coor);
            setResult(Activity.RESULT_OK,returnIntent);
            finishActivity(300);
            finish();
        }else {
            UIHelper.showLongMessage(getApplicationContext(), LanguageManager.getText("NoLocationSet"));
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // If the GPS provider is off, asks the user; "Yes" opens the system location settings and
        // "No" only closes the dialog.
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gpsEnabled){
            // notify user
            UIHelper.createDialog(this)
                    .setTitle(LanguageManager.getText("GPSDisabled"))
                    .setMessage(LanguageManager.getText( "EnableGPSQuestion"))
                    .setPositiveButton(LanguageManager.getText("Yes"), (paramDialogInterface, paramInt) -> {

                        MapsLocation.this.enableLocationSettings();

                    })
                    .setNegativeButton(LanguageManager.getText("No"), (paramDialogInterface, paramInt) -> {

                    })
                    .show();
        }

    }
    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while paused; nulling the field lets the next setup() register a fresh
        // callback.
        if (mLocationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
            mLocationCallback = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission, asks for it; a grant reaches setup() through
        // onRequestPermissionsResult.
        if (hasLocationPermission()) {
            setup();
        } else {
            requestLocationPermission(CODE_PERSMISSION_LOCATION);
        }
    }

    private void setup() {
        if(mMap != null){

            // Needs ACCESS_FINE_LOCATION; each caller checks hasLocationPermission() before
            // calling.
            mMap.setMyLocationEnabled(true);
            final FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            // Only auto-locates while no place is chosen, so coming back to the screen doesn't
            // overwrite the user's pick.
            if (fabDone.getVisibility() == View.GONE) {
            // setup() can run from both the map-ready callback and onResume, so any earlier
            // callback is removed to avoid two registrations.
            if (mLocationCallback != null) {
                fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            }
            // High-accuracy fixes about every 5000 ms; the callback unregisters itself after the
            // first delivery.
            fusedLocationProviderClient.requestLocationUpdates(LocationRequest.create()
                    .setInterval(5000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setSmallestDisplacement(0),
                    mLocationCallback = new LocationCallback(){

                        @Override
                        public void onLocationResult(LocationResult result) {

                            // Each location in the batch moves the camera to zoom 17 and replaces
                            // the marker, so the last one is the one that stays.
                            for (Location location : result.getLocations()) {
                                LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));

                                mLongClick.onMapLongClick(latLng);
                            }
                            // Only the first result is needed
                            fusedLocationProviderClient.removeLocationUpdates( this );
                            // Clears the field only if it still holds this callback, so a newer
                            // one registered by a later setup() is kept.
                            if (mLocationCallback == this) {
                                mLocationCallback = null;
                            }

                        }

                        @Override
                        public void onLocationAvailability(LocationAvailability availability) {

                        }

                    }, Looper.myLooper());
            }

            // Returning false keeps the default behaviour of moving the camera to the user; the
            // idle listener below then marks the camera target.
            mMap.setOnMyLocationButtonClickListener(() -> {
                myLocationButtonClicked=true;
                return false;
            });

            mMap.setOnCameraIdleListener(()->{
                if(myLocationButtonClicked){
                    mLongClick.onMapLongClick(mMap.getCameraPosition().target);
                    myLocationButtonClicked=false;
                }
            });
        }
    }

    private boolean hasLocationPermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestLocationPermission(int requestCode) {
        // Passes PermissionHelper a confirm dialog whose "Continue" button asks for the permission
        // again with the same request code; "Cancel" has no handler.
        runOnUiThread(() -> {
            PermissionHelper.requestPermission(MapsLocation.this, Manifest.permission.ACCESS_FINE_LOCATION,
                    requestCode, UIHelper.createConfirmDialog(MapsLocation.this,
                            LanguageManager.getText("DeniedLocationPermissionTitle"),
                            LanguageManager.getText("DeniedLocationPermissionMessage"),
                            LanguageManager.getText("Continue"),
                            (dialog, which) -> PermissionHelper.requestPermission(MapsLocation.this, Manifest.permission.ACCESS_FINE_LOCATION,
                                    requestCode)
                            , LanguageManager.getText("Cancel"),null), null);
        });
    }
}
