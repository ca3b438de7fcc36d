/*
 * Records microphone audio to timestamped files under AUDIO_DIR and plays files or content URIs
 * back. startRecording builds a fresh MediaRecorder and remembers the output path, which
 * stopRecording, playLastRecording and getOutputFile then use. One MediaPlayer is created lazily
 * and reset for each later playback, and the listener from setListener is told when a file started
 * by startPlaying finishes.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;

import com.fsck.k9.K9;

import java.io.File;

public class AudioRecorderPlayer {
	public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() +
	                                      File.separator + "mail189" + File.separator;
	public static final String AUDIO_DIR = K9.getAttachmentDefaultPath() + File.separator + "tmp" +
	                                        File.separator + "audio" + File.separator;
	                                        
	MediaRecorder recorder;
	MediaPlayer player;
	
	String outputPath;
	
	public AudioRecorderPlayer() {
		// Creates AUDIO_DIR up front so recordings have a folder to be written into.
		File dir = new File(AUDIO_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	PlaybackListener listener;
	public interface PlaybackListener {
		public void onPlaybackComplete(MediaPlayer mp) ;
	}
	
	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public void playLastRecording() {
		if (outputPath != null) {		
			startPlaying(outputPath);
		}
	}
	
	public String startRecording() throws Exception {
		try {
			// AMR narrowband audio in a 3GPP container, named by the current time in milliseconds;
			// outputPath is set before prepare, so it names the file even if prepare or start
			// throws, and the exception is rethrown unchanged.
			outputPath = AUDIO_DIR + "audio_" + System.currentTimeMillis() + ".amr";
			recorder = new MediaRecorder();		
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(outputPath);
			recorder.prepare();
			recorder.start();   		
			return outputPath;
		} catch (Exception e) {
			throw e;
		} 
	}

	public void stopRecording() {
		try {
			// The recorder is released, so each new recording needs startRecording again;
			// failures, such as calling this with no recording started, are only printed.
			recorder.stop();
			recorder.release();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}   

	public void stopPlaying() {
		if (player != null) {
			try {
				// The player is only stopped, not released, so the next startPlaying resets and
				// reuses it.
				player.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public void startPlaying(String dataSource) {
		try {
			if (player == null) {
				player = new MediaPlayer();
			} else {
				// reset returns the reused player to its idle state so it can take a new data
				// source.
				player.reset();
			}  
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The listener must be set before playback ends, because it is called here
					// without a null check.
					listener.onPlaybackComplete(mp);
				}
			});
			player.setDataSource(dataSource);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	public void startPlayingUri(Context context, Uri uri) {
		try {
			if (player == null) {
				player = new MediaPlayer();
			} else {
				player.reset();
			}  
			player.setDataSource(context, uri);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public File getOutputFile() {
		if (outputPath == null) {
			return null;
		}
		return new File(outputPath);
	}
}
