/*
 * Starts BackendStandIn, sets up the phone and builds RecorderActivity. It then prints the visible
 * view tree and the toolbar's menu titles, and tries to render the decor view into a 480×800
 * bitmap saved as recorder.png. TestDevice.setUp must run before the activity is built so the
 * recorder finds the cameras, the sensor and the camera permission.
 */
package com.torrenex.threesixty;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrenex.threesixty.backend.BackendStandIn;
import com.torrenex.threesixty.ui.RecorderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (not part of the test run): starts the app in its host, with the
 * backend stand-in, and prints what the recorder screen shows; saves target/recorder.png where
 * Robolectric's native graphics work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn.start();
        TestDevice.setUp();
        Activity activity = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  menu item: " + menu.getItem(i).getTitle());
        }
        // Throwable is caught so the printed screen still comes out when native graphics cannot
        // load; the failure is printed, never thrown.
        try {
            View decor = activity.getWindow().getDecorView();
            // EXACTLY specs force the decor view to 480×800 before layout, the same size as the
            // bitmap, so draw fills the whole image.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The folder comes from the system property shot.dir, defaulting to "target"; if it
            // does not exist the FileOutputStream fails and the catch below reports it.
            File out = new File(System.getProperty("shot.dir", "target"), "recorder.png");
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no screenshot (native graphics unavailable here): " + e);
        }
    }

    /**
     * Prints depth first, adding two spaces per level; a view that is GONE or INVISIBLE is skipped
     * together with all its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id, such as View.NO_ID (-1), get no name; others show their
        // short resource entry name, for example " #toolbar".
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
