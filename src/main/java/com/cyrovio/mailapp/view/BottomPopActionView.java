/*
 * An inflatable FrameLayout whose constructor builds a list it does not keep, so it behaves as a
 * plain FrameLayout.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class BottomPopActionView extends FrameLayout {

	public BottomPopActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		new ArrayList<String>(10);
	}
}
