package com.obrovio.host;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' geofencing event on the device: reads the transition that the geofencing
 * stand-in (ShadowLocationServices) put on the PendingIntent it fired. An intent without one is an error event.
 */
@Implements(GeofencingEvent.class)
public class ShadowGeofencingEvent {
    private int errorCode;
    private int transition = -1;
    private List<Geofence> triggering;
    private Location location;

    @Implementation
    protected static GeofencingEvent fromIntent(Intent intent) {
        GeofencingEvent event = Shadow.newInstanceOf(GeofencingEvent.class);
        ShadowGeofencingEvent shadow = Shadow.extract(event);
        if (intent == null || !intent.hasExtra(ShadowLocationServices.EXTRA_TRANSITION)) {
            shadow.errorCode = 1000; // GEOFENCE_NOT_AVAILABLE
            return event;
        }
        shadow.transition = intent.getIntExtra(ShadowLocationServices.EXTRA_TRANSITION, -1);
        shadow.location = intent.getParcelableExtra(ShadowLocationServices.EXTRA_LOCATION);
        shadow.triggering = new ArrayList<>();
        for (String id : intent.getStringArrayListExtra(ShadowLocationServices.EXTRA_IDS)) {
            Geofence g = ShadowLocationServices.geofences.get(id);
            if (g != null) shadow.triggering.add(g);
        }
        return event;
    }

    @Implementation
    protected boolean hasError() {
        return errorCode != 0;
    }

    @Implementation
    protected int getErrorCode() {
        return errorCode;
    }

    @Implementation
    protected int getGeofenceTransition() {
        return transition;
    }

    @Implementation
    protected List<Geofence> getTriggeringGeofences() {
        return triggering;
    }

    @Implementation
    protected Location getTriggeringLocation() {
        return location;
    }
}
