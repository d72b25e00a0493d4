/*
 * Binds gallery items to list rows, reusing recycled rows through a view holder kept in each row's
 * tag. A preview bitmap is decoded once from the first numbered JPEG found in the item's folder
 * and cached on the item, so later binds skip the disk. When no frame exists, the recording folder
 * above "images" is deleted instead.
 */
package com.torrenex.threesixty.data.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torrenex.threesixty.R;
import com.torrenex.threesixty.model.GalleryItem;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class GalleryAdapter extends ArrayAdapter<GalleryItem> {

    private Context context;
    private int layoutResourceId;
    private List<GalleryItem> data;


    public GalleryAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<GalleryItem> objects) {
        super(context, resource, objects);
        this.layoutResourceId = resource;
        this.context = context;
        this.data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        GalleryViewHolder holder;

        if (row == null) {
            // The context must be an Activity, since it is cast to one to get the inflater.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new GalleryViewHolder();
            holder.image = row.findViewById(R.id.galleryImage);
            row.setTag(holder);
        } else {
            holder = (GalleryViewHolder) row.getTag();
        }

        GalleryItem item = data.get(position);
        if (item.getPreview()==null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A sample size of 4 decodes a quarter of each dimension, so a 1920x1080 frame becomes
            // a 480x270 bitmap.
            options.inSampleSize = 4;
            File image = null;
            Boolean imageFound = false;
            int imageIndex = 1;

            // Probes 1.jpg, 2.jpg and so on, stopping at the first file that exists.
            while(!imageFound){
                image = new File(item.getFolder().getAbsolutePath() + "/" + imageIndex + ".jpg");
                if (image.exists()){
                    imageFound = true;
                }
                else {
                    imageIndex++;
                    // Indices 1 to 359 are tried; once the index reaches 360 the recording is
                    // treated as having no frames.
                    if (imageIndex >= 360){
                        // no image found: remove the broken recording folder
                        String path = item.getFolder().getAbsolutePath();
                        // Expects the folder path to contain "/images", and strips it to reach the
                        // recording folder.
                        path = path.substring(0, path.lastIndexOf("/images"));
                        File dir = new File(path);
                        if (dir.exists() && dir.isDirectory()) {
                            try {
                                FileUtils.deleteDirectory(dir);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                        // After this break, image still names the missing 359.jpg, so the decode
                        // below yields null and the preview stays unset.
                        break;
                    }
                }
           }

            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
            item.setPreview(bitmap);
        }
        holder.image.setImageBitmap(item.getPreview());
        return row;
    }


    /**
     * Caches the ImageView lookup so recycled rows avoid findViewById.
     */
    static class GalleryViewHolder {
        ImageView image;
    }
}
