/*
 * Turns raw touch events on a view into horizontal gesture callbacks. As the view's touch listener
 * it forwards each down and up, then hands the event to a GestureDetector that calls back into
 * this same object for scrolls, flings and taps. A listener must be attached before the first
 * touch, since every callback uses it without a null check.
 */
package com.torrenex.threesixty.util.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeFlingGestureManager extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private static final String TAG = "SwipeFlingGestureManager";

    private final GestureDetector gestureDetector;
    private IGestureListener gestureListener;

    public SwipeFlingGestureManager(Context ctx) {
        gestureDetector = new GestureDetector(ctx, this);
    }

    /**
     * Null is rejected with a RuntimeException, so the listener can be replaced but never cleared.
     */
    public void attachListener(IGestureListener gestureListener) {
        if (gestureListener != null)
            this.gestureListener = gestureListener;
        else
            throw new RuntimeException("GestureListener is null!");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            gestureListener.onDown();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            gestureListener.onUp();
        }

        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture at ACTION_DOWN; otherwise GestureDetector would not go
        // on to report scrolls or flings for it.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous x minus the current x, so a finger moving left gives a
        // positive value; the fraction is truncated.
        gestureListener.onSwipe( (int) distanceX);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Passes the whole gesture's displacement, start x minus end x, not velocity: down at 300
        // and up at 100 gives 200.
        gestureListener.onFling( (int) (e1.getX() - e2.getX()));
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        gestureListener.onTap();
        return true;
    }
}
