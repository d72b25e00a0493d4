/*
 * Direction of a rotation: left, right, or not determined.
 */
package com.torrenex.threesixty.util.orientation;

public enum Rotation {
    LEFT, RIGHT, UNDEFINED
}
