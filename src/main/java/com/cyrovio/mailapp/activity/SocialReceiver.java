/*
 * Shows who received a given message: an Android screen that reads an account id and a message id
 * from its launch intent, fetches the receiver list off the main thread through MailApiClient, and
 * fills a ListView with address, name, date and avatar rows. onCreate reads the extras and builds
 * the views, onResume calls loadReceivers, and onPause cancels any running task, so a load cut
 * short is started again on the next resume. The loaded flag is set only after a load that ends
 * without error, and it keeps later resumes from fetching again. A state panel takes the list's
 * place for empty, no-network, failed and unavailable cases, chosen by the int code passed to
 * showState.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.DateFormatUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.SocialReceiverInfo.Receiver;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

public class SocialReceiver extends K9Activity {
	private ListView listView;
	private BaseAdapter adapter;
	private Context context;
	private Account account;
	/**
	 * Message whose receivers are listed; taken from the "message_id" extra and passed to every
	 * load.
	 */
	private String messageId;
	/**
	 * Null when no fetch is running; cancelLoadTask resets it.
	 */
	private ReceiverLoadTask loadTask;
	private StateViews stateViews;
	// 标题
	private NavigationActionBar navigationBar;

	protected DialogUtils.LoadingDialog progressDialog = null;
	/**
	 * Set only by a finished load without error, even when the result is empty; once true,
	 * loadReceivers returns at once.
	 */
	private boolean loaded = false;

	/**
	 * Cancels the task, drops it from the activity's loader registry and clears the field, so
	 * loadReceivers always builds a fresh task after calling this.
	 */
	private void cancelLoadTask() {
		if (loadTask != null) {
			loadTask.cancel();
			getLoader().remove(loadTask);
			loadTask = null;
		}
	}

	/**
	 * The account stays null when the uuid extra is missing or empty, and loadReceivers then shows
	 * state 4.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		String accountUUID = intent.getStringExtra("account_uuid");
		if (!TextUtils.isEmpty(accountUUID)) {
			account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUUID);
		}
		this.messageId = intent.getStringExtra("message_id");
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		listView = (ListView) findViewById(com.cyrovio.mailapp.IdRes.receiverList);
		adapter = new ReceiverAdapter(this);
		listView.setAdapter(adapter);
		this.navigationBar = (NavigationActionBar) findViewById(com.cyrovio.mailapp.IdRes.navigationBar);
		if (navigationBar != null) {
			navigationBar.setTitle(this.getResources().getString(StringRes.socialReceiverTitle));
			navigationBar.getActionButton().setVisibility(View.GONE);
			navigationBar.setEditMode(true);
			navigationBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SocialReceiver.this.onBackPressed();
				}
			});
		}
		stateViews = new StateViews();
		stateViews.container = (LinearLayout) findViewById(com.cyrovio.mailapp.IdRes.stateContainer);
		stateViews.icon = (ImageView) findViewById(com.cyrovio.mailapp.IdRes.stateIcon);
		stateViews.messageView = (TextView) findViewById(com.cyrovio.mailapp.IdRes.stateText);
		stateViews.actionButton = (Button) findViewById(com.cyrovio.mailapp.IdRes.stateActionButton);
		stateViews.feedbackButton = (Button) findViewById(com.cyrovio.mailapp.IdRes.stateFeedbackButton);

		// The action button is hidden in every state that showState sets, and its click does
		// nothing.
		stateViews.actionButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
			}
		});

		// Feedback opens a portal page for the account's address; without an account the click is
		// ignored.
		stateViews.feedbackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (account != null) {
					AppStatistic.trackEvent(context, "Feedback");
					new PortalPageLauncher(context, account.getEmail(), getResources().getString(
							StringRes.feedbackTitle)).openPage();
				}
			}
		});
		// Starts with the list shown and the panel hidden until a load decides otherwise.
		showState(0);
	}

	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.cyrovio.mailapp.LayoutRes.socialReceiver);
		context = this;
		readIntentExtras();
		initViews();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling here hides the loading dialog and leaves loaded false if no result arrived,
		// so onResume loads again.
		cancelLoadTask();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadReceivers(messageId);
	}

	/**
	 * Runs on the task's background thread and needs a non-null account, which loadReceivers
	 * checks before any task starts; doInBackground catches the declared exceptions.
	 */
	private List<Receiver> fetchReceivers(String messageId) throws CancellationException, IOException {
		String userName = CommonUtils.getUserName(account);
		MailApiClient client = MailApiClient.forAccount(account.getEmail(), userName);
		return client.getReceivers(messageId);
	}

	/**
	 * Views of the state panel shown instead of the list; filled once in initViews.
	 */
	static class StateViews {
		private LinearLayout container;
		private ImageView icon;
		private TextView messageView;
		private Button actionButton;
		private Button feedbackButton;
	}

	/**
	 * A hidden dialog left from earlier is shown again as it was, keeping its old text; otherwise
	 * any showing dialog is dismissed and a new one is built with this message. Nothing is shown
	 * once the activity is finishing.
	 */
	protected void showProgressDialog(String message) {
		if (!isFinishing()) {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();

			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = DialogUtils.showLoadingDialog(this, message);
			}
		}
	}

	/**
	 * Returns without starting anything when the message id is empty or the account is null, so
	 * the screen opens with both extras set.
	 */
	public static void start(Context context, Account account, String messageId) {
		if (TextUtils.isEmpty(messageId)) {
			return;
		}
		if (account == null) {
			return;
		}
		Intent intent = new Intent(context, SocialReceiver.class);
		intent.putExtra("account_uuid", account.getUuid());
		intent.putExtra("message_id", messageId);
		context.startActivity(intent);
	}

	/**
	 * Checks run in this order: already loaded, then no network (state 2), then empty id (state
	 * 1), then missing account (state 4). Only then is the previous task cancelled before a new
	 * one starts.
	 */
	public void loadReceivers(String messageId) {
		if (loaded) {
			return;
		}
		if (CommonUtils.getActiveNetworkInfo(context) == null) {
			showState(2);
			return;
		}
		if (TextUtils.isEmpty(messageId)) {
			showState(1);
			return;
		}
		if (account == null) {
			showState(4);
			return;
		}
		// Cancel clears loadTask, so the null check below always passes and a new task starts on
		// the app's shared executor.
		cancelLoadTask();
		if (loadTask == null) {
			loadTask = new ReceiverLoadTask(getLoader(), messageId);
			loadTask.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor());
		}

	}

	/**
	 * Fetches the receivers in the background and reports to the screen on the main thread; it is
	 * registered with a CancelRegistry so the activity's loader can cancel it, and it removes
	 * itself when done or cancelled.
	 */
	public class ReceiverLoadTask extends AutoCancelTask<Void, Void, List<Receiver>> {
		private String messageId;
		/**
		 * Set in doInBackground when the fetch throws; read in onPostExecute to choose state 3.
		 */
		private Exception error;

		public ReceiverLoadTask(CancelRegistry cancelController, String messageId) {
			super(cancelController);
			this.messageId = messageId;
		}

		protected void onPostExecute(List<Receiver> result) {
			super.onPostExecute(result);
			if (mAutoCancelController != null) {
				mAutoCancelController.remove(this);
			}
			dismissProgressDialog();
			// On error loaded stays false, so the next onResume retries; an empty list instead
			// counts as loaded and shows state 1 with no retry.
			if (error != null) {
				showState(3);
				return;
			}
			loaded = true;
			if (result != null && !result.isEmpty()) {
				showState(0);
				((ReceiverAdapter) adapter).setReceivers(result);
			} else {
				showState(1);
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				showProgressDialog(getResources().getString(StringRes.loadingMessage));
			}
		}

		/**
		 * Removes itself from the registry and hides the dialog before the base cancel runs.
		 */
		public void cancel() {
			if (mAutoCancelController != null) {
				mAutoCancelController.remove(this);
			}
			dismissProgressDialog();
			super.cancel();
		}

		/**
		 * Only CancellationException and IOException are caught; each returns null with error set,
		 * and other exceptions are not caught here.
		 */
		protected List<Receiver> doInBackground(Void... params) {
			try {
				return fetchReceivers(messageId);
			} catch (CancellationException e) {
				error = e;
				return null;
			} catch (IOException e) {
				error = e;
				return null;
			}
		}

	}

	/**
	 * State codes: 0 list, 1 no receivers, 2 no network, 3 load failed, 4 unavailable; any other
	 * code shows the list as 0 does. Each non-zero case sets an icon and text and hides both
	 * buttons; the text and tag given to the action button stay on it while it is hidden.
	 */
	private void showState(int state) {
		if (state == 0) {
			stateViews.container.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			stateViews.container.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			if (state == 4) {
				stateViews.icon.setImageResource(com.cyrovio.mailapp.DrawableRes.stateUnavailableIcon);
				stateViews.messageView.setText(getString(StringRes.unavailableMessage));
				stateViews.actionButton.setVisibility(View.GONE);
				stateViews.feedbackButton.setVisibility(View.GONE);
			} else if (state == 1) {
				stateViews.icon.setImageResource(com.cyrovio.mailapp.DrawableRes.stateEmptyIcon);
				stateViews.messageView.setText(getString(StringRes.noReceiversMessage));
				stateViews.actionButton.setVisibility(View.GONE);
				stateViews.actionButton.setText(getString(StringRes.addReceiverButton));
				stateViews.actionButton.setTag("add");

				stateViews.feedbackButton.setVisibility(View.GONE);
			} else if (state == 2) {
				stateViews.icon.setImageResource(com.cyrovio.mailapp.DrawableRes.stateNoNetworkIcon);
				stateViews.messageView.setText(getString(StringRes.noNetworkMessage));
				stateViews.actionButton.setVisibility(View.GONE);
				stateViews.actionButton.setText(getString(StringRes.reloadButton));
				stateViews.actionButton.setTag("reload");
				stateViews.feedbackButton.setVisibility(View.GONE);
			} else if (state == 3) {
				stateViews.icon.setImageResource(com.cyrovio.mailapp.DrawableRes.stateErrorIcon);
				stateViews.messageView.setText(getString(StringRes.loadFailedMessage));
				stateViews.actionButton.setVisibility(View.GONE);
				stateViews.actionButton.setText(getString(StringRes.retryButton));
				stateViews.actionButton.setTag("reload");
				stateViews.feedbackButton.setVisibility(View.GONE);
			} else {
				stateViews.container.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Backs the list with its own copy of the receivers; setReceivers replaces the contents and
	 * refreshes the view.
	 */
	private class ReceiverAdapter extends BaseAdapter {
		private List<Receiver> receivers;
		private Context context;

		public ReceiverAdapter(Context context) {
			this.context = context;
			receivers = new ArrayList<Receiver>();
		}

		/**
		 * A null list is ignored and the current rows stay; otherwise the contents are cleared and
		 * copied in, so later changes to the caller's list do not show.
		 */
		public void setReceivers(List<Receiver> Receivers) {
			if (Receivers == null) {
				return;
			}
			if (this.receivers == null) {
				this.receivers = new ArrayList<Receiver>();
			}
			this.receivers.clear();
			this.receivers.addAll(Receivers);
			this.notifyDataSetChanged();
		}

		public int getCount() {
			return receivers == null ? 0 : receivers.size();
		}

		public Object getItem(int position) {
			return receivers == null || receivers.isEmpty() ? null : receivers.get(position);
		}

		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView and its cached holder when given; otherwise a new view is inflated
		 * without a parent and tagged with a fresh holder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(com.cyrovio.mailapp.LayoutRes.socialReceiverItem,
						null);
			}
			ReceiverViewHolder holder = (ReceiverViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ReceiverViewHolder();
				holder.addressView = (TextView) convertView.findViewById(com.cyrovio.mailapp.IdRes.receiverAddress);
				holder.nameView = (TextView) convertView.findViewById(com.cyrovio.mailapp.IdRes.receiverName);
				holder.avatarView = (ImageView) convertView.findViewById(com.cyrovio.mailapp.IdRes.receiverAvatar);
				holder.dateView = (TextView) convertView.findViewById(com.cyrovio.mailapp.IdRes.receiverDate);
				convertView.setTag(holder);
			}
			Receiver receiver = (Receiver) getItem(position);
			holder.addressView.setText(receiver.address);
			long receiveDate = receiver.receiveDate;
			// A date of zero or below shows a placeholder string instead of a formatted date.
			if (receiveDate <= 0) {
				holder.dateView.setText(getResources().getString(StringRes.noReceiveDate));
			} else {
				holder.dateView.setText(DateFormatUtils.formatDate(new Date(receiveDate)));
			}
			String sendName = receiver.sendName;
			// A blank or whitespace-only name falls back to a default label; any other name is
			// trimmed, e.g. "  sales " becomes "sales".
			if (sendName == null || TextUtils.isEmpty(sendName.trim())) {
				sendName = getString(StringRes.defaultSenderName);
			}else {
				sendName = sendName.trim();
			}
			holder.nameView.setText(sendName);
			// The trimmed address, or a fixed placeholder when it is blank, is used only for the
			// avatar lookup; the address label above keeps the raw value.
			String email = receiver.address;
			if(TextUtils.isEmpty(email.trim())){
				email = "default@mail.example";
			}else {
				email = email.trim();
			}
			// The avatar comes from the account plus an Address built from the email and the
			// chosen display name.
			Address ramdomAddress = new Address(email, sendName);
			AvatarUtils.loadAvatar(SocialReceiver.this.context, account, holder.avatarView, ramdomAddress);
			return convertView;
		}

		class ReceiverViewHolder {

			public TextView addressView;

			public TextView nameView;

			public ImageView avatarView;

			public TextView dateView;
		}

	}
}
