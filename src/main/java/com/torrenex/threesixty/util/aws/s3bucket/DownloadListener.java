/*
 * Receives transfer-utility callbacks for an S3 download and only logs them: errors at error
 * level, and progress and state changes at debug level.
 */
package com.torrenex.threesixty.util.aws.s3bucket;

import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

/**
 * The Listener to get TransferObserver state change and progress changes of a download operation
 */
public class DownloadListener implements TransferListener {
    /**
     * Uses the S3Util log tag so download messages can be filtered together with the rest of the
     * S3 helper's output.
     */
    private final String TAG = S3Util.TAG;

    @Override
    public void onError(int id, Exception e) {
        Log.e(TAG, "Error during upload: " + id, e);
    }

    @Override
    public void onProgressChanged(int id, long current, long total) {
        // Arguments follow the format's order, so total is printed before current.
        Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                id, total, current));
    }

    @Override
    public void onStateChanged(int id, TransferState newState) {
        Log.d(TAG, "onStateChanged: " + id + ", " + newState);
    }
}
