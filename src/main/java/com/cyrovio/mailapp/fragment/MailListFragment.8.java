package com.cyrovio.mailapp.fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.sharabletask.ActivityOnlineTask;
import com.cn21.android.sharabletask.SharableTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.ads.view.YidaAdView;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.ResourceLabels;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter2.ListItemViewProvider;
import com.cyrovio.mailapp.activity.MessageFolderContext;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.fsck.k9.Account;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.store.LocalStore;
import app.calendar.cache.DateUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MailListFragment extends NavigationFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    private static boolean pendingRefresh;
    public static boolean adsShown;
    private static String sLastFolder;
    private static long sLastRefreshTime;
    private static boolean needsReload;
    private static boolean hasFolderSync;
    PullToRefreshListView listView;
    private RefreshAnimationView refreshAnimationView;
    private MessageAdapter adapter;
    private ListItemViewProvider accountStore;
    private ImageView topImage;
    private FragmentHelper fragmentHelper;
    private ArrayList<ActivityInfo.ActivityData> activityList;
    private ArrayList<ActivityInfo.ActivityData> activityData;
    private com.fsck.k9.i.c_2 controller;
    private ArrayList<ActivityInfo.ActivityData> adData;
    private YidaAdView adView;
    public boolean editMode;
    AdActivityTask adActivityTask;
    private PopupWindow popupWindow;
    private RelativeLayout headerLayout;
    private RelativeLayout tipLayout;
    private RelativeLayout emptyLayout;
    private boolean[] itemFlags;
    private boolean[] itemStates;
    private boolean initialized;
    private TextView titleText;
    private TextView tipText;
    private String accountEmail;
    /**
     * processMessages reads 2 as unread-only, and 3 or 4 as flagged-only. Any other value shows
     * everything.
     */
    private int mListMode = 0;
    private Comparator<ListItem> itemComparator = new ListItemComparator();
    private Comparator<MessageSummary> summaryComparator = new SummaryComparator();
    private boolean firstLoad = true;
    private boolean loadingMore = false;
    public int pageIndex = 1;
    private ListState listState = new ListState();
    private MessageInfoLoader helper = null;
    private int unreadCount = 0;
    private boolean mSelectAllMode = false;
    /**
     * Advertisements are reloaded whether the task succeeds or fails. A cancel does nothing.
     */
    SharableTask.TaskListener adTaskListener = new SharableTask.TaskListener<Void, Void>() {
        @Override
        public void onSuccess(Void result) {
            loadAdvertisements();
        }

        @Override
        public void onFailure(Exception e) {
            loadAdvertisements();
        }

        @Override
        public void onCancelled() {}
    };
    ActivityOnlineTask activityOnlineTask = new ActivityOnlineTask(activity, null);

    static class FolderItem extends ListItem {
        public int count = 0;
        private List<MessageSummary> messages = new ArrayList<MessageSummary>();

        public FolderItem(List<MessageSummary> messages) {

        }

        public void addMessage(MessageSummary message, int count) {
            synchronized (this) {
                this.count += count;
                messages.add(message);
            }
        }

        /**
         * Always subtracts one, whatever count the message was added with.
         */
        public void removeMessage(MessageSummary message) {
            synchronized (this) {
                this.count--;
                messages.remove(message);
            }
        }

        public int getCount2() {
            return count;
        }

        /**
         * Sets the item's message and also appends it through addMessage, so count accumulates and
         * the method always returns true.
         */
        public boolean replaceMessage(MessageSummary message, int count) {
            synchronized (this) {
                this.mMessage = message;
            }
            addMessage(message, count);
            return true;
        }

        /**
         * True when every held message is read, including when the list is empty.
         */
        public boolean allChecked() {
            for(MessageSummary m : messages) {
                if(m.read == false)
                    return false;
            }
            return true;
        }

        /**
         * Picks the matching summary with the latest date as the item's message, and sets count to
         * the number of matches, not to the size of msgList. Example: three matches dated day 1,
         * day 3 and day 2 give the day-3 summary and a count of 3. With no match, mMessage and
         * count stay as they were and false is returned.
         */
        public boolean findMatchingMessage(ListItem message, List<MessageSummary> msgList) {
            MessageSummary topMessage = null;
            int count = 0;

            synchronized (msgList) {
                for( MessageSummary item: msgList ){
                	if(matchesItem(message, item)) {
                		if(topMessage == null) {
                			topMessage = item;
                			count = 1;
                			continue;
                		}
                		//保留日期最新的一封
                		if(topMessage.date.before(item.date)) {
                			topMessage = item;
                		}
                		count++;
                	}
                }
            }
            if(topMessage != null)
            {
                this.mMessage = topMessage;
                this.count = count;
                return true;
            } else {
                return false;
            }
        }

        public void collectMessages(List<MessageSummary> target)
        {
            // Locks the messages list while copying its entries into target, in list order.
            synchronized(messages) {
                Iterator<MessageSummary> iterator = messages.iterator();
                while(iterator.hasNext())
                {
                    MessageSummary check = iterator.next();
                    synchronized(check)
                    {
                        target.add(check);
                    }
                }
            }
        }
    };
    static class AccountMessageItem extends ListItem {
        private String accountUuid;
        public AccountMessageItem(String accountUuid, MessageSummary message) {
            mMessage = message;
            this.accountUuid = accountUuid;
        }

        public String getTitle2() {
            return accountUuid;
        }
    }

    static class AdItem extends ListItem {
        protected String type = "activityList";
        protected int priority = 1;

        protected ActivityInfo.ActivityData activityData;

        public AdItem(MessageSummary message, ActivityInfo.ActivityData data) {
            mMessage = message;
            activityData = data;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public Date getDate()
        {
            // Only "messageStreamAds" items keep their message date. Every other type reports the
            // time of the call, so it always reads as today and moves forward on each call.
            if("messageStreamAds".equals(type))
            {
                return super.getDate();
            }
            Date ret = new Date();
            ret.setTime(System.currentTimeMillis());
            return ret;
        }

        public String getBgUrl() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.bgUrl;
                }
            }
        }

        public String getContent() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.content;
                }
            }
        }

        public String getFlag() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.flag;
                }
            }
        }

        public int getId() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.id;
                }
            }
        }

        public String getLogoUrl() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.logoUrl;
                }
            }
        }

        public ActivityInfo.ActivityData getActivityData() {
            return activityData;
        }

        public String getName() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.name;
                }
            }
        }

        public String getUrl() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.url;
                }
            }
        }

        //广告优先级
        public void setPriority(int priority) {
            this.priority = priority;
        }
    }

    class ItemViewHolder {
        public ImageView cardIcon;
        public ImageButton cardCloseButton;
        public View rootView;
        public View divider;
        public LinearLayout contentLayout;
        public TextView titleView;
        public TextView subtitleView;
        public TextView dateView;
        public TextView summaryView;
        public ImageView avatarView;
        public CheckBox selectBox;
        public ImageView attachView;
        public ImageView adImage;
        public ImageView adTitle;
        public TextView countView;
        public View extraView;
        public TextView extraTitle;
        public ImageView tagView;
        public TextView extraSubtitle;
        private ViewPager cardPager;
        public int position;
        public View cardView;
        public View cardContent;
        public ImageView cardImage;
        public TextView cardTitle;
        public TextView cardText;
        public TextView cardHint;
        public TextView cardLabel;
    }

    class MessageAdapter extends BaseAdapter{
        private final List<MessageSummary> sessions = Collections.synchronizedList(new ArrayList<MessageSummary>());

        private ArrayList<ListItem> items = new ArrayList<ListItem>();
        private ArrayList<MessageSummary> unreadSessions = new ArrayList<MessageSummary>();
        private int mode = 1;

        /**
         * 获取指定账户的邮件数量
         * */
        public int countMessagesInFolder(String folder) {
            // Counts only the AccountMessageItems that come before the first FolderItem, matching
            // folder against getTitle2(). A null folder gives 0.
            int count = 0;
            if(folder == null)
                return count;

            synchronized(items) {
                if(!items.isEmpty()) {
                    for(ListItem item: items) {
                        if(item instanceof FolderItem) {
                            break;
                        }
                        if(item instanceof AccountMessageItem) {
                            AccountMessageItem e = (AccountMessageItem) item;
                            if(folder.equals(e.getTitle2()))
                                count++;
                        }
                    }
                }
            }
            return count;
        }

        /**
         * A "billList" item stores the current time in preferences under "showBillTime" and then
         * discards activityList, leaving it null. Later code must check it for null before use.
         * Other items, when read, drop the first activityData entry with the same id and record
         * that id as deleted.
         */
        public void handleActivityRead(AdItem item, boolean read) {
            listState.removeItem(item);
            if("billList".equals(item.type))
            {
                Mail189App.showBillTime = System.currentTimeMillis();
                com.fsck.k9.Preferences.a(activity).d().edit().putLong("showBillTime", Mail189App.showBillTime).commit();
                activityList.clear();
                activityList = null;
            }
            else if(read)
            {
                ActivityInfo.ActivityData activity = item.getActivityData();
                Iterator<ActivityInfo.ActivityData> iterator = activityData.iterator();
                while(iterator.hasNext())
                {
                    ActivityInfo.ActivityData checkData = iterator.next();
                    if(activity.id == checkData.id)
                    {
                        AdActivityTask.saveDeleteId("MarketingActivity", checkData.id, AccountUtils.is189Account(account), account.b());
                        activityData.remove(checkData);
                        // Stops right after list.remove. Calling iterator.next() after changing
                        // the list directly would throw ConcurrentModificationException.
                        break;
                    }
                }
            }
            insertPlaceholders();
        }

        public void onActivityDismissed(AdItem item) {
            listState.removeItem(item);
            ActivityInfo.ActivityData activity = item.getActivityData();
            Iterator<ActivityInfo.ActivityData> iterator = adData.iterator();
            while(iterator.hasNext())
            {
                ActivityInfo.ActivityData checkData = iterator.next();
                if(activity.id == checkData.id)
                {
                    // Unlike handleActivityRead, this records the deletion with false and "" as
                    // the account arguments and does not call insertPlaceholders.
                    AdActivityTask.saveDeleteId("MarketingActivity", checkData.id, false, "");
                    adData.remove(checkData);
                    break;
                }
            }
        }

        /**
         * A null list is ignored. Otherwise read is set on every summary in it.
         */
        public void setMessagesChecked(List<MessageSummary> sessions, boolean read)
        {
            if(sessions != null) {
                Iterator<MessageSummary> iterator = sessions.iterator();
                while(iterator.hasNext())
                {
                    MessageSummary summary = iterator.next();
                    summary.read = read;
                }
            }

        }

        public void addMessages(final Account account, List<MessageSummary> s)
        {
            synchronized(this.sessions) {
                sessions.addAll(s);
            }
            // Every incoming summary goes into sessions first. In loading mode the summaries are
            // merged into listState as they are. Otherwise each is wrapped in an
            // AccountMessageItem keyed by account.c().
            if(isLoading())
            {
                listState.mergeMessages(s);
            } else {
                ArrayList<ListItem> _list = new ArrayList<ListItem>();
                for(MessageSummary _s: s) {
                    ListItem item = new AccountMessageItem(account.c(), _s);
                    _list.add(item);

                    // In select-all mode, newly arriving items join the selection: each is starred
                    // and unreadCount grows by one per item.
                    if (mSelectAllMode)
                    {
                        item.setStarred(true);
                        unreadCount++;
                    }
                }
                listState.addItems(_list);
            }

        }

        private void bindItem(final int position, final View view, final ItemViewHolder holder, final ListItem item) {
            MessageSummary sourceSummary = item.getMessage();

            boolean flagged = sourceSummary.starred;
            String threadId = null;
            String date = null;
            String messageId = null;
            boolean read = sourceSummary.read;
            boolean hasAttachments = sourceSummary.hasAttachments;
            boolean splited = sourceSummary.forwarded;
            int attachmentCount = 0;


            threadId = sourceSummary.subject;
            date = sourceSummary.getFormattedDate();
            CharSequence sender = sourceSummary.getRecipientName();
            CharSequence sender1 = sourceSummary.getSenderName();
            String summary = sourceSummary.preview;
            messageId = sourceSummary.messageId;
            attachmentCount = sourceSummary.attachmentCount;

            holder.position = position;
            // The checkbox reflects the summary's hasAttachments field, and the click handler
            // below sets that field's inverse. The selected background is used only when that flag
            // is set and edit mode is on.
            holder.selectBox.setChecked(hasAttachments);
            holder.selectBox.setVisibility(editMode?View.VISIBLE:View.GONE);

            if( !Mail189App.mailModeSimplify ){
                holder.adImage.setVisibility(editMode?View.GONE:View.VISIBLE);
                holder.adTitle.setVisibility(editMode?View.GONE:View.VISIBLE);
            }else{//简约模式，隐藏相关控件
                holder.adImage.setVisibility(View.GONE);
                holder.adTitle.setVisibility(View.GONE);
                holder.tagView.setVisibility(View.GONE);
            }

            if(hasAttachments &&  editMode ){
                holder.rootView.setBackgroundResource(ColorRes.listItemSelected);
            }else{
                holder.rootView.setBackgroundResource(ColorRes.listItemNormal);
            }

            if(TextUtils.isEmpty(threadId))
                holder.titleView.setText(getText(StringRes.noSubject));
            else
                holder.titleView.setText(threadId);
            holder.subtitleView.setText(summary);

            Address showAddress = null;
            // When accountEmail names the sent or outbox folder (case-insensitive), the row shows
            // the sender's name and address. Otherwise it shows the recipient.
            if(MailListFragment.this.accountEmail != null && (MailListFragment.this.accountEmail.equalsIgnoreCase(activity.getResources().getString(StringRes.sentFolderName))
                    || MailListFragment.this.accountEmail.equalsIgnoreCase(activity.getResources().getString(StringRes.outboxFolderName)))){
                //显示发送人
                sender = sender1;
                showAddress = sourceSummary.sender;
            } else if(sourceSummary != null) {
                showAddress = sourceSummary.recipient;
            } else {
                sender = null;
            }


            if(!TextUtils.isEmpty(messageId) && messageId.startsWith("<222.")) {
                holder.contentLayout.setVisibility(View.VISIBLE);
            } else {
                holder.contentLayout.setVisibility(View.GONE);
            }

            // An item with a title shows the trimmed bccList in dateView. Otherwise it shows the
            // trimmed sender name, or "" when there is none.
            if( !TextUtils.isEmpty(item.getTitle()) ) {
                holder.dateView.setText(sourceSummary.bccList!=null?sourceSummary.bccList.trim():"");
            } else {
                holder.dateView.setText(sender!=null?sender.toString().trim():"");
            }
            holder.summaryView.setText(date);
            // In loading mode every item must be a FolderItem, or this cast throws
            // ClassCastException. A count of 1 shows the attachment icon instead of a number.
            // Counts above 99 are capped: 7 shows "7", 150 shows "99+".
            if(isLoading()) {
                FolderItem folderItem = (FolderItem)item;
                holder.divider.setVisibility( folderItem.allChecked()?View.GONE:View.VISIBLE);
                int count = folderItem.getCount2();
                if(count == 1) {
                    int attachments = sourceSummary.attachmentCount;
                    holder.countView.setVisibility(View.GONE);
                    if(attachments > 0) {
                        holder.attachView.setVisibility(View.VISIBLE);
                    } else {
                        holder.attachView.setVisibility(View.GONE);
                    }
                } else {
                    String text = count > 99 ? "99+" : String.valueOf(count);
                    holder.countView.setVisibility(View.VISIBLE);
                    holder.countView.setText(text);
                    holder.attachView.setVisibility(View.GONE);
                }
            }else{
                holder.countView.setVisibility(View.GONE);
                if(attachmentCount > 0) {
                    holder.attachView.setVisibility(View.VISIBLE);
                } else {
                    holder.attachView.setVisibility(View.GONE);
                }
                holder.divider.setVisibility(read?View.GONE:View.VISIBLE);
            }
            holder.tagView.setVisibility(splited?View.VISIBLE:View.GONE);
            holder.avatarView.setVisibility(flagged?View.VISIBLE:View.GONE);

            String badgeAddress = "";
            // showAddress is the summary's own sender or recipient Address, so setAddress here
            // changes the stored summary as well as the row.
            if(showAddress != null) {
                badgeAddress = CommonUtils.ensure189Address(activity, showAddress.getAddress());
                showAddress.setAddress(badgeAddress);
            }

            // Outside edit mode, tapping the image enters batch mode and checks this row. Rows
            // that are already selected ignore the tap.
            holder.adImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listView.resetTouchState();
                    if(item.isSelected()) {
                        return;
                    }

                    if ( !MailListFragment.this.editMode)
                    {
                        toggleBatchMode();
                        setItemsChecked(Collections.singletonList(item), true);
                        AppStatistic.trackEvent(activity, "MailHeaderIcon");
                    }
                }
            });
            holder.selectBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    boolean isChecked = !item.mMessage.hasAttachments;
                    setItemsChecked(Collections.singletonList(item), isChecked);
                }
            });

            if( !Mail189App.mailModeSimplify ){
                holder.adImage.setTag(badgeAddress);
                loadContactImage(holder.adImage, showAddress);

                // Hidden first so that a recycled row does not keep an earlier badge. A badge is
                // requested only for "@189.cn" addresses, outside edit mode, and while
                // badgeEnabled is set.
                holder.adTitle.setVisibility(View.GONE);
                //请求角标
                if( badgeAddress.endsWith("@189.cn") &&
                        !editMode &&
                        Mail189App.badgeEnabled){
                    holder.adTitle.setTag(badgeAddress);
                    loadImage(holder.adTitle);
                }
            }

        }
        /**
         * Returns null when the folder lookup or the context construction fails. The folder is
         * closed in finally once getFolder has succeeded, including after a successful
         * construction.
         */
        public MessageFolderContext openFolder(final String folderName, final Account account){
            final LocalStore.LocalFolder folder;
            try {
                folder = account.E().getFolder(folderName);
            } catch (Exception e) {
                Log.e("k9", "getFolder(" + folderName + ") goes boom: ", e);
                return null;
            }
            try{
                return new MessageFolderContext(activity, folder, account);
            } catch (Exception e) {
                Log.e("k9", "getFolder(" + folderName + ") goes boom: ", e);
                return null;
            }finally{
                if(folder != null)
                    folder.close();
            }
        }

        /**
         * A null folder name never matches. In multi-account mode only the name is compared with
         * accountEmail. Otherwise the account must also equal this fragment's account.
         */
        private boolean isCurrentFolder(Account account, String folderName)
        {
            if(folderName == null) {
                return false;
            } else if(isMultiAccountMode())
            {
                return (accountEmail != null && folderName.equals(accountEmail));
            } else {
                return (account.equals(MailListFragment.this.account) && accountEmail != null && folderName.equals(accountEmail));
            }
        }

        /**
         * The 189 account that matches this fragment's account, with accountEmail equal to that
         * account's A() and the folder equal to ResourceLabels.secondLabel, goes through
         * updateMessages. Any exception there is only printed. All other folders are merged into
         * the plain session list.
         */
        private void processMessages(Account account, String folderName, List<Message> list)
        {
            if(AccountUtils.is189Account(account) && MailListFragment.this.account.c().equals(account.c())
                    && accountEmail != null  && accountEmail.equals(MailListFragment.this.account.A()) && ResourceLabels.secondLabel.equals(folderName)) {
                try {
                    updateMessages( account, folderName,  list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                List<Message> laterMessages = new ArrayList<Message>(list);
                List<MessageSummary> addList = new ArrayList<MessageSummary>();
                List<MessageSummary> deleteList = new ArrayList<MessageSummary>();

                for(Message message: laterMessages) {
                    if(mListMode == 2 && message.isSet(Flag.SEEN)) {//未读模式不显示已读邮件
                        continue;
                    } else if((mListMode == 3 || mListMode == 4) &&
                            !message.isSet(Flag.FLAGGED)) {//只显示星标邮件
                        continue;
                    }

                    // A deleted message is removed only if a summary for it already exists. A new
                    // message is added only when isCurrentFolder accepts the folder. Existing
                    // summaries are refreshed wherever they live.
                    MessageSummary item = findMessageItem(message);

                    if(message.isSet(Flag.DELETED)) {
                        if(item != null) {
                            deleteList.add(item);
                        }
                        continue;
                    }

                    final Folder f = message.getFolder();
                    final Account a = f.getAccount();

                    if(item == null) {
                        item = new MessageSummary();

                        if(!isCurrentFolder(account, folderName)) {
                            continue;
                        }

                        helper.loadMessageInfo(item, message, new MessageFolderContext(activity, f, a), a);
                        addList.add(item);
                    } else {
                        helper.loadMessageInfo(item, message, new MessageFolderContext(activity, f, account), account);
                    }
                }
                if(deleteList.size() > 0) {
                    removeSessions(deleteList);
                }
                addMessages(account, addList);
            }
            return;
        }

        public void updateMessages(Account account, String folderName, List<Message> laterMessages) throws Exception {
            // Iterates over a private copy, so changes the caller makes to its list during the
            // pass do not affect this loop.
            laterMessages = new ArrayList<Message>(laterMessages);

            for( Message laterMessage: laterMessages ){
                MessageSummary first = null;

                synchronized(unreadSessions) {
                    Iterator<MessageSummary> iterator = unreadSessions.iterator();
                    while(iterator.hasNext()) {
                        MessageSummary summary = iterator.next();
                        if(summary != null && summary.matchesReference(laterMessage.makeMessageReference())) {
                            first = summary;
                            break;
                        }
                    }
                    if(laterMessage.isSet(Flag.DELETED)) {
                        if(first != null) {
                            unreadSessions.remove(first);
                        }
                        continue;
                    }
                    final Folder f = laterMessage.getFolder();
                    final Account a = f.getAccount();

                    if(first == null) {
                        first = new MessageSummary();
                        helper.loadMessageInfo(first, laterMessage, new MessageFolderContext(activity, f, a), a);
                        unreadSessions.add(first);
                    } else {
                        first.encrypted = false; //已更新的会话清除标记，仍带标记的会话在排序后移除
                        helper.loadMessageInfo(first, laterMessage, new MessageFolderContext(activity, f, account), account);
                    }
                }
            }


            // After the loop, a summary that still carries the encrypted mark was not refreshed in
            // this pass and is dropped. result is the first unmarked summary in summaryComparator
            // order, and it is null when every summary is marked or the list is empty.
            // listState.updateSelectedMessage receives that null as it is.
            List<MessageSummary> deleteSummaries = new ArrayList<MessageSummary>();
            MessageSummary result = null;

            synchronized(unreadSessions) {
                // Sorting first makes result the earliest unmarked summary in summaryComparator
                // order.
                Collections.sort(unreadSessions, summaryComparator);
                for( MessageSummary message: unreadSessions ){
                    if( message.encrypted ){
                        deleteSummaries.add(message);
                    } else {
                        if( result==null ){
                            result = message;
                        }
                    }
                }

                unreadSessions.removeAll(deleteSummaries);
            }

            listState.updateSelectedMessage(result);
        }

        public MessageSummary findMessageItem(Message message)
        {
            return findItemByReference(message.makeMessageReference());
        }

        public MessageSummary findItemByReference(MessageReference reference)
        {
            // Iterating a Collections.synchronizedList requires holding its lock by hand. Returns
            // the first matching summary, or null.
            synchronized(sessions)
            {
                Iterator<MessageSummary> iterator = sessions.iterator();
                while(iterator.hasNext())
                {
                    MessageSummary session = iterator.next();
                    if(session != null && session.matchesReference(reference))
                    {
                        return session;
                    }
                }
            }
            return null;
        }
    }

    class DateHeaderProvider implements ListItemViewProvider
    {
        @Override
        public View getView2(int position, View convertView, ViewGroup parent)
        {
            // Codes 14 and 15 return a null view, so no header row is shown. Code 13, and any
            // other code, falls to the default label.
            int what = (int) getItemId2(position);
            if(what == 15||what == 14) {
                return null;
            }
            View view = convertView;

            // Reuses convertView and its HeaderHolder tag, so the layout is inflated and looked up
            // only once per recycled view.
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = inflater.inflate(LayoutIds.dateHeaderItem, null);
            }
            HeaderHolder holder = (HeaderHolder)view.getTag();
            if(holder == null)
            {
                holder = new HeaderHolder();
                holder.label = (TextView)view.findViewById(IdRes.headerLabel);
                view.setTag(holder);
            }

            switch(what) {
                case 11:
                    holder.label.setText("今天");
                    break;
                case 12:
                    holder.label.setText("本周");
                    break;
                default:
                    holder.label.setText("更早");
                    break;
            }

            return view;
        }

        @Override
        public long getItemId2(int position)
        {
            // Every AdItem maps to 15 whatever its date. getView2 draws no header for 15 or 14.
            ListItem item = (ListItem)adapter.getItem(position);
            if(item instanceof AdItem) {
                return 15;
            }
            long time = item.getDate().getTime();
            long now = System.currentTimeMillis();

            return categorizeDate(time, now);
        }

        // 11: 今天, 12: 本周, 13: 更早, 14: 晚于当前时间; 广告项为 15
        public int categorizeDate(long date, long now) {
            int what = 13;
            if(date > 0 && now > 0) {
                Calendar targetCalendar = Calendar.getInstance();
                targetCalendar.setTime(new Date(date));

                Calendar nowCalendar = Calendar.getInstance();
                nowCalendar.setTime( new Date(now));

                // The same-day test runs before the future test, so a time later today still
                // counts as 11. Only times on a later day get 14. A date or now of zero or below
                // stays 13.
                if(DateUtils.isSameDayAsMillis(targetCalendar, now)) {
                    what = 11;
                } else if(date > now){
                    what = 14;
                } else if(DateUtils.isConsecutiveDay(targetCalendar, nowCalendar)){
                    what = 12;
                }
            }
            return what;
        }

        public class HeaderHolder
        {
            public TextView label;
        }
    }
}
