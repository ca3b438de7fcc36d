package com.cyrovio.mailapp.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cn21.android.sharabletask.SharableTaskManager;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.task.SearchHistoryStore;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageInfo;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageListFragment extends NavigationFunctionBaseFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	static String attachmentUri;
	private static String mFileName;
	View footerView;
	PullToRefreshListView listView;
	Account[] accounts;
	MessagingController messageController;
	String mFolderName;
	private View naviBarLayout;
	private View normalToolbar;
	MessageAdapter messageAdapter;
	ListUiCallbacks listOperator = new ListUiCallbacks();
	int folderType = 0;
	private boolean hasMoreMessages = true;

	/*===========搜索部分开始===========*/
	boolean[] accountVisible;
	View searchContainer;
	EditText searchEditText;
	LinearLayout searchResultLayout;
	private View searchEditingStatus;
	ArrayList<String> searchHistory;
	private View searchHistoryLabel;
	private ListView messageListView;
	private SearchHistoryAdapter adapter;
	private View unreadTermView;
	private View attachmentTermView;
	private View searchTypeView;
	private TextView searchTypeSender;
	private TextView recipientTab;
	private TextView searchTypeSubject;
	private TextView extraTab;
    private TextView allTab;
	private SearchTabClickListener composeSwitcher;
	// 搜索类型
	int searchType;
	private int loadMoreVisibility = View.GONE;

	/*===========搜索部分结束===========*/

	/*===========底部批量操作按钮相关控件开始===========*/
	private View bottomFileViewButton;
	View bottomBar;
	View moveView;
	ImageView selectAllImage;
	TextView selectAllText;
	View markReadButton;
	ImageView readImage;
	TextView readText;
	View flagView;
	TextView flagText;
	View deleteButton;
	TextView deleteText;
	private ImageView attachmentIcon;
	private View localFileDeleteView;
	/*===========底部批量操作按钮相关控件结束===========*/

	/*===========刷新提示栏相关控件开始===========*/
	private View loadResultView;
	private ImageView loadResultImage;
	private TextView loadResultText;
	private Button composeButton;
	private Button feedbackButton;
	/*===========刷新提示栏相关控件结束===========*/
	public boolean selectionMode;
	private boolean actionPending = false;
	private View editBar;
	TextView selectAllActionText;
	MessageItem pendingItem;
	private boolean deleteRequested;

    private class RefreshMessagesTask extends
            com.cn21.android.async.AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            // Account-list modes query every account, except folderType 4, which queries only
            // mAccount like a single-account list. Each call gets messageCache, and the task
            // returns null.
            if (isAccountList()&&folderType!=4) {
                for (Account account : accounts) {
                    messageController.a(account, mFolderName,
                    		searchKeyword, searchType, messageCache);
                }
            } else {
                messageController.a(mAccount, mFolderName,
                		searchKeyword, searchType, messageCache );
            }
            return null;
        }
    }

	private void initSearchViews(View layout) {
		searchResultLayout = (LinearLayout) layout.findViewById(R.id.message_search_result);
		searchResultLayout.setVisibility(View.GONE);
		searchEditingStatus = layout.findViewById(R.id.message_search_editing_status);
		searchEditingStatus.setOnClickListener(new SearchEditingClickListener(this));

		searchHistoryLabel = layout.findViewById(R.id.message_search_history_list_label);
		messageListView = (ListView) layout.findViewById(R.id.message_search_history_list);
		adapter = new SearchHistoryAdapter();
		messageListView.setAdapter(adapter);
		unreadTermView = layout.findViewById(R.id.message_search_term_unread);
		messageListView.setOnItemClickListener(new SearchHistoryItemClickListener(this));
		unreadTermView.setOnClickListener(new UnreadTermClickListener(this));
		attachmentTermView = layout.findViewById(R.id.message_search_term_attachment);
		attachmentTermView.setOnClickListener(new AttachmentTermClickListener(this));

		// The search type resets to 1 each time these views are built.
		searchType = 1;

		composeSwitcher = new SearchTabClickListener();
		searchTypeView = layout.findViewById(R.id.navigation_bar_search_type_view);
		searchTypeSender = (TextView) layout.findViewById(R.id.navigation_bar_search_type_sender);
		searchTypeSender.setOnClickListener(composeSwitcher);
		recipientTab = (TextView) layout.findViewById(R.id.navigation_bar_search_type_receiver);
		recipientTab.setOnClickListener(composeSwitcher);
		searchTypeSubject = (TextView) layout.findViewById(R.id.navigation_bar_search_type_subject);
		searchTypeSubject.setOnClickListener(composeSwitcher);
		extraTab = (TextView) layout.findViewById(R.id.navigation_bar_search_type_business);
		extraTab.setOnClickListener(composeSwitcher);
		// The business tab stays visible only for a single, non-null business account whose aje()
		// value equals the current folder name.
		if (isAccountList() || mAccount == null || !AccountUtils.isBusinessAccount(mAccount)
				|| !mAccount.aje().equals(mFolderName)) {
            extraTab.setVisibility(View.GONE);
        }
		allTab = (TextView) layout.findViewById(R.id.navigation_bar_search_type_all);
		allTab.setOnClickListener(composeSwitcher);
	}

	/**
	 * A null or empty history hides the label. The adapter is notified either way.
	 */
	final void refreshSearchHistory() {
		searchHistory = SearchHistoryStore.getHistory();
		if (searchHistory != null && searchHistory.size() > 0) {
			searchHistoryLabel.setVisibility(View.VISIBLE);
		} else {
			searchHistoryLabel.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	// 0：列表模式，1：搜索模式
	int listMode = 0;

	/**
	 * Only 0 (list) and 1 (search) are accepted. Any other value throws before listMode changes.
	 */
	final void switchListMode(int mode) {
		switch (mode) {
		case 0:
			listMode = 0;
			updateModeVisibility();
			// The reload is posted to run 100 ms after the views are switched, not inline.
			listView.postDelayed(new DelayedLoadRunnable(this), 100);
			// The refresh state depends on whether a "signIn" shared task exists.
			refreshAfterChange(SharableTaskManager.hasTask("signIn"));
			break;
		case 1:
			listMode = 1;
			updateModeVisibility();
			refreshAfterChange(false);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	private void updateModeVisibility() {
		switch (listMode) {
		case 0:
			if (mActivity instanceof MainFunctionActivity) {
				// The tab bar is shown again only while the local-file button is not visible.
				if (bottomFileViewButton.getVisibility() != View.VISIBLE) {
					((MainFunctionActivity) mActivity).showTabBar();
					((MainFunctionActivity) mActivity).setTabsDisabled(false, 0);
				}
			}

			naviBarLayout.setVisibility(View.VISIBLE);
			normalToolbar.setVisibility(View.VISIBLE);

			searchResultLayout.setVisibility(View.GONE);
			searchContainer.setVisibility(View.GONE);
			searchEditText.setText("");
			searchEditingStatus.setVisibility(View.GONE);
			searchTypeView.setVisibility(View.GONE);
            resetTabs();

			listView.setVisibility(View.VISIBLE);
			// Pull-to-refresh comes back only when a refresh listener is set.
			listView.setPullEnabled(listView.getOnRefreshListener() != null);
			listView.setHeaderVisibility(View.VISIBLE);

			// Restores the visibility saved on entering search mode. It stays GONE until search
			// mode has been entered at least once.
			footerView.setVisibility(loadMoreVisibility);
			if (footerView != null) {
				FooterViewHolder holder = (FooterViewHolder) footerView
						.getTag();
				if (holder != null) {
					if (hasMoreMessages) {
						holder.statusText.setText(mActivity
								.getResources().getString(
										R.string.load_more_messages_fmt));
					} else {
						holder.statusText.setText(mActivity.getResources()
								.getString(R.string.no_more_messages_fmt));
					}

					holder.statusText.setTextColor(mActivity.getResources()
							.getColor(R.color.secondary_text_color));
				}
			}

			hideKeyboard();

			break;
		case 1:
			// Search mode hides and disables the tab bar, hides the history's pull header and
			// footer, and stops any refresh in progress.
			if (mActivity instanceof MainFunctionActivity) {
				((MainFunctionActivity) mActivity).hideTabBar();
				((MainFunctionActivity) mActivity).setTabsDisabled(true, 0);
			}

			naviBarLayout.setVisibility(View.GONE);
			normalToolbar.setVisibility(View.GONE);

			searchContainer.setVisibility(View.VISIBLE);
			searchEditText.requestFocus();
			showKeyboard(searchEditText);
			searchEditingStatus.setVisibility(View.VISIBLE);
			searchTypeView.setVisibility(View.GONE);

			refreshSearchHistory();

			listView.setPullEnabled(false);
			// Saves the footer's visibility before hiding it, so list mode later restores the
			// load-more row only if it was showing when search began.
			loadMoreVisibility = footerView.getVisibility();
			footerView.setVisibility(View.GONE);
			listView.onRefreshComplete();
			listView.setHeaderVisibility(View.GONE);

			break;
		}
	}
	/*==============================布局定义开始===========================*/

	public void initBottomBar(View view) {
		bottomBar = view.findViewById(R.id.bottom_btn);
		bottomBar.setOnClickListener(new ActionClickListener());
		moveView = view.findViewById(R.id.main_bottom_selectall_view);
		selectAllImage = (ImageView) view.findViewById(R.id.main_bottom_selectall_img);
		selectAllText = (TextView) view.findViewById(R.id.main_bottom_selectall_txt);
		moveView.setOnClickListener(new ActionClickListener());
		markReadButton = view.findViewById(R.id.main_bottom_read_view);
		readImage = (ImageView) view.findViewById(R.id.main_bottom_read_img);
		readText = (TextView) view.findViewById(R.id.main_bottom_read_txt);
		markReadButton.setOnClickListener(new ActionClickListener());
		flagView = view.findViewById(R.id.main_bottom_flag_view);
		flagText = (TextView) view.findViewById(R.id.main_bottom_flag_txt);
		flagView.setOnClickListener(new ActionClickListener());
		deleteButton = view.findViewById(R.id.main_bottom_delete_view);
		deleteText = (TextView) view.findViewById(R.id.main_bottom_delete_txt);
		deleteButton.setOnClickListener(new ActionClickListener());
	}

	private void initLocalFileView(View view) {
		bottomFileViewButton = view.findViewById(R.id.bottom_file_view_btn);
		bottomFileViewButton
				.setOnClickListener(new BottomFileViewClickListener(this));
		attachmentIcon = (ImageView) view.findViewById(R.id.local_file_type_icon);
		if (mFileName != null) {
			AppUtils.setFileTypeIcon(attachmentIcon, mFileName);
		}
		localFileDeleteView = view.findViewById(R.id.local_file_view_delete);
		localFileDeleteView
				.setOnClickListener(new LocalFileDeleteClickListener(this));
	}

	public void initLoadResultView(View layout) {
		loadResultView = layout
				.findViewById(R.id.message_load_result);
		loadResultImage = (ImageView) layout
				.findViewById(R.id.message_load_result_tip_img);
		loadResultText = (TextView) layout
				.findViewById(R.id.message_load_result_tip_tv);
		composeButton = (Button) layout
				.findViewById(R.id.message_load_result_reload_btn);
		feedbackButton = (Button) layout
				.findViewById(R.id.message_load_result_feadback_btn);
		composeButton.setOnClickListener(new TopBarClickListener());
		feedbackButton.setOnClickListener(new TopBarClickListener());
		loadResultView.setVisibility(View.GONE);
	}

	// flag：0 隐藏，1 列表为空，3 无网络，4 服务器错误
	private void showLoadResultTip(int flag) {
		if (flag == 0) {
			loadResultView.setVisibility(View.GONE);
		} else {
			loadResultView.setVisibility(View.VISIBLE);
			if (flag == 1) {
				// The feedback button is shown only for flag 4.
				feedbackButton.setVisibility(View.GONE);
				String currentFolder = getFolderTitle();
				// The empty-list tip is chosen by comparing the displayed folder title with string
				// resources. A title matching none gets the generic tip with a go-to-inbox button.
				if (currentFolder.equals(getResources().getString(
						R.string.special_mailbox_name_sent))) {
					loadResultImage.setImageResource(R.drawable.nosend_message);
					loadResultText.setText(getString(R.string.message_result_tip_nosend_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(
                            R.string.message_write_tip_btn_txt));
					// The tag records which action this button stands for: compose, inbox or
					// reload.
					composeButton.setTag("messagecompose");
				} else if (currentFolder.equals(getResources().getString(
						R.string.special_mailbox_name_drafts))) {
					loadResultImage.setImageResource(R.drawable.draft_none_message);
					loadResultText.setText(getString(R.string.message_result_tip_draft_none_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(
                            R.string.message_write_tip_btn_txt));
					composeButton.setTag("messagecompose");
				} else if (currentFolder.equals(getResources().getString(
						R.string.spam_folder_name))
						|| currentFolder.equals(getResources().getString(
								R.string.delete_folder_name))) {
					loadResultImage.setImageResource(R.drawable.trash_none_message);
					loadResultText.setText(getString(R.string.message_result_tip_trash_none_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(R.string.message_goto_inbox_look_tip_btn_txt));
					composeButton.setTag("inbox");
				} else if (currentFolder.equals(getResources().getString(
						R.string.unread_inbox_folder_name))
						|| currentFolder
                        .equals(getResources().getString(R.string.unread_mail_inbox_folder_name))
						|| currentFolder
						.equals(getResources().getString(R.string.all_inbox_folder_name))
						|| currentFolder
						.equals(getResources().getString(R.string.special_mailbox_name_inbox))) {
					loadResultImage.setImageResource(R.drawable.inbox_none_message);
					loadResultText.setText(getString(R.string.message_result_tip_inbox_none_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(
                            R.string.message_write_tip_btn_txt));
					composeButton.setTag("messagecompose");
				} else {
					loadResultImage.setImageResource(R.drawable.other_none_message);
					loadResultText.setText(getString(R.string.message_result_tip_other_none_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(
                            R.string.message_goto_inbox_look_tip_btn_txt));
					composeButton.setTag("inbox");
				}
			} else if (flag == 3) {
				loadResultImage.setImageResource(R.drawable.ic_tip_no_signal);
				loadResultText.setText(getString(R.string.message_result_tip_no_signal));
				composeButton.setVisibility(View.VISIBLE);
				composeButton.setText(getString(R.string.reload_tip_btn_txt));
				composeButton.setTag("reload");
				feedbackButton.setVisibility(View.GONE);
			} else if (flag == 4) {
				loadResultImage.setImageResource(R.drawable.ic_tip_server_error);
				loadResultText.setText(getString(R.string.message_result_tip_server_error));
				composeButton.setVisibility(View.VISIBLE);
				composeButton.setText(getString(R.string.refresh_tip_btn_txt));
				composeButton.setTag("reload");
				feedbackButton.setVisibility(View.VISIBLE);
			} else {
				// Any flag other than 0, 1, 3 or 4 hides the tip, as 0 does.
				loadResultView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Edit mode swaps the action bar to its edit view and turns the edit action into cancel.
	 * hideEditBar undoes each step.
	 */
	public void showEditBar() {
		editBar.setVisibility(View.VISIBLE);

        mNavActionBar.getNormalModeView().setVisibility(View.GONE);
		mNavActionBar.getEditModeView().setVisibility(
				View.VISIBLE);
		mNavActionBar.setEditActionText(mActivity.getResources()
				.getString(R.string.cancel_action));

		mNavActionBar.getExtraActionView().setVisibility(View.GONE);
	}

	public void hideEditBar() {
		editBar.setVisibility(View.GONE);

        mNavActionBar.getNormalModeView().setVisibility(View.VISIBLE);
		mNavActionBar.getEditModeView().setVisibility(View.GONE);
		mNavActionBar
				.setEditActionText(mActivity.getResources().getString(R.string.edit_action));

		mNavActionBar.getExtraActionView().setVisibility(View.VISIBLE);
	}

	/**
	 * The entry work runs only when the bottom bar is not already visible, so repeated calls do
	 * not restart the animation or the refresh.
	 */
	public void enterSelectMode() {
		if (mActivity instanceof MainFunctionActivity) {
			((MainFunctionActivity) mActivity).hideTabBar();
			((MainFunctionActivity) mActivity).setTabsDisabled(true, 0);
		}

		if (attachmentUri != null) {
			bottomFileViewButton.setVisibility(View.GONE);
		}

		if (bottomBar.getVisibility() != View.VISIBLE) {
			bottomBar.setVisibility(View.VISIBLE);
			Animation bottomBarAnim = AnimationUtils.loadAnimation(mActivity,
					R.anim.footer_appear);
			bottomBar.startAnimation(bottomBarAnim);
			// Move starts disabled and greyed. It is enabled only for a single account that
			// AppUtils.canMoveMessages accepts, in a folder other than aiy() or aiq().
			moveView.setEnabled(false);
			selectAllImage
					.setImageResource(R.drawable.message_batch_action_move_enable);
			selectAllText.setTextColor(getResources().getColor(
					R.color.message_list_bottom_button_text_press));
			if (!isAccountList() && AppUtils.canMoveMessages(mAccount)
					&& mFolderName != null
					&& !mFolderName.equals(mAccount.aiy())
					&& !mFolderName.equals(mAccount.aiq())) {
				moveView.setEnabled(true);
				selectAllImage
						.setImageResource(R.drawable.message_list_bottom_button_move_bg);
				selectAllText.setTextColor(getResources().getColorStateList(
						R.color.message_list_bottom_textview_color));
			}
			refreshAfterChange(false);
		}
	}

	/**
	 * Types 1 to 4 count as account-list modes. The initial 0, and any other value, mean a single
	 * account.
	 */
	final boolean isAccountList() {
		return folderType == 1
				|| folderType == 2
				|| folderType == 3
				|| folderType == 4;
	}

	public int getAccountMode() {
		return folderType;
	}

	/**
	 * With an attachment present, the file button returns and the tab bar stays hidden but
	 * enabled. Otherwise the tab bar is shown again only in list mode.
	 */
	public void exitSelectMode() {
		if (attachmentUri != null) {
			bottomFileViewButton.setVisibility(View.VISIBLE);
			if (mActivity instanceof MainFunctionActivity) {
				((MainFunctionActivity) mActivity).hideTabBar();
				((MainFunctionActivity) mActivity).setTabsDisabled(false, 0);

			}
		} else {
			bottomFileViewButton.setVisibility(View.GONE);
			if (mActivity instanceof MainFunctionActivity) {
				if (listMode == 0) {
					((MainFunctionActivity) mActivity).showTabBar();
					((MainFunctionActivity) mActivity).setTabsDisabled(false, 0);
				}
			}
		}
		selectAllActionText.setText(mActivity.getResources().getString(
				R.string.all_select_action));
		if (bottomBar.getVisibility() != View.GONE) {
			bottomBar.setVisibility(View.GONE);
			Animation bottomBarAnim = AnimationUtils.loadAnimation(mActivity,
					R.anim.footer_disappear);
			bottomBar.startAnimation(bottomBarAnim);
			// After leaving selection, the refresh state follows whether a "signIn" shared task is
			// still registered.
			refreshAfterChange(SharableTaskManager.hasTask("signIn"));
		}
	}

	/**
	 * Marks or unmarks the current folder on targetAccount, and also on mAccount when it is a
	 * different account, so both end in the same state. Nothing is marked when mAccount or
	 * mFolderName is null, but the refresh check below still runs.
	 */
	public void updateFolderStatus(Account targetAccount, boolean flowOldFolder) {
		if (mAccount != null && mFolderName != null) {
			if (flowOldFolder) {
				((MailAccount) targetAccount).markFolder(
						com.fsck.k9.k
								.cg(mActivity),
						mFolderName);
				if (!mAccount.equals(targetAccount)) {
					((MailAccount) mAccount).markFolder(
							com.fsck.k9.k
									.cg(mActivity),
							mFolderName);
				}
			} else {
				((MailAccount) targetAccount).unmarkFolder(
						com.fsck.k9.k
								.cg(mActivity),
						mFolderName);
				if (!mAccount.equals(targetAccount)) {
					((MailAccount) mAccount).unmarkFolder(
							com.fsck.k9.k
									.cg(mActivity),
							mFolderName);
				}
			}
		}
		// 所有标记都为 true 时结束刷新
		boolean allAccountNotVisible = true;
		// An empty accountVisible array leaves the result true, so refresh ends at once.
		for (boolean visible : accountVisible) {
			allAccountNotVisible = allAccountNotVisible && visible;
		}
		if (allAccountNotVisible) {
			listView.onRefreshComplete();
		}
	}

	static class FooterViewHolder {
		public TextView statusText;
		public ProgressBar progressBar;
	}

	private void registerCallbackOne() {
		((K9Activity) mActivity).setFragmentCallback(this, new CallbackListenerOne(this));
	}

	private void registerCallbackTwo() {
		((K9Activity) mActivity).setFragmentCallback(this, new CallbackListenerTwo(this));
	}

	final void registerCallbackThree() {
		((K9Activity) mActivity).setFragmentCallback(this, new CallbackListenerThree(this));
	}

	/**
	 * Returns true if any selected item is not starred (flagged true) or not read (flagged false).
	 * It returns false when nothing is selected.
	 */
	final boolean hasItemWithoutState(boolean flagged) {
		final List<MessageItem> selectedItems = new ArrayList<>();
		messageAdapter.collectSelected(selectedItems);
		Iterator<MessageItem> iterator = selectedItems.iterator();
		while (iterator.hasNext()) {
			MessageItem item = iterator.next();
			if (flagged ? !item.isStarred() : !item.isRead())
				return true;
		}
		return false;
	}

	/**
	 * An empty list returns before any UI change or task.
	 */
	private void batchAction(int action, List<MessageItem> items, Object extra) {
		if (items.isEmpty())
			return;
		Account account = mAccount;
		ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
		for (MessageItem item : items) {
			// In grouped mode every item is a FolderGroupItem. A group of one adds its own raw
			// message, and a larger group adds all of its messages.
			if (messageAdapter.isGroupedMode()) {
				FolderGroupItem groupItem = (FolderGroupItem) item;
				if (groupItem.getCount() == 1)
					messages.add(item.getRawMessage());
				else
					groupItem.collectRawMessages(messages);
			} else
				messages.add(item.getRawMessage());
		}
		// Only action 1 leaves selection mode and resets the UI here. Every action, including 1,
		// is then handed to the background task.
		if (action == 1) {
			messageAdapter.submitItems(items);
			selectionMode = false;
			actionPending = false;
			updateSelectionMode(false);
			exitSelectMode();
			hideEditBar();
			registerCallbackTwo();

			// setEditMode runs while holding the activity's lock.
			synchronized (mActivity) {
				listView.setEditMode(false);
			}
			listOperator.notifyDataSetChanged();
			messageAdapter.notifyDataSetChanged();

			// Notifications are cancelled only when mAccount is non-null. In account-list mode
			// every account in accounts is then cancelled, not just mAccount.
			if (account != null) {
				if (isAccountList()) {
					// Each account is cancelled on this fragment's controller and on the
					// application-wide instance.
					for (Account account1 : accounts) {
						messageController.notifyAccountCancel(mActivity,
								account1);
						MessagingController
								.getInstance(mActivity
										.getApplication())
								.notifyAccountCancel(mActivity,
										account1);
					}
				} else {
					messageController.notifyAccountCancel(mActivity, account);
					MessagingController
							.getInstance(mActivity
									.getApplication())
							.notifyAccountCancel(mActivity, account);
				}
			}
		}
		// The task is registered with the controller before it is handed to the application
		// executor.
		BatchActionRunnable run = new BatchActionRunnable(this, messages,
				action, extra, account);
		getController().addTask(run);
		((Mail189App) mActivity
				.getApplicationContext()).getExecutor().execute(run);
	}

	/**
	 * deleteRequested false acts on pendingItem only, and true acts on every selected item.
	 */
	public void performPendingAction() {
		ArrayList<MessageItem> items = new ArrayList<MessageItem>();
		if (!deleteRequested) {
			items.add(pendingItem);
		} else {
			messageAdapter.collectSelected(items);
		}
		if (!items.isEmpty())
			batchAction(1, items, null);
	}

	/**
	 * A negative type runs the pending action on the calling thread. Zero and above are posted to
	 * the UI thread.
	 */
	private void dispatchAction(int type) {
		if (type >= 0)
			runActionOnUiThread(type);
		else
			performPendingAction();
	}

	private void runActionOnUiThread(int type) {
		mActivity.runOnUiThread(new DispatchActionRunnable(this, type));
	}

	/**
	 * Marks every item selected and clears deleteRequested, so a negative type then acts on
	 * pendingItem alone rather than on the whole selection.
	 */
	private void markItemsAndDispatch(List<MessageItem> items, int type) {
		for (MessageItem item : items) {
			item.setSelectedIfChanged(true);
		}
		deleteRequested = false;
		dispatchAction(type);
	}

	/**
	 * Advances the pager every 3 seconds, wrapping to the first page. It reposts itself only after
	 * a successful step, so an early return or exception ends the cycle until it is posted again.
	 */
	public class AutoScrollRunnable implements Runnable {
		public ViewPager mPager;
		public boolean stopped = false;
		public AutoScrollRunnable(ViewPager pager) {
			mPager = pager;
		}

		/**
		 * Only sets the flag. A run already posted still fires once, returns, and does not repost.
		 */
		public void stopTimer() {
			stopped = true;
		}
		@Override
		public void run() {
			if (isDestroyed() || stopped || mPager == null
					|| activities == null || activities.isEmpty()) {
				return;
			}

            // 列表已滚离顶部时不自动轮播
            if (listView.getFirstVisiblePosition() > 2) {
                return;
            }

            try {
                int next = mPager.getCurrentItem() + 1;
                // Example: with 3 pages and the current item at 2, next becomes 3 and wraps to 0.
                if (next >= adPagerAdapter.getCount()) {
                    next = 0;
                }

                mPager.setCurrentItem(next);
                mPager.postDelayed(this, 3*1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}
}
