/*
 * Sends analytics hits through one lazily built Piwik tracker. Callers take the shared object from
 * getInstance, then call trackDownload or trackEvent. Each call builds its hit with TrackHelper
 * and sends it through getTracker, which builds the tracker on first use from the Constants
 * endpoint, site id and tracker name, then reuses it.
 */
package com.torrenex.threesixty.util.tracking;

import android.util.Log;

import com.torrenex.threesixty.ThreeSixtyApplication;
import com.torrenex.threesixty.util.constants.Constants;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;
import org.piwik.sdk.extra.DownloadTracker;
import org.piwik.sdk.extra.TrackHelper;

public class TrackingUtility {
    private static TrackingUtility singleton;

    private Tracker tracker;

    private TrackingUtility()  {
    }

    public static TrackingUtility getInstance() {
        if (singleton == null) {
            singleton = new TrackingUtility();
        }
        return singleton;
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker; later calls return the
     * cached tracker.
     */
    private synchronized Tracker getTracker(){
        if(tracker == null) {
            TrackerConfig config = new TrackerConfig(Constants.PIWIK_TRACKING_ENDPOINT, Constants.PIWIK_TRACKING_SITE_ID, Constants.PIWIK_TRACKING_TRACKER_NAME);
            tracker = Piwik.getInstance(ThreeSixtyApplication.getAppContext()).newTracker(config);
        }
        return tracker;
    }

    /**
     * Identifies the download by the checksum of the installed APK, read through the application
     * context.
     */
    public void trackDownload() {
        TrackHelper.track()
                .download()
                .identifier(new DownloadTracker.Extra.ApkChecksum(ThreeSixtyApplication.getAppContext()))
                .with(getTracker());
    }

    public void trackEvent(String action, String name){
        // The category is always Constants.PIWIK_TRACKING_TRACKER_CATEGORY; only the action and name vary per call.
        TrackHelper.track()
                .event(Constants.PIWIK_TRACKING_TRACKER_CATEGORY, action)
                .name(name)
                .with(getTracker());

        // Mirrors the sent category, action and name to the debug log.
        Log.d("TRACKING", Constants.PIWIK_TRACKING_TRACKER_CATEGORY + " - " + action + " - " + name);
    }
}
