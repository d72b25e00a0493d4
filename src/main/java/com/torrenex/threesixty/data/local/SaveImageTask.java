/*
 * Turns one NV21 camera frame into ARGB pixels using integer arithmetic, then writes it twice
 * under the same file name: once full size and once scaled down, into the recording's two image
 * folders. The constructor fixes the frame size, the file name and the recording folder; execute
 * passes the raw frame bytes, and only the first argument is read.
 */
package com.torrenex.threesixty.data.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.torrenex.threesixty.model.ThreeSixtySource;
import com.torrenex.threesixty.util.ThreeSixtyFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves one NV21 preview frame of a recording as images/<name>.jpg and a copy at a quarter of the
 * size as small/<name>.jpg.
 */
public class SaveImageTask extends AsyncTask<byte[], Void, Void> {
    private static final String TAG = "SaveImageTask";
    private static final int JPEG_QUALITY = 90;
    private static final int SMALL_SCALE = 4;

    private final int width;
    private final int height;
    private final String name;
    private final String threesixtyFolderString;

    public SaveImageTask(Context context, int width, int height, String name, String threesixtyFolderString) {
        this.width = width;
        this.height = height;
        this.name = name;
        this.threesixtyFolderString = threesixtyFolderString;
    }

    @Override
    protected Void doInBackground(byte[]... params) {
        File image = new File(ThreeSixtyFileSystem.GetDefaultImagesDirectory(ThreeSixtySource.RECORDED, threesixtyFolderString), name + ".jpg");
        File smallImage = new File(ThreeSixtyFileSystem.GetSmallImagesDirectory(ThreeSixtySource.RECORDED, threesixtyFolderString), name + ".jpg");

        try {
            // params[0] must hold at least width*height*3/2 bytes: the Y plane followed by the
            // interleaved chroma rows.
            Bitmap frame = Bitmap.createBitmap(toArgb(params[0]), width, height, Bitmap.Config.ARGB_8888);
            try (OutputStream out = new FileOutputStream(image)) {
                frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            }

            // Each side is divided by four but kept at least one pixel: a 320x240 frame gives
            // 80x60, and a 3x3 frame gives 1x1.
            Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, width / SMALL_SCALE), Math.max(1, height / SMALL_SCALE), true);
            try (OutputStream out = new FileOutputStream(smallImage)) {
                small.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not save frame " + name, e);
        }
        return null;
    }

    /**
     * NV21 holds the full-size Y plane, then one V and one U byte for each 2x2 block of pixels;
     * converted with the BT.601 video-range formulas.
     */
    private int[] toArgb(byte[] nv21) {
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            // Each chroma row is width bytes long and serves two pixel rows; for width 320 and j =
            // 5 it starts at 76800 + 2 * 320 = 77440.
            int uvRow = width * height + (j / 2) * width;
            for (int i = 0; i < width; i++) {
                // Luma below 16 counts as 16. With neutral chroma (128), Y = 16 gives 0 and Y =
                // 235 gives (219 * 1192) >> 10 = 254 on every channel.
                int y = Math.max(0, (nv21[j * width + i] & 0xff) - 16) * 1192;
                // Clearing the low bit of i lets pixels 2k and 2k+1 read the same V-then-U pair.
                int v = (nv21[uvRow + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (i & ~1) + 1] & 0xff) - 128;
                int r = clamp((y + 1634 * v) >> 10);
                int g = clamp((y - 833 * v - 400 * u) >> 10);
                int b = clamp((y + 2066 * u) >> 10);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int c) {
        return Math.min(255, Math.max(0, c));
    }
}
