/*
 * Holds fixed action labels, such as AppStart or Play, for use as the action argument of
 * TrackingUtility.trackEvent.
 */
package com.torrenex.threesixty.util.tracking;

public class TrackingActions {
    public static final String TRACKING_ACTION_APPSTART = "AppStart";
    public static final String TRACKING_ACTION_RECORDING = "Record";
    public static final String TRACKING_ACTION_PLAYING = "Play";
    public static final String TRACKING_ACTION_SHARED = "Share";
    public static final String TRACKING_ACTION_DOWNLOADING = "Download";
}
