package com.obrovio.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the app's real start under Robolectric against the backend stand-in, then one bridge
 * call per line of standard input ("<Service> <Action> <JSON args>"), or a device action: @open, @click <id>,
 * @type <id | n> <text> (a field of the dialog on screen, else of the top screen; n: the dialog's n-th field, 0 the first),
 * @menu <id> (a menu entry of the top screen), @dialog ok|cancel (the dialog on screen),
 * @wait (for the answer of a call still running), @back, @shot <file.png>, @push <JSON data>, @token <push token>, @tap (the newest notification),
 * @deviceid <id>, @location <lat> <lon>, @place <lat> <lon> <line | line>, @services, @allow, @deny, @longpress <lat> <lon>,
 * @item <row> (taps a row of the list or grid shown, the dialog's first), @pref <key> (taps a preference row of the settings screen shown),
 * @swipe <id> <x1> <y1> <x2> <y2> ... (a finger across a view), @seek <id> <value> (a seek bar, the dialog's first),
 * @camera <picture file> (what the device's camera sees).
 */
public class StartMain {
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result r = JUnitCore.runClasses(Run.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        private final Deque<Activity> stack = new ArrayDeque<>();
        private Intent lastStarted;
        private AppHost host;

        @Test
        public void start() throws Exception {
            // native graphics, as a device draws. Frames wait for the clock, which each line moves on (frames()): Cordova's
            // splash screen cancels every draw until the page has loaded, so a clock that moved on by itself at each frame
            // would redraw for ever before the host ends the page's load
            ShadowChoreographer.setPaused(true);
            // the native graphics learn the JNI classes they use at their first use, through a JNIEnv kept from this
            // thread (-Xcheck:jni: "Using JNIEnv in the wrong thread"): a plugin's worker that decoded first (a picked
            // picture) aborted the process at times ("Class not found: java/nio/FloatBuffer"). This thread decodes first.
            try (FileInputStream none = new FileInputStream("/dev/null")) {
                BitmapFactory.decodeFileDescriptor(none.getFD());
            }
            StubServer server = new StubServer().start();
            host = new AppHost();
            try {
                host.waitClock = Duration.ofMillis(20);
                host.pointAt(server.getUrl());
                host.start();
                stack.push(host.activity);
                frames();
                System.out.println("started: " + host.activity.getClass().getName() + " loaded " + host.appView().getUrl());
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    try {
                        if (line.startsWith("@")) device(line);
                        else {
                            String[] parts = line.split("\\s+", 3);
                            List<AppHost.Result> results = host.call(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]", 60000);
                            for (AppHost.Result res : results) System.out.println(res);
                            if (results.isEmpty()) System.out.println("no answer");
                        }
                        for (AppHost.Result res : host.retrieve()) System.out.println(res);
                        // a screen that finished itself (at once or when its work ended) goes, as on a device
                        frames();
                        if (stack.peek().isFinishing()) returnFrom(stack.peek());
                        noteStarted();
                        host.finishPageLoad();
                    } catch (Exception ex) {
                        System.out.println("error: " + ex);
                    }
                }
            } finally {
                server.stop();
            }
        }

        private void noteStarted() {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(stack.peek().getApplication()).getNextStartedActivity();
            if (intent == null) intent = shadowOf(stack.peek()).getNextStartedActivity();
            if (intent != null) {
                lastStarted = intent;
                System.out.println("the app started: " + describe(intent));
            }
        }

        private void device(String line) throws Exception {
            String[] parts = line.split("\\s+", 2);
            frames(); // what came in since the last line (a grid's rows, a screen's menu) is drawn before the user acts
            Activity top = stack.peek();
            switch (parts[0]) {
                case "@open": {
                    if (lastStarted == null) { System.out.println("nothing to open"); return; }
                    Intent intent = lastStarted;
                    lastStarted = null;
                    String action = intent.getAction();
                    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
                        Uri out = AppHost.cameraAnswers(top, intent);
                        System.out.println("the device's camera answered RESULT_OK" + (out == null ? "" : " into " + out));
                        return;
                    }
                    if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(action)) {
                        AppHost.grantRequestedPermissions(top);
                        System.out.println("the user allowed " + String.join(",", shadowOf(top).getLastRequestedPermission().requestedPermissions));
                        return;
                    }
                    if (intent.getComponent() == null) {
                        System.out.println("no app on this device for " + describe(intent));
                        return;
                    }
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity opened = Robolectric.buildActivity(cls, intent).setup().get();
                    stack.push(opened);
                    System.out.println("opened: " + describe(intent));
                    break;
                }
                case "@click": {
                    int id = top.getResources().getIdentifier(parts[1], "id", top.getPackageName());
                    View v = id == 0 ? null : top.findViewById(id);
                    if (v == null) { System.out.println("no view " + parts[1]); return; }
                    // a tap on a view that takes no clicks reaches the nearest one that does (a list row)
                    while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                    v.performClick();
                    System.out.println("clicked " + parts[1]);
                    shadowOf(Looper.getMainLooper()).idle();
                    if (top.isFinishing()) returnFrom(top);
                    break;
                }
                case "@type": {
                    String[] field = parts[1].split("\\s+", 2);
                    // a field of the newest dialog on screen (by its id name, or n: its n-th field), else of the top screen
                    Dialog d = shownDialog();
                    View v = d != null && field[0].matches("\\d+") ? editText(d.getWindow().getDecorView(), new int[]{Integer.parseInt(field[0])}) : dialogFirst(top, field[0]);
                    if (!(v instanceof TextView)) { System.out.println("no field " + field[0]); return; }
                    ((TextView) v).setText(field.length > 1 ? field[1] : "");
                    System.out.println("typed into " + field[0]);
                    break;
                }
                case "@menu": {
                    int id = top.getResources().getIdentifier(parts[1], "id", top.getPackageName());
                    // only an item the screen's toolbar shows
                    Toolbar bar = first(top.getWindow().getDecorView(), Toolbar.class);
                    MenuItem item = id == 0 || bar == null ? null : bar.getMenu().findItem(id);
                    System.out.println(item != null && item.isVisible() && shadowOf(top).clickMenuItem(id) ? "picked " + parts[1] : "no menu item " + parts[1] + " shown");
                    break;
                }
                case "@dialog": {
                    // a preference's own dialog (androidx), else the app's
                    Dialog shown = shownDialog();
                    if (shown instanceof androidx.appcompat.app.AlertDialog) {
                        ((androidx.appcompat.app.AlertDialog) shown).getButton("cancel".equals(parts[1]) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                        System.out.println("answered " + parts[1]);
                        break;
                    }
                    // the dialog on screen, or the next one a plugin thread shows (a few seconds at most)
                    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                    for (int i = 0; i < 500 && (d == null || !d.isShowing() || d instanceof ProgressDialog); i++, Thread.sleep(20)) {
                        shadowOf(Looper.getMainLooper()).idle();
                        d = ShadowAlertDialog.getLatestAlertDialog();
                    }
                    if (d == null || !d.isShowing() || d instanceof ProgressDialog) { System.out.println("no dialog"); return; }
                    d.getButton("cancel".equals(parts[1]) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                    System.out.println("answered " + parts[1] + " to " + shadowOf(d).getTitle());
                    break;
                }
                case "@wait": {
                    // as the page does, waits (a minute at most) for the answer of a call still running (a screen that finished goes)
                    for (int i = 0; i < 3000; i++) {
                        if (stack.peek().isFinishing()) returnFrom(stack.peek());
                        List<AppHost.Result> results = host.retrieve();
                        for (AppHost.Result res : results) System.out.println(res);
                        if (results.stream().anyMatch(res -> res.callbackId != null)) return;
                        Thread.sleep(20);
                    }
                    System.out.println("no answer");
                    break;
                }
                case "@back": {
                    top.onBackPressed();
                    shadowOf(Looper.getMainLooper()).idle();
                    if (top.isFinishing()) returnFrom(top);
                    else System.out.println("back pressed in " + top.getClass().getName());
                    break;
                }
                case "@shot": {
                    View root = top.getWindow().getDecorView();
                    Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(b));
                    try (FileOutputStream fos = new FileOutputStream(parts[1])) {
                        b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    System.out.println("saved " + parts[1]);
                    break;
                }
                case "@push": {
                    PushHost.deliver(top, parts[1]);
                    System.out.println("pushed; newest notification: " + PushHost.describe(PushHost.newestNotification(top)));
                    break;
                }
                case "@token": {
                    PushHost.newToken(top, parts[1]);
                    System.out.println("new push token given");
                    break;
                }
                case "@tap": {
                    System.out.println("tapped: " + PushHost.describe(PushHost.tapNewestNotification(top)));
                    break;
                }
                case "@deviceid": LocationHost.deviceId(top.getApplication(), parts[1]); System.out.println("device id " + parts[1]); break;
                case "@location": { String[] ll = parts[1].split("\\s+"); LocationHost.moveTo(top.getApplication(), Double.parseDouble(ll[0]), Double.parseDouble(ll[1])); System.out.println("the device is at " + parts[1]); break; }
                case "@place": { String[] pl = parts[1].split("\\s+", 3); LocationHost.place(Double.parseDouble(pl[0]), Double.parseDouble(pl[1]), pl[2]); System.out.println("the device's geocoder knows " + parts[1]); break; }
                case "@services": System.out.println("ran services: " + LocationHost.runStartedServices(top.getApplication()) + "; page script: " + LocationHost.pageScript(stack.peekLast())); break;
                case "@allow": case "@deny": LocationHost.answerPermissions(top, parts[0].equals("@allow")); System.out.println("the user answered " + parts[0]); break;
                case "@longpress": { String[] ll = parts[1].split("\\s+"); LocationHost.longPress(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])); System.out.println("long press at " + parts[1]); break; }
                case "@item": {
                    Dialog d = shownDialog();
                    AbsListView list = d == null ? null : first(d.getWindow().getDecorView(), AbsListView.class);
                    if (list == null) list = first(top.getWindow().getDecorView(), AbsListView.class);
                    int pos = Integer.parseInt(parts[1]);
                    RecyclerView grid = list == null ? shownGrid(top.getWindow().getDecorView()) : null;
                    if (grid != null && pos < grid.getAdapter().getItemCount()) { // a grid's row takes the tap itself
                        grid.findViewHolderForAdapterPosition(pos).itemView.performClick();
                        shadowOf(Looper.getMainLooper()).idle();
                        System.out.println("tapped row " + pos + " of " + grid.getAdapter().getItemCount());
                        break;
                    }
                    if (list == null || pos >= list.getCount()) { System.out.println("no list row " + parts[1] + " in " + top.getClass().getName() + (list == null ? "" : " (" + list.getCount() + " rows)")); return; }
                    list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
                    shadowOf(Looper.getMainLooper()).idle();
                    System.out.println("tapped row " + pos + ": " + list.getItemAtPosition(pos));
                    break;
                }
                case "@camera": ShadowDeviceCamera.sees(new File(parts[1])); System.out.println("the camera sees " + parts[1]); break;
                case "@pref": {
                    Preference p = null;
                    if (top instanceof FragmentActivity)
                        for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments())
                            if (p == null && f instanceof PreferenceFragmentCompat) p = ((PreferenceFragmentCompat) f).findPreference(parts[1]);
                    if (p == null || !p.isShown()) { System.out.println("no preference row " + parts[1] + " in " + top.getClass().getName()); return; }
                    p.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    System.out.println("tapped preference " + parts[1] + ": " + p.getTitle() + (p.getSummary() == null ? "" : " (" + p.getSummary() + ")"));
                    break;
                }
                case "@swipe": {
                    // a finger down on the first point (the view's own pixels), through the others (ten moves each), up on the last
                    String[] a = parts[1].split("\\s+");
                    int id = top.getResources().getIdentifier(a[0], "id", top.getPackageName());
                    View v = id == 0 ? null : top.findViewById(id);
                    if (v == null || a.length < 5) { System.out.println("no view " + a[0] + " or fewer than two points"); return; }
                    float[] p = new float[a.length - 1];
                    for (int i = 0; i < p.length; i++) p[i] = Float.parseFloat(a[i + 1]);
                    long t = SystemClock.uptimeMillis();
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
                    for (int i = 2; i + 1 < p.length; i += 2)
                        for (int k = 1; k <= 10; k++)
                            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, p[i - 2] + (p[i] - p[i - 2]) * k / 10, p[i - 1] + (p[i + 1] - p[i - 1]) * k / 10, 0));
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
                    System.out.println("swiped across " + a[0] + " (" + v.getWidth() + "x" + v.getHeight() + ")");
                    break;
                }
                case "@seek": {
                    String[] a = parts[1].split("\\s+");
                    View v = dialogFirst(top, a[0]);
                    if (!(v instanceof SeekBar)) { System.out.println("no seek bar " + a[0]); return; }
                    ((SeekBar) v).setProgress(Integer.parseInt(a[1]));
                    System.out.println("set " + a[0] + " to " + ((SeekBar) v).getProgress());
                    break;
                }
                default:
                    System.out.println("unknown: " + parts[0]);
            }
        }

        /** The first view of a type in a view tree. */
        private static <T extends View> T first(View v, Class<T> type) {
            if (type.isInstance(v)) return type.cast(v);
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    T t = first(((ViewGroup) v).getChildAt(i), type);
                    if (t != null) return t;
                }
            return null;
        }

        /** A device draws on its own: here a tenth of a second passes, running the frames (layouts, drawing) asked for. */
        private static void frames() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        /** The grid (RecyclerView) shown on top in a view tree: the last one drawn. */
        private static RecyclerView shownGrid(View v) {
            if (v instanceof RecyclerView && v.isShown()) return (RecyclerView) v;
            for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
                RecyclerView g = shownGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
            return null;
        }

        /** The newest dialog on screen. */
        private static Dialog shownDialog() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
            return null;
        }

        /** The view with that id name in the newest dialog on screen, else in the top screen. */
        private static View dialogFirst(Activity top, String name) {
            int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
            if (id == 0) return null;
            Dialog d = shownDialog();
            View v = d == null ? null : d.findViewById(id);
            return v != null ? v : top.findViewById(id);
        }

        /** The n-th text field (n[0], 0 the first) of a view tree. */
        private static EditText editText(View v, int[] n) {
            if (v instanceof EditText && n[0]-- == 0) return (EditText) v;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    EditText e = editText(((ViewGroup) v).getChildAt(i), n);
                    if (e != null) return e;
                }
            return null;
        }

        /** A finished activity hands its result to the one below it. */
        private void returnFrom(Activity top) {
            if (stack.size() < 2) return;
            stack.pop();
            Activity below = stack.peek();
            shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            // the result may relaunch the screen (recreate, which Robolectric posts and which wants the new window drawn at
            // once): the clock moves on a frame right after it
            new Handler(Looper.getMainLooper()).post(() -> ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay()));
            System.out.println("back to " + below.getClass().getName() + " result " + shadowOf(top).getResultCode());
        }

        private static String describe(Intent intent) {
            StringBuilder sb = new StringBuilder(String.valueOf(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()));
            Bundle extras = intent.getExtras();
            if (extras != null) for (String k : extras.keySet()) sb.append(' ').append(k).append('=').append(extras.get(k));
            return sb.toString();
        }
    }
}
