/*
 * Feeds every touch event to a GestureDetector whose inner listener calls onSwipeLeft,
 * onSwipeRight or onClick. Each of these does nothing unless a subclass overrides it.
 */
package com.pelnotra.mp3player.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a view into swipe left, swipe right and tap. Subclasses override the three
 * callbacks they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Pixels and pixels per second, as given by MotionEvent and onFling; a swipe must exceed both.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's verdict; because onDown returns true, the view keeps receiving
        // the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onClick() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what makes the detector see the rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling with a missing start or end event is not treated as a swipe.
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The fling must be mostly horizontal, longer than 100 px and faster than 100 px/s: dx
            // = -150, dy = 40 at 300 px/s is a left swipe, while dx = 80 is ignored.
            if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            // Vertical, short or slow flings are left unhandled.
            return false;
        }
    }
}
