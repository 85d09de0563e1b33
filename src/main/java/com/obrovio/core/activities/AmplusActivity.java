/*
 * Hosts the app's Cordova web view as its single screen and ties the native platform to the web
 * pages it loads. onCreate either restores saved application state or clears temporary data, loads
 * resources and the user profile, starts the web view at the login URL, and wraps it in a splash
 * layout. Page navigation is tracked in the shared Global._PagesStack, which the back key and the
 * return-to-login path both edit. Native events reach the page as JavaScript run through appView:
 * NFC tags, local broadcasts, orientation messages. Lifecycle callbacks start and stop the
 * background services, the NFC foreground dispatch and network monitoring in matching pairs.
 */
package com.obrovio.core.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.Init;
import com.obrovio.core.R;
import com.obrovio.core.WatchdogService;
import com.obrovio.core.cordova.engine.MyWebView;
import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.globals.Crashlytics;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NfcManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.sso.SSOConfiguration;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.LocaleHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;

public class AmplusActivity extends CordovaActivity {
    /**
     * Log tag used by the lifecycle callbacks; a few log calls use other literal tags instead.
     */
    final String TAG = "AmplusActivity";
    /**
     * Null on devices without NFC; setupForegroundDispatch and stopForegroundDispatch both check
     * for null before using it.
     */
    NfcAdapter mNfcAdapter;
    /**
     * Only assigned in showRestoreDialog, where it posts the dialog to the looper of the thread
     * running onCreate.
     */
    Handler m_Handler;
    /**
     * Remembers the last URL that was retried after an access-denied error, so each failing URL
     * gets only one automatic retry in onReceivedError.
     */
    private String mDeniedRetryUrl;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering this receiver in onCreate
     * delivers the current level at once and then each change after that.
     */
    private BroadcastReceiver mBatteryLevelInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the raw "level" extra without dividing by the battery scale; a missing extra
            // gives 0.
            Global.BatteryLevel = intent.getIntExtra("level", 0);
        }
    };

    /**
     * The order here matters: initApp loads resources and the profile before super.init creates
     * appView, loadUrl needs that appView, and setWebViewSettings casts its view to MyWebView, so
     * the Cordova engine must produce that type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        AMPLogManager.info("Inicio de la aplicación. Versión: " + Global.getApplicationVersionName(this));
        // A non-null bundle means the system is recreating the activity rather than the user
        // starting it fresh.
        boolean newLaunch = savedInstanceState == null;
        Global._CurrentUrl = Global.getLoginUrl();
        Global._PagesStack = new Stack<String>();
        Global._PagesStack.push(Global._CurrentUrl);

        // Restores when the activity is being recreated, or when
        // ApplicationStateManager.isFinished returns false; onDestroy calls
        // ApplicationStateManager.finish before shutting down. Only a fresh launch whose state
        // reports finished takes the cleanup branch.
        if (!newLaunch || !ApplicationStateManager.isFinished(getApplicationContext())) {
            Log.i("onCreate", "Restore");
            AMPLogManager.info("Estado - Restauración de la aplicación");
            ApplicationStateManager.restore(getApplicationContext());
        } else {
            //La aplicación se inicia de forma normal.
            //Se deben borrar los temporales creados en la carpeta de la aplicación.
            Global.deleteTemporaryDir();
            try {
                ApplicationStateManager.removeAll(getApplicationContext());
            } catch (Exception e) {
                AMPLogManager.error(Global.getStackTrace(e));
            }
        }

        // Global.ORIENTATION is the default orientation; onMessage returns to it whenever the
        // login or app list page starts loading.
        setRequestedOrientation(Global.ORIENTATION);
        Global._Context = getApplicationContext();
        // initApp runs before the web view exists; if loading resources fails, it only posts a
        // restore dialog, so the rest of onCreate still runs.
        initApp();
        super.init();
        // Clearing the cache before the first load makes the login page come from its source and
        // not from an earlier session's cache.
        appView.clearCache(true);
        super.loadUrl(Global._CurrentUrl);
        // Also records the user agent in Global.USER_AGENT and may show the old-WebView warning
        // dialog.
        setWebViewSettings((MyWebView) appView.getView());

        //Splashscreen
        setContentView(R.layout.main);
        // setContentView replaced the Cordova content with the main layout, and the web view is
        // then added as a full-size child of splashLayout, so the splash image and the page share
        // one frame until onStart removes the image.
        FrameLayout layout = (FrameLayout) findViewById(R.id.splashLayout);
        //Ocultar la barra de progreso cuando se muestra el splash de inicio de la aplicación
        ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
        View view = appView.getView();
        view.setBackgroundColor(Color.argb(0, 0, 51, 153));
        layout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        appView.getView().setBackgroundColor(0x00000000);

        //Register the battery charge level receiver
        registerReceiver(mBatteryLevelInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        //Get Default NFC Adapter reference
        mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        // Both receivers use LocalBroadcastManager, so only senders in this process can reach
        // them; onDestroy unregisters both.
        registerExecuteJsReceiver();
        registerSetDebugEnabledReceiver();

        // Starts WatchDog Service
        Intent intent = new Intent(this, WatchdogService.class);
        // The service is started on every onCreate, including recreations.
        startService(intent);

        logPermissions();
        setCrashlyticsUserId();
        // Must be paired with stopNetworkMonitoring in onDestroy, which unregisters the same
        // networkCallback instance.
        startNetworkMonitoring();

        // The token listener is installed only when SSO is supported; otherwise ServiceManager
        // keeps whatever listener it already has.
        if (SSOConfiguration.INSTANCE.isSsoSupported(getApplicationContext())) {
            ServiceManager.setTokenListener(SSOConfiguration.INSTANCE.getSsoInstance().getTokenListener(this));
        }
    }

    /**
     * Retry example: the first ERR_ACCESS_DENIED for URL X finds mDeniedRetryUrl null, stores X
     * and reloads X. A second denial for X matches, so the field is cleared and Cordova's default
     * error handling runs. Any other error also clears the field.
     */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        if (description.contains("ERR_ACCESS_DENIED") && !failingUrl.equals(mDeniedRetryUrl)) {
            mDeniedRetryUrl = failingUrl;
            loadUrl(failingUrl);
        } else {
            mDeniedRetryUrl = null;
            super.onReceivedError(errorCode, description, failingUrl);
        }

        // The warning is logged in both branches, retry or not.
        AMPLogManager.warn(String.format(Locale.getDefault(), "onReceivedError - Code: %d, Desc: %s, Url: %s", errorCode, description, failingUrl));
    }

    /**
     * Wrapping the base context here, before any resource lookup, makes strings and layouts use
     * the locale chosen through LocaleHelper.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    /**
     * Only request code 1 is handled here; every result, handled or not, still goes on to
     * super.onActivityResult so Cordova plugins get their own results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For this request, RESULT_OK closes the whole activity, CHANGE_LANGUAGE reloads with the
        // new locale, and BACK_TO_LOGIN stops background work and returns to the login page.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                finish();
            }
            else if (resultCode == Common.ResultCodes.CHANGE_LANGUAGE) {
                // From API N, recreate rebuilds the activity so attachBaseContext applies the new
                // locale. Older versions instead rerun initApp and reload the current URL in
                // place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recreate();
                } else {
                    initApp();
                    super.loadUrl(Global._CurrentUrl);
                }
            }
            else if (resultCode == Common.ResultCodes.BACK_TO_LOGIN) {
                // Synchronization, device-info sending and tracking are stopped before leaving for
                // login, matching what onMessage does when the login page starts.
                SynchroManager.stop(getApplicationContext());
                SendDeviceInfoThread.stop();
                TrackingService.stop(getApplicationContext());

                // If the page is already on login, the stack and page are left alone. Otherwise
                // the stack is reset to just the login URL, so the back key from there calls
                // finish.
                if (!appView.getUrl().equals(Global.getLoginUrl())) {
                    Global._PagesStack.clear();
                    Global._PagesStack.add(Global.getLoginUrl());
                    super.loadUrl(Global.getLoginUrl());
                }
            }
        }

        // Runs for every request and result code, after the handling above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //Indica que no permita presionar el botón
    @Override
    public void onBackPressed() {
    }

    /**
     * Teardown runs before super.onDestroy: saved state is deleted, receivers and callbacks
     * registered in onCreate are removed, background work is stopped, and globals are cleared
     * before the state is marked finished.
     */
    @Override
    public void onDestroy() {
        // Deleting the saved-state directory here means a later restore can only use state that
        // onSaveInstanceState writes again.
        FilesUtil.deleteDirectory(Path.getSavedStateDir());
        unregisterReceiver(mBatteryLevelInfo);
        unregisterExecuteJsReceiver();
        unregisterSetDebugEnabledReceiver();
        TrackingService.stop(getApplicationContext());
        discardNotification(101);
        SynchroManager.stop(getApplicationContext());
        SendDeviceInfoThread.stop();
        stopNetworkMonitoring();
        // After this, Global fields set in onCreate, such as the page stack and context, should
        // not be relied on by code that runs later.
        Global.deleteGlobals();
        ApplicationStateManager.finish(getApplicationContext());
        super.onDestroy();
        Log.e("am+", "Fin de aplicación");
        AMPLogManager.info("Estado - Finalización de la aplicación");
    }

    /**
     * Saves through ApplicationStateManager rather than the bundle; onCreate reads it back with
     * ApplicationStateManager.restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.e(TAG, "onSaveInstanceState");
        ApplicationStateManager.save(getApplicationContext());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e(TAG, "RestoreInstanceState");
        AMPLogManager.info("RestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Arrives here rather than in a new instance because setupForegroundDispatch builds its
     * PendingIntent for this class with FLAG_ACTIVITY_SINGLE_TOP.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent");

        // NDEF, tech and tag discoveries are all handled the same way: the tag data goes to the
        // page as an nfcReceived document event.
        if (intent != null && intent.getAction() != null) {
            String intentAction = intent.getAction();
            if (intentAction.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                String nfcData = NfcManager.getNfcData(intent).toString();
                // The toString result is spliced in as raw JavaScript, so it must form a valid
                // expression, such as an object literal, or the event call fails in the page.
                appView.loadUrl("javascript:cordova.fireDocumentEvent(\'nfcReceived\' ," + nfcData + ");");
            }
            else if (intentAction.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                // Handle the same as NfcAdapter.ACTION_NDEF_DISCOVERED
                String nfcData = NfcManager.getNfcData(intent).toString();
                appView.loadUrl("javascript:cordova.fireDocumentEvent(\'nfcReceived\' ," + nfcData + ");");
            }
            else if (intentAction.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                // Handle the same as NfcAdapter.ACTION_NDEF_DISCOVERED
                String nfcData = NfcManager.getNfcData(intent).toString();
                appView.loadUrl("javascript:cordova.fireDocumentEvent(\'nfcReceived\' ," + nfcData + ");");
            }
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        Log.e(TAG, "onRestart");
        super.onRestart();
    }

    /**
     * Foreground dispatch must be turned off before the activity leaves the foreground, so it is
     * disabled before super.onPause.
     */
    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        stopForegroundDispatch(mNfcAdapter);
        Global.setActivityPaused(true);
        super.onPause();
    }

    /**
     * Dispatch is turned on again on each resume, so NFC tags go to this activity only while it is
     * in the foreground.
     */
    @Override
    protected void onResume() {
        Log.e(TAG, "onResume");
        setupForegroundDispatch(mNfcAdapter);
        Global.setActivityPaused(false);
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        Log.e(TAG, "onPostResume");
        super.onPostResume();
    }

    /**
     * Five seconds after every start, the splash image is removed from the frame that also holds
     * the web view, leaving the page visible.
     */
    @Override
    protected void onStart() {
        Log.e(TAG, "onStart");
        super.onStart();
        android.os.Handler h = new android.os.Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                FrameLayout splash = (FrameLayout) findViewById(R.id.splashLayout);
                View splashImage = splash.findViewById(R.id.splashImage);
                splash.removeView(splashImage);
                System.gc();
            }
        }, TimeUnit.SECONDS.toMillis(5));
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    /**
     * Handles Cordova plugin messages: "orientation" carries an Integer orientation, and
     * "onPageStarted" carries the URL being loaded. Every message is then passed to
     * super.onMessage.
     */
    @Override
    public Object onMessage(String id, Object data) {
        if (id.equals("orientation")) {
            int orientation = ((Integer) data).intValue();
            // The orientation is set only when it differs, so a repeated message does not request
            // the same orientation again.
            if (getRequestedOrientation() != orientation) {
                setRequestedOrientation(orientation);
            }
        } else if (id.equals("onPageStarted")) {
            String url = (String) data;
            // Only the login and app list pages go back to the default orientation; other pages
            // keep whatever a plugin last set.
            if (url.equals(Global.getLoginUrl()) || url.equals(Global.getAppListUrl())) {
                if (getRequestedOrientation() != Global.ORIENTATION) {
                    setRequestedOrientation(Global.ORIENTATION);
                }
            }

            // This reset matches only the lower-cased form of the login URL. It reinitializes
            // globals and stops the same background work as the BACK_TO_LOGIN result.
            if (url.equals(Global.getLoginUrl().toLowerCase())) {
                Global.initGlobals();
                SynchroManager.stop(getApplicationContext());
                SendDeviceInfoThread.stop();
                TrackingService.stop(getApplicationContext());
            }

            AMPLogManager.info("Navegación - " + url);
        }

        return super.onMessage(id, data);
    }

    /**
     * Used by onCreate and, before API N, by the language-change result, so it must be able to run
     * again on a live activity.
     */
    private void initApp() {
        Context context = getApplicationContext();
        try {
            Init.loadResources(context);
        } catch (Exception e) {
            AMPLogManager.error(Global.getStackTraceLog("Error al inicializar la base de datos", e));
            // The dialog is posted rather than shown at once, and initApp goes on to the language
            // and profile steps even after this failure.
            showRestoreDialog();
        }
        //Verificación del idioma de la aplicación
        Global.checkLanguage(context);
        // The profile's locale is replaced with the current language code and saved back. A save
        // failure is only logged, so the in-memory profile and the stored one can differ.
        Global._Profile = FilesManager.loadProfile();
        Global._Profile.setLocale(LanguageManager.getCode());
        try {
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException e) {
            e.printStackTrace();
            AMPLogManager.trace(e.getMessage());
        }
    }

    /**
     * Configures the Cordova web view for fixed-zoom pages that may read local files, sets focus
     * and key handling, and enables remote debugging when a preference or the debuggable flag
     * allows it.
     */
    private void setWebViewSettings(MyWebView view) {
        WebSettings settings = view.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        view.requestFocus(View.FOCUS_DOWN);
        // Focus is requested on touch down and up so key events, including back, reach this view's
        // key listener. Returning false keeps the normal WebView touch handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If page script has bound the back button, the event is left to Cordova.
                // Otherwise the back key goes up one level in the page stack.
                boolean backButtonPlumbedToJs = appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK);
                if (!backButtonPlumbedToJs) {
                    // Acting only on ACTION_UP makes one press step back once; returning true
                    // stops the event from being processed again.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                        backToPreviousPage();

                        return true;
                    }
                }
                return false;
            }
        });

        // Debugging is on if the "debugEnabled" preference is true or the application info flags
        // have the 2 bit set. mSetDebugEnabledReceiver can change it later at run time.
        WebView.setWebContentsDebuggingEnabled(PreferencesManager.getBooleanPreference(getApplicationContext(), "debugEnabled", false)
                || (getApplicationInfo().flags & 2) != 0);

        // Lets page media play without a tap first.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // The major version is read from the user agent before it is published in
        // Global.USER_AGENT.
        final String userAgent = settings.getUserAgentString();
        String webViewVersion = getWebViewVersion(userAgent);
        checkWebViewVersion(webViewVersion);

        Global.USER_AGENT = userAgent;
    }

    /**
     * Example: with the stack [login, A, B] on page B, the pop leaves [login, A] and A is loaded.
     * With [login] on the login page, the pop empties the stack and the activity finishes.
     */
    private void backToPreviousPage() {
        if (!Global._PagesStack.empty()) {
            Global._PagesStack.pop();
            // Finishes when the current page is the login page or nothing is left below the popped
            // entry. Otherwise A is only peeked, so it stays on the stack as the new top.
            if (appView.getUrl().equals(Global.getLoginUrl()) || Global._PagesStack.empty()) {
                //si estamos en Login finalizamos la aplicación
                finish();
            } else {
                // checkAppUrl and the backToPreviousPage message to plugins both run before the
                // load starts.
                String url = Global._PagesStack.peek();
                Global.checkAppUrl(getApplicationContext(), url);
                appView.postMessage("backToPreviousPage", url);
                appView.loadUrl(url);
            }
        }
    }

    /**
     * Returns the digits after the last "Chrome/" in the user agent, for example "119" from
     * "Chrome/119.0.6045.163", or "0" when there is no match.
     */
    private String getWebViewVersion(String userAgent) {
        String version = "0";
        Pattern pattern = Pattern.compile("Chrome/(\\d*)");
        Matcher matcher = pattern.matcher(userAgent);

        // Each later match overwrites the earlier one, so the last occurrence wins.
        while (matcher.find()) {
            if (matcher.groupCount() == 1) {
                version = matcher.group(1);
            }
        }

        return version;
    }

    /**
     * A version of "0" is always below any positive minimum, so a user agent without a Chrome
     * token also triggers the warning.
     */
    private void checkWebViewVersion(String version) {
        int actualWebViewVersion = Integer.parseInt(version);
        int minWebViewVersion = AppSettingsManager.getInstance(getApplicationContext()).getSettings().getMinWebViewVersion();
        if (actualWebViewVersion < minWebViewVersion) {
            String title = LanguageManager.getText("WebViewVersionWarningTitle");
            String message = LanguageManager.getText("WebViewVersionWarningMessage");
            // The localized message is a format string; the app's label is inserted as its first
            // argument.
            message = String.format(message, getString(getApplicationInfo().labelRes));
            AlertDialog.Builder builder = UIHelper.createDialog(this);
            builder.setTitle(title).setMessage(message).setCancelable(true)
                    .setPositiveButton(LanguageManager.getText("Download"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the store page for the system WebView package so the user can
                            // update it. The dialog is cancelable, so dismissing it just keeps the
                            // current WebView.
                            final String googlePlayUrl = "https://play.google.com/store/apps/details?id=com.google.android.webview";
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(googlePlayUrl));
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     * onDestroy calls this with id 101.
     */
    private void discardNotification(int notificationId){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Deletes the database file if it exists and then reports the result. Either way the only
     * button is mFinishListener, so the activity closes and the database is rebuilt on a later
     * launch.
     */
    DialogInterface.OnClickListener mRestoreListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String message = LanguageManager.getText("DatabaseRestored");
            if (FilesUtil.exists(Path.getDataBasePath(getApplicationContext()))) {
                if (!FilesUtil.deleteFile(Path.getDataBasePath(getApplicationContext())))
                    message = LanguageManager.getText("No se pudo reestablecer la base de datos. Vuelva a ejecutar la aplicación.");
            }
            AlertDialog.Builder dialog1 = UIHelper.createDialog(AmplusActivity.this);
            dialog1.setTitle("").setMessage(message).setPositiveButton("Aceptar", mFinishListener);
            dialog1.create().show();
        }
    };

    /**
     * Posting to a Handler shows the dialog after the current onCreate pass instead of in the
     * middle of initApp's error handling.
     */
    private void showRestoreDialog() {
        m_Handler = new Handler();
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = UIHelper.createDialog(AmplusActivity.this);
                builder.setTitle(LanguageManager.getText("Warning")).setMessage(LanguageManager.getText("DatabaseInitError"));
                builder.setPositiveButton(LanguageManager.getText("RestoreDatabase"), mRestoreListener);
                builder.setNegativeButton(LanguageManager.getText("Exit"), mFinishListener);
                builder.create().show();
            }
        });
    }

    /**
     * Shared by the restore-result dialog and the Exit button of the restore dialog.
     */
    DialogInterface.OnClickListener mFinishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Builds a PendingIntent back to this activity and asks the adapter to deliver NDEF, tech and
     * tag discoveries to it while it is in the foreground.
     */
    private void setupForegroundDispatch(final NfcAdapter adapter) {
        if (adapter != null) {
            final Intent intent = new Intent(this, getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // From API S a PendingIntent must state its mutability; FLAG_MUTABLE lets the NFC
            // service add the tag extras to the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter filter2 = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter filter3 = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

            IntentFilter[] filters = null;

            try {
                // addDataType throws a checked exception for a bad MIME type. If it did, filters
                // would stay null and dispatch would be enabled with no filter array.
                filter.addDataType("*/*");
                filters = new IntentFilter[]{filter,filter2,filter3,};
            } catch (Exception e) {
                Log.e("TagDispatch", e.toString());
            }

            // All nine tag technologies are listed in one inner array of the tech list.
            adapter.enableForegroundDispatch(this, pendingIntent, filters, new String[][]{new String[]{IsoDep.class.getName(), NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(), NfcV.class.getName(), Ndef.class.getName(), NdefFormatable.class.getName(), MifareClassic.class.getName(), MifareUltralight.class.getName()},});
        }
    }

    private void stopForegroundDispatch(final NfcAdapter adapter) {
        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Runs on a separate thread so permission checks and log writes do not slow onCreate.
     */
    private void logPermissions() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> permissions = new ArrayList<>(Arrays.asList(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.CAMERA",
                        "android.permission.RECORD_AUDIO"
                ));

                // Permissions that exist only on newer APIs are added just where that API level is
                // present, so older devices log only the base three.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");
                    permissions.add("android.permission.ACTIVITY_RECOGNITION");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                    permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                    permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                }

                for (String permission : permissions) {
                    // Logs one line per permission with true or false for whether it is granted.
                    AMPLogManager.info(String.format("Permiso - %s - %b", permission, PermissionHelper.hasPermission(getApplicationContext(), permission)));
                }
            }
        });

        thread.start();
    }

    /**
     * Sets the Crashlytics "UserId" key as client/contract/login when saved credentials and a
     * matching user are found. Any failure is only logged as a warning, so startup is not blocked.
     */
    private void setCrashlyticsUserId() {
        try {
            DatabaseManager databaseManager = Global.getDatabaseManager(getApplicationContext());
            Credentials credentials = databaseManager.getCredentials();
            if (credentials != null) {
                UserContract user = databaseManager.getUser(credentials.getLogin());
                if (user != null) {
                    Crashlytics.setCustomKey("UserId", user.getClient() + "/" + user.getContract() + "/" + user.getLogin());
                }
            }
        } catch (Exception ex) {
            AMPLogManager.warn("Crashlytics - setCrashlyticsUserId: " + ex.getMessage());
        }
    }

    private BroadcastReceiver mExecuteJsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String js = intent.getStringExtra("javascript");
            // The "javascript" extra is prefixed and run in the page as is; a missing extra yields
            // the text "javascript:null".
            appView.loadUrl("javascript:" + js);
        }
    };

    private BroadcastReceiver mSetDebugEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Toggles remote debugging at run time; a missing "enabled" extra turns it off.
            boolean debugEnabled = intent.getBooleanExtra("enabled", false);
            WebView.setWebContentsDebuggingEnabled(debugEnabled);
        }
    };

    private void registerExecuteJsReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mExecuteJsReceiver, new IntentFilter("com.obrovio.action.EXECUTE_JS"));
    }

    private void unregisterExecuteJsReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExecuteJsReceiver);
    }

    private void registerSetDebugEnabledReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetDebugEnabledReceiver, new IntentFilter("com.obrovio.action.SET_DEBUG_ENABLED"));
    }

    private void unregisterSetDebugEnabledReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetDebugEnabledReceiver);
    }

    /**
     * The request needs internet capability on Wi-Fi or cellular transport. requestNetwork also
     * keeps such a network requested until the callback is unregistered.
     */
    private void startNetworkMonitoring() {
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        // getSystemService(Class) exists only from API M; stopNetworkMonitoring uses the same
        // check, so unregistering only happens when registering did.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
            connectivityManager.requestNetwork(networkRequest, networkCallback);
        }
    }

    private void stopNetworkMonitoring() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Called by ConnectivityManager for the network request made in startNetworkMonitoring.
     * onAvailable may restart automatic synchronization early and logs the connection type.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Configuration configuration = Global._Config;
            // Requires synchronization to be running already and the configuration to use the
            // Automatic type; any null configuration or synchronization section skips the
            // catch-up.
            if (SynchroManager.isRunning() && configuration != null && configuration.getSynchronization() != null && configuration.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic) {
                // Despite its name, this value is in milliseconds: a frequency of 15 gives 900000.
                long minutes = TimeUnit.MINUTES.toMillis(Global._Config.getSynchronization().getFrequency());
                long lastSynchroDate = SynchroManager.getLastOnlineSynchroDate();
                long dateDiff = System.currentTimeMillis() - lastSynchroDate;
                // Example: a frequency of 15 and a last online synchronization 20 minutes ago give
                // a difference of 1200000, which is above 900000, so a restart is considered.
                if (dateDiff > minutes) {
                    // Synchronization restarts only when entities have pending data; stopping
                    // first keeps it from running twice.
                    if (EntityManager.getDataPendingCount() > 0) {
                        SynchroManager.stop(getApplicationContext());
                        SynchroManager.start(getApplicationContext(), true);
                    }
                }
            }

            logConnectionInfo();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            AMPLogManager.info("Conexión - Desconectado");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        // Reads the active network through the older NetworkInfo API; with no active network,
        // nothing is logged.
        private void logConnectionInfo() {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // For mobile data, logs the subtype name, whether the phone reports
                        // roaming, and the network's extra info.
                        AMPLogManager.info(String.format(Locale.getDefault(), "Conexión - %s Roaming %s %s", activeNetwork.getSubtypeName(), telephonyManager.isNetworkRoaming() ? "SÍ" : "NO", activeNetwork.getExtraInfo()));
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        AMPLogManager.info("Conexión - WIFI");
                        break;
                    default:
                        AMPLogManager.info("Conexión - NONE");
                        break;
                }
            }
        }
    };
}
