// Stand-in for the Piwik Android SDK (not served by any registry): the entry point that hands
// out trackers bound to the application context.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {
    private static Piwik instance;

    private final Context context;

    private Piwik(Context context) {
        this.context = context;
    }

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(context, config);
    }
}
