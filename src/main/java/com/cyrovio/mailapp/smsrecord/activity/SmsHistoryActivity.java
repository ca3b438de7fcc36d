/*
 * Lists the SMS records sent from one sender to one recipient, both given as intent extras, in a
 * cursor-backed list. Edit mode supports multi-select delete, and a long press offers resend,
 * forward or delete for one message. A delete request first records row ids on the UI thread into
 * pendingIds, then goes through the base confirm dialog and DeleteTask, whose background
 * deleteItems removes rows from the database. refreshCursor then requeries, broadcasts
 * sms_changed, and switches to the conversation list when no rows remain. pendingIds, checkList
 * and the cancelled flag link the UI thread with the background deletion.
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

import com.cn21.android.service.FreeSmsService;
import com.cn21.android.utils.ToastUtil;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.DialogFactory;
import com.cyrovio.mailapp.activity.SendingSmsActivity;
import com.cyrovio.mailapp.smsrecord.bean.PhoneAddress;
import com.cyrovio.mailapp.smsrecord.bean.SMSHistoryItemBean;
import com.cyrovio.mailapp.smsrecord.dao.impl.SMSHistoryDbDaoImpl;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * @description：短信记录的会话列表 所包含联系人的记录
 */
public class SmsHistoryActivity extends
        SMSHistory_BaseActivity<SMSHistoryItemBean> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private String addressee = null;
    /**
     * Row ids recorded by captureIds and overwritten by each new delete request. deleteItems uses
     * them only when their count equals the number of positions it receives.
     */
    private long[] pendingIds;

    /**
     * 在界面线程上记录所选条目的行id，供后台删除使用
     */
    private void captureIds(Integer[] positions) {
        // Keeps the same order as positions; for example, positions {0,2} store the ids of rows 0
        // and 2 at indices 0 and 1.
        pendingIds = new long[positions.length];
        for (int i = 0; i < positions.length; i++) {
            pendingIds[i] = adapter.getItemId(positions[i]);
        }
    }

    /**
     * 静态含参数启动方法
     * @param context
     * @param address
     * @param addressee
     * @param uuid
     * @param currentUuid
     */
    public static void start(Context context, String address, String addressee, String uuid, String currentUuid) {
        // These extra keys must match the ones read in initViews.
        Intent intent = new Intent(context, SmsHistoryActivity.class);
        intent.putExtra("addresser", address);
        intent.putExtra("addressee", addressee);
        intent.putExtra("uuid", uuid);
        intent.putExtra("currentUuid", currentUuid);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * @Description：初始化界面
     */
    @Override
    protected final void initViews() {
        super.initViews();

        navigationBar = (NavigationActionBar) findViewById(R.id.navigation_bar);
        navigationBar.setTitleText("发送记录");

        // addresser and uuid are later passed on by openThread; the account is looked up from
        // currentUuid.
        addresser = getIntent().getStringExtra("addresser");
        uuid = getIntent().getStringExtra("uuid");
        String currentUuid = getIntent().getStringExtra("currentUuid");
        com.fsck.k9.Preferences store = com.fsck.k9.Preferences.getPreferences(this);
        account = store.getAccountOrDefault(currentUuid);
        addressee = getIntent().getStringExtra("addressee");
        // A null filter lists every message for this sender and recipient pair; the cursor is kept
        // in mCursor for the base refreshCursor.
        mCursor = dao.queryMessages(addresser, addressee, null);
        adapter = new SmsHistoryAdapter(SmsHistoryActivity.this, mCursor);

        setListAdapter(adapter);
        // Now that the adapter exists, this fills checkList with one false entry per row.
        syncCheckList();

        ListView listView = getListView();
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        //回退按钮
        navigationBar.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes to the conversation list and finishes this screen, rather than only
                // finishing.
                openThread();//回到短信会话列表
            }
        });
    }

    /**
     * @Description：设置正常样式
     */
    @Override
    protected final void setupNormalMode() {
        //toolbar上的按钮布局
        navigationBar.clearActions();

        //编辑按钮========删除action按钮
        navigationBar.addAction(new NavigationActionBar.ActionItem(R.drawable.navigation_edit,
                R.drawable.edit_shadow) {
            @Override
            public void onClick(View view) {
                // enterEditMode resets the checks and sets the flag, then the toolbar is rebuilt
                // with the edit actions.
                enterEditMode();
                setupEditMode();
            }
        });

        navigationBar.addAction(new NavigationActionBar.ActionItem(R.drawable.navigation_search,
                R.drawable.search_shadow) {
            @Override
            public void onClick(View view) {
                showEditBar();
            }
        });
        // Resets all checks whenever normal mode is built, so selections never carry over between
        // edit sessions.
        syncCheckList();

    }

    /**
     * @Description：打开会话列表，并关闭当前界面
     */
    final void openThread() {
        // Relies on account having been resolved in initViews.
        SmsThreadActivity.startThread(SmsHistoryActivity.this, addresser, uuid, account.getUuid());
        finish();
    }

    /**
     * 通过短信服务再次发送该条短信
     */
    private void resend(SMSHistoryItemBean bean) {
        if (bean != null) {
            // The bean's recipient becomes the only receiver, and its sender and body are reused
            // with the current account; FreeSmsService does the sending. A null bean does nothing.
            ArrayList<PhoneAddress> receivers = new ArrayList<PhoneAddress>();
            receivers.add(new PhoneAddress(bean.addressee));
            Intent intent = new Intent(getApplicationContext(), FreeSmsService.class);
            Bundle bundle = new Bundle();
            bundle.putString(SendingSmsActivity.IntentExtraKey.Type.toString(), FreeSmsService.Action.SENDSMS.toString());
            bundle.putString(SendingSmsActivity.IntentExtraKey.CurrentAccout.toString(), account.getUuid());
            bundle.putString(SendingSmsActivity.IntentExtraKey.Sender.toString(), bean.addresser);
            bundle.putParcelableArrayList(SendingSmsActivity.IntentExtraKey.Receiver.toString(), receivers);
            bundle.putString(SendingSmsActivity.IntentExtraKey.Body.toString(), bean.mBody);
            intent.putExtras(bundle);
            startService(intent);
        }
    }

    /**
     * 打开发送界面转发该条短信，并关闭当前界面
     */
    private void forward(SMSHistoryItemBean bean) {
        // Only the body is prefilled; the recipient is chosen on the send screen, and this screen
        // closes.
        Intent intent = new Intent(this, SendingSmsActivity.class);
        intent.putExtra("account", account.getUuid());
        intent.putExtra("message", bean.mBody);
        startActivity(intent);
        finish();
    }

    /**
     * 取得已勾选条目的位置，按升序排列；没有勾选时提示并返回空数组
     */
    private Integer[] getCheckedPositions() {
        List<Integer> list = new ArrayList<Integer>();
        // Collects checked indices; the loop already yields them in ascending order, and the sort
        // keeps the order that the backward deletion loops depend on.
        for (int i = 0; i < checkList.size(); i++) {
            if (checkList.get(i)) {
                list.add(i);
            }
        }
        Integer[] positions;
        if (list.isEmpty()) {
            // With nothing checked, this shows a toast and returns an empty array, which callers
            // test by its length.
            ToastUtil.showToast(this, "没有选择任何短信", 0);
            positions = new Integer[0];
        } else {
            positions = list.toArray(new Integer[list.size()]);
            Arrays.sort(positions, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }
        return positions;
    }

    /**
     * 编辑模式的actionBar
     */
    @Override
    protected final void setupEditMode() {
        //编辑模式下的正方形ActionBar
        navigationBar.clearActions();

        //退出编辑
        navigationBar.addAction(new NavigationActionBar.ActionItem(R.drawable.exit_all) {
            @Override
            public void onClick(View view) {
                // Uses the same exit steps as pressing back in edit mode.
                enterEditMode();
                setEditMode(false);
                setupNormalMode();
            }
        });

        //删除按钮删除勾选项
        navigationBar.addAction(new NavigationActionBar.ActionItem(R.drawable.delete_selected_selector) {
            @Override
            public void onClick(View view) {
                Integer[] positions = getCheckedPositions();
                if (positions.length > 0) {
                    // Row ids are recorded before the dialog opens, so the background delete
                    // targets the rows seen at selection time even if the cursor changes
                    // meanwhile.
                    captureIds(positions);
                    confirmDelete("确定要删除" + positions.length + "条短信吗？",
                            positions);
                }
            }
        });

    }

    /**
     * 根据条件查询短信记录
     * @param text
     * @return
     */
    @Override
    protected final Cursor queryCursor(String text) {
        // Passes the search text as the filter for this sender and recipient pair.
        return dao.queryMessages(addresser, addressee, text);
    }

    /**
     * 刷新短信条目
     */
    @Override
    protected final void refreshCursor() {
        // The base requery runs first, so the count below reflects the deletion.
        super.refreshCursor();
        int smsCount = adapter.getCount();
        // With no rows left, this opens the conversation list and finishes the screen.
        if (smsCount <= 0) { // 短信全部删光
            openThread();//回到短信列表
        } else {
            adapter.notifyDataSetChanged();//如果存在其他短信，则刷新显示
        }
        // Sent on every refresh. This activity's own receiver also gets it, but onSmsChanged does
        // not call refreshCursor, so no broadcast loop forms.
        sendBroadcast(new Intent("com.cyrovio.mailapp.sms_changed"));
    }

    /**
     * 依据传入的条目从数据库中删除
     * @param positions ：被选中的条目
     */
    @Override
    protected final void deleteItems(Integer[] positions) {
        int length = positions == null ? 0 : positions.length;
        // Local copy of the ids captured on the UI thread; used only when their count matches
        // length.
        final long[] ids = pendingIds;

        // Recreates dao if it is missing before taking the database from it.
        if (dao == null) {
            dao = new SMSHistoryDbDaoImpl(getApplicationContext());
        }
        SQLiteDatabase db = dao.getDatabase();
        //如果是全选则直接删除所有值
        if (isAllChecked()) {
            dao.deleteMessageById(-1, addresser, addressee, db);
        } else {
            //开启数据库事务，避免重复刷新，提高速度
            if (length > 10) {
                db.beginTransaction();
            }

            // Walks from the last position back and stops as soon as cancelled is set. In the
            // transaction path, rows deleted before the break still commit, because
            // setTransactionSuccessful follows the loop.
            for (int i = length - 1; i >= 0; i--) {
                if (cancelled) {
                    break;
                }
                int position = positions[i];
                // Uses the row ids recorded on the UI thread when the delete was requested; only
                // without them is the adapter's cursor read at that position.
                int id = (int) (ids != null && ids.length == length ? ids[i] : adapter.getItemId(position));
                // Per-row deletion passes null as the addressee.
                dao.deleteMessageById(id, addresser, null, db);
            }

            if (length > 10) {
                db.setTransactionSuccessful();//标志成功
                db.endTransaction();//事务结束
            }
        }

        // Closed on both paths, after any transaction has ended.
        db.close();
        super.deleteItems(positions);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                   final int position, long id) {
        if (editMode) {
            // Nothing
        } else {
            // Outside edit mode, the message is loaded by its list row id; in edit mode a long
            // press does nothing. Returning false also lets the item click run, which acts only in
            // edit mode.
            final SMSHistoryItemBean data = dao.getItemById(id);

            ArrayList<String> choices = new ArrayList<String>();
            choices.add("再次发送");
            choices.add("转发");
            choices.add("删除");
            DialogFactory.showListDialog(this, "选择操作", choices,
                    new DialogFactory.IDialogCallback() {
                        @Override
                        public void onSelected(int which) {
                            // Choice 0 resends, choice 1 forwards, and any other choice deletes.
                            if (which == 0) {
                                resend(data);
                            } else if (which == 1) {
                                forward(data);
                            } else {
                                // Builds a one-element position array and records its id before
                                // confirming, the same way as a multi-select delete.
                                ArrayList<Integer> positions = new ArrayList<Integer>();
                                positions.add(position);
                                Integer[] selected = positions.toArray(new Integer[1]);
                                captureIds(selected);
                                confirmDelete("确定要删除此短信吗？", selected);
                            }
                        }
                    });
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        if (editMode) {
            // Toggles the tapped row's check and redraws so its checkbox matches.
            boolean checked = checkList.get(position);
            checkList.set(position, !checked);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected final void onSmsChanged() {
        super.onSmsChanged();
        // Requeries the pair without a filter and stores the result in mCursor, so the base
        // refreshCursor uses the new cursor. CursorAdapter.changeCursor closes the old one.
        mCursor = dao.queryMessages(addresser, addressee, null);
        SmsHistoryAdapter adapter = (SmsHistoryAdapter) this.adapter;
        adapter.changeCursor(mCursor);

    }

    final class SmsHistoryAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public SmsHistoryAdapter(Context context, Cursor c) {
            super(context, c);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final long getItemId(int position) {
            long id = 0;
            // mDataValid, mRowIDColumn and mCursor here are CursorAdapter's own fields, not the
            // activity's. The method returns 0 when data is invalid or the position cannot be
            // reached.
            if (mDataValid && mCursor != null) {
                if (mCursor.moveToPosition(position)) {
                    id = mCursor.getLong(mRowIDColumn);
                }
            }
            return id;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            TextView address = (TextView) view.findViewById(R.id.address);
            TextView time = (TextView) view.findViewById(R.id.time);
            TextView body = (TextView) view.findViewById(R.id.body);
            TextView statistics = (TextView) view.findViewById(R.id.statistics);
            CheckBox selectBox = (CheckBox) view.findViewById(R.id.select_check_box);

            // A null or empty display_name falls back to the addressee column.
            String rawName = cursor.getString(cursor
                    .getColumnIndex("display_name"));
            String displayName = TextUtils.isEmpty(rawName)
                    ? cursor.getString(cursor.getColumnIndex("addressee"))
                    : rawName;
            long sendate = cursor.getLong(cursor.getColumnIndex("sendate"));
            String messageBody = cursor.getString(cursor.getColumnIndex("body"));
            address.setText(displayName);
            // A message sent in the current year shows month and day only; one from another year
            // also shows the year.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            String dateFormat = sdf.format(new Date(System
                    .currentTimeMillis()));
            String dateFormat2 = sdf.format(new Date(sendate));
            if (dateFormat.equals(dateFormat2)) {
                sdf = new SimpleDateFormat("MM月 dd日");
            } else {
                sdf = new SimpleDateFormat("yyyy年MM月 dd日");
            }
            time.setText(sdf.format(new Date(sendate)));
            body.setText(messageBody);
            statistics.setVisibility(View.GONE);
            selectBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //阻止事件向上传播，所选条目只有复选框有效
                }
            });

            if (editMode) {
                // The cursor position equals the list position, so checkList must have an entry
                // here, which requires a sync after any cursor change.
                final int pos = cursor.getPosition();
                selectBox.setVisibility(View.VISIBLE);
                selectBox.setChecked(checkList.get(pos));
                selectBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Writes the tick straight into checkList without a redraw, since the box
                        // already shows the new state.
                        checkList
                                .set(pos, ((CheckBox) v).isChecked());
                    }
                });
            } else {
                // Hides the box and drops its listener in normal mode, so recycled views carry no
                // stale handler.
                selectBox.setVisibility(View.GONE);
                selectBox.setOnClickListener(null);
            }
        }

        @Override
        public final View newView(Context context, Cursor cursor,
                                  ViewGroup parent) {
            // Passing false leaves attaching the row to the list view itself.
            return mInflater.inflate(R.layout.sms_history_item_layout, parent,
                    false);
        }
    }
}
