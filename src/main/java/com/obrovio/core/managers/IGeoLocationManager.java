/*
 * Contract for getting one location, given a wait limit in seconds.
 */
package com.obrovio.core.managers;

import android.location.Location;

public interface IGeoLocationManager {
    public Location getLocation(int timeSeconds);
}
