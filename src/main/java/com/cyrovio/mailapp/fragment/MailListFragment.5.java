package com.cyrovio.mailapp.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.k9ext.MailApp;
import com.cn21.android.sharabletask.AccountGradeTask;
import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.SmartLabelRefresher;
import com.cyrovio.ads.view.YidaAdView;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.BalanceDialog;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.EAccountHelper;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageFolderContext;
import com.cyrovio.mailapp.activity.MessageHistoryActivity;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.activity.PolymerizationSearchListActivity;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.adapter2.ListItemViewProvider;
import com.cyrovio.mailapp.avatar.AvatarLoader;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenu;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuCreator;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuItem;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuListView;
import com.cyrovio.mailapp.view.ConfirmDiscardDialog;
import com.cyrovio.mailapp.view.CN21.timepicker.view.QuickTimePickerView;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/*
 * Mail list fragment: list view setup, per-item swipe menus, the activity
 * float layer and avatar loading.
 */
public class MailListFragment extends NavigationFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static boolean syncFlag;
	private static String attachmentUri;
	private static boolean pendingRefresh;
	
	private static final Message[] EMPTY_MESSAGES = new Message[0];

	PullToRefreshListView listView;
	private RefreshAnimationView refreshAnimation;
	private QuickTimePickerView mTimePicker;
	private MessageAdapter adapter;
    private ConfirmDiscardDialog dialogView;
    private ListItemViewProvider accountStore;
	
	private View footerView;
	private View footerView2;
	private View loadingView;
	private ImageView adImageView;

	private ArrayList<ActivityInfo.ActivityData> activityDataList;
	
	private com.fsck.k9.i.c_2 accountCache;
	private LayoutInflater inflater;
	private YidaAdView adView;
	public boolean editMode;
	private LinearLayout bottomBar;
	
	AccountGradeTask refreshTask;
	SmartLabelRefresher loadTask;
	AdActivityTask sharableTaskHelper;

    TextView bannerText;
	View emptyView3;
	private View emptyView2;
	private PopupWindow popupWindow;

	private RelativeLayout topBar;
	private RelativeLayout bottomBar2;
	private Account[] accounts;
	private RelativeLayout moreBar;
	private String[] accountNames;
	private boolean[] checkedStates;
	private boolean[] accountChecked;
	private boolean[] accountVisible;

	private boolean hasLoaded;
	private String accountEmail;
	private MessageFolderContext account6;
	private String folderTitle;
	
	private Comparator<MessageSummary> accountComparator = new MessageDateComparator();
	private AdLoader listState = new AdLoader();
	private MessageInfoLoader helper = null;
	private Bundle savedState = null;
	private int unreadCount = 0;
	private AvatarLoader2 imageLoader2 = null;
	private AvatarLoader imageLoader = null;

	/**
	 * Ads are loaded whether the activity task succeeds or fails, so a failed task never blocks
	 * them.
	 */
	AbstractSharableTask.Listener adActivityListener = new AbstractSharableTask.Listener<Void, Void>() {

		@Override
		public void onSuccess(Void result) {
			loadAdvertisements();
		}

		@Override
		public void onFailure(Exception e) {
			loadAdvertisements();
		}

		@Override
		public void onStart() {
			
		}
	};
    
    static class LoadingViewHolder {
    	public TextView textView;
    	public ProgressBar progressBar;
    }
    
    private class RefreshTask extends AutoCancelTask<Void, Void, String[]> {
    	
    	boolean silent = false;
    
    	public RefreshTask(CancelRegistry taskManager) {
			super(taskManager);
		}

    	public void setSilent(boolean silent) {
    		this.silent = silent;
    	}
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A silent task does not start the header animation, but onPostExecute still resets
			// the state.
			if (!silent) {
				listView.startRefresh();
			}
		}
		
		@Override
		protected void onPostExecute(String[] array) {
			super.onPostExecute(array);
			listView.resetState();
		}


		@Override
		protected String[] doInBackground(Void... arg0) {
    		// The sync only runs with an active network. The result is always null, and
    		// onPostExecute resets the header either way.
    		if (CommonUtils.getActiveConnectedNetwork(activity) != null) {
				if (accountEmail != null) {
					syncAccount(account, accountEmail);
				}
    		}
    		return null;
    	}
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = activity.getLayoutInflater();
		accountCache = com.fsck.k9.i.c_2.a(activity.getApplication());
		helper = MessageInfoLoader.getInstance(activity.getApplicationContext());
    	
		View view = inflater.inflate(LayoutIds.fragment_mail_list, container, false);
		
		if (account == null) {
			account = com.fsck.k9.g.a(activity).c();
		}
    	this.accounts = com.fsck.k9.g.a(activity).a();
        if (com.fsck.k9.helper.m.b(accountEmail)) {
            accountEmail = account.A();
        }
		
		setupActionBar(view);
		initActionBar(view);
		
		view.findViewById(IdRes.title_bar);
		
		bindHeaderViews(view);
		bindTipViews(view);
		bindHintViews(view);
		initTabViews(view);
		bindSignInViews(view);
		bindAdViews(view);

	    bottomBar = (LinearLayout) view.findViewById(IdRes.history_entry);
	    bottomBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(activity, "Querydistributionrecords(list)");
				MessageHistoryActivity.start(activity, MailListFragment.this.account);
				bottomBar.setVisibility(View.GONE);
			}
		});
		
		listView = (PullToRefreshListView) view.findViewById(IdRes.mail_list);
		listView.setAccount(account);
		
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.setLongClickable(true);
		listView.setFastScrollEnabled(true);
		listView.setScrollingCacheEnabled(true);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setFooterVisibility(View.VISIBLE);
		listView.setHeaderClickListener(new PullToRefreshListView.HeaderClickListener() {
			
			@Override
			public void onHeaderClick() {
        		Mail189App.cloudManager.onEvent(account, "searchMail");
				AppStatistic.trackEvent(activity, "SearchMail");
	            // 跳转到聚合搜索页面
	            PolymerizationSearchListActivity.start(activity, account.c(), accountEmail, isMultiAccountMode());
				if (android.os.Build.VERSION.SDK_INT >= 5) {
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
	    refreshAnimation = (RefreshAnimationView) view.findViewById(IdRes.refresh_animation);
		
		// This must run before the visibility change and the load-more listener below, because
		// both use footerView and its tag.
		listView.addFooterView(createFooterView(listView));
		
		footerView2 = this.inflater.inflate(LayoutIds.mail_list_selection_footer, listView, false);
		bindSelectionViews(footerView2);
		
		listView.addFooterView(footerView2);
		
		// Pull-to-refresh and load-more listeners are only registered when this condition holds.
		// Otherwise the list keeps no refresh listener from this fragment.
		if (accountEmail != null && !accountEmail.equals(account.N()) && (account.i0() || accountEmail.equals(account.A()))) {

            footerView.setVisibility(View.GONE);

			listView.setRefreshListener(new PullToRefreshListView.RefreshListener() {
				
				@Override
				public void onLoadMore() {
					// 判断开关以及缓冲标识
					if (isMultiAccountMode() || !MailListFragment.this.account.i0())
						return;
                    // The footer tag is always the LoadingViewHolder set in createFooterView. That
                    // view must be added before this listener can fire.
                    String spanText = ((LoadingViewHolder) footerView.getTag()).textView.getText().toString().trim();
                    if(MailListFragment.this.account6.loading) {
                        return;
                    }
                    // Load-more stops once the footer shows the "no more" text or the folder is
                    // already loading, so a page is not requested twice.
                    if(spanText !=null && spanText.contains(activity.getResources().getString(StringRes.footer_no_more))) return;
                   MailApp.setReady(false);
					accountCache.d(account, accountEmail, adapter.searchListener);
				}
				
				@Override
				public void onRefresh() {
	            	
	        		// This runs on every pull, including pulls that the 5000 ms check below then
	        		// drops.
	        		handleRefreshThrottle();

	            	//防止短时间内重复刷新
	            	long lastRefreshTime = ((MailAccount) (account)).getFolderRefreshTime(
	            			com.fsck.k9.g.a(activity), accountEmail);
	            	
	            	// A pull within 5000 ms of the folder's last refresh starts no sync. The
	            	// header is still reset after 500 ms so the pull gesture visibly finishes.
	            	if(System.currentTimeMillis() - lastRefreshTime < 5000L) {
	            		//手动耗时500ms刷新
	            		listView.postDelayed(new Runnable() {
							
							@Override
							public void run() {
			   					listView.resetState();												
							}
						}, 500L);
	            		return;
	            	}

					AppStatistic.trackEvent(activity, "ReFlesh");
	            	RefreshTask refreshTask = new RefreshTask(
	            			getTaskManager());
	            	refreshTask
	            	.executeOnExecutor(((Mail189App) K9.a).getTwoThreadExecutor());
				}
			});
		}
		
		listView.setPullStateListener(new PullToRefreshListView.PullStateListener() {
			
			@Override
			public void onPullStateChanged(boolean enabled) {
				// The drawer animation is turned off while a pull is active, so both do not react
				// to the same gesture.
				if(null != drawerLayout) {
					drawerLayout.setAnimationEnabled(!enabled);
				}
			}
		});

		adapter = new MessageAdapter();
		
		// In multi-account mode the per-account arrays match accounts.length, and every account
		// starts checked and visible. Otherwise single one-element arrays are used.
		if (accountEmail != null) {
			if (isMultiAccountMode()) {
				accountNames = new String[this.accounts.length];
				checkedStates = new boolean[this.accounts.length];
				accountChecked = new boolean[this.accounts.length];
				accountVisible = new boolean[this.accounts.length];
				for (int i = 0; i < this.accounts.length; i++) {
					accountNames[i] = this.accounts[i].c();
					checkedStates[i] = true;
					accountChecked[i] = false;
					accountVisible[i] = true;
				}
			} else {
				accountChecked = new boolean[1];
				accountChecked[0] = false;
				accountVisible = new boolean[1];
				accountVisible[0] = true;
			}
			account6 = adapter.openFolder(accountEmail, account);
			// 会话模式下进入收件箱时先进入暂停状态
			if (!isMultiAccountMode() && Mail189App.subjectModeEnabled
					&& Mail189App.mailConversationModel) {
				if (accountEmail != null && accountEmail.equals(account.A())) {
					adapter.enterPaused();
				} else {
					adapter.resume();
				}
			} else {
				// 其他情况直接进入监听
				adapter.resume();
			}
		}
		
		initSyncHelper();
		initStatsHelper();

		accountStore = new MailItemViewProvider();
		listView.setAdapter(adapter, accountStore);
		listView.setMenuCreator(new SwipeMenuCreator() {
			
			@Override
			public void create(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
				createSwipeMenu(leftMenu, rightMenu, position);
			}
			
		});

		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

				ListItem listItem = (ListItem) adapter.getItem(position);

				// Locks the item so the action does not run while other code holding the same lock
				// changes it.
				synchronized (listItem) {
				
					// These cases match the ids given to the tile views in createSwipeMenu: 19 is
					// event, 20 is move, 21 is SMS and 22 is delete. Only move returns true. Every
					// other index, unknown ones included, returns false.
					switch (index) {
					case 19:
						handleEvent(listItem);
						break;
					case 20:
						showItemMenu(listItem);
						return true;
					case 21:
						toggleSmsBlock(listItem);
						break;
					case 22:
						deleteItem(listItem, position);
						break;
					default:
						break;
					}
					
					return false;
				}
			}
		});
    	
        // 189相关处理
		if (accountEmail.equals(account.A())) {
			// The grade task is only created for a 189 account whose w() is 0.
			if (AccountUtils.is189Account(account) && account.w() == 0) {
				Account[] accountList = new Account[] { account };
				refreshTask = new AccountGradeTask(accountList);
			}
			sharableTaskHelper = new AdActivityTask(activity, account, null);
		}
		loadTask = new SmartLabelRefresher(activity, account, null);
		loadTask.getLastRefreshTime(null);
		
		bindPopupViews(view);

		// Pending work only runs when attachmentUri is set. pendingRefresh chooses between
		// updating the sign-in state and handling the URI.
		if (attachmentUri != null) {
			if (pendingRefresh) {
				updateSignInState();
			} else {
				handlePendingUri();
			}
		}
		return view;
    }
    
	private void setScaledAvatar(Bitmap avatarImage, String uuid) {
		// Only the visible rows are scanned. A row gets the bitmap when its avatar view's tag
		// equals uuid, and rows with an empty tag are skipped.
		for (int i = 0; i < listView.getChildCount(); i++) {
			Object holder = listView.getChildAt(i);
			if (holder != null) {
				ImageView view = (ImageView) ((View) holder)
						.findViewById(IdRes.contact_avatar);
				if (view != null) {
					String ref = (String) view.getTag();
					if (!TextUtils.isEmpty(ref)) {
						if (uuid.equals(ref)) {
							avatarImage = AvatarUtils.toRoundedBitmap(
									avatarImage, CommonUtils.dpToPx(activity, 80.0F));
							view.setImageBitmap(avatarImage);
						}
					}
				}
			}
		}
	}
	
	@SuppressLint("ResourceType")
	private void createSwipeMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {

		ListItem listItem = (ListItem) adapter.getItem(position);
		
		boolean isAd = listItem instanceof AdItem;
		boolean isFolder = listItem instanceof FolderItem;
		
		// The right menu is hidden exactly when the left one is. That happens for ad rows, in edit
		// mode and for selected rows.
		boolean leftHidden = isAd || editMode || listItem.isSelected();
		boolean rightHidden = leftHidden;
		// The SMS tile needs single-account mode, accountEmail equal to account.A() and SMS notify
		// support. Folder rows only qualify when their type is 1.
		boolean smsTileEnabled = !isMultiAccountMode()
				&& account.A().equals(accountEmail)
				&& ((MailAccount) (account)).canSendSmsNotify()
				&& !(isFolder && ((FolderItem) listItem).getFolderType() != 1);
		
		if (leftMenu != null && !leftHidden) {
			// 未登录189邮箱则不显示this item
			if (AccountUtils.getCurrentAccount(activity) != null) {
				
				// The event tile (id 19) is only added when accountEmail equals account.A() and a
				// current account exists.
				if (account.A().equals(accountEmail)) {
					// common layout
					SwipeMenuItem commonMenuItem = new SwipeMenuItem(activity);
					View view = inflater.inflate(LayoutIds.swipe_menu_item, null);
					ImageView imageView = (ImageView) view.findViewById(IdRes.swipe_menu_icon);
					view.setId(19);
					view.setBackgroundColor(getResources().getColor(ColorRes.swipe_event_bg));
					imageView.setImageResource(DrawableRes.ic_swipe_event);
					
					commonMenuItem.setView(view);
					leftMenu.addMenuItem(commonMenuItem);
				}
			}
		}
		
		if (rightMenu != null && !rightHidden) {
			// common layout
			SwipeMenuItem commonMenuItem = new SwipeMenuItem(activity);
			View view = inflater.inflate(LayoutIds.swipe_menu_item, null);
			ImageView imageView = (ImageView) view.findViewById(IdRes.swipe_menu_icon);
			view.setId(20);
			view.setBackgroundColor(getResources().getColor(ColorRes.swipe_move_bg));
			imageView.setImageResource(DrawableRes.ic_swipe_move);
			
			commonMenuItem.setView(view);
			rightMenu.addMenuItem(commonMenuItem);

			if (smsTileEnabled) {
				SwipeMenuItem smsMenuItem = new SwipeMenuItem(activity);
				View smsView = inflater.inflate(LayoutIds.swipe_menu_item, null);
				ImageView smsIcon = (ImageView) smsView.findViewById(IdRes.swipe_menu_icon);
				smsView.setId(21);
				smsView.setBackgroundColor(getResources().getColor(ColorRes.swipe_sms_bg));
				// The icon shows the current SMS notify state for this item's snippet, so a toggle
				// is visible the next time the menu is built.
				if (((MailAccount) (account)).shouldNotifySms(listItem.getSnippet())) {
					smsIcon.setImageResource(DrawableRes.ic_swipe_sms_on);
				} else {
					smsIcon.setImageResource(DrawableRes.ic_swipe_sms_off);
				}

				smsMenuItem.setView(smsView);
				rightMenu.addMenuItem(smsMenuItem);
			}
			
			// delete layout
			SwipeMenuItem deleteMenuItem = new SwipeMenuItem(activity);
			View delView = inflater.inflate(LayoutIds.swipe_menu_item, null);
			delView.setId(22);
			deleteMenuItem.setView(delView);
			deleteMenuItem.setDeleteStyle(true);
			
			rightMenu.addMenuItem(deleteMenuItem);
		}
	}

	/**
	 * Shows at most one float layer. It needs tab 0, no float already showing and hasLoaded false.
	 * Only the first list entry is used.
	 */
	public void showActivityFloat(final ArrayList<ActivityInfo.ActivityData> dataList) {
		if (activity != null && !isDestroyed() && ((MainFunctionActivity) activity).getCurrentTab() == 0
				&& !Mail189App.activityFloatShowing) {
			((K9Activity) activity).runForFragment(this, new Runnable() {

				@Override
				public void run() {
					if (Mail189App.activityFloatEnabled) {
						if (Mail189App.activityFloatPending) {
							ArrayList<ActivityInfo.ActivityData> list = dataList;
							if (list != null && !list.isEmpty() && list.get(0) != null && !hasLoaded) {
								final ActivityInfo.ActivityData data = dataList.get(0);
								// All six style fields must be non-empty, or no dialog is shown
								// and no flags change.
								if (TextUtils.isEmpty(data.bgColor) || TextUtils.isEmpty(data.bgUrl)
										|| TextUtils.isEmpty(data.btnText) || TextUtils.isEmpty(data.btnTextColor)
										|| TextUtils.isEmpty(data.btnBgColor) || TextUtils.isEmpty(data.btnClickColor)) {
									return;
								}
								BalanceDialog floatDialog = new BalanceDialog(activity,
										new BalanceDialog.OnButtonClickListener() {

									@Override
									public void onButtonClick(Context context, int which) {
										if (!TextUtils.isEmpty(data.url)) {
											AppStatistic.trackEvent(activity, "ActivityFloatlayerClick");
											WebPageActivity.start(activity, data.url, true);
										}
									}
								}, data.bgColor, data.bgUrl, data.btnText, data.btnTextColor, data.btnBgColor,
										data.btnClickColor);
								floatDialog.show();
								Mail189App.activityFloatShowing = true;
								hasLoaded = true;
								floatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										AppStatistic.trackEvent(activity, "ActivityFloatlayerClose");
										// The flags are reset only when the host is still a
										// MainFunctionActivity. Otherwise activityFloatShowing
										// stays true and blocks later floats.
										if (!(activity instanceof MainFunctionActivity)) {
											return;
										}
										Mail189App.activityFloatPending = false;
										hasLoaded = false;
										Mail189App.activityFloatShowing = false;
									}
								});
							}
						}
					} else {
						// With the feature off, the pending flag is cleared so a later call does
						// not show stale data.
						Mail189App.activityFloatPending = false;
					}
				}
			});
		}
	}

	private void showEAccountConfirm(final String content) {
		String message = activity.getResources().getString(StringRes.confirm_dialog_message);
		String positive = activity.getResources().getString(StringRes.confirm_dialog_positive);
		String negative = activity.getResources().getString(StringRes.confirm_dialog_negative);
		DialogUtils.showConfirmDialog(activity, "", message, positive, negative,
				new DialogUtils.ConfirmListener() {

			@Override
			public void yesClicked(TextView view, Dialog dialog) {
				dialog.dismiss();
				if (AccountUtils.is189Account(account)) {
					new EAccountHelper().open(activity, account, content);
				} else {
					Account currentAccount = AccountUtils.getCurrentAccount(activity);
					if (currentAccount != null) {
						new EAccountHelper().open(activity, currentAccount, content);
					}
				}
			}

			@Override
			public void cancelClicked(TextView view) {
				
			}
		}, false);
	}

	/**
	 * mTimePicker must be set before a swipe on the event tile, because it is shown without a null
	 * check.
	 */
	private void handleEvent(ListItem item) {
		AppStatistic.trackEvent(activity, "Event");
		showEventDetail(item);
		mTimePicker.show();
	}

	// Returns the comma separated list without the given entry and without empty entries.
	private String removeFromList(String joined, String removed) {
		StringBuilder builder = new StringBuilder();
		// joined must not be null. Empty entries from doubled or leading commas are skipped below,
		// and split already drops trailing empty ones.
		List<String> list = Arrays.asList(joined.split(","));
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String entry = list.get(i);
				if (!entry.equals(removed) && !TextUtils.isEmpty(entry)) {
					builder.append(entry + ",");
				}
			}
		}
		String result = builder.toString();
		// Every kept entry is appended with a trailing comma, so a non-empty result is at least
		// two characters long and only the last comma is cut. For example, "a,,b,c" with "b"
		// removed builds "a,c," and returns "a,c". If nothing is kept, the empty string is
		// returned.
		return result.length() > 1 ? result.substring(0, result.length() - 1) : result;
	}
    
	private void syncAccount(Account account, String accountEmail) {
		if (isMultiAccountMode()) {
			for (Account account2 : accounts) {
                String email = account2.b();
                // In multi-account mode, accounts whose email ends with "@gmail.com" are not
                // synced. Accounts with an empty email are still synced.
                if(TextUtils.isEmpty(email) || !email.endsWith("@gmail.com")){
                    accountCache.a(account2, accountEmail, adapter.searchListener, null);
                }
			}
		} else {
			accountCache.a(account, accountEmail, adapter.searchListener, null);
		}
	}
	
	private View createFooterView(ViewGroup container) {
		// The footer is inflated once and reused on later calls, along with its holder.
		if (footerView == null) {
			footerView = inflater.inflate(LayoutIds.mail_list_loading_footer, container, false);
			LoadingViewHolder vh = new LoadingViewHolder();
			vh.progressBar = (ProgressBar) footerView.findViewById(IdRes.footer_progress);
			vh.progressBar.setIndeterminate(true);
			vh.textView = (TextView) footerView.findViewById(IdRes.footer_text);
			footerView.setTag(vh);
		}

		return footerView;
	}

	private void setItemsChecked(List<ListItem> itemList, final boolean starred) {
		for (ListItem item : itemList) {
			item.setStarred(starred);
		}

		// The adapter is notified before unreadCount is read from it, so the count and title
		// reflect the new state.
		adapter.notifyDataSetChanged();
		
		unreadCount = adapter.getPendingCount();
		showBatchTitle();
		updateCheckedViews();
	}

	private void loadContactImage(ImageView view, final Address addr) {
		if (view == null)
			return;

		if (view.getVisibility() != View.VISIBLE)
			return;

		String uuid = (String) view.getTag();
		AvatarLoader2 loader = imageLoader2;
		if (loader != null) {
			loader.setListener(new AvatarLoader2.AvatarListener() {

				@Override
				public void onAvatarLoaded(final String key, final Bitmap avatar) {
					if (avatar != null) {
						// Posts to the UI thread because it touches list views. listView is
						// checked again because the view may be gone by then.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (listView != null) {
									setScaledAvatar(avatar, key);
								}
							}
						});
					}
				}

				@Override
				public void onFinished() {
					
				}

				@Override
				public void onAvatarFailed(String key, Throwable th) {
					
				}
			});
			// A cached entry with a bitmap is shown rounded. A cached entry without one gets the
			// default avatar and no request. With no cache entry, the default is shown while an
			// async request starts.
			AvatarUtils.CachedAvatar avatar = AvatarUtils.loadAvatar(activity, uuid);
			if (avatar != null) {
				Bitmap avatarImage = avatar.bitmap;
				if (avatarImage != null) {
					view.setImageBitmap(AvatarUtils.toRoundedBitmap(avatarImage,
							CommonUtils.dpToPx(activity, 80.0F)));
				} else {
					AvatarUtils.setAvatar(activity, account, view, addr);
				}
			} else {
				AvatarUtils.setAvatar(activity, account, view, addr);
				imageLoader2.requestAvatar(uuid);
			}
		} else {
			AvatarUtils.setAvatar(activity, account, view, addr);
		}
	}
	
	private void loadImage(ImageView view) {
		if (view == null)
			return;
		
		String uuid = (String) view.getTag();
		AvatarLoader loader = imageLoader;
		if (loader != null) {
			loader.setCallback(new BitmapLoadCallback(this));
			AvatarUtils.AvatarImage avatarImage = AvatarUtils.loadContactAvatar(
					activity, uuid);
			// A cached entry without a bitmap hides the thumbnail. With no cache entry the view is
			// left as it is until the request finishes.
			if (avatarImage != null) {
				Bitmap avatar = avatarImage.bitmap;
				if (avatar != null) {
					view.setVisibility(View.VISIBLE);
					view.setImageBitmap(avatar);
				} else {
					view.setVisibility(View.GONE);
				}
			} else {
				imageLoader.requestAvatar(uuid);
			}
		}
	}
	
	private void setScaledThumbnail(Bitmap bitmap, String uuid) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			Object holder = listView.getChildAt(i);
			if (holder != null) {
				ImageView view = (ImageView) ((View) holder)
						.findViewById(IdRes.mail_thumbnail);
				if (view != null) {
					String ref = (String) view.getTag();
					if (!TextUtils.isEmpty(ref)) {
						// A matching row's thumbnail is made visible, because loadImage may have
						// hidden it.
						if (uuid.equals(ref)) {
							view.setVisibility(View.VISIBLE);
							view.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	}

}
