package com.obrovio.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.startup.AppInitializer;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.CoreActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ApplicationDownloadManager;
import com.obrovio.core.managers.SystemTimeManager;
import com.obrovio.core.globals.Path;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: points the app at the backend stand-in through its own setting, starts it from
 * the launcher as a device would, and hands calls to the plugins Cordova registered through Cordova's JavaScript bridge,
 * as the HTML screens do.
 */
public class AppHost {
    /** tecnico of DEMO, remembered: the login most tests start with */
    public static final String LOGIN = loginFields("tecnico", "tecnico1", "DEMO", true);
    public final Application app = RuntimeEnvironment.getApplication();
    public AmplusActivity activity;
    private CordovaBridge bridge;
    private int secret;
    private String loadedUrl;
    private int nextCallbackId = 1;
    /** How far the clock moves on each time the host looks for answers (the start: as on a device, time passes while
     *  a call runs, so a frame asked for meanwhile draws and lifts its sync barrier, which holds back what plugins post
     *  to the main thread). */
    public Duration waitClock = Duration.ZERO;

    /** The login page's checkLogin argument: its fields as the page sends them. */
    public static String loginFields(String user, String password, String client, boolean remember) {
        return "[{\"components\":{\"textfield\":[{\"id\":\"txtUser\",\"value\":\"" + user + "\"},{\"id\":\"txtClient\",\"value\":\"" + client
                + "\"}],\"password\":[{\"id\":\"txtPass\",\"value\":\"" + password + "\"}],\"checkfield\":[{\"id\":\"chRemember\",\"value\":\"" + remember + "\"}]}}]";
    }

    /** The parameters WorkManager hands the worker of an enqueued work, running it on the calling thread. */
    public static WorkerParameters workerParameters(WorkInfo work) {
        return new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(), new WorkerParameters.RuntimeExtras(),
                0, 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
    }

    /** Writes the services URL into the app's private config.xml and lets the app read it again. */
    public void pointAt(String servicesUrl) throws Exception {
        newProcess();
        Global._Config.setURLSevices(servicesUrl);
        Global.saveConfig(app);
        Global.loadConfig(app);
    }

    /** Robolectric keeps the app's static singletons between tests: drop the ones bound to an earlier test's files. */
    public static void newProcess() throws Exception {
        Field database = Global.class.getDeclaredField("DBMGR");
        database.setAccessible(true);
        database.set(null, null);
        Field downloads = ApplicationDownloadManager.class.getDeclaredField("INSTANCE");
        downloads.setAccessible(true);
        downloads.set(null, null);
        for (Field mlKit : MlKitContext.class.getDeclaredFields()) { // ML Kit's context, made by the earlier app's start-up
            if (mlKit.getType() == MlKitContext.class) {
                mlKit.setAccessible(true);
                mlKit.set(null, null);
            }
        }
        ReflectionHelpers.setStaticField(SystemTimeManager.class, "INSTANCE", null);
        // and WorkManager's, which androidx.startup's provider makes again as the process starts (start)
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    }

    /** CoreActivity -> Init.run (version checks, asset copy) -> AmplusActivity with Cordova. */
    public AmplusActivity start() throws Exception {
        // as on a device, the app runs in a process named after its package, which the system lists
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getApplicationInfo().processName = app.getPackageName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        DeviceMediaStore.install(app);
        ShadowDeviceCamera.install();
        // as on a device, the process creates the manifest's content providers (ML Kit's and androidx.startup's, which
        // initialises WorkManager); Robolectric creates them only when first asked
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's shared storage
        Global.initGlobals(); // a new process: no user or token of an earlier test's start (the start's download logs in with them)
        ActivityController<CoreActivity> core = Robolectric.buildActivity(CoreActivity.class).setup();
        Intent next = waitForStartedActivity(core.get(), 30000);
        if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            grantRequestedPermissions(core.get());
            next = waitForStartedActivity(core.get(), 30000);
        }
        if (next == null || !AmplusActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new IllegalStateException("the launcher started " + next);
        }
        caseInsensitiveStorage();
        activity = Robolectric.buildActivity(AmplusActivity.class, next).setup().get();
        SystemWebViewEngine engine = (SystemWebViewEngine) appView().getEngine();
        Field f = SystemWebViewEngine.class.getDeclaredField("bridge");
        f.setAccessible(true);
        bridge = (CordovaBridge) f.get(engine);
        finishPageLoad();
        return activity;
    }

    /** A device's WebView finishes loading the page it was given (Robolectric's never does): that ends Cordova's load
     *  timeout, and the page's cordova.js asks the bridge for a new secret. */
    public void finishPageLoad() throws Exception {
        WebView webView = (WebView) appView().getView();
        if (webView.getUrl() == null || webView.getUrl().equals(loadedUrl)) return;
        loadedUrl = webView.getUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, loadedUrl, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loadedUrl);
        secret = Integer.parseInt(bridge.promptOnJsPrompt(Global.getLoginUrl(), "", "gap_init:0"));
    }

    /** The user allows what an activity asked for. */
    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Answered as the system's permission screen answers, which also ends the activity's pending request
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
                ClassParameter.from(String.class, "ACTIVITY_RESULT"));
    }

    /** The device's camera or video app: writes the picture the camera sees (ShadowDeviceCamera), or a video of three
     *  seconds, to EXTRA_OUTPUT and answers RESULT_OK. The app's provider opens the file (the video's path is the one
     *  it opened); the stream is closed by the JDK, not through ParcelFileDescriptor.close (which needs java.io opened
     *  to reflection). */
    public static Uri cameraAnswers(Activity from, Intent intent) throws Exception {
        Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (out != null) {
            ParcelFileDescriptor pfd = from.getContentResolver().acquireContentProviderClient(out).getLocalContentProvider().openFile(out, "w");
            try (FileOutputStream os = new FileOutputStream(pfd.getFileDescriptor())) {
                if (!MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())) os.write(ShadowDeviceCamera.jpeg());
                else ShadowMicrophone.record(os, ReflectionHelpers.<File>getField(Shadow.extract(pfd), "origFile").getPath(), true, 3000);
            }
        }
        shadowOf(from).receiveResult(intent, Activity.RESULT_OK, new Intent());
        return out;
    }

    public CordovaWebView appView() throws Exception {
        Field f = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        return (CordovaWebView) f.get(activity);
    }

    /** A device's shared storage answers paths in any case: a lower-case link beside Data/ (the code lower-cases URLs). */
    public static void caseInsensitiveStorage() throws Exception {
        File data = new File(Path.getDataDir());
        File lower = new File(Path.getDataDir().toLowerCase());
        if (!lower.exists()) {
            lower.getParentFile().mkdirs();
            Files.createSymbolicLink(lower.toPath(), data.toPath());
        }
    }

    public static Intent waitForStartedActivity(Activity from, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
            if (intent == null) intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(20);
        }
        return null;
    }

    /** One call as cordova.exec makes it; waits until the plugin answers (or the timeout) and returns its results. */
    public List<Result> call(String service, String action, String jsonArgs, long timeoutMs) throws Exception {
        String callbackId = service + nextCallbackId++;
        List<Result> results = new ArrayList<>();
        String encoded = bridge.promptOnJsPrompt(Global.getLoginUrl(), jsonArgs,
                "gap:" + new JSONArray().put(secret).put(service).put(action).put(callbackId));
        decode(encoded, results);
        long end = System.currentTimeMillis() + timeoutMs;
        while (results.stream().noneMatch(r -> callbackId.equals(r.callbackId)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(waitClock);
            decode(bridge.jsRetrieveJsMessages(secret, false), results);
            Thread.sleep(20);
        }
        caseInsensitiveClientDir();
        return results;
    }

    /** Likewise the client's folder, written lower-case (Global.getClientDir) and read as typed at login (Global.loadEntitiesFromDisk). */
    public static void caseInsensitiveClientDir() throws Exception {
        if (Global._Credentials == null || Global._Credentials.getClient() == null) return;
        File typed = new File(Path.getDataDir(), Global._Credentials.getClient());
        File lower = new File(Global.getClientDir());
        if (!typed.exists() && lower.exists()) {
            Files.createSymbolicLink(typed.toPath(), lower.toPath());
        }
    }

    public Result callAndGet(String service, String action, String jsonArgs) throws Exception {
        for (Result r : call(service, action, jsonArgs, 60000)) {
            if (r.callbackId != null) return r;
        }
        return null;
    }

    /** Pending messages to the page (events, scripts), decoded. */
    public List<Result> retrieve() throws Exception {
        List<Result> results = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idleFor(waitClock);
        decode(bridge.jsRetrieveJsMessages(secret, false), results);
        return results;
    }

    /** Cordova's native-to-JS queue format: "<length> <message>" repeated; a plugin result is
     *  (S|F)(keepCallback 0/1)<status> <callbackId> <encoded value>, anything else is script. */
    static void decode(String encoded, List<Result> out) {
        if (encoded == null) return;
        int i = 0;
        while (i < encoded.length()) {
            if (encoded.charAt(i) == '*') break;
            int space = encoded.indexOf(' ', i);
            int len = Integer.parseInt(encoded.substring(i, space));
            String msg = encoded.substring(space + 1, space + 1 + len);
            i = space + 1 + len;
            Result r = new Result();
            char c = msg.isEmpty() ? ' ' : msg.charAt(0);
            if ((c == 'S' || c == 'F') && msg.length() > 2 && Character.isDigit(msg.charAt(1))) {
                int s1 = msg.indexOf(' ');
                int s2 = msg.indexOf(' ', s1 + 1);
                r.success = c == 'S';
                r.keepCallback = msg.charAt(1) == '1';
                r.status = Integer.parseInt(msg.substring(2, s1));
                r.callbackId = msg.substring(s1 + 1, s2);
                r.message = value(msg.substring(s2 + 1));
            } else {
                r.message = c == 'J' ? msg.substring(1) : msg;
            }
            out.add(r);
        }
    }

    private static String value(String v) {
        if (v.isEmpty()) return "";
        switch (v.charAt(0)) {
            case 's': return v.substring(1);
            case 'n': return v.substring(1);
            case 't': return "true";
            case 'f': return "false";
            case 'N': return "null";
            default: return v;
        }
    }

    public static class Result {
        public String callbackId;
        public boolean success;
        public boolean keepCallback;
        public int status;
        public String message;

        @Override
        public String toString() {
            return callbackId == null ? "page: " + message
                    : (success ? "OK" : "ERROR") + " status=" + status + " " + message;
        }
    }
}
