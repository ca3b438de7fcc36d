/*
 * A ListView whose height is measured to fit all of its rows instead of scrolling within a limited
 * height.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AddAccountsListView extends ListView{

	public AddAccountsListView (Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	@Override
	 public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever height the parent offers is replaced by a very large AT_MOST bound. ListView
        // then measures its rows and takes their total height.
        super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST));
    }

	public AddAccountsListView (Context context) {
		super(context);
	}

	public AddAccountsListView (Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}
}
