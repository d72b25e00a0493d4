/*
 * Holds one gallery entry: its folder on disk, a timestamp, whether it was recorded or received,
 * and optionally a preview bitmap. The two constructors fill different fields. The first sets
 * metadata and preview but leaves id null. The second sets id and leaves metadata and preview
 * null. On an item from the second constructor, setPreview is the only way to add a preview later.
 */
package com.torrenex.threesixty.model;

import android.graphics.Bitmap;

import java.io.File;

public class GalleryItem {
    private String id;
    private Bitmap preview;
    private File folder;
    private long timestamp;
    private ThreeSixtyMetadata metadata;
    private GalleryItemSource galleryItemSource;

    /**
     * Items built here return null from getId, so callers cannot look them up by id.
     */
    public GalleryItem(ThreeSixtyMetadata metadata, Bitmap preview, GalleryItemSource source, File folder,
                       long timestamp) {
        this.metadata=metadata;
        this.preview = preview;
        this.galleryItemSource=source;
        this.folder = folder;
        this.timestamp=timestamp;
    }

    /**
     * getMetadata returns null for items built here, since no metadata is passed in.
     */
    public GalleryItem(String id, GalleryItemSource source, File folder, long timestamp) {
        this.id = id;
        this.galleryItemSource=source;
        this.folder = folder;
        this.timestamp=timestamp;
    }

    public String getId() {
        return id;
    }

    public ThreeSixtyMetadata getMetadata() {
        return metadata;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }

    public GalleryItemSource getGalleryItemSource() {
        return galleryItemSource;
    }

    public File getFolder() {
        return folder;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
