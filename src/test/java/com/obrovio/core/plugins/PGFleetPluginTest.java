package com.obrovio.core.plugins;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.obrovio.core.tracking.TrackingService;
import com.obrovio.host.AppHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

import stubs.server.Data;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fleet jobs through PGFleetPlugin after a login whose device the backend tracks Online (client OTRO). */
@RunWith(RobolectricTestRunner.class)
public class PGFleetPluginTest {
    private static final String DEVICE = "device-otro-1";
    private StubServer server;
    private final AppHost host = new AppHost();
    private Data.Device device;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        device = Data.device(server.data.client("OTRO"), DEVICE);
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        host.pointAt(server.getUrl());
        host.start();
        AppHost.Result login = host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.loginFields("tecnico", "otro1", "OTRO", false));
        assertTrue(String.valueOf(login), login.success);
        // the device's location: permission, providers, features
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (String feature : new String[]{PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_LOCATION_NETWORK}) {
            shadowOf(host.app.getPackageManager()).setSystemFeature(feature, true);
        }
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LocationManager locationManager() {
        return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private AppHost.Result fleet(String action, String args) throws Exception {
        return host.callAndGet("PGFleetPlugin", action, args);
    }

    /** The plugin's error code ({errorCode, errorMessage}) */
    private int errorCode(String action, String args) throws Exception {
        AppHost.Result r = fleet(action, args);
        assertFalse(String.valueOf(r), r.success);
        return new org.json.JSONObject(r.message).getInt("errorCode");
    }

    private void setVehicle() throws Exception {
        assertTrue(fleet("GetVehicles", "[{\"download\":true}]").success);
        assertTrue(fleet("SetVehicle", "[{\"uid\":501,\"registration\":\"1234-BCD\"}]").success);
    }

    @Test
    public void downloadsTheCataloguesAndSetsVehicleAndState() throws Exception {
        JSONArray vehicles = new JSONArray(fleet("GetVehicles", "[{\"download\":true}]").message);
        assertEquals(2, vehicles.length());
        assertEquals("1234-BCD", vehicles.getJSONObject(0).getString("registration"));
        JSONArray states = new JSONArray(fleet("GetStates", "[{\"download\":true}]").message);
        assertEquals("[En taller, Auto]", List.of(states.getJSONObject(0).getString("name"), states.getJSONObject(1).getString("name")).toString());

        assertEquals(104, errorCode("GetAlarms", "[{\"download\":true}]"));
        assertTrue(fleet("SetVehicle", "[{\"uid\":501,\"registration\":\"1234-BCD\"}]").success);
        assertEquals(101, errorCode("SetVehicle", "[{\"uid\":999,\"registration\":\"X\"}]"));
        assertTrue(fleet("GetCurrentVehicle", "[]").message.contains("\"uid\":501"));
        JSONArray alarms = new JSONArray(fleet("GetAlarms", "[{\"download\":true}]").message);
        assertEquals(2, alarms.length()); // the manual ones: Avería, Accidente
        assertTrue(fleet("SetState", "[{\"id\":4,\"name\":\"En taller\"}]").success);
        assertTrue(fleet("GetCurrentState", "[]").message.contains("\"name\":\"En taller\""));
    }

    @Test
    public void firesAnAlarmWithTheDevicePosition() throws Exception {
        setVehicle();
        assertTrue(fleet("GetAlarms", "[{\"download\":true}]").success);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.98, -0.05, 0));

        AppHost.Result r = fleet("FireAlarm", "[{\"alarmId\":11,\"message\":\"Choque\",\"autoposition\":true,\"attempts\":2}]");
        assertTrue(String.valueOf(r), r.success);
        List<Map<String, String>> logs = server.data.client("OTRO").alarmLogs;
        assertEquals(1, logs.size());
        assertEquals("11", logs.get(0).get("refAlarma"));
        assertEquals("501", logs.get(0).get("refUIDVehiculo"));
        assertEquals(39.98, Double.parseDouble(logs.get(0).get("YCoord")), 1e-6);
        assertEquals(103, errorCode("FireAlarm", "[{\"alarmId\":99,\"message\":\"x\",\"autoposition\":false,\"lat\":1,\"lon\":2}]"));
    }

    @Test
    public void runningServiceSendsTheDevicePositions() throws Exception {
        setVehicle();
        assertTrue(fleet("StartTrackingThread", "[]").success);
        Intent started;
        do {
            started = shadowOf(host.app).getNextStartedService();
        } while (started != null && !TrackingService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);

        shadowOf(locationManager()).simulateLocation(fix(39.98, -0.05, 10));
        Location next = fix(39.99, -0.06, 12); // a trace period (60 s for this device) later
        next.setTime(next.getTime() + 61000);
        next.setElapsedRealtimeNanos(next.getElapsedRealtimeNanos() + 61000000000L);
        shadowOf(locationManager()).simulateLocation(next);
        long end = System.currentTimeMillis() + 20000;
        while (device.positions.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, device.positions.size());
        java.util.Set<String> sent = new java.util.TreeSet<>();
        for (Map<String, String> p : device.positions) {
            assertEquals(DEVICE, p.get("IdDevice"));
            assertEquals("501", p.get("UIDVehiculo"));
            sent.add(p.get("YCoord").substring(0, 5));
        }
        assertEquals("[39.98, 39.99]", sent.toString()); // each sent on its own thread, in any order
        service.destroy();
    }

    @Test
    public void invalidFrequencyAnswers107AndModeNoneRefusesWith100() throws Exception {
        assertEquals(107, errorCode("ChangeTrackingConfig", "[{\"sentFrequency\":20,\"traceFrequency\":30,\"mode\":2}]"));
        assertEquals(108, errorCode("ChangeTrackingConfig", "[{\"sentFrequency\":60,\"traceFrequency\":30,\"mode\":3}]"));
        assertEquals(2, device.mode);

        assertTrue(fleet("ChangeTrackingConfig", "[{\"sentFrequency\":60,\"traceFrequency\":30,\"mode\":0}]").success);
        assertEquals(0, device.mode);
        assertEquals(100, errorCode("GetVehicles", "[{\"download\":true}]"));
    }
}
