/*
 * Base class for orientation sources driven by sensors. A subclass such as
 * ImprovedOrientationSensor2Provider adds sensors to sensorList in its constructor and writes
 * currentOrientationQuaternion under syncToken as events arrive. Callers run start to register,
 * read with getQuaternion, and run stop to unregister.
 */
package com.torrenex.threesixty.util.sensorfusion;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.torrenex.threesixty.util.sensorfusion.representation.Quaternion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device's current orientation from the sensors in sensorList while started.
 */
public abstract class OrientationProvider implements SensorEventListener {

    protected final Object syncToken = new Object();
    protected final List<Sensor> sensorList = new ArrayList<>();
    protected final Quaternion currentOrientationQuaternion = new Quaternion();
    protected final SensorManager sensorManager;

    public OrientationProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public void start() {
        for (Sensor sensor : sensorList) {
            // Sensors added to sensorList after start are not registered until start runs again.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        // Removes this listener from every sensor at once, whichever ones start registered.
        sensorManager.unregisterListener(this);
    }

    /**
     * Copies the current orientation into quaternion.
     */
    public void getQuaternion(Quaternion quaternion) {
        synchronized (syncToken) {
            quaternion.set(currentOrientationQuaternion);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
