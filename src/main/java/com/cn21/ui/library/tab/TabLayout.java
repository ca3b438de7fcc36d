/*
 * A horizontal LinearLayout that adds a black divider strip and a red indicator strip as its
 * children. When measured, it reports extra height for the indicator. It then asks the canvas to
 * draw a rectangle under the measured content, using the stored view height and indicator width.
 */
package com.cn21.ui.library.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TabLayout extends LinearLayout {
	private int mIndicatorHeight = 10;
	private int dividerHeight = 4;
	private int indicatorWidth;
	private int viewHeight;
	
	private ImageView indicatorView;
	
	public TabLayout(Context context) {
		super(context, null);
		// The divider is FILL_PARENT wide and dividerHeight (4 px) tall. The indicator added next
		// is mIndicatorHeight (10 px) tall and wraps its content width.
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,dividerHeight);
		ImageView dividerImageView = new ImageView(getContext());
		dividerImageView.setBackgroundColor(Color.parseColor("#000000"));
		dividerImageView.setLayoutParams(params);
		indicatorView = new ImageView(getContext());
		indicatorView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, mIndicatorHeight));
		indicatorView.setBackgroundColor(Color.parseColor("#ff0000"));
		this.addView(dividerImageView);
		this.addView(indicatorView);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		viewHeight = height;
		int count = getChildCount();
		// Splits the width evenly over the children. With only the two added in the constructor, a
		// 720 px width gives 360. onLayout replaces this value before drawing.
		indicatorWidth = width / count;
		// Reports mIndicatorHeight more than the given height, so 100 becomes 110. This leaves
		// room for the rectangle that starts at viewHeight.
		setMeasuredDimension(width, height + mIndicatorHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Takes the indicator child's measured width, which overrides the even share computed in
		// onMeasure.
		indicatorWidth = indicatorView.getMeasuredWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Spans from viewHeight down by mIndicatorHeight, for example 100 to 110, starting at the
		// left edge.
		Rect indicatorRect = new Rect(0, viewHeight, indicatorWidth, viewHeight + mIndicatorHeight);
		canvas.drawRect(indicatorRect, null);
		super.onDraw(canvas);
	}
}
