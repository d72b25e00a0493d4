/*
 * Receives horizontal swipe and fling distances in pixels, taps, and raw finger down and up
 * events.
 */
package com.torrenex.threesixty.util.gestures;

public interface IGestureListener {
    void onSwipe(int distanceX);
    void onFling(int distanceX);
    void onTap();
    void onDown();
    void onUp();
}
