package com.torrenex.threesixty.data.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.util.Log;

import com.torrenex.threesixty.model.ThreeSixtySource;
import com.torrenex.threesixty.util.ThreeSixtyFileSystem;

import java.io.ByteArrayOutputStream;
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
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            YuvImage yuvImage = new YuvImage(params[0], ImageFormat.NV21, width, height, null);
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), JPEG_QUALITY, jpeg);
            try (OutputStream out = new FileOutputStream(image)) {
                jpeg.writeTo(out);
            }

            Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
            Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, width / SMALL_SCALE), Math.max(1, height / SMALL_SCALE), true);
            try (OutputStream out = new FileOutputStream(smallImage)) {
                small.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not save frame " + name, e);
        }
        return null;
    }
}
