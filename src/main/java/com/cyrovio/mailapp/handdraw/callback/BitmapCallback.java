/*
 * Callback contract that hands a single Bitmap to its receiver through accept.
 */
package com.cyrovio.mailapp.handdraw.callback;

import android.graphics.Bitmap;

public interface BitmapCallback {

	void accept(Bitmap bitmap);
	
}
