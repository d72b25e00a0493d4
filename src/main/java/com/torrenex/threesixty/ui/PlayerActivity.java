/*
 * Shows one 360° in a ThreeSixtyPlayer, chosen either by an "id" intent extra or by an id parsed
 * from the intent's data link. For a link, it searches the recorded and then the received base
 * directories for a folder whose name ends in "_" plus the id. If none is found, a
 * DownloadAndUnzipTask fetches the archive into a new received folder while an overlay covers the
 * screen; updateDownloadProgress and hideDownloadOverlay are public so the overlay can be updated
 * from outside. initPlayer loads the requested id, or else the newest 360, and closes the activity
 * when neither exists. The initialized flag keeps onResume and onPause away from the player until
 * initPlayer has run.
 */
package com.torrenex.threesixty.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.torrenex.threesixty.R;
import com.torrenex.threesixty.data.remote.DownloadAndUnzipTask;
import com.torrenex.threesixty.model.ThreeSixtySource;
import com.torrenex.threesixty.ui.view.ThreeSixtyPlayer;
import com.torrenex.threesixty.util.ThreeSixtyActions;
import com.torrenex.threesixty.util.ThreeSixtyFileSystem;
import com.torrenex.threesixty.util.aws.s3bucket.S3Util;
import com.torrenex.threesixty.util.tracking.TrackingActions;
import com.torrenex.threesixty.util.tracking.TrackingUtility;

import java.io.File;
import java.io.IOException;

/**
 * Uses the {@link ThreeSixtyPlayer} to load an existing 360°.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "PlayerActivity";
    ThreeSixtyPlayer player;
    TextView headingTextView;
    ImageView playerWindow;
    ProgressBar playerProgress;

    TextView shareLabel;
    View shareOverlay;
    Toolbar toolbar;
    ProgressBar shareProgress;
    public Button shareCancelButton;

    Activity act;
    Context ctx;
    /**
     * Kept as a field only; nothing in this activity cancels or reads it after execute.
     */
    DownloadAndUnzipTask task;
    String id;
    /**
     * Boxed so it can be null; initPlayer shares only when it is non-null and true. On the link
     * path it is never assigned, so it stays null and nothing is shared.
     */
    Boolean share;

    /**
     * Stays false on the download path when there is no older 360 to show, so pausing and resuming
     * then leave the empty player untouched.
     */
    boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        act = this;
        // Must run first: player, shareOverlay and the toolbar used below are all set up inside
        // initUi.
        initUi();

        Uri intentData = getIntent().getData();
        if (intentData == null) {
            share = null;
            this.id = getIntent().getStringExtra("id");
            // A missing extra reads as false.
            this.share = getIntent().getBooleanExtra("share", false);
            initPlayer();
        } else {
            // Expects a link like "...?id=abc"; the id is the part after the first '=' and before
            // any second '='. A link without one gives an empty id.
            String[] linkParts = intentData.toString().split("=");
            this.id = linkParts.length > 1 ? linkParts[1] : "";
            // The result is used only as a null check here; initPlayer repeats the lookup itself.
            String threesixty = checkExisting36t(this.id);

            if (threesixty == null) {
                // Folder name example: "36t_1500000000000_abc". It ends with the id so
                // checkExisting36t finds it next time.
                String folderName = "36t_" + System.currentTimeMillis() + "_" + id;
                File receivedBase = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECEIVED);
                // The id comes from the link and could hold "../" or be empty. If the folder would
                // land outside the received base, or there is no id, nothing is downloaded and the
                // fallback player is shown.
                if (this.id.isEmpty() || !isInsideDirectory(receivedBase, new File(receivedBase, folderName))) {
                    initPlayer();
                } else {
                    showDownloadOverlay();
                    // When an older 360 exists, it is loaded behind the overlay while the download
                    // runs. Passing true marks this as the first launch, which suppresses the
                    // "back to your latest" toast.
                    String newestThreeSixty = player.getNewestThreeSixtyId();
                    if (newestThreeSixty != null) {
                        initPlayer(true);
                    }
                    File tempDir = ThreeSixtyFileSystem.GetThreeSixtyTempDirectory();
                    File outputDir = ThreeSixtyFileSystem.GetThreeSixtyDirectory(ThreeSixtySource.RECEIVED, folderName);
                    // Every download uses the same fixed name, video.36t, in the temp directory.
                    File downloadFile = new File(tempDir.getAbsolutePath() + "/video.36t");
                    task = new DownloadAndUnzipTask(this, this.id);
                    // Gets the archive path first and the unpack folder second.
                    task.execute(downloadFile, outputDir);
                    TrackingUtility.getInstance().trackEvent(TrackingActions.TRACKING_ACTION_DOWNLOADING, "BetaTest");
                }
            } else {
                //The threesixty already exists locally
                initPlayer();
            }
        }

        // Runs on every path, including the one where initPlayer has already called finish().
        TrackingUtility.getInstance().trackEvent(TrackingActions.TRACKING_ACTION_PLAYING, "BetaTest");
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. For example, with base
     * /data/received and id "/../../x", the folder "36t_1_/../../x" resolves to /data/x and fails
     * the check. The trailing separator keeps a sibling such as /data/received2 and the base
     * itself from counting as inside. An IOException is treated as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets max before progress so the bar clamps the new progress against the current range. Both
     * longs are cast to int, so values above Integer.MAX_VALUE wrap.
     */
    public void updateDownloadProgress(long progress, long max) {
        shareProgress.setMax((int) max);
        shareProgress.setProgress((int) progress);
    }

    public void hideDownloadOverlay() {
        shareOverlay.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        // Puts the label back to "Uploading", the text for when ThreeSixtyActions.share reuses the
        // same overlay.
        shareLabel.setText("Uploading");
    }

    public void showDownloadOverlay() {
        shareOverlay.setVisibility(View.VISIBLE);
        // Hiding the toolbar also hides its menu and up arrow while the download runs; the back
        // key still works.
        toolbar.setVisibility(View.GONE);
        shareLabel.setText("Downloading");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only landscape reacts: it opens turnDeviceHint on top of this activity.
            Intent startIntent = new Intent(ctx, turnDeviceHint.class);
            startActivity(startIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels every S3 transfer of any type, not just this activity's download, before the
        // activity is closed.
        S3Util.getTransferUtility(ctx).cancelAllWithType(TransferType.ANY);
        super.onBackPressed();
    }

    /**
     * Initializes the userinterface of this activity.
     */
    private void initUi() {
        //Load player
        setContentView(R.layout.activity_player);

        //Load toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        //Get controls
        playerWindow = findViewById(R.id.playerWindow);
        headingTextView = findViewById(R.id.headingText);

        //Create player
        player = new ThreeSixtyPlayer(this);
        // The player is built in code and fills the frame with id "layout". It reports heading
        // text and its window image through the two views registered below.
        player.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) findViewById(R.id.layout)).addView(player);
        player.setKeepScreenOn(true);
        player.registerOrientationTextView(headingTextView);
        player.registerPlayerWindow(playerWindow);

        // The same overlay, bar, button and label serve both the download overlay here and
        // ThreeSixtyActions.share in initPlayer.
        shareOverlay = findViewById(R.id.lockedScreen);
        shareProgress = findViewById(R.id.uploadProgressBar);
        shareCancelButton = findViewById(R.id.uploadCancelButton);
        shareLabel = findViewById(R.id.lockedScreenTextLabel);
    }


    /**
     * Try to match the given id with an existing threesixty.
     *
     * @param id the threesixty id to look for
     * @return the path of the matching threesixty folder, or null if there is none
     */
    public String checkExisting36t(String id) {
        File recordedThreesixtyFolder = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECORDED);
        File receivedThreesixtyFolder = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECEIVED);


        // A missing base directory is created first; if mkdirs fails, that source is skipped.
        // Recorded folders are searched before received ones, so a recorded match wins. With an
        // empty id, the test becomes endsWith("_"), which matches any folder name ending in an
        // underscore.
        if (recordedThreesixtyFolder.exists() || recordedThreesixtyFolder.mkdirs()) {
            for (File folder : recordedThreesixtyFolder.listFiles()) {
                // The folder name ends with "_" and the id, as in "36t_1500000000000_abc".
                if (folder.getName().endsWith("_" + id)) {
                    return folder.getAbsolutePath();
                }
            }
        }

        if (receivedThreesixtyFolder.exists() || receivedThreesixtyFolder.mkdirs()) {
            for (File folder : receivedThreesixtyFolder.listFiles()) {
                if (folder.getName().endsWith("_" + id)) {
                    return folder.getAbsolutePath();
                }
            }
        }

        // Reached only when neither directory holds a matching folder.
        return null;
    }

    public void initPlayer() {
        initPlayer(false, false);
    }

    public void initPlayer(Boolean firstLaunch) {
        initPlayer(firstLaunch, false);
    }

    /**
     * Sets initialized before any other step, so it is true even when the fallback path ends in
     * finish().
     */
    public void initPlayer(Boolean firstLaunch, Boolean addedThreesixty) {
        initialized = true;

        // Loads by id, not by the path the lookup returns; the lookup only confirms that a
        // matching folder exists.
        if (this.checkExisting36t(this.id) != null) {
            player.loadThreesixtyById(this.id);

            // Only the three-argument call can pass true; both shorter overloads pass false.
            if (addedThreesixty) {
                ThreeSixtyActions.add(ctx, player.getCurrentThreesixty());
            }
        } else {
            //Fall back to the newest threesixty
            String newestThreeSixty = player.getNewestThreeSixtyId();
            if (newestThreeSixty == null) {
                // No 360 of the user's own to fall back to: the player closes.
                Toast.makeText(ctx, "Sorry...Error...this 36t is not available!",
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            player.loadThreesixtyById(newestThreeSixty);
            // A first launch falls back silently, as onCreate does while a download is in
            // progress.
            if (!firstLaunch) {
                Toast.makeText(ctx, "Sorry...Error...back to your latest 36t!",
                        Toast.LENGTH_LONG).show();
            }
        }


        // Runs after loading, so getCurrentThreesixty returns whichever 360 was just loaded, the
        // fallback included.
        if (share != null && share == true) {
            ThreeSixtyActions.share(ctx, player.getCurrentThreesixty(), this.shareOverlay, this.shareProgress, this.shareCancelButton, this.toolbar);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local shadows the field id, which holds the 360's id.
        int id = item.getItemId();
        boolean processed = true;

        if (id == R.id.action_share) {
            // Sharing from the menu only shows a toast.
            Toast.makeText(ctx, "Sorry...we had to disable sharing after the beta. But it will be available again after launch!", Toast.LENGTH_LONG).show();
        } else if (id == R.id.action_delete) {
            ThreeSixtyActions.delete(ctx, this.player.getCurrentThreesixty());
            // Closes the player right after deleting, so the deleted 360 is not left on screen.
            this.finish();
        } else if (id == R.id.action_report) {
            ThreeSixtyActions.report(ctx, this.player.getCurrentThreesixty());
        } else if (id == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it also cancels all S3 transfers.
            onBackPressed();
        } else {
            processed = super.onOptionsItemSelected(item);
        }


        return processed;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Before initPlayer has run, nothing is loaded, so resume is skipped.
        if (initialized) {
            player.resume();
        }
    }

    @Override
    protected void onPause() {
        if (initialized) {
            player.pause();
        }
        super.onPause();
    }


}
