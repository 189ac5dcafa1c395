/*
 * Turns raw touch events on a view into left and right swipe callbacks. onTouch feeds each event
 * to a GestureDetector whose SwipeGestureListener classifies flings, then lets the SwipeListener
 * decide whether the touch is consumed. The listener field starts null, so swipe callbacks only
 * arrive once other code assigns it.
 */
package com.fendarel.book_1984;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

// This is for swiping between the pages
public final class PageSwipeListener implements View.OnTouchListener {

    SwipeListener listener;

    private final GestureDetector gestureDetector;

    public interface SwipeListener {
        void onSwipeLeft();
        void onSwipeRight();
        boolean consumeTouch(View v, MotionEvent event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private SwipeGestureListener() {
            super();
        }

        @Override
        public final boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the detector tracking the gesture; otherwise
            // onFling would never be called.
            return true;
        }
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean swiped = false;
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // mostly horizontal movement that is long and fast enough
            if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > 100.0f && Math.abs(velocityX) > 100.0f) {
                
                // dx is end minus start, so a finger moving from x=300 to x=100 gives dx=-200,
                // passes the 100 threshold, and calls onSwipeLeft.
                if (dx > 0.0f) {
                    if (listener != null) {
                        listener.onSwipeRight();
                    }
                } else {
                    if (listener != null) {
                        listener.onSwipeLeft();
                    }
                }
                swiped = true;
            }

            // True only when the fling was mostly horizontal and beyond both thresholds.
            return swiped;
        }
    }

    public PageSwipeListener(Context context) {
        super();
        
        this.gestureDetector = new GestureDetector(context, new SwipeGestureListener());
        this.listener = null;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event, whatever the listener decides below, so gestures are
        // recognized even for touches passed on to the view.
        this.gestureDetector.onTouchEvent(event);
        if (this.listener != null) {
            return this.listener.consumeTouch(v, event);
        } else {
            // With no listener set, every touch is consumed.
            return true;
        }
    }
}
