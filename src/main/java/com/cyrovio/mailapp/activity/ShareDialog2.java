/*
 * Shows a dialog along the bottom of the screen that offers sharing to QQ, Weixin and Yixin,
 * either as a grid or as a list. In list mode it also shows a send progress bar and status text,
 * and a rotating ad pager or a single ad image loaded through AdActivityTask. List mode also has a
 * checkbox row that a background mail API query may swap for a second prompt row; checking that
 * prompt makes dismissal fire a background update request. Item clicks check whether the chosen
 * app's SDK helper is available and report a numeric code to a ShareListener (QQ 5, Weixin 1,
 * Yixin 2), which the static share method accepts to do the share. The grid mode flag must be set
 * before the dialog is first shown, because onCreate reads it to build the views.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mail189.share.QqShareHelper;
import com.cyrovio.mail189.wxapi.WXShareHelper;
import com.cyrovio.mail189.yxapi.YXShareHelper;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.cyrovio.mailapp.qos.QosHelper;
import com.fsck.k9.Account;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.YXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog2 extends Dialog implements AdapterView.OnItemClickListener {

	private Activity activity;
	private ListView listView;
	private GridView gridView;
	/**
	 * Read only in initViews during onCreate, so setGridMode has an effect only before the first
	 * show(); true selects the grid, false the list with ads, status and prompts.
	 */
	private boolean gridMode = true;
	private ImageView closeButton;
	private TextView statusText;
	private ProgressBar progressBar;
	/**
	 * Mirrors the tip checkbox state so that a tap on tipLayout can set the box to the opposite
	 * value.
	 */
	private boolean checked;
	private CheckBox tipCheckBox, promptCheckBox;
	private LinearLayout tipLayout, promptLayout;
	private ImageView qosIcon;
	private View divider;
	/**
	 * Receives selection, dismissal and prompt-change events; every use checks it for null, so the
	 * dialog also works without one.
	 */
	private ShareListener callback;
	private Account account;

	public ShareDialog2(Activity activity, Account account) {
		super(activity, MiscRes.shareDialogTheme);
		this.account = account;
		this.activity = activity;
		// Set here rather than in onCreate because AdPagerAdapter needs it whenever the pager
		// instantiates a page.
		inflater = LayoutInflater.from(this.activity);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.shareDialog);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		initViews();
		// The window takes the full display width in pixels, wraps its height and sits at the
		// bottom gravity, so the dialog appears as a strip along the screen bottom.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		new DisplayMetrics();
		lp.width = activity.getResources().getDisplayMetrics().widthPixels;
		lp.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(lp);
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// The prompt row only becomes visible through checkPrompt, so the update request
				// goes out only after that check and only if the box is still checked, however the
				// dialog is closed.
				if (promptLayout.getVisibility() == View.VISIBLE && promptCheckBox.isChecked()) {
					reportAction();
				}
			}
		});
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Positions follow the order used by fillOptions (Weixin 0, QQ 1, Yixin 2). The label is
		// matched against the same string resources rather than by position, so the codes stay
		// correct if that order changes.
		String label = labels.get(position);
		if (callback != null) {
			boolean shared = false;
			// An unmatched label keeps where at -1 and shared at false, so the click takes the
			// dismissal path below.
			int where = -1;
			if (label.equals(activity.getResources().getString(StringRes.shareQq))) {
				where = 5;
				Tencent tencent = Tencent.createInstance(getContext().getResources().getString(StringRes.qqAppId), getContext());
				shared = QqShareHelper.isAvailable(getContext(), tencent);
			} else if (label.equals(activity.getResources().getString(StringRes.shareWeixin))) {
				where = 1;
				IWXAPI iwxapi = WXAPIFactory.createWXAPI(getContext(), getContext().getResources().getString(StringRes.weixinAppId));
				// Registers with the Weixin app id before checking availability; shareWeixin
				// repeats these steps when it does the actual share.
				iwxapi.registerApp(getContext().getResources().getString(StringRes.weixinAppId));
				shared = WXShareHelper.isAvailable(getContext(), iwxapi);
			} else if (label.equals(activity.getResources().getString(StringRes.shareYixin))) {
				where = 2;
				IYXAPI iyxapi = YXAPIFactory.createYXAPI(getContext(), getContext().getResources().getString(StringRes.yixinAppId));
				iyxapi.registerApp();
				shared = YXShareHelper.isAvailable(getContext(), iyxapi);
			}

			// When the helper reports the app unavailable, the dialog closes and the listener
			// hears a dismissal instead of a selection. For example, tapping QQ when
			// QqShareHelper.isAvailable returns false calls onShareDismissed, not
			// onShareSelected(5).
			if (!shared) {
				dismiss();
				if (callback != null) {
					callback.onShareDismissed(this);
				}
				return;
			} else {
				callback.onShareSelected(where);
			}
		}

		// Reached after a successful selection or when there is no listener; dismissing also runs
		// the onDismiss check set up in onCreate.
		dismiss();

	}

	/**
	 * Both values are passed unchanged to the two AdActivityTask calls in refreshAds.
	 */
	public static final String sharePrefix = "SendResultAdListInfo_";
	public static final String shareSign = "MarketingActivity";


	private ViewPager adPager;
	private AdPagerAdapter adAdapter;
	private ArrayList<ActivityInfo.ActivityData> activities;
	/**
	 * refreshAds replaces this with a new Handler before posting rotateTask; rotateTask
	 * reschedules itself through this field, so it uses whichever handler is current.
	 */
	private Handler handler = new Handler();
	private ImageView adImage;
	/**
	 * Display type from AdActivityTask: 0 shows the pager, any other value shows the single
	 * adImage.
	 */
	private int adState;
	/**
	 * Index of the ad shown in adImage and opened by openAd; openAd advances it on each open and
	 * refreshAds wraps it back to 0.
	 */
	private int adIndex = 0;
	private LayoutInflater inflater;
	/**
	 * Called only in list mode, so in grid mode adImage, adPager and adAdapter stay null and no
	 * rotation is scheduled.
	 */
	private void initAds() {
		adImage = (ImageView) findViewById(IdRes.adImage);
		adImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("dev_test", "activityShowIndex : " + adIndex);
				openAd();

			}
		});
		adPager = (ViewPager) findViewById(IdRes.adPager);

		adAdapter = new AdPagerAdapter();
		adPager.setAdapter(adAdapter);

		refreshAds();
	}

	// Moves the ad pager to the next page every three seconds while the dialog is showing.
	Runnable rotateTask = new Runnable() {

		@Override
		public void run() {
			// Returning without reposting ends the rotation chain once the dialog is no longer
			// showing. While the pager is hidden, the task keeps polling every three seconds
			// without moving it.
			if (!isShowing()) {
				return;
			}
			if (adPager.getVisibility() == View.GONE) {
				handler.postDelayed(this, 3000);
				return;
			}
			try {
				int index = adPager.getCurrentItem();
				index++;
				// Wraps past the last page. For example, with 3 ads the current item 2 becomes 3
				// and resets to 0; with no ads getCount is 0, so index 1 also resets to 0.
				if (index >= adAdapter.getCount()) {
					index = 0;
				}
				adPager.setCurrentItem(index);
				handler.postDelayed(this, 3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	class AdPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			// activities may still be null before refreshAds loads it; a count of 0 keeps the
			// pager empty.
			return activities == null ? 0 : activities.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View v = inflater.inflate(LayoutIds.adPagerItem, null, false);
			ImageView imageView = (ImageView) v.findViewById(IdRes.adPagerItemImage);
			final ActivityInfo.ActivityData item = activities.get(position);
			// Each page loads its own background image and, when tapped, opens its own url by
			// paraType with the dialog's account, independent of adIndex.
			WebLinkHelper.loadImage(activity, item.bgUrl, imageView);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WebLinkHelper.openUrlByType(activity, item.paraType, item.url, account);
				}
			});
			// The page view is both added to the container and returned as the key object. That is
			// why isViewFromObject compares by identity and destroyItem removes the object as a
			// View.
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}

	}

	/**
	 * Parallel lists filled by fillOptions, where index i of iconIds matches index i of labels;
	 * the adapter and onItemClick both read them by position.
	 */
	private ArrayList<Integer> iconIds;
	private ArrayList<String> labels;
	private ArrayList<Integer> itemIds;

	private void initViews() {
		findViewById(IdRes.shareRoot);

		findViewById(IdRes.shareHiddenSection).setVisibility(View.GONE);
		listView = (ListView) findViewById(IdRes.shareList);
		gridView = (GridView) findViewById(IdRes.shareGrid);
		divider = findViewById(IdRes.shareDivider);
		closeButton = (ImageView) findViewById(IdRes.shareClose);
		statusText = (TextView) findViewById(IdRes.sendStatusText);
		qosIcon = (ImageView) findViewById(IdRes.sendQosIcon);
		progressBar = (ProgressBar) findViewById(IdRes.sendProgress);
		tipLayout = (LinearLayout) findViewById(IdRes.shareTipLayout);
		tipCheckBox = (CheckBox) findViewById(IdRes.shareTipCheck);
		promptLayout = (LinearLayout) findViewById(IdRes.sharePromptLayout);
		promptCheckBox = (CheckBox) findViewById(IdRes.sharePromptCheck);

		// Keeps checked in sync and forwards each change, with this dialog, to the listener.
		tipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				checked = isChecked;
				if (callback != null) {
					callback.onPromptChanged(isChecked, ShareDialog2.this);
				}
			}
		});

		tipLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setChecked fires the change listener above, so a tap on the row updates checked
				// and notifies the callback just as a tap on the box does.
				tipCheckBox.setChecked(!checked);
			}
		});

		// Grid mode hides everything except the option grid. List mode shows the close button,
		// divider, tip row and ads, starts the background prompt check, and keeps the prompt row
		// hidden until that check reveals it.
		if(gridMode) {
			closeButton.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			tipLayout.setVisibility(View.GONE);
			promptLayout.setVisibility(View.GONE);
		} else {
			closeButton.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			initAds();
			tipLayout.setVisibility(View.VISIBLE);
			promptLayout.setVisibility(View.GONE);
			checkPrompt();
		}
		qosIcon.setVisibility(QosHelper.isQosEnabled() ? View.VISIBLE : View.GONE);

		// The close button only notifies the listener; it does not dismiss the dialog itself.
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onShareDismissed(ShareDialog2.this);
				}
			}
		});
		iconIds = new ArrayList<Integer>();
		labels = new ArrayList<String>();
		itemIds = new ArrayList<Integer>();
		fillOptions(iconIds, labels);
		// One adapter serves both views: gridMode picks the item layout, and the dialog handles
		// clicks for whichever view is visible.
		ShareOptionAdapter adapter = new ShareOptionAdapter(activity, iconIds, labels, itemIds, gridMode);
		if (gridMode) {
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
		} else {
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}

	}

	/**
	 * Adapter over the parallel icon and label lists. The context must be an Activity, because
	 * getView casts it to get a layout inflater.
	 */
	static class ShareOptionAdapter extends BaseAdapter {

		private List<Integer> iconIds;
		private List<String> labels;
		private Context context;
		private boolean gridMode;

		public ShareOptionAdapter(Context context, List<Integer> iconIds,
				List<String> labels, List<Integer> ids, boolean gridMode) {
			this.iconIds = iconIds;
			this.labels = labels;
			this.context = context;
			this.gridMode = gridMode;
		}

		@Override
		public int getCount() {
			return labels.size();
		}

		@Override
		public Object getItem(int position) {
			return labels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; callers identify items by position and label instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are, and only new ones choose the grid or list
			// layout; this keeps layouts consistent because gridMode is fixed for each adapter.
			if (convertView == null) {
				if (gridMode) {
					convertView = ((Activity)context).getLayoutInflater().inflate(LayoutIds.shareGridItem, null);
				} else {
					convertView = ((Activity)context).getLayoutInflater().inflate(LayoutIds.shareListItem, null);
				}
			}
			ImageView imageView = (ImageView) convertView.findViewById(IdRes.shareItemIcon);
			TextView textView = (TextView) convertView.findViewById(IdRes.shareItemLabel);
			textView.setText((String) getItem(position));
			imageView.setImageResource(iconIds.get(position));
			return convertView;
		}

	}

	private void refreshAds() {
		// The list is loaded only while it is null or empty, so later calls from openAd reuse it
		// and only rebind the views. Each load also posts rotateTask three seconds later, after
		// removing any pending post on the new handler.
		if (activities == null || activities.size() == 0) {
			activities = AdActivityTask.loadBillActivities(sharePrefix, shareSign, false, "");
			handler = new Handler();
			handler.removeCallbacks(rotateTask);
			handler.postDelayed(rotateTask, 3000);
		}
		try {
			if (activities != null && activities.size() > 0) {
				if (adAdapter == null) {
					adAdapter = new AdPagerAdapter();
				}
				adAdapter.notifyDataSetChanged();
			// Wraps the index after openAd has moved it past the end; for example, with 2 ads an
			// index of 2 resets to 0.
			if (adIndex >= activities.size()) {
					adIndex = 0;
				}

				adState = AdActivityTask.getDisplayType(sharePrefix, shareSign, false, "");

				// Mode 0 shows the rotating pager, any other mode shows the single ad image.
				if (adState == 0) {
					adPager.setVisibility(View.VISIBLE);
				} else {
					adPager.setVisibility(View.GONE);
					final ActivityInfo.ActivityData item = activities.get(adIndex);
					// An ad that lacks either a url or a bgUrl leaves adImage as it was.
					if (!TextUtils.isEmpty(item.url) && !TextUtils.isEmpty(item.bgUrl)) {
						WebLinkHelper.loadImage(activity, item.bgUrl, adImage);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Posted through statusText so the work runs on the UI thread, which means it may be called
	 * from any thread. It fills and hides the bar, then picks the success or failure text.
	 */
	public void updateStatus(final boolean success) {
		statusText.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(100);
				progressBar.setVisibility(View.GONE);
				if (success) {
					statusText.setText(activity.getResources().getString(StringRes.sendSuccess));
				} else {
					statusText.setText(activity.getResources().getString(StringRes.sendFailed));
				}
			}
		});
	}

	/**
	 * Does nothing when the list is empty or the current ad has no url. Otherwise it opens that
	 * ad, advances adIndex and refreshes, so adImage shows the next ad; for example, with 3 ads a
	 * click at index 2 opens it and wraps the index to 0.
	 */
	public void openAd() {
		if (activities != null && activities.size() > 0) {
			if (TextUtils.isEmpty(activities.get(adIndex).url)) {
				return;
			}
			WebLinkHelper.openUrlByType(activity, activities.get(adIndex).paraType, activities.get(adIndex).url, account);
			adIndex++;
			refreshAds();
		}
	}

	/**
	 * Runs the notify update on a new thread, keeping the mail API call off the calling thread;
	 * exceptions are dropped and no result is reported.
	 */
	public void reportAction() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					MailApiClient.create(account.getEmail(), CommonUtils.getAccountUserName(account)).updateSmsNotify("11", "00", "24", null);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Receives whether the chosen app's helper reported availability, before the share itself is
	 * attempted.
	 */
	public static interface ResultCallback {
		void onResult(boolean suc);
	}

	/**
	 * The callback hears the availability result first, and the share runs only when the app is
	 * available; shareWeixin and shareYixin follow the same pattern.
	 */
	private static void shareQq(Activity activity, String title, String desc,
			String shareDestPath, boolean detail, ResultCallback callback) {
		Tencent tencent = Tencent.createInstance(activity.getResources().getString(StringRes.qqAppId), activity);
		boolean shared = QqShareHelper.isAvailable(activity, tencent);
		if (callback != null) {
			callback.onResult(shared);
		}

		if (shared) {
			QqShareHelper.share(tencent, activity, shareDestPath, desc, title, null, detail);
		}
	}

	private static void shareWeixin(Context context, String title, String desc,
			String shareDestPath, boolean detail, ResultCallback callback) {
		IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, context.getResources().getString(StringRes.weixinAppId));
		iwxapi.registerApp(context.getResources().getString(StringRes.weixinAppId));
		boolean shared = WXShareHelper.isAvailable(context, iwxapi);
		if (callback != null) {
			callback.onResult(shared);
		}

		if (shared) {
			WXShareHelper.share(iwxapi, context, shareDestPath, desc, title, null, detail);
		}
	}

	private static void shareYixin(Context context, String title, String desc,
			String shareDestPath, boolean detail, ResultCallback callback) {
		IYXAPI iyxapi = YXAPIFactory.createYXAPI(context, context.getResources().getString(StringRes.yixinAppId));
		iyxapi.registerApp();
		boolean shared = YXShareHelper.isAvailable(context, iyxapi);
		if (callback != null) {
			callback.onResult(shared);
		}

		if (shared) {
			YXShareHelper.share(iyxapi, context, shareDestPath, desc, title, null, detail);
		}
	}

	/**
	 * Uses the same codes that onItemClick reports: 5 for QQ, 1 for Weixin, 2 for Yixin. Any other
	 * code, or a null activity, does nothing and never calls the callback; detail is always passed
	 * as false.
	 */
	public static void share(Activity activity, int point, String title, String desc, String shareDestPath, ResultCallback callback) {
		if (activity == null) {
			return;
		}
		if (point == 5) {
			shareQq(activity, title, desc, shareDestPath, false, callback);
		} else if (point == 1) {
			shareWeixin(activity, title, desc, shareDestPath, false, callback);
		} else if (point == 2) {
			shareYixin(activity, title, desc, shareDestPath, false, callback);
		}
	}

	/**
	 * This order fixes the list positions: Weixin first, QQ second, Yixin third.
	 */
	private void fillOptions(List<Integer> iconIds, List<String> labels) {
		iconIds.add(DrawableRes.iconWeixin);
		labels.add(activity.getResources().getString(StringRes.shareWeixin));
		iconIds.add(DrawableRes.iconQq);
		labels.add(activity.getResources().getString(StringRes.shareQq));
		iconIds.add(DrawableRes.iconYixin);
		labels.add(activity.getResources().getString(StringRes.shareYixin));
	}

	/**
	 * Must be called before show(), because initViews reads the flag only during onCreate.
	 */
	public void setGridMode(boolean gridMode) {
		this.gridMode = gridMode;
	}
	/**
	 * onShareSelected receives the codes listed at share(); onShareDismissed comes from the close
	 * button or an unavailable choice; onPromptChanged comes from the tip checkbox.
	 */
	public interface ShareListener {
		public void onShareSelected(int where);
		public void onShareDismissed(DialogInterface dialog);
		public void onPromptChanged(boolean checked, DialogInterface dialog);
	}

	public void setCallback(ShareListener callback) {
		this.callback = callback;
	}

	/**
	 * Sets the callback, the cancel listener and the mode before show(), which is the order
	 * onCreate requires.
	 */
	public static ShareDialog2 show(Activity activity, Account account,
			ShareListener callback, DialogInterface.OnCancelListener onCancelListener,
			boolean gridMode) {
		ShareDialog2 dialog = new ShareDialog2(activity, account);
		dialog.setCallback(callback);
		dialog.setOnCancelListener(onCancelListener);
		dialog.setGridMode(gridMode);
		dialog.show();
		return dialog;
	}

	/**
	 * Queries the account's notify info on a new thread. Only a reply with errorCode 0 and
	 * notifyMethod "-1" swaps the tip row for the prompt row; any failure leaves the tip row in
	 * place.
	 */
	public void checkPrompt() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final SmsNotifyInfo info = MailApiClient.create(account.getEmail(),
							CommonUtils.getAccountUserName(account)).getSmsNotifyInfo();
					if (info != null && info.errorCode == 0) {
						if (info.ret.notifyMethod.equals("-1")) {
							// The view changes go back to the UI thread and are skipped once the
							// dialog is no longer showing.
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (ShareDialog2.this != null && isShowing()) {
										promptLayout.setVisibility(View.VISIBLE);
										tipLayout.setVisibility(View.GONE);
									}
								}
							});
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public void updateProgress(int progress, boolean success) {
		if (success) {
			// While sending succeeds, the bar takes the value at once, so getProgress() reads 100
			// before the posted status runs. Reaching 100, or any failure, switches to the final
			// status text.
			progressBar.setProgress(progress);
			if (progress >= 100) {
				updateStatus(success);
			}
		} else {
			updateStatus(success);
		}
	}


	public int getProgress() {
		return progressBar.getProgress();
	}

}
