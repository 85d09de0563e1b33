/*
 * Exposes device location and geocoding to the Cordova web layer. execute maps five action names
 * onto private handlers, each of which moves its work onto the Cordova thread pool and replies
 * through the given CallbackContext. GetLocation, and GetAddressByCoords when no coordinates are
 * passed, need the fine location permission. If it is missing, they save their callback and
 * arguments in fields and request it, and onRequestPermissionResult later resumes the same work on
 * the thread pool. Geocoding uses the platform Geocoder with the default locale and keeps only the
 * first match, and failures reach the caller as numeric LocationError codes with localized text.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.utils.serializer.JsonHelper;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGLocationPlugin extends BasePlugin {
    /**
     * Request codes passed to requestLocationPermission and matched in onRequestPermissionResult
     * to decide which pending operation to resume.
     */
    private static final int CODE_PERMISSION_GET_LOCATION = 1000;
    private static final int CODE_PERMISSION_GET_ADDRESS_BY_COORDS = 1001;

    /**
     * Attempt count saved for a GetLocation call that is waiting on the permission prompt, so the
     * resumed lookup uses the caller's value rather than the default.
     */
    private int mAttempts = 5;

    /**
     * Callback of the operation waiting on the permission prompt; only one is held, so a second
     * prompting request before the answer arrives replaces the first.
     */
    private CallbackContext mPermissionCallbackContext;

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Also keeps the latest callback in the inherited field, alongside passing it explicitly
        // to each handler.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        // An unknown action falls through to false, which Cordova reports as an invalid action; an
        // exception while dispatching is sent through error and also returns false.
        try {
            if (action.equals("GetLocation")) {
                getLocation(action, args, callbackContext);
                return true;
            }
            if (action.equals("GetAddressByCoords")) {
                getAddressByCoords(action, args, callbackContext);
                return true;
            }
            if (action.equals("GetCoordsByAddress")) {
                getCoordsByAddres(action, args, callbackContext);
                return true;
            }
            if (action.equals("IsLocationEnabled")) {
                isLocationEnabled(action, args, callbackContext);
                return true;
            }
            if (action.equals("OpenLocationSettings")) {
                openLocationSettings(action, args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }
        return false;
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Captured before the thread-pool hop so the runnables answer the callback that was
        // pending when this result arrived, even if the field changes later.
        final CallbackContext permissionCallback = mPermissionCallbackContext;
        for (int r = 0; r < permissions.length; r++) {
            // Only the fine location entry produces a reply; entries for other permissions are
            // only logged below.
            if(permissions[r].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The request code decides which operation resumes; the resumed work runs on
                    // the thread pool because the location lookup can block.
                    if (requestCode == CODE_PERMISSION_GET_LOCATION) {
                        // run in another thread
                        inThreadPool(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getLocation(permissionCallback, mAttempts);
                                } catch (JSONException e) {
                                    error(permissionCallback, "GetLocation", e);
                                }
                            }
                        });
                    }
                    else if (requestCode == CODE_PERMISSION_GET_ADDRESS_BY_COORDS) {
                        // run in another thread
                        inThreadPool(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The stored request is the null model saved before the
                                    // prompt, so the resumed call again reads the device location
                                    // instead of given coordinates.
                                    getAddressByCoords(permissionCallback, mGeocodingRequest);
                                } catch (JSONException e) {
                                    error(permissionCallback, "GetAddressByCoords", e);
                                }
                            }
                        });
                    }
                }
                else {
                    // A refusal is reported to the waiting caller with code 107 and localized
                    // text.
                    sendErrorResponse(permissionCallback, LocationError.LocationPermissionDenied.value, LanguageManager.getText("LocationPermissionDenied"));
                }
            }
        }

        // Runs for every permission result, whatever its request code.
        Global.logPermission(permissions, grantResults);
    }


    //region GetLocation

    private void getLocation(String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Attempts default to 5; a first argument that is zero, negative or that
                    // optInt cannot read as a number (it then returns 0) also yields 5. Example:
                    // args [3] gives 3, args [-2] gives 5.
                    int attempt = 5;
                    if (args.length() > 0) {
                        attempt = args.optInt(0);
                        if (attempt <= 0) {
                            attempt = 5;
                        }
                    }

                    // check permission
                    if (hasLocationPermission()) {
                        // get location
                        getLocation(callbackContext, attempt);
                    }
                    else { // request permission
                        // Stored for onRequestPermissionResult, which resumes with these values
                        // once the user answers.
                        mAttempts = attempt;
                        mPermissionCallbackContext = callbackContext;
                        requestLocationPermission(CODE_PERMISSION_GET_LOCATION);
                    }
                }
                catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Both callers check the permission before reaching this method.
     */
    @SuppressLint("MissingPermission")
    private void getLocation(CallbackContext callbackContext, int attempts) throws JSONException {
        // check location gps/network provider enabled
        if (GeoLocationHelper.isProviderEnabled(getActivity().getApplicationContext(), LocationManager.NETWORK_PROVIDER) ||
                GeoLocationHelper.isProviderEnabled(getActivity().getApplicationContext(), LocationManager.GPS_PROVIDER)) {
            // get location
            Location location = GeoLocationHelper
                    .getLocationManager(getActivity().getApplicationContext())
                    .getLocation(attempts);

            if (location != null) {
                // create location response
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                double altitude = location.getAltitude();

                // Success payload is {latitude, longitude, altitude}, all taken as doubles from
                // the Location.
                JSONObject resultJson = new JSONObject();
                resultJson.put("latitude", latitude);
                resultJson.put("longitude", longitude);
                resultJson.put("altitude", altitude);

                // send response
                callbackContext.success(resultJson);
            }
            else {
                // send error response
                sendErrorResponse(callbackContext, LocationError.LocationNotAvailable.value, LanguageManager.getText("CannotGetLocation"));
            }
        }
        else {
            sendErrorResponse(callbackContext, LocationError.LocationDisabled.value, LanguageManager.getText("LocationDisabled"));
        }
    }

    //endregion


    //region GetAddressByCoords

    /**
     * Method to get address by coords
     */
    private void getAddressByCoords(String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no argument the model stays null, which makes the next step use the
                    // device's current position.
                    GeocodingRequest model = null;
                    if (args.length() > 0) {
                        String viewModelJson = args.getString(0);
                        model = JsonHelper.fromJson(viewModelJson, GeocodingRequest.class);
                    }

                    // get address by coordinates
                    getAddressByCoords(callbackContext, model);
                }
                catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private GeocodingRequest mGeocodingRequest;

    /**
     * Coordinates come from the request when present, otherwise from the device location with 5
     * attempts and the permission required; they are then range-checked, reverse-geocoded and
     * returned as latitude, longitude and address.
     */
    private void getAddressByCoords(CallbackContext callbackContext, GeocodingRequest data) throws JSONException {
        double latitude = 0;
        double longitude = 0;

        if (data == null) { // use gps coordinates
            // check permission
            if (hasLocationPermission()) {
                // get location
                Location location = GeoLocationHelper
                        .getLocationManager(getActivity().getApplicationContext())
                        .getLocation(5);

                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                }
                else {
                    // send error response
                    sendErrorResponse(callbackContext, LocationError.LocationNotAvailable.value, LanguageManager.getText("CannotGetLocation"));
                    return;
                }
            }
            else { // request permission
                // Saved so the permission result can resume this request path.
                mGeocodingRequest = data;
                mPermissionCallbackContext = callbackContext;
                requestLocationPermission(CODE_PERMISSION_GET_ADDRESS_BY_COORDS);
                return;
            }
        }
        else {
            latitude = data.getLatitude();
            longitude = data.getLongitude();
        }

        // validate coordinates
        if (!validateCoordinates(latitude, longitude)) {
            sendErrorResponse(callbackContext, LocationError.InvalidCoordinate.value);
            return;
        }

        // get address by coords
        String address = getAddressByCoords(latitude, longitude);
        // null comes back only when the Geocoder throws an IOException; no match or other failures
        // yield an empty string, which is still sent as success.
        if (address == null) {
            sendErrorResponse(callbackContext, LocationError.LocationNotAvailable.value);
            return;
        }

        // create response
        GeocodingResponse model = new GeocodingResponse(latitude, longitude, address);

        // send response
        callbackContext.success(getJsonObject(model));
    }



    /**
     * Reverse-geocodes to the first match and joins its address lines with ", ", e.g. lines "Main
     * St 1" and "Springfield" become "Main St 1, Springfield".
     */
    private String getAddressByCoords(double latitude, double longitude) {
        String addressText = "";

        try {
            Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> addressList = null;
            try {
                addressList = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            if (addressList != null && addressList.size() > 0) {
                // get first result

                Address address = addressList.get(0);
                StringBuilder sb = new StringBuilder();
                // check address max index
                int maxIndex = address.getMaxAddressLineIndex();
                // The max line index is -1 when the address has no lines, leaving the text empty.
                if (maxIndex > -1) {

                    for (int i = 0; i <= maxIndex; i++) { // format: address1, address2, address3
                        sb.append(address.getAddressLine(i)).append(", ");
                    }
                    // Delete the trailing comma and space
                    if (sb.length() > 1) {
                        // Every line adds ", ", so removing the last two characters drops only the
                        // final separator.
                        sb.delete(sb.length() - 2, sb.length());
                    }
                }

                addressText = sb.toString();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return addressText;
    }

    //endregion


    //region GetCoordinatesByAddress

    /**
     * Method to get coordinates by address
     */
    private void getCoordsByAddres(String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GeocodingRequest model = null;
                    if (args.length() > 0) {
                        String viewModelJson = args.getString(0);
                        model = JsonHelper.fromJson(viewModelJson, GeocodingRequest.class);
                    }

                    getCoordsByAddres(callbackContext, model);
                }
                catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * A missing argument gives the common missing-parameters error; otherwise the address is
     * forward-geocoded and echoed back with its coordinates.
     */
    private void getCoordsByAddres(CallbackContext callbackContext, GeocodingRequest data) throws JSONException {
        // check data
        if (data == null) { // missing parameters
            sendErrorResponse(callbackContext, BasePlugin.CommonError.MissingParameters.value);
            return;
        }

        String address = data.getAddress();

        // get coordinates by address
        LatLng latLng = getCoordsByAddress(address);
        // null comes only from an IOException or other exception in geocoding; when nothing
        // matches, (0, 0) arrives here and is sent as success.
        if (latLng == null) {
            sendErrorResponse(callbackContext, LocationError.LocationNotAvailable.value);
            return;
        }

        // create response
        GeocodingResponse model = new GeocodingResponse(latLng.latitude, latLng.longitude, address);

        // send response
        callbackContext.success(getJsonObject(model));
    }

    private LatLng getCoordsByAddress(String address) {
        // Starts at (0, 0), which is what the caller gets when the Geocoder returns no match.
        LatLng latLng = new LatLng(0d, 0d);

        try {
            Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> addressList = null;
            try {
                // May throw an IOException
                addressList = geocoder.getFromLocationName(address, 1);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            if (addressList != null && addressList.size() > 0) {
                // Get first result
                latLng = new LatLng(addressList.get(0).getLatitude(), addressList.get(0).getLongitude());
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return latLng;
    }

    //endregion


    //region IsLocationEnabled

    /**
     * Method to check if location provider is enabled
     */
    private void isLocationEnabled(String action, JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    isLocationEnabled(callbackContext);
                }
                catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Method to check if location provider is enabled
     * Result 1 for true otherwise 0
     */
    private void isLocationEnabled(CallbackContext callbackContext) {
        // Replies with the integer 1 or 0 rather than a JSON boolean.
        boolean enabled = isLocationEnabled();
        // respond
        callbackContext.success(enabled ? 1 : 0);
    }

    //endregion


    //region OpenLocationSettings

    /**
     * Method to open location settings
     */
    private void openLocationSettings(String action, JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    openLocationSettings(callbackContext);
                }
                catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Method to open location settings
     */
    private void openLocationSettings(CallbackContext callbackContext) {
        // open settings
        GeoLocationHelper.openLocationSettings(getActivity());

        // send response
        callbackContext.success();
    }

    //endregion

    //region Helpers

    private boolean hasLocationPermission() {
        // Only fine location is checked and requested, so a grant of coarse location alone counts
        // as missing.
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestLocationPermission(int code) {
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, code);
    }

    private boolean isLocationEnabled() {
        // Same GPS-or-network rule as getLocation, but read directly from the system
        // LocationManager.
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean validateCoordinates(double latitude, double longitude) {
        // Bounds are exclusive: (45, 10) passes, while (90, 0) or (0, -180) fail.
        return (latitude < 90 && latitude > -90 && longitude < 180 && longitude > -180);
    }

    //endregion Helpers


    enum LocationError {
        /**
         * Numeric codes the caller receives through sendErrorResponse on failure.
         */
        LocationNotAvailable(105),
        InvalidCoordinate(106),
        LocationPermissionDenied(107),
        LocationDisabled(108);

        private int value;

        LocationError(int value) {
            this.value = value;
        }
    }


    //#region Classes

    /**
     * Geocoding request (Coords/Address)
     */
    private class GeocodingRequest {
        /**
         * Built from the first action argument's JSON by JsonHelper.fromJson; the coordinates feed
         * GetAddressByCoords and the address feeds GetCoordsByAddress.
         */
        private double latitude;
        private double longitude;
        String address;

        public GeocodingRequest(double latitude, double longitude, String address) {
            this.latitude= latitude;
            this.longitude = longitude;
            this.address = address;
        }

        public GeocodingRequest(double latitude, double longitude) {
            this.latitude= latitude;
            this.longitude = longitude;
        }

        public GeocodingRequest(String address) {
            this.address = address;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }


    /**
     * Geocoding response (Coords/Address)
     */
    private class GeocodingResponse extends GeocodingRequest {

        /**
         * Carries the same three fields as the request and is turned into the success payload by
         * getJsonObject.
         */
        public GeocodingResponse(double latitude, double longitude, String address) {
            super(latitude, longitude, address);
        }

        public GeocodingResponse(double latitude, double longitude) {
            super(latitude, longitude);
        }

        public GeocodingResponse(String address) {
            super(address);
        }

    }

    //#endregion
}
