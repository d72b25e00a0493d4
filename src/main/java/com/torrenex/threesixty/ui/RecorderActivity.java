/*
 * Hosts the camera recorder together with a small preview of the latest gallery item. onCreate
 * builds the toolbar, adds a ThreeSixtyRecorder and a ThreeSixtyPlayer to their frames, wires the
 * capture, camera-switch and gallery taps, and creates a Login with this activity as its handler.
 * Through attachListener, the recorder can report onRecordingStarted and onRecordingStopped. These
 * flip the capture button between a circle and a square and refresh the preview. The preview is
 * reloaded by UpdateGallery, which reads the last gallery item off the main thread and updates the
 * views afterwards. A camera switch or a granted camera permission restarts the activity with its
 * own intent.
 */
package com.torrenex.threesixty.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.morphingbutton.MorphingButton;
import com.torrenex.threesixty.R;
import com.torrenex.threesixty.ThreeSixtyApplication;
import com.torrenex.threesixty.data.io.ThreeSixtyReader;
import com.torrenex.threesixty.exceptions.NoCameraException;
import com.torrenex.threesixty.model.GalleryItem;
import com.torrenex.threesixty.ui.about.AboutActivity;
import com.torrenex.threesixty.ui.interfaces.IRecorderInteractionListener;
import com.torrenex.threesixty.ui.view.ThreeSixtyPlayer;
import com.torrenex.threesixty.ui.view.ThreeSixtyRecorder;
import com.torrenex.threesixty.util.aws.cognito.Login;
import com.torrenex.threesixty.util.aws.cognito.interfaces.ILoginHandler;
import com.torrenex.threesixty.util.tracking.TrackingUtility;

/**
 * Presents the 360° recorder view. Uses the {@link ThreeSixtyRecorder} to capture images
 * with the camera.
 */
public class RecorderActivity extends AppCompatActivity implements IRecorderInteractionListener, ILoginHandler {

    /**
     * onRequestPermissionsResult handles only this request code; results for any other code are
     * ignored.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    ThreeSixtyPlayer player;
    ThreeSixtyRecorder recorder;
    TextView orientationTextView;
    MorphingButton captureButton;
    ImageButton switchButton;
    ImageView progressAnimation;
    TextView headingTextView;
    Button galleryButton;
    ImageView galleryButtonBackground;
    ImageView galleryPlayer;
    View reveal;

    private Menu menu;

    /**
     * Tracks the capture button shape: 0 means circle (idle), 1 means square (recording). onCreate
     * starts it as a circle to match 0.
     */
    private int mMorphCounter1 = 0;
    /**
     * Becomes true on the first successful preview load, so UpdateGallery calls player.resume at
     * most once; later resumes come from onResume.
     */
    private boolean firstStart = false;

    Activity act;
    Context ctx;

    Login login;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ctx = this;
        this.act = this;

        //Log in
        login = new Login(this.ctx, this);

        //Recorder's layout
        setContentView(R.layout.activity_recorder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        //Get elements
        headingTextView = findViewById(R.id.headingText);
        captureButton = findViewById(R.id.captureButton);
        orientationTextView = findViewById(R.id.orientationTextView);
        galleryPlayer = findViewById(R.id.galleryPlayer);
        galleryButtonBackground = findViewById(R.id.galleryButtonBackground);
        switchButton = findViewById(R.id.switchButton);
        reveal = findViewById(R.id.reveal);
        progressAnimation = findViewById(R.id.progressAnimation);

        //Create recorder
        recorder = new ThreeSixtyRecorder(this, findViewById(R.id.surfaceView));
        recorder.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) findViewById(R.id.layout)).addView(recorder);
        recorder.setKeepScreenOn(true);

        // Registers this activity for the recording start and stop callbacks that drive the button
        // morph and the preview refresh.
        recorder.attachListener(this);
        recorder.registerProgressAnimation(progressAnimation);

        //Register event handlers
        recorder.registerOrientationTextView(orientationTextView);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recorder.onCaptureButtonClick();
            }
        });

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The restart happens only when switchCamera returns normally; on
                    // NoCameraException the activity stays as it is. finish comes before
                    // startActivity, so the old instance does not stay on the back stack.
                    recorder.switchCamera();
                    // let's reload
                    act.finish();
                    act.startActivity(getIntent());
                    // let's fade between reload transition
                    act.overridePendingTransition(R.anim.fade_transition, R.anim.fade_transition);
                } catch (NoCameraException e) {
                    // we don't care
                }
            }
        });

        //Create gallery preview
        player = new ThreeSixtyPlayer(this);
        // A second, full-size player inside the gallery button frame, used only as a preview of
        // the newest item.
        player.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) findViewById(R.id.galleryButtonLayout)).addView(player);

        player.registerPlayerWindow(galleryPlayer);
        // onResume calls this again right after onCreate, so a fresh launch starts two
        // UpdateGallery tasks.
        refreshGalleryPreview();

        //Register event handlers
        findViewById(R.id.galleryButtonLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToGallery();
            }
        });
        findViewById(R.id.galleryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToGallery();
            }
        });
        player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToGallery();
            }
        });


        //Initialize morph-button
        morphToCircle(captureButton, 0);
    }

    private void clearGallery() {
        //Clearing the gallery is disabled
    }

    private void navigateToGallery() {
        // Opens the gallery as a new activity; the recorder stays underneath and is paused.
        Intent galleryIntent = new Intent(ctx, GalleryTabbedActivity.class);
        startActivity(galleryIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape reacts, by opening turnDeviceHint on top of the recorder.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent startIntent = new Intent(ctx, turnDeviceHint.class);
            startActivity(startIntent);

        }
    }

    /**
     * Needs API 21 for ViewAnimationUtils.createCircularReveal. The circle grows from radius 60 to
     * 1.2 times the larger side of reveal; for a 1080 by 1920 view that is 1920 × 1.2 = 2304. The
     * center is 30 px right of and below galleryPlayer's top-left corner on screen.
     */
    @TargetApi(21)
    private void revealGalleryButton() {
        reveal.setVisibility(View.VISIBLE);

        int cx = reveal.getWidth();
        int cy = reveal.getHeight();


        int[] location = new int[2];
        galleryPlayer.getLocationOnScreen(location);
        int posX = location[0] + 30;
        int posY = location[1] + 30;

        float finalRadius = (Math.max(cx, cy)) * 1.2f;

        Animator anim =
                ViewAnimationUtils.createCircularReveal(reveal, posX, posY, 60f, finalRadius);

        anim.setDuration(350);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                reset(animation);


            }

            // Hides reveal once the animation ends, so the reveal overlay does not stay covering
            // the screen.
            private void reset(Animator animation) {
                super.onAnimationEnd(animation);
                reveal.setVisibility(View.INVISIBLE);

            }
        });
        anim.start();
    }

    /**
     * Waits 100 ms on the Handler of the calling thread, then opens the gallery with no transition
     * animation.
     */
    private void delayedStartNextActivity() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                act.startActivity(new Intent(RecorderActivity.this, GalleryTabbedActivity.class));
                act.overridePendingTransition(0, 0);
            }
        }, 100);
    }

    private void refreshGalleryPreview() {
        // Each call starts its own task; earlier tasks are not cancelled, so the last one to
        // finish decides what the preview shows.
        new UpdateGallery().execute();
    }

    /**
     * Moves the counter between 0 and 1: 0 goes to square and 1 goes back to circle. Any other
     * value leaves the button unchanged.
     */
    private void onMorphButton1Clicked(MorphingButton btnMorph) {
        if (mMorphCounter1 == 0) {
            mMorphCounter1++;
            morphToSquare(btnMorph, integer(R.integer.mb_animation));
        } else if (mMorphCounter1 == 1) {
            mMorphCounter1 = 0;
            morphToCircle(btnMorph, integer(R.integer.mb_animation));
        }

    }

    private void transformButton() {
    }

    /**
     * The recording shape: size, corner radius and red colors all come from resources, animated
     * over the given duration.
     */
    private void morphToSquare(MorphingButton btnMorph, int duration) {
        MorphingButton.Params square = MorphingButton.Params.create()
                .duration(duration)
                .cornerRadius(dimen(R.dimen.mb_corner_radius_2))
                .width(dimen(R.dimen.mb_width_40))
                .height(dimen(R.dimen.mb_height_40))
                .color(color(R.color.mb_red))
                .colorPressed(color(R.color.mb_red_dark));
        btnMorph.morph(square);
    }

    /**
     * The idle shape. Its pressed and normal colors are the same dark red, so a press shows no
     * color change.
     */
    private void morphToCircle(MorphingButton btnMorph, int duration) {
        MorphingButton.Params circle = MorphingButton.Params.create()
                .duration(duration)
                .cornerRadius(dimen(R.dimen.mb_height_80))
                .width(dimen(R.dimen.mb_width_60))
                .height(dimen(R.dimen.mb_height_60))
                .color(color(R.color.mb_red_dark))
                .colorPressed(color(R.color.mb_red_dark));
        btnMorph.morph(circle);
    }

    /**
     * getDimension returns pixels as a float; the cast drops the fraction.
     */
    public int dimen(@DimenRes int resId) {
        return (int) getResources().getDimension(resId);
    }

    public int color(@ColorRes int resId) {
        return getResources().getColor(resId);
    }

    public int integer(@IntegerRes int resId) {
        return getResources().getInteger(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recorder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = true;

        if (id == R.id.action_help) {
            ThreeSixtyApplication.NotYetImplemented(this.ctx);
        } else if (id == R.id.action_about) {
            Intent intent = new Intent(this.ctx, AboutActivity.class);
            startActivity(intent);
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the preview on every resume, so changes made while another activity was in front
        // show up when the user returns.
        refreshGalleryPreview();

        // The preview player resumes even when the camera does not.
        try {
            // Errors from the recorder are swallowed here so the preview player below still
            // resumes.
            recorder.resume();
        } catch (NoCameraException e) {
        } catch (NullPointerException e) {

        }
        player.resume();

    }

    @Override
    protected void onPause() {
        // Both views are paused before the superclass call.
        player.pause();
        recorder.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                // Only a grant restarts the activity; a denial or an empty result leaves it
                // unchanged.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Let's just restart the activity

                    act.finish();
                    act.startActivity(getIntent());
                    // let's fade between reload transition
                    act.overridePendingTransition(R.anim.fade_transition, R.anim.fade_transition);


                }
            }
        }

    }

    @Override
    public void onRecordingStarted() {
        onMorphButton1Clicked(captureButton);

        // Camera id 0 is tracked as "RecordBack"; any other id is tracked as "RecordSelfie".
        if (ThreeSixtyApplication.CameraId == 0) {
            TrackingUtility.getInstance().trackEvent("RecordBack", "BetaTest");
        } else {
            TrackingUtility.getInstance().trackEvent("RecordSelfie", "BetaTest");
        }

    }

    @Override
    public void onRecordingStopped() {


        // With the counter at 1 this morphs back to the circle; the refresh then picks up the item
        // just recorded.
        onMorphButton1Clicked(captureButton);

        refreshGalleryPreview();


    }


    @Override
    public void onLogin(String token) {

    }

    @Override
    public void onFailure(String message) {

    }

    /**
     * item is written in doInBackground and read in onPostExecute. AsyncTask runs the latter on
     * the main thread after the former returns, so the views are updated only there.
     */
    private class UpdateGallery extends AsyncTask<Void, Void, Void> {

        private GalleryItem item;

        @Override
        protected Void doInBackground(Void... params) {
            ThreeSixtyReader reader = new ThreeSixtyReader();
            item = reader.loadLastGalleryItem();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With no gallery item, the static background shows in place of the preview window.
            if (item != null) {
                galleryButtonBackground.setVisibility(View.INVISIBLE);
                galleryPlayer.setVisibility(View.VISIBLE);

                // Loads the item into the preview player; only the first load also resumes it,
                // since onResume handles later resumes.
                player.loadThreesixty(item);

                if (!firstStart) {
                    firstStart = true;
                    player.resume();
                }

                // Grows the preview from nothing to full size around its center in 300 ms, with a
                // slight overshoot. fillAfter keeps the full size after the animation ends.
                ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setDuration(300);
                scale.setFillAfter(true);
                scale.setInterpolator(new OvershootInterpolator());
                galleryPlayer.startAnimation(scale);

            } else {

                galleryButtonBackground.setVisibility(View.VISIBLE);
                galleryPlayer.setVisibility(View.INVISIBLE);


            }

        }
    }
}
