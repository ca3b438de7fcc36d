/*
 * Shows an upload's progress in a dialog with the file name, a file icon, a progress bar, a bold
 * whole-percent label and a cancel button. Max and progress set before the views exist are kept as
 * pending and replayed in onCreate, while the file name and cancel listener are applied in
 * onStart. The label is refreshed by posting a message to a handler that reads the bar's current
 * progress and max.
 */
package com.cyrovio.mailapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;

import java.text.NumberFormat;

public class UploadEcloudDialog extends AlertDialog {
	private ProgressBar progressBar;
	private TextView progressText;
	private Handler progressHandler;
	private ImageView iconView;
	private TextView nameView;
	private Button cancelButton;
	private Context context;
	/**
	 * Progress and max remembered while the dialog is not ready; onCreate replays them only if
	 * they are above zero.
	 */
	private int pendingProgress;
	private int pendingMax;
	/**
	 * True between onStart and onStop; setProgress writes to the bar only while this holds.
	 */
	private boolean shown;
	private View.OnClickListener cancelListener;
	private String fileName;
	private NumberFormat percentFormat;

	public UploadEcloudDialog(Context context) {
		super(context);
		this.context = context;
		initPercentFormat();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.cyrovio.mailapp.LayoutRes.uploadEcloudDialog);
		progressBar = (ProgressBar) findViewById(com.cyrovio.mailapp.IdRes.uploadProgress);
		progressText = (TextView) findViewById(com.cyrovio.mailapp.IdRes.uploadPercent);
		nameView = (TextView) findViewById(com.cyrovio.mailapp.IdRes.uploadFileName);
		iconView = (ImageView) findViewById(com.cyrovio.mailapp.IdRes.uploadFileIcon);
		cancelButton = (Button) findViewById(com.cyrovio.mailapp.IdRes.uploadCancelButton);

		// Formats progress/max as a percent with no decimals, e.g. 50 of 200 gives 0.25 and "25%",
		// and makes the whole text bold.
		progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int progress = progressBar.getProgress();
				int max = progressBar.getMax();
				if (percentFormat != null) {
					double percent = (double) progress / (double) max;
					String text = percentFormat.format(percent);
					SpannableString tmp = new SpannableString(text);
					tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					progressText.setText(tmp);
				} else {
					progressText.setText("");
				}

			}
		};
		// Runs before the pending values are applied, so the label first reflects the bar's
		// starting values; each setMax or setProgress below then posts another refresh.
		updateProgressText();

		// Max is applied before progress, so the replayed progress is measured against the
		// intended max.
		if (pendingMax > 0) {
			setMax(pendingMax);
		}

		if (pendingProgress > 0) {
			setProgress(pendingProgress);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		shown = true;
		if (!TextUtils.isEmpty(fileName)) {
			nameView.setText(fileName);
			CommonUtils.setFileIcon(iconView, fileName);
		}
		if (cancelListener != null) {
			cancelButton.setOnClickListener(cancelListener);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		shown = false;
	}

	public void show() {
		// Set before super.show so a touch outside the window cannot dismiss the upload dialog.
		setCanceledOnTouchOutside(false);
		super.show();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		displayMetrics = context.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		int width = displayMetrics.widthPixels;
		// The width is the screen width less 38 dp, converted to pixels; the height follows the
		// content.
		params.width = width - CommonUtils.dip2px(context, 38.0F);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(params);
	}

	private void initPercentFormat() {
		// Percent formatting with no fraction digits, so labels read as whole percents.
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);
	}

	private void updateProgressText() {
		progressHandler.sendEmptyMessage(0);
	}

	/**
	 * Before onStart the value is only stored as pending and applied later by onCreate.
	 */
	public void setProgress(int value) {
		if (shown) {
			progressBar.setProgress(value);
			updateProgressText();
		} else {
			pendingProgress = value;
		}
	}

	/**
	 * Unlike setProgress, this checks whether the views exist rather than whether the dialog is
	 * shown, so the max reaches the bar as soon as onCreate has run.
	 */
	public void setMax(int max) {
		if (progressBar != null) {
			progressBar.setMax(max);
			updateProgressText();
		} else {
			pendingMax = max;
		}
	}

	/** Applied in onStart(), like the file name below, so both are set before show(). */
	public void setCancelListener(View.OnClickListener listener) {
		cancelListener = listener;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public void setMessage(CharSequence message) {

	}

}
