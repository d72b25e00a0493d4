/*
 * Checks that app start, a link download, playing, sharing and a back-camera capture each send an
 * event hit that BackendStandIn.piwikHits records. The single test drives these entry points one
 * after another. It then waits for each expected event string and for the download hit, and
 * finally requires every hit to carry the same site prefix.
 */
package com.torrenex.threesixty;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.torrenex.threesixty.backend.BackendStandIn;
import com.torrenex.threesixty.model.ThreeSixtySource;
import com.torrenex.threesixty.ui.PlayerActivity;
import com.torrenex.threesixty.ui.RecorderActivity;
import com.torrenex.threesixty.util.ThreeSixtyFileSystem;
import com.torrenex.threesixty.util.constants.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start, downloading, playing, sharing and recording reach the Piwik stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        // before this test's app start, which sends the AppStart and download hits
        BackendStandIn.start();
        // Clearing right after start drops hits left by other test classes, so the waits below see
        // only hits from this class.
        BackendStandIn.piwikHits().clear();
    }

    @Test
    public void entryPointsSendTheirHits() throws Exception {
        TestDevice.setUp();
        // Builds a recorded 360 with id abc: one 8×8 JPEG frame, plus an uploaded.true marker in
        // the 360's folder, so the later share of abc needs no upload.
        File images = ThreeSixtyFileSystem.GetDefaultImagesDirectory(ThreeSixtySource.RECORDED, "36t_1_abc");
        try (FileOutputStream out = new FileOutputStream(new File(images, "1.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new File(images.getParentFile(), "uploaded.true").createNewFile();

        // a link to a 360 not on the device: Download and Play; cancelled, as its task holds AsyncTask's queue
        PlayerActivity link = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SHARE_LINK_BASE + "xyz"))).setup().get();
        link.shareCancelButton.performClick();
        // Waiting for the task's closing log line frees AsyncTask's serial queue before the next
        // player opens.
        TestDevice.idleUntil("download task end", () -> ShadowLog.getLogsForTag("DownloadAndUnzipTask").stream()
                .anyMatch(l -> l.msg.equals("DownloadAndUnzipTask ready..")));
        // sharing a 360 already uploaded: Play and Share
        Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("id", "abc").putExtra("share", true)).setup();
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        // CameraId is 0 after TestDevice.setUp, which is the back camera there, so the capture
        // yields the RecordBack hit.
        recorder.findViewById(R.id.captureButton).performClick();

        // For Share, for example, the wait looks for "e_c=Android&e_a=Share&e_n=BetaTest"; on
        // timeout the message lists every hit seen.
        for (String action : new String[]{"AppStart", "Download", "Play", "Share", "RecordBack"}) {
            String hit = "e_c=Android&e_a=" + action + "&e_n=BetaTest";
            TestDevice.idleUntil(hit + " in " + BackendStandIn.piwikHits(),
                    () -> BackendStandIn.piwikHits().stream().anyMatch(h -> h.contains(hit)));
        }
        // The download parameter is URL-encoded: "%3A%2F%2F" is "://".
        TestDevice.idleUntil("download hit", () -> BackendStandIn.piwikHits().stream().anyMatch(
                h -> h.contains("download=http%3A%2F%2Fcom.torrenex.threesixty")));
        // Checked last, once every awaited hit has arrived, so the prefix rule covers all of them.
        assertTrue(BackendStandIn.piwikHits().stream().allMatch(h -> h.startsWith("idsite=4&rec=1&")));
    }
}
