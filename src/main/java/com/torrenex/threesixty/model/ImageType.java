package com.torrenex.threesixty.model;

/**
 * All available Image types for usage.
 */
public enum ImageType {
    JPG,
    WEBP
}
