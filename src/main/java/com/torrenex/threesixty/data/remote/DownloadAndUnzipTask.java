/*
 * Downloads one archive for a given id from the S3 bucket into a local file, unpacks it into a
 * folder, then hands control back to the PlayerActivity. doInBackground queues the transfer and
 * polls it until it completes or downloadFailed is set; that flag is shared by the listener
 * callbacks and by the cancel button handler set in the constructor. A finished download goes
 * through unzipFolder, while a failed one tries to delete the target folder. In either case
 * onPostExecute hides the overlay and starts the player, as long as the activity is still alive.
 */
package com.torrenex.threesixty.data.remote;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.torrenex.threesixty.ui.PlayerActivity;
import com.torrenex.threesixty.util.aws.s3bucket.S3Util;
import com.torrenex.threesixty.util.constants.AWSConstants;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;

public class DownloadAndUnzipTask extends AsyncTask<File, Void, Void> {
    private static final String TAG = "DownloadAndUnzipTask";
    private TransferUtility transferUtility;
    /**
     * Written by the listener callbacks and the cancel click, and read by the loop in
     * doInBackground on the worker thread; volatile makes those writes visible to that loop so it
     * can stop.
     */
    private volatile Boolean downloadFailed;
    private ProgressBar progressBar;
    /**
     * Held weakly so the task does not keep a closed activity alive; the listener and
     * onPostExecute check for null, the constructor and click handler do not.
     */
    private WeakReference<PlayerActivity> weakContext;
    private String id;

    private File zipFile;
    private File threesixtyFolder;

    public DownloadAndUnzipTask(PlayerActivity context, String id) {
        this.weakContext = new WeakReference<>(context);
        this.id = id;
        this.downloadFailed = false;

        this.transferUtility = S3Util.getTransferUtility(context);

        // Cancels every download of this TransferUtility; uploads go on. It also sets
        // downloadFailed so that the wait loop in doInBackground stops.
        weakContext.get().shareCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            transferUtility.cancelAllWithType(TransferType.DOWNLOAD);
            downloadFailed = true;
            weakContext.get().hideDownloadOverlay();
            }
        });



    }


    private class DownloadListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            Log.e(TAG, "Error during download: " + id, e);
            downloadFailed = true;
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                    id, bytesTotal, bytesCurrent));
            PlayerActivity activity = weakContext.get();
            if (activity != null) {
                activity.updateDownloadProgress(bytesCurrent, bytesTotal);
            }
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(TAG, "onStateChanged: " + id + ", " + newState);
            if (newState == TransferState.CANCELED || newState == TransferState.FAILED) {
                downloadFailed = true;
            }
        }
    }

    @Override
    protected Void doInBackground(File... params) {

        // Callers must pass at least two files: first the local path the download is written to,
        // then the folder it is unpacked into.
        this.zipFile = params[0];
        this.threesixtyFolder = params[1];

        // The object key is built from the id, so id 42 reads done/42/video.36t.
        TransferObserver observer = transferUtility.download(
                AWSConstants.BUCKET_NAME,     /* The bucket to download from */
                "done/"+ this.id +"/video.36t",    /* The key for the object to download */
                zipFile);        /* The file to download the object to */
        observer.setTransferListener(new DownloadListener());

        // Polls the observer state in a tight loop with no pause; it ends on COMPLETED, or once an
        // error, a CANCELED or FAILED state or the cancel button has set downloadFailed.
        while (observer.getState() != TransferState.COMPLETED && ! this.downloadFailed) {
            Log.d(TAG, "running");
        }

        if (! this.downloadFailed) {
            // unzip file
            unzipFolder(zipFile, threesixtyFolder);
        } else {
            // Only the folder is handled here; the partly written zipFile is left where it is.
            if (threesixtyFolder.isDirectory()) {
                threesixtyFolder.delete();
            }
        }

        return null;
    }





    private void unzipFolder(File fileToUnzip, File folderLocation) {

        try {
            ZipFile zipFile = new ZipFile(fileToUnzip);

            String basePath = folderLocation.getCanonicalPath();
            // Every entry is checked before extractAll, so one bad name stops the extraction
            // before anything is written. Each name is resolved against the target folder: with
            // base /data/t, the entry a/b.jpg gives /data/t/a/b.jpg and passes, while ../x.jpg
            // gives /data/x.jpg and throws.
            for (Object header : zipFile.getFileHeaders()) {
                String entryName = ((FileHeader) header).getFileName();
                String targetPath = new File(folderLocation, entryName).getCanonicalPath();
                if (!targetPath.equals(basePath)
                        && !targetPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry outside of target folder: " + entryName);
                }
            }

            zipFile.extractAll(folderLocation.getAbsolutePath());

            Log.d(TAG, folderLocation.getAbsolutePath());
        } catch (Exception e) {
            // Errors are only logged, and onPostExecute still starts the player. The target folder
            // goes with anything extracted so far, as after a failed download, so the player falls
            // back to the newest 360.
            e.printStackTrace();
            FileUtils.deleteQuietly(folderLocation);
        }

    }

    protected void onPostExecute(Void result) {
        Log.d(TAG, "DownloadAndUnzipTask ready..");
        // The user may have left the player during the download.
        PlayerActivity activity = this.weakContext.get();
        // isFinishing and isDestroyed catch an activity that is still referenced but already
        // closing, which a null check alone would miss.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.hideDownloadOverlay();
        activity.initPlayer(false, true);
        isCancelled();
    }
}
