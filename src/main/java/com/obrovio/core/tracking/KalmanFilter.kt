package com.obrovio.core.tracking

import android.location.Location
import android.util.Log
import kotlin.math.sqrt

class KalmanFilter {
    var lat: Double = 0.0
        private set
    var lng: Double = 0.0
        private set

    private var qMetresPerSecond = 0f
    private var timeStampMilliseconds = 0L
    private var variance = 0f //P matrix. Negative means object uninitialized. NB: units irrelevant, as long as same units used throughout
    private val minAccuracy = 1.0f

    val accuracy: Float
        get() = sqrt(variance.toDouble()).toFloat()

    /// <summary>
    /// Sets the process noise and resets the filter so the next location initialises it.
    /// </summary>
    /// <param name="qMetresPerSecond">Noise in the location in meters per second.</param>
    fun kalmanLatLong(qMetresPerSecond: Float) {
        this.qMetresPerSecond = qMetresPerSecond
        variance = -1f
    }

    private fun setState(lat: Double, lng: Double, accuracy: Float, timeStampMilliseconds: Long) {
        this.lat = lat
        this.lng = lng
        variance = accuracy * accuracy
        this.timeStampMilliseconds = timeStampMilliseconds
    }

    /// <summary>
    /// Kalman filter processing for lattitude and longitude
    /// </summary>
    /// <param name="location">New measurement with position, accuracy in meters and time in milliseconds.</param>
    /// <returns>The Kalman gain applied, or 0 when the filter was just initialised.</returns>
    fun process(location: Location): Float {
        var accuracy = location.accuracy
        if (accuracy < minAccuracy) accuracy = minAccuracy
        if (variance < 0) {
            setState(location.latitude, location.longitude, accuracy, location.time)
        } else {
            val timeInc = location.time - timeStampMilliseconds
            if (timeInc > 0) {
                variance += (timeInc * qMetresPerSecond * qMetresPerSecond) / 1000
                timeStampMilliseconds = location.time
            }

            // Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
            // NB: because K is dimensionless, it doesn't matter that variance has different units to lat and lng
            val K = variance / (variance + accuracy * accuracy)
            Log.d("LOCALIZACION", "K: $K")
            // apply K
            lat += K * (location.latitude - lat)
            lng += K * (location.longitude - lng)
            // new Covarariance  matrix is (IdentityMatrix - K) * Covarariance
            variance *= (1 - K)

            return K
        }

        return 0f
    }

}
