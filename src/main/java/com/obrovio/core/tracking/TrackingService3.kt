package com.obrovio.core.tracking

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.obrovio.core.R
import com.obrovio.core.activities.AmplusActivity
import com.obrovio.core.activities.Common
import com.obrovio.core.globals.GeoLocationHelper
import com.obrovio.core.globals.Global
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.managers.LanguageManager
import com.obrovio.core.managers.NetworkManager
import com.obrovio.core.managers.ServiceManager
import com.obrovio.core.util.DeviceUtil
import com.obrovio.data.services.sgf.DevConfig
import com.obrovio.data.services.sgf.PositionInfo
import com.obrovio.utils.DateTime
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.OnTokenCanceledListener
import com.google.android.gms.tasks.Task

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

class TrackingService3 : Service() {
    private val TAG = this::class.java.simpleName
    private val MAX_NUMBER_POSITIONS = 1000
    private val DESIRED_ACCURACY = 200
    private lateinit var mFusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var mLocationCallback: LocationCallback
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mServiceHandler: Handler
    private lateinit var mTimer: Timer
    private var mIsGoogleApiAvailable: Boolean = false
    private var mLocation: Location? = null
    private lateinit var lastLocations: Array<Location>
    private var kalmanFilter = KalmanFilter()
    private val listaPrecisiones = ArrayList<Float>()
    private var mediaPrecision= 0.0f

    // Listener para localizacion sin Google Services
    private val mLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.i(TAG, "New location: " + Date(location.time))
            this@TrackingService3.onLocationChanged(location)
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            val logText = String.format(
                Locale.ENGLISH,
                "%s - onStatusChanged - provider: %s - status: %d",
                TAG, provider, status
            )
            AMPLogManager.info(logText)
        }

        override fun onProviderEnabled(provider: String) {
            val logText = String.format(
                Locale.ENGLISH,
                "%s - onProviderEnabled - provider: %s",
                TAG, provider
            )
            AMPLogManager.info(logText)
        }

        override fun onProviderDisabled(provider: String) {
            val logText = String.format(
                Locale.ENGLISH,
                "%s - onProviderDisabled - provider: %s",
                TAG, provider
            )
            AMPLogManager.info(logText)
        }
    }
    companion object {
        fun start(ctx: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(Intent(ctx, TrackingService3::class.java))
            } else {
                ctx.startService(Intent(ctx, TrackingService3::class.java))
            }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TrackingService3::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        mIsGoogleApiAvailable = isGoogleApiAvailable(this)
        if (Global._Config.trackingConfig.mode != DevConfig.DevConfigMode.None) {
            if (mIsGoogleApiAvailable) {
                val traceDuration = TimeUnit.SECONDS.toMillis(Global._Config.trackingConfig.traceFrequency.toLong())
                mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
                mFusedLocationProviderClient.flushLocations()
                mLocationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                        val location = locationResult.lastLocation
                        // Nos quedamos solo con las mayores de O
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (location != null)
                                onLocationChanged(locationOperation(location))
                        }
                    }
                }
                createLocationRequest(traceDuration)
                getLastLocation()

                lastLocations = arrayOf<Location>(
                    Location(
                        mFusedLocationProviderClient.toString()
                    ), Location(
                        mFusedLocationProviderClient.toString()
                    )
                )
            }
            val handlerThread = HandlerThread(TAG)
            handlerThread.start()
            mServiceHandler = Handler(handlerThread.looper)



        } else {
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sendTraceDuration = TimeUnit.SECONDS.toMillis(Global._Config.trackingConfig.sentFrequency.toLong())
        mTimer = Timer("SendTracePosition")
        mTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                sendTracePosition()
            }
        }, 0, sendTraceDuration)
        if (mIsGoogleApiAvailable) {
            requestLocationUpdates()
        } else {
            val traceDuration = TimeUnit.SECONDS.toMillis(Global._Config.trackingConfig.traceFrequency.toLong())
            requestLocationUpdatesNoGoogle(traceDuration)
        }
        showTrackingNotification()
        AMPLogManager.info("Tracking - onStarCommand 2")
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "Service destroyed")
        stopForeground(true)
        if (mIsGoogleApiAvailable) {
            removeLocationUpdates()
        } else {
            removeLocationUpdatesNoGoogle()
        }

        mServiceHandler.removeCallbacksAndMessages(null)
        mTimer.cancel()
        AMPLogManager.info("Tracking - onDestroy 2")

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        AMPLogManager.info("Tracking - onConfigurationChanged 2")
    }

    override fun onLowMemory() {
        AMPLogManager.info("Tracking - onLowMemory 2")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        AMPLogManager.info("Tracking - onTaskRemoved 2")
    }

    override fun onTrimMemory(level: Int) {
        AMPLogManager.info("Tracking - onTrimMemory 2")
    }

    private fun isGoogleApiAvailable(context: Context): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        return availability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    private fun createLocationRequest(traceDuration: Long) {
        val request =
            LocationRequest.Builder(
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                traceDuration
            )
        request.setMinUpdateDistanceMeters(0F)
        request.setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
        request.setWaitForAccurateLocation(true)
        mLocationRequest = request.build()
    }

    private fun getLastLocation() {
        mFusedLocationProviderClient.lastLocation.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                mLocation = task.result
                Log.i(TAG, "Last location: " + Date(mLocation!!.time))
            } else {
                Log.w(TAG, "Failed to get location.")
            }
        }
    }

    private fun requestLocationUpdates() {
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
            mLocationCallback, Looper.myLooper())
    }

    private fun removeLocationUpdates() {
        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback)
    }

    private fun requestLocationUpdatesNoGoogle(traceInterval: Long) {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (GeoLocationHelper.checkIfNetworkLocationAvailable(applicationContext)) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                traceInterval,
                0f, mLocationListener
            )
            mLocation =
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            AMPLogManager.info("$TAG - requestLocationUpdates - NETWORK_PROVIDER - OK")
        } else {
            AMPLogManager.info("$TAG - requestLocationUpdates - NETWORK_PROVIDER - KO")
        }
        if (GeoLocationHelper.checkIfGpsLocationAvailable(applicationContext)) {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                traceInterval, 0f, mLocationListener
            )
            mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            AMPLogManager.info("$TAG - requestLocationUpdates - GPS_PROVIDER - OK")
        } else {
            AMPLogManager.info("$TAG - requestLocationUpdates - GPS_PROVIDER - KO")
        }
        AMPLogManager.info("$TAG - requestLocationUpdates")
    }

    private fun removeLocationUpdatesNoGoogle() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.removeUpdates(mLocationListener)
    }

    private fun onLocationChanged(location: Location?) {
        if (location != null) {
            Log.i(TAG, "New location: " + Date(location.time))
            Thread {
                // Guardamos la posición
                savePositionInfo(location)
            }.start()
            var distance = 0f
            if (mLocation != null) {
                distance = mLocation!!.distanceTo(location)
            }
            mLocation = location
            val logText = String.format(
                Locale.getDefault(),
                "Tracking - Position - Time: %s - Accuracy: %.2f - Distance: %.2f - Speed: %.2f",
                Date(location.time),
                location.accuracy,
                distance,
                location.speed
            )
            AMPLogManager.info(logText)
        }

    }

    private fun savePositionInfo(location: Location?) {
        val dbMgr = Global.getDatabaseManager()
        val positionInfo = getPositionInfo(location)
        if (positionInfo != null) {
            dbMgr.insertPositionInfo(positionInfo)
            Log.i(TAG, "Guardado de la posición (" + positionInfo.getYCoord() + "," + positionInfo.getXCoord() + ")")
        } else {
            AMPLogManager.warn("No ha sido posible obtener coordenadas GPS")
            Log.w(TAG, "No ha sido posible obtener coordenadas GPS")
        }
    }

    private fun getPositionInfo(location: Location?): PositionInfo? {
        if (location != null) {
            val positionInfo = PositionInfo()
            positionInfo.setIdDevice(DeviceUtil.getDeviceID(applicationContext))
            positionInfo.setXCoord(location.getLongitude())
            positionInfo.setYCoord(location.getLatitude())
            positionInfo.setZCoord(location.getAltitude())
            positionInfo.setSpeed(location.getSpeed().toDouble())
            positionInfo.setPositionOk(location.getAccuracy() < DESIRED_ACCURACY)
            positionInfo.setCourse(location.getBearing().toInt())
            positionInfo.setDatetimeGPS(DateTime.getAMPlusDateTime(Date(location.getTime())))
            positionInfo.setDatetimeDevice(DateTime.getAMPlusDateTime())
            return positionInfo
        } else {
            return null
        }
    }

    private fun sendTracePosition(): Boolean {
        if (NetworkManager.isNetworkAvailable(this)) {
            if (Global._Credentials != null) {
                val dbMgr = Global.getDatabaseManager()
                var positionInfoList = dbMgr.getPositionInfoList(MAX_NUMBER_POSITIONS)
                while (positionInfoList != null && positionInfoList.size() > 0) {
                    val config = try {
                        val result = ServiceManager.setTracePosition(positionInfoList) ?: return false
                        dbMgr.deleteLastPositionInfo(MAX_NUMBER_POSITIONS)
                        result
                    } catch (e: Exception) {
                        AMPLogManager.warn("Envío de trazas de posición: " + e.message)
                        Log.w(TAG, "Envío de trazas de posición: " + e.message)
                        return false
                    }
                    Global._Config.trackingConfig = config
                    Global.saveConfig(applicationContext)
                    if (config.getMode() == DevConfig.DevConfigMode.None) {
                        return false
                    }
                    positionInfoList = dbMgr.getPositionInfoList(MAX_NUMBER_POSITIONS)
                }
            } else {
                AMPLogManager.warn("Faltan credenciales.")
                Log.i(TAG,"Faltan credenciales.")
            }
        } else {
            AMPLogManager.warn("Sin conexión.")
            Log.i(TAG,"Sin conexión.")
        }
        return true
    }

    private fun showTrackingNotification() {
        val notifyIntent = Intent(this, AmplusActivity::class.java)
        notifyIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent =
            PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuilder =
            NotificationCompat.Builder(this, "Tracking")
                .setSmallIcon(R.drawable.ic_stat_notify_tracking)
                .setContentTitle(LanguageManager.getText("TrackingStatusbarTitle") as CharSequence)
                .setContentText(LanguageManager.getText("TrackingStatusbarMessage") as CharSequence)
                .setContentIntent(pendingIntent)
                .setColor(resources.getColor(R.color.notification_tracking))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Common.NotificationIds.TRACKING, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(Common.NotificationIds.TRACKING, notificationBuilder.build())
        }
    }

    private fun locationOperation (location: Location) : Location? {
        var finalBearing: Int
        var lastBearing: Int
        var finalLocation: Location
        // Obtenemos el tiempo entre lecturas
        val intervalo_base = location.time - lastLocations[1].time
        // Aplicamos filtro de Kalman
        val kalmanRes = kalmanFilter.process(location)
        val kalmanLocation = Location(mFusedLocationProviderClient.toString())
        kalmanLocation.latitude = kalmanFilter.lat
        kalmanLocation.longitude = kalmanFilter.lng

        if (location.bearing.roundToInt() == 360) {
            finalBearing = 0
        } else {
            finalBearing = location.bearing.roundToInt()
        }
        if (lastLocations[1].bearing.roundToInt() == 360) {
            lastBearing = 0
        }else{
            lastBearing = lastLocations[1].bearing.roundToInt()
        }
        // Si han transcurrido mas de 2 segundos o la direccion actual esta dentro del rango de la anterior,
        // la velocidad es diferente a 0 y la precisión actual no es peor que mediaPrecision + 3
        // (o es la primera lectura), se usa la localizacion recibida.
        if ((intervalo_base > 2000 || (isInRange(lastBearing, finalBearing, 10))) && (location.speed != 0F) &&
            ((mediaPrecision == 0.0F) || (!((mediaPrecision+3) < location.accuracy)))){
            finalLocation = location
        }else{
            // En otro caso se busca una localizacion actual.
            val currentLocation = currentLocation()

            if (currentLocation != null){
                if (currentLocation.bearing.roundToInt() == 360) {
                    finalBearing = 0
                } else {
                    finalBearing = currentLocation.bearing.roundToInt()
                }
            }
            // Si se cumple alguna de estas condiciones se usa la currentLocation.
            // Si no, la localizacion se descarta.
            if ((currentLocation != null) && ((isInRange(lastBearing, finalBearing, 10)) ||
                        (currentLocation.speed > 0F) || ((mediaPrecision+3) < currentLocation.accuracy))){
                finalLocation = currentLocation
            }else{
                return null
            }
        }

        // Seleccionamos la mejor localización entre la con el filtro de kalman y la filtrada descartanto las malas.
        if (((kalmanRes < 0.4) && (kalmanLocation.latitude != 0.0) && (kalmanLocation.longitude != 0.0))){
            finalLocation = kalmanLocation
        }

        val kalmanStat = finalLocation.distanceTo(kalmanLocation)
        if ((kalmanLocation.latitude == 0.0) && (kalmanLocation.longitude == 0.0)){
            kalmanStat == 0.0F
        }else{
            kalmanStat
        }

        // Almacenamos la localicacion en la lista y actualizamos la media
        mediaPrecision(finalLocation.accuracy)
        // Obtenemos las distancias de la localizacion obtenida a las anteriores para debug.
        val dist1 = lastLocations[0].distanceTo(finalLocation)
        val dist2 = lastLocations[1].distanceTo(finalLocation)
        val finalLat = finalLocation.latitude
        val finalLong = finalLocation.longitude
        val finalSpeed = finalLocation.speed
        val finalBear = finalLocation.bearing
        val finaltime = Instant.ofEpochMilli(finalLocation.time).atZone(ZoneId.systemDefault()).toLocalDateTime().format(
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
        )
        val finalAccuracy = finalLocation.accuracy

        Log.d("LOCALIZACION", "Distancia 1: $dist2")
        Log.d("LOCALIZACION", "distancia 2: $dist1")
        Log.d("LOCALIZACION", "Intervalo_base: $intervalo_base")
        Log.d("LOCALIZACION", "Latitud: $finalLat")
        Log.d("LOCALIZACION", "Kalman Latitud: " + kalmanFilter.lat)
        Log.d("LOCALIZACION", "Longitud: $finalLong")
        Log.d("LOCALIZACION", "Kalman Longitud: " + kalmanFilter.lng)
        Log.d("LOCALIZACION", "Kalman Dist: $kalmanStat")
        Log.d("LOCALIZACION", "Velocidad: $finalSpeed")
        Log.d("LOCALIZACION", "Direccion grados: $finalBear")
        Log.d("LOCALIZACION", "Fecha: $finaltime")
        Log.d("LOCALIZACION", "Precision: $finalAccuracy")
        Log.d("LOCALIZACION", "------------------------------------------------")

        // Actualizamos la lista con las ultimas 2 localizaciones.
        lastLocations[0] = lastLocations[1]
        lastLocations[1] = finalLocation

        return finalLocation
    }

    private fun currentLocation(): Location? {
        var currentLoc: Location? = null
        // Sin permisos de localización no se solicita la posición actual.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return currentLoc
        }
        val priority = Priority.PRIORITY_HIGH_ACCURACY
        val currentLocationTask: Task<Location> = mFusedLocationProviderClient.getCurrentLocation(
            priority,
            object : CancellationToken() {
                override fun onCanceledRequested(listener: OnTokenCanceledListener): CancellationToken {
                    return this
                }

                override fun isCancellationRequested(): Boolean {
                    return false
                }
            }
        )
        // Comprobamos si es un exito con lambdas
        currentLocationTask.addOnSuccessListener { location: Location? ->
            currentLoc = location
        }
        return currentLoc
    }

    private fun mediaPrecision(precision: Float) {
        listaPrecisiones.add(precision)
        var total = 0f
        listaPrecisiones.forEach { problemas ->  total += problemas }
        listaPrecisiones.trimToSize()
        mediaPrecision = total / listaPrecisiones.size

    }

    private fun isInRange(lastBearing: Int, newBearing: Int, rango: Int) : Boolean{

        // Si la dirección es la misma devuelve true.
        if (lastBearing == newBearing){
            return true
        }
        if (lastBearing <= (lastBearing + rango)) {
            var ranged = lastBearing
            // recorre desde 'lastbearing' hasta 'lastbearing + rango'
            while (true){
                var ranged1 = ranged
                if (ranged1 >= 360){
                    ranged1 -= 360
                }
                if (ranged1 == newBearing) {
                    return true
                }
                if (ranged == (lastBearing + rango)) {
                    break
                }
                ranged++
            }
        }
        if ((lastBearing - rango ) <= lastBearing){
            var ranged = lastBearing
            // recorre desde 'lastbearing' hasta 'lastbearing - rango'
            while (true){
                var ranged1 = ranged
                if (ranged1 < 0){
                    ranged1 = 360 + (ranged1)
                }
                if (ranged1 == newBearing) {
                    return true
                }
                if (ranged == (lastBearing - rango)) {
                    return false
                }
                ranged--
            }
        }
        return false
    }
}
