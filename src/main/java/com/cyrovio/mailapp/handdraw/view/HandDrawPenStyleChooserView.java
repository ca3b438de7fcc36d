/*
 * Shows five pen-stroke items inflated from a layout and reports the chosen stroke width to a
 * StrokeWidthListener. A click gives the tapped item the selected background and every other item
 * the unselected one, then reads the matching dimension resource in pixels and passes it on.
 * Unlike the colour chooser, this view does not hide itself after a choice; isChooserShowing lets
 * callers test whether it is visible.
 */
package com.cyrovio.mailapp.handdraw.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

public class HandDrawPenStyleChooserView extends LinearLayout implements View.OnClickListener{
	private Context context;
	private LayoutInflater inflater;
	private LinearLayout styleItem0;
	private LinearLayout styleItem1;
	private LinearLayout styleItem2;
	private LinearLayout styleItem3;
	private LinearLayout styleItem4;
	
	StrokeWidthListener strokeWidthListener;
	/**
	 * Only one listener is kept: a later call replaces the earlier one, and null stops
	 * notifications.
	 */
	public void setStrokeWidthListener(StrokeWidthListener strokeWidthListener) {
		this.strokeWidthListener = strokeWidthListener;
	}

	public HandDrawPenStyleChooserView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HandDrawPenStyleChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HandDrawPenStyleChooserView(Context context) {
		super(context);
		init(context);
	}

	
	/**
	 * 初始化
	 * @param context
	 */
	private void init(Context context){
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View penChooserView = inflater.inflate(LayoutIds.handdraw_pen_style_chooser, null);
		// Inflating with a null parent applies no layout params, so MATCH_PARENT is set explicitly
		// before addView.
		penChooserView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		//笔触选择的item
		
		styleItem0 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_style_item_0);
		styleItem0.setOnClickListener(this);
		styleItem1 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_style_item_1);
		styleItem1.setOnClickListener(this);
		styleItem2 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_style_item_2);
		styleItem2.setOnClickListener(this);
		styleItem3 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_style_item_3);
		styleItem3.setOnClickListener(this);
		styleItem4 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_style_item_4);
		styleItem4.setOnClickListener(this);
	
		addView(penChooserView);
		
	}
	
	/**
	 * 笔触item改变监听器
	 *
	 */
	public interface StrokeWidthListener {
		void onStrokeWidthChosen(float pixelsWidth);
	}
	
	
	@Override
	public void onClick(View view) {
		// getDimension returns the resource converted to pixels for the current display, as a
		// float with no rounding. A click on a view that is not one of the five items keeps the
		// width_0 default and leaves every item unselected.
		Resources resources = context.getResources();
		//默认使用第一种笔触宽度
		float width = resources.getDimension(DimenRes.handdraw_pen_width_0);
		// The five checks are independent, so at most one item matches and every other item is
		// reset in the same pass.
		if(view == styleItem0){
			width = resources.getDimension(DimenRes.handdraw_pen_width_0);
			styleItem0.setBackgroundResource(DrawableRes.handdraw_pen_style_selected_bg);
		}else{
			styleItem0.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if(view == styleItem1){
			width = resources.getDimension(DimenRes.handdraw_pen_width_1);
			styleItem1.setBackgroundResource(DrawableRes.handdraw_pen_style_selected_bg);
		}else{
			styleItem1.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if(view == styleItem2){
			width = resources.getDimension(DimenRes.handdraw_pen_width_2);
			styleItem2.setBackgroundResource(DrawableRes.handdraw_pen_style_selected_bg);
		}else{
			styleItem2.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if(view == styleItem3){
			width = resources.getDimension(DimenRes.handdraw_pen_width_3);
			styleItem3.setBackgroundResource(DrawableRes.handdraw_pen_style_selected_bg);
		}else{
			styleItem3.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if(view == styleItem4){
			width = resources.getDimension(DimenRes.handdraw_pen_width_4);
			styleItem4.setBackgroundResource(DrawableRes.handdraw_pen_style_selected_bg);
		}else{
			styleItem4.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		// Without a listener the backgrounds still change, but the width is not reported anywhere.
		if(null != strokeWidthListener){
			strokeWidthListener.onStrokeWidthChosen(width);
		}
	}
	/**
	 * 当前是否正在显示
	 */
	public boolean isChooserShowing() {
		// True only for VISIBLE; INVISIBLE and GONE both return false.
		return this.getVisibility() == View.VISIBLE;
	}
}
