/*
 * Checks that launching the recorder brings up its toolbar, the capture and gallery buttons, and
 * the help and about menu entries, all under the app's own Application class.
 */
package com.torrenex.threesixty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.dd.morphingbutton.MorphingButton;
import com.torrenex.threesixty.ui.RecorderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecorderStartTest {

    @Test
    public void launcherShowsTheRecorder() {
        TestDevice.setUp();
        // Robolectric builds the application class named in the manifest, so this confirms that
        // class is the one in use.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ThreeSixtyApplication);

        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class).setup().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertTrue(activity.findViewById(R.id.captureButton) instanceof MorphingButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryButton).getVisibility());
        // Both entries are read from the toolbar's own menu.
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.action_help));
        assertNotNull(menu.findItem(R.id.action_about));
    }
}
