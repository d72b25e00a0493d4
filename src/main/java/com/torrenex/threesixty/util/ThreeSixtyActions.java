/*
 * Static entry points for gallery item actions: sharing, deleting, adding and reporting. Sharing
 * either zips and uploads a record that has no upload marker, showing a progress overlay with a
 * cancel button, or sends a text link for one that is marked or received. Delete and add store the
 * item in public static fields that other code can read, and delete also removes the record folder
 * on a background task.
 */
package com.torrenex.threesixty.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.torrenex.threesixty.ThreeSixtyApplication;
import com.torrenex.threesixty.data.local.DeleteTask;
import com.torrenex.threesixty.data.remote.ZipAndUploadTask;
import com.torrenex.threesixty.model.GalleryItem;
import com.torrenex.threesixty.util.aws.s3bucket.S3Util;
import com.torrenex.threesixty.util.tracking.TrackingActions;
import com.torrenex.threesixty.util.tracking.TrackingUtility;
import com.torrenex.threesixty.util.constants.Constants;

import java.io.File;

public class ThreeSixtyActions {
    /**
     * Signal flags and items left for other code to read; nothing in this class resets them.
     */
    public static boolean deleted = false;
    public static GalleryItem deletedItem = null;
    public static boolean added = false;
    public static GalleryItem addedItem = null;

    public static void share(Context ctx, GalleryItem item, View shareOverlay, ProgressBar progressBar, Button cancelButton, Toolbar toolbar) {
        String id = item.getId();
        String threesixtyFolder = item.getFolder().getAbsolutePath();
        // Strips the images subfolder to reach the record folder, so .../36t_1_x/images becomes
        // .../36t_1_x. Without "/images" in the path, substring throws and the catch below
        // swallows it.
        threesixtyFolder = threesixtyFolder.substring(0, threesixtyFolder.lastIndexOf("/images"));

        try {
            File flag = new File(threesixtyFolder + File.separator + "uploaded.true");

            // A present uploaded.true marker or a received folder skips the upload and shares the
            // link directly.
            if(!flag.exists() && !threesixtyFolder.contains("36t_received")) {
                shareOverlay.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.GONE);

                File tempDir = ThreeSixtyFileSystem.GetThreeSixtyTempDirectory();
                // The archive is written into the temp directory as <id>.36t.
                File zip = new File(tempDir.getAbsolutePath() + "/" + id + ".36t");

                ZipAndUploadTask task = new ZipAndUploadTask(ctx, item.getId(), shareOverlay, progressBar, toolbar);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        task.cancel(true);
                        // Cancels every S3 upload, this share's three among them; downloads go on.
                        S3Util.getTransferUtility(ctx).cancelAllWithType(TransferType.UPLOAD);

                        shareOverlay.setVisibility(View.GONE);
                        toolbar.setVisibility(View.VISIBLE);
                    }
                });
                task.execute(item.getFolder(), zip);
            } else {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, Constants.SHARE_LINK_BASE + id);
                ctx.startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        } catch (Exception e){

        }

        // Tracked after every share attempt, including ones whose exception was caught above.
        TrackingUtility.getInstance().trackEvent(TrackingActions.TRACKING_ACTION_SHARED, "BetaTest");
    }

    public static void delete(Context ctx, GalleryItem item) {
        deletedItem = item;
        deleted = true;

        // Deletes the parent of the item's folder, i.e. the whole record folder, on a background
        // task; the flags are set first, so they are visible before deletion finishes.
        new DeleteTask().execute(item.getFolder().getParentFile());
    }

    public static void add(Context ctx, GalleryItem item) {
        // Only records the item; no file work happens here.
        addedItem = item;
        added = true;
    }

    public static void report(Context ctx, GalleryItem value) {
        ThreeSixtyApplication.NotYetImplemented(ctx);
    }
}
