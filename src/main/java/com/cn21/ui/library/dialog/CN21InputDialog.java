/*
 * Holds a nested builder that wraps a support-library AlertDialog.Builder styled with
 * CN21AlertDialog, next to resource id slots for the hint, title and button texts.
 */
package com.cn21.ui.library.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.cn21.ui.library.R;

public class CN21InputDialog {
	
	public static class Builder {
		private AlertDialog.Builder alertBuilder;
		/**
		 * All four ids start at -1, which is never a valid resource id.
		 */
		private int hintResId = -1;
		private int titleResId = -1;
		private int positiveResId = -1;
		private int negativeResId = -1;
		
		public Builder(Context context) {
			alertBuilder = new AlertDialog.Builder(context, R.style.CN21AlertDialog); 
		}
	}
}
