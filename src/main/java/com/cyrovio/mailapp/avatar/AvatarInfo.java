package com.cyrovio.mailapp.avatar;

import android.graphics.Bitmap;

/**
 * A cached avatar as AvatarManager hands it out; bitmap is null for an account known to have no
 * avatar.
 */
public class AvatarInfo extends AvatarLoader2.BitmapResult {

	public AvatarInfo(Bitmap bitmap) {
		super(bitmap);
	}
}
