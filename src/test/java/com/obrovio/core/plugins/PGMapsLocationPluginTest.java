package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;

import com.obrovio.core.R;
import com.obrovio.core.activities.maps.MapsLocation;
import com.obrovio.host.AppHost;
import com.obrovio.host.ShadowDeviceGeocoder;
import com.obrovio.host.ShadowGoogleMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Locale;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PGMapsLocationPlugin SelectLocation: the map opens, the user picks a point, the page gets it with its address. */
@RunWith(RobolectricTestRunner.class)
public class PGMapsLocationPluginTest {
    private StubServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        host.pointAt(server.getUrl());
        host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void returnsThePickedPointWithItsAddress() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Calle Mayor 5");
        address.setAddressLine(1, "12001 Castellón");
        address.setLatitude(39.9860);
        address.setLongitude(-0.0370);
        ShadowDeviceGeocoder.addPlace(address);

        assertTrue(host.call("PGMapsLocationPlugin", "SelectLocation", "[\"obra.direccion\"]", 300).isEmpty());
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(MapsLocation.class.getName(), started.intent.getComponent().getClassName());
        MapsLocation map = Robolectric.buildActivity(MapsLocation.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowGoogleMap.last().longPress(new com.google.android.gms.maps.model.LatLng(39.9861, -0.0371));
        assertEquals("Calle Mayor 5, 12001 Castellón", ShadowGoogleMap.last().getMarkers().get(0).getTitle());
        map.findViewById(R.id.fab_done).performClick();
        assertTrue(map.isFinishing());
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        List<AppHost.Result> results = host.retrieve();
        AppHost.Result r = results.stream().filter(x -> x.callbackId != null).findFirst().orElse(null);
        assertNotNull(String.valueOf(results), r);
        JSONObject picked = new JSONObject(r.message);
        assertEquals("Calle Mayor 5, 12001 Castellón", picked.getString("address"));
        assertEquals(39.9861, picked.getJSONObject("coordinates").getDouble("latitude"), 1e-9);
        assertEquals("obra.direccion", picked.getString("target"));
    }
}
