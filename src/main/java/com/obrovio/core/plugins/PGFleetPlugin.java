/*
 * Exposes fleet-tracking operations (vehicle, state and alarm lists, current vehicle and state
 * selection, alarm firing, tracking service start/stop and tracking configuration) to the Cordova
 * web layer as named actions. The execute method dispatches each action name to a private wrapper
 * that moves the work onto the Cordova thread pool, checks arguments and whether tracking is
 * enabled, parses the first argument as JSON into one of the nested request classes and then calls
 * a same-named overload that does the actual work. Results go back through the CallbackContext as
 * JSON built from the nested response classes, or as an error carrying a FleetError or CommonError
 * code. Shared state lives in Global: the tracking configuration decides whether most actions may
 * run, and the nearby points array is set or cleared here.
 */
package com.obrovio.core.plugins;

import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.exceptions.TrackingErrors;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.TrackingManager;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin whose public entry point is execute; every other method is private and reached
 * only through the action dispatch below.
 */
public class PGFleetPlugin extends BasePlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Kept in the inherited field as well as passed down, so later helpers that read the field
        // see the context of the most recent call.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        try {
            // Each branch returns true as soon as the work is queued, because the wrappers finish
            // asynchronously and report through the callback later, not through this return value.
            if(action.equals("StartWatchingNearbyPoints")){
                startWatchingNearbyPoints(action, args, callbackContext);
                return true;
            }
            else if(action.equals("StopWatchingNearbyPoints")){
                stopWatchingNearbyPoints(action, args, callbackContext);
                return true;
            }
            else if(action.equals("GetVehicles")){
                getVehicles(action, args, callbackContext);
                return true;
            }
            else if(action.equals("GetStates")){
                getVehicleStates(action, args, callbackContext);
                return true;
            }
            else if(action.equals("GetAlarms")){
                getVehicleAlarms(action, args, callbackContext);
                return true;
            }
            else if(action.equals("SetVehicle")){
                setVehicle(action, args, callbackContext);
                return true;
            }
            else if(action.equals("SetState")){
                setVehicleState(action, args, callbackContext);
                return true;
            }
            else if(action.equals("FireAlarm")){
                fireAlarm(action, args, callbackContext);
                return true;
            }
            else if(action.equals("GetCurrentVehicle")){
                getCurrentVehicle(action, args, callbackContext);
                return true;
            }
            else if(action.equals("GetCurrentState")){
                getCurrentVehicleState(action, args, callbackContext);
                return true;
            }
            else if(action.equals("StartTrackingThread")){
                startTrackingThread(action, args, callbackContext);
                return true;
            }
            else if(action.equals("StopTrackingThread")){
                stopTrackingThread(action, args, callbackContext);
                return true;
            }
            else if(action.equals("ChangeTrackingConfig")){
                changeTrackingConfig(action, args, callbackContext);
                return true;
            }
            // An unrecognised action name returns false without touching the callback.
            return false;
        } catch (Exception e) {
            // Only exceptions thrown while queueing the work land here; failures inside the queued
            // runnables are caught within each runnable and reported there instead.
            error(callbackContext, action, e);
            return false;
        }
    }

    /**
     * Function that starts watching nearby points.
     * @param action The name of the method.
     * @param args Primary parameters. Type: NearbyPoint[].
     * @param callbackContext Callback notifier.
     */
    private void startWatchingNearbyPoints(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Runs off the calling thread so JSON parsing and the broadcast do not block execute; the
        // callback is completed from the pool thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The parameter count is checked before the tracking mode, so an empty call
                // reports missing parameters even when tracking is disabled.
                if(args.length() > 0){
                    if(isTrackingEnabled()){
                        try{
                            // The first argument must be a JSON array of NearbyPoint objects; a
                            // parse failure goes to error with the action name.
                            NearbyPoint[] nearbyPoints = JsonHelper.fromJson(args.getString(0), NearbyPoint[].class);
                            startWatchingNearbyPoints(callbackContext, nearbyPoints);
                        }
                        catch (Exception e) {
                            error(callbackContext, action, e);
                        }
                    }
                    else{
                        sendNoTrackingError(callbackContext);
                    }
                }
                else{
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing of start watching nearby points.
     * @param callbackContext Callback notifier.
     * @param nearbyPoints The list of nearby points values.
     */
    private void startWatchingNearbyPoints(CallbackContext callbackContext, NearbyPoint[] nearbyPoints){
        // The shared array is assigned before the broadcast is sent, so it is already in place
        // when the intent goes out.
        Global._NearbyPoints = nearbyPoints;
        Intent tracking = new Intent("com.obrovio.action.TRACKING");
        tracking.putExtra("watchingNearbyPoints", true);
        // The TRACKING broadcast carries only the watchingNearbyPoints flag; the points themselves
        // travel through Global, not through the intent.
        getActivity().sendBroadcast(tracking);
        callbackContext.success();
    }

    /**
     * Function that stops watching nearby points.
     * @param action The name of the method.
     * @param args Primary parameters, not expected.
     * @param callbackContext Callback notifier.
     */
    private void stopWatchingNearbyPoints(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Unlike the start action, stopping checks neither arguments nor the tracking mode, so it
        // can be called while tracking is off.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    stopWatchingNearbyPoints(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Processing of stop watching nearby points.
     * @param callbackContext Callback notifier.
     */
    private void stopWatchingNearbyPoints(CallbackContext callbackContext){
        // Clearing to null is the counterpart of the assignment in the start overload; the
        // broadcast then carries watchingNearbyPoints set to false.
        Global._NearbyPoints = null;
        Intent tracking = new Intent("com.obrovio.action.TRACKING");
        tracking.putExtra("watchingNearbyPoints", false);
        getActivity().sendBroadcast(tracking);
        callbackContext.success();
    }

    /**
     * Function to retrieve the list of all vehicles from the device database.
     * @param action The name of the method.
     * @param args Primary parameters. Type: DownloadRequest.
     * @param callbackContext Callback notifier.
     */
    private void getVehicles(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if(args.length() > 0){
                    try {
                        if(isTrackingEnabled()){
                            // The first argument is a JSON object whose download flag decides
                            // whether the list is refreshed from the server before being read
                            // locally.
                            DownloadRequest request = JsonHelper.fromJson(args.optString(0), DownloadRequest.class);
                            getVehicles(callbackContext, request.isDownload());
                        }
                        else{
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing of retrieve the list of all vehicles from the device database.
     * @param callbackContext Callback notifier.
     * @throws JSONException
     */
    private void getVehicles(CallbackContext callbackContext, boolean download) throws JSONException {
        // Builds a uid and registration pair for every vehicle stored on the device, optionally
        // after downloading the server list into the database.
        VehicleResponse[] responseArray;
        if(download){
            try {
                // When the download fails, the error is reported as ConnectionError and the method
                // returns without sending the locally stored vehicles.
                TrackingManager.downlodadAndInsertVehicles();
            } catch (Exception e) {
                sendErrorResponse(callbackContext, FleetError.ConnectionError.value);
                return;
            }
        }
        ArrayList<Vehicle> vehicles = Global.getDatabaseManager().getVehicles();
        // A null or empty database result yields an empty JSON array rather than an error, so
        // callers always receive an array on success.
        if(vehicles != null && vehicles.size() > 0){
            responseArray = new VehicleResponse[vehicles.size()];
            int counter = 0;
            for(Vehicle vehicle : vehicles){
                responseArray[counter] = new VehicleResponse(vehicle.getVehicleUID(), vehicle.getRegistration());
                counter ++;
            }
        }
        else{
            responseArray = new VehicleResponse[0];
        }
        callbackContext.success(this.getJsonArray(responseArray));
    }

    /**
     * Function to retrieve the list of all vehicle states from the device database.
     * @param action The name of the method.
     * @param args Primary parameters. Type: DownloadRequest.
     * @param callbackContext Callback notifier.
     */
    private void getVehicleStates(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if(args.length() > 0){
                    try {
                        if(isTrackingEnabled()){
                            DownloadRequest request = JsonHelper.fromJson(args.optString(0), DownloadRequest.class);
                            getVehicleStates(callbackContext, request.isDownload());
                        }
                        else{
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing of retrieve the list of all vehicle states from the device database.
     * @param callbackContext Callback notifier.
     * @throws JSONException
     */
    private void getVehicleStates(CallbackContext callbackContext, boolean download) throws JSONException {
        // Same shape as getVehicles, but the reply always includes a synthetic Auto state appended
        // after the stored states.
        VehicleStateResponse[] responseArray;
        if(download){
            try {
                TrackingManager.downlodadAndInsertStates();
            } catch (Exception e) {
                // A failed download stops here with ConnectionError; no locally stored states are
                // sent.
                sendErrorResponse(callbackContext, FleetError.ConnectionError.value);
                return;
            }
        }
        ArrayList<VehicleState> vehicleStates = Global.getDatabaseManager().getVehicleStatesAuto(false);
        // A null result is replaced with an empty list so the Auto entry can still be appended
        // without a null dereference.
        if (vehicleStates == null)
            vehicleStates = new ArrayList<VehicleState>();
        // Because this entry is always added, the reply holds at least one state; for example two
        // stored states produce a three-element array whose last item is Auto with id
        // VehicleState.STATE_AUTO.
        vehicleStates.add(new VehicleState(VehicleState.STATE_AUTO, "Auto", false));
        if(vehicleStates != null && vehicleStates.size() > 0){
            responseArray = new VehicleStateResponse[vehicleStates.size()];
            int counter = 0;
            for(VehicleState state : vehicleStates){
                responseArray[counter] = new VehicleStateResponse(state.getId(), state.getName());
                counter ++;
            }
        }
        else{
            responseArray = new VehicleStateResponse[0];
        }
        callbackContext.success(this.getJsonArray(responseArray));
    }

    /**
     * Function to retrieve the list of all vehicle alarms from the device database.
     * @param action The name of the method.
     * @param args Primary parameters. Type: DownloadRequest.
     * @param callbackContext Callback notifier.
     */
    private void getVehicleAlarms(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if(args.length() > 0){
                    try {
                        if(isTrackingEnabled()){
                            DownloadRequest request = JsonHelper.fromJson(args.optString(0), DownloadRequest.class);
                            getVehicleAlarms(callbackContext, request.isDownload());
                        }
                        else{
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing of retrieve the list of all vehicle alarms from the device database.
     * @param callbackContext Callback notifier.
     * @throws JSONException
     */
    private void getVehicleAlarms(CallbackContext callbackContext, boolean download) throws JSONException {
        // Downloading alarms needs a current vehicle because alarms are fetched per vehicle UID;
        // reading without download does not need one.
        VehicleAlarmResponse[] responseArray;
        if(download){
            try {
                Vehicle currentVehicle = TrackingManager.getCurrentVehicle();
                if(currentVehicle == null){
                    // This return is inside the try block, so a missing vehicle ends the call with
                    // VehicleNotEstablished before any download or database read.
                    sendErrorResponse(callbackContext, FleetError.VehicleNotEstablished.value);
                    return;
                }
                TrackingManager.downlodadAndInsertArlarms(currentVehicle.getVehicleUID());
            } catch (Exception e) {
                // Any failure from the vehicle lookup or the alarm download is reported as
                // ConnectionError, and the local list is not sent.
                sendErrorResponse(callbackContext, FleetError.ConnectionError.value);
                return;
            }
        }
        ArrayList<VehicleAlarm> vehicleAlarms = Global.getDatabaseManager().getVehicleAlarmsAuto(false);
        // As with vehicles, a null or empty result becomes an empty JSON array instead of an
        // error.
        if(vehicleAlarms != null && vehicleAlarms.size() > 0){
            responseArray = new VehicleAlarmResponse[vehicleAlarms.size()];
            int counter = 0;
            for(VehicleAlarm alarm : vehicleAlarms){
                responseArray[counter] = new VehicleAlarmResponse(alarm.getId(), alarm.getName());
                counter ++;
            }
        }
        else{
            responseArray = new VehicleAlarmResponse[0];
        }
        callbackContext.success(this.getJsonArray(responseArray));
    }

    /**
     * Function to update current vehicle.
     * @param action The name of the method.
     * @param args Primary parameters. Type: VehicleRequest.
     * @param callbackContext Callback notifier.
     */
    private void setVehicle(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if(args.length() > 0){
                    try {
                        if(isTrackingEnabled()){
                            // VehicleRequest reuses the uid and registration fields of
                            // VehicleResponse; only uid is read from the parsed request.
                            VehicleRequest request = JsonHelper.fromJson(args.optString(0), VehicleRequest.class);
                            setVehicle(callbackContext, request.getUid());
                        }
                        else{
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /***
     * Processing of update current vehicle
     * @param callbackContext Callback notifier.
     * @param vehicleId The vehicle identification.
     */
    private void setVehicle(CallbackContext callbackContext, long vehicleId){
        // Only VehicleNotFoundException is translated here; any other runtime failure from
        // setVehicle propagates to the wrapper's catch and is reported through error.
        try {
            TrackingManager.setVehicle(vehicleId);
            callbackContext.success();
        } catch (TrackingErrors.VehicleNotFoundException e) {
            sendErrorResponse(callbackContext, FleetError.VehicleNotFound.value);
        }
    }

    /**
     * Function to update current vehicle state.
     * @param action The name of the method.
     * @param args Primary parameters. Type: VehicleStateRequest.
     * @param callbackContext Callback notifier.
     */
    private void setVehicleState(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Parses a VehicleStateRequest and forwards just its id; the name field in the JSON is
        // ignored.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if(args.length() > 0){
                    try {
                        if(isTrackingEnabled()){
                            VehicleStateRequest request = JsonHelper.fromJson(args.optString(0), VehicleStateRequest.class);
                            setVehicleState(callbackContext, request.getId());
                        }
                        else{
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing of update current vehicle state
     * @param callbackContext Callback notifier.
     * @param stateId The vehicle state identification.
     */
    private void setVehicleState(CallbackContext callbackContext, int stateId) {
        // Maps VehicleStateNotFoundException to the StateNotFound code; other runtime failures
        // reach the wrapper's catch.
        try {
            TrackingManager.setVehicleState(stateId);
            callbackContext.success();
        } catch (TrackingErrors.VehicleStateNotFoundException e) {
            sendErrorResponse(callbackContext, FleetError.StateNotFound.value);
        }
    }

    /**
     * Function to fire an alarm.
     * @param action The name of the method.
     * @param args Primary parameters. Type: AlarmLogRequest.
     * @param callbackContext Callback notifier.
     */
    private void fireAlarm(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if(args.length() > 0){
                    try {
                        if(isTrackingEnabled()){
                            // The AlarmLogRequest JSON supplies the alarm id, message, attempt
                            // count and either the autoposition flag or explicit lat and lon.
                            AlarmLogRequest request = JsonHelper.fromJson(args.optString(0), AlarmLogRequest.class);
                            fireAlarm(callbackContext, request);
                        }
                        else{
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing of fire alarm.
     * @param callbackContext Callback notifier.
     * @param alarmRequest The alarm to be fired.
     */
    private void fireAlarm(CallbackContext callbackContext, AlarmLogRequest alarmRequest) {
        // An alarm cannot be fired without a current vehicle, since the log is keyed by that
        // vehicle's UID; this check happens before any location lookup.
        Vehicle currentVehicle = TrackingManager.getCurrentVehicle();
        if(currentVehicle == null){
            sendErrorResponse(callbackContext, FleetError.VehicleNotEstablished.value);
            return;
        }
        AlarmLog alarmLog = new AlarmLog();
        alarmLog.setAlarm(alarmRequest.getAlarmId());
        alarmLog.setDetails(alarmRequest.getMessage());
        // The level is always 1 for alarms fired through this action, whatever the request
        // contains.
        alarmLog.setLevel(1);
        alarmLog.setUIDVehicle(currentVehicle.getVehicleUID());

        alarmLog.setFireDate(DateTime.getAMPlusDateTime());
        if(alarmRequest.isAutoPosition()){
            // The attempt count is used only when it is 2 to 9 inclusive; otherwise 5 is used, so
            // a request of 1 or 10 becomes 5 while 7 stays 7.
            int attempts = 5;
            if(alarmRequest.getAttempts() > 1 && alarmRequest.getAttempts() < 10){
                attempts = alarmRequest.getAttempts();
            }
            // The location lookup runs on the pool thread and blocks it until a fix is returned or
            // the attempts run out.
            Location currentLocation = GeoLocationHelper.getLocationManager(getActivity().getApplicationContext())
                    .getLocation(attempts);
            // With no fix the alarm is not sent at all and LocationNotAvailable is reported.
            if(currentLocation == null){
                sendErrorResponse(callbackContext, FleetError.LocationNotAvailable.value);
                return;
            }
            // X holds longitude and Y holds latitude, in both the automatic branch and the manual
            // branch below.
            alarmLog.setXCoord(currentLocation.getLongitude());
            alarmLog.setYCoord(currentLocation.getLatitude());
        }
        else{
            // With autoposition false, the lat and lon from the request are stored as given.
            alarmLog.setXCoord(alarmRequest.getLongitude());
            alarmLog.setYCoord(alarmRequest.getLatitude());
        }
        try {
            TrackingManager.fireAlarm(alarmLog);
            callbackContext.success();
        } catch (Exception e) {
            // The exact class is compared, so only VehicleAlarmNotFoundException itself maps to
            // AlarmNotFound; any other exception, including subclasses, is reported as
            // ConnectionError.
            if(e.getClass() == TrackingErrors.VehicleAlarmNotFoundException.class){
                sendErrorResponse(callbackContext, FleetError.AlarmNotFound.value);
            }
            else{
                sendErrorResponse(callbackContext, FleetError.ConnectionError.value);
            }
        }
    }

    /**
     * Function to get current vehicle.
     * @param action The name of the method.
     * @param args Primary parameters, not expected.
     * @param callbackContext Callback notifier.
     */
    private void getCurrentVehicle(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Reading the current vehicle also requires tracking to be enabled, not just a
                // vehicle to have been set.
                if(isTrackingEnabled()){
                    try {
                        getCurrentVehicle(callbackContext);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendNoTrackingError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing of retrieve the current vehicle.
     * @param callbackContext Callback notifier.
     * @throws JSONException
     */
    private void getCurrentVehicle(CallbackContext callbackContext) throws JSONException {
        // Replies with a single JSON object holding uid and registration, or VehicleNotEstablished
        // when no vehicle has been selected.
        Vehicle currentVehicle = TrackingManager.getCurrentVehicle();
        if(currentVehicle != null){
            VehicleResponse vehicleResponse = new VehicleResponse(currentVehicle.getVehicleUID(), currentVehicle.getRegistration());
            callbackContext.success(this.getJsonObject(vehicleResponse));
            return;
        }
        else{
            sendErrorResponse(callbackContext, FleetError.VehicleNotEstablished.value);
        }

    }

    /**
     * Function for retrieving the current vehicle state.
     * @param action The name of the method.
     * @param args Primary parameters, not expected.
     * @param callbackContext Callback notifier.
     */
    private void getCurrentVehicleState(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if(isTrackingEnabled()){
                    try {
                        getCurrentVehicleState(callbackContext);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendNoTrackingError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing of retrieve the current vehicle state.
     * @param callbackContext Callback notifier.
     * @throws JSONException
     */
    private void getCurrentVehicleState(CallbackContext callbackContext) throws JSONException {
        JSONObject result = new JSONObject();
        // No null check is made; if no current state is returned the dereference throws and the
        // wrapper reports it through error.
        VehicleState currentState = TrackingManager.getCurrentVehicleState();
        VehicleStateResponse vehicleStateResponse = new VehicleStateResponse(currentState.getId(), currentState.getName());
        callbackContext.success(this.getJsonObject(vehicleStateResponse));
    }

    /**
     * Function for starting the tracking service.
     * @param action The name of the method.
     * @param args Primary parameters, not expected.
     * @param callbackContext Callback notifier.
     */
    private void startTrackingThread(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if(isTrackingEnabled()){
                    try {
                        startTrackingThread(callbackContext);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendNoTrackingError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing for starting the tracking service.
     * @param callbackContext Callback notifier.
     * @throws JSONException
     */
    private void startTrackingThread(CallbackContext callbackContext) throws JSONException {
        // Completes the callback right after requesting the service start; success does not
        // confirm that the service is running.
        TrackingService.start(getActivity());
        callbackContext.success();
    }

    /**
     * Function for stopping the tracking service.
     * @param action The name of the method.
     * @param args Primary parameters, not expected.
     * @param callbackContext Callback notifier.
     */
    private void stopTrackingThread(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Stopping is refused while tracking is disabled, just like starting.
                if(isTrackingEnabled()){
                    try {
                        stopTrackingThread(callbackContext);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else{
                    sendNoTrackingError(callbackContext);
                }
            }
        });
    }

    /**
     * Processing for stopping the tracking service.
     * @param callbackContext Callback notifier.
     * @throws JSONException
     */
    private void stopTrackingThread(CallbackContext callbackContext) throws JSONException {
        // Success is sent right after the stop request, without waiting for the service to end.
        TrackingService.stop(getActivity());
        callbackContext.success();
    }

    /**
     * Function to change the tracking configuration.
     * @param action The name of the method.
     * @param args Primary parameters. Type: TrackingConfigRequest.
     * @param callbackContext Callback notifier.
     */
    private void changeTrackingConfig(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // This action skips the tracking-enabled check, so a device whose mode is None can
                // still switch tracking on through it.
                try {
                    if(args.length() > 0){
                        TrackingConfigRequest configRequest = JsonHelper.fromJson(args.getString(0), TrackingConfigRequest.class);
                        changeTrackingConfig(callbackContext, configRequest);
                    }
                    else{
                        // An empty argument list uses sendInsuficientParams here, rather than the
                        // MissingParameters helper used by the other actions.
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Processing to change the tracking configuration.
     * @param callbackContext Callback notifier.
     * @param configRequest New tracking configuration.
     * @throws JSONException
     */
    private void changeTrackingConfig(CallbackContext callbackContext, TrackingConfigRequest configRequest) throws JSONException {
        // A null request, for example from a JSON null argument, falls through to the
        // insufficient-parameters reply at the end.
        if(configRequest != null){
            int status;
            int sentFrequency = configRequest.getSentFrequency();
            int traceFrequency = configRequest.getTraceFrequency();
            int modeNumber = configRequest.getMode();
            // The trace interval must be at least 10 and the send interval may not be shorter than
            // it: trace 30 with send 60 passes, trace 30 with send 20 fails, and trace 5 fails
            // whatever the send value.
            if(traceFrequency < 10 || sentFrequency < traceFrequency){
                sendErrorResponse(callbackContext, FleetError.InvalidTrackingFrequency.value);
                return;
            }
            else if(modeNumber < 0 || modeNumber > 2){
                sendErrorResponse(callbackContext, FleetError.InvalidTrackingMode.value);
                return;
            }
            String deviceId = DeviceUtil.getDeviceID(getActivity().getApplicationContext());
            // The mode number is used as an ordinal into DevConfigMode, so 0, 1 and 2 pick the
            // first three constants in declaration order; reordering that enum changes what each
            // number means.
            DevConfig.DevConfigMode configMode = DevConfig.DevConfigMode.values()[modeNumber];
            DevConfig newConfig = new DevConfig(sentFrequency, traceFrequency, configMode, "");
            try {
                // The new configuration is stored locally only after the server accepts it with
                // status 0; any other status leaves Global unchanged.
                status = ServiceManager.setTrackingConfig(deviceId, newConfig);
                if(status == 0){
                    // A device without a previous tracking configuration is treated as not tracking
                    DevConfig previousConfig = Global._Config.getTrackingConfig();
                    DevConfig.DevConfigMode previousMode = previousConfig != null
                            ? previousConfig.getMode() : DevConfig.DevConfigMode.None;
                    Global._Config.setTrackingConfig(newConfig);
                    // Switching to None stops the service; switching from None to any other mode
                    // starts it; a change between two non-None modes only replaces the stored
                    // configuration without restarting the service.
                    if(newConfig.getMode() == DevConfig.DevConfigMode.None){
                        TrackingService.stop(getActivity());
                    }
                    else if(newConfig.getMode() != DevConfig.DevConfigMode.None && previousMode == DevConfig.DevConfigMode.None){
                        TrackingService.start(getActivity());
                    }
                    callbackContext.success();
                    return;
                }
                else if(status == 3){
                    sendErrorResponse(callbackContext, FleetError.InvalidTrackingMode.value);
                    return;
                }
                else if(status ==4){
                    sendErrorResponse(callbackContext, FleetError.InvalidTrackingFrequency.value);
                    return;
                }
                else{
                    sendErrorResponse(callbackContext, FleetError.TrackingServerError.value, String.valueOf(status));
                    return;
                }
            } catch (SoapException e) {
                sendErrorResponse(callbackContext, FleetError.TrackingServerError.value);
            } catch (IOException e) {
                sendErrorResponse(callbackContext, FleetError.ConnectionError.value);
            } catch (TokenException e) {
                sendErrorResponse(callbackContext, CommonError.GenericError.value, "Token");
            }
        }
        else{
            sendInsuficientParams(callbackContext);
        }
    }


    /**
     * Function that verifies if tracking is enabled.
     * @return True if tracking if enabled. Otherwise false.
     */
    private boolean isTrackingEnabled(){
        // Tracking counts as enabled only when a configuration exists and its mode is not None;
        // most actions call this check first on the pool thread.
        return Global._Config.getTrackingConfig() != null && Global._Config.getTrackingConfig().getMode() != DevConfig.DevConfigMode.None;
    }

    /**
     * Function that sends an error if tracking is not enabled and callback notifier
     * @param callbackContext Callback notifier.
     */
    private void sendNoTrackingError(CallbackContext callbackContext) {
        // Sends the NoTracking code with a localized message looked up under the NoTracking key.
        sendErrorResponse(callbackContext, FleetError.NoTracking.value, LanguageManager.getText("NoTracking"));
    }

    /**
     * Function that sends an error if parameters are missing.
     * @param callbackContext Callback notifier.
     */
    private void sendMissingParametersError(CallbackContext callbackContext) {
        // Used by the wrappers that need a JSON argument when the argument array is empty.
        sendErrorResponse(callbackContext, CommonError.MissingParameters.value, LanguageManager.getText("MissingParameters"));
    }

    /**
     * Request body for the three list actions; download chooses between refreshing from the server
     * and reading only the local database.
     */
    class DownloadRequest{
        boolean download;

        public DownloadRequest(boolean download){
            this.download = download;
        }

        public boolean isDownload() {
            return download;
        }

        public void setDownload(boolean download) {
            this.download = download;
        }
    }

    /**
     * Shares the VehicleResponse fields so the same uid key is used for input and output.
     */
    class VehicleRequest extends VehicleResponse{

        public VehicleRequest(long uid, String registration){
            super(uid, registration);
        }
    }

    /**
     * JSON shape of a vehicle sent to the web layer: the numeric UID and the registration string.
     */
    class VehicleResponse{
        long uid;
        String registration;

        public VehicleResponse(long uid, String registration){
            this.uid = uid;
            this.registration = registration;
        }

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public String getRegistration() {
            return registration;
        }

        public void setRegistration(String registration) {
            this.registration = registration;
        }
    }

    /**
     * Input for SetState; only the id is used by setVehicleState.
     */
    class VehicleStateRequest extends VehicleStateResponse{

        public VehicleStateRequest(int id, String name){
            super(id, name);
        }
    }

    /**
     * JSON shape of a state, used both for the state list and for the current state reply.
     */
    class VehicleStateResponse{
        int id;
        String name;

        public VehicleStateResponse(int id, String name){
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * JSON shape of an alarm type in the GetAlarms reply: id and name only.
     */
    class VehicleAlarmResponse{
        int id;
        String name;

        public VehicleAlarmResponse(int id, String name){
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Input for FireAlarm; latitude and longitude matter only when autoPosition is false, and
     * attempts only when it is true.
     */
    class AlarmLogRequest {
        int alarmId;
        String message;
        int attempts;
        /**
         * The SerializedName annotations set the JSON keys to autoposition, lat and lon instead of
         * the field names.
         */
        @SerializedName("autoposition")
        boolean autoPosition;
        @SerializedName("lat")
        double latitude;
        @SerializedName("lon")
        double longitude;

        public AlarmLogRequest(int alarmId, String message, int attempts, boolean autoPosition, double latitude, double longitude){
            this.alarmId = alarmId;
            this.message = message;
            this.attempts = attempts;
            this.autoPosition = autoPosition;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public int getAlarmId() {
            return alarmId;
        }

        public void setAlarmId(int alarmId) {
            this.alarmId = alarmId;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getAttempts() {
            return attempts;
        }

        public void setAttempts(int attempts) {
            this.attempts = attempts;
        }

        public boolean isAutoPosition() {
            return autoPosition;
        }

        public void setAutoPosition(boolean autoPosition) {
            this.autoPosition = autoPosition;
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

    /**
     * Input for ChangeTrackingConfig; the frequency values and mode number are validated in
     * changeTrackingConfig, not here.
     */
    private class TrackingConfigRequest{
        private int sentFrequency;
        private int traceFrequency;
        private int mode;

        public TrackingConfigRequest(int sentFrequency, int traceFrequency, int mode){
            this.sentFrequency = sentFrequency;
            this.traceFrequency = traceFrequency;
            this.mode = mode;
        }

        public int getSentFrequency() {
            return sentFrequency;
        }

        public void setSentFrequency(int sentFrequency) {
            this.sentFrequency = sentFrequency;
        }

        public int getTraceFrequency() {
            return traceFrequency;
        }

        public void setTraceFrequency(int traceFrequency) {
            this.traceFrequency = traceFrequency;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Plugin-specific error codes 100 to 109 sent to the web layer; the numbers, not the names,
     * are what callers receive, so changing them changes the contract.
     */
    enum FleetError{
        NoTracking(100),
        VehicleNotFound(101),
        StateNotFound(102),
        AlarmNotFound(103),
        VehicleNotEstablished(104),
        LocationNotAvailable(105),
        ConnectionError(106),
        InvalidTrackingFrequency(107),
        InvalidTrackingMode(108),
        TrackingServerError(109);

        /**
         * Private, but still readable as .value from the enclosing class because Java lets an
         * outer class access private members of its nested types.
         */
        private int value;

        private FleetError(int value){
            this.value = value;
        }

    }
}
