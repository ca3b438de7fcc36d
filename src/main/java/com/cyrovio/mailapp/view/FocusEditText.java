/*
 * Moves the cursor to the end of the text when the field gains focus in any way other than a
 * touch. A touch-down clears the flag so the tapped cursor position is kept, and each focus change
 * sets the flag back.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class FocusEditText extends EditText implements View.OnTouchListener,
		View.OnFocusChangeListener {

	private boolean moveCursorOnFocus = true;

	public FocusEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		setOnFocusChangeListener(this);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if(hasFocus && moveCursorOnFocus)
			setSelection(length());
		moveCursorOnFocus = true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		if (motionevent.getAction() == MotionEvent.ACTION_DOWN)
			moveCursorOnFocus = false;
		return false;
	}
}
