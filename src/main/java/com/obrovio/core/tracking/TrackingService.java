package com.obrovio.core.tracking;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.Common;
import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.StatusBarNotificationManager;
import com.obrovio.core.receiver.TrackingAlarmReceiver;
import com.obrovio.core.track.NotificationActionParams;
import com.obrovio.core.track.StopTimeExceededEventParams;
import com.obrovio.core.track.TrackAction;
import com.obrovio.core.track.TrackActionType;
import com.obrovio.core.track.TrackEvent;
import com.obrovio.core.track.TrackEventType;
import com.obrovio.core.track.TrackEventsManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.PositionInfo;
import com.obrovio.data.services.sgf.PositionInfoList;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.JsonHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Location and activity callbacks arrive on the main looper, but most of the work runs on
 * short-lived worker threads that share the fields below, so those fields can be read and written
 * from several threads at once.
 */
public class TrackingService extends Service {
    private static final String TAG = "TrackingService";
    private static final int ONE_SECOND_MS = 1000;

    private final long MIN_TIME = TimeUnit.SECONDS.toMillis(5); // 5 segundos
    private final float MIN_DISTANCE = 1; // 1 metro
    /**
     * Threshold in metres: getPositionInfo marks a fix as good only when its accuracy is strictly
     * under it, and isBetterLocation treats an accuracy loss larger than it as significant.
     */
    private final int DESIRED_ACCURACY = 200; // 200 metros
    /**
     * Used three ways: as the age gap after which isBetterLocation prefers a fix outright, as the
     * zero-speed time after which getStateFromSpeed reports parked, and as the offset subtracted
     * in the parked-time alarm.
     */
    private static final long TWO_MINUTES = TimeUnit.MINUTES.toMillis(2);
    /**
     * 1 × 1000 × 60 = 60000 ms, the pause the alarm log drainer takes after a failed send before
     * it retries.
     */
    private static final int DEFAULT_SEND_ALARM_LOGS_SLEEP = 1 * ONE_SECOND_MS * 60;
    private static final int DEFAULT_SAVE_SLEEP = 1 * ONE_SECOND_MS * 60;
    /**
     * 30 × 1000 × 60 = 1800000 ms, that is 30 minutes.
     */
    private static final int DEFAULT_SEND_TRACE_SLEEP = 30 * ONE_SECOND_MS * 60;
    /**
     * Location.getSpeed reports metres per second, so 5 km/h is divided by 3.6, giving about 1.389
     * m/s.
     */
    private static final float MIN_SPEED = 5f / 3.6f; // 5 km/h
    /**
     * Batch size for alarm logs: the drainer reads, sends and deletes at most this many per round.
     */
    private static final int MAX_NUMBER_ALARM_LOGS = 5;
    /**
     * Batch size for stored positions: sendTracePosition uploads at most this many per request.
     */
    private static final int MAX_NUMBER_POSITIONS = 1000;
    /**
     * Static because the static drain runnable sets it; processAlarmsLogsQueue reads it so it does
     * not start a second drain thread while one is running.
     */
    private static boolean mAlarmLogsRunning = false;
    /**
     * Stop detection runs only when the newest fix is more than this long after the oldest fix
     * held in mLocations.
     */
    private static final long TIME_BETWEEN_POSITIONS = TimeUnit.MINUTES.toMillis(2);
    /**
     * If the path through the window is shorter than this many metres, the device is considered
     * stopped.
     */
    private static final float MIN_DISTANCE_BETWEEN_POSITIONS = 200f;

    /**
     * Created in initializeGoogleApiClients and set back to null in releaseGoogleApiClients; the
     * request and remove methods do nothing while they are null.
     */
    ActivityRecognitionClient mActivityRecognitionClient;
    FusedLocationProviderClient mLocationProviderClient;
    SendTraceThread mSendTraceThread;

    /**
     * Remembered so that restarts after a configuration change reuse the same priority;
     * startLocation overwrites both values.
     */
    private int mLocationRequestPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
    /**
     * Initial value only; startTracking replaces it with the configured trace frequency before any
     * request is made.
     */
    private long mLocationRequestInterval = TimeUnit.SECONDS.toMillis(60);
    /**
     * Used only by getStateFromSpeed, to measure the time between consecutive fixes.
     */
    private Location mPreviousLocation;

    /**
     * Allows at most one alarm and nearby-point worker at a time; see processLocation.
     */
    private ProcessLocationThread mProcessLocationThread;

    /**
     * Edge flags: an alarm is added to the batch only when its condition turns true, and the flag
     * clears once the condition is false again, so each crossing fires once.
     */
    private boolean mSpeedAlarmFired = false;
    private boolean mOutOfAreaAlarmFired = false;
    private boolean mParkedTimeExcedeedAlarmFired = false;
    private Thread mAlarmLogsQueueThread = null;
    /**
     * Milliseconds spent at zero speed, summed from fix timestamps; any positive speed or a
     * manually set vehicle state resets it.
     */
    private long mNoSpeedTimeAmount = 0;

    /**
     * Makes the first call to searchForNearbyPoints update the notification even when no point
     * changed.
     */
    private boolean mFirstTime = true;
    /**
     * Type of the most confident activity from the last activity broadcast; UNKNOWN until one
     * arrives.
     */
    private int mDetectedActivityType = DetectedActivity.UNKNOWN;
    /**
     * Set only when the activity receiver was registered successfully, so removeActivityUpdates
     * unregisters only a receiver that was registered.
     */
    private boolean mActivityUpdateBroadcastRegistered = false;
    private boolean mIsGoogleApiAvailable = false;

    /**
     * Wall-clock time at which the current stop was detected; 0 means the device is not considered
     * stopped.
     */
    private long mTimeSinceStopped = 0;
    /**
     * Window of recent fixes, oldest at the head; checkIfStopped trims it and appends to it.
     */
    private LinkedBlockingQueue<Location> mLocations = new LinkedBlockingQueue<>();
    /**
     * Reference fix for smoothing in onLocationChanged; seeded asynchronously by getLastLocation.
     */
    private Location mLastSavedLocation;

    /**
     * From Android 8.0 a background start must go through startForegroundService, which obliges
     * the service to call startForeground soon; onStartCommand does that through
     * showTrackingNotification.
     */
    public static void start(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, TrackingService.class));
        } else {
            context.startService(new Intent(context, TrackingService.class));
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
    }

    /**
     * mIsGoogleApiAvailable must already be set, because it decides between the fused-location
     * path with activity recognition and the LocationManager path.
     */
    private void startLocation(int priority, long interval) {

        AMPLogManager.info("Trackingservice - startLocation. Interval: " + interval);

        mLocationRequestPriority = priority;
        mLocationRequestInterval = interval;

        Context context = getApplicationContext();

        if (mIsGoogleApiAvailable)
        {
            // Clients are created first, because the request methods silently skip their work
            // while the clients are null.
            initializeGoogleApiClients(context);

            requestLocationUpdates(priority, interval);
            requestActivityUpdates();
        }
        else
        {
            requestLocationUpdatesNoGoogle(interval);
        }
    }

    /**
     * Uses the same flag as startLocation, so it undoes whichever path was started.
     */
    private void stopLocation() {

        if (mIsGoogleApiAvailable)
        {
            removeLocationUpdates();
            removeActivityUpdates();
            // Released only after the removals, which need the clients to identify the registered
            // callback and PendingIntent.
            releaseGoogleApiClients();
        }
        else
        {
            removeLocationUpdatesNoGoogle();
        }
    }

    /**
     * In mode None no location updates start, but alarms are still downloaded and queued alarm
     * logs drained. The interval is the trace frequency converted from seconds, for example 30
     * becomes 30000 ms. Offline mode also starts the periodic upload thread, while Online mode
     * sends each fix from onLocationChanged.
     */
    public void startTracking() {

        if (Global._Config.getTrackingConfig().getMode() != DevConfig.DevConfigMode.None) {
            long interval = TimeUnit.SECONDS.toMillis(Global._Config.getTrackingConfig().getTraceFrequency());
            startLocation(mLocationRequestPriority, interval);

            if (Global._Config.getTrackingConfig().getMode() == DevConfig.DevConfigMode.Offline)
                startSendTrace();
        }

        // Keeps downloadAlarms, which calls ServiceManager and rewrites the alarm table, off the
        // thread that runs onStartCommand.
        Thread downloadAlarmsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadAlarms();
            }
        });
        downloadAlarmsThread.start();
        // Drains alarm logs left in the database from earlier runs.
        processAlarmsLogsQueue();
    }

    /**
     * Stops the upload thread and location updates; the alarm log drainer is left to finish on its
     * own.
     */
    public void stopTracking() {
        stopSendTrace();
        stopLocation();
    }

    private void initializeGoogleApiClients(Context context) {
        mLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        mActivityRecognitionClient = ActivityRecognition.getClient(context);

    }

    private void releaseGoogleApiClients() {
        mLocationProviderClient = null;
        mActivityRecognitionClient = null;
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available; any other result code selects the
     * LocationManager path.
     */
    private boolean isGoogleApiAvailable(Context context) {
        boolean available = false;
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (code == ConnectionResult.SUCCESS)
            available = true;

        return  available;
    }

    /**
     * Asynchronous: mLastSavedLocation is set only when the task succeeds with a non-null
     * location, giving onLocationChanged a reference for the first new fix.
     */
    private void getLastLocation() {
        mLocationProviderClient.getLastLocation().addOnCompleteListener((task) -> {

            if (task.isSuccessful() && task.getResult() != null)
                mLastSavedLocation = task.getResult();
        });
    }
    /**
     * The fastest interval equals the interval, so callbacks come no more often than requested.
     * flushLocations is called before the request so that any batched locations are delivered
     * first. Callbacks run on the main looper, and a failed request is only logged.
     */
    private void requestLocationUpdates(int type, long interval) {
        if (mLocationProviderClient != null) {

            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(type)
                    .setInterval(interval)
                    .setFastestInterval(interval);

            mLocationProviderClient.flushLocations();
            mLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper())
                    .addOnSuccessListener((result) -> {
                        AMPLogManager.info("Request location updates OK");
                    })
                    .addOnFailureListener((e) -> {
                        AMPLogManager.info("Request location updates KO - " + e.getMessage());
                    });

            getLastLocation();
        }
    }

    private void removeLocationUpdates() {
        if (mLocationProviderClient != null)
            mLocationProviderClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Registers the same listener with both the network and the GPS provider when each is
     * available, so fixes from both providers arrive interleaved in onLocationChanged. minDistance
     * is 0, so only time limits the updates. When neither provider is available nothing is
     * registered and only the log lines are written.
     */
    private void requestLocationUpdatesNoGoogle(long interval)
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (GeoLocationHelper.checkIfNetworkLocationAvailable(getApplicationContext())) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, mLocationListener, Looper.getMainLooper());
            AMPLogManager.info(TAG + " - requestLocationUpdates - NETWORK_PROVIDER - OK");
        }
        else
            AMPLogManager.info(TAG + " - requestLocationUpdates - NETWORK_PROVIDER - KO");

        if (GeoLocationHelper.checkIfGpsLocationAvailable(getApplicationContext())) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, mLocationListener, Looper.getMainLooper());
            AMPLogManager.info(TAG + " - requestLocationUpdates - GPS_PROVIDER - OK");
        }
        else
            AMPLogManager.info(TAG + " - requestLocationUpdates - GPS_PROVIDER - KO");

        AMPLogManager.info(TAG + " - requestLocationUpdates");
    }

    private void removeLocationUpdatesNoGoogle()
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A single removeUpdates call removes this listener from every provider it was registered
        // with.
        locationManager.removeUpdates(mLocationListener);
    }

    /**
     * Activity updates are requested every 10 s and delivered to the PendingIntent for
     * DetectedActivitiesIntentService. The local receiver for the DETECT_ACTIVITIES action, which
     * updates mDetectedActivityType, is registered only when the request succeeds.
     */
    private void requestActivityUpdates() {
        if (mActivityRecognitionClient != null) {
            Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(TimeUnit.SECONDS.toMillis(10), getActivityDetectionPendingIntent());
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    AMPLogManager.info("Request activity updates OK");
                    LocalBroadcastManager.getInstance(TrackingService.this).registerReceiver(mActivityDetectionBroadcastReceiver,
                            new IntentFilter("com.obrovio.action.DETECT_ACTIVITIES"));
                    mActivityUpdateBroadcastRegistered = true;
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    AMPLogManager.error("Request activity updates KO - " + e.getMessage());
                    mActivityUpdateBroadcastRegistered = false;
                }
            });
        }
    }

    /**
     * The receiver is unregistered only once removal succeeds and only if it had been registered.
     */
    private void removeActivityUpdates() {
        if (mActivityRecognitionClient != null) {
            Task<Void> task = mActivityRecognitionClient.removeActivityUpdates(getActivityDetectionPendingIntent());
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    AMPLogManager.info("Remove activity updates OK");
                    if (mActivityUpdateBroadcastRegistered)
                        LocalBroadcastManager.getInstance(TrackingService.this).unregisterReceiver(mActivityDetectionBroadcastReceiver);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    AMPLogManager.error("Remove activity updates KO - " + e.getMessage());
                }
            });
        }
    }

    /**
     * Request code 0 and an identical intent make the request and the removal build matching
     * PendingIntents, which is how removeActivityUpdates finds the registration. FLAG_MUTABLE lets
     * Play services fill the results into the intent.
     */
    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);

        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Only one worker runs at a time: a finished worker is dropped, and a fix that arrives while a
     * worker is still running is skipped, not queued.
     */
    private void processLocation(Location location) {
        if (mProcessLocationThread != null && !mProcessLocationThread.isAlive())
            mProcessLocationThread = null;
        if (mProcessLocationThread == null) {
            mProcessLocationThread = new ProcessLocationThread(location);
            mProcessLocationThread.start();
        }
    }

    /**
     * Interrupting the old thread ends its loop at its next sleep, so restarts do not leave two
     * upload loops running.
     */
    private void startSendTrace() {
        if (mSendTraceThread != null)
            mSendTraceThread.interrupt();

        mSendTraceThread = new SendTraceThread();
        mSendTraceThread.start();
    }

    private void stopSendTrace() {
        if (mSendTraceThread != null) {
            mSendTraceThread.interrupt();
            mSendTraceThread = null;
        }
    }

    /**
     * Must run before the new config replaces Global._Config, because it compares the old values
     * with the new ones. A switch to Online stops the upload thread, a switch to Offline starts
     * it, and any other mode stops tracking and returns without checking the frequency. A changed
     * trace frequency restarts location updates at the new interval with the same priority.
     */
    private void checkConfigModifications(DevConfig config) {
        if (Global._Config.getTrackingConfig().getMode() != config.getMode()) {
            if (config.getMode() == DevConfig.DevConfigMode.Online) {
                stopSendTrace();
                AMPLogManager.info("DevConfigMode cambiado a " + DevConfig.DevConfigMode.Online.name());
            }
            else if(config.getMode() == DevConfig.DevConfigMode.Offline) {
                startSendTrace();
                AMPLogManager.info("DevConfigMode cambiado a " + DevConfig.DevConfigMode.Offline.name());
            }
            else {
                AMPLogManager.info("DevConfigMode cambiado a " + DevConfig.DevConfigMode.None.name());
                stopTracking();
                return;
            }
        }

        if (Global._Config.getTrackingConfig().getTraceFrequency() != config.getTraceFrequency()) {
            long interval = TimeUnit.SECONDS.toMillis(config.getTraceFrequency());
            stopLocation();
            startLocation(mLocationRequestPriority, interval);

            AMPLogManager.info("TraceFrequency cambiado a " + String.valueOf(config.getTraceFrequency()));
        }
    }

    /**
     * Tapping the notification reopens AmplusActivity with CLEAR_TOP and SINGLE_TOP, so an
     * existing instance is reused. From Android 10 the location foreground-service type is passed,
     * which is needed for location access from a foreground service.
     */
    private void showTrackingNotification() {
        Intent notificationIntent = new Intent(TrackingService.this, AmplusActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(TrackingService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Tracking")
                .setSmallIcon(R.drawable.ic_stat_notify_tracking)
                .setContentTitle(LanguageManager.getText("TrackingStatusbarTitle"))
                .setContentText(LanguageManager.getText("TrackingStatusbarMessage"))
                .setContentIntent(intent)
                .setColor(getResources().getColor(R.color.notification_tracking));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Common.NotificationIds.TRACKING, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(Common.NotificationIds.TRACKING, builder.build());
        }
    }

    /**
     * Runs on its own thread for each fix in Online mode. It returns false only when the server
     * call throws; no network, no credentials or no position all return true.
     */
    private boolean sendCurrentPosition(Location location) {
        if (NetworkManager.isNetworkAvailable(getApplicationContext())) {
            if (Global._Credentials != null) {
                // Read before the reply overwrites the global config, so the check after the save
                // can still see a change.
                int traceFrequency = Global._Config.getTrackingConfig().getTraceFrequency();

                PositionInfo position = getPositionInfo(location);

                if (position != null) {

                    DevConfig config;
                    try {
                        config = ServiceManager.setCurrentPosition(position);
                    } catch (Exception e) {
                        AMPLogManager.warn("Envío de traza de posición: " + e.getMessage());
                        Log.w(TAG, "Envío de traza de posición: " + e.getMessage());
                        return false;
                    }

                    // A null reply is treated as mode None: if the stored mode was Online or
                    // Offline, checkConfigModifications sees the switch and calls stopTracking.
                    if (config == null)
                        config = new DevConfig(-1, -1, DevConfig.DevConfigMode.None, "");

                    checkConfigModifications(config);
                    Global._Config.setTrackingConfig(config);
                    Global.saveConfig(getApplicationContext());

                    // When the frequency changed and the new mode is not None, location updates
                    // are restarted at the new interval.
                    if (traceFrequency != config.getTraceFrequency() && config.getMode() != DevConfig.DevConfigMode.None) {
                        long interval = TimeUnit.SECONDS.toMillis(config.getTraceFrequency());
                        stopLocation();
                        startLocation(mLocationRequestPriority, interval);
                    }
                }
                else {
                    AMPLogManager.warn("No ha sido posible obtener coordenadas GPS");
                    Log.w(TAG,"No ha sido posible obtener coordenadas GPS");
                }
            }
            else
                Log.w(TAG, "Faltan credenciales.");
        }
        else
        {
            Log.i(TAG, "Sin conexión.");
        }

        return true;
    }

    /**
     * Uploads stored positions in batches of at most 1000 and calls deleteLastPositionInfo with
     * the same batch size after each accepted request, then reads again until nothing is left. A
     * null reply or an exception returns false before the delete, so that batch stays stored for
     * the next cycle.
     */
    private boolean sendTracePosition() {
        if (NetworkManager.isNetworkAvailable(this)) {
            if (Global._Credentials != null)
            {
                PositionInfoList positions = null;
                DatabaseManager dbManager = Global.getDatabaseManager();

                positions = dbManager.getPositionInfoList(MAX_NUMBER_POSITIONS);
                while (positions != null && positions.size() > 0) {
                    DevConfig config;

                    try {
                        config = ServiceManager.setTracePosition(positions);
                        if (config == null)
                            return false;

                        dbManager.deleteLastPositionInfo(MAX_NUMBER_POSITIONS);

                    } catch (Exception e) {
                        AMPLogManager.warn("Envío de trazas de posición: " + e.getMessage());
                        Log.w(TAG, "Envío de trazas de posición: " + e.getMessage());
                        return false;

                    }

                    checkConfigModifications(config);
                    Global._Config.setTrackingConfig(config);
                    Global.saveConfig(getApplicationContext());

                    // If the mode changed to None, checkConfigModifications has already run
                    // stopTracking, which interrupts this upload thread, so its next sleep throws
                    // and the loop ends.
                    if (config.getMode() == DevConfig.DevConfigMode.None)
                        return false;

                    positions = dbManager.getPositionInfoList(MAX_NUMBER_POSITIONS);
                }
            }
            else
            {
                AMPLogManager.warn("Faltan credenciales.");
                Log.i(TAG, "Faltan credenciales.");
            }
        }
        else
        {
            AMPLogManager.warn("Sin conexión.");
            Log.i(TAG, "Sin conexión.");
        }

        return true;
    }

    /**
     * Called for every fix in every mode, on the worker thread started in onLocationChanged.
     */
    private void savePositionInfo(Location location) {
        DatabaseManager dbManager = Global.getDatabaseManager();

        PositionInfo position = getPositionInfo(location);

        if (position != null)
            dbManager.insertPositionInfo(position);
        else {
            AMPLogManager.warn("No ha sido posible obtener coordenadas GPS");
            Log.w(TAG,"No ha sido posible obtener coordenadas GPS");
        }
    }

    /**
     * x is longitude, y is latitude and z is altitude. positionOk needs an accuracy under 200 m,
     * so 150 m gives true and 200 m gives false. The bearing is truncated, so 359.7 becomes 359.
     * GPS time comes from the fix and device time from now. State and vehicle UID are added only
     * when tracking info exists.
     */
    private PositionInfo getPositionInfo(Location location) {
        if (location != null) {

            PositionInfo position = new PositionInfo();

            position.setIdDevice(DeviceUtil.getDeviceID(getApplicationContext()));
            position.setXCoord(location.getLongitude());
            position.setYCoord(location.getLatitude());
            position.setZCoord(location.getAltitude());
            position.setSpeed(location.getSpeed());
            position.setPositionOk(location.getAccuracy() < DESIRED_ACCURACY);
            position.setCourse((int) location.getBearing());
            position.setDatetimeGPS(DateTime.getAMPlusDateTime(new Date(location.getTime())));
            position.setDatetimeDevice(DateTime.getAMPlusDateTime());

            TrackingInfo info = Global.getDatabaseManager().getTrackingInfo();
            if (info != null) {
                // getState also updates mNoSpeedTimeAmount and mPreviousLocation; when calls for
                // the same fix run one after another, the later ones add 0 ms, because the elapsed
                // time is measured from the fix itself.
                int state = getState(location, info);
                long vehicleUID = info.getVehicleUID();
                position.setIDEstado(state);
                position.setUIDVehiculo(vehicleUID);
            }

            return position;
        }

        return null;
    }

    /**
     * Entering a point sets both change and inside, so the notification sounds; leaving a point
     * sets only change. The message lists every point now inside, each followed by ", ". For
     * example, A inside before and after and B newly entered give "A, B, " with an alert, while
     * leaving the last point cancels the notification. Null or empty points change nothing, but
     * still clear mFirstTime.
     */
    private void searchForNearbyPoints(Location location, NearbyPoint[] points) {
        boolean change = false;
        boolean inside = false;

        StringBuilder messages = new StringBuilder();

        if (points != null && points.length > 0) {
            for (NearbyPoint point : points) {
                boolean newStatus = point.checkIfIsInside(location);
                if (newStatus) {
                    if (!point.isInside()) {
                        change = true;
                        inside = true;
                    }

                    messages.append(point.getMessage());
                    messages.append(", ");
                } else {
                    if (point.isInside())
                        change = true;
                }

                point.setInside(newStatus);
            }

            if (change || mFirstTime) {
                if (messages.length() > 0)
                    showNearbyPointNotification(messages.toString(), inside);
                else
                    discardNearbyPointNotification();
            }
        }

        mFirstTime = false;
    }

    /**
     * Ongoing and not auto-cancelled, so it stays until discardNearbyPointNotification runs. The
     * fixed id replaces any earlier nearby-point notification, and the ticker and sound are added
     * only when a point was newly entered.
     */
    private void showNearbyPointNotification(String message, boolean alert) {
        String title = LanguageManager.getText("NearbyPoints");

        Intent notificationIntent = new Intent(TrackingService.this, AmplusActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(TrackingService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Tracking")
                .setSmallIcon(R.drawable.ic_stat_notify_tracking)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(intent)
                .setColor(getResources().getColor(R.color.notification_tracking));

        if (alert)
            builder.setTicker(title)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(Common.NotificationIds.NEARBY_POINT, builder.build());
    }

    private void discardNearbyPointNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(Common.NotificationIds.NEARBY_POINT);
    }

    /**
     * The activity-based state is used whenever Play services are available, and speed only
     * otherwise.
     */
    private int getState(Location location, TrackingInfo info)
    {
        if (mIsGoogleApiAvailable)
            return getStateFromActivity(info);
        else
            return getStateFromSpeed(location, info);
    }

    /**
     * Applies only in STATE_AUTO. STILL, TILTING and UNKNOWN give parked, ON_FOOT and WALKING give
     * idle, and any other type, such as IN_VEHICLE, ON_BICYCLE or RUNNING, gives moving. A
     * manually set state is returned as it is and resets the zero-speed counter.
     */
    private int getStateFromActivity(TrackingInfo info) {
        int state;

        if (info.getVehicleStateId() == VehicleState.STATE_AUTO) {
            if (mDetectedActivityType == DetectedActivity.STILL || mDetectedActivityType == DetectedActivity.TILTING || mDetectedActivityType == DetectedActivity.UNKNOWN)
                state = VehicleState.STATE_PARKED_ID;
            else if (mDetectedActivityType == DetectedActivity.ON_FOOT || mDetectedActivityType == DetectedActivity.WALKING)
                state = VehicleState.STATE_IDLE_ID;
            else
                state = VehicleState.STATE_MOVING_ID;
        }
        else {
            state = info.getVehicleStateId();
            mNoSpeedTimeAmount = 0;
        }

        return state;
    }

    /**
     * Starts as idle, so a zero-speed fix with no previous fix stays idle. Example with fixes 60 s
     * apart at speed 0: the counter reaches 60000 (idle), then 120000, which is not over two
     * minutes (idle), then 180000 (parked). Any positive speed resets the counter, and 1 m/s is
     * idle while 2 m/s is moving.
     */
    private int getStateFromSpeed(Location location, TrackingInfo info)
    {
        int state = VehicleState.STATE_IDLE_ID;

        if (info.getVehicleStateId() == VehicleState.STATE_AUTO) {
            if (location.getSpeed() == 0) {
                if (mPreviousLocation != null) {
                    long elapsedTime = location.getTime() - mPreviousLocation.getTime();
                    mNoSpeedTimeAmount += elapsedTime; // tiempo que lleva sin velocidad superior a 0

                    if (mNoSpeedTimeAmount > TWO_MINUTES) // más de 2 minutos
                        state = VehicleState.STATE_PARKED_ID;
                    else // menos de 2 minutos
                        state = VehicleState.STATE_IDLE_ID;
                }
            } else if (location.getSpeed() > 0 && location.getSpeed() <= MIN_SPEED) { // si la velocidad es mayor que 0 y hasta 5 km/h
                state = VehicleState.STATE_IDLE_ID;
                mNoSpeedTimeAmount = 0; // reseteamos el tiempo que lleva sin velocidad
            } else { // si la velocidad es mayor que 5 km/h
                state = VehicleState.STATE_MOVING_ID;
                mNoSpeedTimeAmount = 0; // reseteamos el tiempo que lleva sin velocidad
            }
        }
        else {
            state = info.getVehicleStateId();
            mNoSpeedTimeAmount = 0;
        }

        // Updated on every call, manual states included, so the next elapsed time is measured from
        // this fix.
        mPreviousLocation = location;

        return state;
    }

    /**
     * Replaces the local alarm table with the server list for the vehicle, and skips the work
     * without tracking info or with a UID of 0 or less. An exception from the fetch happens before
     * the delete, so the stored alarms stay as they were.
     */
    private void downloadAlarms() {
        try {
            AMPLogManager.info(TAG +  " - downloadAlarms");
            DatabaseManager dbManager = Global.getDatabaseManager();

            TrackingInfo info = dbManager.getTrackingInfo();

            if (info != null && info.getVehicleUID() > 0) {
                long vehicleUID = info.getVehicleUID();

                ArrayList<VehicleAlarm> vehicleAlarms = ServiceManager.getAlarmsByVehicle(vehicleUID);

                dbManager.deleteVehicleAlarms();
                dbManager.insertVehicleAlarms(vehicleAlarms);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMPLogManager.warn(TAG + " - downloadAlarms. Exception: " + e.getMessage());
        }
    }

    /**
     * Runs on ProcessLocationThread and does nothing when vehicleUID is -1. Each alarm kind keeps
     * its own edge flag, and all newly triggered alarms are sent together in one fireAlarms call.
     */
    private void checkForAlarms(Location location, long vehicleUID, int state) {
        if (location != null && vehicleUID != -1) {
            ArrayList<VehicleAlarm> alarmsDB = null;
            DatabaseManager dbManager = Global.getDatabaseManager();
            alarmsDB = dbManager.getVehicleAlarmsAuto(true);
            ArrayList<VehicleAlarm> alarmsToFire = new ArrayList<VehicleAlarm>();
            if (alarmsDB != null) {
                for (VehicleAlarm dbAlarm : alarmsDB) {
                    HashMap<String, String> params = dbAlarm.getConfigParams();

                    if (dbAlarm.getId() == 1) { // exceso de velocidad
                        try {
                            // The parsed value is compared directly with Location.getSpeed, which
                            // is in metres per second. A missing or non-numeric value throws,
                            // which clears the flag and fires nothing.
                            double allowedSpeed = Integer.parseInt(params.get("Speed"));

                            if (location.getSpeed() > allowedSpeed) {
                                if (!mSpeedAlarmFired)
                                    alarmsToFire.add(dbAlarm);

                                mSpeedAlarmFired = true;
                            } else
                                mSpeedAlarmFired = false;
                        } catch (Exception e) {
                            mSpeedAlarmFired = false;
                        }
                    } else if (dbAlarm.getId() == 2) { // fuera de zona
                        try {
                            double xCenter = Double.parseDouble(params.get("xCenter"));
                            double yCenter = Double.parseDouble(params.get("yCenter"));
                            double radio = Double.parseDouble(params.get("radio"));
                            float[] distances = new float[1];

                            // The centre is passed as latitude yCenter and longitude xCenter,
                            // matching the x-longitude, y-latitude order used in getPositionInfo.
                            // The result is in metres, so with radio 500 a distance of 650 is
                            // outside.
                            Location.distanceBetween(location.getLatitude(), location.getLongitude(), yCenter, xCenter, distances);

                            if (distances[0] > radio) {
                                if (!mOutOfAreaAlarmFired)
                                    alarmsToFire.add(dbAlarm);

                                mOutOfAreaAlarmFired = true;
                            } else
                                mOutOfAreaAlarmFired = false;
                        } catch (Exception e) {
                            mOutOfAreaAlarmFired = false;
                        }
                    } else if (dbAlarm.getId() == 3 && state == VehicleState.STATE_PARKED_ID) { // tiempo de aparcado excedido
                        try {
                            double maxTime = Double.parseDouble(params.get("MaxTime")) * ONE_SECOND_MS;

                            // MaxTime is in seconds, for example 600 becomes 600000 ms. The alarm
                            // then fires once zero speed has lasted over 720000 ms, that is 12
                            // minutes in total, or 10 minutes after the two-minute parked
                            // threshold.
                            if ((double) (mNoSpeedTimeAmount - TWO_MINUTES) > maxTime) {
                                if (!mParkedTimeExcedeedAlarmFired)
                                    alarmsToFire.add(dbAlarm);

                                mParkedTimeExcedeedAlarmFired = true; // indicamos que ya se ha lanzado la alarma
                            } else
                                mParkedTimeExcedeedAlarmFired = false;
                        } catch (Exception e) {
                            mParkedTimeExcedeedAlarmFired = false;
                        }
                    }
                }

                if (alarmsToFire.size() > 0) {
                    fireAlarms(alarmsToFire, location, vehicleUID);
                }
            }
        }
    }

    /**
     * Builds one level-1 log per alarm, with the fix position and time. With a network the logs
     * are sent directly; if sending throws, or there is no network, they are stored and the
     * drainer is started.
     */
    private void fireAlarms(ArrayList<VehicleAlarm> alarms, Location location, long vehicleUID) {
        AlarmLogList alarmLogs = new AlarmLogList();

        for (VehicleAlarm alarm : alarms) {
            AlarmLog alarmLog = new AlarmLog();
            alarmLog.setAlarm(alarm.getId());
            alarmLog.setLevel(1);
            alarmLog.setUIDVehicle(vehicleUID);
            alarmLog.setConfig(alarm.getConfig());
            if (location != null) {
                alarmLog.setXCoord(location.getLongitude());
                alarmLog.setYCoord(location.getLatitude());
                alarmLog.setFireDate(DateTime.getAMPlusDateTime(new Date(location.getTime())));
            }

            alarmLogs.add(alarmLog);
        }

        if (NetworkManager.isNetworkAvailable(getApplicationContext())) {
            try {
                // lanzamos la alarma al servidor
                ServiceManager.fireAlarms(alarmLogs);
            } catch (Exception e) {
                e.printStackTrace();
                //guardamos la alarma en la base de datos
                Global.getDatabaseManager().insertAlarmLogs(alarmLogs);
                processAlarmsLogsQueue();
            }
        } else {
            //guardamos la alarma en la base de datos
            Global.getDatabaseManager().insertAlarmLogs(alarmLogs);
            processAlarmsLogsQueue();
        }
    }

    /**
     * Both branches start the same runnable; once a thread has been created, a new one is started
     * only while the static flag shows no drain in progress.
     */
    private void processAlarmsLogsQueue() {
        if (mAlarmLogsQueueThread == null) {
            mAlarmLogsQueueThread = new Thread(mProcessAlarmLogsQueue);
            mAlarmLogsQueueThread.start();
        } else {
            if (mAlarmLogsRunning)
                return;

            mAlarmLogsQueueThread = new Thread(mProcessAlarmLogsQueue);
            mAlarmLogsQueueThread.start();
        }
    }

    /**
     * Static and shared by every instance. It reads up to 5 logs, sends them, deletes them and
     * reads again until the table is empty. After a failed send it sleeps 60 s and retries, and it
     * exits when the read returns null or the table is empty without an error. Any other
     * exception, an interrupted sleep included, also ends the loop, and the flag is cleared
     * afterwards.
     */
    static Runnable mProcessAlarmLogsQueue = new Runnable() {
        @Override
        public void run() {
            AMPLogManager.info(TAG + " - ProcessAlarmLogsQueue started");
            Log.d(TAG,"Hilo de envío de logs de alarmas.");
            int numberToGet;

            mAlarmLogsRunning = true;

            try {
                while (true) {
                    DatabaseManager dbManager = Global.getDatabaseManager();
                    AlarmLogList alarmLogs = null;
                    numberToGet = MAX_NUMBER_ALARM_LOGS;
                    alarmLogs = dbManager.getAlarmLogs(numberToGet);
                    int numberAlarms = 0;
                    if (alarmLogs != null && alarmLogs.getAlarms() != null) {
                        numberAlarms = alarmLogs.getAlarms().size();
                        boolean errorProccessing = false;
                        while (numberAlarms > 0) {
                            try {
                                ServiceManager.fireAlarms(alarmLogs);
                                dbManager.deleteLastAlarmLogs(numberToGet);
                                alarmLogs = dbManager.getAlarmLogs(numberToGet);
                                numberAlarms = alarmLogs.getAlarms().size();
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorProccessing = true;
                                break;
                            }
                        }

                        // Without an error the inner loop ends only when no logs remain, so the
                        // thread exits; after an error it waits and tries again.
                        if (alarmLogs.getAlarms().size() == 0 && !errorProccessing)
                            break;

                        Thread.sleep(DEFAULT_SEND_ALARM_LOGS_SLEEP);
                    } else
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mAlarmLogsRunning = false;
            AMPLogManager.info(TAG + " - ProcessAlarmLogsQueue finished");
            Log.d(TAG,"Hilo de envío de logs de alarmas finalizado.");
        }
    };

    /**
     * Uploads at once, then sleeps for the send frequency converted from seconds, for example 300
     * becomes 300000 ms. The frequency is read again on each pass, so configuration changes take
     * effect. A value of 0 or less ends the loop with a warning, and an interrupt during sleep
     * reaches the outer catch and ends the thread.
     */
    class SendTraceThread extends Thread
    {
        @Override
        public void run() {
            AMPLogManager.info("TrackingService - SendTraceThread started");
            Log.d(TAG,"Hilo de envío de trazas iniciado.");
            long sleep;

            try {
                sleep = Global._Config.getTrackingConfig().getSentFrequency() * (long) ONE_SECOND_MS;

                while (sleep > 0) {
                    try {
                        // A RuntimeException from one upload is logged and the loop goes on to the
                        // next pass.
                        sendTracePosition();
                    } catch (RuntimeException e) {
                        AMPLogManager.warn("Envío de trazas de posición: " + e.getMessage());
                        Log.w(TAG, "Envío de trazas de posición: " + e.getMessage());
                    }
                    sleep = Global._Config.getTrackingConfig().getSentFrequency() * (long) ONE_SECOND_MS;
                    Thread.sleep(sleep);
                }

                AMPLogManager.warn(String.format(Locale.getDefault(),"Frecuencia de envío incorrecta (%d). La frecuencia tiene que ser mayor que 0", sleep));
                Log.w(TAG,String.format("Frecuencia de envío incorrecta (%d). La frecuencia tiene que ser mayor que 0", sleep));
            } catch (Exception e) {
                // si ha tirado la excepción es porque ha llegado una interrupción lanzada desde
                // el método stopSendTrace()
            }
            AMPLogManager.info("TrackingService - SendTraceThread finished");
            Log.d(TAG,"Hilo de envío de trazas finalizado.");
        }
    }

    /**
     * Returns whether location should replace currentBestLocation. A fix newer by more than two
     * minutes wins and one older by more than two minutes loses. Otherwise, with the accuracy
     * delta truncated to int, a more accurate fix wins, for example 20 m against 50 m. A newer fix
     * 10 m worse still wins when it comes from the same provider, but not from another provider. A
     * fix 250 m worse does not win.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        boolean isSignificantlyNewer = location.getTime() - currentBestLocation.getTime() > TWO_MINUTES;
        boolean isSignificantlyOlder = location.getTime() - currentBestLocation.getTime() < -TWO_MINUTES;
        boolean isNewer = location.getTime() - currentBestLocation.getTime() > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > DESIRED_ACCURACY;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Null-safe: two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * For a Notification action, a notice is shown when the action asks for it in the foreground
     * or when the activity is paused. For a Listener action, the event is serialised to JSON and
     * fired as a Cordova document event named after the new availability.
     */
    private void dispatchLocationAvailableEvent(List<TrackEvent> events, boolean available) {
        if (events.size() > 0) {
            for (TrackEvent event : events) {
                if (event.getActions() != null && event.getActions().length > 0) {
                    for (TrackAction action : event.getActions()) {
                        if (action.getCode().equals(TrackActionType.Notification.getCode())) {
                            NotificationActionParams params;
                            params = action.getParams(NotificationActionParams.class);
                            if (params.getInForeground() || Global.isActivityPaused())
                                StatusBarNotificationManager.showNoticeNotification(getApplicationContext(), params.getTitle(), params.getMessage(), 750);
                        } else if (action.getCode().equals(TrackActionType.Listener.getCode())) {
                            String eventName = available ? "locationStateEnabled" : "locationStateDisabled";
                            String eventJson = JsonHelper.toJson(event);
                            Global.executeJs(getApplicationContext(), "cordova.fireDocumentEvent('" + eventName + "', {event:" + eventJson + "})");
                        }
                    }
                }
            }
        }
    }

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the last location of a batched result is processed; earlier ones in the same
            // result are not used.
            onLocationChanged(locationResult.getLastLocation());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // Each change in availability is dispatched to the events registered for
            // LocationStateEnabled or LocationStateDisabled.
            boolean available = locationAvailability.isLocationAvailable();
            TrackEventType eventType = available ? TrackEventType.LocationStateEnabled : TrackEventType.LocationStateDisabled;
            List<TrackEvent> events = TrackEventsManager.INSTANCE.getEvents(eventType, false);
            dispatchLocationAvailableEvent(events, available);

            AMPLogManager.info(String.format("%s - onLocationAvailability - %s", TAG, locationAvailability.isLocationAvailable()));
        }
    };

    /**
     * Used only on the path without Play services; apart from onLocationChanged, its callbacks
     * only log.
     */
    private LocationListener mLocationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location) {
            TrackingService.this.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            AMPLogManager.info(String.format(Locale.ENGLISH,"%s - onStatusChanged - provider: %s - status: %d", TAG, provider, status));
        }

        @Override
        public void onProviderEnabled(String provider) {
            AMPLogManager.info(String.format(Locale.ENGLISH,"%s - onProviderEnabled - provider: %s", TAG, provider));
        }

        @Override
        public void onProviderDisabled(String provider) {
            AMPLogManager.info(String.format(Locale.ENGLISH,"%s - onProviderDisabled - provider: %s", TAG, provider));
        }
    };

    /**
     * Entry point for every fix, called on the main looper. When the device looks stationary and
     * the saved fix is better, the new fix takes the saved coordinates, while its time, speed and
     * accuracy stay its own. It then becomes the saved fix and three background threads handle
     * storage and processing, the Online send, and stop detection.
     */
    public void onLocationChanged(Location location)
    {
        if (location != null) {
           if (mLastSavedLocation != null)
           {
               boolean movement = false;

               if (mIsGoogleApiAvailable)
               {
                   // STILL and TILTING count as stationary at any speed, UNKNOWN only at zero
                   // speed, and any other activity never does.
                   if (mDetectedActivityType == DetectedActivity.STILL || mDetectedActivityType == DetectedActivity.TILTING || (mDetectedActivityType == DetectedActivity.UNKNOWN && location.getSpeed() == 0))
                       movement = true;
               }
               else
               {
                   if (location.getSpeed() == 0)
                       movement = true;
               }

               // sin movimiento: se conserva la posición anterior si era mejor
               if (movement && isBetterLocation(mLastSavedLocation, location))
               {
                   location.setLatitude(mLastSavedLocation.getLatitude());
                   location.setLongitude(mLastSavedLocation.getLongitude());
               }
           }

           // After a copy, the saved fix holds the old coordinates with the new fix's time and
           // accuracy, and later comparisons use those values.
           mLastSavedLocation = location;

            // Saving comes before processLocation in one thread, so the position is stored before
            // the alarm and nearby-point checks start.
            Thread thread = new Thread(() -> {
                savePositionInfo(location);
                processLocation(location);
            });
            thread.start();

            // Only Online mode sends each fix directly; Offline mode leaves stored positions to
            // SendTraceThread.
            if (Global._Config.getTrackingConfig().getMode() == DevConfig.DevConfigMode.Online) {
                Thread sendCurrentPositionThread = new Thread(() -> sendCurrentPosition(location));
                sendCurrentPositionThread.start();
            }

            // Stop-time events are checked on every fix while stopped; checkIfStopped is
            // synchronized, so these threads update the window one at a time.
            Thread checkIfStoppedThread = new Thread(() -> {
                checkIfStopped(location);
                if (mTimeSinceStopped > 0)
                    processStopTimeExceededEvents();
            });

            checkIfStoppedThread.start();

        }
    }

    /**
     * The check runs only when the new fix is more than two minutes after the oldest one in the
     * window. The path from the oldest fix through the new one is then measured. Under 200 m marks
     * a stop at the current wall-clock time, but only when not stopped already. Otherwise a
     * running stop is released, its events fire, and the stop time returns to 0.
     */
    private synchronized void checkIfStopped(Location newLocation) {
        if (mLocations.size() > 0) {
            Location firstLocation = mLocations.peek();
            if (firstLocation != null) {
                long diffTime = newLocation.getTime() - firstLocation.getTime();

                if (diffTime > TIME_BETWEEN_POSITIONS) {

                    float totalDistance = getTotalDistance(mLocations, newLocation);

                    if (totalDistance < MIN_DISTANCE_BETWEEN_POSITIONS) {
                        if (mTimeSinceStopped == 0) {
                            mTimeSinceStopped = System.currentTimeMillis();
                            AMPLogManager.info("Tracking - Stopped - " + String.valueOf(newLocation.getLatitude()).replace(",", ".") + ", " + String.valueOf(newLocation.getLongitude()).replace(",", "."));
                            Log.d("STOPPED", "Tracking - Stopped - " + String.valueOf(newLocation.getLatitude()).replace(",", ".") + ", " + String.valueOf(newLocation.getLongitude()).replace(",", "."));
                        }
                    } else {
                        if (mTimeSinceStopped > 0) {
                            AMPLogManager.info("Tracking - Moving - " + String.valueOf(newLocation.getLatitude()).replace(",", ".") + ", " + String.valueOf(newLocation.getLongitude()).replace(",", "."));
                            Log.d("MOVING", "Tracking - Moving - " + String.valueOf(newLocation.getLatitude()).replace(",", ".") + ", " + String.valueOf(newLocation.getLongitude()).replace(",", "."));
                            processStopTimeReleasedEvents();
                        }

                        mTimeSinceStopped = 0;
                    }


                    // Always removes at least one fix, and keeps removing while the last removed
                    // fix was over two minutes old. With times 0, 60, 120 and 180 s and a new fix
                    // at 190 s, it removes 0, 60 and 120, leaving 180 before 190 is appended.
                    do {
                        firstLocation = mLocations.poll();
                        if (firstLocation != null)
                            diffTime = newLocation.getTime() - firstLocation.getTime();
                    } while (mLocations.size() > 0 && diffTime > TIME_BETWEEN_POSITIONS);
                }
            }
        }

        // Appended after trimming, so the window stays ordered from oldest to newest.
        mLocations.add(newLocation);
    }

    /**
     * Sums the distances in metres between consecutive points, in the collection's iteration order
     * (oldest first for the queue), then through the extra locations. A single point in total
     * gives 0.
     */
    private float getTotalDistance(Collection<Location> locations, Location... newLocations) {
        float distance = 0;
        Location previuosLocation = null;

        for (Location l : locations) {
            if (previuosLocation != null)
                distance += l.distanceTo(previuosLocation);

            previuosLocation = l;
        }

        for (Location nl : newLocations) {
            if (previuosLocation != null)
                distance += nl.distanceTo(previuosLocation);
            previuosLocation = nl;
        }

        return distance;
    }

    /**
     * Called on every fix while stopped. Each event's deadline is its configured time in seconds
     * after the later of the stop time and its start parameter. For example, with a stop at T,
     * time 300 and an earlier start, it fires at the first fix after T+300 s. Because it is
     * checked only when fixes arrive, firing waits for the first fix past the deadline.
     */
    private void processStopTimeExceededEvents() {
        List<TrackEvent> events = TrackEventsManager.INSTANCE.getEvents(TrackEventType.StopTimeExceeded, false);

        if (events.size() > 0) {
            for (TrackEvent event : events) {
                long maxStopTime;

                StopTimeExceededEventParams params = event.getParams(StopTimeExceededEventParams.class);

                if (params.getStart() > mTimeSinceStopped)
                    maxStopTime = TimeUnit.SECONDS.toMillis(params.getTime()) + params.getStart();
                else
                    maxStopTime = TimeUnit.SECONDS.toMillis(params.getTime()) + mTimeSinceStopped;

                Log.d("TIMESINCESTOPPED", new Date(mTimeSinceStopped).toString());
                Log.d("START", new Date(params.getStart()).toString());
                Log.d("MAXTIMESTOPPED", new Date(maxStopTime).toString());
                Log.d("NOW", new Date(System.currentTimeMillis()).toString());

                if (System.currentTimeMillis() > maxStopTime) {
                    Log.d("TRACKEVENT", "");

                    if (event.getActions() != null && event.getActions().length > 0) {
                        for (TrackAction action : event.getActions()) {
                            if (action.getCode().equals(TrackActionType.Notification.getCode())) {
                                NotificationActionParams eventParams;
                                eventParams = action.getParams(NotificationActionParams.class);
                                
                                if (eventParams.getInForeground() || Global.isActivityPaused())
                                    StatusBarNotificationManager.showNoticeNotification(getApplicationContext(), eventParams.getTitle(), eventParams.getMessage());
                            } else if (action.getCode().equals(TrackActionType.Listener.getCode())) {

                                String eventJson = JsonHelper.toJson(event);
                                String command = "cordova.fireDocumentEvent('stopTimeExceeded', {event:" + eventJson + "})";
                                Global.executeJs(getApplicationContext(), command);
                            }
                        }
                    }

                    // Stores the firing time in the event's start parameter.
                    event.addOrReplaceParam("start", System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Called only on the change from stopped to moving, before checkIfStopped resets the stop
     * time. Actions are dispatched as in processStopTimeExceededEvents.
     */
    private void processStopTimeReleasedEvents() {
        List<TrackEvent> events = TrackEventsManager.INSTANCE.getEvents(TrackEventType.StopTimeReleased, false);

        if (events.size() > 0) {
            for (TrackEvent event : events) {
                Log.d("TRACKEVENT", "");
                if (event.getActions() != null && event.getActions().length > 0) {

                    for (TrackAction action : event.getActions()) {
                        if (action.getCode().equals(TrackActionType.Notification.getCode())) {
                            NotificationActionParams eventParams;
                            eventParams = action.getParams(NotificationActionParams.class);
                            if (eventParams.getInForeground() || Global.isActivityPaused())
                                StatusBarNotificationManager.showNoticeNotification(getApplicationContext(), eventParams.getTitle(), eventParams.getMessage());
                        } else if (action.getCode().equals(TrackActionType.Listener.getCode())) {

                            String eventJson = JsonHelper.toJson(event);
                            String command = "cordova.fireDocumentEvent('stopTimeReleased', {event:" + eventJson + "})";
                            Global.executeJs(getApplicationContext(), command);

                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStartCommand for the TRACKING action. Only the presence of the
     * watchingNearbyPoints extra matters, not its value: the nearby points are saved and their
     * notification is cancelled.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                if (intent.getExtras().containsKey("watchingNearbyPoints")) {
                    ApplicationStateManager.saveNearbyPoints(getApplicationContext());
                    discardNearbyPointNotification();
                }
            }
        }
    };

    /**
     * Keeps the activity with the highest confidence. The comparison is strict, so ties keep the
     * earlier entry, and if all confidences are 0 the first entry is used. For example, STILL 40,
     * IN_VEHICLE 55 and ON_FOOT 55 give IN_VEHICLE.
     */
    BroadcastReceiver mActivityDetectionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<DetectedActivity> detectedActivities = intent.getParcelableArrayListExtra("activities");
            int max = detectedActivities.size();
            int maxConfidence = 0;
            int newDetectedActivityType;
            int activityIndex = 0;

            if (max > 0) {
                // se queda con la actividad de mayor confianza
                for (int i = 0; i < max; i++) {
                    if (detectedActivities.get(i).getConfidence() > maxConfidence) {
                        maxConfidence = detectedActivities.get(i).getConfidence();
                        activityIndex = i;
                    }
                }

                newDetectedActivityType = detectedActivities.get(activityIndex).getType();

                if (mDetectedActivityType != newDetectedActivityType)
                {
                    mDetectedActivityType = newDetectedActivityType;
                }

            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Runs on every start request. Credentials and nearby points are loaded only when they are not
     * already in memory. startForeground is called before any tracking work, and Google
     * availability is decided before startTracking reads it. START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        AMPLogManager.info("TrackingService - onStartCommand");
        if (Global._Credentials == null)
            Global._Credentials = Global.getDatabaseManager().getCredentials();
        if (Global._NearbyPoints == null)
            ApplicationStateManager.loadNearbyPoints(getApplicationContext());

        showTrackingNotification();

        AMPLogManager.info("TrackingService - startTracking");
        mIsGoogleApiAvailable = isGoogleApiAvailable(getApplicationContext());
        AMPLogManager.info("TrackingService - Google Play Services availability: " + String.valueOf(mIsGoogleApiAvailable));

        startTracking();
        registerReceiver(mReceiver, new IntentFilter("com.obrovio.action.TRACKING"));
        Log.d(TAG, "onStartCommand");

        return Service.START_STICKY;
    }

    /**
     * Removes the foreground notification, stops location updates and the upload thread, and
     * cancels the nearby-point notification. unregisterReceiver throws when the receiver is not
     * registered, and in that case an alarm to TrackingAlarmReceiver is set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        AMPLogManager.info("TrackingService - onDestroy");

        stopForeground(true);

        stopTracking();
        discardNearbyPointNotification();

        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            setTrackingAlarm(getApplicationContext());
            AMPLogManager.warn(TAG + " - " + e.getMessage());
            Log.d(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * A one-shot wake-up alarm at the current elapsed realtime, so it is due at once. The flags
     * are mutable from Android 12, immutable from Android 6, and update-only before that, since
     * FLAG_IMMUTABLE exists only from Android 6. Request code 0 with FLAG_UPDATE_CURRENT updates
     * any pending intent that matches.
     */
    private void setTrackingAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, TrackingAlarmReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
    }

    /**
     * Started-only service: binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Worker for one fix: it derives the state and vehicle UID for the alarm checks only when
     * tracking info exists, and checks nearby points either way, null point lists included.
     */
    private class ProcessLocationThread extends Thread
    {
        Location mLocation;

        public ProcessLocationThread(Location location)
        {
            mLocation = location;
        }
        @Override
        public void run() {
            TrackingInfo info = Global.getDatabaseManager().getTrackingInfo();
            if (info != null) {
                int state = TrackingService.this.getState(mLocation, info);
                long vehicleUID = info.getVehicleUID();

                checkForAlarms(mLocation, vehicleUID, state);
            }

            searchForNearbyPoints(mLocation, Global._NearbyPoints);
        }
    }
}
