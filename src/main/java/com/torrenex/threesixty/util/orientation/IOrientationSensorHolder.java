/*
 * Gives access to a current orientation reading as a double.
 */
package com.torrenex.threesixty.util.orientation;

public interface IOrientationSensorHolder {

    double getOrientationValue();
}
