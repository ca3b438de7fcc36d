package com.cyrovio.mailapp.fragment;
import android.graphics.Color;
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.MessageInfo;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.view.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * MessageListFragment displays a list of messages.
 */
public class MessageListFragment extends NavigationFunctionBaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * The attachment fields are static, so they are shared by every instance of this fragment.
	 */
	static String attachmentUri;

	private static long attachmentSize;

	private static String mFileName;

	static boolean hasAttachment = false;

	private int activityDisplayType;
	private ArrayList<ActivityInfo.ActivityData> activities;
	PullToRefreshListView listView;
	// search types: 1 all, 2 subject, 3 sender, 4 recipient, 5 extra tab
	int searchType;
	MessageAdapter messageAdapter;
	View historyPanel;
	View filterPanel;
	ArrayList<String> searchHistory;
	private TextView searchTypeSender;
	private TextView recipientTab;
	private TextView searchTypeSubject;
	private TextView extraTab;
	private TextView allTab;
	private com.cyrovio.mailapp.view.AttachmentDialog attachmentDialog;
	private com.cyrovio.mailapp.view.AttachmentAlertDialog alertDialog;
	private ImageView attachmentIcon;
	private AdPagerAdapter adPagerAdapter;
	private ArrayList<ActivityInfo.ActivityData> billActivities;
	private LayoutInflater mInflater;
	ListUiCallbacks listOperator = new ListUiCallbacks();
	int selectedCount = 0;
	boolean historyVisible = false;
	boolean filterVisible = false;
	private int adClickCount = 0;
	private MessageListFragment.AutoScrollRunnable bannerScroller = null;

	static class AdItem extends MessageItem {
		protected String adTitle = "";
		protected String adSubtitle = "";
		protected String adImageUrl = "";
		protected String adLinkUrl = "";
	}

	public static class MessageInfoDateComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareByDate((MessageInfo) o1, (MessageInfo) o2);
		}

		// newest first
		public int compareByDate(MessageInfo first, MessageInfo second) {
			return second.date.compareTo(first.date);
		}
	}

	public static class MessageItemComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareItems((MessageItem) o1, (MessageItem) o2);
		}

		// ad items first, then promo items other than message stream ads, then newest messages first
		public int compareItems(MessageItem first, MessageItem second) {
			if (first instanceof AdItem) {
				return -1;
			}
			if (second instanceof AdItem) {
				return 1;
			}
			if (first instanceof AdItem2 && !"messageStreamAds".equals(((AdItem2) first).placeName)) {
				return -1;
			}
			if (second instanceof AdItem2 && !"messageStreamAds".equals(((AdItem2) second).placeName)) {
				return 1;
			}
			// Message stream ads reach this point and are placed by date among ordinary messages.
			return second.getDate().compareTo(first.getDate());
		}
	}

	/**
	 * Returns the search to type 1 with the all tab highlighted and closes both panels.
	 */
	private void resetTabs() {
		searchType = 1;
		int color = mActivity.getResources().getColor(
				R.color.blue_coin_color);
		int defaultColor = mActivity.getResources().getColor(
				R.color.normal_state_white);
		styleTab(searchTypeSender, R.drawable.angle_bg_white,
				color);

		styleTab(recipientTab, R.drawable.angle_bg_white,
				color);

		styleTab(searchTypeSubject, R.drawable.angle_bg_white,
				color);

		styleTab(extraTab, R.drawable.angle_bg_white,
				color);

		styleTab(allTab, R.drawable.corners_bg_blue_by_right_radius, defaultColor);

		historyPanel.setVisibility(View.GONE);
		historyVisible = false;

		filterPanel.setVisibility(View.GONE);
		filterVisible = false;
	}

	private void styleTab(TextView tabView, int resId, int color) {
		tabView.setBackgroundResource(resId);
		tabView.setTextColor(color);
	}

	/**
	 * Re-resolves the stored URI, using an empty string when none is stored, before rebuilding the
	 * dialog. If no file name results, it stops after dismissing, and the alert dialog is left
	 * untouched.
	 */
	private void resetAttachment() {
		loadAttachment(Uri
				.parse(attachmentUri != null ? attachmentUri : ""));
		if (attachmentDialog != null && attachmentDialog.isShowing()) {
			attachmentDialog.dismiss();
		}
		if (mFileName == null) {
			return;
		}
		// Dropping the cached dialog makes showAttachmentDialog build one with the refreshed name
		// and size; otherwise the old instance would be reused.
		attachmentDialog = null;
		showAttachmentDialog();

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = null;
	}

	public void showAttachmentDialog() {
		if (attachmentDialog == null) {
			attachmentDialog = new com.cyrovio.mailapp.view.AttachmentDialog(mActivity,
					mFileName, attachmentSize,
					R.style.bottom_translucence_dialog);
			attachmentDialog.setCallback(new AttachmentDialogCallback(this));
			attachmentDialog.setOnDismissListener(new AttachmentDialogDismissListener(this));
		}
		attachmentDialog.show();
	}

	public void showAlertDialog() {
		if (alertDialog == null) {
			alertDialog = new com.cyrovio.mailapp.view.AttachmentAlertDialog(mActivity,
					mFileName, R.style.CN21AlertDialog);
			alertDialog.setCallback(new AttachmentAlertCallback(this));
		}
		alertDialog.show();
	}

	/**
	 * Resets all four attachment fields together and leaves select mode.
	 */
	final void clearAttachment() {
		MessageListFragment.attachmentUri = null;
		MessageListFragment.mFileName = null;
		MessageListFragment.attachmentSize = 0;
		hasAttachment = false;
		exitSelectMode();
	}

	/**
	 * Tries getFilePath first, then getLocalFilePath. An empty path or an exception clears the
	 * name and size. If the path is non-empty but the file does not exist, the previous name, size
	 * and URI are kept.
	 */
	private void loadAttachment(Uri uri) {
		String filePath = null;
		try {
			filePath = com.cn21.android.utils.UriUtils.getFilePath(mActivity, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (TextUtils.isEmpty(filePath)) {
				filePath = com.cn21.android.utils.UriUtils.getLocalFilePath(mActivity, uri);
			}

			if (TextUtils.isEmpty(filePath)) {
				mFileName = null;
				attachmentSize = 0;
				return;
			}

			File file = new File(filePath);
			if (file.exists()) {
				mFileName = file.getName();
				attachmentSize = file.length();
				// The stored URI is rewritten in file form, pointing at the resolved file.
				attachmentUri = Uri.fromFile(file).toString();
			}

			com.cn21.android.utils.FileIconUtils.setFileIcon(attachmentIcon, mFileName);

		} catch (Exception e) {
			e.printStackTrace();

			mFileName = null;
			attachmentSize = 0;
		}
	}

	@Override
	protected boolean shouldRegisterOnResume() {
		return true;
	}

	private class SearchTabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int color;
			if (v == allTab) {
				// Tapping the active tab does nothing and does not reload.
				if (searchType == 1) {
					return;
				}

				resetTabColors();

				color = mActivity.getResources().getColor(
						R.color.normal_state_white);
				searchType = 1;
				styleTab(allTab, R.drawable.corners_bg_blue_by_right_radius, color);

			} else if (v == searchTypeSender) {
				if (searchType == 3) {
					return;
				}

				com.cyrovio.mailapp.analytics.AnalyticsLogger.onEvent(mActivity, "SenderSearch");

				resetTabColors();

				color = mActivity.getResources().getColor(
						R.color.normal_state_white);
				searchType = 3;
				styleTab(searchTypeSender,
						R.drawable.corners_bg_blue_by_left_radius, color);
			} else if (v == recipientTab) {
				if (searchType == 4) {
					return;
				}

				com.cyrovio.mailapp.analytics.AnalyticsLogger.onEvent(mActivity, "RecipientSearch");

				resetTabColors();

				color = mActivity.getResources().getColor(
						R.color.normal_state_white);
				searchType = 4;
				styleTab(recipientTab, R.drawable.angle_bg_blue, color);

			} else if (v == searchTypeSubject) {
				if (searchType == 2) {
					return;
				}

				com.cyrovio.mailapp.analytics.AnalyticsLogger.onEvent(mActivity, "SubjectSearch");

				resetTabColors();

				color = mActivity.getResources().getColor(
						R.color.normal_state_white);
				searchType = 2;
				styleTab(searchTypeSubject, R.drawable.angle_bg_blue, color);


			} else if (v == extraTab) {
				if (searchType == 5) {
					return;
				}

				com.cyrovio.mailapp.analytics.AnalyticsLogger.onEvent(mActivity, "SubjectSearch");
				selectTabFour();

			}
			// Every tab change reruns the load tasks with the new searchType.
			scheduleLoadTasks();
		}
	}

	class SearchHistoryHolder {
		private TextView keywordText;
		private View deleteButton;
	}

	class SearchHistoryAdapter extends BaseAdapter {

		private SearchHistoryAdapter() {
		}

		public int getCount() {
			if (searchHistory == null) {
				return 0;
			} else {
				// At most 5 history entries are shown; 8 stored keywords give 5 rows.
				return searchHistory.size() > 5 ? 5 : searchHistory.size();
			}
		}

		public Object getItem(int position) {
			synchronized (searchHistory) {
				try {
					// Positions past the end yield null, which getView sets as the row text.
					if (position < searchHistory.size()) {
						return searchHistory.get(position);
					} else {
						return null;
					}
				} catch (Exception e) {
					Log.e("k9", "getItem(" + position + "), but folder.messages.size() = "
					      + searchHistory.size(), e);
					return null;
				}
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.message_search_history_list_item,
				                                parent, false);
			}

			String keyword = (String) getItem(position);
			SearchHistoryHolder holder = (SearchHistoryHolder) convertView.getTag();
			if (holder == null) {
				holder = new SearchHistoryHolder();
				holder.keywordText = (TextView) convertView.findViewById(R.id.search_history_tv);
				holder.deleteButton = convertView.findViewById(R.id.search_history_delete);
				convertView.setTag(holder);
			}

			holder.keywordText.setText(keyword);
			holder.deleteButton.setOnClickListener(new SearchHistoryDeleteListener(this, keyword));
			return convertView;
		}

		public long getItemId(int position) {
			return 0;
		}
	}

	public class AutoScrollRunnable implements Runnable {

		public boolean stopped = false;
		public ViewPager mPager;

		public AutoScrollRunnable(ViewPager pager) {
			mPager = pager;
		}

		public void stopTimer() {
			stopped = true;
		}

		@Override
		public void run() {
			if (isDestroyed() || stopped || mPager == null || activities == null || activities.isEmpty()) {
				return;
			}

			// Returning without posting again ends the loop. Once the list is scrolled past
			// position 2, the banner stops rotating until a new runnable is posted.
			if (listView.getFirstVisiblePosition() > 2) {
				return;
			}
			try {
				int currentItem = mPager.getCurrentItem();
				currentItem++;

				// Wraps to the first page; with 3 pages, page 2 advances to 3 and becomes 0. The
				// count comes from the pager adapter's own list, not from activities.
				if (currentItem >= adPagerAdapter.getCount()) {
					currentItem = 0;
				}
				mPager.setCurrentItem(currentItem);
				// Reschedules itself every 3000 ms. Any early return or exception above stops the
				// rotation.
				mPager.postDelayed(this, 3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class AdPagerAdapter extends PagerAdapter {

		/**
		 * The adapter copies the data into its own list, so later removals from the fragment's
		 * activities do not change the pages shown.
		 */
		private ArrayList<ActivityInfo.ActivityData> activities = new ArrayList<ActivityInfo.ActivityData>();

		public AdPagerAdapter(ArrayList<ActivityInfo.ActivityData> data) {
			activities.addAll(data);
		}

		@Override
		public int getCount() {
			return activities != null ? activities.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page is inflated without a parent and added by hand. isViewFromObject relies on
			// the returned object being this same view.
			View view = mInflater.inflate(R.layout.message_list_fragment_advert_viewpager_item, null, false);

			ImageView bgImg = (ImageView) view.findViewById(R.id.advert_viewpager_listitem_bg_img);
			ImageView headPortrait = (ImageView) view.findViewById(R.id.advert_viewpager_headPortrait);
			TextView title = (TextView) view.findViewById(R.id.advert_viewpager_title);
			TextView content = (TextView) view.findViewById(R.id.advert_viewpager_content);
			ImageButton close = (ImageButton) view.findViewById(R.id.advert_viewpager_close);

			ActivityInfo.ActivityData data = activities.get(position);
			title.setText(data.name);
			content.setText(data.content);
			Glide.with(mActivity)
			.load(data.logoUrl)
			.cK(R.drawable.icon_marketing)
			.into(headPortrait);
			Glide.with(mActivity)
			.load(data.bgUrl).into(bgImg);
			view.setOnClickListener(new AdPageClickListener(this, data));

			close.setOnClickListener(new AdPageCloseListener(this));

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	static class FooterViewHolder {
		public ProgressBar progressBar;
		public TextView statusText;
	}

	class CheckHolder implements CompoundButton.OnCheckedChangeListener {
		private ViewPager adPager;
		public TextView subjectText;
		public TextView senderText;
		public TextView countText;
		public TextView previewText;
		public TextView timeText;
		public TextView dateText;
		public View avatarView;
		public ImageView avatarImage;
		public ImageView attachmentMark;

		public ImageView starImage;
		public ImageView flagImage;
		public View selectView;
		public CheckBox selectCheck;
		public CheckBox starCheck;
		public TextView folderText;
		public TextView sizeText;
		public ImageView priorityImage;
		public TextView recipientText;

		public View actionView;
		public ImageView actionIcon;
		public TextView actionText;
		public View swipeBackView;
		public LinearLayout contentLayout;
		public View rootView;
		public View labelView;
		public TextView labelText;

		public ImageView moreImage;
		public ImageButton moreButton;

		public int position = -1;

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// -1 is the unbound position; checkbox changes before a position is assigned are
			// ignored.
			if (position == -1) {
				return;
			}

			MessageItem item = (MessageItem) messageAdapter.getItem(position);
			// Only a real change is counted, so when setChecked below fires this listener again,
			// the item is already updated and the call returns here without counting twice.
			boolean selectionChanged = item.isSelected() != isChecked;
			if (!selectionChanged) {
				return;
			}

			if (isChecked) {
				selectedCount++;
			} else {
				// selectedCount never drops below zero.
				if (selectedCount > 0) {
					selectedCount--;
				}
			}

			item.setSelectedIfChanged(isChecked);
			buttonView.setChecked(isChecked);
			if (isChecked) {
				rootView.setBackgroundResource(R.drawable.folder_list_selected);
			} else {
				// Fully transparent white clears the selection background.
				rootView.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
			// registerCallbackThree runs only while something is selected, registerCallbackOne on
			// every change.
			if (selectedCount > 0) {
				registerCallbackThree();
			}
			registerCallbackOne();
		}
	}

	class MessageAdapter extends BaseAdapter {

		final List<MessageInfo> allMails = Collections
				.synchronizedList(new ArrayList<MessageInfo>());

		ArrayList<MessageItem> items = new ArrayList<MessageItem>();

		private ArrayList<MessageInfo> mailList = new ArrayList<MessageInfo>();

		// 1 = plain list, 2 = grouped items
		private int listMode = 1;

		final com.cyrovio.mailapp.controller.MailListener mailListener = new MessageAdapterMailListener(this);

		@Override
		public boolean isEmpty() {
			synchronized (allMails) {
				return allMails.isEmpty();
			}
		}

		public void setNormalMode() {
			if (isGroupedMode()) {
				// Switching modes clears items and allMails, so no item of the other kind is left
				// for the cast in submitItems.
				synchronized (this) {
					clearItems();
					listMode = 1;
				}
			}
		}

		public void setGroupedMode() {
			if (!isGroupedMode()) {
				synchronized (this) {
					clearItems();
					listMode = 2;
				}
			}
		}

		public boolean isGroupedMode() {
			synchronized (this) {
				return 2 == listMode;
			}
		}

		public void collectAllItems(List<MessageItem> list) {
			synchronized (items) {
				list.addAll(items);
			}
		}

		public void collectSelectedItems(List<MessageItem> list) {
			synchronized (items) {
				for (MessageItem item : items) {
					if (item.isSelected()) {
						list.add(item);
					}
				}
			}
		}

		public void collectByUid(List<MessageItem> list, String uid) {
			synchronized (items) {
				for (MessageItem item : items) {
					// Only the first item with a matching uid is collected.
					if (item.getUid().equals(uid)) {
						list.add(item);
						break;
					}
				}
			}
		}

		public int countUnreadInList() {
			synchronized (mailList) {
				int unread = 0;
				for (MessageInfo m : mailList) {
					synchronized (m) {
						if (!m.read) {
							unread++;
						}
					}
				}
				return unread;
			}
		}

		public int countUnread() {
			synchronized (allMails) {
				int unread = 0;
				for (MessageInfo m : allMails) {
					synchronized (m) {
						if (!m.read) {
							unread++;
						}
					}
				}
				return unread;
			}
		}

		public int selectAll(boolean selected) {
			synchronized (items) {
				int changed = 0;
				for (MessageItem item : items) {
					// Ad items and marked items are never selected or counted. The return value is
					// the number of items whose state actually changed.
					if (!(item instanceof AdItem || item instanceof AdItem2)) {
						if (item.isMarked()) {
							continue;
						}
						changed += item.setSelectedIfChanged(selected) ? 1 : 0;
					}
				}
				return changed;
			}
		}

		public int countSelected() {
			synchronized (items) {
				int selected = 0;
				for (MessageItem item : items) {
					if (!(item instanceof AdItem || item instanceof AdItem2)) {
						if (item.isMarked()) {
							continue;
						}
						selected += item.isSelected() ? 1 : 0;
					}
				}
				return selected;
			}
		}

		/**
		 * The two locks are taken one after the other, never nested.
		 */
		public void clearItems() {
			synchronized (items) {
				items.clear();
			}
			synchronized (allMails) {
				allMails.clear();
			}
		}

		public void markAllRead() {
			synchronized (allMails) {
				for (MessageInfo m : allMails) {
					synchronized (m) {
						m.markedRead = true;
					}
				}
			}
		}

		/**
		 * In grouped mode every item must be a FolderGroupItem. A group of one contributes its raw
		 * message, and a larger group contributes all of its messages.
		 */
		public void submitItems(List<MessageItem> toRemove) {
			if (!toRemove.isEmpty()) {
				ArrayList<MessageInfo> toRemoveInfo = new ArrayList<MessageInfo>(toRemove.size());
				for (MessageItem item : toRemove) {
					if (isGroupedMode()) {
						FolderGroupItem foldItem = (FolderGroupItem) item;
						if (foldItem.getCount() == 1) {
							toRemoveInfo.add(item.getRawMessage());
						} else {
							foldItem.addMessagesTo(toRemoveInfo);
						}
					} else {
						toRemoveInfo.add(item.getRawMessage());
					}
				}
				removeMessages(toRemoveInfo);
			}
		}

		public void insertPromoItems() {
			List<MessageItem> list = new ArrayList<MessageItem>();
			synchronized (items) {
				// No promo is inserted into an empty list.
				if (items.size() == 0) {
					return;
				}

				// Bill promos take precedence; the activity promo is considered only when there
				// are no bill activities. At most one placeholder per place name is added, found
				// by scanning the current items.
				if (billActivities != null && billActivities.size() > 0) {
					boolean has = false;
					for (MessageItem item : items) {
						if (item instanceof AdItem2) {
							AdItem2 ad = (AdItem2) item;
							if ("billList".equals(ad.placeName)) {
								has = true;
								break;
							}
						}
					}

					if (!has) {
						// The placeholder message carries a uid from the current time and the
						// current date, so it has an identity and a date for sorting.
						MessageInfo placindMsg = new MessageInfo();
						placindMsg.uid = "" + System.currentTimeMillis();
						placindMsg.date = new Date();
						AdItem2 billAd = new AdItem2(placindMsg, billActivities.get(0));
						billAd.setPlaceName("billList");
						billAd.setDisplayType(1);
						list.add(billAd);
					}

				} else if (activities != null && activities.size() > 0) {

					synchronized (items) {
						boolean has = false;
						for (MessageItem item : items) {
							if (item instanceof AdItem2) {
								AdItem2 ad = (AdItem2) item;
								if ("activityList".equals(ad.placeName)) {
									has = true;
									break;
								}
							}
						}
						// Wraps the rotating index back to 0 whenever it reaches the list size. If
						// the list shrinks from 3 to 2 while the index is 2, it becomes 0, so
						// get() stays in range.
						if (adClickCount >= activities.size()) {
							adClickCount = 0;
						}

						if (!has) {
							MessageInfo placindMsg = new MessageInfo();
							placindMsg.uid = "" + System.currentTimeMillis();
							placindMsg.date = new Date();
							AdItem2 activityAd = new AdItem2(placindMsg, activities.get(adClickCount));
							activityAd.setPlaceName("activityList");
							activityAd.setDisplayType(activityDisplayType);
							list.add(activityAd);
						}
					}
				}
			}

			// Items are handed to listOperator only after the items lock is released.
			if (list.size() > 0) {
				listOperator.notifyMessagesUpdated(list);
			}
		}

		public void releaseActivities() {
			MessageItem item = null;
			for (MessageItem messageItem : items) {
				if (messageItem instanceof AdItem2) {
					AdItem2 ad = (AdItem2) messageItem;
					if ("activityList".equals(ad.placeName)) {
						item = messageItem;
						break;
					}
				}
			}

			if (item != null) {
				listOperator.notifyMessageUpdated(item);
			}

			// Every remaining activity is reported before the list is dropped. Afterwards
			// activities is null, so the banner runnable returns early and insertPromoItems skips
			// activities.
			for (ActivityInfo.ActivityData act : activities) {
				com.cn21.android.sharabletask.TaskReporter.report("MarketingActivity", act.id,
						com.cn21.android.utils.AccountUtils.getAccountName(mAccount), mAccount.getAccountToken());
			}

			if (bannerScroller != null) {
				bannerScroller.stopTimer();
				bannerScroller = null;
			}

			activities.clear();

			activities = null;
		}

		public void handlePromoClick(AdItem2 ad, boolean needInsert) {
			listOperator.notifyMessageUpdated(ad);

			if ("billList".equals(ad.placeName)) {
				Mail189App.billShownTime = System.currentTimeMillis();
				com.fsck.k9.Preferences.getPreferences(mActivity).getPreferences().edit()
						.putLong("showBillTime", Mail189App.billShownTime).commit();
				// Once billActivities is null, insertPromoItems below falls through to the
				// activity promo.
				billActivities.clear();
				billActivities = null;
			} else if (needInsert) {
				ActivityInfo.ActivityData activityData = ad.getActivityData();
				for (ActivityInfo.ActivityData act : activities) {
					if (activityData.id == act.id) {
						com.cn21.android.sharabletask.TaskReporter.report("MarketingActivity", act.id,
								com.cn21.android.utils.AccountUtils.getAccountName(mAccount), mAccount.getAccountToken());
						// Stop right after remove, because the for-each iterator would throw if it
						// continued over the modified list.
						activities.remove(act);
						break;
					}
				}
			}
			// Refills the promo slot from whichever source remains.
			insertPromoItems();
		}
	}
}
