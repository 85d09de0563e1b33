package com.obrovio.core.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.server.Data;
import stubs.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private StubServer server;
    private final AppHost host = new AppHost();
    private SettingsActivity settings;
    private SettingsFragment fragment;
    private Intent intent;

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

    private void login(String password) throws Exception {
        AppHost.Result r = host.callAndGet("PGLoginPlugin", "checkLogin", AppHost.loginFields("tecnico", password, "DEMO", true));
        assertTrue(r.toString(), r.success);
    }

    /** The page's OpenConfiguration call, then the device opens the activity the plugin started. */
    private void open(int type) throws Exception {
        assertTrue(host.callAndGet("PGLoginPlugin", "OpenConfiguration", "[" + type + "]").success);
        intent = AppHost.waitForStartedActivity(host.activity, 10000);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getShortExtra("type", (short) -1));
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void opensFromTheLoginAndTheAppListWithTheirPreferences() throws Exception {
        open(0);
        assertTrue(fragment.getListView().getChildCount() > 0);
        assertEquals(LanguageManager.getText("Services"), pref("prefServiciosCategory").getTitle());
        assertEquals(server.getUrl(), pref("prefUrl").getSummary());
        assertEquals(LanguageManager.getName(), pref("prefIdioma").getSummary());
        assertEquals(Global._DeviceId, pref("prefIMEI").getSummary());
        assertEquals(null, pref("prefPassword"));

        login("tecnico1");
        open(1);
        assertEquals("tecnico (DEMO)", pref("prefUserData").getSummary());
        assertEquals(LanguageManager.getText("Password"), pref("prefPassword").getTitle());
    }

    @Test
    public void theServicesUrlChangeSavesItAndDeletesTheData() throws Exception {
        login("tecnico1");
        assertFalse(Global.getDatabaseManager().getUserList().isEmpty());
        host.pointAt("http://127.0.0.1:9/services");
        open(0);

        pref("prefUrl").performClick();
        AlertDialog urlDialog = latestDialog();
        editText(urlDialog.getWindow().getDecorView()).setText(server.getUrl());
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(settings::isFinishing);
        assertEquals(3, shadowOf(settings).getResultCode());
        String config = new String(Files.readAllBytes(new File(settings.getFilesDir(), "config.xml").toPath()));
        assertTrue(config, config.contains(">" + server.getUrl() + "</URLServices>"));
        assertTrue(Global.getDatabaseManager().getUserList() == null || Global.getDatabaseManager().getUserList().isEmpty());
        login("tecnico1");
    }

    @Test
    public void thePasswordChangesOnlyWithTheCurrentOne() throws Exception {
        login("tecnico1");
        open(1);
        pref("prefPassword").performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editNuevaPassword1)).setText("nueva1");
        ((EditText) dialog.findViewById(R.id.editNuevaPassword2)).setText("nueva1");
        ((EditText) dialog.findViewById(R.id.editPassword)).setText("mala");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        ((EditText) dialog.findViewById(R.id.editPassword)).setText("tecnico1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(settings::isFinishing);
        Data.User user = Data.user(server.data.client("DEMO"), "tecnico");
        assertEquals("nueva1", user.password);
        assertEquals("nueva1", Global.getDatabaseManager().getCredentials().getPassword());
        login("nueva1");
    }

    @Test
    public void theLanguageChangeLoadsTheOtherLanguagesTexts() throws Exception {
        // The start downloaded a second language (2, Français) beside the shipped one (1, Español)
        assertEquals("Cancelar", LanguageManager.getText("Cancel"));
        open(0);
        assertArrayEquals(new CharSequence[]{"Español", "Français"}, ((ListPreference) pref("prefIdioma")).getEntries());

        pref("prefIdioma").callChangeListener("2");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(settings::isFinishing);
        assertEquals(2, shadowOf(settings).getResultCode());
        shadowOf(host.activity).receiveResult(intent, 2, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, LanguageManager.getId());
        assertEquals("Annuler", LanguageManager.getText("Cancel"));
    }

    @Test
    public void disenrollingEndsTheDevicesSessionAndGoesBackToTheLogin() throws Exception {
        login("tecnico1");
        open(1);
        pref("prefDisenrollDevice").performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the progress, then the result's alert (OK only)
        waitFor(() -> !(latestDialog() instanceof ProgressDialog) && latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(settings::isFinishing);
        assertEquals(3, shadowOf(settings).getResultCode());
        assertTrue(server.sessions.isEmpty());
        assertFalse(PreferencesManager.getBooleanPreference(settings, "isEnroll", false));
    }

    /** With the vehicle stored before this session, the state picked on the screen is stored beside it */
    @Test
    public void thePickedVehicleStateIsStoredKeepingTheVehicle() throws Exception {
        login("tecnico1");
        Global._Config.setTrackingConfig(new DevConfig(60, 30, DevConfig.DevConfigMode.Online, ""));
        Global._Config.setAskForVehicle(true);
        Global.getDatabaseManager().insertTrackingInfo(new TrackingInfo(501, "1234-BCD", -1, "Auto"));
        Global.getDatabaseManager().insertVehicleStates(new ArrayList<>(Arrays.asList(new VehicleState(4, "En taller", false))));
        open(1);
        ListPreference states = (ListPreference) pref("prefEstadoVehiculo");
        waitFor(() -> states.getEntries().length == 2);

        assertTrue(states.callChangeListener("4"));

        TrackingInfo stored = Global.getDatabaseManager().getTrackingInfo();
        assertEquals(4, stored.getVehicleStateId());
        assertEquals(501, stored.getVehicleUID());
        assertEquals("1234-BCD", stored.getVehicleRegistration());
    }
}
