/*
 * Pairs two PickerView wheels for hour and minute inside an inflated layout and reports the
 * combined time as text. setTime fills the wheel data and positions both wheels; each wheel change
 * updates hour or minute and calls the listener with "H:MM", the same format getTime returns.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class TimePicker extends LinearLayout implements PickerView.OnValueChangedListener {
	
	public interface OnTimeChangedListener {
		public void onTimeChanged(String result);
	}
	
	/** 内容视图 */
	private View contentView;
	/** 时间变化监听 */
	protected OnTimeChangedListener listener;
	/** 存放小时的数据 */
	protected List<String> hourList;
	/** 存放分的数据 */
	protected List<String> minuteList;
	/** Hour滚动控件 */
	protected PickerView hourPicker;
	/** Minute滚动控件 */
	protected PickerView minutePicker;
	
	protected int hour;
	protected int minute;
	
	private LayoutInflater inflater;
	
	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public void setListener(OnTimeChangedListener listener) {
		this.listener = listener;
	}
	
	public void initViews(Context context) {
		inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(LayoutIds.timepicker, null);
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		hourPicker = (PickerView) contentView.findViewById(IdRes.hour_pv);
		minutePicker = (PickerView) contentView.findViewById(IdRes.minute_pv);

		hourList = new ArrayList<String>();
		minuteList = new ArrayList<String>();
		
		hourPicker.setOnValueChangedListener(this);
		minutePicker.setOnValueChangedListener(this);
	}

	@Override
	public void onValueChanged(String values, View picker) {
		if (picker == hourPicker) {
			hour = Integer.valueOf(values);
		} else if (picker == minutePicker) {
			minute = Integer.valueOf(values);
		} 
	
		// Called without a null check, so setListener must come before any wheel change. The hour
		// is unpadded and the minute padded, e.g. 9 and 5 give "9:05".
		listener.onTimeChanged(new StringBuilder().append(hour)
				.append(minute < 10 ? ":0" : ":").append(minute).toString());
	}
	
	public String getTime() {
		return new StringBuilder().append(hour)
				.append(minute < 10 ? ":0" : ":").append(minute).toString();
	}

	/**
	 * 设置时间并更新Picker的位置
	 * @param hour
	 * @param minute
	 */
	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		hourList.clear();
		minuteList.clear();
		// Hours are "01" to "24", so the wheel index is hour - 1 and hour should be in 1..24.
		for (int i = 1; i <= 24; i++) {
			hourList.add((i < 10) ? "0" + i : "" + i);
		}
		for (int i = 0; i < 60; i++) {
			if (i % 5 == 0 || i == 0) {
				minuteList.add((i < 10) ? "0" + i : "" + i);
			}
		}
		hourPicker.setData(hourList, hour - 1);
		// Minutes are listed in steps of five, "00" to "55", and minute / 5 picks the nearest
		// lower entry: setTime(9, 37) selects "35" while minute stays 37, so getTime returns
		// "9:37".
		minutePicker.setData(minuteList, minute / 5);
	}
}
