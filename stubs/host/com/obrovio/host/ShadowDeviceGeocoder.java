package com.obrovio.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the device's geocoding service, which Robolectric lacks (its own Geocoder shadow answers per instance,
 * while the app makes a new Geocoder for each look-up): it knows the places given to it (addresses with coordinates)
 * and answers the nearest ones to a position, or those whose address lines contain a name.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    private static final List<Address> places = new ArrayList<>();

    /** A place the device's geocoder knows: an address with its latitude and longitude set. */
    public static void addPlace(Address address) {
        places.add(address);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> nearest = new ArrayList<>(places);
        nearest.sort(Comparator.comparingDouble(a -> distance(a, latitude, longitude)));
        return new ArrayList<>(nearest.subList(0, Math.min(maxResults, nearest.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : places) {
            for (int i = 0; i <= a.getMaxAddressLineIndex() && found.size() < maxResults; i++) {
                if (a.getAddressLine(i).toLowerCase().contains(name.toLowerCase())) {
                    found.add(a);
                    break;
                }
            }
        }
        return found;
    }

    private static float distance(Address a, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), latitude, longitude, result);
        return result[0];
    }
}
