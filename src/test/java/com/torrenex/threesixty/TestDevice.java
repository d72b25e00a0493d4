package com.torrenex.threesixty;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.function.BooleanSupplier;

/**
 * The phone for the tests: Robolectric's shadows with a back and a front camera, the
 * rotation-vector sensor and the camera permission.
 */
public final class TestDevice {
    private static Sensor rotationSensor;

    private TestDevice() {
    }

    public static void setUp() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(id, info);
        }
        rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager()).addSensor(rotationSensor);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ThreeSixtyApplication.CameraId = 0;
        ThreeSixtyApplication.CurrentGalleryItem = null;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Turns the device to the given heading about the vertical axis (a rotation-vector event).
     * Sent twice, as the fusion provider may hear the event after the orientation manager.
     */
    public static void turnTo(double degrees) {
        double half = Math.toRadians(degrees) / 2;
        float[] values = {0, 0, (float) Math.sin(half), (float) Math.cos(half)};
        for (int i = 0; i < 2; i++) {
            shadowOf(sensorManager()).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(values).build());
        }
    }

    /**
     * Runs the main looper (where AsyncTask results and SDK callbacks arrive) until cond holds.
     */
    public static void idleUntil(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
