package com.cyrovio.mailapp.fragment;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.e_2;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MessageInfo;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Address;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MessageListFragment extends NavigationFunctionBaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/** 当前的邮件列表数据模式 */
	int listMode = 0;
	/** 当前列表的操作回调对象 */
	ListUiCallbacks listOperator = new ListUiCallbacks();

	private LayoutInflater mInflater;

	int selectedCount = 0;
	/**
	 * While true, every item added by addMessages is marked selected and counted in selectedCount.
	 */
	private boolean actionPending = false;


	int searchType;
	String searchKeyword;
	public boolean selectionMode;

	/** 广告数据 */
	private ArrayList<ActivityInfo.ActivityData> activities;

	/** 滚动广告 */
	private AutoScrollRunnable bannerScroller = null;

	/** 通栏广告 */
	private ArrayList<ActivityInfo.ActivityData> activityList;

	private AdPagerAdapter adPagerAdapter;

	static class AdItem extends MessageItem {
		protected String adTitle = "";
		protected String adSubtitle = "";
		protected String adImageUrl = "";
		protected String adLinkUrl = "";
	}

	// 账户邮件对象
	static class AccountMessageItem extends MessageItem {
		// 邮件所属账号
		private String accountUuid;

		public AccountMessageItem(String accountUuid,
				MessageInfo mailMessage) {
			this.mailMessage = mailMessage;
			this.accountUuid = accountUuid;
		}

		public String getAccountUuid() {
			return accountUuid;
		}
	}

	/** 检测新邮件业务数据的Runnable */
	private class BusinessLoadRunnable implements Runnable {
		public boolean isCancel = false;

		/** 设置取消标识 */
		public void cancel() {
			isCancel = true;
		}

		@Override
		public void run() {
			// The cancel flag is only checked before work starts, so a cancel after this point
			// does not stop the task launched below.
			if (isCancel) {
				return;
			}

			// try to clear the old finished task
			if (businessTask != null) {
				businessTask.cancel();
				businessTask = null;
			}

			businessTask = new BusinessLoadTask();
			businessTask.executeOnExecutor(((Mail189App) K9.app)
					.getExecutor());

			loadBusinessList();
		}
	}

	// 邮件列表adapter
	class MessageAdapter extends BaseAdapter {
		/**
		 * Synchronized list, also passed to every new FolderGroupItem. Compound operations still
		 * lock it explicitly.
		 */
		final List<MessageInfo> allMails = Collections
				.synchronizedList(new ArrayList<MessageInfo>());

		/**
		 * Guarded by synchronizing on the list itself. The methods below read it under that lock
		 * and notify listOperator outside it.
		 */
		ArrayList<MessageItem> items = new ArrayList<MessageItem>();
		/** 存放所有此类型邮件的集合 */
		private ArrayList<MessageInfo> mailList = new ArrayList<MessageInfo>();

		/** 添加广告 */
		public void addAdItems() {
			// With no banner data, nothing is added.
			if (activityList == null || activityList.size() == 0) {
				return;
			}
			List<MessageItem> toAdd = new ArrayList<MessageItem>();

			synchronized (items) {
				ActivityInfo.ActivityData data = activityList.get(0);
				boolean exist = false;
				for (MessageItem itm : items) {
					if (itm instanceof AdItem2) {
						if (((AdItem2) itm).getId() == data.id) {
							exist = true;
							break;
						}
					}
				}
				// A banner is only placed when the list already holds more than sortId entries. A
				// banner whose id is already in the list is never added twice.
				if (!exist && items.size() > data.sortId) {
					MessageInfo msg = new MessageInfo();
					msg.uid = "" + System.currentTimeMillis();
					msg.date = items.get(data.sortId)
							.getDate();
					long time = items.get(data.sortId).getDate()
							.getTime();
					// The banner takes a date one millisecond before the message at sortId, so the
					// newest-first sort puts it right after that message. For example, a message
					// dated 1000 ms gives the banner 999 ms.
					msg.date = new Date(time - 1);
					AdItem2 adi = new AdItem2(msg, data);
					adi.setPlaceName("messageStreamAds");
					adi.setPosition(1);
					toAdd.add(adi);
				}

				// 假如有2个通栏广告
				if (activityList.size() > 1) {
					ActivityInfo.ActivityData aData = activityList.get(1);
					exist = false;
					for (MessageItem itm : items) {
						if (itm instanceof AdItem2) {
							if (((AdItem2) itm).getId() == aData.id) {
								exist = true;
								break;
							}
						}
					}
					// The second banner's index is one past its sortId. The index refers to items
					// as they stand, before the first banner in toAdd has been merged in.
					int sId = aData.sortId + 1;
					if (!exist && items.size() > sId) {
						MessageInfo msg = new MessageInfo();
						msg.uid = "" + System.currentTimeMillis();
						msg.date = items.get(sId).getDate();
						long time = items.get(sId).getDate().getTime();
						msg.date = new Date(time - 1);
						AdItem2 adi = new AdItem2(msg, aData);
						adi.setPlaceName("messageStreamAds");
						adi.setPosition(1);
						toAdd.add(adi);
					}
				}
			}

			// listOperator is only notified when at least one banner was created.
			if (toAdd.size() > 0) {
				listOperator.notifyMessagesUpdated(toAdd);
			}
		}

		/** 删除单个通栏广告 */
		public void removeAdItem(AdItem2 item) {
			listOperator.notifyMessageUpdated(item);
			ActivityInfo.ActivityData aData = item.getActivityData();

			for (ActivityInfo.ActivityData d : activityList) {
				if (aData.id == d.id) {
					com.cn21.android.sharabletask.EventRecorder.record(
							"MarketingActivity", d.id, false, "");
					activityList.remove(d);
					// Stop right after the removal, because continuing the for-each over the
					// modified list would throw ConcurrentModificationException. Only the first
					// entry with a matching id is removed.
					break;
				}
			}
		}

		/** 删除所有的通栏广告 */
		public void removeAdItems() {
			// Banners are collected under the lock, but the removal itself goes through
			// listOperator.
			List<MessageItem> items2 = new ArrayList<MessageItem>();

			synchronized (items) {
				Iterator<MessageItem> iterator = items.iterator();
				while (iterator.hasNext()) {
					MessageItem item = iterator.next();
					if (item instanceof AdItem2) {
						items2.add(item);
					}
				}
			}

			listOperator.notifyMessagesRemoved(items2);
		}

		public void removeMoreItems() {
			List<MessageItem> items2 = new ArrayList<MessageItem>();

			synchronized (items) {
				Iterator<MessageItem> iterator = items.iterator();
				while (iterator.hasNext()) {
					MessageItem item = iterator.next();
					// Only AdItem entries are collected here, never the AdItem2 banners.
					if (item instanceof AdItem) {
						items2.add(item);
					}
				}
			}

			listOperator.notifyMessagesRemoved(items2);
		}

		/** 收集当前列表中可供选择的邮件 */
		public void collectSelectableMessages() {
			List<MessageItem> items2 = new ArrayList<MessageItem>();
			synchronized (items) {
				if (items.size() > 0) {
					for (MessageItem item : items) {
						if (item instanceof AdItem
								|| item instanceof AdItem2) {
							// 过滤广告项
							continue;
						}
						// Only read, unmarked mail rows are offered for selection, and banners are
						// skipped.
						if (item.isMarked() || !item.isRead()) {
							continue;
						}
						items2.add(item);
					}
				}
			}

			((K9Activity) mActivity).runForFragment(MessageListFragment.this,
					new SelectMessagesCallback(MessageAdapter.this,
							items2));
		}

		public void collectEditableMessages() {
			List<MessageItem> items2 = new ArrayList<MessageItem>();
			synchronized (items) {
				if (items.size() > 0) {
					for (MessageItem item : items) {

						if (item instanceof AdItem
								|| item instanceof AdItem2) {
							continue;
						}
						// Marked and starred mail rows are left out of editing, as are banners.
						if (item.isMarked() || item.isStarred()) {
							continue;
						}
						items2.add(item);
					}
				}
			}

			((K9Activity) mActivity).runForFragment(MessageListFragment.this,
					new SelectEditableMessagesCallback(
							MessageAdapter.this, items2));
		}

		/**
		 * 添加多个邮件业务对象
		 */
		public void addMessages(Account account,
				List<MessageInfo> infos) {
			// A null account makes this a no-op. infos must not be null, because its size is read
			// right away.
			if (account == null) {
				return;
			}
			Log.d("merged_test", account.getEmail() + "  addMessages infos size : " +infos.size() + " isInMergeMode() : " + isGroupedMode()
					+ " thread id : " + Thread.currentThread().getId());

			synchronized (allMails) {
				allMails.addAll(infos);
			}

			ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
			if (isGroupedMode()) {
				// In grouped mode, new infos are merged into a copy of the current items and the
				// whole set is passed on. In flat mode, only the new items are passed, through
				// notifyMessagesUpdated.
				messageItems.addAll(items);
			}

			for (MessageInfo info : infos) {
				if (isGroupedMode()) {
					boolean insertResult = false;

					// messageItems also holds groups created earlier in this same call, so two
					// infos of one conversation in a single batch end up in one group.
					for (MessageItem item : messageItems) {
						if (item instanceof AdItem
								|| item instanceof AdItem2) {
							continue;
						}

						if (item.isMarked()) {
							continue;
						}

						if (isSameMessage(item, info)) {
							// Only an info newer than the group's current date is added to the
							// group, and only then is it selected. An older info just raises the
							// group's count.
							if (item.getDate().before(info.date)) {
								FolderGroupItem gItem = (FolderGroupItem) item;
								gItem.addMessage(info, 1);

								// 当前处于邮件标记的Action状态中，标记所有待添加的邮件为选中
								if (actionPending) {
									item.setSelectedIfChanged(true);
									selectedCount++;
								}
							} else {
								FolderGroupItem gItem = (FolderGroupItem) item;
								gItem.increaseCount(1);
							}
							insertResult = true;

							break;
						}
					}

					if (!insertResult) {

						// No existing group matched, so the info starts a new group, which is
						// selected too while an action is pending.
						FolderGroupItem gItem = new FolderGroupItem(allMails);
						gItem.addMessage(info, 1);

						// 当前处于邮件标记的Action状态中，标记所有待添加的邮件为选中
						if (actionPending) {
							gItem.setSelectedIfChanged(true);
							selectedCount++;
						}

						messageItems.add(gItem);
					}
				} else {

					AccountMessageItem item = new AccountMessageItem(
							account.getUuid(), info);
					messageItems.add(item);
					// 当前处于消息选择的Action状态中
					if (actionPending) {
						item.setSelectedIfChanged(true);
						selectedCount++;
					}
				}
			}

			// 分组模式下，单独做处理
			if (isGroupedMode()) {
				listOperator.notifyMessagesAdded(messageItems);
			} else {
				listOperator.notifyMessagesUpdated(messageItems);
			}
		}

		/**
		 * 删除多个邮件对象
		 */
		public void removeMessages(List<MessageInfo> infos) {
			ArrayList<MessageItem> rItems = new ArrayList<MessageItem>();
			for (MessageInfo info : infos) {
				synchronized (items) {
					Iterator<MessageItem> iterator = items
							.iterator();
					while (iterator.hasNext()) {
						MessageItem item = iterator.next();
						if (item instanceof AdItem
								|| item instanceof AdItem2) {
							continue;
						}

						Log.d("merged_test", "removeInfos isMessageCompareMerged");
						if (isGroupedMode()) {
							// A group of the same conversation whose raw message is a different
							// mail only has its count lowered, and the search goes on. Only the
							// item holding this exact info is removed.
							if (isSameMessage(item, info)) {
								if (item.getRawMessage() != info) {
									if (item instanceof FolderGroupItem) {
										((FolderGroupItem) item).decreaseCount();
									}
									continue;
								}

								rItems.add(item);
							} else {
								if (item.getRawMessage() != info) {
									continue;
								}
								// The selected count is lowered only for a selected info and never
								// goes below zero.
								if (info.selected
										&& selectedCount > 0) {
									selectedCount--;
								}
								rItems.add(item);
							}

							break;
						} else {
							if (item.getRawMessage() == info) {
								if (info.selected
										&& selectedCount > 0) {
									selectedCount--;
								}
								rItems.add(item);

								break;
							}
						}
					}
				}
			}

			synchronized (allMails) {
				allMails.removeAll(infos);
			}

			// Items are dropped from the adapter later, on the UI thread. allMails is updated at
			// once, above.
			mActivity.runOnUiThread(new RemoveMessagesRunnable(MessageAdapter.this,
					rItems));
		}

		// current items count
		@Override
		public int getCount() {
			synchronized (items) {
				return items.size();
			}
		}

		/** 获取当前非广告的邮件项数 */
		public int countMessages() {
			int count = 0;
			synchronized (items) {
				// 计算当前的邮件数量，不要包含广告和选择标记
				Iterator<MessageItem> iterator = items
						.iterator();
				while (iterator.hasNext()) {
					MessageItem item = iterator.next();
					if (item instanceof AdItem
							|| item instanceof AdItem2) {
						continue;
					}

					if (item.isMarked()) {
						continue;
					}

					count++;
				}
			}

			return count;
		}

		public int getLoadedInfoCount() {
			int count = 0;

			synchronized (allMails) {
				count = allMails.size();

				if (count <= 0) {
					count = 0;
				}
			}

			return count;
		}

		/**
		 * 统计当前邮件列表中指定的账号邮件总数
		 * 
		 * @param uuid
		 *            The account uuid to count
		 */
		public int countAccountMessages(String uuid) {
			int count = 0;
			if (uuid == null) {
				return 0;
			}

			synchronized (items) {
				if (items.isEmpty()) {
					return 0;
				}

				Iterator<MessageItem> iterator = items
						.iterator();
				while (iterator.hasNext()) {
					MessageItem item = iterator.next();
					// Counting stops at the first FolderGroupItem, so no item after it is counted.
					if (item instanceof FolderGroupItem) {
						// Not need to continue all items
						break;
					} else if (item instanceof AccountMessageItem) {
						String _uuid = ((AccountMessageItem) item)
								.getAccountUuid();

						if (uuid.equals(_uuid)) {
							count++;
						}
					}
				}
			}

			return count;
		}

		@Override
		public long getItemId(int position) {
			try {
				MessageItem item = (MessageItem) getItem(position);
				if (item != null) {
					// Any failure, such as a null raw message, falls through to -1, as does an
					// empty position.
					return item.getRawMessage().mId;
				}
			} catch (Exception e) {
				Log.i("k9", "getItemId(" + position + ") ", e);
			}
			return -1;
		}

		@Override
		public Object getItem(int position) {
			synchronized (items) {
				try {
					// A position past the end yields null rather than an exception. A negative one
					// throws, is caught below, and also yields null.
					if (position >= items.size()) {
						return null;
					}
					return items.get(position);

				} catch (Exception e) {
					Log.e("k9", "getItem(" + position
							+ "), but folder.messages.size() = " + items.size(), e);
					return null;
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageItem item = (MessageItem) getItem(position);

			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(
						R.layout.message_list_fragment_item, parent, false);
			}

			// Rows are recycled between banner, summary, search and mail layouts. Each branch
			// below must set every visibility it relies on, or a row inherits state from its
			// previous use.
			CheckHolder holder = (CheckHolder) view.getTag();

			if (holder == null) {
				holder = new CheckHolder();
				holder.rootView = view.findViewById(R.id.mailListItem);
				holder.swipeBackView = view
						.findViewById(R.id.mail_read_flag);
				holder.contentLayout = (LinearLayout) view
						.findViewById(R.id.social_mail_flag);
				holder.senderText = (TextView) view
						.findViewById(R.id.subject);
				holder.dateText = (TextView) view.findViewById(R.id.from);
				holder.previewText = (TextView) view
						.findViewById(R.id.date);
				holder.subjectText = (TextView) view
						.findViewById(R.id.preview);
				holder.starCheck = (CheckBox) view
						.findViewById(R.id.selected_checkbox);
				holder.starImage = (ImageView) view
						.findViewById(R.id.mail_star_flag);
				holder.countText = (TextView) view
						.findViewById(R.id.message_merge_count);
				holder.actionIcon = (ImageView) view
						.findViewById(R.id.business_flag);
				holder.flagImage = (ImageView) view
						.findViewById(R.id.mail_attachment);
				holder.avatarView = view.findViewById(R.id.mailBoxIconBG);
				holder.avatarImage = (ImageView) view
						.findViewById(R.id.mailBoxIcon);
				holder.attachmentMark = (ImageView) view
						.findViewById(R.id.mailBoxIconBadge);

				holder.actionView = view
						.findViewById(R.id.advert_layout_view);
				holder.actionText = (TextView) view
						.findViewById(R.id.advert_unread_tv);

				// 通栏广告
				holder.labelView = view
						.findViewById(R.id.advert_listitem);
				holder.selectView = view.findViewById(R.id.adver_ad_ll);
				holder.selectCheck = (CheckBox) view
						.findViewById(R.id.advert_checkbox);
				holder.priorityImage = (ImageView) view
						.findViewById(R.id.advert_listitem_bg_img);
				holder.timeText = (TextView) view
						.findViewById(R.id.advert_title);
				holder.sizeText = (TextView) view
						.findViewById(R.id.advert_content);
				holder.moreImage = (ImageView) view
						.findViewById(R.id.advert_headPortrait);
				holder.folderText = (TextView) view
						.findViewById(R.id.advert_tip);
				holder.recipientText = (TextView) view
						.findViewById(R.id.advert_tip2);
				holder.moreButton = (ImageButton) view
						.findViewById(R.id.advert_close);
				holder.advertPager = (ViewPager) view
						.findViewById(R.id.adver_ad_viewpager);
				holder.labelText = (TextView) view
						.findViewById(R.id.business_vo_tv);

				view.setTag(holder);
			}

			if (item instanceof AdItem2) {
				final AdItem2 fItem = (AdItem2) item;
				holder.rootView.setVisibility(View.GONE);

				// The banner is hidden in selection mode and when listMode is 1.
				holder.labelView.setVisibility((selectionMode || listMode == 1) ? View.GONE
						: View.VISIBLE);
				holder.priorityImage.setVisibility(View.VISIBLE);

				// Only an "activityList" banner at position 0 shows the carousel. Each bind builds
				// a new pager adapter, and the previous scroller is stopped so only one scroll
				// loop runs.
				if ("activityList".equals(fItem.placeName)
						&& fItem.position == 0) {
					if (activities != null && activities.size() > 0) {
						holder.selectView.setVisibility(View.GONE);
						holder.advertPager.setVisibility(View.VISIBLE);

						adPagerAdapter = new AdPagerAdapter(activities);
						holder.advertPager.setAdapter(adPagerAdapter);
						if (bannerScroller != null) {
							bannerScroller.stopTimer();
							bannerScroller = null;

						}
						bannerScroller = new AutoScrollRunnable(
								holder.advertPager);
						holder.advertPager.postDelayed(
								bannerScroller,
								3000);

					} else {
						holder.labelView.setVisibility(View.GONE);
					}
				} else {
					holder.selectView.setVisibility(View.VISIBLE);
					holder.advertPager.setVisibility(View.GONE);
				}

				String s1 = fItem.getTitle() != null ? fItem.getTitle() : "";
				String s2 = fItem.getContent() != null ? fItem.getContent() : "";
				holder.timeText.setText(s1);
				holder.sizeText.setText(s2);
				String address = fItem.getTipText();
				if (TextUtils.isEmpty(address)) {
					holder.folderText.setText("广告");
					holder.recipientText.setText("广告");
				} else {
					// The tip shows at most its first two characters, for example "ABCD" becomes
					// "AB".
					if (address.length() > 2) {
						address = address.substring(0, 2);
					}
					holder.folderText.setText(address);
					holder.recipientText.setText(address);
				}
				// Bill banners use a fixed drawable and show no tip text.
				if ("billList".equals(fItem.placeName)) {
					holder.moreImage.setImageResource(R.drawable.bill);
					holder.folderText.setVisibility(View.GONE);
					holder.recipientText.setVisibility(View.GONE);
				} else {
					// In no-avatar mode the image and folderText are hidden and the tip shows in
					// recipientText instead.
					holder.moreImage.setVisibility(Mail189App.noAvatarMode ? View.GONE
							: View.VISIBLE);
					holder.folderText.setVisibility(Mail189App.noAvatarMode ? View.GONE
							: View.VISIBLE);
					holder.recipientText.setVisibility(Mail189App.noAvatarMode ? View.VISIBLE
							: View.GONE);
					String ico = fItem.getHeadIconUrl();
					e_2.k(mActivity).cK(ico)
							.cK(R.drawable.icon_marketing)
							.b(holder.moreImage);
					e_2.k(mActivity).cK(fItem.getImageUrl())
							.b(holder.priorityImage);
				}
				holder.moreButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								removeAdItem(fItem);
							}
						});

				// Banner rows return here, so none of the mail binding below applies to them.
				return view;
			} else {
				holder.labelView.setVisibility(View.GONE);
				holder.advertPager.setVisibility(View.GONE);
			}
			holder.rootView.setVisibility(View.VISIBLE);
			holder.dateText.setVisibility(View.VISIBLE);

			// A marked item is shown as a summary row only while mailList is not empty. Its count
			// is capped for display, for example 150 shows as "99+".
			if (item.isMarked() && mailList.size() > 0) {
				MessageInfo mInfo = item.getRawMessage();
				holder.rootView
						.setVisibility((selectionMode || listMode == 1) ? View.GONE
								: View.VISIBLE);
				holder.rootView
						.setBackgroundResource(R.color.transparent);
				holder.avatarImage.setVisibility(View.VISIBLE);
				holder.avatarImage
						.setImageResource(R.drawable.business_icon_advert);
				holder.dateText.setVisibility(View.INVISIBLE);

				holder.actionView.setVisibility(View.VISIBLE);

				if (countUnreadInList() > 0) {
					holder.actionText.setVisibility(View.VISIBLE);
					holder.actionText.setText(countUnreadInList() + "个新会话");
				} else {
					holder.actionText.setVisibility(View.GONE);
				}

				holder.previewText.setText(mInfo.getDateString());

				holder.senderText.setText(mInfo.subject);

				holder.subjectText.setText(mInfo.preview);

				holder.countText.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);
				holder.swipeBackView.setVisibility(View.GONE);
				holder.starImage.setVisibility(View.GONE);
				String countShow = mailList.size() > 99 ? "99+" : String
						.valueOf(mailList.size());
				holder.countText.setText(countShow);
				holder.flagImage.setVisibility(View.GONE);
				return view;
			} else {
				holder.actionView.setVisibility(View.INVISIBLE);
			}

			if (item instanceof AdItem) {
				final AdItem fItem = (AdItem) item;
				holder.rootView
						.setBackgroundResource(R.color.transparent);
				holder.labelText.setVisibility(View.VISIBLE);
				holder.actionIcon.setVisibility(View.VISIBLE);
				holder.starCheck.setVisibility(View.GONE);
				holder.starImage.setVisibility(View.GONE);
				holder.swipeBackView.setVisibility(View.GONE);
				holder.subjectText.setVisibility(View.GONE);
				holder.flagImage.setVisibility(View.GONE);
				holder.countText.setVisibility(View.GONE);
				// In search type 1 the preview field reads "更多".
				if (searchType == 1) {
					holder.previewText.setVisibility(View.VISIBLE);
					holder.previewText.setText("更多");
				} else {
					holder.previewText.setVisibility(View.GONE);
				}
				setHighlightedText(holder.dateText, fItem.adSubtitle,
						searchKeyword);
				setHighlightedText(holder.senderText, fItem.adLinkUrl,
						searchKeyword);
				if (!Mail189App.noAvatarMode) {
					holder.avatarImage
							.setVisibility(View.VISIBLE);
					holder.avatarImage.setTag(fItem.adImageUrl);
					// Kick off a request for the sender's avatar.
					loadContactPhoto(holder.avatarImage, new Address(
							fItem.adImageUrl, fItem.adSubtitle));
					holder.attachmentMark.setVisibility(View.GONE);
				} else {
					holder.avatarImage.setVisibility(View.GONE);
				}
				return view;
			}

			holder.previewText.setVisibility(View.VISIBLE);
			holder.subjectText.setVisibility(View.VISIBLE);
			holder.labelText.setVisibility(View.GONE);
			// Without a raw message, the row shows placeholder texts and position is set to -1.
			if (item != null && item.getRawMessage() != null) {
				bindMessageView(position, view, parent, holder, item);
			} else {
				holder.senderText
						.setText(mActivity.getResources().getString(
								R.string.general_no_subject));
				holder.senderText.setTypeface(null, Typeface.NORMAL);

				String noSender = getString(R.string.general_no_sender);
				if (holder.subjectText != null) {
					holder.subjectText.setText(noSender,
							TextView.BufferType.SPANNABLE);
					((Spannable) holder.subjectText.getText())
							.setSpan(new StyleSpan(Typeface.NORMAL), 0,
									noSender.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					holder.dateText.setText(noSender);
					holder.dateText.setTypeface(null, Typeface.NORMAL);
					holder.dateText.setCompoundDrawablesWithIntrinsicBounds(
							null, null, null, null);
				}

				holder.previewText.setText(mActivity.getResources()
						.getString(R.string.general_no_date));
				holder.position = -1;
				holder.starCheck.setChecked(false);
			}
			return view;
		}
	}

	/**
	 * A class to provide functionality of auto-scroll
	 *
	 */
	public class AutoScrollRunnable implements Runnable {

		/** 标识此Runnable是否被停止了 */
		public boolean stopped = false;

		/** 需要滚动的 viewpager 对象 */
		public ViewPager mPager;

		public AutoScrollRunnable(ViewPager pager) {
			this.mPager = pager;
		}

		/** 停止定时器 */
		public void stopTimer() {
			stopped = true;
		}

		@Override
		public void run() {
			// The loop ends once the fragment is destroyed, the runnable is stopped, or there are
			// no banner activities.
			if (isDestroyed() || stopped || mPager == null
					|| activities == null || activities.isEmpty()) {
				return;
			}
			// 防止滚动到底部，广告一直滚动
			if (listView
					.getFirstVisiblePosition() > 2) {
				return;
			}
			try {
				int dataSize = adPagerAdapter.getCount();
				int currentItem = mPager.getCurrentItem();
				int toSelectItem = currentItem + 1;
				// Wraps to the first page, for example with 3 pages, page 2 moves to 0.
				toSelectItem = toSelectItem >= dataSize ? 0 : toSelectItem;

				mPager.setCurrentItem(toSelectItem);
				// Reposts itself, so the pager advances every 3000 ms until one of the checks
				// above fails.
				mPager.postDelayed(this, 3000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static class MessageItemComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
			return compareItems((MessageItem) a,
					(MessageItem) b);
		}

		public int compareItems(MessageItem a, MessageItem b) {
			// AdItem rows always sort first, then banners outside the message stream. Everything
			// else is ordered newest first.
			if (a instanceof AdItem) {
				return -1;
			} else if (b instanceof AdItem) {
				return 1;
			}

			if (a instanceof AdItem2 && ((AdItem2) a).placeName != "messageStreamAds") {
				return -1;
			} else if (b instanceof AdItem2 && ((AdItem2) b).placeName != "messageStreamAds") {
				return 1;
			}

			// Arguments are swapped, which gives descending date order.
			return b.getDate().compareTo(a.getDate());
		}
	}

	public static class DateDescComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
			return compareByDate((MessageInfo) a,
					(MessageInfo) b);
		}

		/** 根据邮件收取时间比较 */
		public int compareByDate(MessageInfo a, MessageInfo b) {
			// Newest first, because b is compared to a.
			return b.date.compareTo(a.date);
		}
	}
}
