/*
 * Shows a fixed screen from its layout; it keeps no state and reads nothing from its intent.
 */
package com.torrenex.threesixty.ui.about;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torrenex.threesixty.R;

/**
 * Shows what the app is.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
