/*
 * Two-valued tag on a GalleryItem: RECORDED or RECEIVED.
 */
package com.torrenex.threesixty.model;

public enum GalleryItemSource {
    RECORDED,
    RECEIVED
}
