/*
 * Holds process-wide static state: the application context, a camera id and the current gallery
 * item. onCreate fills the context first, then records a download and an app-start event, and
 * finally initialises Cognito with that stored context.
 */
package com.torrenex.threesixty;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.torrenex.threesixty.model.GalleryItem;
import com.torrenex.threesixty.util.aws.cognito.CognitoUtil;
import com.torrenex.threesixty.util.tracking.TrackingActions;
import com.torrenex.threesixty.util.tracking.TrackingUtility;

public class ThreeSixtyApplication extends Application {

    private static Context context;
    public static int CameraId = 0;
    public static GalleryItem CurrentGalleryItem;

    /**
     * Returns null until onCreate has stored the context, so callers must not use it before the
     * application is created.
     */
    public static Context getAppContext() {
        return ThreeSixtyApplication.context;
    }

    public void onCreate() {
        super.onCreate();
        ThreeSixtyApplication.context = getApplicationContext();
        TrackingUtility.getInstance().trackDownload();
        TrackingUtility.getInstance().trackEvent(TrackingActions.TRACKING_ACTION_APPSTART, "BetaTest");
        CognitoUtil.init(context);
    }

    public static void NotYetImplemented(Context ctx) {
        Toast.makeText(ctx, "Not yet implemented.. :/", Toast.LENGTH_SHORT).show();
    }
}
