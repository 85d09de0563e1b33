package com.obrovio.host;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' map (GoogleMap) on the device: keeps its type, markers and
 * listeners; the user's long press on a point (longPress) reaches the map's long-click listener. Markers are kept as
 * their options (no Marker object is handed back).
 */
@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    private static ShadowGoogleMap last;

    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private GoogleMap.OnMapLongClickListener longClickListener;
    private LatLng target = new LatLng(0, 0);

    /** The map the app was last given. */
    public static ShadowGoogleMap last() {
        return last;
    }

    @Implementation
    protected void __constructor__(IGoogleMapDelegate delegate) {
        last = this;
    }

    /** The user presses this point of the map for a while. */
    public void longPress(LatLng point) {
        if (longClickListener != null) longClickListener.onMapLongClick(point);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    @Implementation
    protected int getMapType() {
        return mapType;
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
    }

    @Implementation
    protected void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    @Implementation
    protected void clear() {
        markers.clear();
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return null;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
    }

    @Implementation
    protected void setOnMyLocationButtonClickListener(GoogleMap.OnMyLocationButtonClickListener listener) {
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return CameraPosition.fromLatLngZoom(target, 17f);
    }
}
