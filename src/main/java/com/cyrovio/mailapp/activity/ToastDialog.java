/*
 * Shows a brief message in a dialog that is centered and sized to its content, with an icon picked
 * by a type code, and dismisses itself 1500 ms after show(). setContent must come before show,
 * since onStart copies the stored message and type into the views.
 */
package com.cyrovio.mailapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class ToastDialog extends AlertDialog {
	private Context context;
	private TextView messageView;
	private ImageView iconView;
	private String message;
	private int type;
	/**
	 * Created in onCreate; used only to post the delayed dismiss.
	 */
	private Handler handler;

	public ToastDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public ToastDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void setContent(String message,int type) {
		this.type = type;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.cyrovio.mailapp.LayoutRes.toastDialog);
		messageView = (TextView) findViewById(com.cyrovio.mailapp.IdRes.toastMessage);
		iconView = (ImageView) findViewById(com.cyrovio.mailapp.IdRes.toastIcon);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Types 1 and 2 pick an icon; any other type leaves the layout's own image.
		if (type == 1) {
			iconView.setImageResource(com.cyrovio.mailapp.DrawableRes.toastIconPrimary);
		}else if(type == 2){
			iconView.setImageResource(com.cyrovio.mailapp.DrawableRes.toastIconSecondary);
		}
		messageView.setText(message);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void show() {
		// On the first show, super.show() runs onCreate, so the handler exists before postDelayed
		// below.
		super.show();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		displayMetrics = context.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		this.getWindow().setAttributes(params);
		this.getWindow().setGravity(Gravity.CENTER);
		// Dismisses after 1500 ms; each call to show posts its own dismiss.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				dismiss();
			}
		}, 1500);
	}

}
