package com.cyrovio.mailapp.avatar;

/**
 * Loader of the signed-in user's own head image. It is the avatar loader under the name the
 * personal tab uses: configure, setListener, requestAvatar and stop as in AvatarLoader2.
 */
public class HeadImageLoader extends AvatarLoader2 {
}
