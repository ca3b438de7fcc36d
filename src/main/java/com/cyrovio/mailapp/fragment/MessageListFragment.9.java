package com.cyrovio.mailapp.fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cn21.android.concurrent.AutoCancelAsyncTask;
import com.cn21.android.concurrent.AutoCancelController;
import com.cn21.android.concurrent.BaseAsyncTask;
import com.cn21.android.sharabletask.DMGmailRemindTask;
import com.cn21.android.sharabletask.SharableTaskManager;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.task.AccountConfigTask;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.FolderInfoHolder;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MessageInfo;
import com.cyrovio.mailapp.analytics.AnalyticsLogger;
import com.cyrovio.mailapp.listener.MailListener;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MessageListFragment extends NavigationFunctionBaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	Account[] accounts;
	PullToRefreshListView listView;
	FolderInfoHolder currentFolder;
	RefreshAnimationView refreshView;
	MessageAdapter messageAdapter;

	private View headerView;

	public boolean selectionMode;

	View bottomBar;
	View moveView;

	private boolean[] accountChecked;

	View markReadButton;
	View flagView;
	View deleteButton;
	private View editBar;

	TextView selectAllActionText;

	private boolean deleteRequested;
	String mFolderName;
	private boolean hasMoreMessages = true;
	int selectedCount = 0;
	private boolean actionPending = false;
	boolean actionInProgress = false;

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
			if (isDestroyed()) {
				return;
			}
			if (stopped || mPager == null) {
				return;
			}
			if (activities == null || activities.isEmpty())
				return;

			// Once the list has scrolled past position 2, this returns without reposting. Every
			// early return ends the auto-scroll cycle, and only a fresh post restarts it.
			if (listView.getFirstVisiblePosition() > 2) {
				return;
			}

			try {
				int index = mPager.getCurrentItem();
				index = index + 1;
				// Wraps back to the first page after the last one. With 4 pages, item 3 goes to 0.
				if (index >= adPagerAdapter.getCount()) {
					index = 0;
				}
				mPager.setCurrentItem(index);
				// Reposts itself every 3000 ms, but only after a successful page change. An
				// exception ends the cycle.
				mPager.postDelayed(this, 3000l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static class FooterViewHolder {
		public ProgressBar progressBar;
		public TextView statusText;
	}

	static class AdItem extends MessageItem {
		protected String adTitle = "";
		protected String adSubtitle = "";
		protected String adImageUrl = "";
		protected String adLinkUrl = "";
	}

	private class RefreshMessagesTask extends BaseAsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {

			// In an account list, every account is listed into the same messageCache. When
			// folderType is 4, only mAccount is listed.
			if (isAccountList() && folderType != 4) {
				for (Account account : accounts) {
					messageController.listLocalMessages(account, mFolderName, searchKeyword, searchType,
							messageCache);
				}
			} else {
				messageController.listLocalMessages(mAccount, mFolderName, searchKeyword, searchType, messageCache);
			}
			return null;
		}

	}

	private class BusinessLoadRunnable implements Runnable {

		public boolean isCancel = false;

		public void cancel() {
			isCancel = true;
		}

		@Override
		public void run() {
			// The cancel flag is checked only before work starts. After that, cancel() has no
			// effect on this run.
			if (isCancel == true) {
				return;
			}
			// Cancels the previous business task before starting a new one, so a second run
			// replaces the first instead of running beside it.
			if (businessTask != null) {
				businessTask.cancel();
				businessTask = null;
			}
			businessTask = new BusinessLoadTask();
			businessTask.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor());
			loadBusinessList();
		}
	}

	/**
	 * Wraps a MessageInfo for the list and guards access to its state.
	 */
	static class MessageItem {
		protected MessageInfo mailMessage;

		protected boolean marked = false;

		public boolean isMarked() {
			return marked;
		}

		public void setMarked(boolean isMarked) {
			this.marked = isMarked;
		}

		/**
		 * Every accessor locks the item first and then its MessageInfo. Keep this order in any new
		 * accessor, so that two threads never take the same pair of locks in opposite orders.
		 */
		public boolean isSelected() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.selected;
				}
			}
		}

		public boolean isRead() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.read;
				}
			}
		}

		public boolean isStarred() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.starred;
				}
			}
		}

		public boolean hasAttachments() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.hasAttachments;
				}
			}
		}

		public String getSummary() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.summary;
				}
			}
		}

		/**
		 * Returns true only when the flag actually changes. A repeat call with the same value
		 * returns false and writes nothing.
		 */
		public boolean setSelectedIfChanged(boolean selected) {
			synchronized (this) {
				synchronized (mailMessage) {
					if (mailMessage.selected != selected) {
						mailMessage.selected = selected;
						return true;
					}
					return false;
				}
			}
		}

		public boolean setReadIfChanged(boolean read) {
			synchronized (this) {
				synchronized (mailMessage) {
					if (mailMessage.read != read) {
						mailMessage.read = read;
						return true;
					}
					return false;
				}
			}
		}

		public boolean setStarredIfChanged(boolean starred) {
			synchronized (this) {
				synchronized (mailMessage) {
					if (mailMessage.starred != starred) {
						mailMessage.starred = starred;
						return true;
					}
					return false;
				}
			}
		}

		public String getSubject() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.subject;
				}
			}
		}

		public Date getDate() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.date;
				}
			}
		}

		public String getUid() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.uid;
				}
			}
		}

		public String getFolderName() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.folderName;
				}
			}
		}

		public String getDisplayName() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.getDisplayName();
				}
			}
		}

		public String getMessageId() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.messageId;
				}
			}
		}

		/**
		 * Returns the MessageInfo without taking either lock. Callers reading its fields must lock
		 * it themselves.
		 */
		public MessageInfo getRawMessage() {
			return mailMessage;
		}

	}

	/**
	 * Posts message list updates to the UI thread.
	 */
	class ListUiCallback {

		/**
		 * Called by a background thread to notify the ListUiCallback that a
		 * refresh of the list is necessary
		 */
		public void notifyRefresh() {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					// This runs later on the UI thread, so the fragment may be destroyed by then.
					// Each posted runnable rechecks before touching the adapter.
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.filterNotifyDataset();
					}
				}
			});
		}

		/**
		 * Called by a background thread to notify the ListUiCallback that
		 * messages are to be added
		 */
		public void notifyMessagesAdded(final ArrayList<MessageItem> messages) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.doAddMessages(messages);
					}
				}
			});
		}

		public void notifyMessagesUpdated(final List<MessageItem> messages) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.doUpdateMessagesAsync(messages);
					}
				}
			});

		}
		
		public void notifyMessageUpdated(MessageItem message) {
			if (message == null) {
				return;
			}
			// Wraps a single item so that it goes through the same path as a batch refresh. A null
			// item posts nothing.
			List<MessageItem> list = new ArrayList<MessageListFragment.MessageItem>();
			list.add(message);
			notifyMessagesRefreshed(list);
		}
		
		public void notifyMessagesRefreshed(final List<MessageItem> messages) {
			// A null or empty list returns without posting anything to the UI thread.
			if (messages == null || messages.size() == 0) {
				return;
			}
			
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.refreshMessages(messages);
					}
				}
			});
		}
		
		public void notifyMessageRemoved(final MessageInfo removeMessage) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.remove(removeMessage);
					}
				}
			});
		}

		/**
		 * Called by a background thread to notify the ListUiCallback that the
		 * associated adapter has changed and should be updated.
		 */
		final void notifyDataSetChanged() {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				public void run() {
					// This checks for a view instead of isDestroyed, so it is skipped once the
					// view is gone.
					if (getView() != null) {
						messageAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		/**
		 * Updates the load tip in the list header.
		 * 
		 * @param stillProcessing
		 *            true while loading; false hides the tip.
		 * @param loadSucc
		 *            picks the tip shown while loading with a network.
		 */
		final void updateEmptyState(boolean stillProcessing, boolean loadSucc) {
			// Does nothing until the header exists. With no network, tip 3 is shown whatever
			// loadSucc says.
			if (headerView != null) {
				if (stillProcessing) {
					if (AppUtils.getActiveNetworkInfo(mActivity) == null) {
						MessageListFragment.this.showLoadResultTip(3);
					} else if (loadSucc) {
						MessageListFragment.this.showLoadResultTip(4);
					} else {
						MessageListFragment.this.showLoadResultTip(1);
					}
				} else {
					MessageListFragment.this.showLoadResultTip(0);
				}
			}
		}

		public void notifyFolderChanged(String folder) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.filterNotifyDataset();
					}
				}
			});
		}

		public void notifyFolderStatus(Account account, String name, boolean status) {
			// The folder status is written on the calling thread, before the redraw is posted. It
			// applies only to a single-account list whose current folder matches the name.
			if (!isAccountList() && currentFolder != null && currentFolder.name.equals(name)) {
				currentFolder.status = status;
			}
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.filterNotifyDataset();
					}
				}
			});
		}

		public void notifyAccountChanged(final Account account, final boolean deletable) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					// Unlike the other posts, this one runs even after the fragment is destroyed.
					MessageListFragment.this.handleAccountChanged(account, deletable);
				}
			});
		}

		public void notifyErrorCode(final int errorCode) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed() && getActivity() != null) {
						AppUtils.handleErrorCode(getActivity(), errorCode);
					}
				}
			});
		}
	}

	class FolderLoadTask extends AutoCancelAsyncTask<Void, Void, String[]> {
		boolean showRefresh = false;

		public FolderLoadTask(AutoCancelController controller) {
			super(controller);
		}

		public void setShowRefresh(boolean showRefresh) {
			this.showRefresh = showRefresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows one of two indicators. onPostExecute tells which one was used by checking
			// refreshView's visibility.
			if (showRefresh) {
				refreshView.setVisibility(View.VISIBLE);
			} else {
				synchronized (mActivity) {
					listView.showHeaderRefreshing();
				}
			}
		}

		@Override
		protected String[] doInBackground(Void... values) {
			// Skips the refresh when offline or when no folder is set. Either way, doInBackground
			// returns null.
			if (AppUtils.getActiveNetworkInfo(mActivity) != null && mFolderName != null) {
				refreshFolder(mAccount, mFolderName);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// Only the offline case hides the indicator here. With a network, it is left as it is.
			if (AppUtils.getActiveNetworkInfo(mActivity) == null) {
				synchronized (mActivity) {
					AppUtils.showToast(mActivity, mActivity.getResources().getString(
							R.string.app_network_unconnect));
					if (refreshView.getVisibility() == View.VISIBLE) {
						refreshView.setVisibility(View.GONE);
					} else {
						listView.onPullDownRefreshComplete();
					}
				}
			}
		}
	}

	class MessageCache extends MailListener {

		private int accountType;

		public MessageCache(int accountType) {
			this.accountType = accountType;
		}

		@Override
		public void listLocalMessagesStarted(Account account, String folder) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesStarted(account, folder);
			}
		}

		@Override
		public void listLocalMessagesAddMessages(Account account, String folder, List<Message> messages) {
			messageAdapter.mailListener.listLocalMessagesAddMessages(account, folder, messages);
		}

		@Override
		public void listLocalMessagesAddMessagesBySearch(Account account, String folder, List<Message> messages) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesAddMessagesBySearch(account, folder, messages);
			}
		}

		@Override
		public void listLocalMessagesUpdateMessage(Account account, String folder, Message message) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesUpdateMessage(account, folder, message);
			}
		}

		@Override
		public void listLocalMessagesRemoveMessage(Account account, String folder, Message message) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesRemoveMessage(account, folder, message);
			}
		}

		@Override
		public void listLocalMessagesFinished(Account account, String folder) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesFinished(account, folder);
			}
		}

		@Override
		public void listLocalMessagesFailed(Account account, String folder, String message) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesFailed(account, folder, message);
			}
		}

		@Override
		public void cn21HideRefreshView(Account account, String folder) {
			if (shouldForward()) {
				messageAdapter.mailListener.cn21HideRefreshView(account, folder);
			}
		}

		@Override
		public void searchLoaclMessageComplete(int messageCount) {
			if (shouldForward()) {
				messageAdapter.mailListener.searchLoaclMessageComplete(messageCount);
			}
		}

		@Override
		public void synchronizeMailboxStarted(Account account, String folder) {
			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxStarted(account, folder);
			}
		}

		@Override
		public void synchronizeMailboxAddOrUpdateMessage(Account account, String folder, Message message) {
			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxAddOrUpdateMessage(account, folder, message);
			}
		}

		@Override
		public void synchronizeMailboxRemovedMessage(Account account, String folder, Message message) {
			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxRemovedMessage(account, folder, message);
			}
		}

		@Override
		public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox,
				int numNewMessages) {
			// For an account list, only the reporting account's accountChecked flag is updated.
			// hasMoreMessages ends up true if any account's flag is true. The loop stops early
			// only once a true flag has been seen.
			if (isAccountList()) {
				boolean hasHidden = false;
				for (int i = 0; i < accounts.length; i++) {
					Account tempAccount = accounts[i];
					if (tempAccount != null && tempAccount.getUuid().equals(account.getUuid())) {
						int loadedMessageCount = messageAdapter.countAccountMessages(account.getUuid());
						// A flag is true when fewer messages are loaded for that account than the
						// mailbox holds. For example, 50 loaded of 120 gives true.
						accountChecked[i] = loadedMessageCount < totalMessagesInMailbox;
						if (hasHidden || accountChecked[i]) {
							hasHidden = true;
						} else {
							hasHidden = false;
						}
						if (hasHidden) {
							break;
						}
					} else {
						if (hasHidden || accountChecked[i]) {
							hasHidden = true;
						} else {
							hasHidden = false;
						}
					}
				}
				hasMoreMessages = hasHidden;
			} else {
				hasMoreMessages = messageAdapter.getLoadedInfoCount() < totalMessagesInMailbox;

				// 已加载数等于总数且为千的整数倍时，仍允许加载更多
				if (AccountUtils.isCn21Account(account)
						&& messageAdapter.getLoadedInfoCount() == totalMessagesInMailbox
						&& messageAdapter.getLoadedInfoCount() % 1000 == 0) {
					hasMoreMessages = true;
				}
			}

			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxFinished(account, folder, totalMessagesInMailbox,
						numNewMessages);
			}
		}

		@Override
		public void synchronizeMailboxFailed(Account account, String folder, String message, Exception e) {
			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxFailed(account, folder, message, e);
			}
		}

		@Override
		public void notifyPassWordErrorException(String folder, AuthenticationFailedException e) {
			if (shouldForward()) {
				messageAdapter.mailListener.notifyPassWordErrorException(folder, e);
			}
		}

		@Override
		public void notifyNetworkException() {
			if (shouldForward()) {
				messageAdapter.mailListener.notifyNetworkException();
			}
		}

		@Override
		public void folderStatusChanged(Account account, String folder, int unreadMessageCount) {
			if (shouldForward()) {
				messageAdapter.mailListener.folderStatusChanged(account, folder, unreadMessageCount);
			}
		}

		@Override
		public void messageUidChanged(Account account, String folder, String oldUid, String newUid) {
			messageAdapter.mailListener.messageUidChanged(account, folder, oldUid, newUid);
		}

		@Override
		public void sendMessageSucc(Account account) {
			// For accountType 0, any account whose email contains "@189.cn" starts a config task
			// and a remind task after each successful send. This happens before the event is
			// forwarded.
			if (account != null && account.getEmail().contains("@189.cn") && accountType == 0) {
				new AccountConfigTask(K9.app, account.getUuid()).start(AccountConfigTask.DEFAULT_TYPE);

				Account[] accounts = new Account[] { account };
				DMGmailRemindTask send2Task = new DMGmailRemindTask(accounts);
				send2Task.submit(SharableTaskManager.getInstance(mActivity));
			}
			if (shouldForward()) {
				messageAdapter.mailListener.sendMessageSucc(account);
			}
		}

		@Override
		public void sendPendingMessagesCompleted(Account account) {
			if (shouldForward()) {
				messageAdapter.mailListener.sendPendingMessagesCompleted(account);
			}
		}

		@Override
		public void listFolders(Account account, Folder[] folders) {
			// Passes the adapter a new array holding the same Folder objects. A null input stays
			// null.
			Folder[] outFolders = null;
			if (folders != null) {
				outFolders = new Folder[folders.length];
				int i = 0;
				for (Folder folder : folders) {
					outFolders[i++] = folder;
				}
			}
			messageAdapter.mailListener.listFolders(account, outFolders);
		}

		boolean shouldForward() {
			return true;
		}
	}

	public static class DateDescComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByDate((MessageInfo) lhs, (MessageInfo) rhs);
		}

		public int compareByDate(MessageInfo left, MessageInfo right) {
			// Sorts newest first. Both dates must be non-null.
			return right.date.compareTo(left.date);
		}
	}

	public static class MessageItemComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((MessageItem) lhs, (MessageItem) rhs);
		}

		public int compareItems(MessageItem left, MessageItem right) {
			// AdItem entries always sort ahead of messages. AdItem2 entries whose placeName is not
			// "messageStreamAds" also sort ahead. Everything else sorts by date, newest first.
			if (left instanceof AdItem) {
				return -1;
			}
			if (right instanceof AdItem) {
				return 1;
			}
			if (left instanceof AdItem2 && ((AdItem2) left).placeName != "messageStreamAds") {
				return -1;
			}
			if (right instanceof AdItem2 && ((AdItem2) right).placeName != "messageStreamAds") {
				return 1;
			}
			return right.getDate().compareTo(left.getDate());
		}
	}

	class ActionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view == bottomBar) {
				return;
			}

			if (view == editBar) {
				AnalyticsLogger.onEvent(mActivity, "SelectAll");
				// The select-all bar acts as a toggle. When every message is already selected it
				// clears the selection, and otherwise it selects all. The label text changes to
				// match.
				if (selectedCount == messageAdapter.countMessages()) {
					selectAllActionText.setText(mActivity.getResources().getString(
							R.string.all_select_action));
					updateSelectionMode(false);
					actionPending = false;
				} else {
					selectAllActionText.setText(mActivity.getResources().getString(
							R.string.all_cancel_select_action));
					updateSelectionMode(true);
					actionPending = true;
				}
				return;
			}

			// Every action below needs at least one selected message. With none, a toast is shown
			// and nothing runs.
			if (selectedCount <= 0) {
				synchronized (mActivity) {
					AppUtils.showToast(mActivity, mActivity.getResources().getString(
							R.string.no_message_seletected_toast));
					return;
				}
			}

			if (view == markReadButton) {
				AnalyticsLogger.onEvent(mActivity, "Unread_read");
				// The flag is tested and set under the activity lock, so two quick taps start only
				// one batch. It is not cleared in this listener.
				synchronized (mActivity) {
					if (actionInProgress) {
						return;
					}
					actionInProgress = true;
				}
				boolean newState = hasItemWithoutState(false);
				ArrayList<MessageItem> selectedList = new ArrayList<MessageItem>();
				messageAdapter.collectSelected(selectedList);
				batchAction(2, selectedList, newState);

				// Leaves batch mode after the action, but only if the list was in selection mode.
				if (selectionMode) {
					toggleBatchMode();
				}
			} else if (view == flagView) {
				synchronized (mActivity) {
					if (actionInProgress) {
						return;
					}
					actionInProgress = true;
				}
				boolean newState = hasItemWithoutState(true);
				AnalyticsLogger.onEvent(mActivity, newState ? "MarkerStarList" : "CancelStarList");
				ArrayList<MessageItem> selectedList = new ArrayList<MessageItem>();
				messageAdapter.collectSelected(selectedList);
				batchAction(3, selectedList, newState);

				if (selectionMode) {
					toggleBatchMode();
				}
			} else if (view == deleteButton) {
				AnalyticsLogger.onEvent(mActivity, "Delete");
				// deleteRequested is set before dispatching so that dispatchAction(-1) sees it.
				deleteRequested = true;
				dispatchAction(-1);
			} else if (view == moveView) {
				moveItemToFolder(null);
			}
		}
	}
}
