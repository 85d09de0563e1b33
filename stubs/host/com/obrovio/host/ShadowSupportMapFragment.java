package com.obrovio.host;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Google Play services' map renderer (Play services isn't on this machine): the map fragment hands its
 * callback a GoogleMap whose calls ShadowGoogleMap answers, as the renderer would once the map is ready.
 */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap map = Shadow.newInstance(GoogleMap.class, new Class<?>[]{IGoogleMapDelegate.class}, new Object[]{null});
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
