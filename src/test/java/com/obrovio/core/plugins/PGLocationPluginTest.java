package com.obrovio.core.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.obrovio.host.AppHost;
import com.obrovio.host.ShadowDeviceGeocoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Locale;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PGLocationPlugin as the pages call it, over the device's location and geocoder. */
@RunWith(RobolectricTestRunner.class)
public class PGLocationPluginTest {
    private StubServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        host.pointAt(server.getUrl());
        host.start();
        for (String feature : new String[]{PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_LOCATION_NETWORK}) {
            shadowOf(host.app.getPackageManager()).setSystemFeature(feature, true);
        }
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9864);
        fix.setLongitude(-0.0513);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void givesTheDevicePositionAndItsAddress() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Plaza Mayor 1");
        address.setAddressLine(1, "12001 Castellón");
        address.setLatitude(39.9863);
        address.setLongitude(-0.0512);
        ShadowDeviceGeocoder.addPlace(address);

        AppHost.Result r = host.callAndGet("PGLocationPlugin", "GetLocation", "[3]");
        assertTrue(String.valueOf(r), r.success);
        JSONObject position = new JSONObject(r.message);
        assertEquals(39.9864, position.getDouble("latitude"), 1e-9);
        assertEquals(-0.0513, position.getDouble("longitude"), 1e-9);

        r = host.callAndGet("PGLocationPlugin", "GetAddressByCoords", "[{\"latitude\":39.9864,\"longitude\":-0.0513}]");
        assertEquals("Plaza Mayor 1, 12001 Castellón", new JSONObject(r.message).getString("address"));
        r = host.callAndGet("PGLocationPlugin", "GetAddressByCoords", "[{\"latitude\":95,\"longitude\":0}]");
        assertEquals(106, new JSONObject(r.message).getInt("errorCode"));
    }

    @Test
    public void answers107WhenTheUserDeniesLocation() throws Exception {
        assertTrue(host.call("PGLocationPlugin", "GetLocation", "[3]", 300).isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        List<AppHost.Result> results = host.retrieve();
        AppHost.Result r = results.stream().filter(x -> x.callbackId != null).findFirst().orElse(null);
        assertNotNull(String.valueOf(results), r);
        assertFalse(r.success);
        assertEquals(107, new JSONObject(r.message).getInt("errorCode"));
    }
}
