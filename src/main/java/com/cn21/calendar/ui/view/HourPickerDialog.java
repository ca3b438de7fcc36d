/*
 * Shows a bottom-anchored dialog for picking an hour, kept as one shared static instance.
 * showDialog fetches or builds that instance, installs the callback, shows it and then presets the
 * hour; showing runs onCreate, which inflates the layout and wires up the confirm button and the
 * HourPicker. Each picker change is echoed into the title view, and confirm passes the picker's
 * "H:MM" text to the callback before dismissing.
 */
package com.cn21.calendar.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;

public class HourPickerDialog extends Dialog {
	
	private TextView titleView;
	private TextView confirmButton;
	private HourPicker hourPicker;
	private OnHourSelectedListener callback;
	
	/**
	 * Holds the dialog across showDialog calls until releaseInstance clears it; it keeps the
	 * Context it was first built with.
	 */
	private static HourPickerDialog instance;
	
	/**
	 * The callback used to indicate the user is done selecting the hour.
	 */
	public interface OnHourSelectedListener {

		/**
		 * @param result 结果
		 */
		void onHourSelected(String result);
	}
	
	public HourPickerDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.minuted_picker_dialog);
		initViews();
		
		WindowManager.LayoutParams params= getWindow().getAttributes();  
		params.x = 0;  
		params.y = -20;  
		params.width = WindowManager.LayoutParams.MATCH_PARENT;  
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;  
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.BOTTOM);
	}
	
	public static void showDialog(Activity context, OnHourSelectedListener callback, int selectedHour) {
		HourPickerDialog picker = getInstance(context);
		picker.setCanceledOnTouchOutside(true);
		picker.setCallback(callback);
		picker.show();
		// Must follow show(): the views are looked up in onCreate, which the first show()
		// triggers, so presetting earlier would find them unset.
		picker.setSelectedHour(selectedHour);
	}

	public static void releaseInstance() {
		if (instance != null) {
			instance = null;
		}
	}
	
	public void setCallback(OnHourSelectedListener callback) {
		this.callback = callback;
	}
	
	/**
	 * The minute is always set to 0, so hour 8 shows "8:00" in the title.
	 */
	public void setSelectedHour(int hour) {
		hourPicker.setTime(hour, 0);
		titleView.setText(hourPicker.getTime());
	}

	public static HourPickerDialog getInstance(Context context) {
		if (instance == null) {
			instance = new HourPickerDialog(context, MiscRes.hourpicker_theme);
		}
		
		return instance;
	}
	
	private void initViews() {
		titleView = (TextView) findViewById(IdRes.title_tv);
		confirmButton = (TextView) findViewById(IdRes.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onHourSelected(hourPicker.getTime());
				dismiss();
			}
		});
		hourPicker = (HourPicker) findViewById(IdRes.hour_picker);
		hourPicker.setListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(String result) {
				titleView.setText(result);
			}
		});
	}
}
