package com.cyrovio.mailapp.fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.SmsNotifyTask;
import com.cn21.calendar.ui.view.OnekeyCalendar;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.ChooseFolderActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessagePolymerizationActivity;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.mailapi.data.DataVersionInfo;
import com.cyrovio.mailapp.mailapi.data.IPTypeData;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuListView;
import com.cyrovio.mailapp.view.CN21.timepicker.view.QuickTimePickerView;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.cyrovio.mailapp.view.picker.time.builder.TimePickerBuilder;
import com.cyrovio.mailapp.view.picker.time.listener.OnTimeSelectChangeListener;
import com.cyrovio.mailapp.view.picker.time.listener.OnTimeSelectListener;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MailListFragment extends NavigationFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

    public static boolean adsShown;
	
    private static final Message[] EMPTY_MESSAGES = new Message[0];

	private static String attachmentUri;
	
    private static long sLastRefreshTime;
    private static boolean pendingRefresh;
    
    private int mListMode = 0;

	private String accountEmail;

	private boolean forceRefresh = false;

	PullToRefreshListView listView;

	private MessageAdapter adapter;

	public boolean editMode;

	private com.fsck.k9.i.c_2 accountCache;

	private int unreadCount = 0;

	private RefreshAnimationView refreshAnimation;
    private MessageInfoLoader helper = null;
    
	@Override
	protected boolean shouldShowRedpoint() {
		// The red point is never shown in multi-account mode.
		if (isMultiAccountMode()) {
			return false;
		}
		return true;
	}
	
    private Bundle savedBundle = null;

    private String accountName;

	private boolean hasLoaded;	

	private Account[] accounts;
	private boolean[] checkedStates;
	private boolean[] accountVisible;

	AdActivityTask sharableTaskHelper;
		
	/**
	 * Ads are reloaded whether the shared task succeeds or fails.
	 */
	AbstractSharableTask.Listener<Void, Void> taskCallback = new AbstractSharableTask.Listener<Void, Void>() {

		@Override
		public void onSuccess(Void param) {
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
	
	public class AutoScrollTask implements Runnable{
		
		public ViewPager pager;
		public boolean stopped=false;

		public AutoScrollTask(ViewPager pager){
			this.pager = pager;
		}	
		
		public void cancel(){
			stopped = true;
		}
		
		@Override
		public void run() {
			if (isDestroyed() || stopped || pager == null) {
				return;
			}
			if (activityData == null || activityData.isEmpty()) {
				return;
			}
			// Auto-scrolling pauses once the list has scrolled past position 2.
			if (listView.getFirstVisiblePosition() > 2) {
				return;
			}
			try {
                // Advances one page and wraps to 0 after the last. The task reposts itself every
                // 3000 ms, and once any guard returns early the loop ends and is not restarted
                // here.
                int index = pager.getCurrentItem() + 1;
                if (index >= adPagerAdapter.getCount()) {
                    index = 0;
                }
                pager.setCurrentItem(index);
                pager.postDelayed(this, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}
	
	ImageView activityIcon;
	private RelativeLayout topBar;
	private RelativeLayout bottomBar2;
	private PopupWindow popupWindow;
	
	View batchActionView;
	TextView headerTitle;
	View activityCard;
	ImageView activityImage;
	TextView activityDesc;
	
	View bottomDivider;
	TextView bannerText;
	View bannerView;
	View emptyView3;
	private View emptyView2;
	
	static class LoadingViewHolder {
		public ProgressBar progressBar;
		public TextView textView;
	}
	
	public void initTabViews(View mainView){
		
		bannerView = mainView.findViewById(IdRes.X2);
		bannerView.setOnClickListener(new SmsBlockClickListener());
		batchActionView = mainView.findViewById(IdRes.ce);
		activityIcon = (ImageView) mainView.findViewById(IdRes.ae);
		headerTitle = (TextView) mainView.findViewById(IdRes.be);
		batchActionView.setOnClickListener(new SmsBlockClickListener());
		activityCard = mainView.findViewById(IdRes.Zd);
		activityImage = (ImageView) mainView.findViewById(IdRes.Xd);
		activityDesc = (TextView) mainView.findViewById(IdRes.Yd);
		activityCard.setOnClickListener(new SmsBlockClickListener());

		bottomDivider = mainView.findViewById(IdRes.Ud);
		bannerText = (TextView) mainView.findViewById(IdRes.Td);
		bottomDivider.setOnClickListener(new SmsBlockClickListener());
		emptyView3 = mainView.findViewById(IdRes.Rd);
		TextView emptyView4 = (TextView) mainView.findViewById(IdRes.Qd);
		emptyView3.setOnClickListener(new SmsBlockClickListener());
	}
	

	private void performBatchActionForItem(ListItem item) {
		// When item.isDeleted() is true, FLAGGED is cleared (5); otherwise it is set (4).
		int action = 4;
		if (item.isDeleted()) {
			action = 5;
		}
		performBatchAction(action, Collections.singletonList(item));
		adapter.notifyDataSetChanged();
	}
	
	public void onEventMainThread(IPTypeData isVpnEvent) {

		if (activity == null) {
			return;
		}
		if (activity.isFinishing() || isDestroyed()) {
			return;
		}
		if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
			return;
		}
		if (isVpnEvent == null) {
			return;
		}
		// The toast is shown only for ipType 2, and only while the activity is alive and a network
		// is connected.
		if (isVpnEvent.ipType == 2) {
			CommonUtils.showLongToast(activity, activity.getResources().getString(StringRes.td));
		}
	}

	private void openMessage(ListItem item) {
		if (item == null) {
			return;
		}

		// Leaving edit mode or a pending count first rebuilds the adapter, so the copy below
		// reflects the normal list.
		if (unreadCount != 0 || editMode) {
			editMode = false;
			applyFilter(false);
		}

		boolean negation = false;
		synchronized (item) {
			// When the body text equals account.o(), the item is reopened in the composer instead
			// of the viewer.
			negation = item.getBodyText().equals(account.o());
		}
		if (negation) {
			MessageReference forEditMessag = null;
			synchronized (item) {
				forEditMessag = item.getMessage().toMessageReference();
			}
			MessageCompose.startEditDraft(activity, account, forEditMessag);

		} else {
			ArrayList<MessageReference> messageRefs = new ArrayList<MessageReference>();
			ArrayList<ListItem> listItems = new ArrayList<ListItem>();
			adapter.copyItems(listItems);
			// The list used for paging in the viewer excludes ad items, items without a summary,
			// and selected items.
			for (ListItem listItem : listItems) {
				MessageSummary summary = listItem.getMessage();
				if (summary == null) {
					continue;
				} else if (listItem instanceof AdItem) {
					continue;
				} else if (listItem.isSelected()) {
					continue;
				} else {
					synchronized (summary) {
						messageRefs.add(summary.toMessageReference());
					}
				}
			}

			MessageSummary message = item.getMessage();
			MessageReference messageReference = null;
			synchronized (message) {
				messageReference = message.toMessageReference();
			}
			Log.i("k9", "MessageList sending message " + messageReference);

			// Example: the adapter reports 5 unread and this item is not yet marked, so
			// MessageView receives 4.
			int itemCount = adapter.getUnreadCount();
			if (!item.isFlagged()) {
				// 即将阅读到已读邮件，未读邮件数减一
				itemCount--;
			}          
			MessageView.startForResult(activity, messageReference, messageRefs, item.getTitle(), itemCount, activity.getIntent(),
					12, attachmentUri);
		}

		// The item is marked in both branches, including when a draft is reopened for editing.
		item.setFlagged(true);
	}

	// True if any of the listed items lacks the checked state.
	private boolean hasMatchingItems(boolean deleted) {
		ArrayList<ListItem> activeItems = new ArrayList<ListItem>();
		adapter.filterItems(activeItems, 6);
		for (ListItem item : activeItems) {
			if (!(deleted ? item.isDeleted() : item.isFlagged())) {
				return true;
			}
		}
		// An empty filtered list also yields false.
		return false;
	}

	public void onEventMainThread(DataVersionInfo info) {

		if (activity == null) {
			return;
		}
		if (activity.isFinishing() || isDestroyed()) {
			return;
		}

		// Existing ad items are removed before the task reloads them, so they are not duplicated.
		if (adapter != null) {
			adapter.removeAdItems();
		}
		// The helper is created once and reused for later version events.
		if (sharableTaskHelper == null) {
			sharableTaskHelper = new AdActivityTask(activity, account, null);
		}
		sharableTaskHelper.start(taskCallback);
	}
	


	private void toggleSmsNotify(ListItem item) {
		SmsNotifyInfo.SmsNotifySetting setting = ((MailAccount) account).getSmsNotifySetting();
		if (setting == null) {
			return;
		}

		final String msisdn = item.getSnippet();
		String sendList = setting.sendList;
		if (sendList == null) {
			sendList = "";
		}

		boolean enabled = false;

		// notifyMethod is a small state machine and must not be null. "-1" becomes "13" holding
		// only this number, and "11" becomes "12" holding only this number. Under "13" a listed
		// number means notification is on, so adding enables it and removing disables it. Under
		// "12" a listed number means it is blocked, so removing enables it. When a list empties,
		// "13" falls back to "-1" and "12" falls back to "11".
		if (setting.notifyMethod.equals("-1")) {
			setting.sendList = msisdn;
			setting.notifyMethod = "13";
			enabled = true;
		} else if (setting.notifyMethod.equals("11")) {
			setting.sendList = msisdn;
			setting.notifyMethod = "12";
		} else if (setting.notifyMethod.equals("13")) {

			String data;
			if (!TextUtils.isEmpty(sendList)) {
				// Example under "13": sendList "a,b" with msisdn "b" removes b to leave "a", and
				// enabled stays false. With msisdn "c" the list becomes "a,b,c" and enabled is
				// true.
				if (sendList.contains(msisdn)) {
					data = removeValueFromCsv(sendList, msisdn);
				} else {
					data = sendList + "," + msisdn;
					enabled = true;
				}
			} else {
				data = msisdn;
				enabled = true;
			}

			if (TextUtils.isEmpty(data)) {
				setting.notifyMethod = "-1";
			}
			setting.sendList = data;
		} else if (setting.notifyMethod.equals("12")) {

			String data;
			if (!TextUtils.isEmpty(sendList)) {
				if (sendList.contains(msisdn)) {
					data = removeValueFromCsv(sendList, msisdn);
					enabled = true;
				} else {
					data = sendList + "," + msisdn;
				}
			} else {
				data = msisdn;
			}

			if (TextUtils.isEmpty(data)) {
				setting.notifyMethod = "11";
			}
			setting.sendList = data;
		}

		AppStatistic.trackEvent(activity, enabled ? "LeftOpenMessagReminder" : "LeftCloseMessagReminder");
		// A final copy is needed because the listener runs later on another callback. It picks the
		// success toast text and decides whether the dialog is shown.
		final boolean es = enabled;
		new SmsNotifyTask(getTaskManager(), account, false, activity, new SmsNotifyTask.SmsNotifyListener() {

			@Override
			public void onResult(boolean success, SmsNotifyInfo smsNotifySetting) {
				if (smsNotifySetting == null || smsNotifySetting.errorCode != 0) {
					CommonUtils.showShortToast(activity, activity.getResources().getString(StringRes.Ec));
				} else {
					((MailAccount) account).setSmsNotifySetting(setting);
					// A toast is shown when enabling or when the preference is already set. Only a
					// first disable with the preference unset shows the dialog instead.
					if (es || CommonUtils.getPrefBoolean(activity, "showSmsSetBlockSuccessDialog")) {
						String toastMsg = activity.getResources().getString(es ? StringRes.Fc : StringRes.Cc);
						CommonUtils.showShortToast(activity, toastMsg);
					} else {
						showSmsBlockSuccessDialog();
					}
				}
				adapter.notifyDataSetChanged();
			}
		}, false).executeOnExecutor(((Mail189App) K9.a).getTwoThreadExecutor(),
						new SmsNotifyInfo.SmsNotifySetting[] { setting });
	}

	private void startChooseFolder(ListItem item) {
		// Returns without opening the chooser unless the check passes. A null item sends a null
		// message extra.
		if (!accountCache.a(account)) {
			return;
		}

		Intent intent = new Intent(activity, ChooseFolderActivity.class);
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_account", account.c());
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_curfolder", accountEmail);
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_selfolder", account.B());
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_message",
				item != null ? item.getMessage().toMessageReference() : null);

		activity.startActivityForResult(intent, 11);
	}

	private void openSenderMessages(ListItem item) {
		AppStatistic.trackEvent(activity, "EnterpriseList");

		final String title = item.getTitle();
		final String email = item.getRecipient();

		ArrayList<MessageSummary> msgses = new ArrayList<MessageSummary>();
		ArrayList<String> uids = new ArrayList<String>();

		// A FolderItem contributes all of its collected messages, and any other item only its own
		// summary. uids keeps the same order.
		if (item instanceof FolderItem) {
			((FolderItem) item).collectMessages(msgses);
		} else {
			MessageSummary summary = item.mMessage;
			msgses.add(summary);
		}

		for (MessageSummary summary : msgses) {
			uids.add(summary.messageUid);
		}

		MessagePolymerizationActivity.start(activity, account.c(), accountEmail, email, uids, title);
	}

	public void updatePushState(Account account, boolean pushing) {
		// Refresh times are touched only when an account and folder are configured. Pushing clears
		// them and otherwise they are set, for both the passed account and this.account when the
		// two differ.
		if (this.account != null && accountEmail != null) {
			if (pushing) {
				((MailAccount) account).clearFolderRefreshTime(com.fsck.k9.g.a(activity), accountEmail);
				if (!this.account.equals(account)) {
					((MailAccount) this.account).clearFolderRefreshTime(com.fsck.k9.g.a(activity), accountEmail);
				}
			} else {
				((MailAccount) account).setFolderRefreshTime(com.fsck.k9.g.a(activity), accountEmail);
				if (!this.account.equals(account)) {
					((MailAccount) this.account).setFolderRefreshTime(com.fsck.k9.g.a(activity), accountEmail);
				}
			}
		}

		// The list is reset only when every accountVisible entry is true. An empty array also
		// counts as all true.
		boolean allInitialized = true;
		for (boolean value : accountVisible) {
			allInitialized = allInitialized && value;
		}
		if (allInitialized) {
			listView.resetState();
		}
	}

	private void updateEmptyState(int msgLenth) {
		// 0 hides the empty view, and 1 picks an image, text and button by folder. 3 and 4 show
		// the reload variants, with the right button shown only for 4. Any other value hides the
		// view.
		if (msgLenth == 0) {
			emptyView2.setVisibility(View.GONE);
		} else {
			emptyView2.setVisibility(View.VISIBLE);
			if (msgLenth == 1) {
				rightButton.setVisibility(View.GONE);
				String currentFolderName = getFolderTitle();
				// Folders are matched by their localized display title. A title matching none of
				// these falls to the last branch.
				if (currentFolderName.equals(getResources().getString(StringRes.Uc))) {
					adImageView.setImageResource(DrawableRes.p5);
					adTitleView.setText(getString(StringRes.u9));
					leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText(getResources().getString(StringRes.P9));
					leftButton.setTag("messagecompose");
				} else if (currentFolderName.equals(getResources().getString(StringRes.Qc))) {
					adImageView.setImageResource(DrawableRes.d2);
					adTitleView.setText(getString(StringRes.q9));
					leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText(getResources().getString(StringRes.P9));
					leftButton.setTag("messagecompose");
				} else if (currentFolderName.equals(getResources().getString(StringRes.Oc))
						|| currentFolderName.equals(getResources().getString(StringRes.X3))) {
					adImageView.setImageResource(DrawableRes.B6);
					adTitleView.setText(getString(StringRes.x9));
					leftButton.setVisibility(View.VISIBLE);
					leftButton.setText(getResources().getString(StringRes.Y8));
					leftButton.setTag("inbox");
				} else if (currentFolderName.equals(getResources().getString(StringRes.kd))
						|| currentFolderName.equals(getResources().getString(StringRes.ld))
						|| currentFolderName.equals(getResources().getString(StringRes.T))
						|| currentFolderName.equals(getResources().getString(StringRes.Sc))) {
					adImageView.setImageResource(DrawableRes.W3);
					adTitleView.setText(getString(StringRes.r9));
					leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText(getResources().getString(StringRes.P9));
					leftButton.setTag("messagecompose");
				} else {
					adImageView.setImageResource(DrawableRes.q5);
					adTitleView.setText(getString(StringRes.v9));
					leftButton.setVisibility(View.VISIBLE);
					leftButton.setText(getResources().getString(StringRes.Y8));
					leftButton.setTag("inbox");
				}
			} else if (msgLenth == 3) {
				adImageView.setImageResource(DrawableRes.y2);
				adTitleView.setText(getString(StringRes.s9));
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setText(getString(StringRes.vb));
				leftButton.setTag("reload");
				rightButton.setVisibility(View.GONE);
			} else if (msgLenth == 4) {
				adImageView.setImageResource(DrawableRes.z2);
				adTitleView.setText(getString(StringRes.w9));
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setText(getString(StringRes.ub));
				leftButton.setTag("reload");
				rightButton.setVisibility(View.VISIBLE);
			} else {
				emptyView2.setVisibility(View.GONE);
			}
		}
	}

	
	private void performBatchAction(int action, List<ListItem> selectedItems) {
		if (selectedItems.isEmpty()) {
			return;
		}
		Account account = this.account;
		ArrayList<MessageSummary> summaries = new ArrayList<MessageSummary>();
		for (ListItem item : selectedItems) {
			// While adapter.isLoading() is true, every selected item is cast to FolderItem, so a
			// plain ListItem here would throw ClassCastException.
			if (adapter.isLoading()) {
				FolderItem folderItem = (FolderItem) item;
				if (folderItem.getMessageCount() == 1) {
					summaries.add(item.getMessage());
				} else {
					folderItem.collectMessages(summaries);
				}
			} else {
				summaries.add(item.getMessage());
			}
		}
		ArrayList<Message> messages = new ArrayList<Message>();
		for (MessageSummary summary : summaries) {
			String folderName = summary.folderName;
			String uid = summary.messageUid;
			// A message that fails to load is logged and skipped, so messages may be shorter than
			// summaries. The adapter updates below still use every summary.
			try {
				if (this.isMultiAccountMode()) {
                    // In multi-account mode, a summary whose accountUuid matches no entry in
                    // accounts is silently dropped.
                    for (Account acc : accounts) {
						if (acc.c().equals(summary.accountUuid)) {
							messages.add(accountCache.b(acc, folderName, uid));
							break;
						}
					}
				} else {
					messages.add(accountCache.b(account, folderName, uid));
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		// Action codes: 1 removes the sessions, 2 and 3 pass Flag.SEEN with true and false, and 4
		// and 5 pass Flag.FLAGGED with true and false. Any other value only resolves the messages.
		if (action == 1) {

			accountCache.a(messages.toArray(EMPTY_MESSAGES), null);
			adapter.removeSessions(summaries);
		} else if (action == 2) {
			accountCache.a(messages.toArray(EMPTY_MESSAGES), Flag.SEEN, true, adapter.messagingListener);

			// Seen items leave the list in mode 2, and unflagged items leave it in modes 3 and 4.
			// Mode 4 is what configure sets for the starred folder.
			if (mListMode == 2) {
				adapter.removeSessions(summaries);
			} else {
                adapter.setMessagesChecked(summaries, true);
			}
		} else if (action == 3) {
			accountCache.a(messages.toArray(EMPTY_MESSAGES), Flag.SEEN, false, adapter.messagingListener);
            adapter.setMessagesChecked(summaries, false);
		} else if (action == 4) {
			accountCache.a(messages.toArray(EMPTY_MESSAGES), Flag.FLAGGED, true, adapter.messagingListener);
            adapter.setSessionsFlag(summaries, true);
		} else if (action == 5) {
			accountCache.a(messages.toArray(EMPTY_MESSAGES), Flag.FLAGGED, false, adapter.messagingListener);
			if (mListMode == 3 || mListMode == 4) {
				adapter.removeSessions(summaries);
			} else {
                adapter.setSessionsFlag(summaries, false);
			}
		}
	}
	
	private void toggleReadState(ListItem item) {
		// isFlagged() serves as the read marker here. openMessage sets it after opening an item,
		// so a flagged item is switched back to unread (action 3) and any other item is marked
		// seen (action 2).
		performBatchAction(item.isFlagged() ? 3 : 2, Collections.singletonList(item));
		adapter.notifyDataSetChanged();
	}

	/**
	 * unreadCount is taken from the adapter's pending count, which openMessage checks before
	 * opening.
	 */
	private void applyFilter(boolean exitMode) {
		adapter.countItems(exitMode);
		adapter.notifyDataSetChanged();
		unreadCount = adapter.getPendingCount();
		showBatchTitle();
		updateBatchActionBar();
	}

	private void removeItem(ListItem item, int position) {
		final List<ListItem> selectedItems = Collections.singletonList(item);
		// With a valid position, the removal waits for the swipe dismiss animation to finish.
		// Otherwise it runs at once.
		if (position >= 0) {
			listView.dismissItem(position, new SwipeMenuListView.OnDismissListener() {

				@Override
				public void onDismiss() {
					performBatchAction(1, selectedItems);
				}
			});
		} else {
			performBatchAction(1, selectedItems);
		}
	}
	
	public void configure(int listMode, Account account, String folderEmail, boolean force, String folderDisplayName) {
		mListMode = listMode;
		this.account = account;
		accountEmail = folderEmail;
		forceRefresh = force;
		accountName = folderDisplayName;

		// folderEmail must be non-null. The starred folder name is replaced by account.A() and
		// forced into mode 4.
		if (folderEmail.equals(K9.a.getResources().getString(StringRes.Yc))) {
			AppStatistic.trackEvent(activity, "Star");
			accountEmail = this.account.A();
			mListMode = 4;
		}
	}
	
	private void showTodoTimePicker(final ListItem item) {
		TimePickerBuilder timePickerBuilder = new TimePickerBuilder(activity, new OnTimeSelectListener() {
					@Override
					public void onTimeSelect(Date date, View v) {
						OnekeyCalendar.addTodo(activity, item.getSender(), item.getMessageKey(), date);
					}
				});
		timePickerBuilder.setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
			
			@Override
			public void onTimeSelectChanged(Date date){
            }
		});
		timePickerBuilder.setType(new boolean[] {true, true, true, true, true, true});
		timePickerBuilder.setTitleText("待办任务");
		timePickerBuilder.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		// These listeners read mTimePicker, which is assigned only at the end, so they rely on
		// running after build() returns.
		timePickerBuilder.setShortcutListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTimePicker.pickerWheels.applyShortcut(2);	
					}
				});
		timePickerBuilder.setNextListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTimePicker.pickerWheels.selectNext();
						
					}
				});
		timePickerBuilder.setPreviousListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTimePicker.pickerWheels.selectPrevious();					
					}
				});
		timePickerBuilder.setResetListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTimePicker.pickerWheels.resetSelection();
					}
				});
		timePickerBuilder.setItemVisibleCount(5);
		timePickerBuilder.setLineSpacingMultiplier(2.0f);
		mTimePicker = timePickerBuilder.build();
	}
	
	private QuickTimePickerView mTimePicker;
    public static class MessageDateComparator implements Comparator<MessageSummary> {
        @Override
        public int compare(MessageSummary first, MessageSummary second) {
            // The arguments are reversed for newest-first order. Both dates must be non-null.
            return second.date.compareTo(first.date);
        }
    }

	public static class ListItemComparator implements Comparator<ListItem> {
        @Override
        public int compare(ListItem first, ListItem second) {
            // Ad items whose adPosition is not the stream position sort ahead of everything else.
            // Other items sort newest first.
            if (first instanceof AdItem && ((AdItem)first).adPosition != "messageStreamAds") {
                return -1;
            }
            if (second instanceof AdItem && ((AdItem)second).adPosition != "messageStreamAds") {
                return 1;
            }
            return second.getDate().compareTo(first.getDate());
        }
    }

	private View batchActionBarEdit;
	private TextView adTitleView;
	private ImageView adImageView;
	private Button leftButton;
	private Button rightButton;

	/**
	 * @param existingMessage
	 * @param refMessage
	 * @return true if messages should be considered equal
	 */
	public static boolean isSameMessage(ListItem existingMessage,
			MessageSummary refMessage) {

		// Items with attachments match on title against ccList. All others match uid against
		// subject, and both must be non-empty.
		if (existingMessage.hasAttachments()) {
			if (existingMessage.getTitle().equals(refMessage.ccList)) {
				return true;
			} else {
				return false;
			}
		}
		String uid = existingMessage.getUid();
		String l = refMessage.subject;
		return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(l) && uid.equals(l);
	}
	
    private class RefreshTask extends AutoCancelTask<Void, Void, String[]> {
        boolean silent = false;

        public RefreshTask(CancelRegistry registry) {
            super(registry);
        }

        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // silent suppresses only the start animation. onPostExecute resets the list either
            // way.
            if (!silent) {
                listView.startRefresh();
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            listView.resetState();
        }

        @Override
        protected String[] doInBackground(Void... unused) {
            // Without an active network nothing is synced, but the list state is still reset
            // afterwards.
            if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
                return null;
            }

            if (accountEmail != null) {
                syncAccount(account, accountEmail);
            }
            return null;
        }
    }
}
