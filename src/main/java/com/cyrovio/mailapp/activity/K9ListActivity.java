/*
 * ListActivity-based counterpart of K9Activity, with the same saving and restoring of the active
 * account, the same time-format refresh and the same suspended-app check on resume. Its lazily
 * created cancel registry is cancelled on destroy, or on pause when the screen is finishing. While
 * K9.useVolumeKeysForListNavigation() is on, the volume keys move the list selection instead of
 * the volume, and both key down and key up are consumed. The configured language is applied before
 * the list is created.
 */
package com.cyrovio.mailapp.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.task.CancelRegistry;
import com.cn21.android.task.AutoCancelController;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.K9;
import com.fsck.k9.helper.TimeFormatHelper;

/**
 * 继承自 ListActivity 的 Activity 基类
 * 
 */
public class K9ListActivity extends ListActivity {

	/**
	 * Created lazily by getLoader(), and TE() casts this same instance.
	 */
	private CancelRegistry loader;

	@SuppressWarnings("deprecation")
	private void initTimeFormat() {
		TimeFormatHelper.refresh(K9ListActivity.this);
		DateFormat.getTimeFormat(K9ListActivity.this);
	}

	public CancelRegistry getLoader() {
		if (loader == null) {
			loader = new AutoCancelController();
		}
		return loader;
	}

	/** The same registry as getLoader(), for the fragments this activity hosts. */
	public AutoCancelController TE() {
		return (AutoCancelController) getLoader();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The locale is applied before super.onCreate, so resources loaded during creation use
		// K9.getLanguage().
		K9Activity.setLanguage(this, K9.getLanguage());
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			restoreAppState(savedInstanceState);
		}
		initTimeFormat();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loader != null) {
			loader.cancelAll();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			ListView lv = getListView();
			if (K9.useVolumeKeysForListNavigation()) {

				// Starts from the selected row, or from the first visible row when nothing is
				// selected or the list is in touch mode. Example: with the first visible row at 3
				// in touch mode, the selection moves to 4.
				int currentPosition = lv.getSelectedItemPosition();

				if (currentPosition == AdapterView.INVALID_POSITION
						|| lv.isInTouchMode()) {
					currentPosition = lv.getFirstVisiblePosition();
				}

				if (currentPosition < lv.getCount()) {
					lv.setSelection(currentPosition + 1);
				}
				// When K9.useVolumeKeysForListNavigation() is true the volume key is consumed, so the system volume does not
				// change.
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		case KeyEvent.KEYCODE_VOLUME_UP: {
			ListView lv = getListView();
			if (K9.useVolumeKeysForListNavigation()) {

				int currentPosition = lv.getSelectedItemPosition();

				if (currentPosition == AdapterView.INVALID_POSITION
						|| lv.isInTouchMode()) {
					currentPosition = lv.getFirstVisiblePosition();
				}

				// At row 0 the selection stays put, but the key is still consumed.
				if (currentPosition > 0) {
					lv.setSelection(currentPosition - 1);
				}
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		default: {
			return super.onKeyDown(keyCode, event);
		}
		}
	}

	/**
	 * Capture volume key events if the preference is enabled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up is swallowed too, so neither half of a volume press reaches the system while the
		// preference is on.
		if (K9.useVolumeKeysForListNavigation()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP: {
				if (K9.DEBUG) {
					Log.v("k9", "Swallowed key up.");
				}
				return true;
			}
			default: {
				return super.onKeyUp(keyCode, event);
			}
			}
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loader != null && isFinishing()) {
			loader.cancelAll();
		}

		AppStatistic.onCustom(this, "189ListActivity");
	}

	@Override
	public void onResume() {
		super.onResume();
		AppStatistic.onStop(this);

		Mail189App app = ((Mail189App) getApplication());
		// A suspended application finishes this screen and returns before the time-format refresh
		// and before notifications are switched back on.
		if (app != null && app.isSuspended()) {
			finish();
			AppStatistic.exitApp();
			return;
		}

		initTimeFormat();
		// 打开通知
		Mail189App.accountNotifyEnabled = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		((Mail189App) getApplication()).saveActiveAccount(outState);
	}

	protected void restoreAppState(Bundle savedInstanceState) {
		// 读取当前登陆账户
		((Mail189App) getApplication()).restoreActiveAccount(savedInstanceState);
	}
}
