package com.cn21.calendar.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

public class DatePickerDialog extends Dialog {

	private TextView confirmButton;
	private DatePicker datePicker;
	private OnDateSetListener callback;

	/**
	 * The callback used to indicate the user is done filling in the date.
	 */
	public interface OnDateSetListener {

		/**
		 * @param year the year that was set
		 * @param monthOfYear the month that was set
		 * @param dayOfMonth the day of the month that was set
		 */
		void onDateSet(int year, int monthOfYear, int dayOfMonth);
	}
	
	private int year;
	private int month;
	private int day;
	
	/**
	 * The date is only stored here. It is applied in initViews, because the picker exists only
	 * after setContentView.
	 */
	public DatePickerDialog(Context context, int theme, int year, int month, int day) {
		super(context, theme);
		this.year =year;
		this.month = month;
		this.day = day;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.timepicker_ios);
		initViews();
		
		// Makes the window full width and anchored to the bottom. Window attributes are set after
		// the content view.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;   
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);
	}

	
	public void setCallback(OnDateSetListener callback) {
		this.callback = callback;
	}
	
	private void initViews() {
		confirmButton = (TextView) findViewById(IdRes.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs. setCallback must have been
				// called before confirm is tapped.
				DatePickerDialog.this.dismiss();
				callback.onDateSet(datePicker.getYear(), datePicker.getMonth(), datePicker.getDay());
			}
		});
		datePicker = (DatePicker) findViewById(IdRes.date_picker);
		datePicker.setDate(year, month, day);
	}
}
