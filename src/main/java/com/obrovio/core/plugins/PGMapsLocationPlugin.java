/*
 * Lets the web layer pick a place on a native map screen. SelectLocation records an optional
 * target string and starts the MapsLocation activity for a result. onActivityResult then turns the
 * returned address and coordinates into a JSON reply on the callback stored by execute, echoing
 * the target unchanged.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obrovio.core.activities.maps.MapsLocation;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGMapsLocationPlugin extends BasePlugin {
    /**
     * Identifies results coming back from the map screen started by callMap.
     */
    private static final int MAPS_REQUEST_CODE = 300;

    /**
     * Target from the last SelectLocation call; it persists across calls, so a call without an
     * argument reuses the previous value.
     */
    String mTarget = "";

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // onActivityResult answers through this stored field, so a later execute call replaces the
        // callback a pending map selection will reply to.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        try {
            if (action.equals("SelectLocation")) {
                selectLocation(action, args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == MAPS_REQUEST_CODE) {
            // Any other result code, such as the user leaving the map screen, is answered with
            // sendNoResult.
            if (resultCode == Activity.RESULT_OK) {
                // get response data
                String address = data.getStringExtra("address");
                double[] coordinates = data.getDoubleArrayExtra("coordinates");

                // if address is empty set lat,lng as location
                String location = address;
                // An empty address falls back to the coordinates as text, e.g. [48.2, 16.37] gives
                // "48.2 , 16.37".
                if(address.isEmpty()) {
                    location = coordinates[0] + " , " + coordinates[1];
                }

                try {
                    // create response model
                    MapsResponse model = new MapsResponse(address, new CoordinatesResponse(coordinates[0], coordinates[1]), mTarget, location);

                    // create response json
                    JSONObject result = getJsonObject(model);

                    // send response
                    callbackContext.success(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }

            } else {
                // send no result error
                sendNoResult(callbackContext);
            }
        }
    }



    /***************************************************************************************************
     * 															SelectLocation
     **************************************************************************************************/

    private void selectLocation(String action, JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        // Runs on the thread pool; the target must be set before callMap because
                        // the reply reads it later.
                        mTarget = args.getString(0);
                    }
                    // navigate to map
                    callMap();
                }
                catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void callMap() {
        Intent intent = new Intent(getActivity(), MapsLocation.class);
        // Passing this plugin makes Cordova route the activity's result back to its
        // onActivityResult.
        cordova.startActivityForResult(this, intent, MAPS_REQUEST_CODE);
    }



    // region Classes

    class MapsResponse {
        /**
         * Serialized by getJsonObject into the success payload; location holds the address, or the
         * coordinate text when the address is empty.
         */
        String address;
        CoordinatesResponse coordinates;
        String target;
        String location;

        public MapsResponse() {
            address = "";
            coordinates = new CoordinatesResponse(0d, 0d);
            target = "";
            location = "";
        }

        public MapsResponse(String address, CoordinatesResponse coordinates, String target, String location) {
            this.address = address;
            this.coordinates = coordinates;
            this.target = target;
            this.location = location;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public CoordinatesResponse getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(CoordinatesResponse coordinates) {
            this.coordinates = coordinates;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    /**
     * Nested under coordinates in the reply, with the latitude and longitude of the picked point.
     */
    class CoordinatesResponse {
        double latitude;
        double longitude;

        public CoordinatesResponse() {
            latitude = 0d;
            longitude = 0d;
        }

        public CoordinatesResponse(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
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
    }


    // endregion

}
