package com.alvavia.unifivideo.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells of horizontal swipes over a view; override onSwipeLeft/onSwipeRight. The view keeps
 * handling its own touches (lists scroll, the zoomable player pans and taps).
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    /**
     * Whether this listener takes the touch from its start, so the rest of a gesture reaches it
     * even over a view that would not take touches itself.
     */
    private final boolean mClaimTouch;

    private boolean mGestureListenerDisabled = false;

    public OnSwipeTouchListener(Context context, boolean claimTouch) {
        mGestureDetector = new GestureDetector(context, new SwipeGestureListener());
        mClaimTouch = claimTouch;
    }

    /**
     * While disabled no swipe is reported (e.g. while a zoomed picture is panned).
     */
    public void disableGestureListener(boolean disabled) {
        mGestureListenerDisabled = disabled;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mGestureListenerDisabled) {
            return false;
        }

        mGestureDetector.onTouchEvent(event);

        if (mClaimTouch && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // the view still sees the down event, and the following ones come here too
            v.onTouchEvent(event);
            return true;
        }
        return false;
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }

            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            if (Math.abs(distanceX) > Math.abs(distanceY)
                    && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
