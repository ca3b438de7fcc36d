/*
 * A compound bar that inflates a three-button layout into itself. Callers can set each button's
 * text and visibility or reach the buttons directly. Every constructor runs init, so the buttons
 * exist once construction returns.
 */
package com.cyrovio.mailapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

public class ContactBottomActionBar extends LinearLayout{

	View rootView;
	LayoutInflater inflater;
	
	Button leftButton;
	Button centerButton;
	Button rightButton;
	
	public ContactBottomActionBar(Context context) {
		super(context);

		init(context);
	}
	
	public void init(Context context){
		inflater = LayoutInflater.from(context);
		
		// Inflated without a parent, so the layout root's own parameters are not applied; the
		// MATCH_PARENT parameters passed to addView take their place.
		rootView = inflater.inflate(LayoutIds.contact_bottom_action_bar, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(rootView, layoutParams);
		
		// The buttons are looked up inside the inflated root, which is a child of this bar.
		leftButton = (Button)rootView.findViewById(IdRes.contact_action_left);
		centerButton = (Button)rootView.findViewById(IdRes.contact_action_center);
		rightButton = (Button)rootView.findViewById(IdRes.contact_action_right);
		
	}
	
	public void setCenterButton(String txt , boolean yes){
		centerButton.setText(txt);
		// The text is set even when hiding. GONE also removes the button's space from the layout,
		// unlike INVISIBLE.
		centerButton.setVisibility(yes?View.VISIBLE : View.GONE);
	}
	
	public void setRightButton(String txt , boolean yes){
		rightButton.setText(txt);
		rightButton.setVisibility(yes?View.VISIBLE : View.GONE);
	}

	public ContactBottomActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public Button getCenterButton() {
		return centerButton;
	}

	@SuppressLint("NewApi")
	public ContactBottomActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public void setLeftButton(String txt, boolean yes) {
		leftButton.setText(txt);
		leftButton.setVisibility(yes?View.VISIBLE : View.GONE);
	}

	public Button getLeftButton() {
		return leftButton;
	}
	


	/** The first (left) button. */
	public Button getFirstButton() {
		// Returns the same object as getLeftButton, and getSecondButton likewise returns
		// centerButton.
		return leftButton;
	}

	/** The second (center) button. */
	public Button getSecondButton() {
		return centerButton;
	}
}
