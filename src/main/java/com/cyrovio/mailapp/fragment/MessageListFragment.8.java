package com.cyrovio.mailapp.fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AddressUtils;
import com.cn21.calendar.utils.DateUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailConstants;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.FolderInfoHolder;
import com.cyrovio.mailapp.activity.MessageInfo;
import com.cyrovio.mailapp.businessvo.BusinessListCache;
import com.cyrovio.mailapp.helper.MessageHelper;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.widget.SectionHeaderAdapter;
import com.fsck.k9.Account;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.store.LocalStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MessageListFragment extends NavigationFunctionBaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public boolean selectionMode;
    int listMode = 0;
    String mFolderName;
    String searchKeyword;
    int searchType;
    int folderType = 0;
    MessageAdapter messageAdapter;
    
    private Comparator<MessageInfo> receivedComparator = new DateDescComparator();
    ListUiCallbacks listOperator = new ListUiCallbacks();
    private MessageHelper mailHelper = null;
    boolean historyVisible = false;
    boolean filterVisible = false;
    
    public static class DateDescComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            MessageInfo m1 = (MessageInfo) o1;
            MessageInfo m2 = (MessageInfo) o2;
            return compareByDate(m1, m2);
        }

        public int compareByDate(MessageInfo m1, MessageInfo m2) {
            // Sorts newest first. A null date throws.
            return m2.date.compareTo(m1.date);
        }
    }
    
    class MessageAdapter extends BaseAdapter {
        final List<MessageInfo> allMails = Collections.synchronizedList(new ArrayList<MessageInfo>());
        private ArrayList<MessageInfo> mailList = new ArrayList<MessageInfo>();
        private void bindItemView(int position, View view, ViewGroup parent, CheckHolder holder,
                MessageItem record) {
            final MessageInfo mailItem = record.getRawMessage();
            boolean isFlagged = mailItem.flagged;
            boolean isRead = mailItem.read;
            boolean attachmentFlag = mailItem.hasAttachment;
            boolean isStarred = mailItem.selected;
            String mailTo = mailItem.subject;
            String previewText = mailItem.getPreviewText();
            CharSequence sender = mailItem.getSenderName();
            CharSequence receiver = mailItem.getReceiverName();
            String subject = mailItem.preview;
            String msgId = mailItem.messageId;
            int flagStatus = mailItem.flagStatus;
            
            // Hidden rows collapse and return at once, so every other view in the holder keeps
            // whatever a previous binding left in it.
            if (mailItem.hidden) {
                holder.rootView.setVisibility(View.GONE);
                return;
            }
            holder.rootView.setVisibility(View.VISIBLE);
            holder.position = position;

            holder.starCheck.setChecked(isStarred);
            holder.starCheck.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            
            if(Mail189App.liteMode){
            	holder.avatarImage.setVisibility(View.GONE);
            	holder.attachmentMark.setVisibility(View.GONE);
            }else{
            	holder.avatarImage.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
                holder.attachmentMark.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            }
            
            if(Mail189App.liteMode){
            	holder.avatarImage.setVisibility(View.GONE);
            	holder.attachmentMark.setVisibility(View.GONE);
            	holder.actionIcon.setVisibility(View.GONE);
            }
            if(isStarred && selectionMode){
            	holder.rootView.setBackgroundResource(R.color.hover_color);
            }else{
            	holder.rootView.setBackgroundResource(R.color.transparent);
            }
           
            if (holder.starCheck != null) {
                holder.starCheck.setOnCheckedChangeListener(holder);
            }
            if (TextUtils.isEmpty(mailTo)) {
                holder.senderText.setText(getText(R.string.general_no_subject));
            } else {
                highlightText(holder.senderText, mailTo, searchKeyword);
            }
            highlightText(holder.subjectText, subject, searchKeyword);


            Address address = null;
            boolean sentFolder = false;
            // Sent and Drafts are recognised by a case-insensitive match against the localized
            // folder names. In them the row shows the receiver name and the To address instead of
            // the sender.
            if (mFolderName != null
                    && (mFolderName.equalsIgnoreCase(mActivity.getResources().getString(
                            R.string.special_mailbox_name_sent)) || mFolderName.equalsIgnoreCase(mActivity
                            .getResources().getString(R.string.special_mailbox_name_drafts)))) {
                sender = receiver;
                sentFolder = true;
            }

            if(!sentFolder && mailItem != null){
            	address = mailItem.fromAddress; 
            	sender = sender;
            }else if(sentFolder){
            	address = mailItem.toAddress;
            	sender = receiver;
            }
            
            if (msgId != null && msgId.startsWith("<222.")) {
                holder.contentLayout.setVisibility(View.VISIBLE);
            } else {
                holder.contentLayout.setVisibility(View.GONE);
            }
            // The sender (or receiver) name is written into dateText. In grouped mode it may be
            // replaced below by a business name.
            highlightText(holder.dateText, sender != null ? sender.toString().trim() : "", searchKeyword);
            holder.previewView.setText(previewText);

            // Grouped mode assumes every record is a FolderGroupItem. A group of one shows its
            // flag icon instead of a count.
            if (isGroupedMode()) {
                int countInFolder = ((FolderGroupItem) record).getCount();
                if (countInFolder == 1) {
                    int folderFlaggedCount = mailItem.flagStatus;
                    holder.countText.setVisibility(View.GONE);
                    if (folderFlaggedCount > 0) {
                        holder.flagImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.flagImage.setVisibility(View.GONE);
                    }
                } else {
                    // Counts are capped for display, for example 42 shows "42" and 150 shows
                    // "99+".
                    String totleMessage = countInFolder > 99 ? "99+" : String
                            .valueOf(countInFolder);
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.countText.setText(totleMessage);
                    holder.flagImage.setVisibility(View.GONE);
                    // The business name looked up from the summary overwrites the name set above.
                    // If the lookup returns null, the text is cleared.
                    String rxAddress = record.getSummary();
                    if (!TextUtils.isEmpty(rxAddress)) {
                        BusinessListCache cache = BusinessListCache.getInstance();
                        String businessName = cache.getBusinessName(mAccount.JS(), rxAddress);
                        highlightText(holder.dateText, businessName !=null ? businessName.toString().trim() : "", searchKeyword);
                    }
                }
            } else {
                holder.countText.setVisibility(View.GONE);
                if (flagStatus > 0) {
                    holder.flagImage.setVisibility(View.VISIBLE);
                } else {
                    holder.flagImage.setVisibility(View.GONE);
                }

            }
            holder.actionIcon.setVisibility(attachmentFlag ? View.VISIBLE : View.GONE);
            holder.starImage.setVisibility(isFlagged ? View.VISIBLE : View.GONE);
            holder.swipeBackView.setVisibility(isRead ? View.GONE : View.VISIBLE);

            String fromAddress = "";
            if (address != null) {
                // The formatted address is written back into the MessageInfo's own Address object,
                // so later binds start from the formatted value.
                fromAddress = AddressUtils.formatAddress(mActivity, address
                        .getAddress());
                address.setAddress(fromAddress);
            }

            holder.avatarImage.setOnClickListener(new AvatarClickListener(this, record, view));
            if(!Mail189App.liteMode){
            	holder.avatarImage.setTag(fromAddress);
                loadContactPhoto(holder.avatarImage, address);
                holder.attachmentMark.setVisibility(View.GONE);
                // The account icon is shown only for @189.cn addresses, outside selection mode,
                // and only when the app setting is on. It stays hidden otherwise.
                if (fromAddress.endsWith("@189.cn") && !selectionMode && Mail189App.accountIconEnabled) {
                    holder.attachmentMark.setTag(fromAddress);
                    loadAccountIcon(holder.attachmentMark);
                }
            }
        }

        /**
         * Returns null on any failure. The local folder is always closed again, even after the
         * holder has been built.
         */
        public FolderInfoHolder openFolder(String folderName, Account account) {
            LocalStore.LocalFolder localFolder = null;
            try {
                LocalStore localStore = null;
                localStore = account.getLocalStore();
                localFolder = localStore.getFolder(folderName);
                return new FolderInfoHolder(mActivity, localFolder,
                        account);
            } catch (Exception e) {
                Log.e("k9", "getFolder(" + folderName + ") goes boom: ", e);
                return null;
            } finally {
                if (localFolder != null) {
                    localFolder.close();
                }
            }
        }

        final boolean isCurrentFolder(Account account, String folderName) {
            if (folderName == null) {
                return false;
            }
            // In account-list mode only the folder name is compared, not the account.
            if (isAccountList()) {
                return mFolderName != null && folderName.equals(mFolderName);
            } else {
                return account.equals(mAccount) && mFolderName != null
                        && folderName.equals(mFolderName);
            }
        }

        final void processMessages(Account account, String folder, List<Message> messages,
                boolean flag) {
            // Only this exact case goes to updateFromMessages: list mode 0, an eligible account
            // with the same UUID, the current folder equal to mAccount.aje(), and the
            // SPECIAL_FOLDER_NAME folder. Any exception there is printed and swallowed, and
            // nothing else is done.
            if (listMode == 0
                    && AccountUtils.isEligible(account)
                    && mAccount.getUuid().equals(account.getUuid())
                    && mFolderName != null
                    && mFolderName.equals(mAccount.aje())
                    && MailConstants.SPECIAL_FOLDER_NAME.equals(folder)) {
                try {
                    updateFromMessages(account, folder, messages);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else {
                // This is a copy, so the caller's list can change while it is iterated.
                List<Message> tmpList = new ArrayList<Message>(messages);
                List<MessageInfo> tmpAllList = new ArrayList<MessageInfo>();
                List<MessageInfo> tmpDelList = new ArrayList<MessageInfo>();
                for (Message message : tmpList) {
                	if(folderType == 2 && message.isSet(Flag.SEEN)){
                		continue;
                	}
                	if((folderType == 3 || folderType == 4) && !message.isSet(Flag.FLAGGED)){
                		continue;
                	}
                    // Lookup goes through allMails. A deleted message is queued for removal only
                    // if it is already listed there.
                    MessageInfo messageInfo = findInfo(message);
        			if (message.isSet(Flag.DELETED)) {
        				if (messageInfo != null) {
        					tmpDelList.add(messageInfo);
        				}
        				continue;
        			}
                    Folder folderInfo = message.getFolder();
                    Account accountinfo = folderInfo.getAccount();
                    // New infos are added only when the event is for the folder being shown. Known
                    // infos are always repopulated in place.
                    if (messageInfo == null) {
                        messageInfo = new MessageInfo();
                        if (isCurrentFolder(account, folder)) {
                            mailHelper.populate(messageInfo, message, new FolderInfoHolder(mActivity, folderInfo,
                                    accountinfo), accountinfo);
                            tmpAllList.add(messageInfo);
                        }
                    } else {
                        mailHelper.populate(messageInfo, message, new FolderInfoHolder(mActivity,
                                folderInfo, account), account);
                    }
                    // In list mode 1 the order matters, because later rules override earlier ones.
                    // For example, with searchType 5 and historyVisible, an unseen message ends up
                    // visible. A message that is not a LocalMessage keeps whatever the earlier
                    // rules set.
                    if (listMode == 1) {
                        messageInfo.hidden = !flag;
                        if (searchType == 5) {
                            messageInfo.hidden = true;
                        }
                        if (historyVisible) {
                            if (!message.isSet(Flag.SEEN))
                                messageInfo.hidden = false;
                        }
                        if (filterVisible) {
                            try {
                                if (((LocalStore.LocalMessage) message).getAttachmentCount() > 0) {
                                    messageInfo.hidden = false;
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        messageInfo.hidden = false;
                    }

                }
                // Removals run before additions.
                if (tmpDelList.size() > 0) {
					removeMessages(tmpDelList);
				}
                addMessages(account, tmpAllList);
            }
        }

        public void updateFromMessages(Account acct, String folder, List<Message> messages) throws Exception {
            List<Message> tmpList = new ArrayList<Message>(messages);
            for (Message message : tmpList) {
                MessageInfo oldMessageInfo = null;
				// The lock is taken once per message, so other threads can touch mailList between
				// messages. Matching here uses mailList, not allMails.
				synchronized (mailList) {
					for (MessageInfo item : mailList) {
						if (item != null
								&& item.equalsReference(message
										.makeMessageReference())) {
							oldMessageInfo = item;
							break;
						}
					}

					if (message.isSet(Flag.DELETED)) {
						if (oldMessageInfo != null) {
							mailList.remove(oldMessageInfo);
						}
						continue;
					}

					Folder folderInfo = message.getFolder();
					Account accountinfo = folderInfo.getAccount();

					if (oldMessageInfo == null) {
						oldMessageInfo = new MessageInfo();

						mailHelper.populate(oldMessageInfo, message,
								new FolderInfoHolder(mActivity, folderInfo,
										accountinfo), accountinfo);
						mailList.add(oldMessageInfo);
					} else {
						// A message that shows up again is no longer excluded.
						oldMessageInfo.excludeMessage = false;
						mailHelper.populate(oldMessageInfo, message,
								new FolderInfoHolder(mActivity, folderInfo, acct), acct);
					}

				}
			}

            MessageInfo resultMessageInfoTemp = null;
            List<MessageInfo> reMoveMessageList = new ArrayList<MessageInfo>();
            synchronized (mailList) {
                // Newest first. Excluded items are dropped, and the newest remaining item (null if
                // none remain) goes to notifyMessageRemoved.
                Collections.sort(mailList, receivedComparator);
                for (MessageInfo item : mailList) {
                    if (item.excludeMessage) {
                        reMoveMessageList.add(item);
                    } else {
                        if (resultMessageInfoTemp == null) {
                            resultMessageInfoTemp = item;
                        }
                    }
                }
                mailList.removeAll(reMoveMessageList);
            }
            listOperator.notifyMessageRemoved(resultMessageInfoTemp);
        }

        public MessageInfo findInfo(Message message) {
            return findInfoByReference(message.makeMessageReference());
        }

        public MessageInfo findInfoByReference(MessageReference msgRef) {
            // A synchronized list still has to be locked by hand while it is iterated. This is a
            // linear scan that returns the first match.
            synchronized (allMails) {
                for (MessageInfo info : allMails) {
                    if (info != null && info.equalsReference(msgRef)) {
                        return info;
                    }
                }
            }
            return null;
        }

    }
    
    class MessageScrollListener implements SectionHeaderAdapter {
        // Header buckets: today, this week, earlier, future, ad
        final int todayType = 11, weekType = 12, earlierType = 13, futureType = 14, adType = 15;

        public class HeaderHolder {
            public TextView nameView;
        }
        
        @Override
        public View getHeaderView(int position, View view, ViewGroup parent) {
            long itemId = getHeaderId(position);
            // Ad and future rows get no header.
            if(itemId == adType || itemId == futureType) return null;
            
            HeaderHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.message_list_header_item, null);
            }
            holder = (HeaderHolder) view.getTag();
            if (holder == null) {
                holder = new HeaderHolder();
                holder.nameView = (TextView) view.findViewById(R.id.message_list_item_header_name);
                view.setTag(holder);
            }
            String name = "";
            if (itemId == todayType) {
                name = "今天";
            } else if (itemId == weekType) {
                name = "本周";
            } else {
                name = "更早";
            }
            holder.nameView.setText(name);
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            long itemId = 0;
            MessageItem item = (MessageItem) messageAdapter.getItem(position);
            // AdItem2 rows always fall in the ad bucket, whatever their date.
            if(item instanceof AdItem2) {
            	return adType;
            }
            long itemTime = item.getDate().getTime();
            itemId = bucketOf(itemTime, System.currentTimeMillis());
            return itemId;
        }

        public int bucketOf(long itemTime, long now) {
            // Non-positive times count as earlier.
            if (itemTime <= 0 || now <= 0)
                return earlierType;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(itemTime));

            Calendar c = Calendar.getInstance();
            c.setTime(new Date(now));

            // The same-day check comes before the future check, so a later time on today still
            // counts as today. For example, with now at Wed 10:00, an item at Wed 15:00 is today,
            // but one at Thu 09:00 is future.
            if (DateUtils.isSameDay(calendar, now))
                return todayType;
            else if (itemTime > now) {
                return futureType;
            } else if (DateUtils.isSameWeek(calendar, c))
                return weekType;
            else
                return earlierType;
        }
    }
    
    static class AdItem2 extends MessageItem {
        protected ActivityInfo.ActivityData activityData;
        
        protected String placeName = "activityList";
        protected int displayOrder = 1;

        public AdItem2(MessageInfo mailInfo, ActivityInfo.ActivityData ad) {
            super();
            super.mailMessage = mailInfo;
            activityData = ad;
        }
        
        public void setPlaceName(String placeName) {
        	this.placeName = placeName;
        }
        
        public void setDisplayOrder(int displayOrder) {
        	this.displayOrder = displayOrder;
        }

        public String getTitle() {
            // Locks are taken as item first, then data. Keep that order everywhere to avoid
            // deadlock.
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.name;
                }
            }
        }
        
        public String getLogoUrl() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.logoUrl;
                }
            }
        }
        
        public String getBgUrl() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.bgUrl;
                }
            }
        }
        
        public String getUrl() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.url;
                }
            }
        }
        
        public String getContent() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.content;
                }
            }
        }
        
        public String getFlag() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.flag;
                }
            }
        }
        
        public int getId() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.id;
                }
            }
        }
        
        
        public ActivityInfo.ActivityData getActivityData() {
			return activityData;
		}
        
        @Override
        public Date getDate() {
        	// Only "messageStreamAds" placements keep their own date. Any other placement reports
        	// the current time on every call.
        	if("messageStreamAds".equals(placeName)) {
        		return super.getDate();
        	}
        	Date date = new Date();
            date.setTime(System.currentTimeMillis());
            return date;
        }
    }
    
    static class FolderGroupItem extends MessageItem {
        private List<MessageInfo> messages = null;

        public int count = 0;

        public int getCount() {
            return count;
        }

        public void addCount(int n) {
            synchronized (this) {
                count += n;
            }
        }

        public void decrementCount() {
            synchronized (this) {
                count--;
            }
        }

        public FolderGroupItem(List<MessageInfo> messages) {
            this.messages = messages;
        }

        /**
         * Counts the messages that match mi and makes the newest of them the representative. The
         * count is replaced, not added to. The list is stored even when nothing matches, but then
         * the count and representative stay as they were.
         */
        public boolean mergeWith(MessageItem mi, List<MessageInfo> messages) {
            MessageInfo first;
            first = null;
            int len = 0;
            // Locks the list, then each message.
            synchronized (messages) {
                for (MessageInfo m : messages) {
                    synchronized (m) {
                        if (isSameMessage(mi, m)) {
                            len += 1;
                            if (first == null) {
                                first = m;
                            } else {
                                if (first.date.before(m.date)) {
                                    first = m;
                                }
                            }
                        }
                    }
                }
            }
            synchronized (this) {
                this.messages = messages;
                if (first != null) {
                    mailMessage = first;
                    count = len;
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Replaces the representative and adds c to the count. It always returns true.
         */
        public boolean addMessage(MessageInfo m, int c) {
            synchronized (this) {
                this.mailMessage = m;
                count += c;
                return true;
            }
        }

        /**
         * Matches against this item's own representative and appends the matches to allInfoBunch
         * without clearing it first.
         */
        public void collectMessages(List<MessageInfo> allInfoBunch) {
            synchronized (messages) {
                for (MessageInfo m : messages) {
                    synchronized (m) {
                        Log.d("merged_test", "getAllInfos isMessageCompareMerged");
                        if (isSameMessage(this, m)) {
                            allInfoBunch.add(m);
                        }
                    }
                }
            }
        }
    }
    
    static class AccountMessageItem extends MessageItem {

        private String accountUuid;

        public AccountMessageItem(String accUuid, MessageInfo mailInfo) {
            super();
            this.mailMessage = mailInfo;
            this.accountUuid = accUuid;
        }

        public String getAccountUuid() {
            return accountUuid;
        }

    }
    

    static class AdItem extends MessageItem {
   	 	protected String adTitle = "";
        protected String adSubtitle = "";
        protected String adImageUrl = "";
        protected String adLinkUrl = "";
    }
    
    public static class MessageItemComparator implements Comparator {
        @Override
        public int compare(Object mi1, Object mi2) {
            return compareItems((MessageItem) mi1, (MessageItem) mi2);
        }

        /**
         * AdItem sorts before everything. Then AdItem2 outside "messageStreamAds" sorts first.
         * Everything else, including stream ads, sorts newest first by date.
         */
        public int compareItems(MessageItem mi1, MessageItem mi2) {
            if (mi1 instanceof AdItem) {
                return -1;
            }
            if (mi2 instanceof AdItem) {
                return 1;
            }
            if(mi1 instanceof AdItem2) {
                if(!"messageStreamAds".equals(((AdItem2)mi1).placeName))
                return -1;
            }
            if(mi2 instanceof AdItem2){
                if(!"messageStreamAds".equals(((AdItem2)mi2).placeName))
                return 1;
            }
            Date d1 = mi1.getDate();
            Date d2 = mi2.getDate();
            return d2.compareTo(d1);
        }
    }
    
    public class AutoScrollRunnable implements Runnable {
        public boolean stopped = false;
        public ViewPager mPager;

        public AutoScrollRunnable(ViewPager pager) {
            this.mPager = pager;
        }

        public void stopTimer() {
            stopped = true;
        }

        @Override
        public void run() {
            // The loop ends for good once the fragment is destroyed, stopTimer was called, or
            // there are no activities.
            if (isDestroyed() || stopped || mPager == null || activities == null
                    || activities.isEmpty())
                return;
            // When the list is scrolled past position 2, this returns without reposting, so
            // scrolling stops until the runnable is posted again.
            if (listView.getFirstVisiblePosition() > 2) {
                return;
            }
            try {
                int currentPage = mPager.getCurrentItem() + 1;
                // Wraps from the last page back to the first.
                if (currentPage >= adPagerAdapter.getCount())
                    currentPage = 0;
                mPager.setCurrentItem(currentPage);
                // Advances one page every 3000 ms. An exception stops the loop because nothing is
                // reposted.
                mPager.postDelayed(this, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
