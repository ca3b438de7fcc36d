/*
 * An ImageView that calls layout with its own current left, top, right and bottom after every
 * normal draw, so its bounds stay the same. Measuring is left to ImageView.
 */
package com.cn21.ui.library.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class CursorImageView extends ImageView {
	private float cursorOffset = 0;
	public CursorImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layout(getLeft(), getTop(), getRight(), getBottom());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
