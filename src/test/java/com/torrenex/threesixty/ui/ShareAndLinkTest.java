/*
 * Drives PlayerActivity's share and link flows against BackendStandIn, whose objects() maps bucket
 * keys to stored bytes. Sharing a recorded 360 uploads three objects under upload/: the full
 * archive, a small archive built from the small frames, and the preview. It then starts a chooser
 * with the link. Opening a link fetches done/<id>/video.36t, unzips it into the received folder
 * and plays it; on failure the newest 360 plays or the player closes. The helpers build fixtures:
 * record writes a 360 folder, jpeg and zip make bytes, unzip reads archives back, and open checks
 * the overlay after onCreate before finishing the lifecycle.
 */
package com.torrenex.threesixty.ui;

import static com.torrenex.threesixty.backend.BackendStandIn.objects;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.torrenex.threesixty.R;
import com.torrenex.threesixty.TestDevice;
import com.torrenex.threesixty.backend.BackendStandIn;
import com.torrenex.threesixty.data.remote.UploadDataTask;
import com.torrenex.threesixty.model.GalleryItem;
import com.torrenex.threesixty.model.ThreeSixtySource;
import com.torrenex.threesixty.util.ThreeSixtyFileSystem;
import com.torrenex.threesixty.util.aws.s3bucket.S3Util;
import com.torrenex.threesixty.util.constants.AWSConstants;
import com.torrenex.threesixty.util.constants.Constants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Sharing a 360, opening a shared link and UploadDataTask, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndLinkTest {

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
        BackendStandIn.reset();
        TestDevice.setUp();
    }

    @Test
    public void shareUploadsTheArchivesThenSharesTheLink() throws Exception {
        File rec = record(ThreeSixtySource.RECORDED, "rec1");
        // The share stores the preview unchanged as rec1_preview.36t, so it must be written before
        // the player opens.
        FileUtils.writeByteArrayToFile(new File(rec, "preview.jpg"), jpeg(4));
        PlayerActivity a = open(share("rec1"), "Uploading");

        // started() polls until the chooser arrives, and only then does the test wait for the
        // uploads; the link is SHARE_LINK_BASE followed by the id.
        assertEquals(Constants.SHARE_LINK_BASE + "rec1", sharedLink(started(a)));
        TestDevice.idleUntil("three uploads", () -> objects().keySet().containsAll(Arrays.asList(
                "upload/rec1_small.36t", "upload/rec1_preview.36t", "upload/rec1.36t")));
        // The full archive holds the 8×8 frames, the metadata and the images/ directory entry; the
        // small archive stores the 2×2 copies under the same images/ names.
        Map<String, byte[]> full = unzip(objects().get("upload/rec1.36t"));
        assertEquals("[images/, images/1.jpg, images/2.jpg, metadata.json]", new TreeSet<>(full.keySet()).toString());
        assertArrayEquals(jpeg(8), full.get("images/1.jpg"));
        assertArrayEquals(jpeg(2), unzip(objects().get("upload/rec1_small.36t")).get("images/1.jpg"));
        assertArrayEquals(jpeg(4), objects().get("upload/rec1_preview.36t"));
        // The temp images folder holding the small frames must be gone once the small archive is
        // made.
        assertFalse("the small frames' copy is gone", new File(ThreeSixtyFileSystem.GetThreeSixtyTempDirectory(), "images").exists());
        // At the end the progress bar is full and above zero, the overlay is gone, the toolbar is
        // back and uploaded.true marks the 360.
        assertTrue(a.shareProgress.getProgress() > 0);
        assertEquals(a.shareProgress.getMax(), a.shareProgress.getProgress());
        assertEquals(View.GONE, a.shareOverlay.getVisibility());
        assertEquals(View.VISIBLE, a.toolbar.getVisibility());
        assertTrue(new File(rec, "uploaded.true").exists());

        // Shared before, or received: the link at once, nothing uploaded.
        record(ThreeSixtySource.RECEIVED, "rcv1");
        // The bucket is emptied so that any upload from the two shares below would show up in
        // objects().
        objects().clear();
        for (String id : new String[]{"rec1", "rcv1"}) {
            // A received 360, or one marked uploaded, gives the chooser at once; null means the
            // overlay must already be GONE after onCreate.
            assertEquals(Constants.SHARE_LINK_BASE + id, sharedLink(shadowOf(open(share(id), null)).getNextStartedActivity()));
        }
        assertTrue(objects().isEmpty());
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        File rec = record(ThreeSixtySource.RECORDED, "can1");
        // 6 << 20 is 6,291,456 bytes, above 5 MB (5,242,880); seed 1 keeps the random bytes the
        // same on every run.
        byte[] big = new byte[6 << 20]; // over 5 MB: a multipart upload, as a real 360 makes
        new Random(1).nextBytes(big);
        FileUtils.writeByteArrayToFile(new File(rec, "images/3.jpg"), big);
        // A 500 ms delay per request keeps the upload running when cancel is clicked.
        BackendStandIn.setS3DelayMillis(500);
        PlayerActivity a = open(share("can1"), "Uploading");
        // A PUT on the full archive's key in the request list shows that the upload has begun.
        TestDevice.idleUntil("a part of the upload", () -> BackendStandIn.requests().contains(
                "PUT s3.eu-central-1.amazonaws.com/" + AWSConstants.BUCKET_NAME + "/upload/can1.36t"));
        a.shareCancelButton.performClick();
        assertEquals(View.GONE, a.shareOverlay.getVisibility());
        assertEquals(View.VISIBLE, a.toolbar.getVisibility());
        // Waits for the transfer to leave IN_PROGRESS; it must then be CANCELED, with no chooser
        // and no uploaded.true marker.
        TestDevice.idleUntil("the upload to end", () -> upload(a, "upload/can1.36t").getState() != TransferState.IN_PROGRESS);
        assertEquals(TransferState.CANCELED, upload(a, "upload/can1.36t").getState());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(rec, "uploaded.true").exists());
    }

    @Test
    public void failedShareGivesTheScreenBackAndMayBeTriedAgain() throws Exception {
        // No metadata: no archive can be made and nothing goes up.
        File bare = record(ThreeSixtySource.RECORDED, "bare1");
        // delete() returning true proves the metadata file existed and is now gone.
        assertTrue(new File(bare, "metadata.json").delete());
        // This third small frame belongs to bare1 only; ref1's later small archive is checked to
        // hold just 1.jpg and 2.jpg, which would catch a leftover.
        FileUtils.writeByteArrayToFile(new File(bare, "small/3.jpg"), jpeg(2));
        PlayerActivity a = open(share("bare1"), "Uploading");
        TestDevice.idleUntil("the screen back", () -> a.shareOverlay.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.toolbar.getVisibility());
        assertEquals("Sorry...Error...the 36t was not shared!", ShadowToast.getTextOfLatestToast());

        // The bucket refuses the upload.
        File rec = record(ThreeSixtySource.RECORDED, "ref1");
        // With writes refused, the upload ends FAILED: the toast is shown, and there is no
        // chooser, no marker and nothing stored.
        BackendStandIn.setRefuseWrites(true);
        PlayerActivity b = open(share("ref1"), "Uploading");
        TestDevice.idleUntil("the screen back", () -> b.shareOverlay.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, b.toolbar.getVisibility());
        assertEquals(TransferState.FAILED, upload(b, "upload/ref1.36t").getState());
        assertEquals("Sorry...Error...the 36t was not shared!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());
        assertFalse(new File(rec, "uploaded.true").exists());
        assertTrue(objects().isEmpty());

        // Tried again: shared, the small archive with its own frames only.
        BackendStandIn.setRefuseWrites(false);
        // Once writes are allowed again, the same id shares and the chooser arrives.
        assertEquals(Constants.SHARE_LINK_BASE + "ref1", sharedLink(started(open(share("ref1"), "Uploading"))));
        TestDevice.idleUntil("the small archive", () -> objects().containsKey("upload/ref1_small.36t"));
        assertEquals("[images/, images/1.jpg, images/2.jpg, metadata.json]",
                new TreeSet<>(unzip(objects().get("upload/ref1_small.36t")).keySet()).toString());
    }

    @Test
    public void linkDownloadsUnzipsAndPlays() throws Exception {
        // The link's archive is stored under done/<id>/video.36t, and the view intent must resolve
        // to PlayerActivity.
        objects().put("done/lnk1/video.36t", zip("metadata.json", "images/1.jpg"));
        assertEquals(PlayerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link("lnk1"), 0).activityInfo.name);
        PlayerActivity a = open(link("lnk1"), "Downloading");

        TestDevice.idleUntil("the download", () -> a.shareOverlay.getVisibility() == View.GONE);
        // Exactly one received folder, named 36t_<digits>_<id>, for example 36t_42_lnk1, holding
        // the unzipped frame.
        File[] received = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECEIVED).listFiles();
        assertEquals(1, received.length);
        assertTrue(received[0].getName().matches("36t_\\d+_lnk1"));
        assertTrue(new File(received[0], "images/1.jpg").exists());
        assertEquals("lnk1", a.player.getCurrentThreesixty().getId());
        assertNotNull(a.playerWindow.getDrawable());

        // The gallery's received grid lists the new 360 as its only item.
        GridView grid = Robolectric.buildActivity(GalleryTabbedActivity.class).setup().get().findViewById(R.id.receivedGrid);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("lnk1", ((GalleryItem) grid.getAdapter().getItem(0)).getId());

        // The 360 is on the device now: it plays at once.
        BackendStandIn.requests().clear();
        assertEquals("lnk1", open(link("lnk1"), null).player.getCurrentThreesixty().getId());
        // No request containing "s3." means nothing was downloaded the second time.
        assertTrue(BackendStandIn.requests().stream().noneMatch(r -> r.contains("s3.")));
    }

    @Test
    public void linkKeepsEverythingInsideTheReceivedFolder() throws Exception {
        // own1 is the newest 360 on the device and serves as the fallback below.
        record(ThreeSixtySource.RECORDED, "own1");
        File base = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECEIVED);

        // An archive entry outside the 360's folder: nothing extracted, the newest 360 plays.
        objects().put("done/bad1/video.36t", zip("metadata.json", "images/1.jpg", "../escaped.jpg"));
        PlayerActivity bad = open(link("bad1"), "Downloading");
        TestDevice.idleUntil("the download", () -> bad.shareOverlay.getVisibility() == View.GONE);
        assertArrayEquals(new File[0], base.listFiles());
        assertEquals("own1", bad.player.getCurrentThreesixty().getId());
        assertEquals("Sorry...Error...back to your latest 36t!", ShadowToast.getTextOfLatestToast());

        // An id that climbs out of the received folder, or a link with no id: no download, the newest 360 plays.
        BackendStandIn.requests().clear();
        // "/../../x" climbs out of the received folder; splitting the base at the first ? leaves a
        // link with no id.
        assertEquals("own1", open(link("/../../x"), null).player.getCurrentThreesixty().getId());
        Intent noId = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SHARE_LINK_BASE.split("\\?")[0]));
        assertEquals("own1", open(noId, null).player.getCurrentThreesixty().getId());
        assertTrue(BackendStandIn.requests().stream().noneMatch(r -> r.contains("s3.")));

        // Cancelled: the overlay goes, nothing is kept, the newest 360 plays.
        objects().put("done/slow1/video.36t", zip("metadata.json", "images/1.jpg"));
        BackendStandIn.setS3DelayMillis(500);
        PlayerActivity cancelled = open(link("slow1"), "Downloading");
        // The fallback shows a toast, so the wait watches for the toast count to rise past this
        // value.
        int toasts = ShadowToast.shownToastCount();
        cancelled.shareCancelButton.performClick();
        assertEquals(View.GONE, cancelled.shareOverlay.getVisibility());
        TestDevice.idleUntil("the fallback", () -> ShadowToast.shownToastCount() > toasts);
        assertArrayEquals(new File[0], base.listFiles());
        assertEquals("own1", cancelled.player.getCurrentThreesixty().getId());
    }

    @Test
    public void linkWithNothingToFallBackOnClosesThePlayer() throws Exception {
        // Not in the bucket, and no 360 on the device.
        PlayerActivity missing = open(link("gone1"), "Downloading");
        TestDevice.idleUntil("the player closed", missing::isFinishing);
        assertEquals("Sorry...Error...this 36t is not available!", ShadowToast.getTextOfLatestToast());

        // Left with back during the download: nothing is played or shown afterwards.
        objects().put("done/slow2/video.36t", zip("metadata.json", "images/1.jpg"));
        BackendStandIn.setS3DelayMillis(500);
        PlayerActivity left = open(link("slow2"), "Downloading");
        left.onBackPressed();
        assertTrue(left.isFinishing());
        int toasts = ShadowToast.shownToastCount();
        TestDevice.idleUntil("the download's end", () -> left.task.getStatus() == AsyncTask.Status.FINISHED);
        // One more idle runs anything the finished task posted, so the toast count and the empty
        // player reflect its end.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(left.player.getCurrentThreesixty());
    }

    @Test
    public void uploadDataTaskStoresTheFileUnderItsName() throws Exception {
        // UploadDataTask uses the file's own name as the key, here notes.txt at the bucket's root.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        FileUtils.writeByteArrayToFile(file, jpeg(3));
        new UploadDataTask(RuntimeEnvironment.getApplication()).execute(file);
        TestDevice.idleUntil("notes.txt in the bucket", () -> objects().containsKey("notes.txt"));
        assertArrayEquals(jpeg(3), objects().get("notes.txt"));
    }

    /**
     * The id extra plus share=true opens the player in share mode.
     */
    private static Intent share(String id) {
        return new Intent().putExtra("id", id).putExtra("share", true);
    }

    /**
     * A view intent for SHARE_LINK_BASE followed by the id, as a tapped link arrives.
     */
    private static Intent link(String id) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SHARE_LINK_BASE + id));
    }

    /** Opens the player; checks the overlay right after onCreate (label, or null for none). */
    private static PlayerActivity open(Intent intent, String overlayLabel) {
        // Stopping after create() lets the overlay be checked before start, resume and visible
        // run.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).create();
        PlayerActivity a = controller.get();
        assertEquals(overlayLabel == null ? View.GONE : View.VISIBLE, a.shareOverlay.getVisibility());
        if (overlayLabel != null) {
            assertEquals(overlayLabel, a.shareLabel.getText().toString());
        }
        return controller.start().resume().visible().get();
    }

    private static Intent started(Activity a) throws InterruptedException {
        // A one-element array holds the result because the lambda cannot assign a local, and
        // getNextStartedActivity hands each intent out only once.
        Intent[] next = new Intent[1];
        TestDevice.idleUntil("a started activity", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The chooser wraps the send intent as EXTRA_INTENT, and the link is that intent's EXTRA_TEXT.
     */
    private static String sharedLink(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static TransferObserver upload(Activity a, String key) {
        for (TransferObserver o : S3Util.getTransferUtility(a).getTransfersWithType(TransferType.UPLOAD)) {
            if (o.getKey().equals(key)) {
                return o;
            }
        }
        // Reached only when no upload transfer has this key.
        throw new AssertionError("no upload of " + key);
    }

    /** A 360 as the recorder leaves it: two frames, their small copies, metadata. */
    private static File record(ThreeSixtySource source, String id) throws Exception {
        // The folder is named 36t_<current millis>_<id>; it gets two 8×8 frames, two 2×2 small
        // copies and metadata such as {"id":"rec1"}.
        File dir = ThreeSixtyFileSystem.GetThreeSixtyDirectory(source, "36t_" + System.currentTimeMillis() + "_" + id);
        for (int i = 1; i <= 2; i++) {
            FileUtils.writeByteArrayToFile(new File(dir, "images/" + i + ".jpg"), jpeg(8));
            FileUtils.writeByteArrayToFile(new File(dir, "small/" + i + ".jpg"), jpeg(2));
        }
        FileUtils.writeStringToFile(new File(dir, "metadata.json"), "{\"id\":\"" + id + "\"}", "UTF-8");
        return dir;
    }

    private static byte[] jpeg(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank size×size bitmap as a quality-90 JPEG; assertArrayEquals above relies on the
        // same size giving the same bytes on every call.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each .jpg entry gets an 8×8 JPEG, and any other entry gets the two bytes "{}".
                zip.write(name.endsWith(".jpg") ? jpeg(8) : "{}".getBytes());
            }
        }
        return out.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] archive) throws Exception {
        // ZipFile reads from a file, so the bytes are written to a temp file first; the map is
        // keyed by entry name and includes directory entries.
        File file = File.createTempFile("archive", ".zip");
        FileUtils.writeByteArrayToFile(file, archive);
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                entries.put(e.getName(), IOUtils.toByteArray(zip.getInputStream(e)));
            }
        }
        return entries;
    }
}
