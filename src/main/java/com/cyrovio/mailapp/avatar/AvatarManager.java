package com.cyrovio.mailapp.avatar;

/**
 * Avatar loader of the personal settings screen: AvatarLoader2 with the cache read as AvatarInfo
 * and release() for stop().
 */
public class AvatarManager extends AvatarLoader2 {

	/** The cached avatar of the account, or null when it is not cached. */
	public AvatarInfo getAvatar(String account) {
		BitmapResult cached = getCachedAvatar(account);
		return cached == null ? null : new AvatarInfo(cached.bitmap);
	}

	public void release() {
		stop();
	}
}
