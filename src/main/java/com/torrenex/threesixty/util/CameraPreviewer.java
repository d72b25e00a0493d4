/*
 * Runs an Android camera preview on a SurfaceView and saves single preview frames as numbered
 * images during a recording session. startPreview opens the camera, after a runtime permission
 * check on Android M and later. Opening also sets orientation, a 16:9 preview size, frame rate and
 * focus, and registers this object for per-frame callbacks; the constructor registers it for
 * surface lifecycle callbacks. startRecording resets the counter and names a new session folder,
 * and each capture call arms a one-shot flag that the next preview frame consumes by handing its
 * bytes to a SaveImageTask. stopRecording writes the session metadata and restores picture focus;
 * both recording calls need an open camera.
 */
package com.torrenex.threesixty.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.torrenex.threesixty.ThreeSixtyApplication;
import com.torrenex.threesixty.data.io.ThreeSixtyWriter;
import com.torrenex.threesixty.data.local.SaveImageTask;
import com.torrenex.threesixty.exceptions.NoCameraException;
import com.torrenex.threesixty.model.ThreeSixtySource;
import com.torrenex.threesixty.util.orientation.IOrientationSensorHolder;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class CameraPreviewer implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final String TAG = "CameraPreviewer";
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Filled from the camera parameters when a camera is opened; it stays null until then, which
     * makes setOptimalPreviewSize do nothing.
     */
    private List<Camera.Size> supportedPreviewSizes;

    Activity activity;
    ViewGroup parent;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * True between startRecording and stopRecording; preview frames are saved only in that window.
     */
    private boolean recording = false;
    /**
     * Number of frames saved in the current session; it is also the file name of the last saved
     * image and the count written to the metadata.
     */
    private int recordCounter = 0;
    /**
     * Session folder name built by startRecording; saved images and the metadata file both go
     * under it.
     */
    private String threesixtyFolderString = "";
    private String recordName = "";
    private String uuid = "";
    /**
     * One-shot request set by capture and cleared by the first preview frame that arrives while
     * recording; if it is set while not recording, it stays armed until a recording starts.
     */
    private boolean capture = false;

    public CameraPreviewer(Activity activity, ViewGroup parent, SurfaceView surfaceView) {
        if(!(parent instanceof IOrientationSensorHolder)){
            throw new RuntimeException("Parent must implement the IOrientationSensorHolder-Interface!");
        }

        this.activity = activity;
        this.parent = parent;
        this.surfaceView = surfaceView;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = this.surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // setType is deprecated and ignored from API 11 on; older devices need push buffers for a
        // camera preview surface.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public List<Camera.Size> getSupportedPreviewSizes() {
        return this.supportedPreviewSizes;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(Camera.Size size) {
        previewSize = size;
    }

    /**
     * targetWidth is not used: the choice is always 16:9 with the height nearest targetHeight.
     * Only the previewSize field changes; the open camera's parameters are not touched here.
     */
    public void setOptimalPreviewSize(int targetWidth, int targetHeight) {
        if (supportedPreviewSizes != null) {
            setPreviewSize(getOptimalPreviewSize(supportedPreviewSizes, 16, 9, targetHeight));
        }
    }

    public int getRecordCounter() {
        return recordCounter;
    }

    /**
     * On M and later, a missing permission leaves the camera closed after this call, and the
     * request's result is delivered to the activity.
     */
    public void startPreview() throws NoCameraException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission();
        } else {
            initCamera();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            // The preview callback is cleared before release so no frame reaches onPreviewFrame
            // for a released camera; nulling the field makes repeated calls do nothing and lets
            // the next startPreview reopen.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Precondition: the camera must be open, because its parameters are read without a null check.
     * Focus becomes the first supported of EDOF, FIXED, then continuous video; if none is
     * supported, the current mode stays.
     */
    public void startRecording() {
        Camera.Parameters params = camera.getParameters();
        List<String> FocusModes = params.getSupportedFocusModes();
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
        } else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        } else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        params.setVideoStabilization(true);
        camera.setParameters(params);

        // Set Counter to Ceros
        recordCounter = 0;
        uuid = UUID.randomUUID().toString();
        // Gives names such as 36t_<current millis>_<uuid>, so each session gets its own folder.
        threesixtyFolderString = "36t_" + System.currentTimeMillis() + "_" + uuid;
        recording = true;
    }

    public void stopRecording() {
        // Metadata is written only when at least one frame was saved, so an empty session leaves
        // no metadata file.
        if(this.recordCounter != 0) {
            ThreeSixtyWriter threesixtyWriter = new ThreeSixtyWriter();
            threesixtyWriter.writeMetadataFile(uuid,
                    ThreeSixtyFileSystem.GetMetadataFile(ThreeSixtySource.RECORDED, threesixtyFolderString),
                    recordCounter,
                    ThreeSixtyApplication.CameraId);
        }

        recording = false;

        // Restore focus mode
        Camera.Parameters params = camera.getParameters();
        List<String> FocusModes = params.getSupportedFocusModes();
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        params.setVideoStabilization(false);
        camera.setParameters(params);
    }

    public void capture(String recordName) {
        // Only arms the request; the frame is saved asynchronously from onPreviewFrame, and only
        // while recording.
        this.recordName = recordName;
        this.capture = true;
    }

    public void switchCamera() throws NoCameraException{
        // Toggles the global id between 0 and 1, and any value other than 0 becomes 0. The open
        // camera is not changed; the new id applies the next time initCamera opens one.
        if(ThreeSixtyApplication.CameraId == 0) {
            ThreeSixtyApplication.CameraId = 1;
        } else {
            ThreeSixtyApplication.CameraId = 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission() throws NoCameraException{
        // If the permission is missing and no rationale is due, the system dialog is requested
        // with REQUEST_CAMERA_PERMISSION. If a rationale is due, nothing is requested.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }else{
            initCamera();
        }
    }

    private void initCamera() throws NoCameraException{
        int numberOfCameras = Camera.getNumberOfCameras();
        // With no cameras, or a CameraId at or beyond the count, this returns without opening
        // anything and camera stays null; for example, one camera and CameraId 1 skips opening.
        if (numberOfCameras > 0 && ThreeSixtyApplication.CameraId < numberOfCameras) {
            try{
                setCamera(Camera.open(ThreeSixtyApplication.CameraId));
                camera.setPreviewCallback(this);
                camera.startPreview();
            } catch (RuntimeException e) {
                throw new NoCameraException();
            }
        }
    }

    private void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            // Rotates only the on-screen preview for portrait; the byte arrays passed to
            // onPreviewFrame keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            Camera.Parameters params = camera.getParameters();
            if(supportedPreviewSizes != null) {
                // Aims at a 16:9 size with the height nearest 360, for example 640x360 when the
                // camera offers it.
                previewSize = getOptimalPreviewSize(supportedPreviewSizes, 16, 9, 360);
                params.setPreviewSize(previewSize.width, previewSize.height);
            }

            // append fps range
            List<int[]> fpsList = params.getSupportedPreviewFpsRange();
            // With only one supported range, nothing is set and the camera's default range stays.
            if(fpsList.size() > 1) {
                // get last element which is the bigger than the first
                params.setPreviewFpsRange(fpsList.get(fpsList.size() - 1)[0], fpsList.get(fpsList.size() - 1)[1]);
            }

            // set focus mode
            List<String> FocusModes = params.getSupportedFocusModes();
            if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            camera.setParameters(params);
        }
    }

    /**
     * w and h only give the target ratio, and desiredH is compared with each size's height. Sizes
     * within 0.1 of the ratio are tried first, keeping the smallest height difference, and strict
     * less-than keeps the earlier size on ties. Example with target 16/9 ≈ 1.778: 640x480 (1.333)
     * is skipped, and 640x360 (diff 0) beats 1280x720 (diff 360). A null or empty list gives null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, int desiredH) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - desiredH) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - desiredH);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Fallback when no size has a close ratio: the nearest height of any shape.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - desiredH) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - desiredH);
                }
            }
        }
        return optimalSize;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Auto-stops at 720 saved frames. Since stopRecording clears recording, the capture block
        // below is skipped for this frame and the counter never passes 720.
        if (recording && recordCounter >= 720) {
            stopRecording();
        }

        if (recording && capture) {
            capture = false;
            // Incremented before saving, so images are numbered from 1 and the final counter
            // equals the image count.
            recordCounter++;
            // The raw preview bytes carry no dimensions, so the current preview size is passed
            // along for the task to read them.
            Camera.Size pictureSize = camera.getParameters().getPreviewSize();
            SaveImageTask saveImageTask = new SaveImageTask(parent.getContext(), pictureSize.width, pictureSize.height, Integer.toString(recordCounter), threesixtyFolderString);
            saveImageTask.execute(data);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The camera may not be open yet when the surface appears; surfaceChanged attaches it
            // again.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        try {
            // Attaching and restarting here covers a camera opened before or after the surface was
            // created; the parameters are written back unchanged.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                Camera.Parameters parameters = camera.getParameters();

                // ensure the aspect ratio is correctly set
                parent.requestLayout();

                camera.setParameters(parameters);
                camera.startPreview();
            }
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    /**
     * Releases the camera, so no further frames arrive, even if recording is still true;
     * startPreview must be called again to reopen it.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        stopPreview();
    }
}
