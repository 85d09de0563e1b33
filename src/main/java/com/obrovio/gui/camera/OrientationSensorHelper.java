/*
 * Takes one device orientation reading from the accelerometer and magnetometer and hands it, in
 * degrees, to a caller-supplied listener. getOrientationDegrees(Context, DegreesListener)
 * registers one shared SensorEventListener for both sensors. Each event copies its values into a
 * static array, and once neither array holds a zero the two readings are combined into azimuth,
 * pitch and roll. The result is delivered and the listener unregisters itself. All state is
 * static, so only one request is tracked at a time, and a later call replaces the stored sensor
 * manager and listener.
 */
package com.obrovio.gui.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;


public class OrientationSensorHelper {

    public interface DegreesListener {
        void onGetOrientationDegrees(float[] cameraOrientationDegrees);
    }

    // System service: sensor manager
    private static SensorManager sensorManager;

    /**
     * Set by the latest getOrientationDegrees call and read from the sensor callback.
     */
    private static DegreesListener _listener;
    // Gravity rotational data
    private final static float[] accelerometerReading = new float[3];
    // Magnetic rotational data
    private final static float[] magnetometerReading = new float[3];

    private static SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Get rotational data
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Only the first three values, the x, y and z axes, are kept. The arrays are never
                // cleared, so readings from an earlier request count toward completeness in a
                // later one.
                System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.length);
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.length);
            }
            // Check that rotational data contains no zero value
            int indexAccelerometer = indexOfZero(accelerometerReading);
            // A component exactly equal to 0f counts as not yet received, so delivery waits until
            // both sensors have reported. For example, after only an accelerometer event the
            // magnetometer array is still all zeros, indexMagnetometer is 0 and nothing is
            // delivered.
            int indexMagnetometer = indexOfZero(magnetometerReading);
            if(indexMagnetometer < 0 && indexAccelerometer < 0) {
                _listener.onGetOrientationDegrees(getOrientationDegrees());
                // Unregister sensor listener
                sensorManager.unregisterListener(this);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d("onAccuracyChanged", String.valueOf(accuracy));
        }
    };

    public static void getOrientationDegrees(Context context,
                                             DegreesListener listener) {
        // Config sensor helpers
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Register listener for Accelerometer Sensor
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (null != accelerometerSensor) {
            // Both sensors share the one listener object, so a single
            // unregisterListener(sensorEventListener) call stops both.
            sensorManager.registerListener(sensorEventListener, accelerometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    SensorManager.SENSOR_DELAY_UI);
        }
        // Register listener for Magnetic Sensor
        Sensor magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (null != magnetometerSensor) {
            sensorManager.registerListener(sensorEventListener, magnetometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    SensorManager.SENSOR_DELAY_UI);
        }
        // Without both sensors the readings never complete: nothing is left listening
        if (null == accelerometerSensor || null == magnetometerSensor)
            sensorManager.unregisterListener(sensorEventListener);
        _listener = listener;
    }

    /**
     * Returns the index of the first element exactly equal to 0f, or -1 when there is none; for
     * {0.3f, 0f, 9.8f} it returns 1.
     */
    private static int indexOfZero(float[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == 0f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passes null to skip the inclination matrix, then converts each radian angle to degrees, e.g.
     * a pitch of -π/2 becomes -90.
     */
    private static float[] getOrientationDegrees() {
        final float[] rotationMatrix = new float[9];
        float[] orientationAngles = new float[3];
        SensorManager.getRotationMatrix(rotationMatrix, null,
                accelerometerReading, magnetometerReading);
        // Get orientation in radians -> array values are [azimuth, pitch, roll]
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        // Return angle in degrees
        float[] orientationDegrees = new float[3];
        for (int i = 0; i < 3; i++) {
            orientationDegrees[i] = (float) Math.toDegrees(orientationAngles[i]);
        }
        return orientationDegrees;
    }
}
