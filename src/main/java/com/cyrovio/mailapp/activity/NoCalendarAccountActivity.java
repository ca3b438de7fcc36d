/*
 * Shows a tips screen whose button opens MailSetCustomActivity for a result. start picks the tips
 * variant from the caller's request code and launches this screen for a result under that same
 * code. onCreate wires the button and the back title, then initTips restyles the screen for
 * variant 2 only. When the setup screen returns under code 11, its result code is passed straight
 * back to the caller and this screen closes.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.view.NavigationActionBar;

public class NoCalendarAccountActivity extends K9Activity  implements View.OnClickListener {

	private Button customButton;
	private NavigationActionBar actionBar;
	private TextView titleText, tipTitleText, tipContentText;
	private ImageView tipImage;
	
	/**
	 * Request code 26 selects tips type 2 and every other code selects type 1. The context is cast
	 * to Activity, so a non-Activity context throws ClassCastException.
	 */
	public static void start(Context context, int requestCode) {
		Intent i = new Intent(context, NoCalendarAccountActivity.class);
		
		if (requestCode == 26)
		    i.putExtra("tips_type", 2);
		else
            i.putExtra("tips_type", 1);
		
		((Activity)context).startActivityForResult(i, requestCode);
	}

	private void initTips(){
		// A missing extra counts as type 1, which keeps the layout as inflated. Type 2 swaps the
		// image, tip title and content text, hides the content layout and changes the title.
		int intentType = getIntent().getIntExtra("tips_type", 1);
		titleText = (TextView)findViewById(IdRes.mailcalendar_contact_edit_name);
		if(intentType == 2){
			LinearLayout customLayout = (LinearLayout)findViewById(IdRes.mailcalendar_no_account_custom_layout);
			LinearLayout listLayout = (LinearLayout)findViewById(IdRes.no_account_tips_list_custom);
			LinearLayout contentLayout = (LinearLayout)findViewById(IdRes.mailcalendar_no_account_content_layout);
			tipImage = (ImageView)findViewById(IdRes.mailcalendar_no_account_tip_img);
			tipTitleText = (TextView)findViewById(IdRes.mailcalendar_no_account_tip_top);
			tipContentText = (TextView)findViewById(IdRes.mailcalendar_no_account_tip_content);
			TextView tipText = (TextView)findViewById(IdRes.mailcalendar_no_account_tip_down);
			tipImage.setBackgroundResource(DrawableRes.icon_add_task);
			tipTitleText.setText(StringRes.smailcalendar_no_account_tip_top_title);
			tipContentText.setText(StringRes.smailcalendar_no_account_tip_top_content);
			contentLayout.setVisibility(View.GONE);
			titleText.setText(StringRes.smailcalendar_contact_add_title);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Code 11 is the one used when opening the setup screen in onClick. Other codes only reach
	    // super.
	    if (requestCode == 11) {
            setResult(resultCode);
	        finish();
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view){
		if(customButton == view){
			// Request code 11 is what onActivityResult waits for to forward the result and close.
			MailSetCustomActivity.openForResult(NoCalendarAccountActivity.this, 0, 11);
		}else if(view == actionBar.getEditTitleView()){
		    finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 去掉Activity的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.mail_calendar_no_account_custom_activity);

		customButton = (Button)findViewById(IdRes.mailcalendar_contact_edit_back);
		customButton.setOnClickListener(this);
		actionBar = (NavigationActionBar) findViewById(IdRes.mail_action_bar);
		actionBar.setTitle("");	
		// In edit mode the title view serves as back, and onClick finishes the screen when it is
		// tapped.
		actionBar.setEditMode(true);
		actionBar.getEditTitleView().setOnClickListener(this);
		initTips();
	}

}
