/*
 * Shows six pen-colour items inflated from a layout and reports the chosen one as a pair of swatch
 * bitmaps. A click gives the tapped item the selected background and every other item the
 * unselected one. It then maps the item to an index from 0 to 5, asks ColorBitmapProvider for the
 * plain and selected swatches of that index, and passes both to PenColorListener.
 * ColorBitmapProvider turns the index into a drawable id and loads it through BitmapCache, which
 * decodes each resource once and reuses it until it is recycled. After any click the view hides
 * itself 300 ms later.
 */
package com.cyrovio.mailapp.handdraw.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

import java.util.HashMap;
import java.util.Map;

public class HandDrawPenColorChooserView extends LinearLayout implements  View.OnClickListener{
	private Context context;
	private LayoutInflater inflater;
	private LinearLayout colorItem0;
	private LinearLayout colorItem1;
	private LinearLayout colorItem2;
	private LinearLayout colorItem3;
	private LinearLayout colorItem4;
	private LinearLayout colorItem5;
	PenColorListener listener;
	private ColorBitmapProvider bitmapProvider;
	private BitmapCache bitmapCache;
	public void setPenColorListener(PenColorListener listener){
		this.listener = listener;
	}
	public HandDrawPenColorChooserView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HandDrawPenColorChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HandDrawPenColorChooserView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent applies no layout params, so MATCH_PARENT on both axes is
		// set before addView.
		View penChooserView = inflater.inflate(LayoutIds.handdraw_pen_color_chooser,null);
		penChooserView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		//颜色选择的item
		colorItem0 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_color_item_0);
		colorItem0.setOnClickListener(this);
		colorItem1 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_color_item_1);
		colorItem1.setOnClickListener(this);
		colorItem2 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_color_item_2);
		colorItem2.setOnClickListener(this);
		colorItem3 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_color_item_3);
		colorItem3.setOnClickListener(this);
		colorItem4 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_color_item_4);
		colorItem4.setOnClickListener(this);
		colorItem5 = (LinearLayout)penChooserView.findViewById(IdRes.handdraw_pen_color_item_5);
		colorItem5.setOnClickListener(this);
		
		addView(penChooserView);
		bitmapCache = new BitmapCache();
		bitmapProvider = new ColorBitmapProvider();
	}
	
	@Override
	public void onClick(View view) {
		Resources res = context.getResources();
		int color = res.getColor(ColorRes.handdraw_pen_color_0);
		// A click on a view other than the six items leaves index at 0, unselects every item and
		// still reports swatch 0.
		int index=0;
		if (view == colorItem0) {
			index = 0;
			color = res.getColor(ColorRes.handdraw_pen_color_0);
			colorItem0.setBackgroundResource(DrawableRes.handdraw_pen_color_selected_bg);
			
		} else {
			colorItem0.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if (view == colorItem1) {
			index = 1;
			color = res.getColor(ColorRes.handdraw_pen_color_1);
			colorItem1.setBackgroundResource(DrawableRes.handdraw_pen_color_selected_bg);
			
		} else {
			colorItem1.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if (view == colorItem2) {
			index = 2;
			color = res.getColor(ColorRes.handdraw_pen_color_2);
			colorItem2.setBackgroundResource(DrawableRes.handdraw_pen_color_selected_bg);
			
		} else {
			colorItem2.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if (view == colorItem3) {
			index = 3;
			color = res.getColor(ColorRes.handdraw_pen_color_3);
			colorItem3.setBackgroundResource(DrawableRes.handdraw_pen_color_selected_bg);
			
		} else {
			colorItem3.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if (view == colorItem4) {
			index = 4;
			color = res.getColor(ColorRes.handdraw_pen_color_4);
			colorItem4.setBackgroundResource(DrawableRes.handdraw_pen_color_selected_bg);
			
		} else {
			colorItem4.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if (view == colorItem5) {
			index = 5;
			color = res.getColor(ColorRes.handdraw_pen_color_5);
			colorItem5.setBackgroundResource(DrawableRes.handdraw_pen_color_selected_bg);
			
		} else {
			colorItem5.setBackgroundResource(ColorRes.handdraw_item_unselected_bg);
		}
		if(null != listener){
			// A second argument of 0 gives the plain swatch and 1 the selected one; for index 3
			// the listener gets handdraw_color_swatch_3 and handdraw_color_swatch_3_selected.
			listener.onColorsChosen(bitmapProvider.getSwatchBitmap(context, index, 0), bitmapProvider.getSwatchBitmap(context, index, 1));
		}
		
		// Hiding runs whether or not a listener is set; the new selected background stays on
		// screen for 300 ms before the view becomes GONE.
		this.postDelayed(new Runnable() {

			@Override
			public void run() {
				HandDrawPenColorChooserView.this.setVisibility(View.GONE);
			}
		}, 300);

	
	}
	
	/**
	 * Maps a raw resource id to its decoded Bitmap so that repeated swatch requests reuse one
	 * decode.
	 */
	class BitmapCache{
		private Map<Integer, Bitmap> cache = new HashMap<Integer, Bitmap>();
		/**
		 * load bitmap from resource id
		 * to avoid multiple decode
		 */
		public Bitmap loadBitmap(Context context,int shapeResId){
			Bitmap bitmap = null;
			if(cache.containsKey(shapeResId)){
				bitmap = cache.get(shapeResId);
			}
			
			// A missing entry or a recycled bitmap triggers a fresh decode that replaces the
			// cached value; a failed decode stores and returns null, so the next call tries again.
			if(null == bitmap || bitmap.isRecycled()){
				bitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(shapeResId));
				cache.put(shapeResId, bitmap);
			}
			return bitmap;
		}
	}
	public class ColorBitmapProvider {

		/**
		 * 根据index来选出不同的颜色
		 */
		private int resourceFor(int index, int isSelectedBitmap) {
			// Any isSelectedBitmap other than 0 picks the _selected variant; an index outside 0..5
			// yields -1.
			switch (index) {
			case 0:
				return isSelectedBitmap == 0 ? DrawableRes.handdraw_color_swatch_0
						: DrawableRes.handdraw_color_swatch_0_selected;
			case 1:
				return isSelectedBitmap == 0 ? DrawableRes.handdraw_color_swatch_1
						: DrawableRes.handdraw_color_swatch_1_selected;
			case 2:
				return isSelectedBitmap == 0 ? DrawableRes.handdraw_color_swatch_2
						: DrawableRes.handdraw_color_swatch_2_selected;
			case 3:
				return isSelectedBitmap == 0 ? DrawableRes.handdraw_color_swatch_3
						: DrawableRes.handdraw_color_swatch_3_selected;
			case 4:
				return isSelectedBitmap == 0 ?DrawableRes.handdraw_color_swatch_4
						: DrawableRes.handdraw_color_swatch_4_selected;
			case 5:
				return isSelectedBitmap == 0 ? DrawableRes.handdraw_color_swatch_5
						: DrawableRes.handdraw_color_swatch_5_selected;
			default:
				return -1;
			}
		}

		/**
		 * 封装了 {@link #resourceFor(int, int)} 并且返回一个 Bitmap
		 */
		public Bitmap getSwatchBitmap(Context context, int index,
				int isSelectedBitmap) {
			// An index of 6 or more, or an isSelectedBitmap above 1, throws. A negative value
			// throws only when the product is negative: index -1 with isSelectedBitmap 1 throws,
			// but index -1 with 0 passes, and the -1 from resourceFor makes this return null.
			if (index >= 6 || isSelectedBitmap > 1 || index * isSelectedBitmap < 0) {
				throw new IllegalArgumentException();
			}
			int resource = resourceFor(index, isSelectedBitmap);
			if (resource != -1) {
				return bitmapCache.loadBitmap(context, resource);
			} else {
				return null;
			}
		}

	}
	/**
	 * Receives the plain and selected swatch bitmaps of the chosen colour, both served from the
	 * shared cache.
	 */
	public interface PenColorListener{
		/**
		 * 选中颜色后的回调
		 * 
		 * @param colorBitmap
		 * @param selectedColorBitmap
		 */
		void onColorsChosen(Bitmap colorBitmap,
				Bitmap selectedColorBitmap);
		
	}

	/**
	 * 当前是否正在显示
	 */
	public boolean isChooserShowing() {
		// INVISIBLE and GONE both count as not showing.
		return this.getVisibility() == View.VISIBLE;
	}
}
