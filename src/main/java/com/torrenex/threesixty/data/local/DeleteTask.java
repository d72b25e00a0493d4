/*
 * Deletes each given folder and everything in it on a background thread, one folder after another,
 * and returns nothing to the caller.
 */
package com.torrenex.threesixty.data.local;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Deletes the given folders with everything in them, off the UI thread.
 */
public class DeleteTask extends AsyncTask<File, Void, Void> {
    private static final String TAG = "DeleteTask";

    @Override
    protected Void doInBackground(File... folders) {
        for (File folder : folders) {
            try {
                // FileUtils removes the whole tree; if one folder fails, the error is logged and
                // the loop still deletes the remaining folders.
                FileUtils.deleteDirectory(folder);
            } catch (IOException e) {
                Log.e(TAG, "Could not delete " + folder, e);
            }
        }
        return null;
    }
}
