/*
 * Shows mail search results for one account or for all accounts, with tabs that choose which field
 * to match and toggles for unread, flagged and attachment filters. Edits, tab changes and filter
 * changes go through scheduleSearch, which waits 250 ms on a Handler and then runs LocalSearchTask
 * on a two-thread pool; continueServerSearch does the same with ServerSearchTask. Both tasks ask
 * MessagingController to search, and results come back through ActivitySearchListener into
 * addMessages, which filters them and hands MessageSummary rows to ListUpdater and the adapter.
 * Before each search every row is marked stale through its encrypted field, rows matched again are
 * unmarked, and rows still marked are removed when the task finishes. The list footer shows
 * progress, the final status, or a prompt that starts the server search when tapped or scrolled
 * to.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.TextViewHelper;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.listener.MailSearchListener;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.store.LocalStore;

import app.task.BackgroundTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 高级搜索结果
 * 
 *
 */
public class MessageSearchListActivity extends K9Activity implements OnClickListener {
	/**
	 * 全部
	 */
	private View						allTab;
	private TextView					allTabText;
	private View						allTabIndicator;
	/**
	 * 发件人
	 */
	private View						senderTab;
	private TextView					senderTabText;
	private View						senderTabIndicator;
	/**
	 * 收件人
	 */
	private View						recipientTab;
	private TextView					recipientTabText;
	private View						recipientTabIndicator;
	/**
	 * 主题
	 */
	private View						subjectTab;
	private TextView					subjectTabText;
	private View						subjectTabIndicator;
	/**
	 * 搜索条件：未读
	 */
	private View						unreadFilter;
	private ImageView					unreadFilterIcon;
	/**
	 * These filter flags are applied to each message in addMessages; they are not passed to the
	 * controller search.
	 */
	private boolean						unreadOnly;
	/**
	 * 搜索条件：标志红旗
	 */
	private View						starFilter;
	private ImageView					starFilterIcon;
	private boolean						starOnly;
	/**
	 * 搜索条件：有附件
	 */
	private View						attachmentFilter;
	private ImageView					attachmentFilterIcon;
	private boolean						attachmentsOnly;

	private ListView					listView;
	private MessageListAdapter			adapter;
	private View						footerView;
	private TextView					footerText;
	private ProgressBar					footerProgress;
	private LayoutInflater				layoutInflater;
	/**
	 * Keeps rows newest first; ListUpdater resorts the whole list with it after every add or
	 * remove.
	 */
	private Comparator<MessageSummary>	resultComparator	= new ReverseDateComparator();
	/**
	 * Set to this activity in onCreate before readIntent, which needs it to reach Preferences.
	 */
	private Context context;

	/**
	 * 返回按键
	 */
	@Override
	public void onBackPressed() {
		// Finishing first and then overriding the transition replaces the default exit animation
		// with a fade; the check skips the call on platforms below API level 5.
		finish();// 结束当前Activity
		if (Build.VERSION.SDK_INT >= 5) {
			MessageSearchListActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);// 淡出淡入动画效果
		}
	}

	/**
	 * 管理tab和搜索条件
	 */
	@Override
	public void onClick(final View view) {
		// A tab click restarts the search only when the mode changes, so tapping the active tab
		// does nothing; resetSearch repaints the tab highlight before scheduling. A filter click
		// flips its flag, swaps the checkbox icon and searches again, since addMessages applies
		// the flags to each result.
		if (view == allTab) {
			if (searchMode != 1) {
				searchMode = 1;
				resetSearch();
			}
		} else if (view == senderTab) {
			if (searchMode != 3) {
				AppStatistic.trackEvent(context, "SenderSearch");
				searchMode = 3;
				resetSearch();
			}

		} else if (view == recipientTab) {
			if (searchMode != 4) {
				AppStatistic.trackEvent(context, "RecipientSearch");
				searchMode = 4;
				resetSearch();
			}

		} else if (view == subjectTab) {
			if (searchMode != 2) {
				AppStatistic.trackEvent(context, "SubjectSearch");
				searchMode = 2;
				resetSearch();
			}
		} else if (view == unreadFilter) {
			AppStatistic.trackEvent(context, "UnreadScreening");
			unreadOnly = !unreadOnly;
			unreadFilterIcon.setImageResource(unreadOnly ? DrawableRes.filter_checked
															: DrawableRes.filter_unchecked);
			scheduleSearch();
		} else if (view == starFilter) {
			AppStatistic.trackEvent(context, "StarSearch");
			starOnly = !starOnly;
			starFilterIcon.setImageResource(starOnly ? DrawableRes.filter_checked
														: DrawableRes.filter_unchecked);
			scheduleSearch();
		} else if (view == attachmentFilter) {
			AppStatistic.trackEvent(context, "MailAttachmentFiltering");
			attachmentsOnly = !attachmentsOnly;
			attachmentFilterIcon.setImageResource(attachmentsOnly ? DrawableRes.filter_checked
																	: DrawableRes.filter_unchecked);
			scheduleSearch();
		}

	}

	/**
	 * Order matters: context must be set before readIntent, and readIntent must run before
	 * initAccount, which reads account, and before bindSearchViews, which prefills the box from
	 * queryText and the label bar from smartLabelId. The search itself starts in onResume, not
	 * here.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(LayoutIds.message_search_list);
		context = this;
		layoutInflater = getLayoutInflater();

		messagingController = MessagingController.getInstance(getApplication());
		messageListHelper = MessageInfoLoader.getInstance(getApplication());
		// 读取Intent
		readIntent(getIntent());
		// 初始化账户
		initAccount();

		initListView();
		bindSearchViews();
		bindTabViews();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shuts down the pool that getExecutor creates lazily; clearing the field lets a later
		// getExecutor call build a fresh one.
		if (executor != null) {
			executor.shutdown();// 关闭服务
			executor = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops result callbacks while paused and records the selected row, so restoreListPosition
		// can return to it after the next local search.
		messagingController.removeListener(searchListener);
		saveListPosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered before any search starts, so no callbacks are missed. When
		// the screen was launched with queryServer for a single account that AccountUtils accepts,
		// the server search runs directly; clearing queryServer makes later resumes fall back to
		// the delayed local search.
		messagingController.addListener(searchListener);

		if (queryServer && AccountUtils.is189Account(account) && !allAccounts) {
			queryServer = false;
			continueServerSearch();
		} else {
			scheduleSearch();
		}
	}

	private void resetSearch() {
		// initTimeFormat repaints the tab highlight for the new searchMode.
		initTimeFormat();
		scheduleSearch();
	}

	private Executor getExecutor() {
		// Locks on the activity so two callers cannot each build a pool; the fixed two threads let
		// a local task and a server task run side by side.
		synchronized (this) {
			if (executor == null) {
				executor = Executors.newFixedThreadPool(2);
			}
			return executor;
		}
	}

	private void initAccount() {
		// Builds the avatar loader once. It uses the search account when its address ends with the
		// suffix checked below, otherwise the helper's default account. If neither exists,
		// avatarCache stays null and loadSenderAvatar falls back to AvatarUtils.setAvatar.
		if (null == avatarCache) {
			Account searchAcct = account;
			Account act = null;

			if (searchAcct != null && searchAcct.getEmail().endsWith("@189.cn")) {
				act = searchAcct;
			} else {
				act = Account189Helper.findDefault189Account();
			}
			if (act != null) {
				String address = act.getEmail();
				avatarCache = new AvatarLoader2();
				String senderName = CommonUtils.getAccountUserName(act);
				avatarCache.configure(address, senderName, ((Mail189App) K9.app).getTaskExecutor());
			}
		}
	}

	/**
	 * Finds each tab and filter view and routes its clicks to onClick, which tells them apart by
	 * comparing identity against these fields.
	 */
	private void bindTabViews() {
		allTab = findViewById(IdRes.search_tab_all);
		allTab.setOnClickListener(this);
		allTabText = (TextView) findViewById(IdRes.search_tab_all_text);
		allTabIndicator = findViewById(IdRes.search_tab_all_indicator);

		senderTab = findViewById(IdRes.search_tab_sender);
		senderTab.setOnClickListener(this);
		senderTabText = (TextView) findViewById(IdRes.search_tab_sender_text);
		senderTabIndicator = findViewById(IdRes.search_tab_sender_indicator);

		recipientTab = findViewById(IdRes.search_tab_recipient);
		recipientTab.setOnClickListener(this);
		recipientTabText = (TextView) findViewById(IdRes.search_tab_recipient_text);
		recipientTabIndicator = findViewById(IdRes.search_tab_recipient_indicator);

		subjectTab = findViewById(IdRes.search_tab_subject);
		subjectTab.setOnClickListener(this);
		subjectTabText = (TextView) findViewById(IdRes.search_tab_subject_text);
		subjectTabIndicator = findViewById(IdRes.search_tab_subject_indicator);

		unreadFilter = findViewById(IdRes.search_filter_unread);
		unreadFilter.setOnClickListener(this);
		unreadFilterIcon = (ImageView) findViewById(IdRes.search_filter_unread_icon);

		starFilter = findViewById(IdRes.search_filter_star);
		starFilter.setOnClickListener(this);
		starFilterIcon = (ImageView) findViewById(IdRes.search_filter_star_icon);

		attachmentFilter = findViewById(IdRes.search_filter_attachment);
		attachmentFilter.setOnClickListener(this);
		attachmentFilterIcon = (ImageView) findViewById(IdRes.search_filter_attachment_icon);

	}

	/**
	 * Wires the title bar and the search box. queryText and smartLabelId must already be read from
	 * the intent, because they prefill the box and decide whether the label bar is shown.
	 */
	private void bindSearchViews() {
		backButton = findViewById(IdRes.title_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		cancelButton = (TextView) findViewById(IdRes.title_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns a result with search_cancel set to true, so the caller, which started
				// this screen for a result, can tell cancel apart from back.
				Intent intent = new Intent();
				intent.putExtra("search_cancel", true);
				MessageSearchListActivity.this.setResult(RESULT_OK, intent);
				onBackPressed();
			}
		});
		backButton.setVisibility(View.VISIBLE);

		cancelButton.setVisibility(View.VISIBLE);

		searchBar = findViewById(IdRes.search_bar);
		searchBar.setVisibility(View.VISIBLE);

		clearButton = (LinearLayout) findViewById(IdRes.search_clear);
		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires searchTextWatcher, which hides this button and schedules
				// a new search.
				searchEdit.setText("");
			}
		});
		searchIcon = (ImageView) findViewById(IdRes.search_bar_icon);
		searchIcon.setImageResource(DrawableRes.ic_search);

		searchEdit = (EditText) findViewById(IdRes.search_edit);
		if (!TextUtils.isEmpty(queryText)) {
			searchEdit.setText(queryText);
			// Puts the cursor after the prefilled query.
			searchEdit.setSelection(queryText.length());
			clearButton.setVisibility(View.VISIBLE);
		}
		// The watcher is added after the prefill, so setting queryText here does not trigger a
		// search before onResume does.
		searchEdit.addTextChangedListener(searchTextWatcher);
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					CommonUtils.hideSoftInput(context, searchEdit);
				}
				// Returning false lets the editor keep its default handling after the keyboard is
				// hidden.
				return false;
			}
		});
		searchEdit.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					// Backspace in an empty box removes the active label filter: the bar is
					// hidden, both label fields are cleared and the search reruns without the
					// label. When the box has text, the key just deletes characters.
					if (TextUtils.isEmpty(searchEdit.getText().toString())
						&& !TextUtils.isEmpty(smartLabelId)) {
						labelFilterBar.setVisibility(View.GONE);
						smartLabelId = "";
						smartLabelName = "";
						scheduleSearch();
					}
				}
				return false;
			}
		});
		labelFilterBar =findViewById(IdRes.label_filter_bar);
		labelFilterText = (TextView) findViewById(IdRes.label_filter_text);
		// The label bar stays hidden unless a label came in through the intent.
		if (!TextUtils.isEmpty(smartLabelId)) {
			labelFilterBar.setVisibility(View.VISIBLE);
			labelFilterText.setText(smartLabelName);
		}
	}

	/**
	 * Sets up the result list, the tap-to-open handler and the footer, which serves both as status
	 * text and as the server-search trigger.
	 */
	private void initListView() {
		listView = (ListView) findViewById(IdRes.search_result_list);
		adapter = new MessageListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns null past the end of items, and openMessage ignores null.
				MessageSummary listItem = (MessageSummary) adapter.getItem(position);
				openMessage(listItem);
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Starting a drag hides the keyboard so it does not cover the results.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					CommonUtils.hideSoftInput(context, searchEdit);
				}
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// When scrolling stops with the last row (the footer) visible and the footer
					// shows the continue-on-server prompt, the server search starts. Comparing the
					// displayed text is how this code knows that showResult offered that step.
					if (view.getLastVisiblePosition() == view.getCount() - 1
						&& footerText.getText().toString()
										.equals(context.getResources().getString(StringRes.search_continue_on_server))) {
						continueServerSearch();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
									int totalItemCount) {
			}
		});

		footerView = layoutInflater.inflate(LayoutIds.message_search_list_footer, listView, false);
		footerText = (TextView) footerView.findViewById(IdRes.footer_text);
		footerProgress = (ProgressBar) footerView.findViewById(IdRes.footer_progress);
		footerProgress.setVisibility(View.GONE);
		// The footer is added before any results, so it always sits after the last row. The
		// ListView count includes it, so the last visible position equals count minus one only
		// while the footer is on screen.
		listView.addFooterView(footerView);
		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (footerText.getText().toString()
								.equals(context.getResources().getString(StringRes.search_continue_on_server))) {
					continueServerSearch();
				}
			}
		});

	}

	/**
	 * Applies result changes to the adapter and the footer. addItems and removeItems go through
	 * runIfActive and hold the items lock while changing and resorting, because search callbacks
	 * arrive on other threads and the adapter iterates items under the same lock.
	 */
	class ListUpdater {

		public void addItems(final List<MessageSummary> summaries) {
			runIfActive(new Runnable() {

				@Override
				public void run() {
					synchronized (adapter.items) {
						adapter.items.addAll(summaries);
						Collections.sort(adapter.items, resultComparator);
					}
					// Notify after the lock is released; the ListView then reads items again
					// through getCount and getView.
					adapter.notifyDataSetChanged();
				}
			});
		}

		public void removeItems(final List<MessageSummary> summaries) {

			runIfActive(new Runnable() {

				@Override
				public void run() {
					synchronized (adapter.items) {
						adapter.items.removeAll(summaries);
						Collections.sort(adapter.items, resultComparator);
					}
					adapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * Called from each task's onPreExecute: shows the spinner and blanks the footer text until
		 * showResult fills it.
		 */
		public void showLoading() {
			footerProgress.setVisibility(View.VISIBLE);
			footerText.setText("");
		}

		/**
		 * summarizing is true after a local search and false after a server search. With no query
		 * and no label name, the footer stays empty. After a local search on a single account that
		 * AccountUtils accepts and that has not yet gone to the server, the footer shows the
		 * highlighted continue prompt. Otherwise it says no result for an empty list or no more
		 * results. Example: a local search for one such account with three hits shows the prompt.
		 */
		public void showResult(boolean summarizing) {
			footerProgress.setVisibility(View.GONE);
			if ((!TextUtils.isEmpty(queryText) || !TextUtils.isEmpty(smartLabelName)) ) {
				if (summarizing) {
					if (allAccounts || !AccountUtils.is189Account(account) || serverSearchContinued) {
						footerText.setTextColor(context.getResources().getColor(
																				ColorRes.text_normal));
						if (adapter.items.size() == 0) {
							footerText.setText(context.getResources()
														.getString(StringRes.search_no_result));
						} else {
							footerText.setText(context.getResources()
														.getString(StringRes.search_no_more_result));
						}
					} else {
						footerText.setText(context.getResources().getString(StringRes.search_continue_on_server));
						footerText.setTextColor(context.getResources().getColor(
																				ColorRes.text_highlight));
					}

				} else {
					footerText.setTextColor(context.getResources().getColor(
																			ColorRes.text_normal));
					if (adapter.items.size() == 0) {
						footerText.setText(context.getResources().getString(StringRes.search_no_result));
					} else {
						footerText.setText(context.getResources().getString(StringRes.search_no_more_result));
					}

				}
			} else {
				footerText.setText("");
			}
		}
	}

	/**
	 * Caches the row views in the row's tag, so getView looks them up only when a row is first
	 * inflated.
	 */
	public static class MessageViewHolder {
		public LinearLayout	badgeContainer;
		public View			unreadMarker;
		public ImageView	flagIcon;
		public ImageView	starIcon;
		public ImageView	attachmentIcon;
		public TextView		senderText;
		public TextView		subjectView;
		public TextView		previewText;
		public TextView		dateText;
		public ImageView avatarView;
	}

	/**
	 * Sorts by descending date: when a is newer than b, compare(a, b) returns a negative number,
	 * so a comes first.
	 */
	private class ReverseDateComparator implements Comparator<MessageSummary> {
		@Override
		public int compare(MessageSummary first, MessageSummary second) {
			return second.date.compareTo(first.date);
		}
	}

	/**
	 * Receives the MessagingController search callbacks; it is passed to every search call and
	 * registered in onResume. Found messages go through addMessages, and removals look up the
	 * matching row and drop it. When a mailbox sync started by a search finishes or fails, the
	 * local search reruns for that account and folderName with no flag limits, so whatever the
	 * sync stored is picked up.
	 */
	private class ActivitySearchListener extends MailSearchListener {

		@Override
		public void listLocalMessagesAddMessagesBySearch(Account account, String folder,
															List<Message> messgaes) {
			addMessages(account, folder, messgaes);
		}

		@Override
		public void listLocalMessagesRemoveMessage(Account account, String folder, Message message) {
			MessageSummary summary = adapter.findItem(message);
			if (summary != null) {
				listUpdater.removeItems(Collections.singletonList(summary));
			}
		}

		@Override
		public void synchronizeMailboxFailedBySearch(Account account, String folder,
														String message, Exception e) {
			// A failure also reruns the local search, so rows already stored are shown even though
			// the sync did not complete.
			messagingController.searchMessages(new String[] { account.getUuid() },
												new String[] { folderName }, null, searchMode,
												queryText, smartLabelId, false, null, null,
												searchListener);
		}

		@Override
		public void synchronizeMailboxFinishedBySearch(Account account, String folder,
														int totalMessagesInMailbox,
														int numNewMessages) {
			messagingController.searchMessages(new String[] { account.getUuid() },
												new String[] { folderName }, null, searchMode,
												queryText, smartLabelId, false, null, null,
												searchListener);

		}

		@Override
		public void synchronizeMailboxRemovedMessage(Account account, String folder,
														Message message) {
			MessageSummary summary = adapter.findItem(message);
			if (summary == null) {
				// A removal for a row that is not in the list is only logged.
				Log.w("k9", "Got callback to remove non-existent message with UID "
							+ message.getUid());
			} else {
				listUpdater.removeItems(Collections.singletonList(summary));
			}
		}

		// 本地同步
		@Override
		public void listLocalMessagesStarted(Account account, String folder) {

		}

	}

	/**
	 * Runs the server step. searchLocalMessages receives searchListener, and results reach the
	 * list through its callbacks, not the return value, which is always null. onPreExecute marks
	 * rows stale, and onPostExecute prunes rows not seen again and sets the footer with
	 * summarizing false, so the server prompt is not offered again.
	 */
	private class ServerSearchTask extends BackgroundTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			messagingController.searchLocalMessages(account, folderName, queryText,
													searchMode, smartLabelId, searchListener);
			return null;
		}

		@Override
		protected void onPostExecute(String[] accountUuids) {
			super.onPostExecute(accountUuids);
			adapter.removeMarkedItems();
			listUpdater.showResult(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listUpdater.showLoading();
			adapter.markAllItemsStale();
		}
	}

	/**
	 * Reads the query from the box, then searches the current account, or every uuid in
	 * accountUuids when allAccounts is set, limited to folderName. Until a server search has been
	 * continued, messages flagged X_SEARCHED are excluded; after that they are included. With no
	 * query and no label nothing is searched, so onPostExecute removes every row marked stale.
	 */
	private class LocalSearchTask extends BackgroundTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			queryText = searchEdit.getText().toString();
			if (!TextUtils.isEmpty(queryText) || !TextUtils.isEmpty(smartLabelId)) {
				String[] accountUuids = new String[] { account.getUuid() };
				if (allAccounts) {
					accountUuids = MessageSearchListActivity.this.accountUuids;
				}

				Flag[] requiredFlags = null;
				Flag[] forbiddenFlags = null;
				if (!serverSearchContinued) {
					forbiddenFlags = new Flag[] { Flag.X_SEARCHED };
				}
				messagingController.searchMessages(accountUuids, new String[] { folderName }, null,
													searchMode, queryText, smartLabelId, false,
													requiredFlags, forbiddenFlags, searchListener);

			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] accountUuids) {
			super.onPostExecute(accountUuids);
			adapter.removeMarkedItems();
			listUpdater.showResult(true);
			// Only the local task restores the saved position, after the list has been refilled.
			restoreListPosition();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listUpdater.showLoading();
			adapter.markAllItemsStale();
		}
	}

	/**
	 * Posted by continueServerSearch with a 250 ms delay. The cancelled flag lets scheduleSearch
	 * and continueServerSearch stop a runnable that is already queued. When it does run, it
	 * cancels any server task still in flight before starting a new one on the shared pool.
	 */
	private class ServerSearchRunnable implements Runnable {

		public boolean	cancelled	= false;

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			if (!cancelled) {
				if (serverSearchTask != null) {
					serverSearchTask.cancel();
					serverSearchTask = null;
				}
				serverSearchTask = new ServerSearchTask();
				serverSearchTask.executeOnExecutor(getExecutor());
			}
		}

	}

	/**
	 * Same pattern for the local search: a newer scheduleSearch marks this runnable cancelled and
	 * removes it from the handler, so only the last of several quick edits starts a
	 * LocalSearchTask.
	 */
	private class LocalSearchRunnable implements Runnable {

		public boolean	cancelled	= false;

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			if (!cancelled) {
				if (localSearchTask != null) {
					localSearchTask.cancel();
					localSearchTask = null;
				}
				localSearchTask = new LocalSearchTask();
				localSearchTask.executeOnExecutor(getExecutor());
			}
		}
	}

	/**
	 * Backs the list with a synchronized list of MessageSummary rows; callers iterate it inside
	 * synchronized(items), as iteration over a synchronized list requires. Each row's encrypted
	 * field serves here as the stale marker in the mark-and-prune cycle around each search.
	 */
	private class MessageListAdapter extends BaseAdapter {

		private final List<MessageSummary>	items	= Collections
															.synchronizedList(new ArrayList<MessageSummary>());

		/**
		 * Removes every row still marked after a search. Rows are collected first and removed
		 * after the loop, because removing while iterating would throw
		 * ConcurrentModificationException. Each row is locked while its marker is read, matching
		 * markAllItemsStale.
		 */
		public void removeMarkedItems() {
			ArrayList<MessageSummary> removed = new ArrayList<MessageSummary>();
			synchronized (items) {
				for (MessageSummary item : items) {
					synchronized (item) {
						if (item.encrypted) {
							removed.add(item);
						}
					}
				}
				items.removeAll(removed);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (items.size() > position) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id; the list relies on positions only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView != null) {
				view = convertView;
			} else {
				view = layoutInflater.inflate(LayoutIds.message_search_list_item, parent, false);
			}
			// Recycled rows already carry a holder; new rows get one built and stored in their
			// tag.
			MessageViewHolder holder = (MessageViewHolder) view.getTag();

			if (holder == null) {
				holder = new MessageViewHolder();

				holder.badgeContainer = (LinearLayout) view.findViewById(IdRes.item_badge_container);
				holder.unreadMarker = view.findViewById(IdRes.item_unread_marker);
				holder.subjectView = (TextView) view.findViewById(IdRes.item_subject);
				holder.senderText = (TextView) view.findViewById(IdRes.item_sender);
				holder.dateText = (TextView) view.findViewById(IdRes.item_date);
				holder.previewText = (TextView) view.findViewById(IdRes.item_preview);
				CheckBox mSelectedCountView = (CheckBox) view
						.findViewById(IdRes.item_select_checkbox);
				holder.starIcon = (ImageView) view.findViewById(IdRes.item_star_icon);
				holder.attachmentIcon = (ImageView) view.findViewById(IdRes.item_attachment_icon);
				holder.flagIcon = (ImageView) view.findViewById(IdRes.item_flag_icon);

				View chipView = view.findViewById(IdRes.item_chip);

				holder.avatarView = (ImageView) view.findViewById(IdRes.item_avatar);

				view.setTag(holder);
			}

			MessageSummary listItem = (MessageSummary) getItem(position);
			final boolean isStarred = listItem.starred;
			final boolean isRead = listItem.read;
			// The flag icon is driven by the forwarded field, and the subject text comes from
			// threadId.
			final boolean isFlagged = listItem.forwarded;
			final String oriSubject = listItem.threadId;

			String displayDate = listItem.getFormattedDate();
			final CharSequence displayRecipientText = listItem.getRecipientName();
			final CharSequence displaySenderText = listItem.getSenderName();
			final String preview = listItem.preview;
			String messageId = listItem.messageId;
			int attachmentCount = listItem.attachmentCount;

			// Rows whose message id starts with this prefix show the badge container, and other
			// rows hide it. Visibility is set both ways because the row view may be recycled.
			if (!TextUtils.isEmpty(messageId) && messageId.startsWith("<222.")) {
				holder.badgeContainer.setVisibility(View.VISIBLE);
			} else {
				holder.badgeContainer.setVisibility(View.GONE);
			}

			holder.unreadMarker.setVisibility(isRead ? View.GONE : View.VISIBLE);
			holder.flagIcon.setVisibility(isFlagged ? View.VISIBLE : View.GONE);
			holder.starIcon.setVisibility(isStarred ? View.VISIBLE : View.GONE);

			holder.dateText.setText(displayDate);
			if (attachmentCount > 0) {
				holder.attachmentIcon.setVisibility(View.VISIBLE);
			} else {
				holder.attachmentIcon.setVisibility(View.GONE);
			}

			// Subjects and previews are highlighted with queryText; an empty subject shows the
			// no-subject string instead.
			if (TextUtils.isEmpty(oriSubject)) {
				holder.subjectView.setText(getText(StringRes.no_subject));
			} else {

				TextViewHelper.setHighlightText(holder.subjectView, oriSubject, queryText);
			}

			TextViewHelper.setHighlightText(holder.previewText, preview, queryText);
			Address avatarAddress = null;
			CharSequence senderName = null;
			// In a folder whose name matches the sent or drafts folder string, ignoring case, the
			// row shows the sender address and name; in any other folder it shows the recipient's.
			if (null != folderName
				&& (folderName.equalsIgnoreCase(context.getResources().getString(
																					StringRes.sent_folder_name)) || folderName
																											.equalsIgnoreCase(context
																																		.getResources()
																																		.getString(
																																					StringRes.drafts_folder_name)))) {
				avatarAddress = listItem.sender;
				senderName = displaySenderText;
			} else {
				if (null != listItem) {
					avatarAddress = listItem.recipient;
					senderName = displayRecipientText;

				}
			}
			// When ccList is non-empty, the name column shows bccList, trimmed, instead of the
			// chosen name; a null value in either case shows as empty.
			if (!TextUtils.isEmpty(listItem.ccList)) {
				TextViewHelper.setHighlightText(holder.senderText,
												listItem.bccList == null ? "" : listItem.bccList
																							.trim(),
												queryText);
			} else {
				TextViewHelper.setHighlightText(holder.senderText,
												senderName == null ? "" : senderName.toString()
																					.trim(),
												queryText);
			}
			// In simplified mode avatars are hidden. Otherwise the avatar's tag is set to the
			// address before loading, so setAvatarBitmap can later match an asynchronously loaded
			// bitmap to the row that still shows that address, even after recycling.
			if (!Mail189App.mailModeSimplify) {
				holder.avatarView.setVisibility(View.VISIBLE);
				holder.avatarView.setTag(avatarAddress.getAddress());
				loadSenderAvatar(holder.avatarView, avatarAddress);
			} else {
				holder.avatarView.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * Matches by MessageReference, so a message reported again by a later search maps to its
		 * existing row instead of creating a duplicate. Returns null when no row matches.
		 */
		public MessageSummary findItem(Message message) {
			final MessageReference ref = message.makeMessageReference();
			return findItemByReference(ref);
		}

		public MessageSummary findItemByReference(MessageReference ref) {
			synchronized (items) {
				for (MessageSummary item : items) {
					if (item != null && item.matchesReference(ref)) {
						return item;
					}
				}
				return null;
			}
		}

		/**
		 * Called in each task's onPreExecute. Rows that the new search reports again are unmarked
		 * in addMessages, and the rest are removed in onPostExecute.
		 */
		public void markAllItemsStale() {
			synchronized (items) {
				for (MessageSummary item : items) {
					synchronized (item) {
						item.encrypted = true;
					}
				}
			}
		}
	}

	/**
	 * Delays searches: any pending server or local runnable is cancelled and removed, then a new
	 * local search is posted 250 ms later. Example: typing three letters within 250 ms posts three
	 * runnables, the first two are dropped, and one LocalSearchTask runs 250 ms after the last
	 * letter.
	 */
	private void scheduleSearch() {
		if (serverSearchRunnable != null) {
			serverSearchRunnable.cancel();
			handler.removeCallbacks(serverSearchRunnable);
			serverSearchRunnable = null;
		}

		if (localSearchRunnable != null) {
			localSearchRunnable.cancel();
			handler.removeCallbacks(localSearchRunnable);
			localSearchRunnable = null;
		}

		localSearchRunnable = new LocalSearchRunnable();
		handler.postDelayed(localSearchRunnable, 250);
	}

	/**
	 * Sets serverSearchContinued, which makes LocalSearchTask stop excluding X_SEARCHED messages
	 * and makes showResult stop offering the prompt; it stays set until the query text changes.
	 * Then posts a new ServerSearchRunnable 250 ms later.
	 */
	private void continueServerSearch() {
		AppStatistic.trackEvent(context,"ContinueServerSearch");
		serverSearchContinued = true;
		if (serverSearchRunnable != null) {
			serverSearchRunnable.cancel();
			serverSearchRunnable = null;
			handler.removeCallbacks(localSearchRunnable);
		}
		serverSearchRunnable = new ServerSearchRunnable();
		handler.postDelayed(serverSearchRunnable, 250);
	}

	/**
	 * Repaints the tab bar: all four tabs are reset to the normal color with no indicator, then
	 * the tab matching searchMode is highlighted. Any other mode value leaves no tab highlighted.
	 */
	protected void initTimeFormat() {
		allTabText.setTextColor(context.getResources().getColor(ColorRes.text_normal));
		allTabIndicator.setVisibility(View.GONE);
		senderTabText.setTextColor(context.getResources().getColor(ColorRes.text_normal));
		senderTabIndicator.setVisibility(View.GONE);
		recipientTabText.setTextColor(context.getResources()
				.getColor(ColorRes.text_normal));
		recipientTabIndicator.setVisibility(View.GONE);
		subjectTabText.setTextColor(context.getResources().getColor(
				ColorRes.text_normal));
		subjectTabIndicator.setVisibility(View.GONE);

		if (searchMode == 1) {
			allTabText.setTextColor(context.getResources().getColor(
					ColorRes.text_highlight));
			allTabIndicator.setVisibility(View.VISIBLE);
		} else if (searchMode == 3) {
			senderTabText.setTextColor(context.getResources().getColor(
					ColorRes.text_highlight));
			senderTabIndicator.setVisibility(View.VISIBLE);
		} else if (searchMode == 4) {
			recipientTabText.setTextColor(context.getResources().getColor(
					ColorRes.text_highlight));
			recipientTabIndicator.setVisibility(View.VISIBLE);
		} else if (searchMode == 2) {
			subjectTabText.setTextColor(context.getResources().getColor(
					ColorRes.text_highlight));
			subjectTabIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing until saveListPosition has run in onPause. A saved position past the end is
	 * clamped to the last row: saved 12 with 5 rows gives 4. A value of -1, stored when nothing
	 * was selected or produced by clamping an empty list, clears the selection instead.
	 */
	public void restoreListPosition() {

		if (savedListState == null) {
			return;
		}

		// 获取保存的列表位置
		int mListPosition = savedListState.getInt("listPosition", -1);
		// restoring the position of selection inside List

		if (mListPosition >= listView.getCount()) {
			mListPosition = listView.getCount() - 1;
		}

		if (mListPosition == -1) {
			listView.setSelected(false);
		} else {
			listView.setSelection(mListPosition);
		}
	}

	public void saveListPosition() {
		savedListState = new Bundle();
		// 保存列表位置
		int listPosition = listView.getSelectedItemPosition();
		savedListState.putInt("listPosition", listPosition);
	}

	/**
	 * Seeded from the intent, refreshed from the edit box at the start of each local search, and
	 * used for highlighting in getView.
	 */
	private String										queryText		= "";
	private Account										account;
	/**
	 * When set, local searches cover every account in accountUuids and the server prompt is never
	 * offered.
	 */
	private boolean										allAccounts;
	private String[]									accountUuids;
	private Account[]									accounts;
	/**
	 * Set from the intent and consumed once by onResume.
	 */
	private boolean										queryServer		= false;
	/**
	 * Becomes true in continueServerSearch and is reset only by a text change.
	 */
	private boolean										serverSearchContinued	= false;
	private String										folderName;
	// 1 全部, 2 主题, 3 发件人, 4 收件人
	private int											searchMode		= 1;
	/**
	 * Written in onPause and read after each local search.
	 */
	private Bundle										savedListState	= null;
	private MessagingController							messagingController;
	private MessageInfoLoader							messageListHelper;
	private ActivitySearchListener						searchListener	= new ActivitySearchListener();
	private ListUpdater									listUpdater		= new ListUpdater();
	private View										backButton;
	private TextView									cancelButton;
	private View										searchBar;
	private EditText									searchEdit;
	private LinearLayout										clearButton;
	private ImageView									searchIcon;
	private Handler										handler			= new Handler();
	private LocalSearchTask								localSearchTask	= null;
	private ServerSearchTask							serverSearchTask = null;
	private ServerSearchRunnable						serverSearchRunnable;
	private LocalSearchRunnable							localSearchRunnable;
	/**
	 * Label filter from the intent, cleared by backspace in an empty box; addMessages keeps only
	 * messages whose label list contains this id.
	 */
	private String						smartLabelId;
	private String						smartLabelName;

	private ExecutorService				executor;
	// 标签过滤栏
	private View						labelFilterBar;
	private TextView					labelFilterText;

	/**
	 * Stays null when initAccount finds no suitable account.
	 */
	private AvatarLoader2	avatarCache		= null;

	// 刷新搜索回调
	protected TextWatcher				searchTextWatcher	= new TextWatcher() {

																// Shows the clear button only while the box has
																// text.
																@Override
																public void afterTextChanged(Editable editable) {
																	if (TextUtils.isEmpty(editable
																										.toString())) {
																		clearButton.setVisibility(View.GONE);
																	} else {
																		clearButton.setVisibility(View.VISIBLE);
																	}
																}

																@Override
																public void beforeTextChanged(
																								CharSequence s,
																								int start,
																								int count,
																								int after) {

																}

																@Override
																public void onTextChanged(
																							CharSequence s,
																							int start,
																							int before,
																							int count) {
																	// Any edit leaves the server stage, so the new query
																	// starts with a local search that excludes
																	// X_SEARCHED messages.
																	serverSearchContinued = false;
																	scheduleSearch();// 文本框内容改变调用

																}
															};

	/**
	 * Packs the arguments into extras that readIntent reads back under the same keys, and starts
	 * this screen for a result with request code 0, so the caller receives the cancel result.
	 */
	public static void start(Activity activity, String accountUuid, String folderName,
								boolean isAllAccount, String queryText, boolean queryServer,
								String smartLabelId, String smartLabelName) {
		Intent intent = new Intent(activity, MessageSearchListActivity.class);
		intent.putExtra("extra_account", accountUuid);
		intent.putExtra("extra_folder", folderName);
		intent.putExtra("extra_is_all_account", isAllAccount);
		intent.putExtra("extra_query_str", queryText);
		intent.putExtra("extra_query_server", queryServer);
		intent.putExtra("extra_smart_label_id", smartLabelId);
		intent.putExtra("extra_smart_label_name", smartLabelName);
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * The account is looked up by uuid. accountUuids is built from every configured account and is
	 * used only when allAccounts is set. Missing booleans default to false.
	 */
	private void readIntent(Intent intent) {
		String accountUuid = intent.getStringExtra("extra_account");
		account = Preferences.getPreferences(context).getAccount(accountUuid);
		folderName = intent.getStringExtra("extra_folder");
		allAccounts = intent.getBooleanExtra("extra_is_all_account", false);
		accounts = Preferences.getPreferences(context).getAccounts();
		if (accounts != null) {
			accountUuids = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				accountUuids[i] = accounts[i].getUuid();
			}
		}

		queryText = intent.getStringExtra("extra_query_str");
		queryServer = intent.getBooleanExtra("extra_query_server", false);
		smartLabelId = intent.getStringExtra("extra_smart_label_id");
		smartLabelName = intent.getStringExtra("extra_smart_label_name");
	}

	/**
	 * Reads the address from the tag set in getView. Without an avatar loader, or when the cache
	 * has an entry with no bitmap, the default avatar from AvatarUtils.setAvatar is shown. A
	 * cached bitmap is rounded and shown at once. With no cache entry, the default is shown and
	 * the loader is asked for the avatar; its listener, replaced on every call, posts to the UI
	 * thread and hands the bitmap to setAvatarBitmap.
	 */
	private void loadSenderAvatar(ImageView imageView, Address address) {
		if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
			final String addr = (String) imageView.getTag();
			final ImageView avatar = imageView;
			if (avatarCache != null) {
				avatarCache.setListener(new AvatarLoader2.AvatarListener() {

					@Override
					public void onAvatarLoaded(final String address, final Bitmap bitmap) {
						if (bitmap != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The list may be gone by the time the loader answers.
									if (null == listView) {
										return;
									}
									setAvatarBitmap(bitmap, address);
								}
							});
						}
					}

					@Override
					public void onAvatarFailed(String address, Throwable throwable) {

					}

					@Override
					public void onFinished() {

					}
				});

				AvatarUtils.CachedAvatar cached = AvatarUtils.loadAvatar(context, addr);
				if (cached != null) {
					if (cached.bitmap != null) {
						Bitmap roundBitmap = AvatarUtils.toRoundedBitmap(cached.bitmap,
								CommonUtils.dpToPx(context, 80.0F));
						avatar.setImageBitmap(roundBitmap);
					} else {
						AvatarUtils.setAvatar(context, account, avatar, address);
					}
				} else {
					AvatarUtils.setAvatar(context, account, avatar, address);
					avatarCache.requestAvatar(addr);

				}
			} else {
				AvatarUtils.setAvatar(context, account, avatar, address);
			}
		}
	}

	/**
	 * Applies a loaded bitmap to every visible row whose avatar tag equals the address, so rows
	 * recycled to another address keep their own image. Offscreen rows are not touched; they load
	 * again in getView.
	 */
	private void setAvatarBitmap(Bitmap bitmap, String address) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
			if (view == null) {
				continue;
			}
			ImageView avatar = (ImageView) view.findViewById(IdRes.item_avatar);
			if (avatar != null) {
				final String addr = (String) avatar.getTag();
				if (!TextUtils.isEmpty(addr) && address.equals(addr)) {
					bitmap = AvatarUtils.toRoundedBitmap(bitmap,
							CommonUtils.dpToPx(context, 80.0F));
					avatar.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * When the enterprise switch is on, the search covers a single account and the row's forwarded
	 * field is set, the message opens in MessagePolymerizationActivity. Otherwise a message in the
	 * drafts folder opens for editing, and any other message opens in MessageView with a one-item
	 * list. The row is then marked read, so later redraws show it without the unread marker.
	 */
	private void openMessage(MessageSummary message) {
		if (message == null) {
			return;
		}
		if (Mail189App.enterpriseSwitchEnabled && !allAccounts && message.forwarded) {
			openPolymerization(message);
		} else {
			if (context.getResources().getString(StringRes.drafts_folder_name)
						.equalsIgnoreCase(message.folderName)) {
				MessageCompose.startEditDraft(context, account, message.toMessageReference());
			} else {
				final MessageReference ref = message.toMessageReference();
				ArrayList<MessageReference> listMessageReferences = new ArrayList<MessageReference>();
				listMessageReferences.add(ref);
				MessageView.start(context, ref, listMessageReferences, new Intent());
			}
		}
		message.read = true;
	}

	/**
	 * Passes the row's ccList and a one-element uid list.
	 */
	private void openPolymerization(MessageSummary message) {
		String ccList = message.ccList;
		String messageUid = message.messageUid;
		ArrayList<String> uids = new ArrayList<String>();
		uids.add(messageUid);
		MessagePolymerizationActivity.start(context, account.getUuid(), folderName, messageUid,
											uids, ccList);
	}

	/**
	 * 添加搜索结果的邮件
	 * 
	 * @param account
	 * @param folder
	 * @param messages
	 */
	private void addMessages(Account account, String folder, List<Message> messages) {

		// Works on a copy of the callback's list. A message is dropped unless it passes every
		// active filter: not seen when unreadOnly is set, flagged when starOnly is set, at least
		// one attachment when attachmentsOnly is set, and carrying smartLabelId when a label is
		// set.
		List<Message> tempMessages = new ArrayList<Message>(messages);// 获取messages的临时变量
		List<MessageSummary> messagesToAdd = new ArrayList<MessageSummary>();
		List<MessageSummary> messagesToRemove = new ArrayList<MessageSummary>();

		for (Message message : tempMessages) {
			if (unreadOnly && message.isSet(Flag.SEEN)) {
				continue;
			}
			if (starOnly && !message.isSet(Flag.FLAGGED)) {
				continue;
			}
			// 判断是否有附件
			if (attachmentsOnly) {
				try {
					// A message that is not a LocalMessage throws here, and the empty catch keeps
					// it instead of dropping it.
					LocalStore.LocalMessage localMessage = (LocalStore.LocalMessage) message;
					if (localMessage.getAttachmentCount() == 0) {
						continue;
					}
				} catch (Exception e) {
				}
			}

			if (!TextUtils.isEmpty(smartLabelId)) {
				boolean tagFlag = false;
				String labels = message.getLabelList();
				try {
					if (!TextUtils.isEmpty(labels)) {
						// Labels are separated by '&' and matched whole: with labels 5&12, id 12
						// matches but id 1 does not.
						String[] tempLabels = labels.split("&");
						if (tempLabels != null) {
							for (int i = 0; i < tempLabels.length; i++) {
								if (smartLabelId.equals(tempLabels[i])) {
									tagFlag = true;
									break;
								}

							}
						}
					}
				} catch (Exception e) {
				}
				if (!tagFlag) {
					continue;
				}

			}
			MessageSummary summary = adapter.findItem(message);
			// A deleted message removes its existing row, if there is one; otherwise the message
			// becomes a new row or refreshes its existing row.
			if (message.isSet(Flag.DELETED)) {
				if (summary != null) {
					messagesToRemove.add(summary);
				}
			} else {
				Folder messageFolder = message.getFolder();
				Account account2 = messageFolder.getAccount();
				// A new row is filled using the account of the message's own folder, which matters
				// in all-account searches. An existing row is unmarked so removeMarkedItems keeps
				// it, and is refilled using the callback's account.
				if (summary == null) {
					summary = new MessageSummary();
					MessageFolderContext folderContext = new MessageFolderContext(context,
																					messageFolder,
																					account2);
					messageListHelper.loadMessageInfo(summary, message, folderContext, account2);
					messagesToAdd.add(summary);
				} else {
					summary.encrypted = false;
					MessageFolderContext folderContext = new MessageFolderContext(context,
																					messageFolder,
																					account);
					messageListHelper.loadMessageInfo(summary, message, folderContext,
														account);
				}
			}
		}

		if (messagesToRemove.size() > 0) {
			listUpdater.removeItems(messagesToRemove);
		}
		// Called even with an empty list, which still resorts and notifies the adapter.
		listUpdater.addItems(messagesToAdd);
	}
}
