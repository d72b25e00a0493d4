/*
 * Tests the toolbar menus and the screens they lead to. The help, report and share items only show
 * toasts, the recorder's about item starts AboutActivity, and turning to landscape starts
 * turnDeviceHint. Each test first sets up the phone through device(). player() writes a recording
 * with PlayerGalleryTest.recording before it opens PlayerActivity for the id "abc". select() calls
 * onOptionsItemSelected directly with the toolbar's menu item, so no view has to be clicked.
 */
package com.torrenex.threesixty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrenex.threesixty.ui.PlayerActivity;
import com.torrenex.threesixty.ui.RecorderActivity;
import com.torrenex.threesixty.ui.about.AboutActivity;
import com.torrenex.threesixty.ui.turnDeviceHint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void device() {
        TestDevice.setUp();
    }

    /**
     * Looks the item up in the menu of the Toolbar with id R.id.toolbar and passes it to
     * onOptionsItemSelected as a tap would, so the activity must already be set up.
     */
    private static void select(Activity a, int item) {
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(item));
    }

    /**
     * The id extra "abc" matches the last part of the recording's name "36t_1000_abc".
     */
    private static ActivityController<PlayerActivity> player() throws Exception {
        PlayerGalleryTest.recording("36t_recorded", "36t_1000_abc", 1);
        return Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("id", "abc")).setup();
    }

    @Test
    public void menusShowTheirToasts() throws Exception {
        select(Robolectric.buildActivity(RecorderActivity.class).setup().get(), R.id.action_help);
        assertEquals("Not yet implemented.. :/", ShadowToast.getTextOfLatestToast());
        PlayerActivity p = player().get();
        // Without this reset, the same "Not yet implemented" text left by the recorder's help item
        // would let the next check pass even if the report item showed nothing.
        ShadowToast.reset();
        select(p, R.id.action_report);
        assertEquals("Not yet implemented.. :/", ShadowToast.getTextOfLatestToast());
        select(p, R.id.action_share);
        assertEquals("Sorry...we had to disable sharing after the beta. But it will be available again after launch!",
                ShadowToast.getTextOfLatestToast());
        // Sharing shows only the toast and starts neither a chooser nor any other activity.
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    @Test
    public void aboutOpensFromTheRecorderMenu() {
        RecorderActivity r = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        select(r, R.id.action_about);
        Intent about = shadowOf(r).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // Reads the text as the first child of the content root, so the about layout's top view
        // must be the TextView.
        TextView text = (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(a.getString(R.string.about_text), text.getText().toString());
    }

    @Test
    public void landscapeOpensTheTurnHintUntilPortrait() throws Exception {
        ActivityController<PlayerActivity> p = player();
        ActivityController<RecorderActivity> r = Robolectric.buildActivity(RecorderActivity.class).setup();
        // The new qualifier takes effect for each controller only when configurationChange runs,
        // and both the recorder and the player must then start turnDeviceHint.
        RuntimeEnvironment.setQualifiers("+land");
        for (ActivityController<? extends Activity> c : java.util.Arrays.asList(r, p)) {
            c.configurationChange();
            Intent hint = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(turnDeviceHint.class.getName(), hint.getComponent().getClassName());
        }
        // Built while still in landscape, the hint stays open; after switching to portrait and a
        // configuration change it finishes itself.
        ActivityController<turnDeviceHint> h = Robolectric.buildActivity(turnDeviceHint.class).setup();
        assertFalse(h.get().isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        h.configurationChange();
        assertTrue(h.get().isFinishing());
    }
}
