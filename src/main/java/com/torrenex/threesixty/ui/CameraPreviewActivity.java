/*
 * Declares only a log tag and adds no behavior to AppCompatActivity.
 */
package com.torrenex.threesixty.ui;

import android.support.v7.app.AppCompatActivity;

public class CameraPreviewActivity extends AppCompatActivity {

    private static final String TAG = "CameraPreviewActivity";

}
