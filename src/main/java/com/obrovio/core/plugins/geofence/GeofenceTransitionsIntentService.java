/*
 * Turns a geofencing intent from location services into a local broadcast inside the app.
 * onHandleIntent parses the event and drops it if it reports an error. Enter and exit transitions
 * map to ACTION_TRANSITION_ENTER and ACTION_TRANSITION_EXIT; any other transition code sends
 * nothing. Receivers registered with LocalBroadcastManager for those action strings get the
 * triggering geofences under EXTRA_GEOFENCE_LIST.
 */
package com.obrovio.core.plugins.geofence;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.io.Serializable;
import java.util.List;

/**
 * This class receives geofence transition events from Google Service and forwards them
 * as local broadcasts.
 */
public class GeofenceTransitionsIntentService extends IntentService
{
    public static final String ACTION_TRANSITION_ENTER = "transition_enter";
    public static final String ACTION_TRANSITION_EXIT = "transition_exit";

    public static final String EXTRA_GEOFENCE_LIST = "geofence_list";

    /**
     * The no-argument constructor lets the system create the service; the string names its worker
     * thread.
     */
    public GeofenceTransitionsIntentService()
    {
        super("GeofenceTransitionsIntentService");
    }

    public GeofenceTransitionsIntentService(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError())
            return;

        sendGeofenceTransition(this, geofencingEvent.getGeofenceTransition(), geofencingEvent.getTriggeringGeofences());
    }

    /* Internal operations */

    private void sendGeofenceTransition(Context context, int geofenceTransition, List<Geofence> geofenceList)
    {
        // Only enter and exit are forwarded; other codes, such as dwell, fall through both
        // branches and are ignored.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            sendGeofenceTransition(context, ACTION_TRANSITION_ENTER, geofenceList);
        else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            sendGeofenceTransition(context, ACTION_TRANSITION_EXIT, geofenceList);
    }

    private void sendGeofenceTransition(Context context, String action, List<Geofence> geofenceList)
    {
        Intent localIntent = new Intent(action);
        // The cast selects the Serializable overload of putExtra; it only succeeds if the list at
        // runtime is Serializable.
        localIntent.putExtra(EXTRA_GEOFENCE_LIST, (Serializable) geofenceList);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

}
