package com.obrovio.core.plugins;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.webkit.WebView;

import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.geofence.GeofenceTransitionsIntentService;
import com.obrovio.host.AppHost;
import com.obrovio.host.ShadowLocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PGGeofencePlugin as the pages call it, over the device's geofencing (Play services stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PGGeofencePluginTest {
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

    private static Location at(double lat, double lon) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Runs the service that the device's geofencing fired, and waits for the page to hear of it. */
    private String deliverTransition() throws Exception {
        Intent fired;
        do {
            fired = shadowOf(host.app).getNextStartedService();
        } while (fired != null && !GeofenceTransitionsIntentService.class.getName().equals(fired.getComponent().getClassName()));
        assertNotNull(fired);
        Robolectric.buildService(GeofenceTransitionsIntentService.class, fired).create().startCommand(0, 1);
        WebView webView = (WebView) host.appView().getView();
        long end = System.currentTimeMillis() + 10000;
        String url = null;
        while ((url == null || !url.contains("geofenceEvent")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(webView).getLastLoadedUrl();
            Thread.sleep(20);
        }
        return url;
    }

    @Test
    public void addsGeofencesAndTellsThePageOfAnEnterTransition() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AppHost.Result r = host.callAndGet("PGGeofencePlugin", "AddGeofences", "[[" 
                + "{\"id\":\"obra\",\"latitude\":39.9864,\"longitude\":-0.0513,\"radius\":100,\"event\":1,"
                + "\"notification\":{\"title\":\"Obra\",\"message\":\"Llegada a la obra\"}},"
                + "{\"id\":\"almacen\",\"latitude\":39.9500,\"longitude\":-0.0700,\"radius\":200,\"event\":3}]]");
        assertTrue(String.valueOf(r), r.success);
        assertEquals(Set.of("obra", "almacen"), ShadowLocationServices.registered());

        ShadowLocationServices.moveTo(at(39.9865, -0.0514));
        String url = deliverTransition();
        assertTrue(url, url.startsWith("javascript:cordova.fireDocumentEvent('geofenceEvent'"));
        assertTrue(url, url.contains("\"id\":\"obra\""));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Llegada a la obra", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));

        assertTrue(host.callAndGet("PGGeofencePlugin", "RemoveGeofences", "[[\"almacen\"]]").success);
        assertEquals(Set.of("obra"), ShadowLocationServices.registered());
    }

    /** A geofence watched for both enter and exit (event 3): entering it gives the enter texts */
    @Test
    public void enteringAGeofenceWatchedBothWaysShowsTheEnterTexts() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(host.callAndGet("PGGeofencePlugin", "AddGeofences",
                "[[{\"id\":\"almacen\",\"latitude\":39.9500,\"longitude\":-0.0700,\"radius\":200,\"event\":3}]]").success);

        ShadowLocationServices.moveTo(at(39.9501, -0.0701));
        String url = deliverTransition();
        assertTrue(url, url.contains("\"id\":\"almacen\""));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(LanguageManager.getText("GeofenceEnterTitle"), shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertTrue(url, url.contains("\"transition\":1"));
    }
}
