/*
 * Robolectric tests of the gallery, the player and the recorder's preview, run against recordings
 * written straight into app storage. recording builds a folder named 36t_<number>_<id> filled with
 * blank JPEG frames. TestDevice.turnTo sets the heading the player reacts to, and shown reports
 * which file an ImageView's bitmap was decoded from, so each assertion compares frame paths. The
 * tests show that the part after the second underscore becomes the item id and that a larger
 * number sorts first.
 */
package com.torrenex.threesixty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torrenex.threesixty.model.GalleryItem;
import com.torrenex.threesixty.ui.GalleryTabbedActivity;
import com.torrenex.threesixty.ui.PlayerActivity;
import com.torrenex.threesixty.ui.RecorderActivity;
import com.torrenex.threesixty.ui.view.ThreeSixtyPlayer;
import com.torrenex.threesixty.util.ThreeSixtyActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayerGalleryTest {

    /** Puts a 360 of real JPEG frames 1.jpg..n.jpg at vrtw/dir/name (moved in whole, as the app's tasks may look). */
    static File recording(String dir, String name, int frames) throws IOException {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Frames are written into a temporary folder first, so the final folder appears complete
        // in a single rename; with frames = 0 it contains an empty images folder.
        File tmp = new File(files, "tmp/" + name), images = new File(tmp, "images"), rec = new File(files, "vrtw/" + dir + "/" + name);
        images.mkdirs();
        for (int k = 1; k <= frames; k++) {
            try (OutputStream out = new FileOutputStream(new File(images, k + ".jpg"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // renameTo does not create parent folders, so vrtw/<dir> must exist before the move.
        rec.getParentFile().mkdirs();
        assertTrue(tmp.renameTo(rec));
        return rec;
    }

    static String shown(ImageView view) {
        // Works only when the view holds a BitmapDrawable; Robolectric's shadow bitmap records the
        // file path the bitmap was decoded from.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    private static String frame(File rec, int k) {
        return new File(rec, "images/" + k + ".jpg").getAbsolutePath();
    }

    private static PlayerActivity play(String id) {
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("id", id)).setup().get();
    }

    private static void touch(Activity a, int action, int x) {
        long t = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant, and y stays at 300, so only x
        // carries the gesture.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 300, 0));
    }

    @Before
    public void device() {
        TestDevice.setUp();
    }

    @Test
    public void galleryListsBothTabsAndOpensThePlayer() throws Exception {
        recording("36t_recorded", "36t_1000_old", 2);
        File newest = recording("36t_recorded", "36t_2000_new", 2);
        File got = recording("36t_received", "36t_1500_got", 1);
        RecorderActivity r = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        r.findViewById(R.id.galleryButton).performClick();
        // Building the gallery from the recorder's own intent checks where the gallery button
        // leads.
        Intent open = shadowOf(r).getNextStartedActivity();
        GalleryTabbedActivity g = Robolectric.buildActivity(GalleryTabbedActivity.class, open).setup().get();

        GridView recorded = g.findViewById(R.id.recordedGrid);
        assertEquals(2, recorded.getAdapter().getCount());
        // Folder 36t_2000_new outranks 36t_1000_old, so the newest recording comes first.
        assertEquals("new", ((GalleryItem) recorded.getAdapter().getItem(0)).getId());
        assertEquals("old", ((GalleryItem) recorded.getAdapter().getItem(1)).getId());
        assertEquals(frame(newest, 1), shown((ImageView) recorded.getChildAt(0)));
        ((TabHost) g.findViewById(R.id.tabHost)).setCurrentTab(1);
        // Running the pending main-looper work lets the newly shown grid lay out its cells before
        // getChildAt is called.
        shadowOf(Looper.getMainLooper()).idle();
        GridView received = g.findViewById(R.id.receivedGrid);
        assertEquals(1, received.getAdapter().getCount());
        assertEquals(frame(got, 1), shown((ImageView) received.getChildAt(0)));

        // Clicking the first cell must start the player with that item's id as the id extra.
        recorded.performItemClick(recorded.getChildAt(0), 0, 0);
        Intent play = shadowOf(g).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("new", play.getStringExtra("id"));
    }

    @Test
    public void playsByTurningAndSwiping() throws Exception {
        File rec = recording("36t_recorded", "36t_1000_abc", 12);
        PlayerActivity p = play("abc");
        ImageView window = p.findViewById(R.id.playerWindow);
        TextView heading = p.findViewById(R.id.headingText);
        assertEquals(frame(rec, 1), shown(window));
        TestDevice.turnTo(3);
        assertEquals(frame(rec, 4), shown(window));
        assertEquals("3°", heading.getText().toString());
        touch(p, MotionEvent.ACTION_DOWN, 300);
        touch(p, MotionEvent.ACTION_MOVE, 280);
        // Moving the finger 20 pixels to the left jumps from frame 4 to frame 9.
        assertEquals(frame(rec, 9), shown(window));
        TestDevice.turnTo(6);
        // While the finger is down, turning updates the heading label but not the frame.
        assertEquals("the finger holds the frame", frame(rec, 9), shown(window));
        assertEquals("6°", heading.getText().toString());
        touch(p, MotionEvent.ACTION_UP, 280);
        TestDevice.turnTo(5);
        // After the finger lifts, turning moves the frames again, starting from frame 9 where the
        // swipe left them.
        assertEquals(frame(rec, 11), shown(window));
    }

    @Test
    public void pausedPlayerLeavesTheSensorsAndResumes() throws Exception {
        File rec = recording("36t_recorded", "36t_1000_abc", 12);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("id", "abc")).setup();
        c.pause();
        // Pausing must unregister every sensor listener, and resuming must register them again so
        // the turn below can change the frame.
        assertEquals(Collections.emptyList(), shadowOf((SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE)).getListeners());
        c.resume();
        TestDevice.turnTo(3);
        assertEquals(frame(rec, 4), shown((ImageView) c.get().findViewById(R.id.playerWindow)));
        // as the recorder's preview at start, before its first 360 is read: nothing to resume
        ThreeSixtyPlayer preview = new ThreeSixtyPlayer(c.get());
        preview.resume();
        // A player with no 360 loaded must accept resume and still report no current 360.
        assertNull(preview.getCurrentThreesixty());
    }

    @Test
    public void framesStepAcrossNorthAndWrapAtTheEnds() throws Exception {
        File rec = recording("36t_recorded", "36t_1000_abc", 12);
        ImageView window = play("abc").findViewById(R.id.playerWindow);
        TestDevice.turnTo(359);
        // Turning one degree west of north from the start steps back and wraps around to the last
        // of the 12 frames.
        assertEquals(frame(rec, 12), shown(window));
        TestDevice.turnTo(0);
        assertEquals(frame(rec, 1), shown(window));
        TestDevice.turnTo(1);
        assertEquals(frame(rec, 2), shown(window));
        TestDevice.turnTo(0);
        TestDevice.turnTo(359);
        TestDevice.turnTo(356);
        // Going from 359° to 356° steps back three frames, from 12 to 9.
        assertEquals(frame(rec, 9), shown(window));
        TestDevice.turnTo(2);
        // Crossing north from 356° to 2° moves one frame forward, to 10.
        assertEquals(frame(rec, 10), shown(window));
    }

    @Test
    public void unknownIdPlaysTheNewestWithAToast() throws Exception {
        recording("36t_recorded", "36t_1000_old", 1);
        File newest = recording("36t_recorded", "36t_2000_new", 1);
        PlayerActivity p = play("gone");
        // The id matches no folder, so the player falls back to the highest-numbered recording and
        // shows the toast.
        assertEquals(frame(newest, 1), shown((ImageView) p.findViewById(R.id.playerWindow)));
        assertEquals("Sorry...Error...back to your latest 36t!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheRecordingAndTheGalleryDropsIt() throws Exception {
        File rec = recording("36t_recorded", "36t_1000_abc", 2);
        recording("36t_recorded", "36t_2000_keep", 2);
        ActivityController<GalleryTabbedActivity> gc = Robolectric.buildActivity(GalleryTabbedActivity.class).setup();
        GridView grid = gc.get().findViewById(R.id.recordedGrid);
        assertEquals(2, grid.getAdapter().getCount());
        // Pausing and stopping the gallery mirrors it being covered by the player, so the restart
        // below runs onResume again.
        gc.pause().stop();
        PlayerActivity p = play("abc");
        p.onOptionsItemSelected(((Toolbar) p.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete));
        assertTrue(p.isFinishing());
        // The folder is removed by a background task, so the test polls until it is gone.
        TestDevice.idleUntil("the folder deleted", () -> !rec.exists());
        gc.restart().resume();
        // grid still belongs to the same activity instance, whose onResume applied the deletion
        // flag and then cleared it.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("keep", ((GalleryItem) grid.getAdapter().getItem(0)).getId());
        assertFalse(ThreeSixtyActions.deleted);
    }

    @Test
    public void recorderDropsARecordingWithoutFrames() throws Exception {
        recording("36t_recorded", "36t_1000_good", 1);
        File empty = recording("36t_recorded", "36t_3000_empty", 0);
        // A folder with no images folder at all, newer than the others by its number.
        File bare = new File(empty.getParentFile(), "36t_4000_bare");
        assertTrue(bare.mkdirs());
        RecorderActivity r = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        ThreeSixtyPlayer preview = getField(r, "player");
        TestDevice.idleUntil("the gallery preview", () -> preview.getCurrentThreesixty() != null);
        // Although empty and bare carry larger numbers, the preview settles on good, and both of
        // them are deleted from disk.
        assertEquals("good", preview.getCurrentThreesixty().getId());
        assertFalse(empty.exists());
        assertFalse(bare.exists());
    }
}
