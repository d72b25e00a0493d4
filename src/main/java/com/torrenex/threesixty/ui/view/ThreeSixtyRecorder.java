/*
 * Hosts the camera preview SurfaceView, centered with its aspect ratio kept, and runs a recording
 * that captures frames as the device turns. Orientation readings arrive in onAngleChanged: outside
 * a recording they are only shown as zero-padded degrees, while during one the angle is taken
 * relative to the first reading, mapped to one of sixteen progress images and four quadrants, and
 * a capture is taken whenever the raw degree rose. A run starts from the capture button or
 * onCaptureButtonClick and ends by the same toggle, or on its own once all four quadrants are seen
 * and the turn moves from quadrant 4 into 1 or 2. The progress image view and interaction listener
 * must be registered before runs driven through onCaptureButtonClick.
 */
package com.torrenex.threesixty.ui.view;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenex.threesixty.R;
import com.torrenex.threesixty.exceptions.NoCameraException;
import com.torrenex.threesixty.ui.interfaces.IRecorderInteractionListener;
import com.torrenex.threesixty.util.CameraPreviewer;
import com.torrenex.threesixty.util.orientation.IOrientationListener;
import com.torrenex.threesixty.util.orientation.IOrientationSensorHolder;
import com.torrenex.threesixty.util.orientation.OrientationSensorManager;

// The threesixty recorder view contains the camera preview and integrates
// the CameraPreviewer class to control preview functions.
public class ThreeSixtyRecorder extends ViewGroup implements  IOrientationListener, IOrientationSensorHolder {
    private static final String TAG = "ThreeSixtyRecorder";

    private CameraPreviewer cameraPreviewer;
    private OrientationSensorManager orientationSensorManager;
    private TextView orientationTextView;
    private ImageView progressAnimation;
    private IRecorderInteractionListener interactionListener;
    boolean isCircle = true;

    /**
     * Toggled by both the capture button listener and onCaptureButtonClick; decides whether
     * onAngleChanged tracks progress and captures frames.
     */
    private boolean recording = false;

    public boolean isRecording() {
        return recording;
    }

    /**
     * Orientation tracking is already started when startPreview throws NoCameraException.
     */
    public void resume() throws NoCameraException {
        orientationSensorManager.startTrackingOrientation();
        cameraPreviewer.startPreview();
        requestLayout();
        invalidate();
    }

    public void pause() {
        orientationSensorManager.stopTrackingOrientation();
        cameraPreviewer.stopPreview();
    }

    /**
     * Rejects null at once, since startRecording and stopRecording call the listener without
     * checking.
     */
    public void attachListener(IRecorderInteractionListener listener) {
        if ( listener == null) throw new RuntimeException("InteractionListener is null!");
        interactionListener = listener;
    }

    /**
     * Resets the same run state as startRecording and recolors the button, but notifies no
     * interaction listener, and on stop resets lastTurnImage without changing the shown progress
     * image.
     */
    public void registerCaptureButton(View button) {
        button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                recording = !recording;

                if (recording) {
                    firstAngle = -1;
                    angleHop = false;
                    quadrant2Visited = quadrant3Visited = quadrant4Visited = allQuadrantsVisited = false;
                    cameraPreviewer.startRecording();
                    v.setBackgroundResource(R.color.colorCaptureActive);
                } else {
                    lastTurnImage = 0;
                    cameraPreviewer.stopRecording();
                    v.setBackgroundResource(R.color.colorCaptureDefault);
                }
            }
        });
    }

    public void onCaptureButtonClick() {
        // The value toggled here is then set again by startRecording or stopRecording themselves.
        recording = !recording;

        if (recording) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        recording = true;
        firstAngle = -1;
        angleHop = false;
        // Each run counts its own quadrants; the auto-stop must not use those of the last run.
        quadrant2Visited = quadrant3Visited = quadrant4Visited = allQuadrantsVisited = false;
        cameraPreviewer.startRecording();
        interactionListener.onRecordingStarted();
    }

    /**
     * Needs a registered progress image and listener; also reached from onAngleChanged when a full
     * turn completes.
     */
    private void stopRecording() {
        progressAnimation.setImageResource(R.drawable.turn0);
        lastTurnImage = 0;
        recording = false;
        cameraPreviewer.stopRecording();
        interactionListener.onRecordingStopped();
    }

    public void registerOrientationTextView(TextView tw) {
        this.orientationTextView = tw;
    }

    public void registerProgressAnimation(ImageView tw) {
        this.progressAnimation = tw;
    }

    /**
     * angle is the latest raw sensor degree during a run and lastAngle the one before it.
     */
    private double angle = 0;
    private double lastAngle = 0;
    /**
     * Truncated starting degree of the run; -1 means no reading has arrived yet.
     */
    private double firstAngle = -1.;
    private int lastAngleQuadrant = 1;
    private boolean angleHop = false;

    /**
     * Quadrant 1 counts as visited from the start and is never cleared, because every run begins
     * at relative angle 0, inside it.
     */
    private boolean quadrant1Visited = true;
    private boolean quadrant2Visited;
    private boolean quadrant3Visited;
    private boolean quadrant4Visited;
    private boolean allQuadrantsVisited = false;
    /**
     * Index 0 to 16 of the progress image last shown; each image is reached only from the one
     * before it.
     */
    private int lastTurnImage = 0;

    @Override
    public void onAngleChanged(double degree) {
        if (recording) {
            // The first reading of a run only fixes the start; firstAngle is truncated, so 47.8
            // gives 47 while angle keeps 47.8.
            if (firstAngle == -1) {
                firstAngle = (int)degree;
                lastAngle = firstAngle;
                angle = degree;
                lastAngleQuadrant = 1;
            } else if (angle != degree) {

                // Built from the stored angle of the previous reading, not from degree, so the
                // display and bands lag one reading. Example: firstAngle 300 and angle 20 give (20
                // - 300 + 360) % 360 = 80.
                double relativeAngle = (angle - firstAngle + 360 ) % 360;

                if (orientationTextView != null) {
                    String prefix_zeros = "";

                    // Pads to three digits, e.g. 9.5 shows as 009°.
                    if (relativeAngle < 10) {
                        prefix_zeros = "00";
                    }
                    else if (relativeAngle < 100) {
                        prefix_zeros = "0";
                    }

                    orientationTextView.setText(prefix_zeros + (int) relativeAngle + "°");
                }


                int angleQuadrant = 1;

                // Separate from the chain below: after image 15, returning near the start shows
                // image 16; the chain then runs too but changes nothing, since lastTurnImage is no
                // longer 0.
                if (relativeAngle <= 22) {
                    angleQuadrant = 1;
                    if (lastTurnImage == 15) {
                        lastTurnImage = 16;
                        progressAnimation.setImageResource(R.drawable.turn16);
                    }
                }
                // Bands of about 22.5 degrees pick the next progress image and the quadrant: up to
                // 90 is 1, up to 180 is 2, up to 270 is 3, up to 360 is 4. If a reading skips a
                // band the image holds until the device returns to that band, because each image
                // requires the one before.
                if (relativeAngle <= 45) {
                    angleQuadrant = 1;

                    if (lastTurnImage == 0) {
                        lastTurnImage = 1;
                        progressAnimation.setImageResource(R.drawable.turn1);
                    }
                } else if (relativeAngle <= 67) {
                    angleQuadrant = 1;
                    if (lastTurnImage == 1) {
                        lastTurnImage = 2;
                        progressAnimation.setImageResource(R.drawable.turn2);
                    }
                } else if (relativeAngle <= 90) {
                    angleQuadrant = 1;
                    if (lastTurnImage == 2) {
                        lastTurnImage = 3;
                        progressAnimation.setImageResource(R.drawable.turn3);
                    }
                } else if (relativeAngle <= 112) {
                    angleQuadrant = 2;
                    if (lastTurnImage == 3) {
                        lastTurnImage = 4;
                        progressAnimation.setImageResource(R.drawable.turn4);
                    }
                } else if (relativeAngle <= 135) {
                    angleQuadrant = 2;
                    if (lastTurnImage == 4) {
                        lastTurnImage = 5;
                        progressAnimation.setImageResource(R.drawable.turn5);
                    }
                } else if (relativeAngle <= 157) {
                    angleQuadrant = 2;
                    if (lastTurnImage == 5) {
                        lastTurnImage = 6;
                        progressAnimation.setImageResource(R.drawable.turn6);
                    }
                } else if (relativeAngle <= 180) {
                    angleQuadrant = 2;
                    if (lastTurnImage == 6) {
                        lastTurnImage = 7;
                        progressAnimation.setImageResource(R.drawable.turn7);
                    }
                } else if (relativeAngle <= 202) {
                    angleQuadrant = 3;
                    if (lastTurnImage == 7) {
                        lastTurnImage = 8;
                        progressAnimation.setImageResource(R.drawable.turn8);
                    }
                } else if (relativeAngle <= 225) {
                    angleQuadrant = 3;
                    if (lastTurnImage == 8) {
                        lastTurnImage = 9;
                        progressAnimation.setImageResource(R.drawable.turn9);
                    }
                } else if (relativeAngle <= 247) {
                    angleQuadrant = 3;
                    if (lastTurnImage == 9) {
                        lastTurnImage = 10;
                        progressAnimation.setImageResource(R.drawable.turn10);
                    }
                } else if (relativeAngle <= 270) {
                    angleQuadrant = 3;
                    if (lastTurnImage == 10) {
                        lastTurnImage = 11;
                        progressAnimation.setImageResource(R.drawable.turn11);
                    }
                } else if (relativeAngle <= 292) {
                    angleQuadrant = 4;
                    if (lastTurnImage == 11) {
                        lastTurnImage = 12;
                        progressAnimation.setImageResource(R.drawable.turn12);
                    }
                } else if (relativeAngle <= 315) {
                    angleQuadrant = 4;
                    if (lastTurnImage == 12) {
                        lastTurnImage = 13;
                        progressAnimation.setImageResource(R.drawable.turn13);
                    }
                } else if (relativeAngle <= 337) {
                    angleQuadrant = 4;
                    if (lastTurnImage == 13) {
                        lastTurnImage = 14;
                        progressAnimation.setImageResource(R.drawable.turn14);
                    }
                } else if (relativeAngle <= 360) {
                    angleQuadrant = 4;
                    if (lastTurnImage == 14) {
                        lastTurnImage = 15;
                        progressAnimation.setImageResource(R.drawable.turn15);
                    }
                }

                // Quadrant handling
                if (lastAngleQuadrant != angleQuadrant) {
                    // Once every quadrant has been seen, moving from 4 into 1 or 2 ends the run;
                    // moving from 4 back to 3 just records quadrant 3 again.
                    if (allQuadrantsVisited && lastAngleQuadrant == 4 && (angleQuadrant == 1 || angleQuadrant == 2)) {
                        stopRecording();
                    } else {
                        lastAngleQuadrant = angleQuadrant;

                        switch (angleQuadrant) {
                            case 1:
                                quadrant1Visited = true;
                                break;
                            case 2:
                                quadrant2Visited = true;
                                break;
                            case 3:
                                quadrant3Visited = true;
                                break;
                            case 4:
                                quadrant4Visited = true;
                                break;
                        }

                        // Quadrants may be reached in any order or direction; only all four flags
                        // together arm the auto-stop.
                        if (quadrant1Visited && quadrant2Visited && quadrant3Visited && quadrant4Visited) {
                            allQuadrantsVisited = true;
                        }
                    }
                }

                // Shifts the pair first, so the capture test compares the new degree with the
                // previous one.
                lastAngle = angle;
                angle = degree;

                // Captures only when the raw degree rose, naming the frame by twice the degree
                // truncated, e.g. 45.3 gives 90, so two readings in the same half degree share a
                // name; the step across 360 to 0, e.g. 359.5 to 0.4, captures nothing.
                if (angle > lastAngle ) {
                    cameraPreviewer.capture(Integer.toString((int)(degree*2)));
                }
            }

        } else {
            // Outside a run the raw sensor degree is shown with the same padding, e.g. 99.5 as
            // 099°.
            if (orientationTextView != null) {
                String prefix_zeros = "";

                if (degree < 10) {
                    prefix_zeros = "00";
                }
                else if (degree < 100) {
                    prefix_zeros = "0";
                }

                orientationTextView.setText(prefix_zeros + (int)degree + "°");
            }
        }
    }

    @Override
    public void OnRelativeAngleChanged(int value) {

    }

    public void switchCamera() throws NoCameraException {
        cameraPreviewer.switchCamera();
    }

    // Construct recorder view
    public ThreeSixtyRecorder(Activity activity, SurfaceView surfaceView) {
        // Hands itself and the SurfaceView to CameraPreviewer, then subscribes to orientation
        // updates.
        super(activity);
        orientationSensorManager = new OrientationSensorManager(activity);
        this.cameraPreviewer = new CameraPreviewer(activity, this, surfaceView);
        orientationSensorManager.attachListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We purposely disregard child measurements because act as a
        // wrapper to a SurfaceView that centers the camera preview instead
        // of stretching it.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Passes the resolved size to cameraPreviewer before onLayout reads getPreviewSize.
        cameraPreviewer.setOptimalPreviewSize(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Acts only when the bounds changed and a child exists, and positions just the first
        // child; without a preview size the child fills the whole view.
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;
            if (cameraPreviewer.getPreviewSize() != null) {
                previewWidth = cameraPreviewer.getPreviewSize().width;
                previewHeight = cameraPreviewer.getPreviewSize().height;
            }

            // Center the child SurfaceView within the parent.
            if (width * previewHeight > height * previewWidth) {
                // View relatively wider than the preview, compared by cross-multiplying: the child
                // takes full height and is centered horizontally.
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
            } else {
                // Example: a 1080 by 1920 view with a 1280 by 720 preview gives 777600 against
                // 2457600, so the height scales to 720 * 1080 / 1280 = 607 and spans 656 to 1263.
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
            }
        }
    }


    /**
     * Returns the latest raw degree that onAngleChanged stored during a recording; it is not
     * updated outside one.
     */
    @Override
    public double getOrientationValue() {
        return angle;
    }
}
