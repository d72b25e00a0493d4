/*
 * Packs a captured 360 for sharing, queues its files for upload to the S3 bucket under the upload/
 * prefix, and opens the share sheet once the main archive arrives. doInBackground first builds and
 * queues a small archive from the sibling small folder, then queues the preview image if there is
 * one, and last zips and queues the full images folder. Only that last transfer gets an
 * UploadListener, which drives the progress bar, writes an uploaded.true marker and shares a link
 * built from the id. The overlay, progress bar and toolbar passed in are used by onPostExecute and
 * by that listener.
 */
package com.torrenex.threesixty.data.remote;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.torrenex.threesixty.util.aws.s3bucket.S3Util;
import com.torrenex.threesixty.util.constants.AWSConstants;
import com.torrenex.threesixty.util.constants.Constants;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;

public class ZipAndUploadTask extends AsyncTask<File, Void, Void> {
    private static final String TAG = "ZipAndUploadTask";
    private TransferUtility transferUtility;
    private View shareOverlay;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private File folderToZip;
    private String threesixtyId;
    private Context context;
    /**
     * Set on the worker thread and read in onPostExecute; false means the full archive could not
     * be built, so the share has failed.
     */
    private boolean zipped;

    public ZipAndUploadTask(Context context, String id, View shareOverlay, ProgressBar progressBar, Toolbar toolbar) {
        this.context = context;
        this.threesixtyId = id;
        this.shareOverlay = shareOverlay;
        this.progressBar = progressBar;
        this.toolbar = toolbar;

        this.transferUtility = S3Util.getTransferUtility(context);
    }

    @Override
    protected Void doInBackground(File... params) {

        // params[0] must be a path containing /images and params[1] a path ending in .36t; without
        // either marker the substring calls below throw.
        this.folderToZip = params[0];
        File zipFileLocationDefault = params[1];


        String zipFileLocationSmallString = zipFileLocationDefault.getAbsolutePath();
        // For example /s/abc.36t becomes /s/abc_small.36t, next to the full archive.
        zipFileLocationSmallString = zipFileLocationSmallString.substring(0, zipFileLocationSmallString.lastIndexOf(".36t")) + "_small.36t";

        File zipFileLocationSmall = new File(zipFileLocationSmallString);

        // The small archive is built and queued before the full archive is zipped. It is only
        // queued when it could be made.
        if (zipFolderSmall(this.folderToZip, zipFileLocationSmall)) {
            //upload small zip
            transferUtility.upload(
                    AWSConstants.BUCKET_NAME,     /* The bucket to upload to */
                    "upload/"+zipFileLocationSmall.getName(),    /* The key for the uploaded object */
                    zipFileLocationSmall        /* The file where the data to upload exists */
            );
        }

        //upload preview img
        String previewFileLocationString = zipFileLocationDefault.getAbsolutePath();
        previewFileLocationString = previewFileLocationString.substring(0, previewFileLocationString.lastIndexOf(".36t")) + "_preview.36t";
        // The preview key keeps only the file name: /s/abc.36t gives abc_preview.36t, uploaded as
        // upload/abc_preview.36t even though the file sent is a JPEG.
        previewFileLocationString = previewFileLocationString.substring(previewFileLocationString.lastIndexOf("/") + 1);

        String previewLocation = folderToZip.getAbsolutePath();
        // The image is looked for beside the images folder, so /d/42/images gives
        // /d/42/preview.jpg; a missing preview is skipped without notice.
        previewLocation = previewLocation.substring(0, previewLocation.lastIndexOf("/images"))+"/preview.jpg";

        File uploadFile3 = new File(previewLocation);
        if(uploadFile3.exists()){
            transferUtility.upload(
                    AWSConstants.BUCKET_NAME,     /* The bucket to upload to */
                    "upload/"+previewFileLocationString,    /* The key for the uploaded object */
                    uploadFile3        /* The file where the data to upload exists */
            );
        }


        //start zipping/uploading normal file
        // If that fails nothing more is uploaded, and onPostExecute gives the screen back. A share
        // cancelled while zipping uploads nothing more either.
        zipped = zipFolder(this.folderToZip, zipFileLocationDefault);
        if (!zipped || isCancelled()) {
            return null;
        }

        // Only this transfer is watched; the small archive and the preview are queued with no
        // listener, so a failure there neither stops the share nor shows on screen.
        TransferObserver observer2 = transferUtility.upload(
                AWSConstants.BUCKET_NAME,     /* The bucket to upload to */
                "upload/"+zipFileLocationDefault.getName(),    /* The key for the uploaded object */
                zipFileLocationDefault        /* The file where the data to upload exists */
        );
        observer2.setTransferListener(new UploadListener());

        return null;
    }

    private boolean zipFolderSmall(File folderToZip, File zipFileLocation) {

        try {
            ZipFile zipFile = new ZipFile(zipFileLocation);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            String smallFolderString = folderToZip.getAbsolutePath();
            // The frames come from a folder named small next to the given one: /d/42/images leads
            // to /d/42/small, and metadata.json is read from /d/42.
            smallFolderString = smallFolderString.substring(0, smallFolderString.lastIndexOf("/")) + "/small";

            String tempImageFolderLocation = zipFileLocation.getParent();
            File tempImageFolder = new File(tempImageFolderLocation + "/images");

            File smallFolderToZip = new File(smallFolderString);
            // A copy left by a failed share would otherwise go into this archive too.
            FileUtils.deleteDirectory(tempImageFolder);
            // The frames are copied to a folder named images beside the archive, so the small
            // archive stores them under the same folder name as the full one.
            FileUtils.copyDirectory(smallFolderToZip, tempImageFolder);

            zipFile.addFile(new File(smallFolderToZip.getParentFile().getAbsolutePath() + "/metadata.json"), parameters);

            zipFile.addFolder(tempImageFolder.getAbsolutePath(), parameters);

            // Removed with its content, so the next share does not carry these frames again.
            FileUtils.deleteDirectory(tempImageFolder);

            Log.d(TAG, smallFolderToZip.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean zipFolder(File folderToZip, File zipFileLocation) {

        try {
            ZipFile zipFile = new ZipFile(zipFileLocation);

            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            // metadata.json is taken from the parent of the images folder and added before the
            // folder's content.
            zipFile.addFile(new File(folderToZip.getParentFile().getAbsolutePath() + "/metadata.json"), parameters);

            zipFile.addFolder(folderToZip.getAbsolutePath(), parameters);

            Log.d(TAG, folderToZip.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void onPostExecute(Void result) {
        Log.d(TAG, "ZipAndUploadTask ready..");
        // Only a zipping failure is reported here; upload results come later through the listener,
        // since doInBackground returns as soon as the transfer is queued.
        if (!zipped) {
            shareFailed();
        }
    }

    /**
     * Gives the screen back and tells the user that nothing was shared.
     */
    private void shareFailed() {
        shareOverlay.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        Toast.makeText(context, "Sorry...Error...the 36t was not shared!", Toast.LENGTH_LONG).show();
    }

    private class UploadListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            Log.e(TAG, "Error during upload: " + id, e);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                    id, bytesTotal, bytesCurrent));

            // Max and progress are set again on every callback, so the bar follows the bytes of
            // the full archive.
            progressBar.setMax((int) bytesTotal);
            progressBar.setProgress((int) bytesCurrent);


        }


        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(TAG, "onStateChanged: " + id + ", " + newState);
            if (newState == TransferState.COMPLETED) {
                String targetDirectory = folderToZip.getAbsolutePath();
                targetDirectory = targetDirectory.substring(0, targetDirectory.lastIndexOf("/images"));

                // The marker goes beside the images folder, so /d/42/images gives
                // /d/42/uploaded.true; if it cannot be created the error is swallowed and the
                // share still goes on.
                File uploadedTrue = new File(targetDirectory + File.separator + "uploaded.true");
                try {
                    uploadedTrue.createNewFile();
                } catch (Exception e) {

                }


                shareOverlay.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The shared text is Constants.SHARE_LINK_BASE followed by the id.
                share.putExtra(Intent.EXTRA_TEXT, Constants.SHARE_LINK_BASE + threesixtyId);
                context.startActivity(Intent.createChooser(share, "Share via"));
            } else if (newState == TransferState.FAILED) {
                shareFailed();
            }
        }
    }
}
