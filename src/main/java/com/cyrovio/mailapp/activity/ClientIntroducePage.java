/*
 * Shows a swipeable two-page introduction with a dot indicator once per app version, then hands
 * off to MainActivity. onCreate picks one path: a redirect bundle starts another activity and
 * finishes, a failed signature check shows a dialog that ends the process, an unseen introduction
 * is built through initPages, initTimeFormat and initViewPager in that order, and otherwise
 * exitIntroduction runs at once. The order matters because initTimeFormat reads the inflater and
 * pageViews set by initPages, and initViewPager reads rootView set by initTimeFormat. Dragging
 * past the last page or pressing back calls exitIntroduction.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.app.SignCheck;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.service.UpdateVersionAutoReceiver;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.List;

public class ClientIntroducePage extends K9Activity {

	private ViewPager viewPager;
	private List<View> pageViews;
	private LayoutInflater inflater;
	private ImageView dotView;
	private ImageView[] dots;
	private IntroPagerAdapter adapter;
	/**
	 * These three fields detect a drag on the last page that does not move the pager: the first
	 * and second onPageScrolled events of a drag record their positions, and equal positions mean
	 * no page change.
	 */
	private int currentPage = 0;
	private int lastScrolledPage = 0;
	private int scrollEventCount = 0;
	ViewGroup rootView, indicatorContainer;

	/**
	 * Read from the launching intent's extra_should_toast and passed on to
	 * MainActivity.actionStart.
	 */
	private boolean shouldToast = false;

	/**
	 * Inflates the root layout and adds one 15x15 pixel dot per page, with only the first marked
	 * selected; two pages give two dots. Needs initPages first, since inflater and pageViews are
	 * null before it.
	 */
	public void initTimeFormat() {
		rootView = (ViewGroup) inflater.inflate(
				LayoutIds.client_introduce_page, null);
		indicatorContainer = (ViewGroup) rootView.findViewById(IdRes.introduce_indicator);
		dots = new ImageView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			dotView = new ImageView(this);
			dotView.setLayoutParams(new ViewGroup.LayoutParams(15, 15));
			dots[i] = dotView;
			if (i == 0) {
				dots[i].setBackgroundResource(DrawableRes.introduce_dot_selected);
			} else {
				dots[i].setBackgroundResource(DrawableRes.introduce_dot_normal);
			}
			indicatorContainer.addView(dots[i]);
		}
		setContentView(rootView);
	}

	public void initPages() {
		// prepare pages
		pageViews = new ArrayList<View>();
		inflater = getLayoutInflater();
		pageViews.add(inflater.inflate(LayoutIds.introduce_page_one, null));
		pageViews.add(inflater.inflate(LayoutIds.introduce_page_two, null));
	}

	/**
	 * Needs rootView from initTimeFormat; the listener drives both the dots and the exit on
	 * overscroll.
	 */
	public void initViewPager() {
		viewPager = (ViewPager) rootView.findViewById(IdRes.introduce_viewpager);
		adapter = new IntroPagerAdapter(pageViews);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Starts true, so the last-page exit fires at most once for this listener.
		 */
		boolean welcomeToastPending = true; // 控制第二次向右滑时的弹出Toast，使之
		// 只弹出一次

		@Override
		public void onPageScrollStateChanged(int arg0) {
			// Resetting at idle makes the next drag's first event count as 1 again.
			if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
				scrollEventCount = 0;
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			scrollEventCount++;

			if (scrollEventCount == 1) {
				currentPage = arg0;
			}

			if (scrollEventCount == 2) {
				lastScrolledPage = arg0;
			}

			// Runs on every scroll event. Example with two pages: on page 1, a drag to the right
			// reports position 1 for the first two events, so currentPage and lastScrolledPage
			// both become 1, which is the last index, so the tip is shown and the introduction
			// exits.
			if (currentPage == lastScrolledPage) { // 页面没有滑动
				if (currentPage == pageViews.size() - 1) { // 是最后一页
					if (welcomeToastPending) { // 第一次向右滑动
						CommonUtils.showShortToast(getApplicationContext(),
								getResources().getString(StringRes.introduce_finish_tip));
						exitIntroduction();
						// Since the flag was true here, this sets it to false, so later scroll
						// events in the same drag do nothing.
						welcomeToastPending = welcomeToastPending ? false : true;
					}
				}

			}

		}

		@Override
		public void onPageSelected(int arg0) {
			currentPage = arg0;
			// Reset to 0 so the equality test needs a fresh second scroll event after a page
			// change; selecting page 1 leaves 1 and 0 until then.
			lastScrolledPage = 0;

			for (int i = 0; i < dots.length; i++) {
				if (i == arg0) {
					dots[i].setBackgroundResource(DrawableRes.introduce_dot_selected);
				} else {
					dots[i].setBackgroundResource(DrawableRes.introduce_dot_normal);
				}
			}

		}

	}// inner class PageChangeListener

	/**
	 * Holds the same list object as pageViews, so clearing pageViews in exitIntroduction also
	 * drops getCount to zero.
	 */
	private class IntroPagerAdapter extends PagerAdapter {
		private List<View> pageList;

		public IntroPagerAdapter(List<View> pageViewList) {
			pageList = pageViewList;
		}

		@Override
		public int getCount() {
			return pageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so each view is its own key.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			// Removes the key view when present, falls back to the page at this position, and
			// otherwise shows an error tip and closes the screen.
			if (object instanceof View) {
				((ViewPager) container).removeView((View) object);
			} else if ((pageViews != null)
					&& (position < pageViews.size())) {
				((ViewPager) container).removeView(pageViews.get(position));
			} else {
				CommonUtils.showShortToast(ClientIntroducePage.this,
						ClientIntroducePage.this.getResources().getString(
								StringRes.introduce_page_error));
				finish();
			}

		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageList.get(position), 0);
			return pageList.get(position);
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, and restoreState ignores its input, so pages are rebuilt from
			// pageViews.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
	}// inner class IntroPagerAdapter

	/**
	 * pageViews is null when the introduction was never built, such as from the else branch in
	 * onCreate, and the guard then also skips the null adapter.
	 */
	public void exitIntroduction() {
		MainActivity.actionStart(this, shouldToast);
		if(pageViews != null){
			pageViews.clear();
			adapter.notifyDataSetChanged();
		}
		if(dots != null){
			dots = null;
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		exitIntroduction();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// This redirect starts another activity; the rest of onCreate still runs, but the
		// introduction and the main screen are skipped below.
		Bundle b = getIntent().getBundleExtra("goEventEditActivity");
		// Counts as a redirect only when both the bundle and its string entry are present.
		boolean redirected = null != b && null != b.getString("goEventEditActivity");
		if (redirected) {
			// Without accounts the user goes to account setup; otherwise the bundle is forwarded
			// under "bundle".
			if (!AccountUtils.hasAccounts()) {
				startActivity(new Intent(this, MailSetSelectActivity.class));
			} else {
				final Intent i = new Intent(this, MainFunctionActivity.class);
				i.putExtra("bundle", b);
				startActivity(i);
			}
		}

		super.onCreate(savedInstanceState);
		// Requested before setContentView in initTimeFormat, as Android requires for window
		// features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		shouldToast = getIntent().getBooleanExtra("extra_should_toast", false);

		boolean fromPush = getIntent().getBooleanExtra(
				"extra_from_push", false);
		if (fromPush) {
			AppStatistic.trackEvent(getApplicationContext(),
					"PushNewEdition");
		}

		UpdateVersionAutoReceiver.startAutoCheck(getApplicationContext());
		Mail189App.setCloudEnabled(getApplicationContext(), true);
		// a new version resets the "introduction shown" flag
		int versionCode = CommonUtils
				.getVersionCodeSafe(getApplicationContext());
		// Example: stored 5, installed 6, so the flag is cleared and 6 stored, and the
		// introduction shows again.
		if (Mail189App.upgradeState != versionCode) {
			Mail189App.introducePageShown = false;
			Mail189App.upgradeState = versionCode;
		}

		// failed signature check: warn, then end the process once the dialog closes
		SignCheck signCheck = new SignCheck(getApplicationContext());
		// On failure, dismissing the dialog logs out, finishes and kills the process; the return
		// skips every path below.
		if (!signCheck.isSignatureValid()) {
			DialogUtils.showCharSequenceConfirmDialog((Context) ClientIntroducePage.this,
					"",
					(CharSequence) "\"示例客户端\"存在风险，建议前往官方渠道下载正版 https://mail.example",
					"确定", "", new DialogUtils.ConfirmCallback() {

						@Override
						public void yesClicked(TextView tv, Dialog cDlg) {
							cDlg.dismiss();
						}

						@Override
						public void cancelClicked(TextView tv) {

						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					((Mail189App) K9.app).logout();
					finish();
					android.os.Process.killProcess(android.os.Process
							.myPid());
					System.exit(10);
				}
			});
			return;
		} else if (redirected) {
			// The target activity was already started above, so this screen only closes.
			finish();
		} else if (!Mail189App.introducePageShown && AppFlavor.isIntroduceEnabled()) {
			initPages();
			initTimeFormat();
			initViewPager();
			// Marked and saved right away so a later launch of the same version skips the
			// introduction.
			if (!Mail189App.introducePageShown) {
				Mail189App.introducePageShown = true;
				Mail189App.savePreferences(Preferences.getPreferences(this)
						.getPreferences().edit());
			}
		} else {
			// Reached when the introduction was already shown or AppFlavor disables it.
			exitIntroduction();
		}
	}

	@Override
	protected boolean isGestureLockEnabled() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
