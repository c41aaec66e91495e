package com.fenrotec.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a swipe on a view by its main direction. Each onSwipe method returns whether it consumed
 * the gesture; a touch that moves less than SWIPE_THRESHOLD pixels is not a swipe and is left to
 * the view, so taps still reach it.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 100;

    private float downX;
    private float downY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_THRESHOLD) {
                    return dx > 0 ? onSwipeRight() : onSwipeLeft();
                }
                if (Math.abs(dy) > SWIPE_THRESHOLD) {
                    return dy > 0 ? onSwipeBottom() : onSwipeTop();
                }
                return v.performClick();
            default:
                return true;
        }
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }
}
