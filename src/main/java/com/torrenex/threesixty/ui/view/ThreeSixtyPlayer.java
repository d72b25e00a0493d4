/*
 * Plays a recorded 360 sequence of numbered image frames in a registered ImageView, stepping
 * frames as the device orientation or horizontal swipes change the angle. Callers register the
 * ImageView, and optionally a text view and action bar, before calling loadThreesixtyById or
 * loadThreesixty. These sort the frame files numerically, show frame 0 and start orientation
 * tracking. Each sensor reading plus the accumulated swipe offset becomes arrivedDegrees,
 * updateView turns its distance from lastDegrees into a new currentFrame with wraparound, and
 * showFrame draws that frame. A touch down suspends sensor-driven updates until touch up, and
 * pause and resume stop and restart tracking.
 */
package com.torrenex.threesixty.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.animation.FlingAnimation;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.torrenex.threesixty.ThreeSixtyApplication;
import com.torrenex.threesixty.data.io.ThreeSixtyReader;
import com.torrenex.threesixty.model.GalleryItem;
import com.torrenex.threesixty.model.ThreeSixtySource;
import com.torrenex.threesixty.util.ThreeSixtyFileSystem;
import com.torrenex.threesixty.util.gestures.IGestureListener;
import com.torrenex.threesixty.util.gestures.SwipeFlingGestureManager;
import com.torrenex.threesixty.util.orientation.IOrientationListener;
import com.torrenex.threesixty.util.orientation.OrientationSensorManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ThreeSixtyPlayer extends ViewGroup implements IOrientationListener, IGestureListener {
    // Angles
    private double arrivedDegrees = 0;
    /**
     * lastDegrees is the angle at which the frame last changed; updateView measures
     * arrivedDegrees, the sensor angle plus swipe offset, against it.
     */
    private double lastDegrees = 0;
    private double lastScrollWidthRatio = 0;
    /**
     * Sum of all swipe offsets; onAngleChanged adds it to every sensor reading so a swipe keeps
     * its effect after the touch ends.
     */
    private double scrollOffsetDegrees = 0;

    // Images
    private int currentFrame = 0;
    /**
     * Frame files in numeric order; null until a load method runs, which is how resume decides
     * whether to reload.
     */
    private List<File> frames;
    private String id;
    private ImageView playerWindow;

    // View
    private TextView orientationTextView;
    private ActionBar actionBar;

    // Controller
    private boolean isScrolling = false;
    /**
     * Smallest angle difference in degrees that moves the frame; smaller changes leave lastDegrees
     * untouched, so they accumulate until they pass it.
     */
    private double fireAtDegreeWhilePlaying = 0.5;
    private GalleryItem galleryItem;

    /**
     * Differences up to this value step exactly one frame; larger ones move currentFrame by the
     * whole difference in degrees.
     */
    private double rotationThreshold = 0;
    // Gestures
    private OrientationSensorManager orientationSensorManager;
    private SwipeFlingGestureManager gestureManager;
    private boolean animationRunning = false;

    private double lastScrollWidth = 0;

    private FlingAnimation animation;

    private int flingOffset = 0;
    /**
     * Decoded bitmaps by frame index; the load methods put only frame 0 here, so showFrame decodes
     * every other frame from file each time it is shown.
     */
    private HashMap<Integer, Bitmap> bitmapHashMap;
    private Scroller scroller;
    private static final String TAG = "ThreeSixtyPlayer";

    public ThreeSixtyPlayer(Context context) {
        super(context);
        this.orientationSensorManager = new OrientationSensorManager(context);
        this.gestureManager = new SwipeFlingGestureManager(context);
        this.orientationSensorManager.attachListener(this);
        this.gestureManager.attachListener(this);
        this.bitmapHashMap = new HashMap<>();
        this.scroller = new Scroller(context);
        setOnTouchListener(gestureManager);
    }

    public GalleryItem getCurrentThreesixty() {
        return galleryItem;
    }

    /**
     * Uses ThreeSixtyApplication.CurrentGalleryItem when it is set and reads the item by id only
     * otherwise. playerWindow must already be registered, and the folder needs at least one .jpg,
     * or frames.get(0) throws.
     */
    public void loadThreesixtyById(String id) {
        this.id = id;
        galleryItem = ThreeSixtyApplication.CurrentGalleryItem;
        if (galleryItem == null) {
            ThreeSixtyReader reader = new ThreeSixtyReader();
            galleryItem = reader.loadGalleryItemById(id);
        }

        File[] imagesFiles = galleryItem.getFolder().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".jpg");
            }
        });

        // Sorts by the integer before the first dot, so 2.jpg comes before 10.jpg, which plain
        // name order would reverse; a name without a numeric prefix raises AssertionError.
        Arrays.sort(imagesFiles, new Comparator<File>() {
            public int compare(File f1, File f2) {
                int i1;
                int i2;
                try {
                    i1 = Integer.parseInt(f1.getName().split("\\.")[0]);
                    i2 = Integer.parseInt(f2.getName().split("\\.")[0]);
                } catch (NumberFormatException e) {
                    throw new AssertionError(e);
                }
                return i1 - i2;
            }
        });

        frames = Arrays.asList(imagesFiles);
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeFile(frames.get(0).getAbsolutePath());

        bitmapHashMap.put(0, bitmap);

        playerWindow.setImageBitmap(bitmapHashMap.get(0));
        orientationSensorManager.startTrackingOrientation();
    }

    /**
     * Returns the text after the last underscore of the folder name that sorts last ignoring case,
     * e.g. folders a_5 and b_7 give 7; a name without an underscore comes back whole, and an empty
     * directory gives null.
     */
    public String getNewestThreeSixtyId() {
        File recordedFolder = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECORDED);
        File[] threesixtyFolders = recordedFolder.listFiles();
        if(threesixtyFolders.length <= 0) {
            return null;
        }
        // sort by date

        Arrays.sort(threesixtyFolders, new Comparator<File>() {
            public int compare(File f1, File f2) {
                try {
                    String str1 = f1.getName();
                    String str2 = f2.getName();

                    return str2.compareToIgnoreCase(str1);
                } catch (NumberFormatException e) {
                    throw new AssertionError(e);
                }
            }
        });

        String newestFolder = threesixtyFolders[0].getName();
        String id = newestFolder.substring(newestFolder.lastIndexOf("_")+1, newestFolder.length());

        return id;
    }

    /**
     * Same steps as loadThreesixtyById but takes the item directly, leaves id unset and keeps
     * every file in the folder, so each file name must start with an integer.
     */
    public void loadThreesixty(GalleryItem galleryItem) {
        this.galleryItem = galleryItem;
        File[] imagesFiles = galleryItem.getFolder().listFiles();

        Arrays.sort(imagesFiles, new Comparator<File>() {
            public int compare(File f1, File f2) {
                int i1;
                int i2;
                try {
                    i1 = Integer.parseInt(f1.getName().split("\\.")[0]);
                    i2 = Integer.parseInt(f2.getName().split("\\.")[0]);
                } catch (NumberFormatException e) {
                    throw new AssertionError(e);
                }
                return i1 - i2;
            }
        });


        frames = Arrays.asList(imagesFiles);
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeFile(frames.get(0).getAbsolutePath());

        bitmapHashMap.put(0, bitmap);
        playerWindow.setImageBitmap(bitmapHashMap.get(0));
        orientationSensorManager.startTrackingOrientation();
    }

    public void resume() {
        // Reloads only when no frames are loaded yet. Sensor tracking restarts either way, unless
        // nothing was ever loaded, since there is no id to load then.
        if (this.frames == null) {
            if (this.id == null) return;
            this.loadThreesixtyById(id);
        }
        orientationSensorManager.startTrackingOrientation();
        requestLayout();
    }

    public void pause() {
        orientationSensorManager.stopTrackingOrientation();
    }

    public void registerPlayerWindow(ImageView iv) {
        this.playerWindow = iv;
    }

    public void registerOrientationTextView(TextView tw) {
        this.orientationTextView = tw;
    }


    /**
     * Returns the first frame in sorted order whose name contains the decimal id anywhere, or
     * null; with no 0.jpg present, id 0 would match 10.jpg.
     */
    private File getFileById(int id) {
        File frameFile = null;
        for (int i = 0; frameFile == null && i < frames.size(); i++) {
            if (frames.get(i).getName().contains(Integer.toString(id))) {
                frameFile = frames.get(i);
            }
        }
        return frameFile;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * The first branch handles a drop larger than fireAtDegreeWhilePlaying, or a rise of over 350
     * that means the angle crossed 0 going down; the second mirrors it for increases. Example:
     * lastDegrees 10 and arrivedDegrees 13.2 take the second branch, adding 3.2 to currentFrame 5,
     * which the int compound assignment truncates to 8.
     */
    private void updateView() {
        Log.d(TAG, "updateView arrivedDegrees = " + arrivedDegrees);
        if ((lastDegrees > arrivedDegrees && lastDegrees - arrivedDegrees > fireAtDegreeWhilePlaying && lastDegrees - arrivedDegrees < 350.) || arrivedDegrees - lastDegrees > 350.0) {


            // In the crossing case the difference is negative, e.g. 2 minus 359 gives -357, so it
            // is below the threshold and steps a single frame.
            if (lastDegrees - arrivedDegrees <= rotationThreshold) {
                currentFrame--;
            } else {
                currentFrame -= (lastDegrees - arrivedDegrees);
            }

            // Wraps to the last frame, not by the amount of overshoot.
            if (currentFrame < 0) {
                currentFrame = frames.size() - 1;
            }
            lastDegrees = arrivedDegrees;
            showFrame();

        } else if ((lastDegrees < arrivedDegrees && arrivedDegrees - lastDegrees > fireAtDegreeWhilePlaying && arrivedDegrees - lastDegrees < 350.) || lastDegrees - arrivedDegrees > 350.0) {

            if (arrivedDegrees - lastDegrees <= rotationThreshold) {
                currentFrame++;
            } else {
                currentFrame += (arrivedDegrees - lastDegrees);
            }

            // Overshoot restarts at frame 0 rather than wrapping modulo the frame count.
            if (currentFrame >= frames.size()) {
                currentFrame = 0;
            }
            lastDegrees = arrivedDegrees;
            showFrame();
        }
    }

    /**
     * Draws the cached bitmap when present, else decodes the file without caching it; any
     * exception, such as an unregistered playerWindow, is only logged.
     */
    private void showFrame() {
        Bitmap bitmap;
        try {

            if(!bitmapHashMap.containsKey(currentFrame)){
                if (currentFrame < frames.size()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(frames.get(currentFrame).getAbsolutePath());
                    playerWindow.setImageBitmap(bitmap);
                }
            } else{
                playerWindow.setImageBitmap(bitmapHashMap.get(currentFrame));
            }
        } catch (Exception e) {
            Log.d(TAG, "Error loading frame with id = " + currentFrame);
        }
    }

    /**
     * During a touch, readings only update the text so they cannot override a swipe; the text
     * shows the raw sensor degree, not the swiped angle.
     */
    @Override
    public void onAngleChanged(double degree) {
        if (!isScrolling) {
            arrivedDegrees = scrollOffsetDegrees + degree;
            updateView();
        }
        if (orientationTextView != null) {
            orientationTextView.setText((int) degree + "°");
        }
    }

    @Override
    public void OnRelativeAngleChanged(int value) {

    }

    /**
     * Moves of magnitude 1 to 4 count as one degree in their direction, larger ones as distance/4
     * in integer division, e.g. 10 gives 2 and -10 gives -2. Shifting both offset and target keeps
     * the swipe in later sensor readings.
     */
    @Override
    public void onSwipe(int distance) {
        double offset = 0;
        if (Math.abs(distance) <= 4) {
            if (distance < 0) {
                offset = -1;
            } else if (distance > 0) {
                offset = 1;
            }
        } else offset = distance / 4;

        this.scrollOffsetDegrees += offset;
        this.arrivedDegrees += offset;
        this.lastScrollWidth = offset;
        updateView();
        Log.d(TAG, "onSwipe offset = " + offset);
        Log.d(TAG, "onSwipe distance = " + distance);
    }



    @Override
    public void onFling(int distanceX) {
        int i = -distanceX / 10;
        Log.d(TAG, "onFling = " + distanceX);
    }

    @Override
    public void onDown() {
        // Suspends sensor-driven frame changes until onUp.
        this.isScrolling = true;
    }

    @Override
    public void onUp() {
        // Scrolling stays on while animationRunning is set.
        if (!animationRunning) {
            this.isScrolling = false;
        }
    }


    public void registerActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public void onTap() {
        // Does nothing until registerActionBar has supplied a bar.
        if (this.actionBar != null) {
            if (this.actionBar.isShowing()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

}
