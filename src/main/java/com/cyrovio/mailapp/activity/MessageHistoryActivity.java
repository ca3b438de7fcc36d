/*
 * Shows the account's received-message history as a vertical list that loads 25 records per page
 * from the mail API. onCreate resolves the account from the intent, builds the list and adapter,
 * wires the views, then starts a HistoryLoadTask for page 1 on a shared two-thread pool. The
 * scroll listener asks for the next page once the user stops at the last item and fewer items are
 * loaded than the server's total. Each task shows a loading dialog, fetches its page off the main
 * thread, then on the main thread appends the records, updates total, and refreshes the adapter.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.MessageHistoryAdapter;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.MessageHistoryInfo;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 已收邮件
 */
public class MessageHistoryActivity extends K9Activity {
    /**
     * Set to this activity in onCreate; HistoryLoadTask casts it to Activity for the dialog and
     * reads resources through it.
     */
    protected Context context;
    protected Account account;
    /**
     * Used as the intent extra key by both start and onCreate, so the two stay in step.
     */
    protected static String accountUid = "account_uid";
    /**
     * Created lazily by initTimeFormat and shared by every load task this activity starts.
     */
    protected ExecutorService executor;


    protected NavigationActionBar actionBar;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected MessageHistoryAdapter adapter;
    /**
     * The list passed to the adapter; onPostExecute appends each page's records here, then
     * notifies the adapter.
     */
    protected List<MessageHistoryInfo.ReceivedRecordInfo> records;
    /**
     * Index of the last visible row, recorded by the scroll listener each time the scroll state
     * changes.
     */
    private int lastVisiblePosition;
    /**
     * Server-reported record count from the latest successful response; 0 until the first page
     * returns, so the first scroll check cannot match it.
     */
    private int total = 0;
    /**
     * Number of the highest page requested so far; starts at 1 because onCreate loads page 1.
     */
    private int page = 1;

    /**
     * Must run after account and context are set, since the adapter is built from both.
     */
    private void setupAdapter() {
        records = new ArrayList<MessageHistoryInfo.ReceivedRecordInfo>();
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The cast holds because records was just created as an ArrayList on the line above.
        adapter = new MessageHistoryAdapter(context, (ArrayList<MessageHistoryInfo.ReceivedRecordInfo>) records, account);
    }

    /**
     * Synchronized so that concurrent callers still end up sharing a single pool.
     */
    protected synchronized Executor initTimeFormat() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
        return executor;
    }

    /**
     * Relies on setupAdapter having run, because layoutManager and adapter are attached here.
     */
    protected void setupViews() {
        actionBar = (NavigationActionBar) findViewById(IdRes.alias_actionbar);
        actionBar.setEditMode(true);
        actionBar.setTitle(context.getResources().getString(StringRes.mailbox_message_history));
        actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageHistoryActivity.this.onBackPressed();
            }
        });
        actionBar.getActionButton().setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(IdRes.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Loads the next page only when scrolling has come to rest on the final item. Example:
        // total 60, 25 items loaded, last visible index 24, so 24 + 1 == 25 and 25 != 60, so page
        // 2 is requested.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }
                // Checked only in the idle state, so a fling that passes the bottom starts at most
                // one load when it stops.
                if (adapter != null && newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    // Once the item count reaches total, for example 60 of 60 after three pages,
                    // no further request is made.
                    if (adapter.getItemCount() != total) {
                        // The page number moves forward before the request is made. It is
                        // stepped back when the request fails.
                        page++;
                        // Each page gets a new task, because a task instance runs once; it is
                        // registered with the registry from getLoader().
                        new HistoryLoadTask(page, getLoader())
                                .executeOnExecutor(initTimeFormat());
                    }
                }
            }
        });
    }

    /**
     * Only the counter is reset; records and total keep their current values.
     */
    public void resetPage(){
        page = 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.history_activity);
        context = this;

        // The extra may be absent when start found no account at all.
        String uuid = getIntent().getStringExtra(accountUid);
        account = Preferences.getPreferences(context).getAccount(uuid);
        // With no matching account there is nothing to show, so the activity closes before any
        // view or task is set up.
        if (account == null) {
            finish();
            return;
        }

        setupAdapter();
        setupViews();

        // Page 1 is passed literally here, matching the initial value of the page field.
        new HistoryLoadTask(1, getLoader())
                .executeOnExecutor(initTimeFormat());
    }

    /**
     * One page load: the dialog is shown before the request, the API is called off the main
     * thread, and results are merged on the main thread.
     */
    class HistoryLoadTask extends
            AutoCancelTask<Void, Void, MessageHistoryInfo> {

        /**
         * Hides the outer page counter; onPostExecute compares the two to decide whether to roll
         * the counter back.
         */
        private int page;
        private DialogUtils.LoadingDialog loadDialog = null;
        private Activity activity;
        private MailApiClient api;


        HistoryLoadTask(int page,
                        CancelRegistry registry) {
            super(registry);
            this.page = page;
            activity = (Activity) context;
        }

        /**
         * Reuses this task's dialog when it exists and is hidden; otherwise asks DialogUtils for a
         * new one, and nothing is shown while the activity is finishing.
         */
        private void showLoadDialog(String msg) {
            if (activity != null && !activity.isFinishing()) {
                if (loadDialog != null && !loadDialog.isShowing()) {
                    loadDialog.show();
                } else {
                    loadDialog = DialogUtils.showLoadingDialog(activity, msg);
                }
            }
        }

        @Override
        protected MessageHistoryInfo doInBackground(Void... params) {
            Log.d("MessageHistoryActivity", "doInBackground: agent");
            // The client is obtained per task from the account's email and the user name derived
            // by CommonUtils.
            api = MailApiClient.
                    getUserInstance(account.getEmail(),
                            CommonUtils.getAccountUserName(account));
            MessageHistoryInfo messageHistoryInfo = null;
            try {
                // Asks for this task's page, 25 records per page; the empty string is passed
                // through unchanged.
                messageHistoryInfo = api.getMessageHistory(page, 25, "");
                Log.d("MessageHistoryActivity", "run: messageHistoryInfo.code->" + messageHistoryInfo.code + ",desc->" + messageHistoryInfo.desc + ",total->" + messageHistoryInfo.total);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null here means the request threw IOException; onPostExecute treats that like a
            // non-zero code.
            return messageHistoryInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog is visible while the
            // request is in flight.
            showLoadDialog(context.getResources().getString(StringRes.request_data_hint));
        }

        @Override
        protected void onPostExecute(MessageHistoryInfo messageHistoryInfo) {
            super.onPostExecute(messageHistoryInfo);
            // Returns before touching the dialog or the adapter if the activity is closing.
            if (MessageHistoryActivity.this.isFinishing()) return;
            loadDialog.dismiss();
            // A code of 0 marks success; on failure the counter is stepped back only if it still
            // points at this task's page. Example: page 3 fails while the counter is 3, so the
            // counter goes to 2 and the next scroll asks for page 3 again.
            if (messageHistoryInfo != null && messageHistoryInfo.code == 0) {
                total = messageHistoryInfo.total;
                List<MessageHistoryInfo.ReceivedRecordInfo> list = messageHistoryInfo.receivedRecordList;
                if (list != null) {
                    records.addAll(list);
                }
            } else if (page > 1 && MessageHistoryActivity.this.page == page) {
                // Never steps back from page 1, and leaves the counter alone if a later request
                // has already moved it past this page.
                MessageHistoryActivity.this.page--;
            }
            // Called on both success and failure, so the list redraws either way.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 邮件的历史记录
     */
    public static void start(Context context, Account account) {
        // Builds the launch intent, falling back to the default account when none is given.
        Intent intent = new Intent(context, MessageHistoryActivity.class);
        if (account == null) {
            account = Preferences.getPreferences(context).getDefaultAccount();
        }
        // If no account can be found, the extra is left out and onCreate closes the activity.
        if (account != null) {
            intent.putExtra(accountUid, account.getUuid());
        }
        context.startActivity(intent);

    }
}
