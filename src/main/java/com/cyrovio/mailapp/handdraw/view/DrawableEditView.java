/*
 * Extends EditText so that text can hold bitmaps, each stored as a one-character placeholder
 * carrying an ImageSpan. insertBitmap and insertNewLine add content at the cursor and refuse to go
 * past twenty lines, showing a toast. insertBitmap takes an over-limit image back out through
 * deleteLastChar, which removes the one character before the cursor. Key-down events other than
 * BACK are reported as handled before EditText sees them, and the nested save-state classes define
 * a parcel layout of a parent state followed by span ranges with their bitmaps.
 */
package com.cyrovio.mailapp.handdraw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.StringRes;

public class DrawableEditView extends EditText {

	private Context context;

	public DrawableEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public DrawableEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public DrawableEditView(Context context) {
		super(context);
		this.context = context;

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean wasEnabled = false;
		// On ACTION_UP the enabled state is recorded before the superclass handles the touch; if
		// it was enabled, the view is disabled and re-enabled once afterwards, and the superclass
		// result is returned unchanged.
		boolean isUpevent = ev.getAction()==MotionEvent.ACTION_UP;
	    if (isUpevent){      //如果是抬起事件
	       wasEnabled = isEnabled();  //暂存enabled状态
	    }
	    boolean returnval = super.onTouchEvent(ev);
	    if (isUpevent && wasEnabled){
	    	// 切换一次enabled状态
	    	setEnabled(false);
			setEnabled(true);
	    }
	    return returnval;
	}

	public void insertBitmap(Bitmap bitmap) {
		SpannableString p;
		// The image becomes a single placeholder character, so it takes one position: inserting at
		// cursor 5 places it at 5..6 and moves the cursor to 6.
		p = buildImageSpan("I", bitmap);
		Editable editable = this.getText();
		int index = this.getSelectionStart();
		editable.insert(index, p);
		this.setText(editable);
		this.setSelection(index + p.length());
		// 设置最大行数为20
		if (this.getLineCount() > 20) {
			// Past twenty lines, the character before the new cursor is the image just inserted,
			// so removing it undoes the insert before the toast names the limit.
			deleteLastChar();
			String toast = context.getResources().getString(StringRes.handdraw_max_line_tip,20);
			CommonUtils.showShortToast(context, toast);
		}
	}
	/**
	 * 插入换行
	 * 
	 */
	public void insertNewLine(){
		// Uses >= because the newline itself would add a line, so at twenty lines nothing is
		// inserted.
		if (this.getLineCount() >= 20) {
			String toast = context.getResources().getString(StringRes.handdraw_max_line_tip,20);
			CommonUtils.showShortToast(context, toast);
			return;
		}
		Editable editable = this.getText();
		int index = this.getSelectionStart();
		editable.insert(index, "\n");
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent event) {
		// BACK still reaches EditText; any other key-down returns true without calling the
		// superclass, so it does not edit the text.
		if (i == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(i, event);
		}
		return true;
	}
	
	/**
	 * 删除光标前一位的字符或者图片
	 */
	public void deleteLastChar(){
		int index = this.getSelectionStart();
		if(index == 0){//光标在最前面，不能 再删除了。要不然就变成负数了
			return;
		}
		Editable editable = this.getText();
		// Exactly one position is removed, so an image placeholder disappears whole.
		editable.delete(index-1, index);
	}

	private SpannableString buildImageSpan(String left, Bitmap bmp) {
		SpannableString p = new SpannableString(left);
		p.setSpan(new ImageSpan(context, bmp), 0, left.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return p;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	static class HandDrawSaveState implements Parcelable {
		static class SpanData implements Parcelable {
			public int end;
			public int start;
			public Bitmap bitmap;

			/**
			 * Reads start, end, then the bitmap, the same order writeToParcel writes them; the two
			 * must stay in step.
			 */
			private SpanData(Parcel parcel) {
				start = parcel.readInt();
				end = parcel.readInt();
				bitmap = parcel.readParcelable(null);
			}

			@Override
			public void writeToParcel(Parcel out, int flags) {
				out.writeInt(start);
				out.writeInt(end);
				out.writeParcelable(bitmap, 0);
			}

			@Override
			public int describeContents() {
				return 0;
			}

			public static final Creator<SpanData> CREATOR = new Creator<SpanData>() {

				@Override
				public SpanData[] newArray(int size) {
					return new SpanData[size];
				}

				@Override
				public SpanData createFromParcel(Parcel source) {
					return new SpanData(source);
				}
			};
		}

		private HandDrawSaveState(Parcel parcel) {
			superState = parcel.readParcelable(null);
			// A count of zero or less skips reading the array and leaves spans null.
			if (parcel.readInt() > 0) {
				// Each element is cast to SpanData, so the array must hold only SpanData entries.
				Parcelable pcls[] = parcel
						.readParcelableArray(SpanData.class.getClassLoader());
				if (null != pcls) {
					spans = new SpanData[pcls.length];
					int i = 0;
					for (Parcelable p : pcls) {
						spans[i++] = (SpanData) p;
					}
				} else {
					spans = new SpanData[0];
				}
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeParcelable(superState, 0);
			out.writeInt(spans.length);
			out.writeParcelableArray(spans, 0);
		}

		public static final Creator<HandDrawSaveState> CREATOR = new Creator<HandDrawSaveState>() {

			@Override
			public HandDrawSaveState[] newArray(int size) {
				return new HandDrawSaveState[size];
			}

			@Override
			public HandDrawSaveState createFromParcel(Parcel parcel) {
				return new HandDrawSaveState(parcel);
			}
		};
		private Parcelable superState;
		private SpanData[] spans;
	}
}
