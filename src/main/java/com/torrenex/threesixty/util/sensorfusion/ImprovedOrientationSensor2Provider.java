/*
 * Feeds readings from the rotation-vector sensor into the shared orientation quaternion of
 * OrientationProvider. If the device has no such sensor, nothing is registered and the orientation
 * stays at the identity.
 */
package com.torrenex.threesixty.util.sensorfusion;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Takes the orientation from the rotation-vector sensor, which the system fuses from the
 * gyroscope, accelerometer and magnetometer.
 */
public class ImprovedOrientationSensor2Provider extends OrientationProvider {

    /**
     * A scratch buffer reused on every event, so no array is allocated per reading.
     */
    private final float[] rotationQuaternion = new float[4];

    public ImprovedOrientationSensor2Provider(SensorManager sensorManager) {
        super(sensorManager);
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            sensorList.add(rotationVector);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Gives {w, x, y, z}.
            SensorManager.getQuaternionFromVector(rotationQuaternion, event.values);
            // The copy into the shared quaternion happens under syncToken, so getQuaternion never
            // reads a half-written update.
            synchronized (syncToken) {
                currentOrientationQuaternion.set(rotationQuaternion[0], rotationQuaternion[1],
                        rotationQuaternion[2], rotationQuaternion[3]);
            }
        }
    }
}
