/*
 * A panel that records one audio clip and plays it back, using one button whose meaning depends on
 * mode: 0 toggles recording and 1 toggles playback of the last recording. Stopping a recording
 * switches to mode 1, and resetView or recordFromStart go back to mode 0. busy and playing track
 * the recorder. recording gates RecordTimer, which ticks once a second on the view's message queue
 * to update the time text. Each step is reported through RecordListener, which must be set before
 * the buttons are used.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.android.utils.AudioRecorderPlayer;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;

import java.io.IOException;

public class MailRecordView extends RelativeLayout implements View.OnClickListener {

	private int mode;
	AudioRecorderPlayer recorder;

	/**
	 * busy is true from a successful start of recording until the tap that stops it.
	 */
	private boolean busy = false;
	private boolean playing = false;

	/**
	 * recording keeps RecordTimer counting; recording and playback both use it.
	 */
	private boolean recording;
	private RecordTimer timer;
	/**
	 * The four counters are the digits of the MM:SS display: minutes and tensOfSeconds form the
	 * minutes part, seconds and tenths the seconds part.
	 */
	private int tenths;
	private int seconds;
	private int tensOfSeconds;
	private int minutes;
	private Context context;
	private ImageView recordButton;
	private ImageButton cancelButton;
	private TextView statusText, timeText;
	private ImageView micIcon;
	private ImageView pulseIcon;
	private LayoutInflater inflater;

	RecordListener listener;

	public MailRecordView(Context context) {
		super(context);
		init(context);
	}

	public MailRecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MailRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setRecordListener(RecordListener listener) {
		this.listener = listener;
	}

	/**
	 * Show the view with a slide-in animation if it is hidden.
	 * 
	 * @param listener
	 */
	public void showView(Animation.AnimationListener listener) {
		// Runs only when the view is hidden, so repeated calls do not restart the 3 s slide from 1
		// px above.
		if (getVisibility() == GONE) {
			setVisibility(VISIBLE);
			Animation animation = new TranslateAnimation(0, 0, -1, 0);
			animation.setDuration(3000);
			animation.setAnimationListener(listener);
			setAnimation(animation);
		}
	}

	/**
	 * Reset The View,stop all work
	 */
	public void resetView(Animation.AnimationListener listener) {
		micIcon.setVisibility(View.VISIBLE);
		pulseIcon.setVisibility(View.GONE);
		pulseIcon.clearAnimation();
		// Stops whatever the recorder is doing before the counters and mode are reset.
		if (busy) {
			recorder.stopRecording();
		}
		if (playing) {
			recorder.stopPlaying();
		}
		resetTimer();
		timeText.setVisibility(View.GONE);
		// With the counters zeroed this shows "00:00".
		timeText.setText("" + minutes + tensOfSeconds + ":" + seconds + tenths);
		mode = 0;
		playing = false;
		busy = false;

		recordButton.setImageResource(DrawableRes.record_start);
		statusText.setText(context.getResources().getString(
				StringRes.record_start_hint));
	}

	private void init(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout is added as the only child, and every child lookup below goes
		// through it.
		View v = inflater.inflate(LayoutIds.mail_record_view, null);
		addView(v);
		cancelButton = (ImageButton) v.findViewById(IdRes.record_cancel);
		cancelButton.setOnClickListener(this);
		recordButton = (ImageView) v.findViewById(IdRes.record_button);
		recordButton.setOnClickListener(this);
		micIcon = (ImageView) v.findViewById(IdRes.record_mic_icon);
		pulseIcon = (ImageView) v.findViewById(IdRes.record_pulse_icon);

		statusText = (TextView) v.findViewById(IdRes.record_status_text);
		timeText = (TextView) v.findViewById(IdRes.record_time_text);
		timeText.setVisibility(View.GONE);
		recorder = new AudioRecorderPlayer();
	}
	
	public void setRecordingVisible(boolean visible) {
		cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setPlaybackSource(Uri uri) {
		if (recorder != null) {
			recorder.startPlayingUri(context, uri);
		}
	}

	/**
	 * Create Animation to start pulseIcon' state
	 */
	public Animation createPulseAnimation() {
		// Scales from 0 to full size about the centre, once a second, repeated 1000 times;
		// hideRecordingIndicator clears it.
		Animation animation = new ScaleAnimation(0, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(1000);
		return animation;
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			listener.onCancelClick();
		} else if (v == recordButton) {
			// Mode decides whether the button records or plays.
			switch (mode) {
			case 0:
				toggleRecording();
				break;
			case 1:
				togglePlayback();
				break;
			}
		}
	}

	public void stopPlayback() {
		if (recorder != null) {
			recorder.stopPlaying();
		}
	}

	public void toggleRecording() {
		if (recorder == null) {
			recorder = new AudioRecorderPlayer();
		}
		if (!busy) {
			// Other music is paused before recording starts.
			pauseMusic(context);
			try {
				startRecording();
				statusText.setText(context.getResources().getString(
						StringRes.record_recording_hint));
				statusText.setVisibility(View.VISIBLE);
				timeText.setVisibility(View.VISIBLE);
				resetTimer();
				timeText.setText("" + minutes + tensOfSeconds + ":" + seconds
						+ tenths);
				recording = true;
				// Any running timer is stopped before it is replaced, so only one tick chain
				// updates the text.
				if (timer != null) {
					timer.stop();
					timer = null;
				}
				timer = new RecordTimer();
				timer.start();
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof IOException) {
					CommonUtils.showLongToast(context, context.getResources()
							.getString(StringRes.record_io_error));
				} else {
					CommonUtils.showLongToast(context, context.getResources()
							.getString(StringRes.record_failed));
				}
				return;
			}
		} else {
			// Stop branch: ends the timer and the recording, then moves to mode 1 so the next tap
			// plays the clip.
			recording = false;
			if (timer != null) {
				timer.stop();
				timer = null;
			}
			cancelRecording();
			listener.onRecordCancel();
			statusText.setText(context.getResources().getString(
					StringRes.record_play_hint));
			statusText.setVisibility(View.GONE);
			mode = 1;
		}
		// The flip after either branch keeps busy in step with the recorder.
		busy = !busy;
	}

	/**
	 * Record From start
	 */
	public void recordFromStart() {
		// toggleRecording still depends on busy, so calling this during a recording stops it.
		mode = 0;
		toggleRecording();
	}

	public Uri getRecordUri() {
		return Uri.fromFile(recorder.getOutputFile());
	}

	private void cancelRecording() {
		recorder.stopRecording();
		recordButton.setImageResource(DrawableRes.record_play);
		hideRecordingIndicator();

	}

	private void togglePlayback() {
		if (recorder == null)
			return;
		if (!playing) {
			resetTimer();
			timeText.setText("" + minutes + tensOfSeconds + ":" + seconds
					+ tenths);
			// The timer is reused to show playback time, starting again from zero.
			recording = true;
			if (timer != null) {
				timer.stop();
				timer = null;
			}
			timer = new RecordTimer();
			timer.start();
			recorder.playLastRecording();
			// The completion callback flips playing itself, so after playback ends on its own the
			// next tap starts it again.
			recorder.setListener(new AudioRecorderPlayer.PlaybackListener() {

				@Override
				public void onPlaybackComplete(MediaPlayer mp) {
					recording = false;
					if (timer != null) {
						timer.stop();
						timer = null;
					}
					statusText.setText(context.getResources().getString(
							StringRes.record_play_hint));
					statusText.setVisibility(View.GONE);
					listener.onPlaybackStop();
					hideRecordingIndicator();
					playing = !playing;
					recordButton.setImageResource(DrawableRes.record_play);
				}
			});
			statusText.setText(context.getResources().getString(
					StringRes.record_playing_hint));
			statusText.setVisibility(View.GONE);
			recordButton.setImageResource(DrawableRes.record_playing);
			listener.onRecordStart();
			showRecordingIndicator();
		} else {
			recording = false;
			resetTimer();
			timeText.setText("" + minutes + tensOfSeconds + ":" + seconds
					+ tenths);
			if (timer != null) {
				timer.stop();
				timer = null;
			}
			recorder.stopPlaying();
			recordButton.setImageResource(DrawableRes.record_play);
			statusText.setText(context.getResources().getString(
					StringRes.record_play_hint));
			statusText.setVisibility(View.GONE);
			listener.onPlaybackStop();
			hideRecordingIndicator();

		}
		playing = !playing;
	}

	private void resetTimer() {
		tenths = 0;
		seconds = 0;
		tensOfSeconds = 0;
		minutes = 0;
	}

	/**
	 * An exception from the recorder leaves the button image and indicator unchanged and reaches
	 * the catch in toggleRecording.
	 */
	private void startRecording() throws Exception {
		recorder.startRecording();
		recordButton.setImageResource(DrawableRes.record_recording);
		showRecordingIndicator();
	}

	private void showRecordingIndicator() {
		micIcon.setVisibility(View.GONE);
		pulseIcon.setVisibility(View.VISIBLE);
		pulseIcon.setAnimation(MailRecordView.this.createPulseAnimation());
	}

	private void hideRecordingIndicator() {
		micIcon.setVisibility(View.VISIBLE);
		pulseIcon.setVisibility(View.GONE);
		pulseIcon.clearAnimation();
	}

	public interface RecordListener {
		void onRecordStart();

		void onPlaybackStop();

		void onRecordCancel();

		void onCancelClick();
	}

	/**
	 * Reposts itself every 1000 ms through the view's postDelayed. stop removes any pending post
	 * and marks the instance, so a stopped timer ignores any later run.
	 */
	class RecordTimer implements Runnable {
		private boolean stopped;

		public void start() {
			postDelayed(this, 1000l);
		}

		public void stop() {
			removeCallbacks(this);
			stopped = true;
		}

		@Override
		public void run() {
			if (!recording || stopped)
				return;
			// Carries like a clock; after 75 ticks tenths is 5, seconds 1 and tensOfSeconds 1, so
			// the text reads "01:15".
			tenths++;
			if (tenths == 10) {
				seconds++;
				tenths = 0;
			}
			if (seconds == 6) {
				tensOfSeconds++;
				seconds = 0;
			}
			if (tensOfSeconds == 10) {
				minutes++;
				tensOfSeconds = 0;
			}
			timeText.setText("" + minutes + tensOfSeconds + ":" + seconds
					+ tenths);
			start();
		}
	}

	/**
	 * Sends a broadcast with a "command" extra of "pause", asking a music player that listens for
	 * this action to pause.
	 */
	public static void pauseMusic(Context ctx) {
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		ctx.sendBroadcast(i);
	}

}
