/*
 * Lists a sender's delivery records returned by the mail API, or a single empty-state row when
 * there are none. Each record row shows the sender's nickname and avatar, the subject, a delivery
 * status and the send time. Tapping a record offers retrieve and add-to-whitelist actions in a
 * dialog, or only a notice when the mail already reached the inbox from a whitelisted sender. Each
 * action runs one of three AutoCancelTask subclasses on the app's two-thread executor. Each task
 * calls MailApiClient in the background, reloads the first 25 records with no address filter, then
 * resets paging on the hosting MessageHistoryActivity and passes the rows to setRecords. The
 * context must be that activity, because the tasks cast it.
 */
package com.cyrovio.mailapp.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.Base64Util;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.MessageHistoryActivity;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.BuildAccountTrustInfo;
import com.cyrovio.mailapp.mailapi.data.MessageHistoryInfo;
import com.cyrovio.mailapp.mailapi.data.ResendBlockedMailInfo;
import com.cyrovio.mailapp.view.CN21.dialog.LocalFileViewDialog;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Address;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 发送记录数据适配器
 */
public class MessageHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is shared: setRecords edits it in place rather than replacing it.
     */
    private ArrayList<MessageHistoryInfo.ReceivedRecordInfo> records;
    private Context context;
    private Account account;
    private CancelRegistry callback;
    /**
     * Parses sendTime values whose fields are separated by single spaces. Values in any other form
     * are shown unchanged.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss");

    public MessageHistoryAdapter(Context context ,
                                 ArrayList<MessageHistoryInfo.ReceivedRecordInfo> records,
                                 Account account) {
        this.context = context;
        this.records = records;
        this.account = account;
    }

    /**
     * Returns 1 for a null or empty list so that the single empty-state row is drawn.
     */
    @Override
    public int getItemCount() {

        if (records != null && records.size() > 0) {
            return records.size();
        }
        return 1;
    }

    /**
     * 3 selects the record layout and 2 the empty layout. It uses the same emptiness test as
     * getItemCount, which keeps the two in step.
     */
    @Override
    public int getItemViewType(int position) {

        if (records != null && records.size() > 0) {
            return 3;
        }
        Log.d("MessageHistoryAdapter", "getItemViewType: emptyView");
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof EmptyViewHolder) {
            //如果为空 点击列表不响应事件
        } else if (holder instanceof RecordViewHolder) {
            RecordViewHolder recordViewHolder = (RecordViewHolder) holder;
            // The nickname is set only when fromNick exists, and the avatar additionally needs the
            // from address to build the Address passed to AvatarUtils.
            if (records.get(position) != null) {
                MessageHistoryInfo.ReceivedRecordInfo recordInfo = records.get(position);
                Log.d("MessageHistoryAdapter", "onBindViewHolder: recordInfo->" + recordInfo);
                if(recordInfo.fromNick!=null){
                    String fromNick = recordInfo.fromNick;
                    recordViewHolder.nickText.setText(fromNick);
                    if (recordInfo.from!= null) {
                        String from = recordInfo.from;
                        Address address = new Address(from, recordInfo.fromNick);
                        AvatarUtils.setAvatar(context, account,
                                recordViewHolder.avatar, address);
                    }
                }

                if (recordInfo.subject != null) {
                    String subject = recordInfo.subject;
                    recordViewHolder.subjectText.setText(subject);
                }

                // The status text is built in steps, and later checks override earlier ones.
                // sendState "b" labels it trash in black, "c" labels it blocked in red, and any
                // receivedTimes other than -1 replaces either with "saved to inbox" in gray. A
                // suffix in parentheses then adds mailState, or the whitelisted-user note when
                // blackState is 1 or 3. For example, sendState "c", receivedTimes -1, blackState 0
                // and mailState X give "被拦截(X)" in red.
                if (recordInfo.sendState!=null) {
                    String state = "";
                    if (recordInfo.sendState.equals("b")) {
                        recordViewHolder.stateText.setTextColor(Color.BLACK);
                        state = "垃圾箱";
                    }
                    if (recordInfo.sendState.equals("c")) {
                        recordViewHolder.stateText.setTextColor(Color.RED);
                        state = "被拦截";
                    }
                    if(recordInfo.receivedTimes != -1){
                        recordViewHolder.stateText.setTextColor(Color.GRAY);
                        state = "已存至收件箱";
                    }
                    if (recordInfo.blackState != 1 && recordInfo.blackState != 3) {
                        state = state + "(" + recordInfo.mailState + ")";
                    } else {
                        state = state + "(白名单用户)";
                    }
                    recordViewHolder.stateText.setText(state);
                }

                if (recordInfo.sendTime != null) {
                    String sendTime = recordInfo.sendTime;
                    try{
                        // Reformats the time through Base64Util.formatDate. Any parse or format
                        // failure falls back to the raw server string.
                        sendTime = Base64Util.formatDate(dateFormat.parse(sendTime));
                    }catch (Exception e){
                        sendTime = recordInfo.sendTime;
                    }
                    recordViewHolder.timeText.setText(sendTime);
                }
            }

            recordViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("MessageHistoryAdapter", "onClick blackState: " + records.get(position).blackState);
                    // Retrieve is offered only while receivedTimes is -1, and add-to-whitelist
                    // only when blackState is neither 1 nor 3.
                    List<String> actions = new ArrayList<>();
                    if(records.get(position).receivedTimes == -1){
                        actions.add(context.getResources().getString(StringRes.action_retrieve));
                    }
                    if(records.get(position).blackState != 1
                            && records.get(position).blackState != 3){
                        actions.add(context.getResources().getString(StringRes.action_add_whitelist));
                    }
                    //有已经收取的不能取回，并且发件人在白名单中，弹窗提示已存至收件箱
                    if(records.get(position).receivedTimes != -1
                            &&(records.get(position).blackState == 1
                            || records.get(position).blackState == 3)){
                        showNoticeDialog();
                    }else{
                        // In this branch the record is either still retrievable or not
                        // whitelisted, so at least one action was added and showActionDialog never
                        // gets an empty list from here.
                        showActionDialog(actions, records.get(position));
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView;

        if (2 == viewType) {
            Log.d("MessageHistoryAdapter", "onCreateViewHolder: emptyView");
            itemView = inflater.inflate(LayoutIds.message_history_empty, parent, false);
            return new EmptyViewHolder(itemView);
        }

        itemView = inflater.inflate(LayoutIds.message_history_item, parent, false);
        return new RecordViewHolder(itemView);
    }


    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView nickText;
        TextView subjectText;
        TextView stateText;
        TextView timeText;
        ImageView avatar;

        public RecordViewHolder(View view) {
            super(view);
            view.findViewById(IdRes.avatar).setVisibility(View.VISIBLE);
            nickText = (TextView) view.findViewById(IdRes.nick_text);
            subjectText = (TextView) view.findViewById(IdRes.subject_text);
            stateText = (TextView) view.findViewById(IdRes.state_text);
            timeText = (TextView) view.findViewById(IdRes.time_text);
            avatar = (ImageView)view.findViewById(IdRes.avatar);
        }
    }

    //列表为空时显示
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyText;

        public EmptyViewHolder(View view) {
            super(view);
            emptyText = (TextView) view.findViewById(IdRes.empty_text);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null argument keeps the current rows but still redraws. Otherwise the adapter's own list
     * is cleared and refilled, so the reference given to the constructor keeps matching the rows
     * shown.
     */
    public void setRecords(ArrayList<MessageHistoryInfo.ReceivedRecordInfo> records) {
        if (records != null) {
            this.records.clear();
            this.records.addAll(records);
        }
        notifyDataSetChanged();
    }

    /**
     * Marks the sender as trusted through buildAccountTrust, then fetches the first 25 records
     * with no address filter. An IOException from the trust call is only logged, and the reload
     * still happens. Any other failure triggers one extra reload, whose result is dropped, before
     * the error is rethrown. A null result leaves the list as it is.
     */
    class BuildTrustTask extends AutoCancelTask<Void, Void, MessageHistoryInfo> {
        private MailApiClient api;
        private String mailAddress;
        private DialogUtils.LoadingDialog loadDialog = null;
        private MessageHistoryActivity activity;

        public BuildTrustTask(String mailAddress,  CancelRegistry callback) {
            super(callback);
            this.mailAddress = mailAddress;
            this.activity = (MessageHistoryActivity) context;
        }

        /**
         * Shows the stored dialog again only when it exists and is hidden; in every other case a
         * new dialog is created and stored. Nothing is shown once the activity is finishing.
         */
        private void showLoadDialog(String text) {
            if (activity != null && !activity.isFinishing()) {
                if (loadDialog != null && !loadDialog.isShowing()) {
                    loadDialog.show();
                } else {
                    loadDialog = DialogUtils.showLoadingDialog(activity, text);
                }
            }
        }

        /**
         * When the result is non-null, resets the activity's paging before replacing the rows. The
         * loading dialog is then closed in either case.
         */
        @Override
        protected void onPostExecute(MessageHistoryInfo information) {
            super.onPostExecute(information);
            if (information != null) {
                activity.resetPage();
                setRecords(information.receivedRecordList);
            }
            loadDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadDialog(context.getResources().getString(StringRes.loading));
        }

        @Override
        protected MessageHistoryInfo doInBackground(Void... voids) {
            Log.d("MessageHistoryAdapter", "doInBackground: agent");
            // The client is looked up on each run from the account's email address and user name.
            api = MailApiClient.getInstance(account.getEmail(), AccountUtils.getAccountUserName(account));
            MessageHistoryInfo info = null;
            try {
                try {
                    BuildAccountTrustInfo buildAccountTrustInfo = api.buildAccountTrust(mailAddress);
                    Log.d("MessageHistoryAdapter",
                            "run: buildAccountTrustInfo.code->"
                                    + buildAccountTrustInfo.code
                                    + ",desc->" + buildAccountTrustInfo.desc + ",");
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    //出错时同样重新加载列表
                    try {
                        api.getMessageHistoryInfo(1, 25, "");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    throw t;
                }
                return api.getMessageHistoryInfo(1, 25, "");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return info;
        }
    }


    /**
     * Runs when the whitelist is confirmed. It fetches every record from mailAddress in one page
     * of size Integer.MAX_VALUE and joins their mail ids. It then trusts the sender, asks the
     * server to resend those mails, and finally reloads the first 25 records. Each request stands
     * alone: an IOException is logged and the next step still runs.
     */
    class LoadHistoryTask extends AutoCancelTask<Void, Void, MessageHistoryInfo> {
        private MailApiClient api;
        private String mailAddress;
        private String mailIds = null;
        private MessageHistoryInfo result;
        private DialogUtils.LoadingDialog loadDialog = null;
        private MessageHistoryActivity activity;

        public LoadHistoryTask(String mailAddress, CancelRegistry callback) {
            super(callback);
            this.mailAddress = mailAddress;
            this.activity = (MessageHistoryActivity) context;
        }

        private void showLoadDialog(String text) {
            if (activity != null && !activity.isFinishing()) {
                if (loadDialog != null && !loadDialog.isShowing()) {
                    loadDialog.show();
                } else {
                    loadDialog = DialogUtils.showLoadingDialog(activity, text);
                }
            }
        }

        @Override
        protected void onPostExecute(MessageHistoryInfo information) {
            super.onPostExecute(information);
            if (information != null) {
                activity.resetPage();
                setRecords(information.receivedRecordList);
            }
            loadDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadDialog(context.getResources().getString(StringRes.loading));
        }

        @Override
        protected MessageHistoryInfo doInBackground(Void... voids) {
            Log.d("MessageHistoryAdapter", "doInBackground: agent");
            api = MailApiClient.getInstance(account.getEmail(), AccountUtils.getAccountUserName(account));
            MessageHistoryInfo info = null;
            try {
                info = api.getMessageHistoryInfo(1, Integer.MAX_VALUE, mailAddress);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (info != null) {
                final ArrayList<MessageHistoryInfo.ReceivedRecordInfo> receivedRecordList = info.receivedRecordList;
                final StringBuilder builder = new StringBuilder();
                // Each pass appends "id," and stores the whole text, so ids 7 and 9 give "7,9,".
                // An empty list or a failed fetch leaves mailIds null, and the resend step is then
                // skipped.
                for (MessageHistoryInfo.ReceivedRecordInfo recordInfo : receivedRecordList) {
                    builder.append(recordInfo.mailId).append(",");
                    mailIds = builder.toString();
                }
            }
            // Trust is set before the resend, both for the same sender address.
            try {
                api.buildAccountTrust(mailAddress);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (mailIds != null) {
                    api.resendBlockedMail(mailIds, mailAddress);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                result = api.getMessageHistoryInfo(1, 25, "");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Asks the server to resend one held mail by its id, then reloads the first 25 records in the
     * same way as BuildTrustTask. resendFailed is set only by an IOException from the resend call,
     * and it decides whether the success toast appears.
     */
    class ResendBlockedTask extends AutoCancelTask<Void, Void, MessageHistoryInfo> {
        private MailApiClient api;
        private String mailAddress;
        private String mailId;
        private boolean resendFailed;
        private DialogUtils.LoadingDialog loadDialog = null;
        private MessageHistoryActivity activity;

        ResendBlockedTask(String mailAddress,
                          String mailId,
                          CancelRegistry callback) {
            super(callback);
            this.mailId = mailId;
            this.activity = (MessageHistoryActivity) context;
            this.mailAddress = mailAddress;
        }

        private void showLoadDialog(String text) {
            if (activity != null && !activity.isFinishing()) {
                if (loadDialog != null && !loadDialog.isShowing()) {
                    loadDialog.show();
                } else {
                    loadDialog = DialogUtils.showLoadingDialog(activity, text);
                }
            }
        }

        @Override
        protected void onPostExecute(MessageHistoryInfo information) {
            super.onPostExecute(information);
            if (information != null) {
                activity.resetPage();
                setRecords(information.receivedRecordList);
            }
            loadDialog.dismiss();
            // The toast is shown unless the resend request itself failed. The resend response
            // code is only logged and does not affect it.
            if (!resendFailed) {
                Toast.makeText(context, "取回成功", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadDialog(context.getResources().getString(StringRes.loading));
        }

        @Override
        protected MessageHistoryInfo doInBackground(Void... voids) {
            Log.d("MessageHistoryAdapter", "doInBackground: agent");
            api = MailApiClient.getInstance(account.getEmail(), AccountUtils.getAccountUserName(account));
            MessageHistoryInfo info = null;
            try {
                try {
                    ResendBlockedMailInfo resendBlockedMailInfo = api.resendBlockedMail(mailId, mailAddress);
                    Log.d("MessageHistoryAdapter",
                            "run: resendBlockedMailInfo.code->"
                                    + resendBlockedMailInfo.code
                                    + ",desc->" + resendBlockedMailInfo.desc + ",");
                } catch (IOException e) {
                    resendFailed = true;
                    e.printStackTrace();
                } catch (Throwable t) {
                    //出错时同样重新加载列表
                    try {
                        api.getMessageHistoryInfo(1, 25, "");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    throw t;
                }
                return api.getMessageHistoryInfo(1, 25, "");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return info;
        }
    }

    /**
     * A null or empty action list, or a null record, skips the dialog. The dialog is titled with
     * the sender address, and the mail id, sender and canResend value go to the click listener.
     * Cancelling does nothing.
     */
    private void showActionDialog(List<String> actions, MessageHistoryInfo.ReceivedRecordInfo recordInfo) {
        if (actions == null || actions.isEmpty() || recordInfo == null) {
            return;
        }

        new LocalFileViewDialog.Builder(this.context).setTitle("发件人： " + recordInfo.from)
                .setItems(actions)
                .setItemClickListener(new RetrieveActionListener(actions,
                        recordInfo.mailId, recordInfo.from , recordInfo.canResend))
                .setCancelListener(new LocalFileViewDialog.CancelListener() {
                    @Override
                    public void onCancel() {

                    }
                })
                .build();

    }

    /**
     * Both buttons set trust for the sender. Confirming runs LoadHistoryTask, which also resends
     * all of the sender's held mails, while cancelling runs BuildTrustTask, which only trusts. The
     * method always returns true.
     */
    private boolean showBlacklistDialog(final String mailAddress) {
        String content = this.context.getResources().getString(StringRes.whitelist_confirm_content);
        String yes = this.context.getResources().getString(StringRes.whitelist_confirm_yes);
        String cancel = this.context.getResources().getString(StringRes.whitelist_confirm_cancel);

        DialogUtils.showCharSequenceConfirmDialog(this.context,
                "", content, yes, cancel,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView view, Dialog dialog) {
                        dialog.dismiss();
                        new LoadHistoryTask(mailAddress, callback)
                                .executeOnExecutor(((Mail189App) K9.app).getTwoThreadExecutor(), null);
                    }

                    @Override
                    public void cancelClicked(final TextView view) {
                        new MessageHistoryAdapter.BuildTrustTask(mailAddress, callback)
                                .executeOnExecutor(((Mail189App) K9.app).getTwoThreadExecutor(), null);
                    }
                });
        return true;
    }

    /**
     * Shows a one-button notice with an empty cancel label. Its button only closes the dialog.
     */
    private void showNoticeDialog(){
        String content = context.getResources().getString(StringRes.received_notice_content);
        String yes = context.getResources().getString(StringRes.received_notice_ok);

        DialogUtils.showConfirmDialog(context,
                "", content, yes ,"",
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView view,Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void cancelClicked(final TextView view) {
                    }
                });
    }

    /**
     * Maps a tapped row back to its action by the row's text. The constructor rejects a null or
     * empty list with IllegalArgumentException.
     */
    class RetrieveActionListener implements LocalFileViewDialog.ItemClickListener {

        List<String> items;
        String mailId;
        String fromAddress;
        String canResend;

        public RetrieveActionListener(List<String> item, String mailId, String fromAddress , String canResend) {
            if (item == null || item.isEmpty()) {
                throw new IllegalArgumentException();
            }
            this.items = item;
            this.mailId = mailId;
            this.fromAddress = fromAddress;
            this.canResend = canResend;
        }

        @Override
        public void onItemSelected(int position) {
            String item = items.get(position);

            // The cases compare against fixed strings ("取回" retrieve, "添加到白名单" add to whitelist).
            // A tap acts only when the resource strings used to build the list have exactly this
            // text; any other text does nothing.
            switch (item) {
                case "取回":
                    AppStatistic.trackEvent(context, "Retrievemail");
                    // Retrieval runs only when canResend is exactly "true". Any other value shows
                    // a toast saying this kind of mail cannot be retrieved, and null does nothing
                    // beyond the statistic event.
                    if(canResend != null){
                        if(canResend.equals("true")){
                            new ResendBlockedTask(fromAddress, mailId, callback)
                                    .executeOnExecutor(((Mail189App) K9.app).getTwoThreadExecutor(), null);
                        }else{
                            Toast.makeText(context, "此类邮件不支持取回", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "添加到白名单":
                    AppStatistic.trackEvent(context, "Addtowhitelist");
                    showBlacklistDialog(fromAddress);
                    break;
            }
        }

    }
}
