/*
 * Queues one file for upload to the S3 bucket, with the file's own name as the object key, and
 * attaches a listener that only logs errors, progress and state changes.
 */
package com.torrenex.threesixty.data.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.torrenex.threesixty.util.aws.s3bucket.S3Util;
import com.torrenex.threesixty.util.constants.AWSConstants;

import java.io.File;

public class UploadDataTask extends AsyncTask<File, Void, Void> {

    private static final String TAG = "UploadDataTask";

    private TransferUtility transferUtility;

    public UploadDataTask(Context context) {
        this.transferUtility = S3Util.getTransferUtility(context);
    }

    @Override
    protected Void doInBackground(File... params) {

        // Only params[0] is read; any further files passed in are ignored.
        File fileToUpload = params[0];

        // doInBackground returns as soon as the upload is queued, because TransferUtility runs the
        // transfer itself, so the task finishing does not mean the upload succeeded.
        TransferObserver observer = transferUtility.upload(
                AWSConstants.BUCKET_NAME,     /* The bucket to upload to */
                fileToUpload.getName(),    /* The key for the uploaded object */
                fileToUpload        /* The file where the data to upload exists */
        );
        observer.setTransferListener(new UploadListener());

        return null;
    }

    /**
     * Nothing here reports back to the caller, so a failed upload shows only in the log.
     */
    private class UploadListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            Log.e(TAG, "Error during upload: " + id, e);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                    id, bytesTotal, bytesCurrent));
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(TAG, "onStateChanged: " + id + ", " + newState);
        }
    }
}
