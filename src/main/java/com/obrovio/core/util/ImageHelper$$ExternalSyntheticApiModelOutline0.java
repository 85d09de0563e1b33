/*
 * Static one-call forwarders: each method passes its arguments to a single Android platform or
 * Material Components call and returns the result. They cover typed foreground-service starts on
 * three tracking services, job content-trigger URIs, view focus, shadow and autofill calls, window
 * insets, and creating DelegateLastClassLoader and ResourcesLoader objects. No method checks the
 * SDK level, so each must only be reached on a platform that has the API it calls.
 */
package com.obrovio.core.util;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.res.loader.ResourcesLoader;
import android.net.Uri;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;

import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.tracking.TrackingService2;
import com.obrovio.core.tracking.TrackingService3;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputLayout;

import dalvik.system.DelegateLastClassLoader;

public final /* synthetic */ class ImageHelper$$ExternalSyntheticApiModelOutline0 {
    /**
     * startForeground with a foreground-service-type argument exists from API 29; the three
     * overloads differ only in the service class they accept.
     */
    public static /* synthetic */ void m(TrackingService trackingService, int id, Notification notification, int foregroundServiceType) {
        trackingService.startForeground(id, notification, foregroundServiceType);
    }

    public static /* synthetic */ void m(TrackingService2 trackingService2, int id, Notification notification, int foregroundServiceType) {
        trackingService2.startForeground(id, notification, foregroundServiceType);
    }

    public static /* synthetic */ void m(TrackingService3 trackingService3, int id, Notification notification, int foregroundServiceType) {
        trackingService3.startForeground(id, notification, foregroundServiceType);
    }

    /**
     * JobInfo.TriggerContentUri exists from API 24; flags are passed through unchanged.
     */
    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static /* synthetic */ void m$1() {
    }

    /**
     * Keyboard navigation clusters and the default focus highlight are View features from API 26.
     */
    public static /* synthetic */ void m(AppBarLayout appBarLayout, boolean enabled) {
        appBarLayout.setKeyboardNavigationCluster(enabled);
    }

    /**
     * m$1 sets the spot shadow color and the m overload below sets the ambient one; both setters
     * exist from API 28.
     */
    public static /* synthetic */ void m$1(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineSpotShadowColor(color);
    }

    public static /* synthetic */ void m(NavigationBarItemView navigationBarItemView, boolean enabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enabled);
    }

    /**
     * getRootWindowInsets exists from API 23.
     */
    public static /* synthetic */ WindowInsets m(BaseTransientBottomBar.SnackbarBaseLayout snackbarBaseLayout) {
        return snackbarBaseLayout.getRootWindowInsets();
    }

    /**
     * Autofill IDs and the autofill structure callbacks exist from API 26.
     */
    public static /* synthetic */ AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ void m(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineAmbientShadowColor(color);
    }

    public static /* synthetic */ void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    /**
     * DelegateLastClassLoader, from API 27, searches the boot classpath, then dexPath, and only
     * then parent.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static /* synthetic */ void m$2() {
    }

    /**
     * ResourcesLoader and its no-argument constructor exist from API 30.
     */
    public static /* synthetic */ ResourcesLoader m() {
        return new ResourcesLoader();
    }

    public static /* synthetic */ void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }
}
