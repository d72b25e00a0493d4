package com.torrenex.threesixty.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrenex.threesixty.ThreeSixtyApplication;

/**
 * Key-value settings of the app, kept in its private shared preferences. An unset key reads as "".
 */
public class SharedPreferencesWrapper {

    private static final String PREFERENCES_NAME = "threesixty";

    private static SharedPreferences getPreferences() {
        return ThreeSixtyApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String GetValue(String key) {
        return getPreferences().getString(key, "");
    }

    public static void SaveValue(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
