/*
 * Receives heading changes in degrees and relative angle changes as integers.
 */
package com.torrenex.threesixty.util.orientation;

public interface IOrientationListener {

    void onAngleChanged(double newAngle);

    void OnRelativeAngleChanged(int newRelativeAngle);
}
