/*
 * Plays one sound at a time from a URL through a single MediaPlayer shared by every caller. play
 * reuses that player, so a new call replaces whatever was playing, and stop halts it.
 */
package com.cyrovio.mailapp.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

public class MediaPlayerHelper {
	private static volatile MediaPlayer mediaPlayer;
	
	private static synchronized MediaPlayer getPlayer() {
		if(mediaPlayer == null) {
			synchronized (MediaPlayer.class) {
				if(mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
			}
		}
		
		return mediaPlayer;
	}
	
	public static void stop() {
		if(mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

    public static void play(Context context, String url) {
        if(TextUtils.isEmpty(url)) {
            return;
        }

        MediaPlayer mediaPlayer = getPlayer();

        // reset returns the player to idle, which setDataSource needs after an earlier play;
        // prepare then blocks the calling thread until the source is ready.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
