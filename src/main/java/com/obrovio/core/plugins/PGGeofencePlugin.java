/*
 * Exposes geofencing to a Cordova web app. The actions AddGeofences, RemoveGeofences and
 * RemoveAllGeofences parse their JSON argument and make sure fine location permission is held,
 * plus background location from Android 10. They then register or remove circular regions with the
 * Play services geofencing client. When a permission is missing, the parsed arguments and the kind
 * of action are parked in fields, and the permission callback or the disclosure activity's result
 * later replays them through dispatchRequest. Successful adds and removes are mirrored into
 * GeofenceManager. When a local broadcast reports a transition, the stored entry is looked up by
 * request id, fired into the page as a geofenceEvent document event and shown as a system
 * notification.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.activities.LocationDisclosureActivity;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.geofence.GeofenceData;
import com.obrovio.core.plugins.geofence.GeofenceManager;
import com.obrovio.core.plugins.geofence.GeofenceNotification;
import com.obrovio.core.plugins.geofence.GeofenceTransitionsIntentService;
import com.obrovio.core.receiver.NotificationClickReceiver;
import com.obrovio.utils.serializer.JsonHelper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class PGGeofencePlugin extends BasePlugin {

    /**
     * Tells dispatchRequest which deferred operation to replay once permissions arrive, stored in
     * requestType alongside the matching argument field.
     */
    private static final int TYPE_ADD_GEOFENCES = 0;
    private static final int TYPE_REMOVE_GEOFENCES = 1;
    private static final int TYPE_REMOVE_ALL_GEOFENCES = 2;

    /**
     * Request codes that route onActivityResult and onRequestPermissionResult back into this
     * plugin's flow; results with other codes are ignored.
     */
    private static final int CODE_LOCATION_DISCLOSURE = 100;
    private static final int CODE_PERMISSION_LOCATION = 1000;

    /**
     * Created lazily by getGeofencingClient and reused for every add and remove.
     */
    private GeofencingClient mGeofencingClient;
    /**
     * Cached so that adding and remove-all use the same PendingIntent; remove-all picks the
     * geofences to drop by this intent.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Arguments parked while a permission prompt or the disclosure screen is open, read back by
     * dispatchRequest and overwritten by the next call of the same kind.
     */
    private GeofenceRequest[] mAddGeofencesRequest;
    private String[] mRemoveGeofencesRequest;

    /**
     * Selects which parked request dispatchRequest replays; each deferring path sets it right
     * before asking for permission.
     */
    private int requestType = TYPE_ADD_GEOFENCES;

    /**
     * Non-null exactly while the transition receiver is registered, so registerReceiver and
     * unregisterReceiver can be called repeatedly.
     */
    private BroadcastReceiver mReceiver;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // Kept in the field because the permission and activity-result callbacks answer later
        // through it; a newer call replaces it, so deferred replies go to the most recent
        // callback.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        try {
            if (action.equals("AddGeofences")) {
                addGeofences(action, args, callbackContext);
                return true;
            }
            if (action.equals("RemoveGeofences")) {
                removeGeofences(action, args, callbackContext);
                return true;
            }
            if (action.equals("RemoveAllGeofences")) {
                removeAllGeofences(action, args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }
        // Unknown actions, and any exception thrown before the work is handed to the pool, return
        // false to Cordova.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        // Only the disclosure screen's result is handled here. RESULT_OK replays the parked
        // request without checking the background permission again, and anything else replies with
        // error 101.
        if (requestCode == CODE_LOCATION_DISCLOSURE) {
            if (resultCode == Activity.RESULT_OK) {
                dispatchRequest(requestType);
            } else {
                sendErrorResponse(callbackContext, GeofenceError.BackgroundLocationPermissionDenied.value, LanguageManager.getText("BackgroundLocationPermissionDenied"));
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted fine location still needs the background permission on Android 10 and later, so
        // the disclosure screen opens before the replay. An empty or denied result replies with
        // error 100.
        if (requestCode == CODE_PERMISSION_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (hasBackgroundLocationPermission()) {
                    dispatchRequest(requestType);
                } else {
                    openLocationDisclosure();
                }
            } else {
                sendErrorResponse(callbackContext, GeofenceError.LocationPermissionDenied.value, LanguageManager.getText("LocationPermissionDenied"));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the transition receiver so broadcasts stop reaching a destroyed plugin and its
        // web view.
        unregisterReceiver();
    }

    /**
     * Parses args[0] as a JSON array of geofence objects on the pool, then either registers them
     * at once or parks them and starts the permission flow. A missing argument replies with
     * insufficient params.
     */
    private void addGeofences(final String action, final JSONArray args, final CallbackContext callbackContext) {
        inThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        GeofenceRequest[] geofences = JsonHelper.fromJson(args.getString(0), GeofenceRequest[].class);
                        if (hasLocationPermission()) {
                            if (hasBackgroundLocationPermission()) {
                                addGeofences(callbackContext, geofences);
                            } else {
                                //get permission for background location
                                requestType = TYPE_ADD_GEOFENCES;
                                mAddGeofencesRequest = geofences;
                                openLocationDisclosure();
                            }
                        } else {
                            requestType = TYPE_ADD_GEOFENCES;
                            mAddGeofencesRequest = geofences;
                            requestLocationPermission();
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Registers the geofences with Play services and only after the client accepts them stores
     * them in GeofenceManager, starts listening for transitions and shows a start toast on the UI
     * thread. A null or empty array replies success at once without touching the client or the
     * receiver.
     */
    private void addGeofences(final CallbackContext callbackContext, final GeofenceRequest[] requestArray) {
        GeofencingClient geofencingClient = getGeofencingClient(getActivity());
        List<Geofence> geofences = convertToGeofenceList(requestArray);
        if (geofences != null && geofences.size() > 0) {
            geofencingClient.addGeofences(getGeofencingRequest(geofences), getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            GeofenceManager.getInstance(getActivity()).addGeofences(requestArray);
                            registerReceiver();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), LanguageManager.getText("GeofenceStartMessage"), Toast.LENGTH_LONG).show();
                                }
                            });
                            callbackContext.success();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            String errorMessage = e.getMessage();
                            // Play services errors carry a numeric status, which is turned into
                            // its constant name for the reply; other exceptions pass their
                            // message. Either way the code sent is the GenericError ordinal.
                            if (e instanceof ApiException) {
                                errorMessage = GeofenceStatusCodes.getStatusCodeString(((ApiException) e).getStatusCode());
                            }
                            sendErrorResponse(callbackContext, CommonError.GenericError.ordinal(), errorMessage);
                        }
                    });
        } else {
            callbackContext.success();
        }
    }

    /**
     * Same permission flow as adding, but args[0] is a JSON array of geofence id strings.
     */
    private void removeGeofences(final String action, final JSONArray args, final CallbackContext callbackContext) {
        inThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        String[] geofencesId = JsonHelper.fromJson(args.getString(0), String[].class);
                        if (hasLocationPermission()) {
                            if (hasBackgroundLocationPermission()) {
                                removeGeofences(callbackContext, geofencesId);
                            } else {
                                //get permission for background location
                                requestType = TYPE_REMOVE_GEOFENCES;
                                mRemoveGeofencesRequest = geofencesId;
                                openLocationDisclosure();
                            }
                        } else {
                            requestType = TYPE_REMOVE_GEOFENCES;
                            mRemoveGeofencesRequest = geofencesId;
                            requestLocationPermission();
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * A null or empty id list replies success without calling the client; otherwise the stored
     * entries are dropped only after Play services confirms the removal.
     */
    private void removeGeofences(final CallbackContext callbackContext, final String[] geofencesId) {
        GeofencingClient geofencingClient = getGeofencingClient(getActivity());
        if (geofencesId != null && geofencesId.length > 0) {
            geofencingClient.removeGeofences(Arrays.asList(geofencesId))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            GeofenceManager.getInstance(getActivity()).removeGeofences(geofencesId);
                            callbackContext.success();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            sendErrorResponse(callbackContext, CommonError.GenericError.ordinal(), e.getMessage());
                        }
                    });
        } else {
            callbackContext.success();
        }
    }

    /**
     * Takes no arguments; only the permission checks decide whether removal runs now or after the
     * prompts.
     */
    private void removeAllGeofences(final String action, final JSONArray args, final CallbackContext callbackContext) {
        inThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    if (hasLocationPermission()) {
                        if (hasBackgroundLocationPermission()) {
                            removeAllGeofences(callbackContext);
                        } else {
                            //get permission for background location
                            requestType = TYPE_REMOVE_ALL_GEOFENCES;
                            openLocationDisclosure();
                        }
                    } else {
                        requestType = TYPE_REMOVE_ALL_GEOFENCES;
                        requestLocationPermission();
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void removeAllGeofences(final CallbackContext callbackContext) {
        GeofencingClient geofencingClient = getGeofencingClient(getActivity());
        // Removing by PendingIntent drops every geofence registered with that intent, which covers
        // everything added through addGeofences, so the stored list is cleared as a whole.
        geofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        GeofenceManager.getInstance(getActivity()).removeAllGeofences();
                        callbackContext.success();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        sendErrorResponse(callbackContext, CommonError.GenericError.ordinal(), e.getMessage());
                    }
                });
    }

    /**
     * The first context passed wins; later calls return the cached client.
     */
    private GeofencingClient getGeofencingClient(Context context) {
        if (mGeofencingClient == null) {
            mGeofencingClient = LocationServices.getGeofencingClient(context);
        }
        return mGeofencingClient;
    }

    /**
     * Each request becomes a never-expiring circular region keyed by its id, with getEvent used as
     * the transition bitmask. Null or empty input returns null rather than an empty list, and the
     * caller treats that as nothing to add.
     */
    private List<Geofence> convertToGeofenceList(GeofenceRequest[] requestArray) {
        if (requestArray != null && requestArray.length > 0) {
            ArrayList<Geofence> list = new ArrayList<>();
            for (GeofenceRequest r: requestArray) {
                Geofence geofenceData = new Geofence.Builder()
                        .setCircularRegion(r.getLatitude(), r.getLongitude(), r.getRadius())
                        .setTransitionTypes(r.getEvent())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setRequestId(r.getId())
                        .build();
                list.add(geofenceData);
            }
            return list;
        }
        return null;
    }

    private GeofencingRequest getGeofencingRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes Play services report an enter transition right away for a
        // device already inside a newly added region.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // Transitions are delivered to GeofenceTransitionsIntentService. Request code 0 with the
        // same intent yields the same PendingIntent every time, and FLAG_UPDATE_CURRENT updates an
        // existing one instead of creating another.
        Intent intent = new Intent(getActivity(), GeofenceTransitionsIntentService.class);

        int flags = 0;
        flags |= android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        // Mutable so that Play services can fill in the transition details when it fires the
        // intent.
        flags |= android.app.PendingIntent.FLAG_MUTABLE;

        mGeofencePendingIntent = PendingIntent.getService(getActivity(), 0, intent, flags);
        return mGeofencePendingIntent;
    }

    /**
     * Replays the parked request on the pool with the stored callback; an unknown type does
     * nothing and sends no reply.
     */
    private void dispatchRequest(int requestType) {
        if (requestType == TYPE_ADD_GEOFENCES) {
            inThreadPool(new Runnable() {
                @Override
                public void run() {
                    addGeofences(callbackContext, mAddGeofencesRequest);
                }
            });
        } else if (requestType == TYPE_REMOVE_GEOFENCES) {
            inThreadPool(new Runnable() {
                @Override
                public void run() {
                    removeGeofences(callbackContext, mRemoveGeofencesRequest);
                }
            });
        } else if (requestType == TYPE_REMOVE_ALL_GEOFENCES) {
            inThreadPool(new Runnable() {
                @Override
                public void run() {
                    removeAllGeofences(callbackContext);
                }
            });
        }
    }

    private boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestLocationPermission() {
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, CODE_PERMISSION_LOCATION);
    }

    /**
     * Before Android 10, background location is not a separate permission, so holding fine
     * location is enough and this returns true.
     */
    private boolean hasBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return true;
    }

    private void openLocationDisclosure() {
        Context context = getActivity();
        Intent intent = new Intent(context, LocationDisclosureActivity.class);
        // The result comes back to onActivityResult under CODE_LOCATION_DISCLOSURE.
        cordova.startActivityForResult(this, intent, CODE_LOCATION_DISCLOSURE);
    }

    private void registerReceiver() {
        // Guarded so that repeated successful adds register only one receiver; it listens to
        // app-local broadcasts for enter and exit transitions.
        if (mReceiver == null) {
            mReceiver = getReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("transition_enter");
            intentFilter.addAction("transition_exit");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        }
        mReceiver = null;
    }

    private BroadcastReceiver getReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the triggering geofences under geofence_list. Ids with no
                // entry in GeofenceManager, for example ones already removed, are skipped.
                List<Geofence> triggeringGeofences = (List<Geofence>) intent.getSerializableExtra("geofence_list");
                int transition = "transition_enter".equals(intent.getAction()) ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                GeofenceManager geofenceManager = GeofenceManager.getInstance(context);
                for (Geofence geofence: triggeringGeofences) {
                    GeofenceData geofenceData = geofenceManager.getById(geofence.getRequestId());
                    if (geofenceData != null) {
                        sendGeofencEventJs(geofenceData, transition);
                        showNotification(context, geofenceData, transition);
                    }
                }
            }
        };
    }

    private void sendGeofencEventJs(GeofenceData data, int transition) {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("data", data);
        dict.put("transition", transition);
        String json = JsonHelper.toJson(dict);
        // The map serializes to {"data": {...}, "transition": n} and is inlined as a JavaScript
        // object literal, so the page reads the geofence from the event's data property.
        webView.loadUrl("javascript:cordova.fireDocumentEvent('geofenceEvent' ," + json + ");");
    }

    private void showNotification(Context context, GeofenceData data, int transition) {
        // The texts follow the transition that actually happened, not the events the geofence
        // watches (enter combined with exit is 1|2 = 3).
        String defaultTitle = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? LanguageManager.getText("GeofenceEnterTitle") : LanguageManager.getText("GeofenceExitTitle");
        GeofenceNotification n = data.getNotification();
        String title = getNotificationTitle(n, defaultTitle);

        String defaultMessage = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? LanguageManager.getText("GeofenceEnterMessage") : LanguageManager.getText("GeofenceExitMessage");
        String message = getNotificationMessage(n, defaultMessage);
        showNotification(context, title, message);
    }

    private String getNotificationTitle(GeofenceNotification notification, String defaultTitle) {
        // A null notification or an empty title falls back to the localized default;
        // getNotificationMessage applies the same rule to the message.
        return notification != null && !TextUtils.isEmpty(notification.getTitle()) ? notification.getTitle() : defaultTitle;
    }

    private String getNotificationMessage(GeofenceNotification notification, String defaultMessage) {
        return notification != null && !TextUtils.isEmpty(notification.getMessage()) ? notification.getMessage() : defaultMessage;
    }

    private void showNotification(Context context, String title, String text) {
        // nextInt(9999) yields 0 to 9998, so ids range from 1000 to 10998. A random id keeps a new
        // notification from replacing an earlier one unless the draw repeats.
        int notificationId = (new SecureRandom()).nextInt(9999) + 1000;
        Intent clickIntent = new Intent(context, NotificationClickReceiver.class);
        int clickFlags = 0;
        clickFlags |= android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        clickFlags |= android.app.PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 and the same intent give every notification one shared, immutable
        // broadcast PendingIntent to NotificationClickReceiver.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, clickFlags);

        // Posted on the "Messaging_" channel; a tap sends the click broadcast, and auto-cancel
        // then dismisses the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Messaging_")
                .setSmallIcon(R.drawable.ic_stat_notify_tracking)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(clickPendingIntent)
                .setColor(context.getResources().getColor(R.color.notification_tracking))
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, builder.build());
    }


    /**
     * Codes 100 and 101 answer refused fine and background location; failures of the geofencing
     * client send the GenericError ordinal instead.
     */
    enum GeofenceError {
        LocationPermissionDenied(100),
        BackgroundLocationPermissionDenied(101);

        private int value;

        GeofenceError(int value) {
            this.value = value;
        }
    }

    /**
     * Deserialization target for the AddGeofences argument. It adds nothing to GeofenceData, so
     * the parsed array is passed straight to GeofenceManager.
     */
    private static class GeofenceRequest extends GeofenceData {

        public GeofenceRequest(String id, double latitude, double longitude, float radius, int event, HashMap<String, String> data, GeofenceNotification notification) {
            super(id, latitude, longitude, radius, event, data, notification);
        }
    }

}
