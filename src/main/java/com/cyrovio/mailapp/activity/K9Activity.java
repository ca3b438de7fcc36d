/*
 * Base activity for the app's screens, with shared handling of touches, background tasks and
 * permission results. Every touch event is offered to a list of registered interceptors, and the
 * first one to claim an event gets the rest of that gesture to itself. A lazily created cancel
 * registry holds the screen's tasks and is cancelled when the screen finishes. onResume closes the
 * screen if the application is suspended and otherwise may open the gesture lock screen.
 * Permission handlers are kept in a static map keyed by request code until the system answers, and
 * subclasses override the swipe and event-registration hooks.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import app.task.CancelRegistry;
import com.cn21.android.task.AutoCancelController;
import com.cn21.android.utils.CommonUtils;
import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.gesturelock.SetGesturePasswordActivity;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.MeizuStatusBarUtils;
import com.cyrovio.mailapp.view.StatusBarUtils;
import com.fsck.k9.K9;
import com.fsck.k9.helper.TimeFormatHelper;
import com.fsck.k9.helper.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class K9Activity extends FragmentActivity {

	/* store permission callback for request id */
	private static HashMap<Integer, PermissionResultHandler> permissionCallbacks = new HashMap<Integer, PermissionResultHandler>();

	// 跟踪是否已销毁
	private boolean destroyed;
	// 统一注册的 TouchInterceptor
	private ArrayList<K9Activity.TouchInterceptor> touchInterceptors = new ArrayList<K9Activity.TouchInterceptor>();

	// 当当前是否有拦截器进行拦截。
	TouchInterceptor activeInterceptor;

	/**
	 * Created lazily by getLoader() and null until something asks for it, which is why onPause and
	 * onDestroy check for null before cancelAll().
	 */
	private CancelRegistry cancelRegistry;

	/**
	 * Runs in onCreate and again in every onResume, so the time format is refreshed each time the
	 * screen comes back to the foreground.
	 */
	@SuppressWarnings("deprecation")
	private void initTimeFormat() {
		TimeFormatHelper.refresh(K9Activity.this);
		DateFormat.getTimeFormat(K9Activity.this);
	}

	/**
	 * 添加全局的TouchEvent拦截器 TouchInterceptor，用于处理全局的TouchEvent。
	 */
	public void addTouchInterceptor(K9Activity.TouchInterceptor interceptor) {
		// Duplicates (by equals) are ignored, so an interceptor added twice still sees each event
		// once. List order is the order in which dispatchTouchEvent offers events.
		if (!touchInterceptors.contains(interceptor)) {
			touchInterceptors.add(interceptor);
		}
	}

	/**
	 * 此 Activity 是否已销毁。
	 */
	public boolean isActivityDestroyed() {
		return destroyed;
	}

	/**
	 * Set by subclasses that want double-tap scrolling; while it is null,
	 * SwipeGestureListener.onDoubleTap does nothing.
	 */
	protected ScrollView scrollView;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		AppStatistic.dispatchTouchEvent(this, event);
		final int action = event.getAction();
		boolean ret = false;
		boolean activeFlag = false;
		// An interceptor that claimed an earlier event of this gesture gets every later event on
		// its own. Neither super nor the other interceptors see those events, and true is
		// returned.
		if (activeInterceptor != null) {
			activeInterceptor.interceptTouch(this, event);
			ret = true;
		} else {
			int size = touchInterceptors.size();
			// Every interceptor sees the event, but only the first one to return true becomes
			// active. A later one that also returns true in the same pass is not made active.
			for (int i = 0; i < size; ++i) {
				K9Activity.TouchInterceptor interceptor = touchInterceptors
						.get(i);
				if (interceptor.interceptTouch(this, event)
						&& activeInterceptor == null) {
					// Note: 此 event 只能被一个 interceptor 拦截。
					activeInterceptor = interceptor;
					ret = true;
					activeFlag = true;
				}
			}
		}

		// A claim made mid-gesture comes after the others and the view hierarchy saw the DOWN, so
		// they get a CANCEL copy to drop their state. A claim on the DOWN itself skips this and
		// also skips super, so the views never see that gesture.
		if (activeFlag) {
			// 需要向其他监听者发送 ACTION_CANCEL事件。
			if (action != MotionEvent.ACTION_DOWN) {
				if (MotionEvent.ACTION_CANCEL != action) {
					// Changes a copy, so the event the caller passed in is left unchanged.
					final MotionEvent temp = MotionEvent.obtain(event);
					temp.setAction(MotionEvent.ACTION_CANCEL);
					event = temp;
				}
				int size = touchInterceptors.size();
				for (int i = 0; i < size; ++i) {
					K9Activity.TouchInterceptor interceptor = touchInterceptors
							.get(i);
					if (interceptor != activeInterceptor) {
						interceptor.interceptTouch(this, event);
					}
				}
				super.dispatchTouchEvent(event);
			}
		} else {
			ret = super.dispatchTouchEvent(event);
		}

		// The claim lasts only until the gesture ends, so the next DOWN is offered to every
		// interceptor again.
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			activeInterceptor = null;
		}

		return ret;

	}

	protected void registerForEvents() {

		SdkProvider.get().register(this);
	}

	/**
	 * Called after each setContentView(int). Any exception from the status bar calls is printed,
	 * and the screen keeps its current status bar.
	 */
	protected void applyStatusBarColor() {
		try {
			StatusBarUtils.setStatusBarColor2(this,
					getResources().getColor(ColorRes.status_bar_color));

			// Only one dark-mode call is made, chosen by StatusBarUtils' device checks, with
			// setStatusBarMode as the fallback.
			if (StatusBarUtils.isXiaomi()) {
				StatusBarUtils.setMiuiStatusBarDarkMode(this, true);
			} else if (StatusBarUtils.isMeizu()) {
				MeizuStatusBarUtils.setStatusBarDarkMode(this, true);
			} else {
				StatusBarUtils.setStatusBarMode(this, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否启用手势登录等功能。 子类可以覆写此方法进行控制。
	 */
	protected boolean isGestureLockEnabled() {
		return Mail189App.gestureLocked;
	}

	protected void unregisterForEvents() {
		SdkProvider.get().unregister(this);
	}

	/**
	 * Defaults to false, so registerForEvents and unregisterForEvents (paired in onResume and
	 * onPause) run only in subclasses that return true.
	 */
	protected boolean shouldRegisterEvents() {
		return false;
	}

	/**
	 * Backs the interceptor added in onCreate. Both of its callbacks return false.
	 */
	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			super.onDoubleTap(e);

			if (scrollView != null) {
				DisplayMetrics windowDisplayMetrics = getResources()
						.getDisplayMetrics();
				int height = windowDisplayMetrics.heightPixels;

				// Example: heightPixels 1920 gives 480, so a double tap with rawY below 480
				// scrolls to the top and one above 1440 scrolls to the bottom. Taps in between do
				// nothing.
				if (e.getRawY() < height / 4)
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				else if (e.getRawY() > height - height / 4)
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (K9.isGesturesEnabled()) {
				float density = getResources().getDisplayMetrics().density;
				// The limits are in dp, converted to pixels with rounding. At density 2.0 they
				// become 260 px of distance, 650 px/s of speed and 500 px of allowed vertical
				// drift.
				int SWIPE_MIN_DISTANCE = (int) (130.0f * density + 0.5f);
				int SWIPE_THRESHOLD_VELOCITY = (int) (325.0f * density + 0.5f);
				int SWIPE_MAX_OFF_PATH = (int) (250.0f * density + 0.5f);
				try {
					// A fling that drifts further vertically than SWIPE_MAX_OFF_PATH is not
					// treated as a horizontal swipe. Any exception in this block is swallowed and
					// the fling is ignored.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
						return false;
					// right to left swipe
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						onSwipeNext();
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						onSwipePrevious();
					}
				} catch (Exception localException) {
				}
			}
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content is set, so this comes before
		// super.onCreate and before the subclasses' setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Puts the saved active account back into the application before subclass code that
			// runs after super.onCreate uses it.
			restoreAppState(savedInstanceState);
		}
		destroyed = false;
		initTimeFormat();
		// Registers the swipe and double-tap detector as an interceptor; onDestroy clears the list
		// again.
		addTouchInterceptor(new TouchInterceptor() {
			private GestureDetector gestureDetector = null;

			{
				this.gestureDetector = new GestureDetector(
						new K9Activity.SwipeGestureListener());

			}

			@Override
			public boolean interceptTouch(K9Activity activity,
					MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// runOnUi and runIfFragmentActive read this flag when their posted work runs.
		destroyed = true;
		if (cancelRegistry != null) {
			cancelRegistry.cancelAll();
		}
		touchInterceptors.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (shouldRegisterEvents()) {
			unregisterForEvents();
		}

		try {
			// getCurrentFocus() can be null when nothing has focus. The resulting exception is
			// swallowed like any other, so hiding the keyboard cannot break the pause.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}

		// Pending tasks survive an ordinary pause and are cancelled here only when the activity is
		// finishing; onDestroy cancels them in any case.
		if (cancelRegistry != null && isFinishing()) {
			cancelRegistry.cancelAll();
		}

		AppStatistic.onCustom(this, "189Activity");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The map is static and shared by every K9Activity, so two screens that use the same
		// request code replace each other's handler.
		PermissionResultHandler cb = permissionCallbacks.get(requestCode);
		// The handler is removed before it runs, so each request is answered once. An empty
		// permissions array goes to super and leaves the handler in place.
		if (cb != null && permissions != null && permissions.length > 0) {
			permissionCallbacks.remove(requestCode);
			cb.handleResponse(permissions, grantResults);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (shouldRegisterEvents()) {
			registerForEvents();
		}

		AppStatistic.onStop(this);

		Mail189App app = ((Mail189App) getApplication());
		// A suspended application finishes this screen on resume and returns before the
		// time-format refresh and the gesture lock check.
		if (app != null && app.isSuspended()) {
			finish();
			AppStatistic.exitApp();
			return;
		}

		initTimeFormat();

		// 打开通知
		Mail189App.accountNotifyEnabled = true;
		// 判断是否需要显示进入登陆界面
		String gesturePwd = GesturePasswordStore.loadPassword(this);
		// The lock screen opens only when a non-blank gesture password is stored and
		// isGestureLockEnabled() returns true; subclasses can override that method to exempt
		// themselves.
		if (!StringHelper.isBlank(gesturePwd) && isGestureLockEnabled())
			SetGesturePasswordActivity.start(this, false, false, false, true,
					Mail189App.gestureTrackShow);
	}

	/**
	 * On swipe left
	 */
	protected void onSwipeNext() {
	}

	/**
	 * On swipe right
	 */
	protected void onSwipePrevious() {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		((Mail189App) getApplication()).saveActiveAccount(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		AppStatistic.onWindowFocusChanged(this, hasFocus);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Only this int overload applies the status bar color; setContentView(View) is not
		// overridden here.
		super.setContentView(layoutResID);
		applyStatusBarColor();
	}

	/**
	 * Created on the first call and then shared: getCancelRegistry, getTaskManager,
	 * getTaskController and TE all return this same instance. It is cancelled in onDestroy, and in
	 * onPause when finishing.
	 */
	public CancelRegistry getLoader() {
		if (cancelRegistry == null) {
			cancelRegistry = new AutoCancelController();
		}
		return cancelRegistry;
	}

	/** The same registry as getLoader(), under the names the screens use. */
	public CancelRegistry getCancelRegistry() {
		return getLoader();
	}

	public CancelRegistry getTaskManager() {
		return getLoader();
	}

	public CancelRegistry getTaskController() {
		return getLoader();
	}

	/**
	 * The cast holds because getLoader only ever creates an AutoCancelController.
	 */
	public AutoCancelController TE() {
		return (AutoCancelController) getLoader();
	}

	/** Runs the action on the UI thread, unless this activity is already destroyed. */
	public void runOnUi(final Runnable action) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag is checked when the action runs, not when it is posted, so work queued
				// just before onDestroy is dropped.
				if (!destroyed) {
					action.run();
				}
			}
		});
	}

	protected void restoreAppState(Bundle savedInstanceState) {
		// 读取当前登陆账户
		((Mail189App) getApplication()).restoreActiveAccount(savedInstanceState);
	}

	/**
	 * 设置软件的语言
	 */
	public static void setLanguage(Context context, String language) {
		// Example: "zh_CN" (length 5, with '_' at index 2) gives Locale("zh", "CN"); "en" gives
		// Locale("en"); null or "" falls back to Locale.getDefault(). Only the given context's
		// resources are updated.
		Locale lc = null;
		if (language == null || language.equals("")) {
			lc = Locale.getDefault();
		} else {
			if (language.length() == 5 && language.charAt(2) == '_') {
				String lang = language.substring(0, 2);
				String country = language.substring(3);
				lc = new Locale(lang, country);
			} else {
				lc = new Locale(language);
			}
		}
		Configuration config = new Configuration();
		config.locale = lc;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
	}

	public interface TouchInterceptor {
		/**
		 * 如果要拦截 event 返回 true，否则返回 false；
		 * 
		 * @param target
		 *            派发事件的 K9Activity。
		 * @param event
		 *            此事件如果要拦截，则后续的事件都由此 interceptor 处理;
		 */
		boolean interceptTouch(final K9Activity target, MotionEvent event);
	}

	/**
	 * 申请权限
	 */
	public void requestPermissionsWithCallback(String[] permissions,
			int requestCode, PermissionResultHandler callback) {
		// A false return is treated as every permission granted: the handler runs at once with all
		// results set to PERMISSION_GRANTED, and any stale handler under this code is removed.
		if (!CommonUtils.requestPermissions(this, permissions, requestCode)) {
			int[] results = new int[permissions.length];
			for (int i = 0; i < results.length; i++) {
				results[i] = PackageManager.PERMISSION_GRANTED;
			}
			permissionCallbacks.remove(requestCode);
			callback.handleResponse(permissions, results);
		} else {
			// Otherwise the handler waits in the static map until onRequestPermissionsResult. A
			// later call with the same code replaces it.
			PermissionResultHandler cb = permissionCallbacks.get(requestCode);
			if (cb != callback) {
				permissionCallbacks.put(requestCode, callback);
			}
		}
	}

	/**
	 * 如果当前 Fragment 与 Activity 已经 finish 的话，则取消掉。
	 * 
	 * @param fram
	 *            fragment 可以为 null，如果为 null 则仅验证 activity 是否已经 finish
	 * @param run
	 *            取消时不运行
	 */
	public void runIfFragmentActive(final Fragment fram, final Runnable run) {

		// A null runnable returns at once, without posting anything.
		if (run == null)
			return;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// These checks run when the posted work executes, not at the time of posting.
				if (isActivityDestroyed() || isFinishing()) {
					return;
				}

				// With a fragment, the work is also dropped if the fragment is detached, is being
				// removed, or is attached to a different activity.
				if (fram != null
						&& (fram.isDetached() || fram.isRemoving() || fram
								.getActivity() != K9Activity.this)) {
					return;
				}

				run.run();
			}
		});
	}

	public void runIfActive(final Runnable run) {
		runIfFragmentActive(null, run);
	}

	/** Hears whether what was asked for (permissions, a sign-in) was granted. */
	public interface IPermissionRequestCallBack {
		void permissionRequestCallBack(boolean success);
	}

	/** Asks for the permissions; the callback hears whether all of them were granted. */
	public void checkPermissions(String[] permissions, int requestCode, final IPermissionRequestCallBack callback) {
		// The handler's onPass and onFail become true and false for the callback.
		requestPermissionsWithCallback(permissions, requestCode, new PermissionResultHandler() {
			@Override
			public void onPass() {
				callback.permissionRequestCallBack(true);
			}

			@Override
			public void onFail() {
				callback.permissionRequestCallBack(false);
			}
		});
	}

	/** Tells the callback whether a signed-in cloud (189) account is there for the fragment's work. */
	public void checkLogin(Fragment fragment, IPermissionRequestCallBack callback) {
		// Only the presence of an account from AccountUtils.getCloudAccount is checked, and the
		// callback runs synchronously before this method returns.
		callback.permissionRequestCallBack(com.cn21.android.utils.AccountUtils.getCloudAccount(this) != null);
	}

	public void runForFragment(Fragment fragment, Runnable run) {
		runIfFragmentActive(fragment, run);
	}
}
