/*
 * Describes a circular area around a coordinate, mapped to JSON by Gson through the SerializedName
 * keys, and tests whether a device location falls inside it. The inside flag is kept separately
 * through its setter; checkIfIsInside computes the answer but does not store it.
 */
package com.obrovio.core.data;

import android.location.Location;
import android.location.LocationManager;

import com.google.gson.annotations.SerializedName;

public class NearbyPoint {
    @SerializedName("coords")
    Coordinate mCoords;
    @SerializedName("radius")
    long mRadius;
    @SerializedName("inside")
    boolean mInside = false;
    @SerializedName("message")
    String mMessage;

    public NearbyPoint() {
        this.mCoords = null;
        this.mRadius = 0;
        this.mInside = false;
    }

    /**
     * The group argument is not stored.
     */
    public NearbyPoint(Coordinate coords, long radius, String group, String message) {
        this.mCoords = coords;
        this.mRadius = radius;
        this.mInside = false;
        this.mMessage = message;
    }

    public Coordinate getCoords() {
        return mCoords;
    }

    public void setCoords(Coordinate mCoords) {
        this.mCoords = mCoords;
    }

    public long getRadius() {
        return mRadius;
    }

    public void setRadius(long mRadius) {
        this.mRadius = mRadius;
    }

    public boolean isInside() {
        return mInside;
    }

    public void setInside(boolean mInside) {
        this.mInside = mInside;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    /**
     * Needs mCoords set; the provider name only labels the Location and triggers no lookup.
     */
    private Location getLocation() {
        Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
        loc.setLatitude(this.mCoords.getLatitude());
        loc.setLongitude(this.mCoords.getLongitude());
        return loc;
    }

    public boolean checkIfIsInside(Location position) {
        // Location.distanceTo gives meters, so mRadius is read as meters. A radius of zero or less
        // always answers false, and the test is strict: a radius of 100 with a distance of exactly
        // 100 gives false.
        boolean result = mRadius > 0 && position.distanceTo(getLocation()) < mRadius;
        return result;
    }
}
