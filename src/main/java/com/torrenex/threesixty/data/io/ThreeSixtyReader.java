/*
 * Reads recordings from the recorded and received base directories, turning each directory whose
 * name contains "36t" into a GalleryItem. The item's id comes from the third underscore-separated
 * part of the name, and its folder is the "images" subdirectory. Items can be looked up by id or
 * listed in reverse order of folder path. A cleanup pass deletes recording folders that hold no
 * frame; loadLastGalleryItem runs it before listing so deleted folders are not returned.
 */
package com.torrenex.threesixty.data.io;

import com.google.gson.Gson;
import com.torrenex.threesixty.model.GalleryItem;
import com.torrenex.threesixty.model.GalleryItemSource;
import com.torrenex.threesixty.model.ThreeSixtySource;
import com.torrenex.threesixty.util.ThreeSixtyFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class ThreeSixtyReader {

    private static final String TAG = "ThreeSixtyReader";

    /**
     * Matches a folder name that ends with "_" and the id, searching recorded, then received. If
     * nothing matches, it returns the last entry of the recorded listing, or null when that is
     * empty. Both base directories are created if absent.
     */
    public GalleryItem loadGalleryItemById(String id){

        File dir = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECORDED);
        File dir2 = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECEIVED);

        boolean fileFound = false;
        GalleryItem item = null;

        if (!fileFound && (dir.exists() || dir.mkdirs())) {
            // listFiles is called again on each pass, so index i assumes the listing does not
            // change during the loop.
            for (int i = 0; i < dir.listFiles().length; i++){
                if (fileFound) break;
                File f = dir.listFiles()[i];
                if (f.getName().endsWith("_" + id)){
                    fileFound = true;
                    item = loadThreeSixty(f, GalleryItemSource.RECORDED);
                }
            }
        }
        if (!fileFound && (dir2.exists() || dir2.mkdirs())) {
            for (int i = 0; i < dir2.listFiles().length; i++){
                if (fileFound) break;
                File f = dir2.listFiles()[i];
                if (f.getName().endsWith("_" + id)){
                    fileFound = true;
                    item = loadThreeSixty(f, GalleryItemSource.RECEIVED);
                }
            }
        }
        // listFiles order is not specified by Java, so which entry counts as last depends on the
        // file system; the result may still be null if that entry is not a "36t" directory.
        if (!fileFound && dir.listFiles().length > 0){
            File f = dir.listFiles()[dir.listFiles().length - 1];
            item = loadThreeSixty(f, GalleryItemSource.RECORDED);
        }
        return item;
    }

    public ArrayList<GalleryItem> loadGallery(GalleryItemSource itemSource){
        File dir = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECORDED);
        File dir2 = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECEIVED);

        ArrayList<GalleryItem> threesixtyList = new ArrayList<>();

        // Only the directory matching itemSource is read; any other value yields an empty list.
        if (itemSource == GalleryItemSource.RECORDED && (dir.exists() || dir.mkdirs())) {
            for (File f : dir.listFiles()) {
                GalleryItem newItem = loadThreeSixty(f, GalleryItemSource.RECORDED);
                if (newItem != null) threesixtyList.add(newItem);
            }
        }
        if (itemSource == GalleryItemSource.RECEIVED && (dir2.exists() || dir2.mkdirs())) {
            for (File f : dir2.listFiles()) {
                GalleryItem newItem = loadThreeSixty(f, GalleryItemSource.RECEIVED);
                if (newItem != null) threesixtyList.add(newItem);
            }
        }
        // Compares the full "images" paths case-insensitively and then reverses, so
        // ".../r_36t_b/images" comes before ".../r_36t_a/images".
        Collections.sort(threesixtyList, new Comparator<GalleryItem>() {
            public int compare(GalleryItem o1, GalleryItem o2) {
                String o1timeStamp =  o1.getFolder().toString();
                String o2timeStamp =  o2.getFolder().toString();
                return o1timeStamp.compareToIgnoreCase(o2timeStamp);
            }
        });
        Collections.reverse(threesixtyList);
        return threesixtyList;
    }

    /**
     * Deletes f entirely unless f/images holds some n.jpg with n from 1 to 359; a failed deletion
     * is ignored.
     */
    public void check36tFolder(File f) {
        Boolean faulty36t = false;
        File imgDir = new File(f.getAbsolutePath() + "/images");
        if (imgDir.exists()) {

            File image = null;
            Boolean imageFound = false;
            int imageIndex = 1;

            while (!imageFound) {
                image = new File(imgDir.getAbsolutePath() + "/" + imageIndex + ".jpg");
                if (image.exists()) {
                    imageFound = true;
                } else {
                    imageIndex++;
                    if (imageIndex >= 360) {
                        faulty36t = true;
                        break;
                    }
                }
            }
        }
        else{
            faulty36t = true;
        }
        if (faulty36t) {
            try {
                FileUtils.deleteDirectory(f);
            } catch (Exception e) {

            }
        }
    }

    public void checkGalleryItems(){
        File dir = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECORDED);
        File dir2 = ThreeSixtyFileSystem.GetThreeSixtyBaseDirectory(ThreeSixtySource.RECEIVED);

        // Unlike loadGallery, the directories are not created here; both must already exist, since
        // listFiles yields null otherwise.
        File[] files = dir.listFiles();
        File[] files2 = dir2.listFiles();

        for (File f : files) {
            check36tFolder(f);
        }

        for (File f : files2) {
            check36tFolder(f);
        }
    }

    public GalleryItem loadLastGalleryItem(){
        checkGalleryItems();
        ArrayList<GalleryItem> ga = loadGallery(GalleryItemSource.RECORDED);
        // Index 0 is the entry with the greatest folder path after the reverse sort.
        if (ga.size() > 0) return ga.get(0);
        else return null;
    }

    private GalleryItem loadThreeSixty(File threeSixtyFile, GalleryItemSource itemSource){
        Gson gson = new Gson();

        try {
            // The name must have at least three underscore-separated parts: "rec_36t_abc" gives id
            // "abc", while fewer parts throw, and the throw is caught so null is returned.
            if (threeSixtyFile.isDirectory() && threeSixtyFile.getName().contains("36t")){
                String id = threeSixtyFile.getName().split("_")[2];
                // The timestamp is the moment of loading, not of recording.
                Date timestamp = new Date();
                File imgDir = new File(threeSixtyFile.getAbsolutePath()+ "/" + "images");
                GalleryItem item = new GalleryItem(id, itemSource, imgDir, timestamp.getTime());
                return item;
            }
        } catch (Exception e){

        }
        return null;
    }
}
