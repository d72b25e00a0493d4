/*
 * Two-valued tag, RECORDED or RECEIVED, used to choose a base directory on disk.
 */
package com.torrenex.threesixty.model;

public enum ThreeSixtySource {
    RECORDED,
    RECEIVED
}
