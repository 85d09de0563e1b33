package com.obrovio.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' geofencing on the device (Play services isn't on this machine): the
 * GeofencingClient keeps the geofences added with their PendingIntent; when the device moves (moveTo), it works out
 * which circles it entered or left and fires their PendingIntent with the transition, read back by
 * ShadowGeofencingEvent.fromIntent. Other LocationServices clients stay the library's own.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    static final String EXTRA_TRANSITION = "device.geofence.transition";
    static final String EXTRA_IDS = "device.geofence.ids";
    static final String EXTRA_LOCATION = "device.geofence.location";

    static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();
    private static final Set<String> inside = new HashSet<>();
    private static Location position;

    private static final GeofencingClient CLIENT = new GeofencingClient() {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            for (Geofence g : request.getGeofences()) {
                geofences.put(g.getRequestId(), g);
                intents.put(g.getRequestId(), intent);
                inside.remove(g.getRequestId());
            }
            if (position != null && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                fire(position);
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent intent) {
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, PendingIntent> e : intents.entrySet()) {
                if (e.getValue().equals(intent)) ids.add(e.getKey());
            }
            return removeGeofences(ids);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            for (String id : ids) {
                geofences.remove(id);
                intents.remove(id);
                inside.remove(id);
            }
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            return null;
        }
    };

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return CLIENT;
    }

    /** The device is now at this position: fires the transitions into and out of the geofences. */
    public static void moveTo(Location location) {
        position = location;
        fire(location);
    }

    /** The geofences the device holds, by request id. */
    public static Set<String> registered() {
        return geofences.keySet();
    }

    private static void fire(Location location) {
        Map<PendingIntent, List<String>> entered = new LinkedHashMap<>(), exited = new LinkedHashMap<>();
        for (Geofence g : geofences.values()) {
            float[] d = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), g.getLatitude(), g.getLongitude(), d);
            boolean in = d[0] <= g.getRadius();
            if (in != inside.contains(g.getRequestId())) {
                if (in) inside.add(g.getRequestId()); else inside.remove(g.getRequestId());
                int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((g.getTransitionTypes() & transition) != 0) {
                    (in ? entered : exited).computeIfAbsent(intents.get(g.getRequestId()), k -> new ArrayList<>()).add(g.getRequestId());
                }
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private static void send(Map<PendingIntent, List<String>> byIntent, int transition, Location location) {
        for (Map.Entry<PendingIntent, List<String>> e : byIntent.entrySet()) {
            Intent fill = new Intent();
            fill.putExtra(EXTRA_TRANSITION, transition);
            fill.putStringArrayListExtra(EXTRA_IDS, new ArrayList<>(e.getValue()));
            fill.putExtra(EXTRA_LOCATION, location);
            try {
                e.getKey().send(RuntimeEnvironment.getApplication(), 0, fill);
            } catch (PendingIntent.CanceledException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Resetter
    public static void reset() {
        geofences.clear();
        intents.clear();
        inside.clear();
        position = null;
    }
}
