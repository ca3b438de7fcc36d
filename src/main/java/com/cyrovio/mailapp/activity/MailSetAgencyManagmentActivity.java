/*
 * Shows the account's agency mailboxes, fetched from the remote API, in a list where a row opens
 * the editor or, in edit mode, can be deleted. onResume starts a list task on the app's default
 * executor. Background tasks report by sending Message codes to one main-thread Handler, which
 * dismisses any dialog, unregisters both tasks, updates the views and resets the selection. A
 * confirmed delete runs a delete task whose success starts a silent reload, and that reload's
 * message both reports the deletion and removes the matching local folder. The startList flag,
 * selectedPosition and selectedMail are shared between the UI thread and these tasks.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.task.CancelableRunnable;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.ParsedRecord;
import com.cn21.android.utils.ParsedRecordList;
import com.cn21.android.utils.RemoteApiClient;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.MessagingException;

import java.util.ArrayList;
import java.util.List;

public class MailSetAgencyManagmentActivity extends K9ListActivity implements AdapterView.OnItemClickListener {
    private TextView emptyView;
    private NavigationActionBar actionBar = null;
    private ListView listView = null;
    /**
     * Rows shown by the adapter; each successful load swaps in a new list on the UI thread rather
     * than editing this one.
     */
    private List<ParsedRecord> agencies = new ArrayList<ParsedRecord>();
    /**
     * Index of the row being opened or deleted, -1 when none; the delete task sends it as the
     * request's accountId, and every handled message resets it to -1.
     */
    private int selectedPosition = -1;
    /**
     * Name of the row being opened or deleted; message 1 deletes the local folder with this name
     * and then clears it.
     */
    private String selectedMail = null;
    private AgencyAdapter adapter;

    /**
     * True for a load with the loading dialog, whose success sends message 101; false for the
     * reload after a delete, whose success sends message 1 instead.
     */
    private boolean startList = false;
    private String userName;
    private String sessionId;
    private View addView;
    /**
     * While true, rows show a delete icon instead of the arrow, row clicks are ignored and Back
     * leaves edit mode instead of the screen.
     */
    private boolean editMode = false;
    /**
     * Set in onDestroy; the handler then drops messages, and cancelled tasks return without
     * touching the loader.
     */
    private boolean destroyed = false;

    /**
     * Each task is registered with getLoader() while running and removed by the handler on any
     * message, or by itself when cancelled.
     */
    private CancelableRunnable listTask;
    private CancelableRunnable deleteTask;

    private Context context;

    private Handler handler;

    /**
     * Loading dialogs for a list or delete request; the handler dismisses whichever is showing
     * when any result arrives.
     */
    DialogUtils.LoadingDialog loadDialog;
    DialogUtils.LoadingDialog deleteDialog;

    String accountId;

    /**
     * Looked up in onCreate from the "account" extra, whose email is read at once, so the extra
     * must name a stored account.
     */
    private Account account;

    @Override
    public void onBackPressed() {
        // In edit mode the first Back only leaves edit mode; a second press closes the screen.
        if (editMode) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = this;

        setContentView(LayoutIds.agency_management);

        emptyView = (TextView) findViewById(IdRes.agency_empty_text);

        // Hidden until a load reports an empty or unavailable list.
        emptyView.setVisibility(View.GONE);

        actionBar = (NavigationActionBar) findViewById(IdRes.agency_action_bar);
        actionBar.setTitle(getResources().getString(StringRes.agency_manage_title));

        // Sets up the edit button before any data arrives; taps on it do nothing until an adapter
        // exists.
        initTimeFormat();
        // The action bar's title view acts as an up button that closes the screen.
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);


        // Runs on the main thread. Codes: 0 delete failed, 1 deleted and reloaded, 101 list
        // loaded, 102 load failed, 1001 agencies not available, and -1 a failed reload that needs
        // only the shared cleanup below.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Results that arrive after finish() or onDestroy() are dropped so no dialog or
                // view of a closing screen is touched.
                if (isFinishing()) {
                    return;
                }

                if (destroyed) {
                    return;
                }

                // Any result ends the pending request, so both dialogs are closed and both tasks
                // unregistered whichever task sent the message.
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }

                if (loadDialog != null && loadDialog.isShowing()) {
                    loadDialog.dismiss();
                }

                if (listTask != null) {
                    getLoader().removeTask(listTask);
                }

                if (deleteTask != null) {
                    getLoader().removeTask(deleteTask);
                }

                switch (msg.what) {
                    case 0:
                        CommonUtils.showShortToast(MailSetAgencyManagmentActivity.this,
                                getResources().getString(StringRes.agency_delete_failed));
                        break;
                    case 1:
                        CommonUtils.showShortToast(MailSetAgencyManagmentActivity.this,
                                getResources().getString(StringRes.agency_delete_succeeded));

                        // The reload posted its list swap to this same Handler before sending this
                        // message, so the queue has already run it and agencies holds the list
                        // without the deleted row.
                        String mail = selectedMail;
                        deleteFolder(mail);
                        selectedMail = null;

                        // When the deleted row was the last one, the empty text replaces the list
                        // and edit mode is left.
                        synchronized (agencies) {
                            if (agencies.size() <= 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                                actionBar.clearItems();
                                exitEditMode();
                            }
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 101:
                        int agencySize = 0;
                        synchronized (agencies) {
                            agencySize = agencies.size();
                        }
                        // An empty result shows the empty text; a non-empty one makes the list
                        // visible again, rebinds the edit button and builds a fresh adapter over
                        // the swapped-in list.
                        if (agencySize <= 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            actionBar.clearItems();
                            exitEditMode();
                            if (adapter != null) {
                                synchronized (agencies) {
                                    agencies.clear();
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            emptyView.setVisibility(View.GONE);
                            initTimeFormat();
                            adapter = new AgencyAdapter();
                            listView.setAdapter(adapter);
                        }
                        break;
                    case 102:
                        // Reached for a null or empty response on any load, and for a response
                        // without "result:" on a full load; the screen closes after the toast.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                CommonUtils.showShortToast(MailSetAgencyManagmentActivity.this,
                                        getResources().getString(StringRes.agency_load_failed));
                                finish();
                            }
                        });
                        break;
                    case 1001:
                        // The server answered "result:1001": the list, add button and edit action
                        // are removed and the empty text gives the reason.
                        listView.setVisibility(View.GONE);
                        emptyView.setText(getResources().getString(StringRes.agency_not_available));
                        emptyView.setVisibility(View.VISIBLE);
                        addView.setVisibility(View.GONE);
                        actionBar.clearItems();
                        addView.setVisibility(View.GONE);
                        exitEditMode();
                        break;
                    default:
                        break;
                }

                // Reset after every message, including code -1, so a later open or delete must
                // choose a row again.
                selectedPosition = -1;
            }
        };

        Intent intent = getIntent();
        // The "start_list" extra is read here, but onResume sets startList to true before every
        // load.
        accountId = intent.getStringExtra("account");
        startList = intent.getBooleanExtra("start_list", false);

        account = Preferences.getPreferences(this).getAccount(accountId);

        String email = account.getEmail();
        // Prefers the account name stored for this email.
        userName = CommonUtils.getAccountName(this, email);
        if (userName == null || userName.length() <= 0) {
            int endIndex = email.contains("@") ? email.indexOf("@") : email.length() - 1;
            userName = email.substring(0, endIndex);
        }

        if (!email.contains("@189")) {
            userName = email;
        }

        // Sent in the password field of every list and delete request.
        sessionId = CommonUtils.getSessionId(account);

        // The add button opens the editor with only the account's uuid, without the AGENCY_MAIL
        // and AGENCY_ID extras a row click passes.
        addView = findViewById(IdRes.agency_add);
        addView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String uid = account.getUuid();
                Intent intent = new Intent(MailSetAgencyManagmentActivity.this, MailSetAgencyActivity.class);
                intent.putExtra("extra_uid", uid);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (agencies != null) {
            agencies.clear();
        }

        // Dialogs are dismissed here since a window still showing after its activity is gone would
        // leak; destroyed then stops the handler and cancelled tasks.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        if (loadDialog != null) {
            loadDialog.dismiss();
            loadDialog = null;
        }

        destroyed = true;

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Outside edit mode a row opens the editor with its mailbox name and row index; in edit
        // mode rows act only through their delete icon.
        if (!editMode) {
            selectedPosition = position;
            synchronized (agencies) {
                selectedMail = agencies.get(position).getName();
            }
            Intent intent = new Intent(this, MailSetAgencyActivity.class);
            intent.putExtra("AGENCY_MAIL", selectedMail);
            intent.putExtra("AGENCY_ID", selectedPosition);
            intent.putExtra("extra_uid", accountId);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every return to the screen, including from the editor, reloads with the loading dialog
        // so changes made there show up.
        startList = true;
        loadAgencies();
    }

    /**
     * Sends the delete for the row at selectedPosition on the default executor; the deleting
     * dialog from the confirm callback stays up until the handler gets this task's result or that
     * of the reload it starts.
     */
    private void startDeleteTask() {
        deleteTask = new CancelableRunnable() {

            // Written under the activity's monitor by cancel(); run() checks it before and after
            // the network call.
            private boolean cancelled = false;

            @Override
            public void cancel() {
                synchronized (MailSetAgencyManagmentActivity.this) {
                    cancelled = true;
                }
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }

            @Override
            public void run() {
                RemoteApiClient.ApiRequest request = new RemoteApiClient.ApiRequest();
                request.type = 3;
                request.command = "delete";
                request.mainCount = userName;
                request.mainPassword = sessionId;
                // The row index is sent as the request's account id; e.g. deleting the third row
                // sends "2".
                request.accountId = Integer.toString(selectedPosition);

                Message msg = Message.obtain();
                // A cancelled task removes itself from the loader unless the activity is already
                // destroyed, and posts no result.
                synchronized (MailSetAgencyManagmentActivity.this) {
                    if (isCancelled()) {
                        if (MailSetAgencyManagmentActivity.this.destroyed) {
                            return;
                        }

                        getLoader().removeTask(this);
                        return;
                    }
                }

                // Blocking network call, which is why the task runs on the executor and not the UI
                // thread.
                String response = RemoteApiClient.sendCommand(request);

                synchronized (MailSetAgencyManagmentActivity.this) {
                    if (isCancelled()) {
                        if (MailSetAgencyManagmentActivity.this.destroyed) {
                            return;
                        }

                        getLoader().removeTask(this);
                        return;
                    }
                }

                // "result:1011" reloads the list. Any other response, including null, reports the
                // delete as failed.
                if (response != null && (response.contains("result:1010") || response.contains("result:1007"))) {
                    msg.what = 0;
                    handler.sendMessage(msg);
                } else if (response != null && response.contains("result:1011")) {
                    // Reload the list without the loading dialog; its result reports the deletion
                    startList = false;
                    loadAgencies();
                } else {
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }

        };

        // Registered before it runs so the loader tracks it; the handler removes it once a result
        // arrives.
        getLoader().addTask(deleteTask);
        Mail189App app = (Mail189App) getApplication();
        app.getDefaultExecutor().execute(deleteTask);
    }

    /**
     * Optionally shows the loading dialog, then fetches the list on the default executor;
     * startList decides whether success reports as a full load (101) or as the end of a delete
     * (1).
     */
    private void loadAgencies() {
        RemoteApiClient.clearCache();

        if (startList) {
            loadDialog = DialogUtils.showLoadingDialog(MailSetAgencyManagmentActivity.this,
                    getResources().getString(StringRes.agency_loading));
            // Cancelling the loading dialog with Back closes the whole screen, not just the
            // request.
            loadDialog.setCancelable(true);
            loadDialog.setCanceledOnTouchOutside(false);
            loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    finish();
                }
            });
        }

        listTask = new CancelableRunnable() {

            private boolean cancelled = false;

            @Override
            public void cancel() {
                synchronized (MailSetAgencyManagmentActivity.this) {
                    cancelled = true;
                }
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }

            @Override
            public void run() {
                RemoteApiClient.ApiRequest request = new RemoteApiClient.ApiRequest();
                request.type = 4;
                request.command = "list";
                request.mainCount = userName;
                request.mainPassword = sessionId;

                Message msg = Message.obtain();
                synchronized (MailSetAgencyManagmentActivity.this) {
                    if (isCancelled()) {
                        if (MailSetAgencyManagmentActivity.this.destroyed) {
                            return;
                        }

                        getLoader().removeTask(this);
                        return;
                    }
                }

                String response = RemoteApiClient.sendCommand(request);

                synchronized (MailSetAgencyManagmentActivity.this) {
                    if (isCancelled()) {
                        if (MailSetAgencyManagmentActivity.this.destroyed) {
                            return;
                        }

                        getLoader().removeTask(this);
                        return;
                    }
                }

                if (response != null && response.length() > 0) {

                    if (response.contains("result:")) {

                        // Reported as message 1001 before any parsing.
                        if (response.contains("result:1001")) {
                            msg.what = 1001;
                            handler.sendMessage(msg);
                            return;
                        }

                        // Everything after the first "result:" is parsed; the marker is 7
                        // characters, so "xresult:abc" leaves "abc".
                        response = response.substring(response.indexOf("result:") + 7);
                        ParsedRecordList list = new ParsedRecordList();
                        list.parse(new StringBuffer(response));
                        List<ParsedRecord> nameList = list.getRecords();
                        // The field is replaced with a new list on the UI thread, and the adapter
                        // is told of the change at once.
                        final List<ParsedRecord> loaded = new ArrayList<ParsedRecord>();
                        loaded.addAll(nameList);
                        handler.post(new Runnable() {
                            public void run() {
                                agencies = loaded;
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        // Only a non-empty list is stored in the shared cache under accountId, so
                        // an empty result adds no entry.
                        synchronized (RemoteApiClient.cache) {
                            if (loaded.size() > 0) {
                                RemoteApiClient.cache.put(accountId, loaded);
                            }
                        }

                        if (startList) {
                            msg.what = 101;
                        } else {
                            msg.what = 1;
                        }
                        handler.sendMessage(msg);
                    } else {
                        // A response without "result:" closes the screen on a full load. On a
                        // reload it shows a toast and posts a message that only ends the request.
                        if (startList) {
                            msg.what = 102;
                            handler.sendMessage(msg);
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    CommonUtils.showLongToast(MailSetAgencyManagmentActivity.this,
                                            getResources().getString(StringRes.agency_request_failed));
                                }
                            });
                            msg.what = -1;
                            handler.sendMessage(msg);
                        }
                    }
                } else {
                    // A null or empty response counts as a load failure even on the reload after a
                    // delete, so the screen closes.
                    msg.what = 102;
                    handler.sendMessage(msg);
                }
            }

        };

        getLoader().addTask(listTask);
        Mail189App app = (Mail189App) getApplication();
        app.getDefaultExecutor().execute(listTask);
    }

    /**
     * Binds agencies to rows, reading the field on each call so it follows the list swapped in by
     * each load.
     */
    class AgencyAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(MailSetAgencyManagmentActivity.this);

        public AgencyAdapter() {
        }

        @Override
        public int getCount() {
            synchronized (agencies) {
                return agencies.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (agencies) {
                return agencies.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift when rows are deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so child lookups happen once
            // per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(LayoutIds.agency_item, parent, false);

                holder.deleteIcon = (ImageView) convertView.findViewById(IdRes.agency_delete);
                holder.arrowIcon = (ImageView) convertView.findViewById(IdRes.agency_arrow);
                holder.textView = (TextView) convertView.findViewById(IdRes.agency_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ParsedRecord record = (ParsedRecord) getItem(position);
            String name = record.getName();
            holder.textView.setText(name);

            // Rebound on every bind, since a recycled view would otherwise keep the position of
            // the row it showed before.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The selection is recorded before asking, so the delete task and message 1
                    // act on this row.
                    selectedPosition = position;
                    selectedMail = ((ParsedRecord) getItem(position)).getName();

                    String title = getResources().getString(StringRes.agency_delete_title);
                    String content = getResources().getString(StringRes.agency_delete_message);
                    DialogUtils.showCharSequenceConfirmDialog(MailSetAgencyManagmentActivity.this, title,
                            content + (selectedMail == null ? "" : selectedMail) + "？",
                            getString(StringRes.label_confirm),
                            getString(StringRes.label_cancel),
                            new DialogUtils.ConfirmCallback() {

                                @Override
                                public void yesClicked(TextView tv, Dialog dlg) {
                                    dlg.dismiss();

                                    deleteDialog = DialogUtils.showLoadingDialog(MailSetAgencyManagmentActivity.this,
                                            getResources().getString(StringRes.agency_deleting));
                                    // Not cancellable, so the user waits until the handler
                                    // dismisses it with the delete or reload result.
                                    deleteDialog.setCancelable(false);
                                    deleteDialog.setCanceledOnTouchOutside(false);

                                    startDeleteTask();
                                }

                                @Override
                                public void cancelClicked(TextView tv) {
                                    selectedPosition = -1;
                                    selectedMail = null;
                                }
                            });
                }
            });

            // After notifyDataSetChanged, edit mode swaps the arrow for the delete icon on every
            // visible row.
            if (editMode) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.arrowIcon.setVisibility(View.GONE);
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
                holder.arrowIcon.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Holds one row's child views in that row's tag.
     */
    class ViewHolder {
        public ImageView deleteIcon;
        public ImageView arrowIcon;
        public TextView textView;
    }

    /**
     * Acts only while editing. editMode becomes true only through the edit button, which returns
     * early without an adapter, so adapter is non-null here.
     */
    private void exitEditMode() {
        if (editMode) {
            editMode = false;
            addView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void initTimeFormat() {
        // Shows the list and sets up the edit action
        if (listView != null && listView.getVisibility() != View.VISIBLE) {
            listView.setVisibility(View.VISIBLE);
        }

        if (actionBar != null) {
            actionBar.setActionText(context
                    .getResources().getString(StringRes.label_edit));
            actionBar.getActionButton().setVisibility(View.VISIBLE);

            // Tapping toggles edit mode, switching the label between edit and cancel and hiding
            // the add button while editing; taps before the first non-empty load are ignored.
            actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (adapter == null) {
                        return;
                    }

                    if (editMode) {
                        actionBar.setActionText(context.getResources().getString(StringRes.label_edit));
                        exitEditMode();
                    } else {
                        actionBar.setActionText(context.getResources().getString(StringRes.label_cancel));
                        addView.setVisibility(View.GONE);
                        editMode = true;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    // Deletes the local folder named after the removed agency mailbox
    private void deleteFolder(String folderName) {
        // A failure is only printed, so the handler goes on to update the list after the toast.
        try {
            account.getLocalStore().getFolder(folderName).delete(false);
        } catch (MessagingException me) {
            me.printStackTrace();
        }
    }
}
