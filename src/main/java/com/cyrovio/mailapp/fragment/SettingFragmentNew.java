/*
 * Builds the settings tab for the current mail account. The screen has a header with the name,
 * head image, avatar badge, level, VIP and speed-up icons, then a grid of function entries, an ad
 * banner that either rotates or shows one image, and two embedded web views. createContentView
 * binds the views and registers a local broadcast receiver. onResume refreshes the account, hints,
 * icons, account status and web views, then starts the shared ad task, whose callback rebuilds the
 * banner and the grid from cached activity lists. mailAccount is set only when AccountUtils
 * returns a current account, and displayAccount falls back to the default account. Grid hints and
 * clicks address items by position, so the item order from createFunctionItems matters.
 */
package com.cyrovio.mailapp.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;
import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.sharabletask.EcloudUserInfoTask;
import com.cn21.android.sharabletask.MainTabRefresher;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.HashUtils;
import com.cn21.android.utils.task.DirectionalFlowTask;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.Accounts;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.EcloudManageActivity;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MenuMoreActivity;
import com.cyrovio.mailapp.activity.PortalPageLauncher;
import com.cyrovio.mailapp.avatar.AvatarLoader;
import com.cyrovio.mailapp.avatar.HeadImageLoader;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AccountStatusInfo;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo.ActivityData;
import com.cyrovio.mailapp.mailapi.data.DataVersionInfo;
import com.cyrovio.mailapp.mailapi.data.QosAccountSwitchInfo;
import com.cyrovio.mailapp.qos.QosSpeedupManager;
import com.cyrovio.mailapp.view.SettingsWebView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import app.calendar.cache.DateUtils;
import app.flowcontrol.ProxyFlowControl;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

/**
 * Implements both the grid's item-click and the view-click interfaces, so every tap on this screen
 * is dispatched through onItemClick or onClick by position or by view identity.
 */
public class SettingFragmentNew extends NavigationFragment implements OnItemClickListener, OnClickListener
{
	private LinearLayout accountLayout;
	/**
	 * Account shown in the header and used for anything that does not need a current account.
	 * refreshAccount sets it to mailAccount when that address has the domain suffix checked there,
	 * and otherwise to the preferences default account, so it can differ from mailAccount.
	 */
	private Account displayAccount;
	private RelativeLayout headerLayout;
	private TextView accountNameView, vipEntryView;
	private ImageView avatarImage, headImage, levelImage, vipRedDot, qosIcon, vipIcon;
	private GridView functionGrid;
	private ArrayList<FunctionItem> functionItems;
	private FunctionGridAdapter functionAdapter;
	private ArrayList<ActivityData> activityList;// 广告
	private ArrayList<ActivityData> funcitonActivityList;// 功能入口
	private LinearLayout adLayout;
	private ImageView adImage;
	private ViewPager adViewPager;
	private View recommendContainer;// 推荐应用容器
	private Button recommendButton;// 推荐应用重刷按钮
	private RelativeLayout recommendLayout;
	private SettingsWebView recommendWebView, vipWebView;
	private LayoutInflater inflater;
	/**
	 * Display mode read from AdActivityTask in refreshAdBanner. With 0 the swiping ViewPager is
	 * shown; with any other value the pager is hidden and only the banner at adIndex is drawn into
	 * adImage.
	 */
	private int adCount;
	private BannerPagerAdapter bannerAdapter;
	private UpdateBillInvoiceRedIconBroadcast billInvoiceRedIconBroadcast;
	/**
	 * Current account from AccountUtils, or null when there is none. Null disables
	 * account-restricted grid items (disabled icons, login dialog on tap) and hides the VIP web
	 * view.
	 */
	private Account mailAccount = null;
	/**
	 * Set only through setAction. It is read only by grid position 4, where it is opened in
	 * preference to the default account.
	 */
	private Account pendingAccount;
	/**
	 * Action code stored by setAction and interpreted by handleAction. The default of 0 matches no
	 * branch there.
	 */
	private int actionType = 0;
	private HeadImageLoader headImageLoader = null;
	private AvatarLoader avatarLoader = null;
	/**
	 * Level icons, indexed by grade minus one in updateLevelIcon. It is filled in
	 * createContentView, so updateLevelIcon must not run before the view is created.
	 */
	private TypedArray iconArray;

	/**
	 * 当前显示的广告下标
	 */
	private int adIndex = 0;
	/**
	 * Runs adRotator. refreshAdBanner replaces this instance each time it loads the banner list.
	 */
	private Handler handler = new Handler();
	/**
	 * Advances the banner pager one page every 3000 ms and wraps at the end. For example, with 3
	 * banners the current page 2 gives nextIndex 3, which is at least getCount(), so the pager
	 * goes to 0. While the pager is hidden (single-image mode) the runnable keeps polling at the
	 * same interval without moving. It stops rescheduling once the fragment is destroyed or paging
	 * throws.
	 */
	Runnable adRotator = new Runnable()
	{
		@Override
		public void run()
		{
			if (isDestroyed())
				return;
			if (adViewPager.getVisibility() == View.GONE)
			{
				handler.postDelayed(this, 3000);
				return;
			}
			try
			{
				int nextIndex = adViewPager.getCurrentItem() + 1;
				if (nextIndex >= bannerAdapter.getCount())
				{
					nextIndex = 0;
				}
				adViewPager.setCurrentItem(nextIndex);
				handler.postDelayed(this, 3000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created lazily by onResume or by the DataVersionInfo event, using displayAccount as it was
	 * at that moment. It is then reused, so later account changes do not recreate it.
	 */
	AdActivityTask adTask;
	/**
	 * Success and failure both rebuild the function list, because refreshFunctionList falls back
	 * to the local items whenever no cached data is usable. Both run through the activity's
	 * runIfFragmentActive with this fragment.
	 */
	AbstractSharableTask.Listener<Void, Void> shareTaskCallback = new AbstractSharableTask.Listener<Void, Void>()
	{
		@Override
		public void onSuccess(Void result)
		{
			((K9Activity) activity).runIfFragmentActive(SettingFragmentNew.this, new Runnable()
			{
				@Override
				public void run()
				{
					refreshFunctionList();
				}
			});
		}

		@Override
		public void onFailure(Exception e)
		{
			((K9Activity) activity).runIfFragmentActive(SettingFragmentNew.this, new Runnable()
			{
				@Override
				public void run()
				{
					refreshFunctionList();
				}
			});
		}

		@Override
		public void onStart()
		{
		}
	};

	/**
	 * Pages are backed by activityList, with one inflated banner view per position.
	 * refreshAdBanner calls notifyDataSetChanged so that a newly loaded list is picked up.
	 */
	class BannerPagerAdapter extends PagerAdapter
	{

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public int getCount()
		{
			if (activityList != null)
				return activityList.size();
			return 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view = inflater.inflate(LayoutIds.activity_banner_item, null, false);
			ImageView image = (ImageView) view.findViewById(IdRes.img_activity_watch);
			final ActivityData activityData = activityList.get(position);
			WebLinkHelper.loadImage(activity, activityData.bgUrl, image);
			view.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Banners with paraType 3 or 4 open with the current account when one exists.
					// Every other case uses displayAccount. onAdClick applies the same rule in
					// single-image mode.
					if ((activityData.paraType == 3 || activityData.paraType == 4) && mailAccount != null)
					{
						WebLinkHelper.openUrlByType(activity, activityData.paraType, activityData.url, mailAccount);
					}
					else
					{
						WebLinkHelper.openUrlByType(activity, activityData.paraType, activityData.url, displayAccount);
					}
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// identifies the page.
			return view == object;
		}
	}

	/**
	 * The loaders are created before anything uses them: refreshAccount in onResume configures
	 * them. handleAction runs after bindViews because actions 2 and 6 need functionAdapter. On
	 * first creation displayAccount is still null here, so those two actions are skipped until
	 * refreshContent calls handleAction again. iconArray must be filled before updateLevelIcon
	 * runs in onResume.
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = getActivity();
		this.inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(LayoutIds.f_setting_new, container, false);
		this.headImageLoader = new HeadImageLoader();
		this.avatarLoader = new AvatarLoader();
		bindViews(view);
		handleAction();
		// If the view is created again while the fragment lives, the earlier receiver is removed
		// before a new one is registered, so only one instance is ever registered by this
		// fragment.
		if (billInvoiceRedIconBroadcast != null)
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(billInvoiceRedIconBroadcast);
		billInvoiceRedIconBroadcast = new UpdateBillInvoiceRedIconBroadcast();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(billInvoiceRedIconBroadcast,
				new IntentFilter("updata_bill_invoice_red_dot"));
		iconArray = getContext().getResources().obtainTypedArray(ArrayIds.ecloud_user_level_icon);
		return view;
	}

	@Override
	protected boolean needsEventBus()
	{
		return true;
	}

	/**
	 * Any String event re-evaluates the VIP red dot. Each event handler returns early when the
	 * activity is gone or finishing, or the fragment is destroyed, because all of them touch
	 * views.
	 */
	public void onEventMainThread(String event)
	{
		if (activity == null || activity.isFinishing() || isDestroyed())
			return;
		updateVipIcon();
	}

	/**
	 * A data-version event restarts the shared ad task. Its callback then rebuilds the banner and
	 * the function grid.
	 */
	public void onEventMainThread(DataVersionInfo event)
	{
		if (activity == null || activity.isFinishing() || isDestroyed())
			return;
		if (adTask == null)
			adTask = new AdActivityTask(activity, displayAccount, null);
		adTask.start(shareTaskCallback);
	}

	public void onEventMainThread(QosAccountSwitchInfo.SwitchInfo switchInfo)
	{
		if (activity == null || activity.isFinishing() || isDestroyed())
			return;
		updateQosIcon();
	}

	/**
	 * Empty text is ignored, and positions at or past the item count are ignored. setItemHint also
	 * turns the hint on, and the grid is redrawn immediately.
	 */
	public void updateItemHint(int position, String text)
	{
		if (TextUtils.isEmpty(text))
		{
			return;
		}
		if (functionAdapter != null && functionAdapter.getCount() > position)
		{
			functionAdapter.setItemHint(position, text);
			functionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The loaders and the receiver are released and nulled. loadHeadImage and loadAvatar check the
	 * loaders for null, so later calls skip the asynchronous requests instead of using stopped
	 * loaders.
	 */
	@Override
	public void onDestroy()
	{
		if (headImageLoader != null)
		{
			headImageLoader.stop();
			headImageLoader = null;
		}
		if (avatarLoader != null)
		{
			avatarLoader.cancelAll();
			avatarLoader = null;
		}
		if (billInvoiceRedIconBroadcast != null)
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(billInvoiceRedIconBroadcast);
			billInvoiceRedIconBroadcast = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	/**
	 * refreshAccount runs first so that mailAccount and displayAccount are current before the
	 * hints, the status request, the web view and the ad task read them.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (activity.isFinishing())
			return;
		refreshAccount();
		updateFunctionItems();//刷新红点信息
		updateVipIcon();
		updateQosIcon();
		requestAccountStatus();
		refreshWebView();
		if (adTask == null)
			adTask = new AdActivityTask(activity, displayAccount, null);
		adTask.start(shareTaskCallback);
	}

	/**
	 * Only stores the values. They take effect the next time handleAction runs, which happens from
	 * createContentView and from refreshContent.
	 */
	public void setAction(Account account, int action)
	{
		pendingAccount = account;
		actionType = action;
	}

	/**
	 * Re-reads the current account; with none, no action runs. Code 1 only records an event. Code
	 * 2 opens grid item 0 with its bill state cleared, code 6 opens the VIP item at index 3, code
	 * 4 opens the cloud screen and code 5 opens the menu screen. Codes 2 and 6 also need the
	 * adapter and displayAccount to be set.
	 */
	public void handleAction()
	{
		mailAccount = AccountUtils.getCurrentAccount(activity);
		if (mailAccount == null)
			return;
		if (actionType == 1)
		{
			AppStatistic.trackEvent(activity, "Pushmy");
		}
		else if (actionType == 2)
		{
			AppStatistic.trackEvent(activity, "Pushpay");
			if (functionAdapter != null && displayAccount != null)
				openItemWithRefresh((FunctionItem) functionAdapter.getItem(0));
		}
		else if (actionType == 6)
		{
			if (functionAdapter != null && displayAccount != null)
				openVipCenter((FunctionItem) functionAdapter.getItem(3));
		}
		else if (actionType == 3)
		{
		}
		else if (actionType == 4)
		{
			AppStatistic.trackEvent(activity, "PushEcould");
			openEcloud();
		}
		else if (actionType == 5)
		{
			openMenuMore();
		}
	}

	/**
	 * Initial visibilities come from the Mail189App flags: the VIP icon from showVipIcon, which
	 * AccountStatusTask updates, and the entry text from personMoreEnabled. The grid is filled
	 * with the local items here and overlaid later by refreshFunctionList.
	 */
	private void bindViews(View view)
	{
		accountLayout = (LinearLayout) view.findViewById(IdRes.setting_header_layout);
		headerLayout = (RelativeLayout) view.findViewById(IdRes.settings_header_layout);
		accountNameView = (TextView) view.findViewById(IdRes.account_name);
		accountLayout.setOnClickListener(this);
		avatarImage = (ImageView) view.findViewById(IdRes.account_avatar);
		headImage = (ImageView) view.findViewById(IdRes.account_head);
		levelImage = (ImageView) view.findViewById(IdRes.account_level);
		vipRedDot = (ImageView) view.findViewById(IdRes.account_vip);
		qosIcon = (ImageView) view.findViewById(IdRes.account_qos);
		vipIcon = (ImageView) view.findViewById(IdRes.account_vip_icon);
		if (Mail189App.showVipIcon)
			vipIcon.setVisibility(View.VISIBLE);
		else
			vipIcon.setVisibility(View.GONE);
		functionGrid = (GridView) view.findViewById(IdRes.account_function);
		vipEntryView = (TextView) view.findViewById(IdRes.vip_entry);
		vipEntryView.setOnClickListener(this);
		vipEntryView.setVisibility(!Mail189App.personMoreEnabled ? View.GONE : View.VISIBLE);
		functionItems = createFunctionItems();
		functionAdapter = new FunctionGridAdapter(functionItems);
		functionGrid.setAdapter(functionAdapter);
		functionGrid.setOnItemClickListener(this);
		// 广告
		adLayout = (LinearLayout) view.findViewById(IdRes.setting_ad_layout);
		adLayout.setOnClickListener(this);
		adImage = (ImageView) view.findViewById(IdRes.img_ad_watch);
		adViewPager = (ViewPager) view.findViewById(IdRes.view_banner);
		bannerAdapter = new BannerPagerAdapter();
		adViewPager.setAdapter(bannerAdapter);
		// 精品应用推荐
		recommendContainer = view.findViewById(IdRes.setting_recommend_container);
		((ImageView) recommendContainer.findViewById(IdRes.recommend_armor)).setVisibility(View.GONE);
		((TextView) recommendContainer.findViewById(IdRes.recommend_title)).setText(StringRes.setting_recommend);
		recommendButton = (Button) recommendContainer.findViewById(IdRes.recommend_button);
		recommendButton.setText(StringRes.setting_recommend_refresh);
		recommendButton.setOnClickListener(this);
		Button more = (Button) recommendContainer.findViewById(IdRes.recommend_more);
		more.setVisibility(View.GONE);
		more.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				new PortalPageLauncher(activity, displayAccount.getEmail(), SettingFragmentNew.this.getResources().getString(
						StringRes.recommend_more)).openPage();
			}
		});
		initWebViews(view);
	}

	/**
	 * The VIP view opens links inside itself and hides on a load error. On first creation
	 * mailAccount is still null at refreshWebView, so the VIP view is hidden. onResume later shows
	 * and loads it once an account exists. The recommend view loads only when a network is active;
	 * otherwise the reload panel is shown instead.
	 */
	private void initWebViews(View view)
	{
		// vipwebview
		vipWebView = (SettingsWebView) view.findViewById(IdRes.setting_vip_webview);
		vipWebView.setOpenInside(true);
		vipWebView.setErrorListener(new SettingsWebView.ErrorListener()
		{

			@Override
			public void onError(WebView webView)
			{
				// The view change is posted with runOnUiThread, so the error listener can be
				// called from any thread.
				activity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						vipWebView.setVisibility(View.GONE);
					}
				});
			}
		});
		refreshWebView();

		// webviews
		recommendLayout = (RelativeLayout) view.findViewById(IdRes.setting_recommend_layout);
		recommendWebView = (SettingsWebView) view.findViewById(IdRes.setting_recommend_webview);
		recommendWebView.setOpenInside(false);
		recommendWebView.setErrorListener(new SettingsWebView.ErrorListener()
		{

			@Override
			public void onError(WebView webView)
			{
				// On a recommend-page error, the page is swapped for the reload panel. onClick and
				// refreshContent swap them back when a network is available.
				activity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						Log.d("vip_test", "mRecommendDWebview mRecommendDWebview");
						recommendContainer.setVisibility(View.VISIBLE);
						recommendLayout.setVisibility(View.GONE);
					}
				});
			}
		});
		if (CommonUtils.getActiveConnectedNetwork(activity) != null)
		{
			recommendLayout.setVisibility(View.VISIBLE);
			String url = activity.getResources().getString(StringRes.setting_recommend_webview_url);
			recommendWebView.openUrl(mailAccount, url, false);
		}
		else
		{
			recommendContainer.setVisibility(View.VISIBLE);
			recommendLayout.setVisibility(View.GONE);
		}
	}

	// 刷新功能列表
	public void refreshFunctionList()
	{
		refreshAdBanner();
		funcitonActivityList = AdActivityTask.loadBillActivities("MyFuncitonListInfo_", "MarketingActivity", false, "");
		try
		{
			if (funcitonActivityList != null && funcitonActivityList.size() > 0)
			{
				if (functionItems == null)
				{
					functionItems = createFunctionItems();
				}
				for (int i = 0; i < funcitonActivityList.size(); i++)
				{
					ActivityData activity = funcitonActivityList.get(i);
					if (activity != null && !TextUtils.isEmpty(activity.name))
					{
						if (activity.sortId <= functionItems.size())
						{
							if (activity.sortId < 1)
							{
								continue;
							}
							FunctionItem item = functionItems.get(activity.sortId - 1);
							item.title = activity.name;
							item.url = activity.url;
							item.iconUrl = activity.iconUrl;
							item.disableIconUrl = activity.disableIconUrl;
							item.account189VisibleOnly = activity.account189VisibleOnly;
							item.paraType = activity.paraType;
							functionItems.set(activity.sortId - 1, item);
						}
					}
				}
				functionAdapter.setItems(functionItems);
				functionAdapter.notifyDataSetChanged();
			}
			else
			{
				// 没有列表数据，只能使用本地的列表数据
				if (functionItems == null)
				{
					functionItems = createFunctionItems();
				}
				functionAdapter.setItems(functionItems);
				functionAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			if (functionItems == null)
			{
				functionItems = createFunctionItems();
			}
			functionAdapter.setItems(functionItems);
			functionAdapter.notifyDataSetChanged();
		}
	}

	// 构造功能项
	public ArrayList<FunctionItem> createFunctionItems()
	{
		ArrayList<FunctionItem> items = new ArrayList<FunctionItem>();
		TypedArray drawableIds = activity.getResources().obtainTypedArray(ArrayIds.new_setting_function_icons);
		TypedArray drawableDisableIds = activity.getResources().obtainTypedArray(
				ArrayIds.new_setting_function_disable_icons);
		String[] titles = activity.getResources().getStringArray(ArrayIds.new_setting_function_titles);
		String[] urls = new String[5];
		urls[0] = activity.getResources().getString(StringRes.setting_function_cfinv_url);
		urls[1] = activity.getResources().getString(StringRes.setting_function_cdisk_url);
		urls[2] = "";
		urls[3] = activity.getResources().getString(StringRes.setting_function_vip_url);
		urls[4] = "";
		int[] paraTypes = { 3, 3, 0, 3, 0 };
		boolean[] account189VisibleOnly = { true, true, true, true, false };

		if (titles != null)
		{
			for (int i = 0; i < titles.length; i++)
			{
				FunctionItem item = new FunctionItem();
				item.iconResId = drawableIds.getResourceId(i, 0);
				item.disableIconResId = drawableDisableIds.getResourceId(i, 0);
				item.title = titles[i];
				item.hasHint = false;
				item.url = urls[i];
				item.paraType = paraTypes[i];
				item.account189VisibleOnly = account189VisibleOnly[i];
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * The cached list is loaded, and the rotator rescheduled, only while activityList is null or
	 * empty. Once a list is present, later calls keep it. In single-image mode, the banner at
	 * adIndex is drawn only when both its url and bgUrl are non-empty. A restricted banner is
	 * drawn only with a current account. Any failure hides the ad layout.
	 */
	public void refreshAdBanner()
	{
		if (activityList == null || activityList.size() == 0)
		{
			activityList = AdActivityTask.loadBillActivities("MyAdNewInfo_", "MarketingActivity", false, "");
			handler = new Handler();
			handler.removeCallbacks(adRotator);
			handler.postDelayed(adRotator, 3000);
		}
		try
		{
			if (activityList == null || activityList.size() <= 0)
			{
				adLayout.setVisibility(View.GONE);
				return;
			}
			if (bannerAdapter == null)
				bannerAdapter = new BannerPagerAdapter();
			bannerAdapter.notifyDataSetChanged();
			// adIndex advances on each click in onAdClick and wraps there. It also goes back to 0
			// here, when it has run past the end of the list.
			if (adIndex >= activityList.size())
				adIndex = 0;
			adCount = AdActivityTask.getDisplayType("MyAdNewInfo_", "MarketingActivity", false, "");
			if (adCount == 0)
			{
				adViewPager.setVisibility(View.VISIBLE);
			}
			else
			{
				adViewPager.setVisibility(View.GONE);
				ActivityData data = activityList.get(adIndex);
				if (!TextUtils.isEmpty(data.url) && !TextUtils.isEmpty(data.bgUrl))
				{
					if (data.account189VisibleOnly)
					{// 仅189账号可见时，mailAccount为空则不显示
						if (mailAccount != null)
						{
							adLayout.setVisibility(View.VISIBLE);
							WebLinkHelper.loadImage(activity, data.bgUrl, adImage);
						}
						else
						{
							adLayout.setVisibility(View.GONE);
						}
					}
					else
					{
						// 不论mailAccount是否为空都显示
						adLayout.setVisibility(View.VISIBLE);
						WebLinkHelper.loadImage(activity, data.bgUrl, adImage);
					}
				}
				else
				{
					adLayout.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e)
		{
			adLayout.setVisibility(View.GONE);
		}
	}

	// 刷新VIP页面
	public void refreshWebView()
	{
		if (!Mail189App.superVipEnabled)
			return;
		if (mailAccount == null)
		{
			vipWebView.setVisibility(View.GONE);
			vipWebView.stopLoading();
		}
		else if (vipWebView.getVisibility() == android.view.View.GONE)
		{
			vipWebView.setVisibility(android.view.View.VISIBLE);
			String url = activity.getResources().getString(StringRes.setting_vip_webview_url);
			vipWebView.openUrl(mailAccount, url, true);
		}
	}

	/**
	 * The loaders are configured only for a current account with the domain suffix. Otherwise
	 * displayAccount is the default account and the loaders keep their earlier setup. Image
	 * failures are caught so that the status sync and the account name are still updated.
	 */
	public void refreshAccount()
	{
		mailAccount = AccountUtils.getCurrentAccount(activity);
		if (mailAccount != null && mailAccount.getEmail().endsWith("@189.cn"))
		{
			displayAccount = mailAccount;
			String userName = CommonUtils.getAccountUserName(displayAccount);
			headImageLoader.configure(displayAccount.getEmail(), userName, ((Mail189App) K9.app).getTaskExecutor());
			avatarLoader.init(displayAccount.getEmail(), ((Mail189App) K9.app).getTaskExecutor());
		}
		else
			displayAccount = Preferences.getPreferences(activity).getDefaultAccount();
		updateHeaderBackground();
		updateLevelIcon();
		try
		{
			loadHeadImage();
			loadAvatar();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		syncAccountData();
		accountNameView.setText(CommonUtils.normalizeAddress(displayAccount.getEmail(), false));
	}

	public void updateHeaderBackground()
	{
		if (Mail189App.naviSkinBackgroundPosition == 0)
		{
			headerLayout.setBackgroundResource(DrawableRes.bg_mailbox_top);
		}
		else
		{
			headerLayout.setBackgroundResource(DrawableRes.common_bg1);
		}
	}

	/**
	 * Only grades 1 to 21 map to icons, at indexes 0 to 20; for example, grade 5 uses index 4.
	 * Other grades, and accounts rejected by is189Account, hide the level image.
	 */
	public void updateLevelIcon()
	{
		if (AccountUtils.is189Account(displayAccount) && displayAccount.getGradeLevel() > 0 && displayAccount.getGradeLevel() <= 21)
		{
			levelImage.setVisibility(View.VISIBLE);
			levelImage.setImageDrawable(iconArray.getDrawable(displayAccount.getGradeLevel() - 1));// 级别从1开始
		}
		else
		{
			levelImage.setVisibility(View.GONE);
		}
	}

	/**
	 * The red dot shows only when an effective order exists and the proxy state requires neither a
	 * stop nor a resume. The null check covers events that arrive before bindViews has run.
	 */
	public void updateVipIcon()
	{
		if (vipRedDot == null)
			return;
		boolean orderExist = DirectionalFlowTask.hasEffectiveOrder();
		if (orderExist)
		{
			ProxyFlowControl.ProxyState state = ProxyFlowControl.getState();
			boolean orderStopped = state.stopRequired;
			boolean orderYellowed = state.resumeRequired;
			if (orderStopped || orderYellowed)
			{
				vipRedDot.setVisibility(View.GONE);
			}
			else
			{
				vipRedDot.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			vipRedDot.setVisibility(View.GONE);
		}
	}

	public void updateQosIcon()
	{
		qosIcon.setVisibility(QosSpeedupManager.isSpeedupEnabled() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The hint positions are fixed: 0 follows showBillInvoiceRedicon, 3 follows showVipRedicon,
	 * and 2 and 1 show the available storage text under reservedFlagF and reservedFlagR. Every
	 * hint is off without a current account. The adapter must hold at least four items. The host
	 * must be a MainFunctionActivity, whose tab 3 gets a guide while any flag is set.
	 */
	public void updateFunctionItems()
	{
		if (Mail189App.showBillInvoiceRedicon && mailAccount != null)
			functionAdapter.setItemHintVisible(0, true);
		else
			functionAdapter.setItemHintVisible(0, false);
		if (Mail189App.showVipRedicon && mailAccount != null)
			functionAdapter.setItemHintVisible(3, true);
		else
			functionAdapter.setItemHintVisible(3, false);
		if (Mail189App.reservedFlagF && mailAccount != null)
		{
			String storage = AccountUtils.getAvailableStorage(activity);
			if (!TextUtils.isEmpty(storage))
			{
				functionAdapter.setItemHint(2, storage);
				functionAdapter.setItemHintVisible(2, true);
			}
			else
				functionAdapter.setItemHintVisible(2, false);
		}
		else
			functionAdapter.setItemHintVisible(2, false);

		if (Mail189App.reservedFlagR && mailAccount != null)
		{
			String storage = AccountUtils.getAvailableStorage(activity);
			if (!TextUtils.isEmpty(storage))
			{
				functionAdapter.setItemHint(1, storage);
				functionAdapter.setItemHintVisible(1, true);
			}
			else
				functionAdapter.setItemHintVisible(1, false);
		}
		else
			functionAdapter.setItemHintVisible(1, false);

		if ((!Mail189App.reservedFlagR && !Mail189App.showBillInvoiceRedicon && !Mail189App.reservedFlagF
				&& !Mail189App.showVipRedicon) || mailAccount == null)
			((MainFunctionActivity) activity).setTabBarPosition(3);
		else
			((MainFunctionActivity) activity).showGuide(3);
	}

	/**
	 * Confirming opens mailbox setup with argument 0 and dismisses the dialog. Refusing does
	 * nothing.
	 */
	private void showLoginDialog()
	{
		String title = activity.getResources().getString(StringRes.alert);
		String msg = activity.getResources().getString(StringRes.connect_vip_msg);
		String allowLabel = activity.getResources().getString(StringRes.connect_vip_allow);
		String refuseLabel = activity.getResources().getString(StringRes.connect_vip_refuse);
		DialogUtils.showCustomConfirmDialog(activity, title, msg, allowLabel, refuseLabel, new DialogUtils.ConfirmCallback()
		{

			@Override
			public void yesClicked(TextView buttonTxt, Dialog dialog)
			{
				MailSetCustomActivity.openMailbox(activity, 0);
				dialog.dismiss();
			}

			@Override
			public void cancelClicked(TextView buttonTxt)
			{
			}
		}, true);
	}

	/**
	 * The bill state is cleared for the address that will be used to open the item. That is the
	 * current account's address for restricted items when one exists, and displayAccount's address
	 * otherwise.
	 */
	public void openItemWithRefresh(FunctionItem item)
	{
		String email = displayAccount.getEmail();
		if (item.account189VisibleOnly && mailAccount != null)
		{
			email = mailAccount.getEmail();
		}
		AdActivityTask.clearBillState(activity, email, false);
		openFunctionItem(item);
	}

	/**
	 * A restricted item opens only for a current account with the domain suffix; otherwise the tap
	 * does nothing here. Unrestricted items always open with displayAccount.
	 */
	public void openFunctionItem(FunctionItem item)
	{
		if (item.account189VisibleOnly)
		{
			if (mailAccount != null && mailAccount.getEmail().endsWith("@189.cn"))
			{
				WebLinkHelper.openUrlByType(activity, item.paraType, item.url, mailAccount);
			}
		}
		else
		{
			WebLinkHelper.openUrlByType(activity, item.paraType, item.url, displayAccount);
		}
	}

	/**
	 * Clears the VIP red-dot flag and stores the open time and the flag, committing each
	 * separately, before opening the item. The next updateFunctionItems therefore hides the hint
	 * at position 3.
	 */
	public void openVipCenter(FunctionItem item)
	{
		String currentTime = DateUtils.formatDateTime(System.currentTimeMillis());
		Mail189App.showVipRedicon = false;
		Preferences.getPreferences(activity).getPreferences().edit().putString("openVipCenterTime", currentTime)
				.commit();
		Preferences.getPreferences(activity).getPreferences().edit().putBoolean("isShowVipRedicon", Mail189App.showVipRedicon)
				.commit();
		openFunctionItem(item);
	}

	public void onAdClick()
	{
		if (activityList != null && activityList.size() > 0
				&& !TextUtils.isEmpty(activityList.get(adIndex).url))
		{
			if ((activityList.get(adIndex).paraType == 3 || activityList.get(adIndex).paraType == 4) && mailAccount != null)
			{
				WebLinkHelper.openUrlByType(activity, activityList.get(adIndex).paraType,
						activityList.get(adIndex).url, mailAccount);
			}
			else
			{
				WebLinkHelper.openUrlByType(activity, activityList.get(adIndex).paraType,
						activityList.get(adIndex).url, displayAccount);
			}
			// Each click moves to the next banner, wrapping to the first, which is shown at the
			// next refresh in single-image mode.
			adIndex++;
			if (adIndex >= activityList.size())
				adIndex = 0;
		}
	}

	/**
	 * Creates the adapter if it is missing, then repeats the per-account updates and the pending
	 * action. When a network is available and the recommend page is hidden, the page replaces the
	 * reload panel, and both web views load again.
	 */
	public void refreshContent()
	{
		if (functionAdapter == null)
		{
			functionAdapter = new FunctionGridAdapter(functionItems);
		}
		updateFunctionItems();
		handleAction();
		requestAccountStatus();
		updateLevelIcon();
		syncAccountData();
		/*跳转到推荐应用的webview页*/
		if (CommonUtils.checkNetworkAndNotify(activity) && recommendLayout.getVisibility() == View.GONE)
		{
			recommendContainer.setVisibility(View.GONE);
			recommendLayout.setVisibility(View.VISIBLE);
			String url = activity.getResources().getString(StringRes.setting_recommend_webview_url);
			recommendWebView.openUrl(mailAccount, url, false);
			String vipUrl = activity.getResources().getString(StringRes.setting_vip_webview_url);
			vipWebView.openUrl(mailAccount, vipUrl, true);
		}
	}

	/**
	 * A restricted item tapped without a current account shows the login dialog instead. Position
	 * 1 clears reservedFlagR so that its storage hint goes away on the next update. Position 2
	 * with no url opens the cloud screen only for an account with the domain suffix. Position 4
	 * with no url opens the account screen for pendingAccount or the default account. Any
	 * exception ends in a toast, and also the login dialog when there is no account.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
	{
		FunctionItem item = (FunctionItem) functionAdapter.getItem(position);
		if (item.account189VisibleOnly && mailAccount == null)
		{
			showLoginDialog();
			return;
		}
		try
		{
			if (position == 0)
			{
				AppStatistic.trackEvent(activity, "Configurable1");
				Mail189App.cloudManager.recordAction(displayAccount, "readBill");
				openItemWithRefresh(item);
			}
			else if (position == 1)
			{
				AppStatistic.trackEvent(activity, "Configurable2");
				Mail189App.reservedFlagR = false;
				openFunctionItem(item);
			}
			else if (position == 2)
			{
				if (TextUtils.isEmpty(item.url))
				{
					AppStatistic.trackEvent(activity, "Configurable3");
					if (mailAccount != null && mailAccount.getEmail().endsWith("@189.cn"))
					{
						openEcloud();
					}
				}
				else
				{
					openFunctionItem(item);
				}
			}
			else if (position == 3)
			{
				AppStatistic.trackEvent(activity, "Configurable4");
				openVipCenter(item);
			}
			else if (position == 4)
			{
				AppStatistic.trackEvent(activity, "Configurable5");
				if (TextUtils.isEmpty(item.url))
				{
					Account account = pendingAccount != null ? pendingAccount : Preferences.getPreferences(activity).getDefaultAccount();
					Accounts.start(activity, account.getUuid());
				}
				else
				{
					openFunctionItem(item);
				}
			}
		}
		catch (Exception e)
		{
			if (mailAccount == null)
			{
				showLoginDialog();
				CommonUtils.showShortToast(activity, activity.getResources().getString(StringRes.no_account_toast));
			}
			else
			{
				CommonUtils.showShortToast(activity, activity.getResources().getString(StringRes.go_back_later_toast));
			}
		}

	}

	/**
	 * Does nothing without a current account.
	 */
	public void openMenuMore()
	{
		if (mailAccount != null)
		{
			MenuMoreActivity.startFromPush(activity, mailAccount.getUuid(), true);
		}
	}

	/**
	 * Clears reservedFlagF and the change flag for this account. The tab-bar check leaves
	 * reservedFlagF out because it has just been cleared. When none of the other flags is set, tab
	 * 3 is reset before the cloud screen opens.
	 */
	public void openEcloud()
	{
		if (mailAccount != null)
		{
			Mail189App.reservedFlagF = false;
			EcloudUserInfoTask.setChangeFlag(false, mailAccount.getUuid());
			if ((!Mail189App.reservedFlagR && !Mail189App.showBillInvoiceRedicon && !Mail189App.showVipRedicon))
				((MainFunctionActivity) activity).setTabBarPosition(3);
			EcloudManageActivity.start(activity, mailAccount.getUuid());
		}
	}

	/**
	 * Views are matched by identity against the fields set in bindViews.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == accountLayout)
		{
			AppStatistic.trackEvent(activity, "CheckTheAccount");
			MenuMoreActivity.startWithAccount(activity, displayAccount.getUuid(), true);
		}
		else if (v == adLayout)
		{
			AppStatistic.trackEvent(activity, "SettingAd");
			onAdClick();
		}
		else if (v == recommendButton)
		{
			if (CommonUtils.checkNetworkAndNotify(activity))
			{
				recommendContainer.setVisibility(View.GONE);
				recommendLayout.setVisibility(View.VISIBLE);
				String url = activity.getResources().getString(StringRes.setting_recommend_webview_url);
				recommendWebView.openUrl(mailAccount, url, false);
			}
		}
		else if (v == vipEntryView)
		{
			AppStatistic.trackEvent(activity, "Configurable8");
			String url = activity.getResources().getString(StringRes.setting_vip_url);
			WebLinkHelper.openUrlByType(activity, 0, url, displayAccount);
		}
	}

	/**
	 * Runs only for addresses with the domain suffix, with badgeEnabled on and a live loader. A
	 * cached contact avatar is shown at once, and a cached entry without a bitmap hides the badge.
	 * With no cached entry, the badge is hidden and an asynchronous request is made; its callback
	 * shows the bitmap on the UI thread.
	 */
	private void loadAvatar()
	{
		String email = displayAccount.getEmail();
		Context context = activity;
		String externalReceiverEmail = CommonUtils.getAvatarEmail(context, email);
		if (email.contains("@189.cn") && Mail189App.badgeEnabled)
		{
			if (avatarLoader != null)
			{
				avatarLoader.setCallback(new AvatarLoader.AvatarCallback()
				{

					@Override
					public void onCleared()
					{
					}

					@Override
					public void onLoadFailed(String key, Throwable e)
					{
					}

					@Override
					public void onBitmapLoaded(String key, final Bitmap bitmap)
					{
						if (bitmap != null)
						{
							activity.runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									if (avatarImage != null)
									{
										avatarImage.setVisibility(View.VISIBLE);
										avatarImage.setImageBitmap(bitmap);
									}
								}
							});
						}
					}
				});
				AvatarUtils.AvatarImage result = AvatarUtils.loadContactAvatar(context, externalReceiverEmail);
				if (result != null)
				{
					if (result.bitmap != null)
					{
						avatarImage.setVisibility(View.VISIBLE);
						avatarImage.setImageBitmap(result.bitmap);
					}
					else
					{
						avatarImage.setVisibility(View.GONE);
					}
				}
				else
				{
					avatarImage.setVisibility(View.GONE);
					avatarLoader.requestAvatar(externalReceiverEmail);
				}
			}
		}
		else
			avatarImage.setVisibility(View.GONE);
	}

	/**
	 * For addresses with the suffix, the image comes from the cached avatar, or from the default
	 * icon for the address while an asynchronous request runs. Other accounts read a file in the
	 * avatar directory named by the MD5 hex of the address, and fall back to the default icon when
	 * it is missing, empty or undecodable. Every image is rounded at 50 dp converted to pixels.
	 */
	private void loadHeadImage()
	{
		String email = displayAccount.getEmail();
		Context context = activity;
		String externalReceiverEmail = CommonUtils.getAvatarEmail(context, email);
		if (email.contains("@189.cn"))
		{
			if (headImageLoader != null)
			{
				headImageLoader.setListener(new HeadImageLoader.AvatarListener()
				{

					@Override
					public void onFinished()
					{
					}

					@Override
					public void onAvatarFailed(String email, Throwable exp)
					{
					}

					@Override
					public void onAvatarLoaded(final String email, final Bitmap bitmap)
					{
						if (bitmap != null)
						{
							activity.runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									if (headImage != null)
									{
										Bitmap roundBmp = AvatarUtils.toRoundedBitmap(bitmap, CommonUtils.dpToPx(
												activity, 50));
										headImage.setImageBitmap(roundBmp);
									}
								}
							});
						}
					}
				});
				AvatarUtils.CachedAvatar cachedAvatar = AvatarUtils.loadAvatar(activity, externalReceiverEmail);
				if (cachedAvatar != null)
				{
					if (cachedAvatar.bitmap != null)
					{
						Bitmap roundBmp = AvatarUtils.toRoundedBitmap(cachedAvatar.bitmap, CommonUtils.dpToPx(activity, 50));
						headImage.setImageBitmap(roundBmp);
					}
					else
					{
						Bitmap roundBitmap = AvatarUtils.toRoundedBitmap(BitmapFactory.decodeResource(activity.getResources(),
								AvatarUtils.getIconForEmail(externalReceiverEmail)), CommonUtils.dpToPx(activity, 50));
						headImage.setImageBitmap(roundBitmap);
					}
				}
				else
				{
					Bitmap roundBitmap = AvatarUtils.toRoundedBitmap(BitmapFactory.decodeResource(activity.getResources(),
							AvatarUtils.getIconForEmail(externalReceiverEmail)), CommonUtils.dpToPx(activity, 50));
					headImage.setImageBitmap(roundBitmap);
					headImageLoader.requestAvatar(externalReceiverEmail);
				}
			}
			else
			{
				Bitmap roundBitmap = AvatarUtils.toRoundedBitmap(
						BitmapFactory.decodeResource(activity.getResources(),
								AvatarUtils.getIconForEmail(externalReceiverEmail)), CommonUtils.dpToPx(activity, 50));
				headImage.setImageBitmap(roundBitmap);
			}

		}
		else
		{
			File file = new File(AppStorage.getAvatarDir(), HashUtils.md5Hex(displayAccount.getEmail(), "UTF-8"));
			if (file.exists() && file.length() > 0)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null)
				{
					Bitmap roundBitmap = AvatarUtils.toRoundedBitmap(bitmap, CommonUtils.dpToPx(activity, 50));
					headImage.setImageBitmap(roundBitmap);
				}
				else
				{
					Bitmap roundBitmap = AvatarUtils.toRoundedBitmap(BitmapFactory.decodeResource(
							activity.getResources(), AvatarUtils.getIconForEmail(externalReceiverEmail)),
							CommonUtils.dpToPx(activity, 50));
					headImage.setImageBitmap(roundBitmap);
				}
			}
			else
			{
				Bitmap roundBitmap = AvatarUtils.toRoundedBitmap(
						BitmapFactory.decodeResource(activity.getResources(),
								AvatarUtils.getIconForEmail(externalReceiverEmail)), CommonUtils.dpToPx(activity, 50));
				headImage.setImageBitmap(roundBitmap);
			}
		}
	}

	/**
	 * 填充数据
	 */
	public void syncAccountData()
	{
		if (mailAccount != null && mailAccount instanceof MailAccount)
		{
			MailAccount[] accounts = new MailAccount[1];
			accounts[0] = (MailAccount) mailAccount;
			new EcloudUserInfoTask(accounts).start(MainTabRefresher.getInstance(activity));
		}
	}

	// 发送请求查询账户的状态
	public void requestAccountStatus()
	{
		long lastRequestTime = (System.currentTimeMillis() - Mail189App.requestAccountStatusTime) / (3600 * 1000);
		if (lastRequestTime >= 2)
		{
			if (CommonUtils.getActiveConnectedNetwork(activity) != null)
			{
				if (AccountUtils.is189Account(displayAccount))
				{
					new AccountStatusTask(getTaskManager()).executeOnExecutor(
							((Mail189App) K9.app).getDefaultExecutor());
				}
			}
		}
	}

	/**
	 * Registered with the fragment's task manager through AutoCancelTask, and run on the app's
	 * default executor.
	 */
	private class AccountStatusTask extends AutoCancelTask<Void, Void, AccountStatusInfo>
	{
		public AccountStatusTask(CancelRegistry taskManager)
		{
			super(taskManager);
		}

		/**
		 * A positive ouId shows the VIP icon, and the flag is persisted for the next bindViews.
		 * The request time is stored even when the result is null, so a failed request also waits
		 * two hours before the next one.
		 */
		@Override
		protected void onPostExecute(AccountStatusInfo result)
		{
			if (activity == null || activity.isFinishing() || isDestroyed())
				return;
			if (result != null)
			{
				if (vipIcon != null)
				{
					if (result.ouId > 0)
					{
						Mail189App.showVipIcon = true;
						vipIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						Mail189App.showVipIcon = false;
						vipIcon.setVisibility(View.GONE);
					}
					Preferences.getPreferences(activity).getPreferences().edit()
							.putBoolean("isShowVipIcon", Mail189App.showVipIcon).commit();
				}
			}
			Mail189App.requestAccountStatusTime = System.currentTimeMillis();
			Preferences.getPreferences(activity).getPreferences().edit()
					.putLong("requestAccountStatusTime", System.currentTimeMillis()).commit();
		}

		/**
		 * Reads displayAccount on the background thread. Cancellation and I/O errors are logged
		 * and return null.
		 */
		@Override
		protected AccountStatusInfo doInBackground(Void... params)
		{
			if (displayAccount == null)
				return null;
			AccountStatusInfo result = null;
			try
			{
				result = MailApiClient.getAccountStatus(displayAccount.getEmail(), CommonUtils.getAccountUserName(displayAccount)).execute();
			}
			catch (CancellationException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return result;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Holds the same list reference as functionItems until setItems replaces it. The hint setters
	 * change items in place, and getView reads them on the next redraw.
	 */
	public class FunctionGridAdapter extends BaseAdapter
	{
		public ArrayList<FunctionItem> items = new ArrayList<FunctionItem>();

		public FunctionGridAdapter(ArrayList<FunctionItem> items)
		{
			this.items = items;
		}

		public void setItems(ArrayList<FunctionItem> items)
		{
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items == null ? null : items.get(position);
		}

		/**
		 * Setting a hint text also turns the hint on for that item.
		 */
		public void setItemHint(int pos, String hint)
		{
			FunctionItem item = items.get(pos);
			item.hintText = hint;
			item.hasHint = true;
		}

		public void setItemHintVisible(int pos, boolean flag)
		{
			FunctionItem item = items.get(pos);
			item.hasHint = flag;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses convertView and the holder stored in its tag. Restricted items without a current
		 * account load the disabled icon URL; all others load the normal icon URL. In both cases
		 * the local resource is the request placeholder. The hint layout shows only when the hint
		 * text is non-empty and the title contains the fixed text checked here.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(activity).inflate(LayoutIds.function_item, null);
			}

			ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
			if (holder == null)
			{
				holder = new ItemViewHolder();
				holder.badgeView = (ImageView) convertView.findViewById(IdRes.iv_function_badge);
				holder.iconView = (ImageView) convertView.findViewById(IdRes.iv_function_icon);
				holder.titleView = (TextView) convertView.findViewById(IdRes.tv_function_title);
				ImageView container = (ImageView) convertView.findViewById(IdRes.ll_hint_container);
				holder.hintLayout = (LinearLayout) convertView.findViewById(IdRes.ll_hint);
				holder.hintTextView = (TextView) convertView.findViewById(IdRes.tv_hint);
				convertView.setTag(holder);
			}

			FunctionItem item = (FunctionItem) getItem(position);
			holder.titleView.setText(item.title);
			if (item.account189VisibleOnly && mailAccount == null)
			{
				DrawableTypeRequest<String> load = Glide.with(activity).load(item.disableIconUrl);
				load.dontAnimate();
				load.placeholder(item.disableIconResId);
				load.into(holder.iconView);
			}
			else
			{
				DrawableTypeRequest<String> load = Glide.with(activity).load(item.iconUrl);
				load.dontAnimate();
				load.placeholder(item.iconResId);
				load.into(holder.iconView);
			}

			if (item.hasHint)
			{
				if (!TextUtils.isEmpty(item.hintText) && !TextUtils.isEmpty(item.title)
						&& item.title.contains("天翼云"))
				{
					holder.badgeView.setVisibility(View.GONE);
					holder.hintLayout.setVisibility(View.VISIBLE);
					holder.hintTextView.setText(item.hintText);
				}
			}
			else
			{
				holder.badgeView.setVisibility(View.GONE);
				holder.hintLayout.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ItemViewHolder
		{
			ImageView badgeView;
			ImageView iconView;
			TextView titleView;
			LinearLayout hintLayout;
			TextView hintTextView;
		}
	}

	/**
	 * iconResId and disableIconResId come from createFunctionItems. The icon URLs stay null until
	 * refreshFunctionList overlays server data.
	 */
	class FunctionItem
	{
		int iconResId;
		int disableIconResId;
		String iconUrl;
		String disableIconUrl;
		String title;
		/* 点击跳转的url */
		String url;
		boolean hasHint;
		String hintText;
		int paraType;
		boolean account189VisibleOnly;
	}

	/**
	 * Registered in createContentView and unregistered in onDestroy through LocalBroadcastManager.
	 * It therefore receives only local broadcasts for the filter action.
	 */
	public class UpdateBillInvoiceRedIconBroadcast extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
			{
				String action = intent.getAction();
				if (action != null)
				{
					action.equals("updata_bill_invoice_red_dot");
				}
			}
		}
	}

}
