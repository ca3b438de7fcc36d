/*
 * Provides the shared base for SMS history list screens. It sets up the layout, search box,
 * select-all and send buttons, and a receiver for the sms_changed broadcast, which is registered
 * in onCreate and unregistered in onDestroy. Per-row check state lives in checkList, indexed by
 * adapter position. Normal and edit mode are built by subclass hooks. Deletion goes through a
 * confirm dialog, then a DeleteTask that calls deleteItems in the background and refreshCursor
 * afterwards. Subclasses must assign adapter, mCursor and navigationBar in their initViews after
 * calling super.initViews, because setEditMode, refreshCursor and showEditBar use them unchecked.
 */
package com.cyrovio.mailapp.smsrecord.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cn21.android.task.ProgressTask;
import com.cn21.android.task.SmsSender;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.DialogFactory;
import com.cyrovio.mailapp.activity.K9ListActivity;
import com.cyrovio.mailapp.activity.LoadingDialog;
import com.cyrovio.mailapp.activity.SendingSmsActivity;
import com.cyrovio.mailapp.smsrecord.dao.SmsHistoryDao;
import com.cyrovio.mailapp.smsrecord.dao.impl.SMSHistoryDbDaoImpl;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;

import java.util.ArrayList;

/**
 * @description：短信收件箱基类
 * @des：基本包含了界面的初始化，编辑模式的切换，删除条目的对话框，短信更改广播的接收 （刷新页面时用
 */
public abstract class SMSHistory_BaseActivity<T> extends K9ListActivity {
    protected NavigationActionBar navigationBar = null;

    /**
     * Inflated by onCreate; every view looked up in initViews must exist in this layout.
     */
    private int layoutId = R.layout.sms_history_base_activity;

    private View editBar = null;

    protected EditText searchInput = null;

    /**
     * Holds a check list restored from saved state until the next syncCheckList copies it into
     * checkList; it is then set to null so it is applied only once.
     */
    private ArrayList<Boolean> pendingCheckList = null;

    /**
     * Holds one entry per adapter position, where true means the row is checked. Entries must stay
     * aligned with positions, so DeleteTask removes the deleted indices afterwards.
     */
    protected ArrayList<Boolean> checkList = null;

    protected CursorAdapter adapter = null;

    protected boolean editMode = false;
    protected Cursor mCursor = null;

    //全选布局
    private LinearLayout selectAllLayout;
    //发送button
    private View sendButton;

    private SmsChangedReceiver receiver = null;

    protected SmsHistoryDao dao = null;

    protected String addresser = null;

    protected String uuid = null;
    //当前帐户
    protected Account account = null;

    /**
     * Set while the confirm-delete dialog is open and cleared by either button or by dismissal; it
     * is saved and restored with instance state.
     */
    boolean dialogShowing = false;

    /**
     * Shared by DeleteTask and the subclass deletion loop. A new DeleteTask resets it to false,
     * and dismissing the progress dialog sets it to true so a running loop can stop early.
     */
    protected boolean cancelled = false;

    /**
     * SMS广播接收
     */
    final class SmsChangedReceiver extends BroadcastReceiver {
        /**
         * Keeps the outer instance so the broadcast reaches the subclass override of onSmsChanged.
         */
        private SMSHistory_BaseActivity activity = SMSHistory_BaseActivity.this;

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cyrovio.mailapp.sms_changed")) {
                activity.onSmsChanged();
            }
        }
    }

    /**
     * 删除条目的task
     */
    final class DeleteTask extends ProgressTask<Object, Void, Void> {
        /**
         * Tracks running tasks: this task adds itself in onPreExecute and removes itself in
         * onPostExecute.
         */
        private SmsSender taskListener = null;
        private LoadingDialog progressDialog;
        /**
         * Adapter positions chosen for deletion. onPostExecute removes them from the last index
         * back, so with ascending input each removal leaves earlier indices valid; for example
         * {1,3} removes index 3 first, then index 1.
         */
        private Integer[] positions;

        public DeleteTask(SmsSender u, Integer[] positions) {
            super(u);
            // Clears any cancel left over from an earlier task, including the one set when that
            // task's own progress dialog was dismissed.
            cancelled = false;
            this.positions = positions;
            taskListener = u;
        }

        @Override
        protected final void onPreExecute() {
            taskListener.addTask(this);

            progressDialog = DialogFactory.showProgressDialog(SMSHistory_BaseActivity.this, "正在删除短信记录...");
            progressDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DeleteTask.this.cancel(true);
                            cancelled = true;
                        }
                    });

            super.onPreExecute();
        }

        @Override
        protected final Void doInBackground(Object... params) {
            // Runs off the main thread, so deleteItems must not touch views; the positions come
            // from the constructor, not from params.
            deleteItems(positions);
            return null;

        }

        @Override
        protected final void onPostExecute(Void result) {
            // When every row was checked, the whole list is cleared; otherwise only the deleted
            // indices are removed. A null checkList skips both branches.
            if (isAllChecked()) {
                checkList.clear();
            } else if (checkList != null) {
                int length = positions == null ? 0 : positions.length;
                for (int i = length - 1; i >= 0; i--) {
                    int position = positions[i];
                    checkList.remove(position);
                }
            }

            // Dismissing here also fires the listener above, so cancelled stays true after a
            // finished task until the next DeleteTask resets it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (taskListener != null) {
                taskListener.removeTask(this);
            }
            // Requeries so the list reflects the deletion; a subclass override may leave the
            // screen when no rows remain.
            refreshCursor();
            super.onPostExecute(result);
        }
    }

    /**
     * Any failure, such as getCurrentFocus returning null when nothing has focus, is swallowed.
     */
    private void hideSoftInput() {
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            // 忽略
        }
    }

    private void showSoftInput(View view) {
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
        } catch (Exception e) {
            // 忽略
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(layoutId);

        // While registered, each sms_changed broadcast calls onSmsChanged on the main thread.
        receiver = new SmsChangedReceiver();
        IntentFilter filter = new IntentFilter(
                "com.cyrovio.mailapp.sms_changed");
        registerReceiver(receiver, filter);

        // The subclass initViews must create adapter, mCursor and navigationBar before the mode
        // setup below uses them.
        initViews();
        // A fresh create has editMode false; a restored edit mode is applied later, in
        // onRestoreInstanceState.
        if (editMode) {
            setupEditMode();
        } else {
            setupNormalMode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putBoolean("model", editMode);
        outState.putBoolean("dialog", dialogShowing);
        outState.putSerializable("checkList", checkList);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        editMode = savedInstanceState.getBoolean("model");
        dialogShowing = savedInstanceState.getBoolean("dialog");
        // The restored list is only staged here; the next syncCheckList (for example from
        // enterEditMode) copies it in.
        pendingCheckList = (ArrayList<Boolean>) savedInstanceState
                .getSerializable("checkList");
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so initViews has already built the adapter that setupEditMode
        // relies on.
        if (editMode) {
            setupEditMode();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Leaves edit mode with the same steps as the subclass exit action: resync checks, turn
        // the flag off, rebuild the normal toolbar.
        if (editMode) {
            enterEditMode();
            setEditMode(false);
            setupNormalMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.checkList = null;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * @Description：初始化界面
     */
    protected void initViews() {
        // Created first because the subclass initViews queries through dao right after this
        // returns.
        dao = new SMSHistoryDbDaoImpl(getApplicationContext());

        editBar = findViewById(R.id.editBar);
        searchInput = (EditText) findViewById(R.id.search);
        // Every text change calls refreshCursor, which requeries the current cursor.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                refreshCursor();//如果搜索的字符串有变化，则刷新
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SMSHistory_BaseActivity.this, SendingSmsActivity.class));
            }
        });
        selectAllLayout = (LinearLayout) findViewById(R.id.selectAllLayout);
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works as a toggle: if every row is checked all are cleared, otherwise all are
                // set. For example, [true,false] becomes [true,true], and pressing again gives
                // [false,false]; an empty list counts as all checked and the loop does nothing.
                boolean isClick = isAllChecked();
                for (int i = 0; i < checkList.size(); i++) {
                    checkList.set(i, !isClick);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * @Description：根据cursor同步勾选列表
     */
    protected final void syncCheckList() {
        // Created lazily; clearing it on every call resets all checks unless a restored list is
        // pending.
        if (checkList == null) {
            checkList = new ArrayList<Boolean>();
        }

        checkList.clear();
        // A pending restored list is used once; otherwise one false entry is added per adapter
        // row, and with no adapter the list stays empty.
        if (pendingCheckList != null && !pendingCheckList.isEmpty()) {
            checkList.addAll(pendingCheckList);
            pendingCheckList = null;
        } else {
            if (adapter == null) {
            } else {
                for (int i = 0; i < adapter.getCount(); i++) {
                    checkList.add(false);
                }
            }
        }
    }

    /**
     * @Description：是否已经全选
     * @return
     */
    protected final boolean isAllChecked() {
        // Returns false for null and true for an empty list, since no entry can veto it;
        // [true,true,false] gives false.
        boolean isAllChecked = checkList != null;
        if (isAllChecked) {
            for (boolean checked : checkList) {
                isAllChecked &= checked;
            }
        }
        return isAllChecked;
    }

    /**
     * @Description：进入编辑模式
     */
    protected final void enterEditMode() {
        // Checks are reset before the flag is set, because setEditMode redraws rows that read
        // checkList.
        syncCheckList();
        setEditMode(true);
    }






    protected abstract void setupNormalMode();

    protected abstract void setupEditMode();

    /**
     * Hook that DeleteTask calls on a background thread; the base version does nothing.
     */
    protected void deleteItems(Integer[] positions) {

    }

    /**
     * The redraw makes bindView show or hide the checkboxes, so adapter must already be set.
     */
    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
        adapter.notifyDataSetChanged();
    }

    /**
     * @Description：刷新cursor
     */
    protected void refreshCursor() {
        // Reruns the existing cursor's query in place; mCursor must already be assigned.
        mCursor.requery();
    }

    /**
     * The base version ignores text and returns the current cursor; subclasses run a filtered
     * query.
     */
    protected Cursor queryCursor(String text) {
        return mCursor;
    }

    /**
     * @Description：删除dialog
     * @param message
     * @param positions
     */
    protected final void confirmDelete(String message, final Integer[] positions) {
        dialogShowing = true;
        Dialog dialog = DialogFactory.showConfirmDialog(SMSHistory_BaseActivity.this, "提醒",
                message, "确定", "放弃",
                new DialogFactory.IDialogClick() {
                    @Override
                    public void onPositive() {
                        dialogShowing = false;
                        // The task uses the positions given to its constructor; the array passed
                        // to execute is not read by doInBackground.
                        DeleteTask task = new DeleteTask(
                                new SmsSender(SMSHistory_BaseActivity.this),
                                positions);
                        task.execute(positions);
                    }

                    @Override
                    public void onNegative() {
                        dialogShowing = false;
                    }
                });

        // Dismissal by any route clears the flag, including taps outside the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
    }

    /**
     * Hook called by SmsChangedReceiver; the base version does nothing.
     */
    protected void onSmsChanged() {
    }

    /**
     * Slides the search bar in and the navigation bar out. The keyboard for searchInput is opened
     * only when the navigation bar animation ends.
     */
    protected final void showEditBar() {
        editBar.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.sms_enter_edit_mode_up);
        editBar.startAnimation(animation);

        navigationBar.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.sms_enter_edit_mode_down);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showSoftInput(searchInput);
            }
        });
        navigationBar.startAnimation(anim);
    }

    /**
     * Reverses showEditBar and hides the keyboard once the navigation bar animation ends.
     */
    protected final void hideEditBar() {
        editBar.setVisibility(View.GONE);

        Animation editBAnim = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.sms_exit_edit_mode_down);
        editBar.startAnimation(editBAnim);

        navigationBar.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.sms_exit_edit_mode_up);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideSoftInput();
            }
        });
        navigationBar.startAnimation(anim);
    }
}
