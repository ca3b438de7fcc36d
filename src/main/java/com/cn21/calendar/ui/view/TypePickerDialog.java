/*
 * Builds a dialog holding a date picker, a 24-hour time picker and a confirm button. setTime fills
 * the pickers. setType records a type only while the dialog is editable. Confirm closes the dialog
 * and passes the stored type and the picked local time to the listener.
 */
package com.cn21.calendar.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * Picks a date and a time for a quick event. The type travels with the pick; when the dialog is
 * not editable the type stays as set. Confirm reports the picked time and closes the dialog.
 */
public class TypePickerDialog extends Dialog {
	public static final int TYPE_DEFAULT = 0;

	public interface TypePickerListener {
		void onTimePicked(int type, long mills);
	}

	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private TypePickerListener listener;
	private int type = TYPE_DEFAULT;
	private boolean editable = true;

	public TypePickerDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		Button confirm = new Button(context);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes even when no listener is set.
				dismiss();
				if (listener != null) {
					listener.onTimePicked(type, getTime());
				}
			}
		});
		root.addView(datePicker);
		root.addView(timePicker);
		root.addView(confirm);
		setContentView(root);
	}

	public void setListener(TypePickerListener listener) {
		this.listener = listener;
	}

	/**
	 * Calls made after setEditable(false) are ignored, so the type is fixed once the dialog is
	 * made non-editable.
	 */
	public void setType(int type) {
		if (editable) {
			this.type = type;
		}
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Uses the device zone, and Time months are 0-based like DatePicker months, so the values pass
	 * straight through.
	 */
	public void setTime(long millis) {
		Time t = new Time();
		t.set(millis);
		datePicker.updateDate(t.year, t.month, t.monthDay);
		timePicker.setCurrentHour(t.hour);
		timePicker.setCurrentMinute(t.minute);
	}

	/**
	 * Seconds are zeroed. Picking 09:30 gives that day's local 09:30:00 in ms, and normalize(true)
	 * ignores the daylight saving flag.
	 */
	private long getTime() {
		Time t = new Time();
		t.set(0, timePicker.getCurrentMinute(), timePicker.getCurrentHour(), datePicker.getDayOfMonth(),
				datePicker.getMonth(), datePicker.getYear());
		return t.normalize(true);
	}
}
