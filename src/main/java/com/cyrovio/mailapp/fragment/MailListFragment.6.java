package com.cyrovio.mailapp.fragment;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.AccountGradeTask;
import com.cn21.android.sharabletask.ActivityOnlineTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.sharabletask.GradePromptTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.UriUtils;
import com.cn21.android.utils.task.BehaviorReporter;
import com.cyrovio.ads.view.YidaAdView;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.listener.MailSearchListener;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Message;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MailListFragment extends NavigationFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final Message[] EMPTY_MESSAGES = new Message[0];

	public static boolean adsShown = false;

	PullToRefreshListView listView;

	private RefreshAnimationView refreshAnimationView;

	private PopupWindow popupWindow;

	private Account[] accounts;
	// 账户同步失败（非认证错误）时为true，同步完成后为false
	private boolean accountChecked[];
	/**
	 * One flag per accounts slot, with slot 0 used in single-account mode. It is false while that
	 * account's sync runs.
	 */
	private boolean[] accountVisible;
	private RelativeLayout bottomBar2;
	/**
	 * Per slot, true while that account holds fewer messages than the server total.
	 */
	private boolean[] checkedStates;
	private TextView countText;
	private View divider;
	private MessageAdapter adapter;
	/** 是否还有更多邮件可获取 */
	private boolean hasMoreMessages = true;

	private Comparator<ListItem> itemComparator = new ListItemComparator();

	private String accountEmail;

	private boolean forceRefresh = false;

	private ListState listState = new ListState();

	public boolean isLoadingMore = false;
	private View emptyView;
	private ImageView emptyViewImage;
	TextView emptyViewText;

	View emptyView3;

	private Timer refreshTimer;

	private LayoutInflater inflater;
	ActivityOnlineTask mLoadTask;
	private ArrayList<ActivityInfo.ActivityData> activityData;
	private FrameLayout adContainer;
	TextView bannerText;
	private YidaAdView adView;

	ImageView activityIcon;

	private AdPagerAdapter adPagerAdapter;

	private static long sLastRefreshTime;
	private static boolean pendingAttachment;
	private static String attachmentUri;
	private static String attachmentName;

	AbstractSharableTask.Listener<Void, Void> taskCallback = new AbstractSharableTask.Listener<Void, Void>() {

		@Override
		public void onStart() {

		}

		// Ads are loaded after the task ends, whether it succeeded or failed.
		@Override
		public void onSuccess(Void result) {
			loadAdvertisements();
		}

		@Override
		public void onFailure(Exception e) {
			loadAdvertisements();
		}

	};

	AdActivityTask sharableTaskHelper = new AdActivityTask(activity, null);

	/**
	 * The primary lookup's exceptions are swallowed so the fallback still runs. If neither yields
	 * a path, the name is cleared and sLastRefreshTime is reset to 0.
	 */
	private void loadAttachment(Uri uri) {
		String path = null;
		try {
			path = UriUtils.getFilePathFromUri(activity, uri);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			if (TextUtils.isEmpty(path)) {
				path = UriUtils.getFilePathFromUriFallback(activity, uri);
			}
			if (TextUtils.isEmpty(path)) {
				attachmentName = null;
				sLastRefreshTime = 0;
				return;
			}
			File file = new File(path);
			if (file.exists()) {
				attachmentName = file.getName();
				// Here sLastRefreshTime holds the file length in bytes.
				sLastRefreshTime = file.length();
				attachmentUri = Uri.fromFile(file).toString();
			}
			// If the file does not exist, the name, length and uri keep their values from the
			// previous call, and the icon follows that old name.
			CommonUtils.setFileIcon(attachmentIcon, attachmentName);
		} catch (Exception e1) {
			e1.printStackTrace();
			attachmentName = null;
			sLastRefreshTime = 0;
		}
	}

	@Override
	protected boolean needsEventBus() {
		return true;
	}

	static class LoadingViewHolder {
		public ProgressBar progressBar;
		public TextView textView;
	}

	static class AccountMessageItem extends ListItem {
		private String accountUuid;

		public AccountMessageItem(String aUuid, MessageSummary item) {
			mMessage = item;
			accountUuid = aUuid;
		}

		public String getTitle2() {
			return accountUuid;
		}
	}

	class ItemViewHolder {
		public View rootView;
		public TextView dateView;
		public LinearLayout contentLayout;
		public TextView subtitleView;
		public ImageView starView;
		public ImageView flagView;
		public TextView titleView;
		public TextView summaryView;
		public ImageView tagView;
		public View badgeLayout;
		public TextView statusText;
		public TextView badgeText;
		public CheckBox selectBox;
		public ImageView avatarView;
		public View divider;

		public ImageView attachView;
		public TextView countView;

		public ImageView adClose;
		public View adLayout;
		public View contentView;
		public ImageView adImage;
		public TextView adTitle;
		public TextView adSummary;
		public TextView adAction;
		public TextView adDetail;

		private ViewPager adPager;
		public int position;
		public ImageButton moreButton;

	}

	class AdPagerAdapter extends PagerAdapter {
		private ArrayList<ActivityInfo.ActivityData> activities = new ArrayList<ActivityInfo.ActivityData>();

		/**
		 * The entries are copied, so later changes to the caller's list do not change the pages.
		 */
		public AdPagerAdapter(ArrayList<ActivityInfo.ActivityData> data) {
			activities.addAll(data);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return activities != null ? activities.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = inflater.inflate(LayoutIds.ad_banner_item, null, false);
			ImageView bgImgView = (ImageView) view.findViewById(IdRes.ad_banner_bg);
			ImageView dImgView = (ImageView) view.findViewById(IdRes.ad_banner_logo);
			TextView tagText = (TextView) view.findViewById(IdRes.ad_banner_flag);
			TextView mTitleTv = (TextView) view.findViewById(IdRes.ad_banner_title);
			TextView mContentTv = (TextView) view.findViewById(IdRes.ad_banner_content);
			ImageButton closeButton = (ImageButton) view
					.findViewById(IdRes.ad_banner_close);

			final ActivityInfo.ActivityData item = activities.get(position);

			mTitleTv.setText(item.name);
			mContentTv.setText(item.content);

			com.bumptech.glide.d_2 builder = com.bumptech.glide.h
					.a(activity).a(item.logoUrl);
			builder.a_8(DrawableRes.ad_banner_logo_default);
			builder.a(dImgView);

			String tagTxt = item.flag;
			if (!TextUtils.isEmpty(tagTxt)) {
				// The flag is cut to two characters: "ABCD" shows as "AB".
				if (tagTxt.length() > 2) {
					tagTxt = tagTxt.substring(0, 2);
				}
				tagText.setText(tagTxt);
				tagText.setVisibility(View.VISIBLE);
			} else {
				tagText.setVisibility(View.GONE);
			}

			com.bumptech.glide.h.a(activity).a(item.bgUrl).a(bgImgView);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AppStatistic.trackEvent(activity, "MailHeaderAd");
					// moduleType 13 refreshes the left account instead of opening a link, and only
					// when the host is a MainFunctionActivity.
					if (item.moduleType == 13) {
						if (activity instanceof MainFunctionActivity) {
							((MainFunctionActivity) activity).refreshLeftAccount(account);
						}
					} else {
						WebLinkHelper.openUrlByType(activity, item.paraType,
								item.url, account);
					}
				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					adapter.release();
				}
			});

			container.addView(view);

			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's own view is the key object returned by instantiateItem.
			return arg0 == arg1;
		}

	}

	class MessageAdapter extends BaseAdapter {

		private final List<MessageSummary> sessions = Collections
				.synchronizedList(new ArrayList<MessageSummary>());

		private ArrayList<ListItem> items = new ArrayList<ListItem>();

		private ArrayList<MessageSummary> unreadSessions = new ArrayList<MessageSummary>();

		private int mode = 1;

		public int getVisibleCount() {

			int count = 0;
			synchronized (items) {
				for (ListItem item : items) {
					// Ads and selected items are not counted.
					if (item instanceof AdItem || item.isSelected()) {
						continue;
					}
					count++;
				}
			}
			return count;
		}

		public int getPendingCount() {

			int count = 0;
			synchronized (items) {
				for (ListItem item : items) {
					// Only unselected, starred, non-ad items are counted.
					if (item instanceof AdItem || item.isSelected()
							|| !item.isStarred()) {
						continue;
					}
					count++;
				}
			}
			return count;
		}

		public int getTotalCount() {
			// Counts sessions, not the displayed items.
			synchronized (sessions) {
				int size = sessions.size();
				if (size > 0) {
					return size;
				}
				return 0;
			}
		}

		/**
		 * @return 返回未读邮件的总数
		 */
		public int getUnreadCount() {
			int count = 0;

			synchronized (sessions) {
				for (MessageSummary message : sessions) {
					// Each summary is locked the same way messageUidChanged locks it before
					// writing.
					synchronized (message) {
						if (!message.read) {
							count++;
						}
					}
				}
			}
			return count;
		}

		@Override
		public int getCount() {
			synchronized (items) {
				return items.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized (items) {
				try {
					// Positions past the end give null instead of throwing, and getItemId then
					// returns -1.
					if (position >= items.size()) {
						return null;
					}
					return items.get(position);
				} catch (Exception e) {
					Log.e("k9",
							"getItem(" + position
									+ "), but folder.messages.size() = "
									+ items.size(), e);
					return null;
				}
			}
		}

		@Override
		public long getItemId(int position) {
			try {
				ListItem item = (ListItem) getItem(position);
				if (item != null) {
					return item.getMessage().receivedTime;
				}
			} catch (Exception e) {
				Log.i("k9", "getItemId(" + position + ") ", e);
			}

			return -1;
		}

		private final MailSearchListener messageListener = new MailSearchListener() {
			@Override
			public void messageUidChanged(Account account, String folderName,
					String oldUid, String newUid) {

				// The lookup uses the old uid. The holder's uid is replaced under its own lock.
				MessageReference ref = new MessageReference();
				ref.a = account.c();
				ref.b = folderName;
				ref.c = oldUid;

				MessageSummary holder = findItemByReference(ref);
				if (holder != null) {
					synchronized (holder) {
						holder.messageUid = newUid;
					}
				}
			}

			@Override
			public void synchronizeMailboxStarted(Account account,
					String folderName) {
				if (isCurrentFolder(account, folderName)) {
					if (isMultiAccountMode()) {
						for (int i = 0; i < accounts.length; i++) {
							Account act = accounts[i];
							if (act == null) {
								continue;
							}
							if (account.c().equals(act.c())) {
								// The syncing account's slot is hidden until its sync finishes,
								// fails or the refresh view is hidden. super is always called.
								accountVisible[i] = false;
								break;
							}
						}
					} else {
						accountVisible[0] = false;
					}
					listState.onFolderStateChanged(account, folderName, true);
				}
				super.synchronizeMailboxStarted(account, folderName);
			}

			@Override
			public void synchronizeMailboxAddOrUpdateMessage(Account account,
					String folder, Message message) {

				// A single message is wrapped in a list to reuse processMessages.
				List<Message> temp = new ArrayList<Message>();
				temp.add(message);
				processMessages(account, folder, temp);
				listState.updateEmptyState();

			}

			@Override
			public void synchronizeMailboxRemovedMessage(Account account,
					String folder, Message message) {

				MessageSummary holder = findMessageItem(message);
				if (holder == null) {
					Log.w("k9",
							"Got callback to remove non-existent message with UID "
									+ message.getUid());
				} else {
					removeSessions(Collections.singletonList(holder));
				}

				listState.updateEmptyState();

			}

			@Override
			public void synchronizeMailboxFinished(Account account,
					final String folder, final int totalMessagesInMailbox,
					int numNewMessages) {

				// Events for other folders only reach super, so the slots and list state are left
				// alone.
				if (!isCurrentFolder(account, folder)) {
					super.synchronizeMailboxFinished(account, folder,
							totalMessagesInMailbox, numNewMessages);
					return;
				}

				// In multi-account mode each account has a slot in accounts, accountVisible,
				// accountChecked and checkedStates, all matched by comparing c() of both accounts.
				// Null slots are skipped.
				if (isMultiAccountMode()) {

					boolean isAnyAccountFinished = false;
					for (int i = 0; i < accounts.length; i++) {
						Account act = accounts[i];
						if (act != null && act.c().equals(account.c())) {
							accountVisible[i] = true;
							accountChecked[i] = false;
							isAnyAccountFinished = isAnyAccountFinished
									|| accountChecked[i];
							if (isAnyAccountFinished) {
								break;
							}
						}
						isAnyAccountFinished = isAnyAccountFinished
								|| accountChecked[i];
					}

					// Only the slot of the finishing account is recomputed: true while fewer of
					// its messages are held than the server reports. The scan stops at the first
					// true slot, and hasMoreMessages is true if any slot scanned is true.
					boolean hasMore = false;
					for (int i = 0; i < accounts.length; i++) {
						Account act = accounts[i];
						if (act != null && act.c().equals(account.c())) {
							checkedStates[i] = adapter
									.countMessagesInFolder(account.c()) < totalMessagesInMailbox;
							hasMore = hasMore || checkedStates[i];
							if (hasMore) {
								break;
							}
						}
						hasMore = hasMore || checkedStates[i];
					}
					hasMoreMessages = hasMore;
				} else {
					accountVisible[0] = true;
					accountChecked[0] = false;
					hasMoreMessages = adapter.getTotalCount() < totalMessagesInMailbox;
					if (AccountUtils.is189Account(account)) {
						if (adapter.getTotalCount() == totalMessagesInMailbox) {
							// For a 189 account whose local count equals the server total and is a
							// multiple of 1000, loading more stays available. A total of 2000
							// keeps hasMoreMessages true, while 1999 leaves it false.
							if (adapter.getTotalCount() % 1000 == 0) {
								hasMoreMessages = true;
							}
						}
					}
				}

				listState.onFolderStateChanged(account, folder, false);
				listState.onAccountStateChanged(account, false);
				listState.updateEmptyState();
				listState.openPendingMessage();
				super.synchronizeMailboxFinished(account, folder,
						totalMessagesInMailbox, numNewMessages);
			}

			@Override
			public void synchronizeMailboxFailed(final Account account,
					final String folder, final String message, Exception e) {
				// Authentication failures leave accountChecked unset, so that flag marks only
				// other sync errors. The failure kind is passed to onAccountStateChanged instead.
				boolean isAuthenticationFailed = e instanceof AuthenticationFailedException;

				if (isCurrentFolder(account, folder)) {
					if (isMultiAccountMode()) {
						for (int i = 0; i < accounts.length; i++) {
							Account act = accounts[i];
							if (act == null) {
								continue;
							}
							if (act.c().equals(account.c())) {
								accountVisible[i] = true;
								if (!isAuthenticationFailed) {
									accountChecked[i] = true;
								}
								break;
							}
						}
					} else {
						accountVisible[0] = true;
						if (!isAuthenticationFailed) {
							accountChecked[0] = true;
						}
					}

					listState.onFolderStateChanged(account, folder, false);
					listState.onAccountStateChanged(account,
							isAuthenticationFailed);
					listState.updateEmptyState();

				} else {
					// For a folder not on screen, an authentication failure clears its refresh
					// time. This cast expects every account here to be a MailAccount.
					if (isAuthenticationFailed) {
						((MailAccount) account).clearFolderRefreshTime(
								com.fsck.k9.g.a(activity), folder);
					}
				}

				super.synchronizeMailboxFailed(account, folder, message, e);
			}

			@Override
			public void sendMessageSucc(Account account) {
				// Only accounts whose b() contains "@189.cn" report a send and start a grade task.
				if (account != null && account.b().contains("@189.cn")) {
					new BehaviorReporter(K9.a, account.c())
							.reportBehavior(BehaviorReporter.sendMailAction);
					Account[] tempAcc = new Account[1];
					tempAcc[0] = account;
					AccountGradeTask accountGrad = new AccountGradeTask(tempAcc);
					accountGrad.start(GradePromptTask
							.getInstance(activity));
				}

			}

			@Override
			public void listLocalMessagesFailed(Account account,
					final String folder, final String message) {

				if ((account != null && account.equals(MailListFragment.this.account))
						|| isMultiAccountMode()) {
					if (folder != null) {
						listState.onFolderStateChanged(account, folder, false);
					}
					listState.updateEmptyState();
				}
				// The refresh view is hidden even when the failure belongs to another account.
				listState.hideRefreshView();
			}

			@Override
			public void listLocalMessagesAddMessages(Account account,
					final String folder, final List<Message> messages) {
				processMessages(account, folder, messages);
			}

			@Override
			public void listLocalMessagesUpdateMessage(Account account,
					String folder, Message message) {
				List<Message> temp = new ArrayList<Message>();
				temp.add(message);
				processMessages(account, folder, temp);

			}

			@Override
			public void listLocalMessagesRemoveMessage(Account account,
					String folder, Message message) {
				MessageSummary holder = findMessageItem(message);
				if (holder != null) {
					removeSessions(Collections.singletonList(holder));
				}

			}

			@Override
			public void listLocalMessagesFinished(final Account account,
					final String folder) {
				if ((account != null && account.equals(MailListFragment.this.account))
						|| isMultiAccountMode()) {
					if (folder != null) {
						listState.onFolderStateChanged(account, folder, false);
					}
					listState.updateEmptyState();

					// A null account maps to "", and the isEmpty check keeps a null or empty
					// folder from matching it.
					String accountFolder = account != null ? account.A() : "";
					if (!TextUtils.isEmpty(folder) && folder.equals(accountFolder)) {
						if (refreshTimer == null) {
							refreshTimer = new Timer();
						}

						// A Timer runs its tasks on its own background thread, not the UI thread.
						// The task fires once, 1000 ms after scheduling.
						TimerTask refreshTimerTask = new TimerTask() {
							@Override
							public void run() {
								final MessageAdapter adapter = MessageAdapter.this;
								adapter.insertPlaceholders();
								adapter.insertAds();
							}
						};

						refreshTimer.schedule(refreshTimerTask, 1000);
					}
					listState.hideRefreshView();
					// 首次加载本地邮件完成后自动刷新一次
					if (autoRefresh) {
						// && binds tighter than ||. A refresh runs when forced, in multi-account
						// mode, or when accountEmail is set, differs from both o() and N(), and
						// either i0() holds or it equals A().
						if (forceRefresh || isMultiAccountMode()
								|| accountEmail != null
								&& !accountEmail.equals(MailListFragment.this.account.o())
								&& !accountEmail.equals(MailListFragment.this.account.N())
								&& (MailListFragment.this.account.i0()
										|| accountEmail.equals(MailListFragment.this.account.A()))) {
							RefreshTask mLoadTask = new RefreshTask(
									getTaskManager());
							// Silent, so onPreExecute skips the pull-to-refresh animation.
							mLoadTask.setSilent(true);
							mLoadTask.executeOnExecutor(((Mail189App) K9.a)
									.getTwoThreadExecutor());
						}
						// Cleared whether or not a refresh ran, so only the first completed local
						// load can trigger it.
						autoRefresh = false;
					}
				}
			}

			@Override
			public void listLocalMessagesStarted(final Account account,
					final String folder) {
				// Unlike the finished callback, a start is handled only for this fragment's own
				// account, even in multi-account mode.
				if (account == null || !account.equals(MailListFragment.this.account)) return;
				if (folder != null) {
					listState.onFolderStateChanged(account, folder, true);
				}
				if (autoRefresh) {
					// The refresh view shows only while the first automatic refresh is still
					// pending.
					listState.showRefreshView();
				}
			}

			@Override
			public void folderStatusChanged(Account account, String folderName,
					int unreadMessageCount) {
				super.folderStatusChanged(account, folderName,
						unreadMessageCount);
			}

			@Override
			public void cn21HideRefreshView(Account account, String folderName) {
				// Only 189 accounts are handled. Other accounts keep their slots and list state as
				// they are.
				if (!AccountUtils.is189Account(account)) {
					return;
				}

				if (isCurrentFolder(account, folderName)) {
					if (isMultiAccountMode()) {
						for (int i = 0; i < accounts.length; i++) {
							Account act = accounts[i];
							if (act == null) {
								continue;
							}
							if (account.c().equals(act.c())) {
								accountVisible[i] = true;
								break;
							}
						}
					} else {
						accountVisible[0] = true;
					}
					listState.onFolderStateChanged(account, folderName, false);
					listState.onAccountStateChanged(account, false);
					listState.updateEmptyState();
				}
			}

		};

	}

	public void updateAdBanner(final boolean isAvailable) {
		if (activity == null || isDestroyed()) {
			return;
		}

		((K9Activity) activity).runIfActive(new Runnable() {
			@Override
			public void run() {
				boolean hasClose = AdActivityTask
						.isAdvertClosed("signIn");
				// The banner starts only in single-account mode, for a 189 account, when ads are
				// available, the "signIn" advert was not closed, and accountEmail equals A().
				// Otherwise the container is hidden.
				if (!isMultiAccountMode()
						&& AccountUtils.is189Account(account) && isAvailable
						&& !hasClose && accountEmail != null
						&& accountEmail.equals(account.A())) {
					adView.start();
				} else {
					adContainer.setVisibility(View.GONE);
				}
			}
		});
	}

	public class AutoScrollTask implements Runnable {

		public ViewPager pager;
		public boolean stopped = false;

		public AutoScrollTask(ViewPager aPager) {
			super();
			pager = aPager;
		}

		public void cancel() {
			stopped = true;
		}

		public void run() {

			if (isDestroyed() || stopped) {
				return;
			}

			if (pager == null || activityData == null
					|| activityData.isEmpty()) {
				return;
			}

			// Positions past 2 mean the banner is scrolled away. Returning without posting again
			// stops auto-scroll until the task is posted anew, as do stopped, destroyed and empty
			// data.
			if (listView.getFirstVisiblePosition() > 2) {
				// 广告不在列表顶部，不滚动广告
				return;
			}

			try {

				// Pages advance every 3000 ms and wrap to the first. With three pages the order is
				// 0, 1, 2, 0.
				int current = pager.getCurrentItem() + 1;
				if (current >= adPagerAdapter.getCount()) {
					current = 0;
				}
				pager.setCurrentItem(current);
				pager.postDelayed(this, 3000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private boolean autoRefresh = true;

	private class RefreshTask extends AutoCancelTask<Void, Void, String[]> {

		boolean silent = false;

		public RefreshTask(CancelRegistry cancelRegistry) {
			super(cancelRegistry);
		}

		public void setSilent(boolean s) {
			silent = s;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!silent) {
				listView.startRefresh();
			}
		}

		@Override
		protected String[] doInBackground(Void... params) {
			if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
				return null;
			}

			if (accountEmail != null) {
				syncAccount(account, accountEmail);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String[] sss) {

			super.onPostExecute(sss);

			listView.resetState();
		}
	}

	private ImageView attachmentIcon;
}
