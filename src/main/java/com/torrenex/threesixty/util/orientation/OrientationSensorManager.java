/*
 * Reports the device heading in whole degrees to one attached listener. Starting registers this
 * object for rotation-vector events at UI rate and starts a fused orientation provider; each
 * sensor event then acts as a tick that reads the provider's quaternion, turns its first Euler
 * angle into degrees, and notifies the listener only when the rounded value has moved by at least
 * one degree. Stopping unregisters and stops both, so start and stop should be called in pairs.
 */
package com.torrenex.threesixty.util.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.torrenex.threesixty.util.sensorfusion.ImprovedOrientationSensor2Provider;
import com.torrenex.threesixty.util.sensorfusion.OrientationProvider;
import com.torrenex.threesixty.util.sensorfusion.representation.Quaternion;

public class OrientationSensorManager implements SensorEventListener {

    private static final String TAG = "OrientationSensorMgr";

    private static final double TWO_PI = 2.0 * Math.PI;

    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private IOrientationListener orientationListener;

    private OrientationProvider orientationProvider;
    private Quaternion cQ = new Quaternion();

    private double lastAngle = 0.0;

    public OrientationSensorManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        orientationProvider = new ImprovedOrientationSensor2Provider(sensorManager);
    }

    public void attachListener(IOrientationListener orientationListener) {
        if (orientationListener != null) {
            this.orientationListener = orientationListener;
        } else {
            throw new RuntimeException("OrientationListener is null!");
        }
    }

    public void startTrackingOrientation() {
        sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
        orientationProvider.start();
    }

    public void stopTrackingOrientation() {
        // Removes this listener from every sensor it was registered on, not only the rotation
        // vector sensor.
        sensorManager.unregisterListener(this);
        orientationProvider.stop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive before a listener is attached are ignored, though the provider keeps
        // running.
        if (orientationListener != null) {
            Quaternion q = new Quaternion();
            orientationProvider.getQuaternion(q);

            // Shift the yaw into [0, 2*PI)
            double heading = mod(q.toEulerAngles()[0] + TWO_PI, TWO_PI);

            // Convert to whole degrees
            heading = heading / TWO_PI * 360.0;
            // Example: a yaw of -PI/2 becomes 3*PI/2 after the shift and 270.0 after scaling, and
            // stays 270 here; a fraction of one half rounds up, so 44.5 becomes 45.
            heading = (int) Math.round(heading);

            // lastAngle starts at 0, so a first heading of 0 is not reported; a move from 270 to
            // 271 is reported, while repeated 270 readings are dropped.
            if (Math.abs(lastAngle - heading) >= 1) {
                orientationListener.onAngleChanged(heading);
                lastAngle = heading;
            }
        }
    }

    /**
     * Java's % keeps the sign of a, so the result is in [0, n) only for non-negative a; the
     * caller's +2*PI shift provides that for any yaw of at least -2*PI.
     */
    private double mod(double a, double n) {
        return a % n;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
