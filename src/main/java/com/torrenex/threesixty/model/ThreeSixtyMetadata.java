/*
 * A plain holder for one recording's metadata with setters only. The serializer reads the private
 * fields directly, so each field name, such as imageCounter or usedCamera, becomes the JSON key.
 */
package com.torrenex.threesixty.model;

/**
 * The content of a recording's metadata.json, written by ThreeSixtyWriter through Gson.
 */
public class ThreeSixtyMetadata {
    private String id;
    private String timestamp;
    private int imageCounter;
    private int usedCamera;
    private String userId;

    public void setId(String id) {
        this.id = id;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setImageCounter(int imageCounter) {
        this.imageCounter = imageCounter;
    }

    public void setUsedCamera(int usedCamera) {
        this.usedCamera = usedCamera;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
