/*
 * A ViewPager whose touch handlers return swipeLocked, which stays false. It therefore never
 * intercepts or consumes touches, so swiping does not turn pages, while child views still receive
 * their touches.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不能左右滑动的 ViewPager
 */
public class CustomScrollViewPager extends ViewPager {

	private boolean swipeLocked = false;

	public CustomScrollViewPager(Context context) {

		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		return swipeLocked;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return swipeLocked;
	}

	public CustomScrollViewPager(Context context, AttributeSet attrs) {

	    super(context, attrs);
	}

}
