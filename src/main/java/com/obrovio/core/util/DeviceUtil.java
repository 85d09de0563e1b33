package com.obrovio.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.zip.ZipFile;

public class DeviceUtil {

    /**
     * Espacio del almacenamiento interno, en bytes.
     */
    public static class StorageInfo {
        long mTotalSize;
        long mFreeSize;

        StorageInfo(long totalSize, long freeSize) {
            mTotalSize = totalSize;
            mFreeSize = freeSize;
        }

        public long getTotalSize() {
            return mTotalSize;
        }

        public long getFreeSize() {
            return mFreeSize;
        }
    }

    /**
     * Identificador del dispositivo (ANDROID_ID): es fijo para la instalación y es también la clave
     * de la base de datos.
     */
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Nombre de la versión de Android (el de Build.VERSION_CODES, p. ej. "VANILLA_ICE_CREAM").
     */
    public static String getSystemVersionName() {
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return Build.VERSION.RELEASE;
    }

    public static StorageInfo getStorageInfo() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return new StorageInfo(stat.getTotalBytes(), stat.getAvailableBytes());
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Tamaño de la ventana de la actividad, en píxeles.
     */
    public static Rect getDisplayBounds(FragmentActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        }
        Rect bounds = new Rect();
        activity.getWindowManager().getDefaultDisplay().getRectSize(bounds);
        return bounds;
    }

    public static void hideSoftInputFromWindow(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Un APK descargado está dañado (p. ej. a medias) si no se abre como zip o le falta el manifiesto.
     */
    public static boolean isApkFileCorrupted(File file) {
        try {
            ZipFile zipFile = new ZipFile(file);
            boolean corrupted = zipFile.getEntry("AndroidManifest.xml") == null;
            zipFile.close();
            return corrupted;
        } catch (IOException e) {
            return true;
        }
    }
}
