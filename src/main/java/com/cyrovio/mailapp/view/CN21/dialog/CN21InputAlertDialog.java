/*
 * Shows a dialog with one text input. The Builder inflates the input layout and binds it to a new
 * dialog in its constructor, so the title and button setters write straight into the views, while
 * the text, the maximum length and the keyboard flag are stored and applied in create(). create()
 * also shows the dialog, sizes its window and can raise the soft keyboard shortly afterwards. Each
 * builder owns one dialog instance.
 */
package com.cyrovio.mailapp.view.CN21.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;

import java.util.TimerTask;

public class CN21InputAlertDialog extends Dialog
{

	public CN21InputAlertDialog(Context context)
	{
		super(context);
	}

	public CN21InputAlertDialog(Context context, int theme)
	{
		super(context, theme);
	}

	/**
	 * 带输入框的弹框
	 */
	public static class Builder
	{

		private Context context;
		/**
		 * Created once in the constructor; every create() call configures and shows this same
		 * instance.
		 */
		private CN21InputAlertDialog dialog;
		private View v;
		private CharSequence text;
		private CharSequence hint;
		private boolean showKeyboard;
		private int maxLength = -1;
		 public Builder(Context context)
		 {
		 this.context = context;
		 dialog = new CN21InputAlertDialog(context, MiscRes.dialogTheme);
		 v = LayoutInflater.from(context).inflate(LayoutIds.inputDialog, null);
		 dialog.setContentView(v);
		
		 }

		private void applyWindowSize()
		{
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = context.getResources().getDimensionPixelSize(DimenRes.dialogWidth); // 设置宽度
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
		}

		public Builder setText2(CharSequence s)
		{
			this.text = s;
			return this;
		}

		public Builder setMaxLength(int count)
		{
			this.maxLength = count;
			return this;
		}

		/**
		 * A negative click dismisses the dialog and then passes the input field to the listener.
		 * The color is always applied, but empty text keeps the layout's label.
		 */
		public Builder setNegativeButton(CharSequence s, int color, final InputConfirmListener listener)
		{
			Button btn_nagative = (Button) v.findViewById(IdRes.negativeButton);
			btn_nagative.setTextColor(color);
			final EditText edt_content = (EditText) v.findViewById(IdRes.inputText);
			View.OnClickListener onClickListener = new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					if (listener != null)
						listener.onInput(edt_content, dialog);
				}
			};
			btn_nagative.setOnClickListener(onClickListener);
			if (!TextUtils.isEmpty(s))
				btn_nagative.setText(s);
			return this;
		}

		public Builder setTitle(CharSequence s)
		{
			TextView tv_title = (TextView) v.findViewById(IdRes.dialogTitle);
			tv_title.setText(s);
			return this;
		}

		/**
		 * A positive click does not dismiss; the listener gets the input field and the dialog and
		 * decides whether to close it, for example after checking the text.
		 */
		public Builder setPositiveButton(CharSequence s, int color, final InputConfirmListener listener)
		{
			Button btn_positive = (Button) v.findViewById(IdRes.positiveButton);
			btn_positive.setTextColor(color);
			final EditText edt_content = (EditText) v.findViewById(IdRes.inputText);
			View.OnClickListener onClickListener = new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (listener != null)
						listener.onInput(edt_content, dialog);
				}
			};
			btn_positive.setOnClickListener(onClickListener);
			if (!TextUtils.isEmpty(s))
				btn_positive.setText(s);
			return this;
		}
		public Builder setShowKeyboard(boolean show){
		    this.showKeyboard = show;
            return this;
        }

		public CN21InputAlertDialog create()
		{
			EditText edt_town_detail = (EditText) v.findViewById(IdRes.inputText);
			// Only a positive length installs a LengthFilter, replacing the field's existing
			// filters; the default -1, or 0, leaves input unlimited.
			if (maxLength > 0)
			{
				edt_town_detail.setFilters(new InputFilter[]
				   { new InputFilter.LengthFilter(maxLength) });
			}

			if (!TextUtils.isEmpty(text))
			{
				edt_town_detail.setText(text);
			}
			if (!TextUtils.isEmpty(hint))
			{
				edt_town_detail.setHint(hint);
			}
			// Puts the cursor at the end of the text, clamped to maxLength when one is set: 11
			// characters with maxLength 5 give position 5.
			int length = edt_town_detail.getText().length();
			if (maxLength > 0){
                length = Math.min(length, maxLength);
            }
			edt_town_detail.setSelection(length);
			// create() itself shows the dialog, and the window width is applied only after the
			// dialog is shown.
			dialog.show();
			applyWindowSize();
			if(showKeyboard){
			    final EditText input = edt_town_detail;
                // The keyboard request runs 100 ms later on a Timer thread and swallows any
                // exception, so a failure leaves the keyboard closed instead of crashing.
                TimerTask task = new TimerTask()
                {
                    public void run()
                    {
                        try {
                            InputMethodManager inputManager = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(input, 1);
                        }catch (Exception e){

                        }

                    }
                };
                java.util.Timer timer = new java.util.Timer();
                timer.schedule(task, 100);
            }
			return dialog;
		}

	}

	/**
	 * Receives the input field itself, so callers read the typed text through editText.getText().
	 */
	public interface InputConfirmListener
	{
		void onInput(EditText editText, Dialog dialog);
	}

}
