/*
 * Shows one sender's saved SMS conversations, one row per addressee, and lets the user open, reply
 * to, search or delete them. initViews reads the sender, the uuids and the account from the
 * launching Intent, loads the grouped cursor from dao.queryThreadList and binds it through
 * ThreadAdapter. The long-press menu and the edit-mode delete action gather list positions, record
 * their row ids with captureIds, and pass the positions to confirmDelete. deleteItems then turns
 * each id into an addressee and removes all of that addressee's messages. The cursor, checkList,
 * editMode and cancelled are shared with the base class, and setupNormalMode and setupEditMode
 * swap the navigation bar actions to match the mode.
 */
package com.cyrovio.mailapp.smsrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.ToastUtil;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.SendingSmsActivity;
import com.cyrovio.mailapp.smsrecord.bean.PhoneAddress;
import com.cyrovio.mailapp.activity.DialogFactory;
import com.cyrovio.mailapp.smsrecord.bean.SMSHistoryGroupBean;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.AccountStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 短信对话页面
 *
 */
public class SmsThreadActivity extends SMSHistory_BaseActivity<SMSHistoryGroupBean> implements
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Row ids for the positions last passed to captureIds, in the same order. deleteItems uses
     * them only when their count equals the number of indexes it receives; otherwise it reads ids
     * from the adapter. Null until the first capture.
     */
    private long[] pendingIds;

    /**
     * 在界面线程上记录所选条目的行id，供后台删除使用
     */
    final void captureIds(Integer[] positions) {
        // Fills the array by index so that pendingIds[i] belongs to positions[i]. For example,
        // positions {3, 7} store the ids of rows 3 and 7 in that order. The adapter returns 0 for
        // a position its cursor cannot reach.
        pendingIds = new long[positions.length];
        for (int i = 0; i < positions.length; i++) {
            pendingIds[i] = adapter.getItemId(positions[i]);
        }
    }

    /**
     * The extra keys must match the ones initViews reads: addresser, uuid and currentUuid.
     */
    public static void startThread(Context context, String addresser, String uuid, String currentUuid) {
        Intent intent = new Intent(context, SmsThreadActivity.class);
        intent.putExtra("addresser", addresser);
        intent.putExtra("uuid", uuid);
        intent.putExtra("currentUuid", currentUuid);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void initViews() {
        super.initViews();
        // Passes the launch Intent through onNewIntent, which here only defers to the base class.
        onNewIntent(getIntent());

        ListView listView = getListView();
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        navigationBar = (NavigationActionBar) findViewById(R.id.nav_bar);
        navigationBar.setTitle("发送记录");

        // addresser filters every dao query on this screen. uuid is only forwarded when a
        // conversation is opened.
        addresser = getIntent().getStringExtra("addresser");
        uuid = getIntent().getStringExtra("uuid");
        String currentUuid = getIntent().getStringExtra("currentUuid");
        // The account is looked up by currentUuid and is used later for replies and for the uuid
        // passed on when a conversation is opened.
        account = AccountStore.getInstance(this).getAccount(currentUuid);

        // A null keyword becomes an empty string in the dao, so every LIKE pattern is %% and the
        // whole unfiltered list loads.
        mCursor = dao.queryThreadList(addresser, null);
        adapter = new ThreadAdapter(getApplicationContext(), mCursor);
        setListAdapter(adapter);
        syncCheckList();

        /** 返回 */
        navigationBar.getBackView().setOnClickListener(new ThreadBackClickListener(this));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The menu is offered only outside edit mode. Its listener keeps both the row id and the
        // position of the pressed row.
        if (!editMode) {
            ArrayList<String> mItemList = new ArrayList<String>();
            mItemList.add("写短信");
            mItemList.add("删除");
            DialogFactory.showListDialog(this, "选择操作", mItemList, new ThreadItemMenuListener(this, id, position));
        }

        // 返回true表示已处理事件消耗, 否则ListView会处理OnItemClickListener
        return !editMode;
    }

    @Override
    protected final Cursor queryCursor(final String keyword) {
        // Search hook for the base class: the keyword is matched against body, display_name,
        // pinyin and initials, and one row comes back per addressee.
        return dao.queryThreadList(addresser, keyword);
    }

    @Override
    protected final void refreshCursor() {
        super.refreshCursor();
        adapter.notifyDataSetChanged();
        // When a refresh leaves the list empty, the screen falls back to normal mode, which
        // restores the edit and search actions.
        if (adapter.getCount() <= 0) {
            setupNormalMode();
        }
    }

    @Override
    protected final void deleteItems(Integer[] indexes) {
        // Null indexes count as zero, so the loop below does not run.
        int size = indexes != null ? indexes.length : 0;
        final long[] ids = pendingIds;
        SQLiteDatabase db = dao.getDatabase();
        // When every row is checked, all of the sender's messages go in a single delete, and
        // indexes and ids are ignored.
        if (isAllChecked()) {
            dao.deleteMessages(addresser, null, db);
        } else {
            // More than 10 deletions share one transaction. For example, 12 selected rows commit
            // together, while 5 rows are each committed on their own.
            if (size > 10)
                db.beginTransaction();
            // Walks from the last index to the first. ids[i] still pairs with indexes[i] because
            // captureIds kept their order.
            for (int i = size - 1; i >= 0; --i) {
                // Stopping here leaves the earlier deletes in place. Within a transaction they are
                // still committed, because the break continues on to setTransactionSuccessful.
                if (cancelled)
                    break;
                // Uses the row ids recorded on the UI thread when the delete was requested; only
                // without them is the adapter's cursor read at that position.
                int poi = indexes[i];
                // The grouped row is looked up by _id only to learn its addressee. The following
                // delete removes every message to that addressee, not just that row.
                SMSHistoryGroupBean itemBean = dao.getThreadById(addresser,
                        ids != null && ids.length == size ? ids[i] : adapter.getItemId(poi));
                String addressee = itemBean.addressee;
                dao.deleteMessages(addresser, addressee, db);
            }
            if (size > 10) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        // Closes the database that dao.getDatabase opened for this batch. The dao delete calls do
        // not close it themselves.
        db.close();
        super.deleteItems(indexes);
    }

    @Override
    protected final void onSmsChanged() {
        super.onSmsChanged();
        // Re-runs the unfiltered query. CursorAdapter.changeCursor swaps the new cursor in and
        // closes the old one.
        mCursor = dao.queryThreadList(addresser, null);
        ((ThreadAdapter) adapter).changeCursor(mCursor);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap flips the row's flag in checkList. notifyDataSetChanged rebinds the
        // rows so the check box shows the new state.
        if (editMode) {
            boolean checked = checkList.get(position);
            checkList.set(position, !checked);
            adapter.notifyDataSetChanged();
        } else {
            // id is the _id column of the tapped grouped row. The dao turns it into the addressee
            // whose message history is opened next.
            SMSHistoryGroupBean item = dao.getThreadById(addresser, id);
            SmsHistoryActivity.start(this, addresser, item.addressee, uuid, account.getUuid());
        }
    }

    @Override
    protected final void setupNormalMode() {
        navigationBar.clearActions();
        navigationBar.addAction(new ThreadNormalFirstAction(this));
        navigationBar.addAction(new ThreadNormalSecondAction(this));
        syncCheckList();
    }

    @Override
    protected final void setupEditMode() {
        navigationBar.clearActions();
        navigationBar.addAction(new ThreadEditFirstAction(this));
        navigationBar.addAction(new ThreadEditSecondAction(this));
    }

    /**
     * Binds rows from the queryThreadList cursor, whose columns are _id, count(*), addressee,
     * display_name, body and sendate.
     */
    final class ThreadAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public ThreadAdapter(Context context, Cursor c) {
            super(context, c);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final long getItemId(int position) {
            // Returns 0 when the cursor is invalid or cannot move to the position, so callers such
            // as captureIds get 0 rather than an exception.
            if (mDataValid && mCursor != null) {
                if (mCursor.moveToPosition(position)) {
                    return mCursor.getLong(mRowIDColumn);
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            final TextView name = (TextView) view.findViewById(R.id.name);
            final TextView time = (TextView) view.findViewById(R.id.time);
            final TextView subject = (TextView) view.findViewById(R.id.subject);
            final TextView count = (TextView) view.findViewById(R.id.count);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);

            // Column 1 is count(*), which has no column name, so it is read by index.
            int _count = cursor.getInt(1);
            /* name */
            String _name = cursor.getString(cursor.getColumnIndex("display_name"));
            // A conversation without a stored display name shows its addressee instead.
            if (TextUtils.isEmpty(_name)) {
                _name = cursor.getString(cursor.getColumnIndex("addressee"));
            }
            /* date */
            long _date = cursor.getLong(cursor.getColumnIndex("sendate"));
            /* body */
            String _snippet = cursor
                    .getString(cursor.getColumnIndex("body"));

            name.setText(_name);
            String timeFormat = "yyyy";
            SimpleDateFormat df1 = new SimpleDateFormat(timeFormat);
            String now_year = df1.format(new Date(System.currentTimeMillis()));
            String date_year = df1.format(new Date(_date));
            // Both dates are formatted as a four-digit year and compared as strings. A message
            // sent in the current year shows only month and day; an older one also shows its year.
            if (now_year.equals(date_year))
                timeFormat = "MM月 dd日";
            else
                timeFormat = "yyyy年MM月 dd日";
            SimpleDateFormat df = new SimpleDateFormat(timeFormat);
            time.setText(df.format(new Date(_date)));
            subject.setLines(2);
            subject.setEllipsize(TextUtils.TruncateAt.END);
            subject.setText(_snippet);

            // The counter is hidden for single-message conversations. A count of 3 shows the text
            // "3".
            if (_count <= 1) {
                count.setVisibility(View.GONE);
            } else {
                count.setVisibility(View.VISIBLE);
                count.setText(String.valueOf(_count));
            }

            // By default the check box consumes taps. In edit mode this listener is replaced with
            // one that records the check.
            checkBox.setOnClickListener(new ThreadCheckBoxClickListener(this));
            if (editMode) {
                // Uses the cursor's own position so that the checkList index matches the list row
                // being bound.
                final int position = cursor.getPosition();
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(checkList.get(position));
                checkBox.setOnClickListener(new ThreadItemCheckListener(this, position));
            } else {
                checkBox.setVisibility(View.GONE);
                checkBox.setOnClickListener(null);
            }
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates without attaching to parent. bindView fills the row afterwards.
            return mInflater.inflate(R.layout.local_sms_thread_item, parent, false);
        }
    }

    /** Back closes the thread list. */
    static final class ThreadBackClickListener implements View.OnClickListener {
        private final SmsThreadActivity activity;

        ThreadBackClickListener(SmsThreadActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    /** The long-press menu of a thread: 0 writes a new SMS to its addressee, 1 deletes the thread. */
    static final class ThreadItemMenuListener implements DialogFactory.IDialogCallback {
        private final SmsThreadActivity activity;
        private final long id;
        private final int position;

        ThreadItemMenuListener(SmsThreadActivity activity, long id, int position) {
            this.activity = activity;
            this.id = id;
            this.position = position;
        }

        @Override
        public void onSelected(int which) {
            // Choice 0 writes a new SMS and any other choice deletes. A thread that can no longer
            // be found is skipped silently.
            if (which == 0) {
                SMSHistoryGroupBean item = activity.dao.getThreadById(activity.addresser, id);
                if (item != null) {
                    ArrayList<PhoneAddress> phones = new ArrayList<PhoneAddress>();
                    phones.add(new PhoneAddress(item.addressee, item.displayName));
                    SendingSmsActivity.start(activity, activity.account, phones);
                }
            } else {
                // A one-element selection. The id is captured before the confirmation dialog
                // appears, while the cursor still matches the list.
                Integer[] selected = new Integer[] {position};
                activity.captureIds(selected);
                activity.confirmDelete("确定要删除此会话吗？", selected);
            }
        }
    }

    /** Normal mode: the edit button enters edit mode. */
    static final class ThreadNormalFirstAction extends NavigationActionBar.ActionItem {
        private final SmsThreadActivity activity;

        ThreadNormalFirstAction(SmsThreadActivity activity) {
            super(R.drawable.navigation_edit, R.drawable.edit_shadow);
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Switches state first and then replaces the actions with the edit-mode pair.
            activity.enterEditMode();
            activity.setupEditMode();
        }
    }

    /** Normal mode: the search button shows the search bar. */
    static final class ThreadNormalSecondAction extends NavigationActionBar.ActionItem {
        private final SmsThreadActivity activity;

        ThreadNormalSecondAction(SmsThreadActivity activity) {
            super(R.drawable.navigation_search, R.drawable.search_shadow);
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.showEditBar();
        }
    }

    /** Edit mode: leaves edit mode, dropping the checks. */
    static final class ThreadEditFirstAction extends NavigationActionBar.ActionItem {
        private final SmsThreadActivity activity;

        ThreadEditFirstAction(SmsThreadActivity activity) {
            super(R.drawable.exit_all);
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.enterEditMode();
            activity.setEditMode(false);
            activity.setupNormalMode();
        }
    }

    /** Edit mode: deletes the checked threads after a confirmation. */
    static final class ThreadEditSecondAction extends NavigationActionBar.ActionItem {
        private final SmsThreadActivity activity;

        ThreadEditSecondAction(SmsThreadActivity activity) {
            super(R.drawable.delete_selected_selector);
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            ArrayList<Integer> positions = new ArrayList<Integer>();
            // Positions are collected in ascending order, so deleteItems removes them from the
            // highest position down.
            for (int i = 0; i < activity.checkList.size(); i++) {
                if (activity.checkList.get(i)) {
                    positions.add(i);
                }
            }
            if (positions.isEmpty()) {
                // With nothing checked, only a toast is shown and no dialog opens.
                ToastUtil.showToast(activity, "没有选择任何会话", 0);
            } else {
                Integer[] selected = positions.toArray(new Integer[positions.size()]);
                activity.captureIds(selected);
                // The confirmation text includes the number of checked conversations.
                activity.confirmDelete("确定要删除" + positions.size() + "个会话吗？", selected);
            }
        }
    }

    /** Outside edit mode a tap on the check box is consumed, so it does not open the thread. */
    final class ThreadCheckBoxClickListener implements View.OnClickListener {
        ThreadCheckBoxClickListener(ThreadAdapter adapter) {
        }

        @Override
        public void onClick(View v) {
            // 阻止事件向上传播
        }
    }

    /** In edit mode the check box of a row keeps its check state in checkList. */
    final class ThreadItemCheckListener implements View.OnClickListener {
        private final int position;

        ThreadItemCheckListener(ThreadAdapter adapter, int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Stores the box's state after the click at the position fixed when the row was bound.
            checkList.set(position, ((CheckBox) v).isChecked());
        }
    }
}
