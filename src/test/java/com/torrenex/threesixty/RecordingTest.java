/*
 * Robolectric tests of the recorder, driven by setting the heading through TestDevice and feeding
 * the camera shadow synthetic preview frames. Before each test the recorder field is read from the
 * activity, and an ImageView subclass records every progress image resource into steps. After each
 * test the static Cognito user id is cleared. The tests cover the auto-stop after a full turn, the
 * saved frames and metadata, restarting a run, and switching cameras.
 */
package com.torrenex.threesixty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrenex.threesixty.ui.RecorderActivity;
import com.torrenex.threesixty.ui.view.ThreeSixtyPlayer;
import com.torrenex.threesixty.ui.view.ThreeSixtyRecorder;
import com.torrenex.threesixty.util.aws.cognito.CognitoUtil;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private RecorderActivity a;
    private ThreeSixtyRecorder recorder;
    private final List<Integer> steps = new ArrayList<>();

    @Before
    public void start() {
        TestDevice.setUp();
        a = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        recorder = getField(a, "recorder");
        // Notes every progress image: the auto-stop puts turn0 back in the event that shows turn16.
        recorder.registerProgressAnimation(new ImageView(a) {
            @Override
            public void setImageResource(int resId) {
                steps.add(resId);
            }
        });
    }

    @After
    public void noUser() {
        ReflectionHelpers.setStaticField(CognitoUtil.class, "userId", null);
    }

    /** Turns the device from one heading to another in steps, the camera giving a frame at each. */
    private void turn(int from, int to, int step) {
        // Headings run from from to to inclusive, and the loop ends early once the recorder stops;
        // (d + 360) % 360 maps negative values, so turn(10, -20, -10) visits 10, 0, 350 and 340.
        for (int d = from; d != to + step && recorder.isRecording(); d += step) {
            TestDevice.turnTo((d + 360) % 360);
            Camera camera = getField(getField(recorder, "cameraPreviewer"), "camera");
            Camera.Size s = camera.getParameters().getPreviewSize();
            // The buffer length follows the current preview size: 320x240 gives 76800 luma bytes
            // plus 38400 chroma bytes.
            byte[] nv21 = new byte[s.width * s.height * 3 / 2];
            // Luma is x / 2 for column x, a ramp from left to right, and chroma is the neutral
            // 128, so the saved image is grey and darker on the left.
            for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i < s.width * s.height ? i % s.width / 2 : 128);
            shadowOf(camera).invokePreviewCallback(nv21);
        }
    }

    private File[] recordings() {
        File[] recs = new File(a.getFilesDir(), "vrtw/36t_recorded").listFiles();
        // listFiles gives no fixed order, so the names are sorted for stable indexing.
        Arrays.sort(recs);
        return recs;
    }

    private JsonObject metadata(File rec) throws Exception {
        return JsonParser.parseString(FileUtils.readFileToString(new File(rec, "metadata.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void recordsAFullTurn() throws Exception {
        // Set through reflection so the metadata records a signed-in user; noUser resets it
        // afterwards.
        ReflectionHelpers.setStaticField(CognitoUtil.class, "userId", "sub-1");
        a.findViewById(R.id.captureButton).performClick();
        assertTrue(recorder.isRecording());
        turn(10, 400, 10);
        assertFalse(recorder.isRecording());
        TestDevice.turnTo(45);
        assertEquals("045°", ((TextView) a.findViewById(R.id.orientationTextView)).getText().toString());
        List<Integer> expected = new ArrayList<>();
        // Sixteen steps from turn1 to turn16, then turn0 again because 17 % 17 is 0.
        for (int i = 1; i <= 17; i++) expected.add(a.getResources().getIdentifier("turn" + i % 17, "drawable", a.getPackageName()));
        assertEquals(expected, steps);

        File rec = recordings()[0];
        JsonObject m = metadata(rec);
        assertEquals(rec.getName(), "36t_" + rec.getName().split("_")[1] + "_" + m.get("id").getAsString());
        assertEquals(35, m.get("imageCounter").getAsInt());
        assertEquals(0, m.get("usedCamera").getAsInt());
        assertEquals("sub-1", m.get("userId").getAsString());
        assertTrue(m.get("timestamp").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT.*"));

        ThreeSixtyPlayer preview = getField(a, "player");
        TestDevice.idleUntil("the gallery preview", () -> preview.getCurrentThreesixty() != null);
        assertEquals(m.get("id").getAsString(), preview.getCurrentThreesixty().getId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.galleryPlayer).getVisibility());
        // imageCounter matches the number of files in both folders, numbered up to 35.jpg.
        assertEquals(35, new File(rec, "images").list().length);
        assertEquals(35, new File(rec, "small").list().length);
        Bitmap frame = BitmapFactory.decodeFile(new File(rec, "images/35.jpg").getPath());
        assertEquals(320 * 240, frame.getWidth() * frame.getHeight());
        // Following the ramp, column 300 has luma 150, which converts to green (134 * 1192) >> 10
        // = 155, while column 10 has luma 5 and converts to 0; JPEG loss still leaves a gap above
        // 100.
        assertTrue(Color.green(frame.getPixel(300, 100)) > Color.green(frame.getPixel(10, 100)) + 100);
        Bitmap small = BitmapFactory.decodeFile(new File(rec, "small/35.jpg").getPath());
        // The small copy is a quarter of each side, 80x60.
        assertEquals(80 * 60, small.getWidth() * small.getHeight());
    }

    @Test
    public void autoStopNeedsAllFourQuadrantsOfTheRun() throws Exception {
        View capture = a.findViewById(R.id.captureButton);
        capture.performClick();
        turn(10, -20, -10);
        // Going back past north to 340° and then returning to 30° must not count as a full turn.
        turn(-10, 30, 10);
        assertTrue("back into the first quadrant after a wobble", recorder.isRecording());
        // Continuing from 40° up to 450°, that is 90°, completes the run and stops it.
        turn(40, 450, 10);
        assertFalse(recorder.isRecording());
        ThreeSixtyPlayer preview = getField(a, "player");
        TestDevice.idleUntil("the first run saved", () -> preview.getCurrentThreesixty() != null);
        String first = preview.getCurrentThreesixty().getFolder().getParentFile().getName();

        capture.performClick();
        turn(50, 20, -10);
        // Starting at 50°, dipping to 20° and rising to 80° must not complete a run, because
        // quadrants from the first run do not carry over.
        turn(30, 80, 10);
        assertTrue("the second run counts its own quadrants", recorder.isRecording());
        capture.performClick();
        assertFalse(recorder.isRecording());
        File[] recs = recordings();
        assertEquals(2, recs.length);
        // Picks whichever of the two folders is not the first run's.
        File second = recs[recs[0].getName().equals(first) ? 1 : 0];
        int frames = metadata(second).get("imageCounter").getAsInt();
        // Frames are written by background tasks, so the test waits for the last small file.
        TestDevice.idleUntil("the frames", () -> new File(second, "small/" + frames + ".jpg").exists());
        assertEquals(frames, new File(second, "images").list().length);
    }

    @Test
    public void registeredButtonStartsEachRunAfresh() {
        View button = new View(a);
        // Any view can be registered, and its clicks toggle recording.
        recorder.registerCaptureButton(button);
        button.performClick();
        for (int d = 10; d <= 340; d += 10) TestDevice.turnTo(d);
        button.performClick();
        assertFalse(recorder.isRecording());

        steps.clear();
        button.performClick();
        for (int d : new int[]{50, 40, 30, 20, 30, 40, 50, 60, 70, 80}) TestDevice.turnTo(d);
        assertTrue("the second run counts its own quadrants", recorder.isRecording());
        // Clearing steps beforehand makes index 0 the first progress image of the new run.
        assertEquals("the progress starts again", a.getResources().getIdentifier("turn1", "drawable", a.getPackageName()), (int) steps.get(0));
        button.performClick();
    }

    @Test
    public void switchesToTheOtherCamera() {
        a.findViewById(R.id.switchButton).performClick();
        // The switch stores camera id 1 in a static field, finishes this activity and starts a
        // fresh recorder.
        assertEquals(1, ThreeSixtyApplication.CameraId);
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(RecorderActivity.class.getName(), again.getComponent().getClassName());
        RecorderActivity b = Robolectric.buildActivity(RecorderActivity.class, again).setup().get();
        // The new instance opens the chosen camera and starts its preview.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = getField(getField(getField(b, "recorder"), "cameraPreviewer"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        b.findViewById(R.id.switchButton).performClick();
        assertEquals(0, ThreeSixtyApplication.CameraId);
    }
}
