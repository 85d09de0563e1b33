package com.obrovio.core.data;

import com.google.gson.annotations.SerializedName;

public class Coordinate {
    @SerializedName("latitude")
    double mLatitude;
    @SerializedName("longitude")
    double mLongitude;

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
