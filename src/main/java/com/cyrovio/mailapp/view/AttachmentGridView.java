/*
 * A GridView that, when its layout height is wrap_content, is measured tall enough to show all its
 * rows instead of scrolling. Any other height is measured as given.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**  
 * 附件Gridview 
 */
public class AttachmentGridView extends GridView {
	
	public AttachmentGridView (Context context) {
		super(context);
	}
	
	public  AttachmentGridView (Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}
	
	public AttachmentGridView (Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec,int heightMeasureSpec) {
		// getLayoutParams() must already be set, so the view needs layout params before it is
		// measured.
		if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) { 
			// The very large AT_MOST bound lets GridView measure every row and take their total
			// height.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
		
	}

}
