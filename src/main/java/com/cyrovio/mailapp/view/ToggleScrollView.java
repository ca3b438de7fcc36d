/*
 * Exceptions from the base scroll view's touch handling are printed rather than thrown.
 * onInterceptTouchEvent feeds each event to a GestureDetector whose listener reports whether a
 * scroll step moves more vertically than horizontally. isAtTop and isAtBottom compare the scroll
 * offset against the first child's height.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off; once a gesture has started,
 * it only intercepts mostly vertical scrolls.
 */
public class ToggleScrollView extends ScrollView {

    private GestureDetector mDetector;
    private boolean scrollEnabled = true;

    public ToggleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(new ScrollGestureListener());
    }

    public final void setScrollEnabled(final boolean scrollEnabled) {
    	this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // While scrolling is disabled, every touch is reported as consumed without scrolling; an
        // exception in the base handler also leaves the result true.
        boolean b = true;
        if(scrollEnabled) {
            try {
                b = super.onTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Disabled means never intercept, so children receive all touches.
        boolean b = false;
        if(scrollEnabled) {
            try {
                b = super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                // If the base check throws, the event is intercepted unless the gesture test below
                // overrides that.
                b = true;
                e.printStackTrace();
            }
            // The down event uses the base decision alone; later events stay intercepted only when
            // the detector returns true, for example from onScroll when vertical travel exceeds
            // horizontal.
            if( ev.getAction() != MotionEvent.ACTION_DOWN && !mDetector.onTouchEvent(ev) ) {
                b = false;
            }
        }
        return b;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        getScrollY();
    }


    final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onScroll(
                final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            boolean b = false;
            try {
                // Example: distanceX 10 and distanceY 4 give false, leaving a horizontal drag to
                // the child.
                b = Math.abs(distanceY) > Math.abs(distanceX);
            } catch(Exception e) {
            }
            return b;
        }
    }

    /** Scrolled to the top (or nothing to scroll). */
    public final boolean isAtTop() {
        return getScrollY() <= 0;
    }

    /** Scrolled to the bottom (or nothing to scroll). */
    public final boolean isAtBottom() {
        if (getChildCount() == 0) {
            return true;
        }
        // The bottom is reached when the visible bottom meets the child's bottom: with a 1000 px
        // child, a 400 px view and a scrollY of 600, 1000 >= 1000 holds.
        return getScrollY() + getHeight() >= getChildAt(0).getHeight();
    }
}
