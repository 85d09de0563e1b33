/*
 * Runs a background loop that records a device-status snapshot in the local database on each pass
 * and, when synchronization is automatic, uploads the stored snapshots. start saves the context
 * and launches the loop, and stop interrupts it, which ends the loop at the next sleep. send and
 * getDeviceInfo read the static context set by start, so start must come before them. Both also
 * rely on the config, credentials and token held in Global.
 */
package com.obrovio.core.threads;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.utils.DateTime;

import java.util.ArrayList;

public class SendDeviceInfoThread {

    static Context mContext;
    /**
     * Holds the most recently started loop; isEnabled and stop act only on this one.
     */
    static AsyncThread mSyncThread;
    static final int ONE_MINUTE_MS = 1000 * 60;
    static final int DEFAULT_SLEEP = 10 * ONE_MINUTE_MS;
    static int mActiveChannel = 1;

    private static class AsyncThread extends Thread {
        /**
         * Cleared only when the thread is interrupted. With the no-argument constructor it stays
         * false, so the loop body runs once.
         */
        boolean mEnabled = false;

        public AsyncThread() {
        }

        public AsyncThread(boolean enabled) {
            this.mEnabled = enabled;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        @Override
        public void run() {
            Log.d("SendDeviceInfoThread", "Hilo de envío de estado iniciado.");
            do {
                try {
                    Log.d("SendDeviceInfoThread", "Hilo de envío de estado.");
                    // Read on each pass so config changes apply on the next cycle. A frequency of
                    // 5 minutes gives 5 * 60000 = 300000 ms.
                    long sleep = Global._Config.getSendDeviceInfoFrequency() * (long) ONE_MINUTE_MS;
                    saveDeviceInfo();
                    if(Global._Config.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic) {
                        send();
                    }
                    // An interrupt during saving or sending leaves the interrupted flag set, so
                    // this sleep throws at once and the loop ends.
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    mEnabled = false;
                }
            } while (mEnabled);
            Log.d("SendDeviceInfoThread", "Hilo de envío de estado finalizado.");
        }
    }

    public static void start(Context context) throws Exception {
        mContext = context;
        mSyncThread = new AsyncThread(true);
        mSyncThread.start();
    }

    public static void stop() {
        if (mSyncThread != null) {
            mSyncThread.interrupt();
        }
    }

    /**
     * False before start and after the loop has ended.
     */
    public static boolean isEnabled() {
        if (mSyncThread != null) {
            return mSyncThread.isEnabled();
        }
        return false;
    }

    private static void saveDeviceInfo() {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        databaseManager.insertDeviceInfo(getDeviceInfo());
    }

    private static void send() {
        // Without network or stored credentials nothing is sent, and all rows stay queued for a
        // later pass.
        if(NetworkManager.isNetworkAvailable(mContext) && Global._Credentials != null) {
            WebServiceManager webServiceManager = Global.getWebServiceManager();
            DatabaseManager databaseManager = Global.getDatabaseManager();
            ArrayList<DeviceInfo> infoList = databaseManager.getDeviceInfoList();
            boolean result = false;
            if(infoList != null) {
                for (DeviceInfo info : infoList) {
                    result = false;
                    try {
                        // On any exception the code logs in again with the stored credentials,
                        // saves the new token in Global and retries this one row once.
                        result = webServiceManager.sendDeviceInfo(Global._Token, info);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            Global._Token = ServiceManager.doLogin(Global._Credentials);
                            if(Global._Token != null) {
                                result = webServiceManager.sendDeviceInfo(Global._Token, info);
                            } else {
                                Log.d("SendDeviceInfo", "Credenciales incorrectas");
                            }
                        } catch (Exception ex) {
                            AMPLogManager.warn(e.getLocalizedMessage());
                            ex.printStackTrace();
                        }
                    } finally {
                        // Each success deletes the last stored row. The first failure stops the
                        // loop and leaves the remaining rows for the next pass.
                        if(result) {
                            databaseManager.deleteLastDeviceInfo();
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    private static DeviceInfo getDeviceInfo() {
        double latitude = 0.0;
        double longitude = 0.0;
        // If no location is available, the snapshot is sent with latitude and longitude 0.0.
        Location loc = GeoLocationHelper.getLocationManager(mContext).getLocation(10);
        if(loc != null) {
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        }
        String deviceId = DeviceUtil.getDeviceID(mContext);
        ActivityManager.MemoryInfo memoryInfo = DeviceUtil.getMemoryInfo(mContext);
        // Used memory in bytes, computed as total minus available.
        long memory = memoryInfo.totalMem - memoryInfo.availMem;
        int filesysSizeKb = FilesUtil.getFileSystemSize();
        // The size reported by FilesUtil is divided by 1024 before storage, so 2048000 becomes
        // 2000.
        filesysSizeKb = filesysSizeKb / 1024;
        int batteryLevel = Global.BatteryLevel;
        String dateTime = DateTime.getAMPlusDateTime();
        DeviceInfo deviceInfo = new DeviceInfo(filesysSizeKb, batteryLevel, dateTime, deviceId, "", memory, longitude, latitude, 0);

        return deviceInfo;
    }
}
