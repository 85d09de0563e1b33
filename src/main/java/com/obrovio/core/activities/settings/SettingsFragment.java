/*
 * Builds and drives a settings screen as a preference fragment, using one of two preference
 * layouts chosen by the "type" argument (0 for the login layout, anything else for the
 * application-list layout). setArguments records the type before onCreatePreferences inflates the
 * layout. onActivityCreated then runs initPreferences, which localizes titles, wires listeners by
 * preference key and keeps references, and then loadConfig, which clones the global configuration
 * into mConfig and fills the widgets from it. Listeners change mConfig and saveConfig publishes it
 * to Global._Config, which onDestroy also calls. Slow work (deleting data, sending data or logs,
 * vehicle downloads, alarms, password change, disenrolment, export and import) runs on worker
 * threads or AsyncTasks and reports back through dialogs, toasts and mHandler.
 */
package com.obrovio.core.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.obrovio.core.R;
import com.obrovio.core.activities.Common;
import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.LastSynchroDateManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.PackageSenderManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.LocaleHelper;
import com.obrovio.webservice.objects.SoapException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SettingsFragment extends PreferenceFragmentCompat  {

    /**
     * Entry value used for the free-text URL option. getUrlEntryValues always appends it as the
     * last value, getInitialUrlValue returns it when the current service URL matches no named URL
     * config, and checkUrls removes any config whose name equals it, so the value always means
     * "custom".
     */
    final String CUSTOM_URL_ENTRY_VALUE = "$CUSTOM";

    /**
     * Working copy of the configuration, cloned from Global._Config in loadConfig. It stays null
     * until onActivityCreated has run loadConfig, so every listener that reads it depends on that
     * call having happened first.
     */
    Configuration mConfig;
    /**
     * Read from the "type" argument in setArguments, default 0. Zero selects the login layout;
     * every other value selects the application-list layout, but onDestroy removes the send-data
     * listener only when the value is exactly 1.
     */
    short mType;

    /**
     * Language id picked in the language list. It is held here while the confirm dialog is open,
     * and mChangeLanguageOK applies it if the user accepts.
     */
    String mLanguageId = "0";

    /**
     * References captured by initSubPreferences as each key is found. A key that is not in the
     * inflated layout leaves its field null, which is why loadConfig and checkSendData test each
     * field before using it.
     */
    EditTextPreference mFrequency;
    SwitchPreference mSmartDownload;
    SwitchPreference mSmartSynchro;
    SwitchPreference mSynchroType;
    Preference mPendingData;
    Preference mSendData;
    ListPreference mLanguages;
    ListPreference mUrl;
    SwitchPreference mLoginOffline;
    PreferenceCategory mAdminCategory;

    // CARS
    ListPreference mVehicles;
    /**
     * Filled with entries and values by the background list tasks, which also disable these lists
     * while loading and enable them again when finished.
     */
    ListPreference mVehicleStates;
    ListPreference mVehicleAlarms;
    /**
     * Tracking record shared by the vehicle, state and alarm handlers and by the alarm tasks. It
     * is loaded from the database on first use, or created empty, and then cached for the life of
     * the fragment, so each later change is made to this same object before it is written back
     * with insertTrackingInfo.
     */
    TrackingInfo mTrackingInfoTemp = null;

    // Async
    AsyncGetVehiclesClientTask mAsyncGetVehiclesClientTask;
    /**
     * Last download task started from each list. The click handlers check whether it is still
     * RUNNING so that repeated taps do not start a second download of the same list.
     */
    AsyncGetVehicleStatesClientTask mAsyncGetVehicleStatesClientTask;
    AsyncGetVehicleAlarmsClientTask mAsyncGetVehicleAlarmsClientTask;

    /**
     * Progress dialog shared by showProgressDialog and dismissProgressDialog. Only the most
     * recently shown dialog is held, so only that one can be dismissed through this field.
     */
    ProgressDialog mProgressDlg;
    /**
     * Created when the fragment is constructed and used to post UI updates from the synchro
     * listener and the countdown thread, so preference views are touched on the handler's thread
     * and not on the sending thread.
     */
    Handler mHandler = new Handler();
    /**
     * Countdown thread that shows the time left until the next automatic synchro; null whenever no
     * countdown is running.
     */
    UpdatePendingSynchroTimeThread mUpdatePendingSynchroTimeThread = null;

    /**
     * Tap counter and time of the last tap on the version entry, used by mOnAppVersionClick to
     * unlock the administration category.
     */
    int mAppVersionClickCount = 0;
    long mAppVersionDatetime = 0L;

    /**
     * Tap counter and time of the last tap on the identifier entry, used by mOnIdentifierClick to
     * switch on debug mode.
     */
    int mIdentifierClickCount = 0;
    long mIdentifierDatetime = 0L;

    /**
     * Inflates the preference XML for the current mode and logs which screen was opened. It relies
     * on setArguments having set mType before this call; the root key s is passed through to
     * setPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(final Bundle bundle, final String s) {
        if(mType == 0 /*Login*/) {
            setPreferencesFromResource(R.xml.preferences_login, s);
            AMPLogManager.info("Configuración - Login");
        } else {
            setPreferencesFromResource(R.xml.preferences_applist, s);
            AMPLogManager.info("Configuración - Lista de aplicaciones");
        }
    }

    /**
     * initPreferences must run before loadConfig because it captures the preference references
     * (mUrl, mLanguages, mFrequency and the rest) that loadConfig fills with values from the
     * cloned configuration.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initPreferences();
        loadConfig();
    }

    /**
     * Captures the screen type as soon as arguments are supplied, before onCreatePreferences reads
     * it. args must not be null, since getShort is called on it directly.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mType = args.getShort("type", (short)0);
    }

    /**
     * Tears down in order: the send-data listener is removed in application-list mode, the
     * countdown thread is stopped so it stops posting summaries, and saveConfig writes mConfig
     * back to the global configuration even when nothing was changed.
     */
    @Override
    public void onDestroy() {
        if(mType == 1 /*AppList*/) {
            SynchroManager.removeOnSendDataListener(mOnSendDataListener);
        }
        stopUpdatePendingSynchroTime();
        saveConfig();

        super.onDestroy();
    }

    /**
     * Walks only the top-level preferences of the screen, localizing category titles by key and
     * keeping two categories aside: the help category, for checkPrivacyPolicy, and the admin
     * category, for hiding and later showing. Each group found is handed to initSubPreferences.
     * Every top-level preference needs a non-null key, because equals is called on the key
     * directly.
     */
    private void initPreferences() {
        int nPrefs = getPreferenceScreen().getPreferenceCount();
        Preference preferenceCopyright = null;
        for(int i = 0; i < nPrefs; i++) {
            Preference pref = getPreferenceScreen().getPreference(i);
            if(pref.getKey().equals("prefServiciosCategory")) {
                pref.setTitle(LanguageManager.getText("Services"));
            }
            else if(pref.getKey().equals("prefUsuarioCategory")) {
                pref.setTitle(LanguageManager.getText("User"));
            }
            else if(pref.getKey().equals("prefDatosCategory")) {
                pref.setTitle(LanguageManager.getText("Data"));
            }
            else if(pref.getKey().equals("prefReportCategory")) {
                pref.setTitle(LanguageManager.getText("Report"));
            }
            else if(pref.getKey().equals("prefHelpCategory")) {
                pref.setTitle(LanguageManager.getText("Help"));
                // The help category is kept so that checkPrivacyPolicy can drop the whole category
                // when no privacy policy URL is configured.
                preferenceCopyright = pref;
            } else if(pref.getKey().equals("prefAdminCategory")) {
                // The admin category instance is saved before hideAdministration removes it, so
                // showAdministration can add the same instance back after the unlock gesture.
                mAdminCategory = (PreferenceCategory) pref;
            }

            // AppList
            else if(pref.getKey().equals("prefComunicacionesCategory")) {
                pref.setTitle(LanguageManager.getText("Services"));
            }
            else if(pref.getKey().equals("prefAccionesCategory")) {
                pref.setTitle(LanguageManager.getText("Data"));
            }
            else if(pref.getKey().equals("prefFlotasCategory")) {
                pref.setTitle(LanguageManager.getText("FleetTitle"));
            }

            // Only direct children of top-level groups are wired, because initSubPreferences does
            // not recurse; a preference nested one group deeper keeps its XML title and gets no
            // listener.
            if(pref instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup)pref;
                initSubPreferences(group);
            }
        }

        // These three steps run after the loop because they depend on what it found: checkSendData
        // tests mSynchroType and mSendData, and the other two use the categories captured above.
        checkSendData();
        checkPrivacyPolicy(preferenceCopyright);
        hideAdministration();
    }

    /**
     * Dispatches on each child's key, giving it a localized title, summary and listener and
     * keeping a field reference where later code needs one. Keys from both layouts are handled
     * here; only the keys present in the inflated layout match, and unknown keys are left
     * untouched.
     */
    private void initSubPreferences(PreferenceGroup preferenceGroup) {
        int nSubPrefs = preferenceGroup.getPreferenceCount();
        for(int i = 0; i < nSubPrefs; i++) {
            Preference subPreference = preferenceGroup.getPreference(i);
            if(subPreference.getKey().equals("prefIMEI")) {
                subPreference.setTitle(LanguageManager.getText("ViewIdentifier"));
                // The summary shows Global._DeviceId as it is when the screen is built; it is not
                // refreshed later.
                subPreference.setSummary(Global._DeviceId);
                // Tapping the identifier feeds the rapid-tap counter that can switch on debug
                // mode.
                subPreference.setOnPreferenceClickListener(mOnIdentifierClick);
            }
            else if(subPreference.getKey().equals("prefVersionAplicacion")) {
                subPreference.setTitle(LanguageManager.getText("ViewVersion"));
                subPreference.setSummary(Global.getApplicationVersionName(getContext()));
                subPreference.setOnPreferenceClickListener(mOnAppVersionClick);
            }
            else if(subPreference.getKey().equals("prefUrl")) {
                // Entries, values and summary for the URL list are not set here; loadConfig builds
                // them from the configured URL list once mConfig exists.
                mUrl = (ListPreference)subPreference;
                mUrl.setTitle(LanguageManager.getText("URL"));
                mUrl.setDialogTitle(LanguageManager.getText("URL"));
                mUrl.setOnPreferenceClickListener(mOnUrlClick);
                mUrl.setOnPreferenceChangeListener(mOnUrlChanged);
            }
            else if(subPreference.getKey().equals("prefIdioma")) {
                mLanguages = (ListPreference)subPreference;
                mLanguages.setTitle(LanguageManager.getText("Language"));
                mLanguages.setDialogTitle(LanguageManager.getText("Language"));
                mLanguages.setOnPreferenceChangeListener(mOnLanguageChanged);
            }
            else if(subPreference.getKey().equals("prefBorrarDatos")) {
                subPreference.setTitle(LanguageManager.getText("DeleteData"));
                subPreference.setSummary(LanguageManager.getText("DeleteDataSubtitle"));

                subPreference.setOnPreferenceClickListener(mOnDeleteDBClick);
            }
            else if(subPreference.getKey().equals("prefLoginOffline")) {
                mLoginOffline = (SwitchPreference)subPreference;
                mLoginOffline.setTitle(LanguageManager.getText("DirectAuthentication"));
                mLoginOffline.setSummary(LanguageManager.getText("DirectAuthenticationSummary"));
                mLoginOffline.setOnPreferenceChangeListener(mOnLoginOfflineChanged);
            }
            else if(subPreference.getKey().equals("prefSmartDownload")) {
                mSmartDownload = (SwitchPreference)subPreference;
                mSmartDownload.setTitle(LanguageManager.getText("SmartDownloadTitle"));
                mSmartDownload.setSummary(LanguageManager.getText("SmartDownloadSummary"));
                mSmartDownload.setOnPreferenceChangeListener(mOnSmartDownloadChanged);
            }
            else if(subPreference.getKey().equals("prefSmartSynchro")) {
                mSmartSynchro = (SwitchPreference)subPreference;
                mSmartSynchro.setTitle(LanguageManager.getText("SmartSynchroTitle"));
                mSmartSynchro.setSummary(LanguageManager.getText("SmartSynchroSummary"));
                mSmartSynchro.setOnPreferenceChangeListener(mOnSmartSynchroChanged);
            }
            else if(subPreference.getKey().equals("prefSendReport")) {
                subPreference.setTitle(LanguageManager.getText("SendReport"));
                subPreference.setSummary(LanguageManager.getText("SendReportSubtitle"));
                subPreference.setOnPreferenceClickListener(mOnSendReportClick);
            } else if(subPreference.getKey().equals("prefPrivacyPolicy")) {
                subPreference.setOnPreferenceClickListener(mOnPrivacyPolicyClick);
            }
            else if(subPreference.getKey().equals("prefUserData")) {
                subPreference.setTitle(LanguageManager.getText("Data"));
                // Reads login and client from Global._Credentials, which must be set whenever the
                // layout contains this key.
                subPreference.setSummary(String.format("%s (%s)", Global._Credentials.getLogin(), Global._Credentials.getClient()));
            }
            else if(subPreference.getKey().equals("prefDisenrollDevice")) {
                subPreference.setTitle(LanguageManager.getText("DisenrollTitle"));
                subPreference.setSummary(LanguageManager.getText("DisenrollSummary"));
                subPreference.setOnPreferenceClickListener(mOnDisenrollDeviceClick);
                // The disenrol entry is removed from its parent group when the "isEnroll"
                // preference is false, so it only appears on enrolled devices.
                checkDisenrollVisibility(subPreference);
            }
            // AppList
            else if(subPreference.getKey().equals("prefFrecuencia")) {
                mFrequency = (EditTextPreference) subPreference;
                mFrequency.setTitle(LanguageManager.getText("FrecuencySecs"));
                mFrequency.setDialogTitle(LanguageManager.getText("FrecuencySecs"));
                mFrequency.setPositiveButtonText(LanguageManager.getText("OK"));
                mFrequency.setNegativeButtonText(LanguageManager.getText("Cancel"));
                // Each time the dialog's EditText is bound it is switched to numeric input. This
                // only limits the keyboard; the 1 to 60 range is enforced in mOnFrequencyChanged.
                mFrequency.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                    @Override
                    public void onBindEditText(EditText editText) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                });
                // Frequency changes go through mOnFrequencyChanged, which validates the text and
                // restarts synchronization.
                mFrequency.setOnPreferenceChangeListener(mOnFrequencyChanged);
            }
            else if(subPreference.getKey().equals("prefTipoEnvio")) {
                mSynchroType = (SwitchPreference) subPreference;
                mSynchroType.setTitle(LanguageManager.getText("ModeAutomatic"));
                mSynchroType.setOnPreferenceChangeListener(mOnSynchroTypeChanged);
            }
            else if(subPreference.getKey().equals("prefPendientes")) {
                mPendingData = subPreference;
                mPendingData.setTitle(LanguageManager.getText("PendingData"));
            }
            else if(subPreference.getKey().equals("prefPassword")) {
                subPreference.setTitle(LanguageManager.getText("Password"));
                subPreference.setSummary(LanguageManager.getText("PasswordSubtitle"));

                subPreference.setOnPreferenceClickListener(mOnPasswordClick);
            }
            else if(subPreference.getKey().equals("prefEnviarDatos")) {
                mSendData = subPreference;
                mSendData.setTitle(LanguageManager.getText("SendData"));
                mSendData.setSummary(LanguageManager.getText("SendDataSubtitle"));

                mSendData.setOnPreferenceClickListener(mOnSendDataClick);
            }
            // Cars
            else if(subPreference.getKey().equals("prefVehiculo")) {
                mVehicles = (ListPreference)subPreference;
                mVehicles.setTitle(LanguageManager.getText("Vehicle"));
                mVehicles.setDialogTitle(LanguageManager.getText("Vehicle"));
                mVehicles.setOnPreferenceChangeListener(mOnVehicleChanged);
                mVehicles.setOnPreferenceClickListener(mOnVehicleClick);
            }
            else if(subPreference.getKey().equals("prefEstadoVehiculo")) {
                mVehicleStates = (ListPreference)subPreference;
                mVehicleStates.setTitle(LanguageManager.getText("VehicleState"));
                mVehicleStates.setDialogTitle(LanguageManager.getText("VehicleState"));
                mVehicleStates.setOnPreferenceClickListener(mOnVehicleStateClick);
                mVehicleStates.setOnPreferenceChangeListener(mOnVehicleStateChanged);
            }
            else if(subPreference.getKey().equals("prefAlarmaVehiculo")) {
                mVehicleAlarms = (ListPreference)subPreference;
                mVehicleAlarms.setTitle(LanguageManager.getText("VehicleAlarm"));
                mVehicleAlarms.setDialogTitle(LanguageManager.getText("VehicleAlarm"));
                mVehicleAlarms.setSummary(LanguageManager.getText("GenerateAlarm"));
                mVehicleAlarms.setOnPreferenceClickListener(mOnVehicleAlarmClick);
                mVehicleAlarms.setOnPreferenceChangeListener(mOnAlarmSelected);
            }
        }
    }

    /**
     * Receives the entry value picked in the URL list, which is either a configured name or
     * CUSTOM_URL_ENTRY_VALUE. A configured name whose URL differs from the current one, ignoring
     * letter case, brings up a confirm dialog; a name whose URL is the same changes nothing. Any
     * value that matches no name opens the free-text URL dialog. The listener always returns
     * false, so the list never stores the value by itself; the value is set by hand only after the
     * user confirms.
     */
    Preference.OnPreferenceChangeListener mOnUrlChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            final String url = o.toString();
            // Example: with configs named "A" and "B", choosing "B" matches the second config,
            // while choosing CUSTOM_URL_ENTRY_VALUE matches neither and falls through to
            // showUrlDialog.
            if(mConfig.getUrls() != null && mConfig.getUrls().size() > 0){
                for(final UrlConfig urlConfig: mConfig.getUrls()) {
                    if(urlConfig.getName().equals(url)) {
                        // URLs are compared in lower case, so a config whose URL differs from the
                        // current one only in letter case counts as unchanged and no data is
                        // deleted.
                        if(!mConfig.getURLServices().toLowerCase().equals(urlConfig.getUrl().toLowerCase())) {
                            showConfirmDialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("ConfirmDeleteData"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Value, summary, configured URL and service URL are all
                                    // updated before the push token is removed and the data is
                                    // wiped, so the new URL is already in mConfig when mDeleteDBOK
                                    // calls saveConfig.
                                    mUrl.setValue(url);
                                    mUrl.setSummary(url);
                                    mConfig.setURLSevices(urlConfig.getUrl());
                                    Global.changeServiceUrl(urlConfig.getUrl());
                                    PushManager.removeToken(getContext());
                                    AMPLogManager.info("Configuración - Cambio de url. Nombre: " + urlConfig.getName() + ", Url: " + urlConfig.getUrl());
                                    // Reuses the delete-data handler with this dialog's arguments.
                                    // That handler saves the configuration, wipes local data and
                                    // finishes the activity with a back-to-login result.
                                    mDeleteDBOK.onClick(dialogInterface, i);
                                }
                            });
                        }
                        // Returning false here, including when the URL was unchanged, leaves the
                        // list's stored value as it was until the confirm callback sets it.
                        return false;
                    }
                }
            }
            // No configured name matched, so the selection is the custom entry and the user types
            // the URL by hand.
            showUrlDialog(preference.getContext());
            return false;
        }
    };

    /**
     * When the URL list has more than one entry the normal list dialog is used. With a single
     * entry, which is only the custom option because getUrlEntries always appends it, the
     * free-text dialog opens directly and closeDialog dismisses the list dialog fragment that the
     * click also opens.
     */
    Preference.OnPreferenceClickListener mOnUrlClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ListPreference listPreference = (ListPreference)preference;
            // Example: two configured URLs give three entries, so the list is shown; no configured
            // URLs give one entry, so the text dialog is shown.
            if(listPreference.getEntries().length > 1) return true;
            showUrlDialog(listPreference.getContext());
            // Registered after the text dialog is shown, so the callback catches the list dialog
            // fragment when it attaches.
            closeDialog();
            return false;
        }
    };

    /**
     * Returns true so the list keeps the new value at once; if the user then cancels the confirm
     * dialog, mChangeLanguageCancel puts the list back through resetLanguage. Picking the language
     * that is already active does nothing.
     */
    Preference.OnPreferenceChangeListener mOnLanguageChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            String languageId = o.toString();
            // List values are string ids, so the current id from LanguageManager.getId is turned
            // into a string before comparing.
            if(!languageId.equals(String.valueOf(LanguageManager.getId()))) {
                mLanguageId = languageId;
                showConfirmDialog(LanguageManager.getText("Language"), LanguageManager.getText("LanguageChangedMessageQuestion"), mChangeLanguageOK, mChangeLanguageCancel);
            }
            // Accepting the change lets the list show the new choice while the confirm dialog
            // decides whether it is applied.
            return true;
        }
    };

    /**
     * Opens a confirm dialog whose OK button runs mDeleteDBOK; the default cancel listener only
     * dismisses.
     */
    Preference.OnPreferenceClickListener mOnDeleteDBClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showConfirmDialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("ConfirmDeleteData"), mDeleteDBOK);
            return true;
        }
    };

    /**
     * Offers to send pending data only when NetworkManager reports a connection; otherwise an
     * alert explains that the data cannot be sent.
     */
    Preference.OnPreferenceClickListener mOnSendDataClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The network check happens at click time; the confirm dialog's OK handler does not
            // check again.
            if(NetworkManager.isNetworkAvailable(getContext())) {
                showConfirmDialog(LanguageManager.getText("SendData"), LanguageManager.getText("ConfirmSendData"), mSenDataOK);
            } else {
                showAlertDialog(LanguageManager.getText("NoInternetConnection"), LanguageManager.getText("CannotSendData"));
            }
            return true;
        }
    };

    // AppList
    Preference.OnPreferenceChangeListener mOnFrequencyChanged = new Preference.OnPreferenceChangeListener() {
        // Accepts a new frequency only when it parses as a long from 1 to 60 inclusive. Example:
        // "15" is stored and synchronization restarts; "0" or "61" shows FrequencyWarning; "abc"
        // throws NumberFormatException and shows InvalidFrequency. Every rejection returns false
        // so the EditTextPreference keeps its old text.
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            String frecuency = o.toString();
            // A value equal to the current summary is ignored, so re-confirming the same number
            // does not restart synchronization. The summary must not be null here; loadConfig sets
            // it from the configuration.
            if(preference.getSummary().toString().equals(frecuency)) return false;

            try {
                long longFrecuency = Long.parseLong(frecuency);
                // The range check is on the parsed number, so text such as "007" passes as 7 and
                // is stored as the string "007" in the summary.
                if(longFrecuency >= 1 && longFrecuency <= 60) {
                    mConfig.getSynchronization().setFrequency(longFrecuency);
                    saveConfig();
                    preference.setSummary(frecuency);
                    SynchroManager.stop(getContext());
                    SynchroManager.start(getContext(), true);
                    // After the restart the listener is registered again so the pending-data
                    // summary and send button keep following the new synchro run.
                    SynchroManager.addOnSendDataListener(mOnSendDataListener);

                    stopUpdatePendingSynchroTime();
                    startUpdatePendingSynchroTime();

                    AMPLogManager.info("Configuración - Cambio en la frecuencia de envío: " + String.valueOf(longFrecuency));

                    return true;
                } else {
                    UIHelper.showShortMessage(getContext(), LanguageManager.getText("FrequencyWarning"));
                    return false;
                }
            } catch (NumberFormatException exception) {
                UIHelper.showShortMessage(getContext(), LanguageManager.getText("InvalidFrequency"));
                return false;
            }
        }
    };

    /**
     * Acts only when the switch really changes state. Switching to automatic enables the frequency
     * field, starts SynchroManager and restarts the countdown; switching to manual stops both. The
     * new type goes into mConfig only and reaches the global configuration on the next saveConfig,
     * at the latest in onDestroy.
     */
    Preference.OnPreferenceChangeListener mOnSynchroTypeChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            SwitchPreference switchPreference = (SwitchPreference)preference;
            boolean isCheckedBefore = switchPreference.isChecked();
            boolean isChecked = Boolean.parseBoolean(o.toString());
            // The old state is read from the switch before it updates, and the new state comes
            // from the listener argument, so both values are compared here.
            if(isCheckedBefore != isChecked) {
                Synchronization.SyncronizationType syncType = isChecked ? Synchronization.SyncronizationType.Automatic: Synchronization.SyncronizationType.Manual;
                mConfig.getSynchronization().setType(syncType);
                // The frequency only matters in automatic mode, so its field is enabled and
                // disabled together with the switch.
                mFrequency.setEnabled(isChecked);

                // stopUpdatePendingSynchroTime comes before startUpdatePendingSynchroTime so any
                // earlier countdown is interrupted and cleared before a new thread takes the
                // field.
                if(isChecked) {
                    SynchroManager.start(getContext(), true);
                    SynchroManager.addOnSendDataListener(mOnSendDataListener);

                    stopUpdatePendingSynchroTime();
                    startUpdatePendingSynchroTime();
                } else {
                    SynchroManager.stop(getContext());

                    stopUpdatePendingSynchroTime();
                }

                AMPLogManager.info("Configuración - Cambio en el envío automático: " + String.valueOf(isChecked));

            }
            return true;
        }
    };

    /**
     * Opens the password-change dialog; the actual change happens in ChangePasswordTask when its
     * OK button is pressed.
     */
    Preference.OnPreferenceClickListener mOnPasswordClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
        createConfirmationPasswordDialog();
        return true;
        }
    };

    /**
     * Confirms before disenrolling; OK starts AsyncDisenrollDeviceTask and Cancel only closes the
     * dialog.
     */
    Preference.OnPreferenceClickListener mOnDisenrollDeviceClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            showConfirmDialog(
                    LanguageManager.getText("DisenrollingTitle"),
                    LanguageManager.getText("DisenrollWarningMessage"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new task instance is created on every confirmation, as an
                            // AsyncTask can be executed only once.
                            new AsyncDisenrollDeviceTask().execute();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            return true;
        }
    };

    /**
     * Shows a blocking progress dialog, calls ServiceManager.disenrollDevice on a worker thread
     * and returns any exception instead of throwing it, so onPostExecute on the UI thread chooses
     * the message. On success the "isEnroll" preference is removed and the OK button sends the
     * user back to login.
     */
    class AsyncDisenrollDeviceTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected void onPreExecute() {
            showProgressDialog(LanguageManager.getText("DisenrollingTitle"), LanguageManager.getText("DisenrollingMessage"));
        }

        /**
         * Both outcomes are logged here; null signals success to onPostExecute.
         */
        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                ServiceManager.disenrollDevice();
                AMPLogManager.info("Configuración - Desvinculación de vehículo realizada");
                return null;
            } catch (Exception ex) {
                AMPLogManager.error("Configuración - Desvinculación de vehículo fallida. Error: " + ex.getMessage());
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            dismissProgressDialog();
            // The type checks run one after another, so when an exception matches several of them
            // the last matching check decides the message; any other type keeps the generic
            // disenrolling error.
            if(exception != null) {
                String message = LanguageManager.getText("DisenrollingErrorMessage");
                if(exception instanceof TokenException) message = LanguageManager.getText("CannotValidateCredentials");
                if(exception instanceof IOException) message = LanguageManager.getText("CannotDisenrollBecauseOfConnection");
                if(exception instanceof SoapException) message = LanguageManager.getText("CannotDisenrollBecauseOfServer");

                AMPLogManager.error(exception.getMessage());

                showAlertDialog(LanguageManager.getText("DisenrollingTitle"), message);
            } else {
                // Removing "isEnroll" makes checkDisenrollVisibility hide the disenrol entry the
                // next time the settings are built.
                PreferencesManager.removePreference(getContext(), "isEnroll");
                showAlertDialog(LanguageManager.getText("DisenrollingTitle"), LanguageManager.getText("DisenrollingSuccessMessage"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().setResult(Common.ResultCodes.BACK_TO_LOGIN);
                        // finishActivity(1) closes an activity this one started with request code
                        // 1, before this activity finishes with the BACK_TO_LOGIN result.
                        getActivity().finishActivity(1);
                        getActivity().finish();
                        dialogInterface.dismiss();
                    }
                });
            }
        }
    }

    //region Dialogos
    private void createConfirmationPasswordDialog() {
        // Builds the change-password dialog from a layout with fields for the current password,
        // the new password and its confirmation. Each of the three text watchers recomputes
        // isPassworChangeCorrect and enables the OK button only when it passes, so
        // ChangePasswordTask only starts for a valid entry.
        LayoutInflater factory = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root passed to inflate is looked up in the activity's view tree by id; the view it
        // returns becomes the dialog content.
        final View view = factory.inflate(R.layout.confirm_password_dialog, (ViewGroup)getActivity().findViewById(R.id.layoutDialogoPassword));

        final EditText editPassword = (EditText)view.findViewById(R.id.editPassword);
        final EditText editNewPassword1 = (EditText)view.findViewById(R.id.editNuevaPassword1);
        final EditText editNewPassword2 = (EditText)view.findViewById(R.id.editNuevaPassword2);

        final TextView labelPassword = (TextView)view.findViewById(R.id.textoPassword);
        final TextView labelNewPassword1 = (TextView)view.findViewById(R.id.textoNuevaPassword1);
        final TextView labelNewPassword2 = (TextView)view.findViewById(R.id.textoNuevaPassword2);
        final TextView labelCheckPassword = (TextView)view.findViewById(R.id.textoComprobarPassword);

        labelPassword.setText(LanguageManager.getText("Current"));
        labelNewPassword1.setText(LanguageManager.getText("NewPassword"));
        labelNewPassword2.setText(LanguageManager.getText("ConfirmPassword"));
        labelCheckPassword.setText("");

        AlertDialog.Builder builder = UIHelper.createDialog(getActivity());
        builder.setTitle(LanguageManager.getText("ShortTitleChangePassword"));
        builder.setView(view);

        builder.setNegativeButton(LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the new password is passed on; the current one has already been checked
                // against the stored credentials by the watchers.
                new ChangePasswordTask().execute(editNewPassword1.getText().toString());
            }
        });

        final AlertDialog passwordDialog = builder.create();

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The same check is repeated in all three watchers, so editing any one field, in
                // any order, updates the button.
                boolean isPasswordCorrect = isPassworChangeCorrect(
                        editPassword.getText().toString(),
                        editNewPassword1.getText().toString(),
                        editNewPassword2.getText().toString());

                Button button = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(isPasswordCorrect);
            }
        });

        editNewPassword1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isPasswordCorrect = isPassworChangeCorrect(
                        editPassword.getText().toString(),
                        editNewPassword1.getText().toString(),
                        editNewPassword2.getText().toString());

                Button button = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(isPasswordCorrect);
            }
        });

        editNewPassword2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isPasswordCorrect = isPassworChangeCorrect(
                        editPassword.getText().toString(),
                        editNewPassword1.getText().toString(),
                        editNewPassword2.getText().toString());

                Button button = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(isPasswordCorrect);
            }
        });

        // getButton returns null until the dialog is shown, so the OK button is disabled in the
        // show listener; it stays disabled until a watcher sees valid input.
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(false);
            }
        });
        passwordDialog.show();
    }

    /**
     * True only when the current password equals the stored one exactly, the new password is not
     * empty and both copies of the new password are equal. Example: current correct, new "abc",
     * confirm "abc" gives true; new "" with confirm "" gives false; new "abc" with confirm "abd"
     * gives false.
     */
    private boolean isPassworChangeCorrect(final String password, final String newPassword1, final String newPassword2) {
        return password.equals(Global._Credentials.getPassword()) &&
                newPassword1.length() > 0 &&
                newPassword1.equals(newPassword2);
    }

    /**
     * Shows a single-button alert that cannot be closed with back or an outside tap, so the OK
     * listener always runs to close it.
     */
    private void showAlertDialog(String title, String message, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = UIHelper.createDialog(getActivity());
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(LanguageManager.getText("OK"), clickListener);
        // Not cancelable, so flows such as disenrol success can rely on the OK callback to finish
        // the activity.
        builder.setCancelable(false);
        builder.create();

        builder.show();
    }

    private void showAlertDialog(String title, String message) {
        showAlertDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * Confirm dialog whose cancel button only dismisses, for callers that need nothing special on
     * cancel.
     */
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener onAcceptListener) {
        showConfirmDialog(title, message, onAcceptListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * Two-button confirm dialog that cannot be cancelled by back or outside taps, so exactly one
     * of the two listeners handles the choice.
     */
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener onAcceptListener, DialogInterface.OnClickListener onCancelListener) {
        AlertDialog.Builder builder = UIHelper.createDialog(getActivity());
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(LanguageManager.getText("OK"), onAcceptListener);
        builder.setNegativeButton(LanguageManager.getText("Cancel"), onCancelListener);
        builder.create();
        builder.show();
    }

    /**
     * Lists the log days as a multi-choice dialog with nothing checked, and keeps the send button
     * enabled only while at least one day is checked. The checked positions are handed to
     * sendReport. With no usable log files a short NoReport message is shown instead.
     */
    private void showReportDialog() {
        String[] items = getReportItems();

        if(items != null && items.length > 0) {
            AlertDialog dialog = UIHelper.createDialog(getActivity())
                    .setTitle(LanguageManager.getText("ChooseDates"))
                    .setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                            AlertDialog dlg = (AlertDialog)dialogInterface;
                            SparseBooleanArray array = dlg.getListView().getCheckedItemPositions();
                            boolean noneChecked = true;
                            for (int j = 0; j < array.size(); j++) {
                                // Every entry is checked by value, because the checked-positions
                                // array keeps keys for items that were unchecked with the value
                                // false. Example: check item 0 and then uncheck it; the array
                                // holds key 0 with false, so noneChecked stays true and the button
                                // is disabled.
                                if(array.get(array.keyAt(j))) noneChecked = false;
                            }

                            Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                            // getButton can be used here because the dialog is already showing
                            // when items are clicked.
                            button.setEnabled(!noneChecked);
                        }
                    })
                    .setPositiveButton(LanguageManager.getText("SendReport"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The checked positions are passed unchanged; sendReport uses them as
                            // indexes into the log files.
                            SparseBooleanArray array = ((AlertDialog)dialogInterface).getListView().getCheckedItemPositions();
                            sendReport(array);
                            dialogInterface.dismiss();
                        }
                    })
                    .create();

            dialog.show();
            // The button is disabled right after show, because before show getButton returns null
            // and no item is checked yet.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setEnabled(false);
        }
        else {
            UIHelper.showShortMessage(getContext(), LanguageManager.getText("NoReport"));
        }
    }

    /**
     * Turns log file names of the form dd_MM_yyyy plus an extension into display dates. Each name
     * is cut at its last dot, parsed in English locale, and formatted with the app's date-time
     * mask minus "HH:mm:ss". Example: with mask "dd/MM/yyyy HH:mm:ss" the display pattern becomes
     * "dd/MM/yyyy " with a trailing space. Names that do not parse are skipped. null is returned
     * when there are no files.
     */
    private String[] getReportItems() {
        String[] fileNames = AMPLogManager.getLogFileNames();

        if(fileNames != null && fileNames.length > 0) {
            // Only the "HH:mm:ss" text is removed, so separators around it in the mask stay in the
            // output pattern.
            String format = LanguageManager.getDateTimeMask().replaceAll("HH:mm:ss", "");
            ArrayList<String> dates = new ArrayList<String>();
            for(String fileName: fileNames) {
                // The date part is everything before the last dot, so a name containing several
                // dots keeps all but its final extension.
                String datePart = fileName.substring(0, fileName.lastIndexOf("."));
                // A fixed English locale keeps parsing of the file name independent of the device
                // language.
                SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH);
                try {
                    Date logDate = formatter.parse(datePart);
                    SimpleDateFormat formatter2 = new SimpleDateFormat(format);
                    dates.add(formatter2.format(logDate));
                } catch (ParseException e) {}
            }

            // The result array is exactly as long as the number of names that parsed.
            String[] result = new String[dates.size()];
            dates.toArray(result);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Maps checked dialog positions to files from AMPLogManager.getLogFilesFromNewerToOlder by
     * using each checked position as an index into that array, so the dialog items must be in the
     * same order as these files. Unchecked positions are skipped, and nothing is sent when no log
     * files exist.
     */
    private void sendReport(SparseBooleanArray array) {
        File[] files = AMPLogManager.getLogFilesFromNewerToOlder();

        if(files != null && files.length > 0) {
            ArrayList<File> filesList = new ArrayList<File>();
            // Walking the sparse array visits every recorded position, including ones the user
            // later unchecked, so the selected flag is tested before a file is added.
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);
                boolean selected = array.get(key);
                if(selected) {
                    // Example: items 0 and 2 checked gives files[0] and files[2], the newest and
                    // third-newest files in this ordering.
                    filesList.add(files[key]);
                }
            }

            File[] filesArray = new File[filesList.size()];
            filesList.toArray(filesArray);

            new AsyncSendReport().execute(filesArray);
        }
    }
    //endregion

    //region Idioma
    private void resetLanguage() {
        mLanguages.setValue(String.valueOf(LanguageManager.getId()));
        mLanguages.setSummary(LanguageManager.getName());
    }

    /**
     * Applies a language, saves the profile with the new locale, optionally turns off offline
     * login and clears stored entities so data is fetched again, clears the last-synchro dates for
     * applications, saves the configuration and finishes the activity with CHANGE_LANGUAGE. A
     * failure to save the profile is only printed and traced; the rest still runs.
     */
    @Deprecated
    private void changeLanguage(String languageId, final boolean updateFromServer) {
        LanguageManager.setLanguage(languageId);
        mConfig.setConfigLanguage(languageId);
        // The profile stores the language code from LanguageManager, which changes after
        // setLanguage, so this line must come after it.
        Global._Profile.setLocale(LanguageManager.getCode());

        try {
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException e) {
            e.printStackTrace();
            AMPLogManager.trace(e.getMessage());
        }

        // When data is to be refreshed from the server, direct login is switched off and entities
        // are cleared from the database.
        if(updateFromServer) {
            PreferencesManager.putBooleanPreference(getContext(), "loginOffline", false);
            Global.cleanEntitiesFromDatabase(false);
        }

        // Dropping the stored synchro dates for applications makes their next synchronization
        // start from scratch.
        LastSynchroDateManager.deleteLastSynchroDateForApplications();
        saveConfig();

        getActivity().setResult(Common.ResultCodes.CHANGE_LANGUAGE);
        getActivity().finish();

        AMPLogManager.info("Configuración - Cambio de idioma " + (updateFromServer ? "con":"sin") + " re-sincronización. Id: " + LanguageManager.getId() + ", Code: " + LanguageManager.getCode() + ", Name: " + LanguageManager.getName());
    }

    /**
     * Applies the chosen language without clearing data: LanguageManager, mConfig and the context
     * locale are updated, the profile is saved, the configuration is saved, and the activity
     * finishes with CHANGE_LANGUAGE so the caller can rebuild its screens in the new language.
     */
    private void changeLanguage(String languageId) {
        LanguageManager.setLanguage(languageId);
        mConfig.setConfigLanguage(languageId);
        // The locale is applied through LocaleHelper using LanguageManager.getLang, read after
        // setLanguage has switched the language.
        LocaleHelper.setLocale(getContext(), LanguageManager.getLang());
        Global._Profile.setLocale(LanguageManager.getCode());

        try {
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException e) {
            e.printStackTrace();
            AMPLogManager.trace(e.getMessage());
        }

        saveConfig();

        // setResult must come before finish so the caller receives CHANGE_LANGUAGE.
        getActivity().setResult(Common.ResultCodes.CHANGE_LANGUAGE);
        getActivity().finish();

        AMPLogManager.info("Configuración - Cambio de idioma. Id: " + LanguageManager.getId() + ", Code: " + LanguageManager.getCode() + ", Name: " + LanguageManager.getName());
    }

    /**
     * OK handler of the language confirm dialog, applying the id stored in mLanguageId.
     */
    DialogInterface.OnClickListener mChangeLanguageOK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        changeLanguage(mLanguageId);
        }
    };

    /**
     * Creates a new progress dialog that back and outside taps cannot close and stores it in
     * mProgressDlg, replacing any reference already held.
     */
    private void showProgressDialog(String title, String message) {
        mProgressDlg = UIHelper.createProgressDialog(getActivity());
        mProgressDlg.setCancelable(false);
        mProgressDlg.setTitle(title);
        mProgressDlg.setMessage(message);
        mProgressDlg.show();
    }

    /**
     * Safe to call more than once: the field is cleared after dismissing, so a second call does
     * nothing.
     */
    private void dismissProgressDialog() {
        if(mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }

    /**
     * Cancel handler of the language confirm dialog, undoing the list selection.
     */
    DialogInterface.OnClickListener mChangeLanguageCancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            resetLanguage();
        }
    };
    //endregion

    //region Borrar datos
    private void deleteDB() {
        // Clears local state for a fresh start: direct login is switched off, stored push commands
        // are removed, the database is cleaned, the client's data is deleted when credentials are
        // found in memory or in the database, and the package sender is reset.
        PreferencesManager.putBooleanPreference(getContext(), "loginOffline", false);
        PreferencesManager.removePreference(getContext(), "pushCommands");
        Global.cleanDatabase(false);
        // In-memory credentials are used first and the database copy only as a fallback; with
        // neither, the client-data deletion is skipped.
        Credentials credentials = (Global._Credentials != null) ? Global._Credentials: Global.getDatabaseManager().getCredentials();
        if(credentials != null) Global.deleteClientData(credentials.getClient());

        // A new PackageSenderManager is built for this context only to call reset.
        PackageSenderManager packageSenderManager = new PackageSenderManager(getContext());
        packageSenderManager.reset();
    }

    /**
     * Shows a progress dialog and does the deletion on a plain worker thread. On success it saves
     * the configuration, deletes data, sets the BACK_TO_LOGIN result and finishes the activity. On
     * failure it logs, dismisses the progress dialog and shows an error alert on the UI thread if
     * the activity still exists.
     */
    DialogInterface.OnClickListener mDeleteDBOK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            showProgressDialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("DeletingDataMessage"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The configuration is saved before the data is deleted, so a URL chosen
                        // just before this step is stored even though the local data goes away.
                        saveConfig();
                        deleteDB();
                        getActivity().setResult(Common.ResultCodes.BACK_TO_LOGIN);
                        dismissProgressDialog();
                        getActivity().finishActivity(1);
                        getActivity().finish();

                        AMPLogManager.info("Configuración - Borrado de datos");
                    } catch(Exception ex) {
                        AMPLogManager.error("Configuración - Borrado de datos fallido. Error: " + ex.getMessage());
                        dismissProgressDialog();
                        // The alert is built on the UI thread through runOnUiThread, and only
                        // while the fragment still has an activity.
                        if (getActivity() != null) runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlertDialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("OperationCouldNotBePerformed"));
                            }
                        });
                    }
                }
            }).start();
        }
    };
    //endregion

    //region Envio de datos
    class AsyncSendData extends AsyncTask<Credentials, Void, Exception> {
        /**
         * Task that sends all pending data with SynchroManager.syncSend before a language change
         * that refreshes data from the server. The field holds the target language id and hides
         * the fragment's own mLanguageId inside this class.
         */
        String mLanguageId;

        public AsyncSendData(String languageId) {
            super();
            mLanguageId = languageId;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(LanguageManager.getText("LanguageChange"), LanguageManager.getText("PendingDataProgress"));
        }

        @Override
        protected Exception doInBackground(Credentials... params) {
            try {
                Credentials credentials = params[0];
                SynchroManager.syncSend(getContext(), credentials);
                return null;
            } catch (Exception ex) {
                return ex;
            }
        }

        /**
         * Success is decided by the pending-data count rather than by the exception: with nothing
         * left pending the language is changed with a server refresh even if an error occurred,
         * otherwise an alert explains why. The exception type only picks that alert's text, with
         * the last matching check winning.
         */
        @Override
        protected void onPostExecute(Exception exception) {
            String message = LanguageManager.getText("CannotSendAllData");
            if(exception != null) {
                if(exception instanceof SendDataException) message = exception.getMessage();
                if(exception instanceof TokenException) message = LanguageManager.getText("CannotValidateCredentials");
                if(exception instanceof IOException) message = LanguageManager.getText("CannotSendBecauseOfConnection");
                if(exception instanceof SoapException) message = LanguageManager.getText("CannotSendBecauseOfServer");
            }

            dismissProgressDialog();
            // Example: 3 items still pending after the send keeps the current language and shows
            // the message; 0 pending calls changeLanguage with updateFromServer true.
            if(EntityManager.getDataPendingCount() == 0) {
                changeLanguage(mLanguageId, true);
            } else {
                showAlertDialog(LanguageManager.getText("LanguageChange"), message);
            }
        }
    };

    /**
     * OK handler of the send-data confirm dialog.
     */
    DialogInterface.OnClickListener mSenDataOK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            sendData();
            dialogInterface.dismiss();
        }
    };

    /**
     * Starts a manual send only when there is pending data. The send button is disabled at once,
     * SynchroManager is started with false, and a long toast tells the user the send is in
     * progress. A failure to start is logged and the toast is still shown.
     */
    private void sendData() {
        if(EntityManager.getDataPendingCount() > 0) {
            mSendData.setEnabled(false);
            try {
                SynchroManager.start(getContext(), false);
                // The listener is added only when SynchroManager does not report itself as running
                // after the start call.
                if(!SynchroManager.isRunning()) SynchroManager.addOnSendDataListener(mOnSendDataListener);

                AMPLogManager.info("Configuración - Envío de datos iniciado");
            } catch (Exception e) {
                AMPLogManager.error("Configuración -  Envío de datos fallido. Error: " + e.getMessage());
            }

            // The toast is shown even when starting failed, since the exception is only logged
            // above.
            UIHelper.showLongMessage(getContext(), LanguageManager.getText("PendingDataProgress"));
        }
    }

    /**
     * Keeps the pending-data summary and the send button in step with a synchro run. Every
     * callback posts its UI work through mHandler so the views are touched on the handler's thread
     * and not on the caller's.
     */
    SynchroThread.OnSendDataListener mOnSendDataListener = new SynchroThread.OnSendDataListener() {
        @Override
        public void onStartSend() {
            mHandler.post(() -> {
                if(EntityManager.getDataPendingCount() > 0) {
                    mSendData.setEnabled(false);
                    UIHelper.showLongMessage(getContext(), LanguageManager.getText("PendingDataProgress"));
                }
            });
        }

        @Override
        public void onSendData() {
            // The pending count is read on the calling thread and only the summary update is
            // posted.
            updateDataPendingProgress(EntityManager.getDataPendingCount());
        }

        @Override
        public void onDataProgress(int sentData, int totalData) {
            // Shows the count still to be sent. Example: 10 pending and sentData 4 shows "6".
            updateDataPendingProgress(EntityManager.getDataPendingCount() - sentData);
        }

        @Override
        public void onStopSend() {
            // At the end of a run the send button is enabled only if some data is still pending,
            // so the user can retry what was left.
            mHandler.post(() -> {
                if(EntityManager.getDataPendingCount() > 0) {
                    mSendData.setEnabled(true);
                } else {
                    mSendData.setEnabled(false);
                }
            });
        }

        // Posts only the text update, so the count given is the value computed before posting.
        private void updateDataPendingProgress(final int dataPendingCount) {
            mHandler.post(() -> mPendingData.setSummary(String.valueOf(dataPendingCount)));
        }
    };

    /**
     * The overridden interrupt clears the thread's loop flag and posts an empty summary, so the
     * countdown text disappears when it stops.
     */
    private void stopUpdatePendingSynchroTime() {
        if(mUpdatePendingSynchroTimeThread != null) {
            mUpdatePendingSynchroTimeThread.interrupt();
        }

        mUpdatePendingSynchroTimeThread = null;
    }

    /**
     * An earlier live thread is interrupted before a new one replaces the field, so only one
     * countdown keeps writing the summary.
     */
    private void startUpdatePendingSynchroTime() {
        if(mUpdatePendingSynchroTimeThread != null && mUpdatePendingSynchroTimeThread.isAlive()) {
            mUpdatePendingSynchroTimeThread.interrupt();
        }

        mUpdatePendingSynchroTimeThread = new UpdatePendingSynchroTimeThread();
        mUpdatePendingSynchroTimeThread.start();
    }

    /**
     * Once per second, computes the time left until the next automatic synchro from the configured
     * frequency and SynchroManager's last synchro time, and posts it as "mm:ss" to the summary of
     * the automatic-mode switch. The frequency is read once when the thread starts, so a new
     * frequency needs a new thread, which mOnFrequencyChanged starts.
     */
    private class UpdatePendingSynchroTimeThread extends Thread{

        /**
         * Loop flag set when run starts and cleared by interrupt, so the loop ends at its next
         * check even if the sleep is not interrupted.
         */
        boolean mEnabled = false;

        @Override
        public void run() {
            try {
                // The stored frequency is multiplied by 60 * 1000. Example: 5 gives 300000 ms,
                // shown as "05:00" right after a synchro.
                long frequencyInMillis = mConfig.getSynchronization().getFrequency() * 60 * 1000;
                mEnabled = true;
                while(mEnabled) {
                    Calendar cal = getDifTime(frequencyInMillis);
                    SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
                    // Formatting in UTC makes the remaining milliseconds, placed at the start of
                    // the epoch by getDifTime, read as a plain duration with no time-zone offset.
                    // Only minutes and seconds are shown, so a full hour, 3600000 ms, shows as
                    // "00:00".
                    durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    final String strTiempo = durationFormat.format(cal.getTime());

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSynchroType.setSummary(strTiempo);
                        }
                    });

                    // Sleeping one second sets the refresh rate; interrupting the thread during
                    // this sleep ends the loop through the caught InterruptedException.
                    sleep(1000);
                }
            } catch (InterruptedException ignored) {
            }
        }

        /**
         * Clears the loop flag and blanks the summary before interrupting the sleep, so the text
         * is empty as soon as the countdown stops.
         */
        @Override
        public void interrupt() {
            mEnabled = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSynchroType.setSummary("");
                }
            });
            super.interrupt();
        }

        /**
         * Remaining time is the period minus the time since the last synchro. Example: a 300000 ms
         * period with a synchro 120000 ms ago gives 180000 ms, shown as "03:00".
         */
        private Calendar getDifTime(long frequencyInMillis) {
            long millis = frequencyInMillis - (System.currentTimeMillis() - SynchroManager.getLastSynchroDate());
            // Once the next synchro is overdue the value goes negative and is reset to a full
            // period, so the display starts again from the full frequency instead of showing a
            // negative time.
            if(millis < 0) millis = frequencyInMillis;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);
            return cal;
        }
    }

    //endregion

    //region Autenticacion sin comunicacion con el sgf
    Preference.OnPreferenceChangeListener mOnLoginOfflineChanged = new Preference.OnPreferenceChangeListener() {
        // Stores the direct-login switch in the "loginOffline" preference only when its state
        // actually changes. This setting is kept outside mConfig, and saveConfig and deleteDB also
        // switch it off.
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            SwitchPreference switchPreference = (SwitchPreference)preference;
            boolean isCheckedBefore = switchPreference.isChecked();
            boolean isChecked = Boolean.parseBoolean(o.toString());
            if(isCheckedBefore != isChecked) {
                PreferencesManager.putBooleanPreference(getContext(), "loginOffline", isChecked);
                AMPLogManager.info("Configuración - Cambio en la autenticación directa. Valor: " + String.valueOf(isChecked));
            }
            return true;
        }
    };
    //endregion

    //region Descarga y sincronizacion inteligente
    Preference.OnPreferenceChangeListener mOnSmartDownloadChanged = new Preference.OnPreferenceChangeListener() {
        // Writes the smart-download flag into mConfig and saves at once, only when the switch
        // changes, so the setting survives even if the screen is not closed normally.
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            SwitchPreference switchPreference = (SwitchPreference)preference;
            boolean isCheckedBefore = switchPreference.isChecked();
            boolean isChecked = Boolean.parseBoolean(o.toString());
            if(isCheckedBefore != isChecked) {
                mConfig.setSmartDownload(isChecked);
                saveConfig();
                AMPLogManager.info("Configuración - Cambio en la descarga optimizada. Valor: " + isChecked);
            }
            return true;
        }
    };

    Preference.OnPreferenceChangeListener mOnSmartSynchroChanged = new Preference.OnPreferenceChangeListener() {
        // Same as smart download but for the smart-synchro flag; this switch only stays on screen
        // when the app settings enable smart sync, as checked in loadConfig.
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            SwitchPreference switchPreference = (SwitchPreference)preference;
            boolean isCheckedBefore = switchPreference.isChecked();
            boolean isChecked = Boolean.parseBoolean(o.toString());
            if(isCheckedBefore != isChecked) {
                mConfig.setSmartSynchro(isChecked);
                saveConfig();
                AMPLogManager.info("Configuración - Cambio en la sincro optimizada. Valor: " + isChecked);
            }
            return true;
        }
    };
    //endregion

    //region Report
    Preference.OnPreferenceClickListener mOnSendReportClick = new Preference.OnPreferenceClickListener() {
        // Opens the log selection dialog, or shows NoReport when there are no log files.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showReportDialog();
            return true;
        }
    };

    Preference.OnPreferenceClickListener mOnPrivacyPolicyClick = new Preference.OnPreferenceClickListener() {
        // Opens the privacy policy URL from the string resource in whatever activity handles
        // ACTION_VIEW. checkPrivacyPolicy removes the help category when that resource is empty.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
            startActivity(browserIntent);
            return true;
        }
    };

    /**
     * Sends the chosen log files with AMPLogManager.sendLogFiles on a worker thread behind a
     * progress dialog. Success closes the progress dialog silently; a failure shows an alert whose
     * text comes from the exception type, with the last matching check winning and a
     * SendDataException supplying its own message.
     */
    class AsyncSendReport extends AsyncTask<File[], Void, Exception> {
        @Override
        protected void onPreExecute() {
            showProgressDialog(LanguageManager.getText("SendReport"), LanguageManager.getText("SendReportProgress"));
        }

        @Override
        protected Exception doInBackground(File[]... params) {
            try {
                AMPLogManager.sendLogFiles(getContext(), params[0]);

                return null;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // The default text is used for any exception type not checked below.
            String message = LanguageManager.getText("CannotSendAllData");
            dismissProgressDialog();
            if(exception != null) {
                if(exception instanceof SendDataException) message = exception.getMessage();
                if(exception instanceof TokenException) message = LanguageManager.getText("CannotValidateCredentials");
                if(exception instanceof IOException) message = LanguageManager.getText("CannotSendBecauseOfConnection");
                if(exception instanceof SoapException) message = LanguageManager.getText("CannotSendBecauseOfServer");

                AMPLogManager.error(exception.getMessage());

                showAlertDialog(LanguageManager.getText("SendReport"), message);
            }
        }
    };

    //endregion

    //region Debug
    Preference.OnPreferenceClickListener mOnIdentifierClick = new Preference.OnPreferenceClickListener() {
        // Switches on debug mode after a run of rapid taps on the identifier entry, unless debug
        // is already on through the "debugEnabled" preference or because the app is a debuggable
        // build. A tap within 500 ms of the previous one adds to the count and a slower tap resets
        // it to 0.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean enabled = PreferencesManager.getBooleanPreference(getContext(), "debugEnabled", false);
            // FLAG_DEBUGGABLE is a bit in ApplicationInfo.flags, so a debuggable build counts as
            // already enabled.
            enabled |= ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            if(enabled) return false;

            // The first tap always resets, since the stored time starts at 0.
            if((System.currentTimeMillis() - mIdentifierDatetime) < 500) {
                mIdentifierClickCount++;

                // The count has to exceed 5: the first tap leaves it at 0 and six quick taps raise
                // it to 6, so seven taps, each within 500 ms of the previous one, are needed.
                if(mIdentifierClickCount > 5) {
                    mIdentifierClickCount = 0;
                    enableDebugMode();
                }
            } else {
                mIdentifierClickCount = 0;
            }

            // The time is updated on every tap, so each gap is measured from the tap just before
            // it rather than from the first tap.
            mIdentifierDatetime = System.currentTimeMillis();

            return false;
        }
    };

    Preference.OnPreferenceClickListener mOnAppVersionClick = new Preference.OnPreferenceClickListener() {
        // Same seven-tap gesture as the identifier entry, with its own counter and time, but it
        // adds the administration category back to the screen.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if((System.currentTimeMillis() - mAppVersionDatetime) < 500) {
                mAppVersionClickCount++;

                if(mAppVersionClickCount > 5) {
                    mAppVersionClickCount = 0;
                    showAdministration();
                }
            } else {
                mAppVersionClickCount = 0;
            }

            mAppVersionDatetime = System.currentTimeMillis();

            return false;
        }
    };
    //endregion

    //region Coches
    private void setVehiclesList() {
        // Runs on the thread-pool executor, so this load can run at the same time as the state and
        // alarm loads started by loadConfig.
        new SetVehiclesListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the vehicles and the tracking record from the database on a worker thread and returns
     * names, values and the record in an Object array. On the UI thread it fills the list and
     * selects the tracked vehicle when its UID is above 0; otherwise it shows a prompt with the
     * vehicle count and disables the alarm list, since alarms need a vehicle. The list is disabled
     * while loading.
     */
    class SetVehiclesListTask extends AsyncTask<Void, Void, Object[]> {

        protected void onPreExecute() {
            mVehicles.setEnabled(false);
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            DatabaseManager dbManager = Global.getDatabaseManager();
            ArrayList<Vehicle> vehicles = dbManager.getVehicles();
            int nVehicles = (vehicles != null) ? vehicles.size() : 0;
            String[] names = new String[nVehicles];
            String[] values = new String[nVehicles];
            if(nVehicles > 0) {
                for(int i = 0; i < nVehicles; i++) {
                    // Registrations become the visible entries and vehicle UIDs, as strings,
                    // become the values, so an entry and its value share an index.
                    names[i] = vehicles.get(i).getRegistration();
                    values[i] = String.valueOf(vehicles.get(i).getVehicleUID());
                }
            }

            final TrackingInfo trackingInfo = dbManager.getTrackingInfo();
            return new Object[]{names, values, trackingInfo};
        }

        protected void onPostExecute(Object[] result) {
            String[] names = (String[])result[0];
            String[] values = (String[])result[1];
            TrackingInfo trackingInfo = (TrackingInfo)result[2];

            mVehicles.setEntries(names);
            mVehicles.setEntryValues(values);

            // A UID of 0 or less is treated as no vehicle selected.
            if(trackingInfo != null && trackingInfo.getVehicleUID() > 0) {
                mVehicles.setSummary(trackingInfo.getVehicleRegistration());
                mVehicles.setValue(String.valueOf(trackingInfo.getVehicleUID()));
            } else {
                mVehicles.setSummary(LanguageManager.getText("SelectVehicle") + " (" + String.valueOf(names.length) + ")");
                mVehicles.setValue("");
                // Without a selected vehicle there is nothing to raise an alarm for, so the alarm
                // list stays disabled until mOnVehicleChanged enables it.
                mVehicleAlarms.setEnabled(false);
            }

            mVehicles.setEnabled(true);
        }
    }

    private void setVehicleStatesList() {
        new SetVehiclesStatesListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the vehicle states from the database on a worker thread and puts an "Auto" entry with
     * value STATE_AUTO in front. Example: 3 states give 4 entries, with "Auto" at index 0 and the
     * states at 1 to 3. The tracked state is selected when its id is above 0, otherwise "Auto".
     */
    class SetVehiclesStatesListTask extends AsyncTask<Void, Void, Object[]> {

        protected void onPreExecute() {
            mVehicleStates.setEnabled(false);
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            DatabaseManager dbManager = Global.getDatabaseManager();
            ArrayList<VehicleState> states = dbManager.getVehicleStatesAuto(false);
            int nStates = (states != null) ? states.size(): 0;
            // One extra slot for the fixed "Auto" entry, so the array has at least one element
            // even with no states.
            nStates++;
            String[] names = new String[nStates];
            String[] values = new String[nStates];
            // The "Auto" label is a fixed string, not a localized text.
            names[0] = "Auto";
            values[0] = String.valueOf(VehicleState.STATE_AUTO);

            if(nStates > 1) {
                for(int i = 0; i < nStates - 1; i++) {
                    names[i + 1] = states.get(i).getName();
                    values[i + 1] = String.valueOf(states.get(i).getId());
                }
            }

            final TrackingInfo trackingInfo = dbManager.getTrackingInfo();
            return new Object[]{names, values, trackingInfo};
        }

        protected void onPostExecute(Object[] result) {
            String[] names = (String[])result[0];
            String[] values = (String[])result[1];
            TrackingInfo trackingInfo = (TrackingInfo)result[2];

            mVehicleStates.setEntries(names);
            mVehicleStates.setEntryValues(values);

            // A state id of 0 or less falls back to the "Auto" entry and its STATE_AUTO value.
            if(trackingInfo != null && trackingInfo.getVehicleStateId() > 0) {
                mVehicleStates.setSummary(trackingInfo.getVehicleStateName());
                mVehicleStates.setValue(String.valueOf(trackingInfo.getVehicleStateId()));
            } else {
                mVehicleStates.setSummary("Auto");
                mVehicleStates.setValue(String.valueOf(VehicleState.STATE_AUTO));
            }

            mVehicleStates.setEnabled(true);
        }
    }

    private void setVehicleAlarmsList() {
        new SetVehiclesAlarmsListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the alarms stored for the current vehicle from the database on a worker thread and
     * fills the list, showing the alarm count in the summary. Unlike the vehicle and state tasks
     * it reads no tracking record.
     */
    class SetVehiclesAlarmsListTask extends AsyncTask<Void, Void, Object[]> {
        protected void onPreExecute() {
            mVehicleAlarms.setEnabled(false);
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            DatabaseManager dbManager = Global.getDatabaseManager();
            ArrayList<VehicleAlarm> vehicleAlarms = dbManager.getVehicleAlarmsAuto(false);
            int nAlarms = (vehicleAlarms != null) ? vehicleAlarms.size(): 0;

            String[] names = new String[nAlarms];
            String[] values = new String[nAlarms];

            if(nAlarms > 0) {
                for(int i = 0; i < nAlarms; i++) {
                    names[i] = vehicleAlarms.get(i).getName();
                    values[i] = String.valueOf(vehicleAlarms.get(i).getId());
                }
            }

            return new Object[]{names, values};
        }

        protected void onPostExecute(Object[] result) {
            String[] names = (String[])result[0];
            String[] values = (String[])result[1];
            mVehicleAlarms.setEntries(names);
            mVehicleAlarms.setEntryValues(values);
            mVehicleAlarms.setSummary(LanguageManager.getText("GenerateAlarm") + " (" + String.valueOf(names.length) + ")");
            mVehicleAlarms.setEnabled(true);
        }
    }

    /**
     * Finds the visible entry for a stored value by a linear search of the entry values, then
     * reads the entry at the same index. Example: values "7" and "9" with value "9" stop the loop
     * at index 1, so entries[1] is returned. An empty or missing values array returns null.
     */
    private String getEntry(ListPreference pref, String value) {
        String[] values = (String[])pref.getEntryValues();
        if(values == null || values.length == 0) return null;

        int index = 0;
        final int nValues = values.length;
        // The loop stops as soon as a value matches, so index ends at the position of the first
        // match.
        for(int i = 0; i < nValues && !values[i].equals(value); i++) {
            index++;
        }

        return (String)pref.getEntries()[index];
    }

    /* Cambio de vehículo */
    Preference.OnPreferenceChangeListener mOnVehicleChanged = new Preference.OnPreferenceChangeListener() {
        // Parses the chosen vehicle UID, looks up its registration and, when it differs from the
        // tracked vehicle, saves the updated tracking record, updates the summary, deletes the
        // alarms stored for the old vehicle, reloads the now-empty alarm list and enables it.
        // Returns true so the list stores the new value.
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            final long vehicleId = Long.parseLong(o.toString());
            final String vehicleRegistration = getEntry((ListPreference)preference, String.valueOf(vehicleId));

            // The tracking record is loaded lazily and, if the database has none, created empty,
            // so later steps always have an object to change.
            if(mTrackingInfoTemp == null) mTrackingInfoTemp = Global.getDatabaseManager().getTrackingInfo();
            if(mTrackingInfoTemp == null) mTrackingInfoTemp = new TrackingInfo();

            // Choosing the vehicle that is already tracked skips the save and keeps the current
            // alarms.
            if(mTrackingInfoTemp.getVehicleUID() != vehicleId) {
                mTrackingInfoTemp.setVehicleUID(vehicleId);
                mTrackingInfoTemp.setVehicleRegistration(vehicleRegistration);
                DatabaseManager dbManager = Global.getDatabaseManager();
                dbManager.insertTrackingInfo(mTrackingInfoTemp);

                preference.setSummary(vehicleRegistration);
                // Alarms belong to a vehicle, so the stored alarms are cleared and the list is
                // reloaded; a tap on the alarm list downloads the new vehicle's alarms.
                dbManager.deleteVehicleAlarms();
                setVehicleAlarmsList();

                mVehicleAlarms.setEnabled(true);

                AMPLogManager.info("Configuración - Cambio de vehículo. Matrícula: " + vehicleRegistration);
            }

            // Returning true lets the ListPreference store the chosen UID as its value.
            return true;
        }
    };

    /* Cambio de estado */
    Preference.OnPreferenceChangeListener mOnVehicleStateChanged = new Preference.OnPreferenceChangeListener() {
        // Stores the chosen state id and its visible name in the tracking record and writes it to
        // the database on every change, including when the same state is chosen again. The id must
        // parse as an int; the "Auto" entry uses STATE_AUTO.
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            final String vehicleStateIdString = o.toString();
            final String vehicleStateName= getEntry((ListPreference)preference, vehicleStateIdString);

            if(mTrackingInfoTemp == null) mTrackingInfoTemp = Global.getDatabaseManager().getTrackingInfo();
            if(mTrackingInfoTemp == null) mTrackingInfoTemp = new TrackingInfo();

            // The state id and name are updated together, so the record never holds one without
            // the other.
            mTrackingInfoTemp.setVehicleStateId(Integer.parseInt(vehicleStateIdString));
            mTrackingInfoTemp.setVehicleStateName(vehicleStateName);

            DatabaseManager dbManager = Global.getDatabaseManager();
            dbManager.insertTrackingInfo(mTrackingInfoTemp);

            preference.setSummary(vehicleStateName);
            AMPLogManager.info("Configuracion - Cambio de estado de vehículo. Estado: " + vehicleStateName);
            return true;
        }
    };

    /* Generar alarma */
    Preference.OnPreferenceChangeListener mOnAlarmSelected = new Preference.OnPreferenceChangeListener() {
        // Raises the chosen alarm for the tracked vehicle. A one-item alarm log list is built and
        // handed to AsyncFireAlarmTask. With no tracking record nothing is sent, but true is still
        // returned.
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            int alarmUID = Integer.parseInt(o.toString());
            if(mTrackingInfoTemp == null) {
                DatabaseManager dbManager = Global.getDatabaseManager();
                mTrackingInfoTemp = dbManager.getTrackingInfo();
            }

            // Only a known tracking record lets the task read the vehicle UID it needs.
            if(mTrackingInfoTemp != null) {
                AlarmLogList alarmLogList = new AlarmLogList();
                AlarmLog alarmLog = new AlarmLog();
                alarmLog.setAlarm(alarmUID);
                alarmLogList.add(alarmLog);
                new AsyncFireAlarmTask().execute(alarmLogList);
            }

            return true;
        }
    };

    /**
     * Registers a fragment lifecycle callback, not applied to child fragments, that dismisses the
     * first DialogFragment attached to the parent fragment manager and then unregisters itself.
     * Non-dialog fragments are ignored and leave the callback in place. It must be registered
     * before the dialog fragment attaches.
     */
    private void closeDialog() {
        getParentFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                        super.onFragmentAttached(fm, f, context);
                        // Dismissing and unregistering together means only one dialog is closed
                        // per call.
                        if (f instanceof DialogFragment) {
                            ((DialogFragment)f).dismiss();
                            fm.unregisterFragmentLifecycleCallbacks(this);
                        }
                    }
                },
                false
        );
    }

    /**
     * When online, shows a downloading message and starts a vehicle download unless one is already
     * running; a running download returns at once. Whether or not a download started, a list that
     * already has entries returns true, and an empty list has its dialog closed through
     * closeDialog. The download refreshes the entries through setVehiclesList once it ends.
     */
    Preference.OnPreferenceClickListener mOnVehicleClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(NetworkManager.isNetworkAvailable(getContext())) {
                preference.setSummary(LanguageManager.getText("DownloadingVehiclesList"));
                // getStatus is checked as well as null, so a finished task is replaced by a new
                // one; an AsyncTask can run only once.
                if(mAsyncGetVehiclesClientTask == null || mAsyncGetVehiclesClientTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mAsyncGetVehiclesClientTask = new AsyncGetVehiclesClientTask();
                    mAsyncGetVehiclesClientTask.execute();
                }
                else {
                    return true;
                }
            }

            // Entries shown here are the ones from before this download, since the download
            // finishes later.
            if(((ListPreference)preference).getEntries().length > 0) return true;
            closeDialog();
            return false;
        }
    };

    /**
     * Downloads the client's vehicles with ServiceManager.getVehiclesClient(true), replaces the
     * stored vehicles and returns the list. Failures are logged and give null. onPostExecute
     * reloads the list from the database in both cases.
     */
    private class AsyncGetVehiclesClientTask extends AsyncTask<Void, Void, ArrayList<Vehicle>> {
        @Override
        protected ArrayList<Vehicle> doInBackground(Void... voids) {
            try {
                final ArrayList<Vehicle> vehicleList = ServiceManager.getVehiclesClient(true);
                DatabaseManager dbManager = Global.getDatabaseManager();
                // Stored vehicles are deleted before the downloaded ones are inserted, so the
                // table holds exactly the downloaded list after success.
                dbManager.deleteVehicles();
                dbManager.insertVehicles(vehicleList);

                AMPLogManager.info("Configuración -  Descarga de vehículos. Nº de vehículos: " + String.valueOf(vehicleList.size()));

                return vehicleList;
            } catch (Exception e) {
                AMPLogManager.error("Configuración -  Descarga de vehículos fallida. Error: " + e.getMessage());
            }

            return null;
        }

        /**
         * The result is not used; setVehiclesList reads the database, so a failed download still
         * shows whatever vehicles are stored.
         */
        @Override
        protected void onPostExecute(ArrayList<Vehicle> vehicles) {
            setVehiclesList();
        }
    }

    Preference.OnPreferenceClickListener mOnVehicleStateClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(NetworkManager.isNetworkAvailable(getContext())) {
                preference.setSummary(LanguageManager.getText("DownloadingVehicleStateList"));
                if(mAsyncGetVehicleStatesClientTask == null || mAsyncGetVehicleStatesClientTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mAsyncGetVehicleStatesClientTask = new AsyncGetVehicleStatesClientTask();
                    mAsyncGetVehicleStatesClientTask.execute();
                }
                else {
                    return true;
                }
            }

            if(((ListPreference)preference).getEntries().length > 0) return true;
            closeDialog();
            return false;
        }
    };

    /**
     * Same flow as the vehicle download for the vehicle states: download, delete the stored
     * states, insert the new ones, then reload the list from the database whatever the outcome.
     */
    private class AsyncGetVehicleStatesClientTask extends AsyncTask<Void, Void, ArrayList<VehicleState>> {
        @Override
        protected ArrayList<VehicleState> doInBackground(Void... voids) {
            try {
                ArrayList<VehicleState> vehicleState = ServiceManager.getVehicleStatesClient();
                DatabaseManager dbManager = Global.getDatabaseManager();
                dbManager.deleteVehicleStates();
                dbManager.insertVehicleStates(vehicleState);

                AMPLogManager.info("Configuración -  Descarga de estados vehículos. Nº de estados: " + String.valueOf(vehicleState.size()));

                return vehicleState;
            } catch (Exception e) {
                AMPLogManager.error("Configuración -  Descarga de estados de vehículos fallida. Error: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<VehicleState> vehicleStates) {
            setVehicleStatesList();
        }
    }

    Preference.OnPreferenceClickListener mOnVehicleAlarmClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(NetworkManager.isNetworkAvailable(getContext())) {
                preference.setSummary(LanguageManager.getText("DownloadingVehicleAlarmList"));
                if(mAsyncGetVehicleAlarmsClientTask == null || mAsyncGetVehicleAlarmsClientTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mAsyncGetVehicleAlarmsClientTask = new AsyncGetVehicleAlarmsClientTask();
                    mAsyncGetVehicleAlarmsClientTask.execute();
                }
                else {
                    return true;
                }
            }

            if(((ListPreference)preference).getEntries().length > 0) return true;
            closeDialog();
            return false;
        }
    };

    /**
     * Downloads the alarms for the tracked vehicle and replaces the stored alarms. Nothing is
     * downloaded when there is no tracking record or its vehicle UID is not above 0. The list is
     * reloaded from the database afterwards in every case.
     */
    private class AsyncGetVehicleAlarmsClientTask extends AsyncTask<Void, Void, ArrayList<VehicleAlarm>> {
        @Override
        protected ArrayList<VehicleAlarm> doInBackground(Void... voids) {
            try {
                // mTrackingInfoTemp is read on the worker thread; it is set by the vehicle
                // handlers on the UI thread.
                if(mTrackingInfoTemp != null && mTrackingInfoTemp.getVehicleUID() > 0) {
                    ArrayList<VehicleAlarm> vehicleAlarms = ServiceManager.getAlarmsByVehicle(mTrackingInfoTemp.getVehicleUID());
                    DatabaseManager dbManager = Global.getDatabaseManager();
                    dbManager.deleteVehicleAlarms();
                    dbManager.insertVehicleAlarms(vehicleAlarms);

                    AMPLogManager.info("Configuración -  Descarga de alarmas de vehículos. Nº de alarmas: " + String.valueOf(vehicleAlarms.size()));

                    return vehicleAlarms;
                }
            } catch (Exception e) {
                AMPLogManager.error("Configuración -  Descarga de alarmas de vehículos fallida. Error: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<VehicleAlarm> vehicleAlarms) {
            setVehicleAlarmsList();
        }
    }

    /**
     * Raises an alarm with the server. A short toast is shown before and after; the worker thread
     * builds a new alarm log from the first alarm id given, with level 1, the tracked vehicle UID
     * and, when a location is available, its coordinates and time, then sends it with
     * ServiceManager.fireAlarms. Any exception is logged and turned into false.
     */
    private class AsyncFireAlarmTask extends AsyncTask<AlarmLogList, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), LanguageManager.getText("SendingAlarm"), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(AlarmLogList... alarmLogLists) {
            try {
                AlarmLogList alarmLogList = new AlarmLogList();
                AlarmLog alarmLog = new AlarmLog();
                // Only the alarm id of the first element of the given list is copied into the new
                // log entry.
                alarmLog.setAlarm(alarmLogLists[0].get(0).getAlarm());
                alarmLog.setLevel(1);
                alarmLog.setUIDVehicle(mTrackingInfoTemp.getVehicleUID());

                // The location comes from GeoLocationHelper's location manager for this context,
                // using the argument shown.
                Location location = GeoLocationHelper.getLocationManager(getContext()).getLocation(10);
                // Without a location the coordinates and fire date are simply left unset.
                if(location != null) {
                    alarmLog.setXCoord(location.getLongitude());
                    alarmLog.setYCoord(location.getLatitude());
                    alarmLog.setFireDate(DateTime.getAMPlusDateTime(new Date(location.getTime())));
                }

                alarmLogList.add(alarmLog);
                ServiceManager.fireAlarms(alarmLogList);

                AMPLogManager.info("Configuración - Envío de log de alarmas realizado");
                return true;
            } catch (Exception e) {
                AMPLogManager.info("Configuración - Envío de log de alarmas fallido. Error: " + e.getMessage());
                return false;
            }
        }

        /**
         * Shows AlarmSent or AlarmSentError depending on the Boolean returned by doInBackground.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            String message = (result) ? LanguageManager.getText("AlarmSent"): LanguageManager.getText("AlarmSentError");
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    //region Efectos visuales
    private boolean areCredentialsStored() {
        // True when the database check on the _Login table passes. loadConfig uses it to enable
        // the direct-login switch and showAuthDialog uses it before comparing credentials.
        String query = "select * from _Login";
        return Global.getDatabaseManager().check(query);
    }

    /**
     * Removes the admin category from the screen while the field keeps the instance, so it can be
     * added back.
     */
    private void hideAdministration() {
        if(mAdminCategory != null) getPreferenceScreen().removePreference(mAdminCategory);
    }

    /**
     * Adds the admin category back, gives the export and import entries localized titles and their
     * click handlers, and shows a toast. The category must contain both "prefExportDb" and
     * "prefImportDb", since their titles are set without a null check.
     */
    private void showAdministration() {
        if(mAdminCategory != null) {
            getPreferenceScreen().addPreference(mAdminCategory);
            Preference exportPreference = mAdminCategory.findPreference("prefExportDb");
            Preference importPreference = mAdminCategory.findPreference("prefImportDb");

            exportPreference.setTitle(LanguageManager.getText("ExportTitle"));
            exportPreference.setSummary(LanguageManager.getText("ExportSummary"));

            importPreference.setTitle(LanguageManager.getText("ImportTitle"));
            importPreference.setSummary(LanguageManager.getText("ImportSummary"));

            exportPreference.setOnPreferenceClickListener(mOnExportClick);
            importPreference.setOnPreferenceClickListener(mOnImportClick);
            Toast.makeText(getActivity(), LanguageManager.getText("AdministrationEnabled"), Toast.LENGTH_SHORT).show();
        }
    }

    private void showUrlDialog(Context context) {
        final EditText editText = new EditText(context);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        String url = mConfig.getURLServices();
        // An empty URL is replaced by the scheme prefix, so the user starts from a value the text
        // watcher accepts.
        url = (TextUtils.isEmpty(url)) ? "http://": url;
        editText.setText(url);
        // Selecting at the text's length places the cursor at the end of the pre-filled URL.
        editText.setSelection(url.length());

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(LanguageManager.getText("URL"))
                .setPositiveButton(LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String strURL = editText.getText().toString();
                        // OK with the same URL, ignoring letter case, just closes the dialog.
                        if(!mConfig.getURLServices().toLowerCase().equals(strURL.toLowerCase())) {
                            showConfirmDialog(
                                    LanguageManager.getText("DeleteData"),
                                    LanguageManager.getText("ConfirmDeleteData"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface diag, int i) {
                                            // If the typed URL equals a configured URL, ignoring
                                            // case, the list shows that config's name; otherwise
                                            // the raw URL is used as both value and summary.
                                            UrlConfig urlConfig = tryGetUrlConfig(strURL);
                                            if(urlConfig != null) {
                                                // Ya existe en la configuracion
                                                mUrl.setSummary(urlConfig.getName());
                                                mUrl.setValue(urlConfig.getName());
                                            } else {
                                                mUrl.setValue(strURL);
                                                mUrl.setSummary(strURL);
                                            }

                                            mConfig.setURLSevices(strURL);
                                            Global.changeServiceUrl(strURL);

                                            AMPLogManager.info("Configuración - Cambio de url. Url: " + strURL);
                                            mDeleteDBOK.onClick(diag, i);
                                        }
                                    });
                        }
                    }
                })
                .setNegativeButton(LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel restores the list value from the stored URL, undoing any
                        // selection made in the list before this dialog opened.
                        mUrl.setValue(getInitialUrlValue());
                        dialogInterface.dismiss();
                    }
                })
                .setView(editText)
                .create();
        dialog.show();

        // The watcher is added after show, so getButton finds the OK button; the pre-filled text
        // is never checked, so OK starts enabled.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setPositiveButtonEnabled(dialog, charSequence.toString().startsWith("http://") || charSequence.toString().startsWith("https://"));
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Checks the dialog and its button for null, since getButton returns null until the dialog is
     * shown.
     */
    private void setPositiveButtonEnabled(AlertDialog dialog, boolean enabled) {
        if(dialog != null) {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    /**
     * Summary for the URL list: the name of the config whose URL matches the current one, ignoring
     * case, or the raw URL when none matches.
     */
    private String getInitialUrlSummary() {
        String url = mConfig.getURLServices();
        if(mConfig.getUrls() != null && mConfig.getUrls().size() > 0) {
            for(UrlConfig urlConfig: mConfig.getUrls()) {
                if(urlConfig.getUrl().toLowerCase().equals(url.toLowerCase())) {
                    return urlConfig.getName();
                }
            }
        }

        return url;
    }

    /**
     * Value for the URL list, matching the same way as the summary, but returning
     * CUSTOM_URL_ENTRY_VALUE when no config matches so the list marks the custom entry.
     */
    private String getInitialUrlValue() {
        String url = mConfig.getURLServices();
        if(mConfig.getUrls() != null && mConfig.getUrls().size() > 0) {
            for(UrlConfig urlConfig: mConfig.getUrls()) {
                if(urlConfig.getUrl().toLowerCase().equals(url.toLowerCase())) {
                    return urlConfig.getName();
                }
            }
        }

        return CUSTOM_URL_ENTRY_VALUE;
    }

    /**
     * Looks up a configured URL case-insensitively; null when nothing matches or there are no
     * configured URLs.
     */
    private UrlConfig tryGetUrlConfig(String url) {
        if(mConfig.getUrls() != null && mConfig.getUrls().size() > 0) {
            for(UrlConfig urlConfig: mConfig.getUrls()) {
                if(urlConfig.getUrl().toLowerCase().equals(url.toLowerCase())) {
                    return urlConfig;
                }
            }
        }

        return null;
    }

    /**
     * Visible entries for the URL list: every config name followed by the localized custom-URL
     * label. It is built alongside getUrlEntryValues, so both arrays have the same length and line
     * up by index.
     */
    private String[] getUrlEntries() {
        ArrayList<String> entries = new ArrayList<>();
        if(mConfig.getUrls() != null && mConfig.getUrls().size() > 0) {
            for(UrlConfig config: mConfig.getUrls()) {
                entries.add(config.getName());
            }
        }
        entries.add(LanguageManager.getText("CustomUrlKey"));

        String[] entriesArray = new String[entries.size()];
        entries.toArray(entriesArray);

        return entriesArray;
    }

    /**
     * Values for the URL list: the same config names, then CUSTOM_URL_ENTRY_VALUE. Example: two
     * configs give three values, with the custom value last.
     */
    private String[] getUrlEntryValues() {
        ArrayList<String> entries = new ArrayList<>();
        if(mConfig.getUrls() != null && mConfig.getUrls().size() > 0) {
            for(UrlConfig config: mConfig.getUrls()) {
                entries.add(config.getName());
            }
        }
        entries.add(CUSTOM_URL_ENTRY_VALUE);

        String[] entriesArray = new String[entries.size()];
        entries.toArray(entriesArray);

        return entriesArray;
    }

    /**
     * Removes every URL config whose name equals CUSTOM_URL_ENTRY_VALUE, so the custom value
     * appended by getUrlEntryValues cannot also refer to a configured URL.
     */
    private void checkUrls() {
        if(mConfig.getUrls() != null && mConfig.getUrls().size() > 0) {
            ArrayList<Integer> indexToRemove = new ArrayList<>();
            for(int i = 0; i < mConfig.getUrls().size(); i++) {
                if(mConfig.getUrls().get(i).getName().equals(CUSTOM_URL_ENTRY_VALUE)) {
                    indexToRemove.add(i);
                }
            }

            if(indexToRemove.size() > 0) {
                // Indexes are removed from highest to lowest so each removal leaves the earlier
                // indexes unshifted. Example: matches at 1 and 3 remove 3 first, then 1.
                for(int j = indexToRemove.size() - 1; j >= 0; j--) {
                    // intValue() makes the call use remove(int index) rather than remove(Object),
                    // which would look for an Integer element.
                    mConfig.getUrls().remove(indexToRemove.get(j).intValue());
                }
            }
        }
    }
    //endregion

    private void saveConfig() {
        // Eliminar datos de autenticacion directa si se modifica la url
        if(!mConfig.getURLServices().toLowerCase().equals(Global._Config.getURLServices().toLowerCase())) {
            PreferencesManager.putBooleanPreference(getContext(), "loginOffline", false);
        }

        // Assigns the working object itself, so from here on mConfig and Global._Config are the
        // same object and later edits to mConfig change the global configuration at once.
        Global._Config = mConfig;
        Global.saveConfig(getContext());
    }

    /**
     * Clones the global configuration into mConfig and fills every preference the layout has: URL
     * list, languages, direct login, smart download and synchro, frequency, automatic mode,
     * pending data and the send button. It then either removes the fleet category or starts the
     * three background list loads. Each block is guarded because each layout has only some of
     * these keys.
     */
    private void loadConfig() {
        mConfig = Global._Config.clone();

        // checkUrls runs first so the entries and values are built from a URL list with no
        // reserved name in it.
        if(mUrl != null) {
            checkUrls();
            mUrl.setSummary(getInitialUrlSummary());
            mUrl.setEntries(getUrlEntries());
            mUrl.setEntryValues(getUrlEntryValues());
            mUrl.setValue(getInitialUrlValue());
        }

        if(mLanguages != null) {
            mLanguages.setSummary(LanguageManager.getName());
            mLanguages.setEntries(LanguageManager.getLanguagesNames());
            mLanguages.setEntryValues(LanguageManager.getLanguagesIds());
            mLanguages.setValue(String.valueOf(LanguageManager.getId()));
        }

        // Without stored credentials direct login cannot be used, so the switch is disabled
        // instead of being set.
        if(mLoginOffline != null) {
            if(areCredentialsStored()) {
                boolean loginOffline = PreferencesManager.getBooleanPreference(getContext(), "loginOffline", false);
                mLoginOffline.setChecked(loginOffline);
            } else {
                mLoginOffline.setEnabled(false);
            }
        }

        if(mSmartDownload != null) {
            mSmartDownload.setChecked(mConfig.isSmartDownload());
        }

        if(mSmartSynchro != null) {
            AppSettingsManager appSettingsManager = AppSettingsManager.getInstance(getContext());
            // When the app settings turn smart sync off, the switch is removed from the services
            // category instead of being shown with a value.
            if(appSettingsManager.getSettings().isSmartSync()) {
                mSmartSynchro.setChecked(mConfig.isSmartSynchro());
            } else {
                PreferenceGroup servicesCategory = (PreferenceGroup) getPreferenceScreen().findPreference("prefServiciosCategory");
                if(servicesCategory != null) {
                    servicesCategory.removePreference(mSmartSynchro);
                }
            }
        }

        // Automatic mode decides both the switch state and whether the frequency field can be
        // edited.
        boolean sendType = (mConfig.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic) ? true: false;

        if(mFrequency != null) {
            mFrequency.setSummary(String.valueOf(mConfig.getSynchronization().getFrequency()));
            mFrequency.setText(String.valueOf(mConfig.getSynchronization().getFrequency()));
            mFrequency.setEnabled(sendType);
        }

        if(mSynchroType != null) {
            mSynchroType.setChecked(sendType);
            if(sendType) {
                startUpdatePendingSynchroTime();
            }
        }

        int pendingData = EntityManager.getDataPendingCount();
        if(mPendingData != null) {
            mPendingData.setSummary(String.valueOf(pendingData));
        }

        if(mSendData != null) {
            if(pendingData > 0) {
                mSendData.setEnabled(true);
            } else {
                mSendData.setEnabled(false);
            }
        }

        // Coches
        if(Global._Config.getTrackingConfig() == null
                || Global._Config.getTrackingConfig().getMode() == DevConfig.DevConfigMode.None
                || !Global._Config.isAskForVehicle()) {
            // The fleet category is removed when there is no tracking configuration, its mode is
            // None, or asking for a vehicle is off; it is disabled before removal.
            PreferenceCategory flotasCategory = (PreferenceCategory) findPreference("prefFlotasCategory");
            if(flotasCategory != null) {
                flotasCategory.setEnabled(false);
                getPreferenceScreen().removePreference(flotasCategory);
            }
        } else {
            // Each list loads from the database on the thread-pool executor, so the three loads
            // can finish in any order.
            if(mVehicles != null) {
                setVehiclesList();
            }

            if(mVehicleStates != null) {
                setVehicleStatesList();
            }

            if(mVehicleAlarms != null) {
                setVehicleAlarmsList();
            }
        }
    }

    /**
     * Hides the disenrol entry unless the "isEnroll" preference is true; the entry must have a
     * parent group to be removed from.
     */
    private void checkDisenrollVisibility(Preference mDisenrollDevice) {
        boolean isEnrolled = PreferencesManager.getBooleanPreference(getContext(), "isEnroll", false);
        if(!isEnrolled) {
            mDisenrollDevice.getParent().removePreference(mDisenrollDevice);
        }
    }

    /**
     * Stores "debugEnabled" as true, which also makes mOnIdentifierClick ignore further taps, then
     * announces the change with a local broadcast carrying "enabled" set to true, and shows a
     * toast.
     */
    private void enableDebugMode() {
        PreferencesManager.putBooleanPreference(getContext(), "debugEnabled", true);

        Intent broadcastIntent = new Intent("com.obrovio.action.SET_DEBUG_ENABLED");
        broadcastIntent.putExtra("enabled", true);
        // LocalBroadcastManager delivers only to receivers registered through it in this process.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);

        Toast.makeText(getActivity(), LanguageManager.getText("DebugModeEnabled"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers the send-data listener when the layout has either the automatic-mode switch or the
     * send button, the views it updates.
     */
    private void checkSendData() {
        if(mSynchroType != null || mSendData != null) {
            SynchroManager.addOnSendDataListener(mOnSendDataListener);
        }
    }

    /**
     * Removes the category passed in, which initPreferences gives as the help category, when the
     * privacy policy URL resource is empty; does nothing when no such category was found.
     */
    private void checkPrivacyPolicy(Preference preferenceCopyright) {
        if(preferenceCopyright == null) return;

        if(getString(R.string.privacy_policy_url).length() == 0) {
            getPreferenceScreen().removePreference(preferenceCopyright);
        }
    }

    //region Exportar e importar
    Preference.OnPreferenceClickListener mOnExportClick = new Preference.OnPreferenceClickListener() {
        // After the auth dialog accepts, exports the database on a worker thread and reports
        // success or failure with a toast posted to the UI thread. On success a single-thread
        // scheduler deletes the external database directory one minute later. An IOException is
        // logged with its message, or an empty text when it has none.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showAuthDialog(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), LanguageManager.getText("ExportingMessage"), Toast.LENGTH_SHORT).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(FilesManager.exportDatabase(getContext())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), LanguageManager.getText("ExportSuccess"), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    AMPLogManager.warn("Configuración - Exportar - Exportación OK");

                                    // shutdown lets the task already scheduled still run after its
                                    // delay, because a ScheduledThreadPoolExecutor runs delayed
                                    // tasks after shutdown by default; it only stops new tasks
                                    // from being accepted.
                                    ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
                                    executorService.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            FilesManager.deleteExternalDatabaseDir();
                                        }
                                    }, 1, TimeUnit.MINUTES);
                                    // Shutting down right after scheduling lets the pool's thread
                                    // end once the deletion has run.
                                    executorService.shutdown();
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), LanguageManager.getText("ExportFail"), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    AMPLogManager.warn("Configuración - Exportar - Exportación fallida");
                                }
                            } catch (IOException exception) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), LanguageManager.getText("ExportFail"), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                AMPLogManager.warn("Configuración - Exportar - Exportación fallida: " + ((exception.getMessage() != null) ? exception.getMessage():""));
                            }
                        }
                    }).start();
                }
            });

            return false;
        }
    };

    Preference.OnPreferenceClickListener mOnImportClick = new Preference.OnPreferenceClickListener() {
        // Same flow as export but calls FilesManager.importDatabase; nothing is scheduled
        // afterwards.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showAuthDialog(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), LanguageManager.getText("ImportingMessage"), Toast.LENGTH_SHORT).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A false result and an IOException both end in the ImportFail
                                // toast; only the log text differs.
                                if( FilesManager.importDatabase(getContext())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), LanguageManager.getText("ImportSuccess"), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    AMPLogManager.warn("Configuración - Importar - Exportación OK");
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), LanguageManager.getText("ImportFail"), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    AMPLogManager.warn("Configuración - Importar - Importación fallida");
                                }
                            } catch (IOException exception) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), LanguageManager.getText("ImportFail"), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                AMPLogManager.warn("Configuración - Importar - Importación fallida: " + ((exception.getMessage() != null) ? exception.getMessage():""));
                            }
                        }
                    }).start();
                }
            });

            return false;
        }
    };

    //endregion

    private void showAuthDialog(final Runnable callback) {
        // Asks for a user and password and runs the callback on the UI thread only when they match
        // the credentials stored in the database. The login is compared in lower case on both
        // sides and the password exactly. Without stored credentials, or on a mismatch, an
        // InvalidCredentials toast is shown.
        final View view = createAuthView();

        new AlertDialog.Builder(getActivity())
                .setPositiveButton(LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editUser = (EditText)view.findViewById(R.id.editUser);
                        EditText editPassword = (EditText)view.findViewById(R.id.editPassword);
                        // Example: "Admin" typed against a stored "admin" matches, while a
                        // password differing only in case does not.
                        final String strUser = editUser.getText().toString().toLowerCase();
                        final String strPassword = editPassword.getText().toString();

                        // The stored-login check comes first so getCredentials is only consulted
                        // when the _Login table passes the check.
                        if(areCredentialsStored()) {
                            Credentials credentials = Global.getDatabaseManager(getContext()).getCredentials();
                            if(credentials != null &&
                                    credentials.getLogin().toLowerCase().equals(strUser) &&
                                    credentials.getPassword().equals(strPassword)) {
                                callback.run();
                            } else {
                                Toast.makeText(getContext(), LanguageManager.getText("InvalidCredentials"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContext(), LanguageManager.getText("InvalidCredentials"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setView(view).show();
    }

    /**
     * Inflates the auth layout and localizes its user and password labels; showAuthDialog looks up
     * the input fields on the returned view.
     */
    private View createAuthView() {
        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.auth_dialog, (ViewGroup)getActivity().findViewById(R.id.layoutAuth));

        TextView textUser = (TextView)view.findViewById(R.id.textUser);
        TextView textPassword = (TextView)view.findViewById(R.id.textoPassword);

        textUser.setText(LanguageManager.getText("User"));
        textPassword.setText(LanguageManager.getText("Password"));

        return view;
    }

    /**
     * Posts through the activity, so it needs the fragment to be attached; getActivity must not be
     * null.
     */
    private void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Cambia la contraseña de usuario
     */
    class ChangePasswordTask extends AsyncTask<String, Integer, Exception> {
        /**
         * Progress dialog created lazily in onProgressUpdate, because the task has no
         * onPreExecute; onPostExecute dismisses it and clears the field.
         */
        ProgressDialog mDlg;

        //region Constructores

        public ChangePasswordTask() {
            super();
        }
        //endregion

        //region Eventos AsyncTask

        @Override
        protected Exception doInBackground(String... params) {
            String newPassword = params[0];
            // publishProgress with no values makes onProgressUpdate show the progress dialog on
            // the UI thread before the network call.
            this.publishProgress();
            try {
                // Only after the server accepts the change are the in-memory credentials updated
                // and stored in the database with the same login and client.
                if(ServiceManager.changePassword(newPassword)) {
                    Global._Credentials.setPassword(newPassword);
                    Global.getDatabaseManager().insertCredentials(Global._Credentials.getLogin(), Global._Credentials.getPassword(), Global._Credentials.getClient());

                    return null;
                } else {
                    return new Exception(LanguageManager.getText("OperationCouldNotBePerformed"));
                }
            } catch (Exception e) {
                // Any exception, and a false result, become the same generic error so
                // onPostExecute shows one message.
                return new Exception(LanguageManager.getText("OperationCouldNotBePerformed"));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is created only once even if progress is published more than once; its
            // message is a fixed string, not a localized text.
            if (mDlg == null) {
                mDlg = UIHelper.createProgressDialog(getActivity());
            }
            mDlg.setMessage("Cambio de contraseña...");
            mDlg.show();
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (mDlg != null) {
                mDlg.dismiss();
                mDlg = null;
            }

            //Mensaje resultado
            if (result == null) {
                UIHelper.showShortMessage(getActivity(), LanguageManager.getText("PasswordChanged"));
                AMPLogManager.info("Configuración - Cambio de contraseña satisfactorio");
            } else {
                UIHelper.showShortMessage(getActivity(), result.getMessage());
                AMPLogManager.info("Configuración - Cambio de contraseña fallido. Error: " + result.getMessage());
            }
            // The activity is finished after both success and failure, once the message is shown.
            getActivity().finish();
        }
        //endregion
    }
}
