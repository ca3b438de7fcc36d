package com.cyrovio.mailapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.task.LoginQrcodeScanTask;
import com.cn21.android.utils.task.SearchHistoryUtils;
import com.cn21.android.utils.task.SmsSettingSaveAsync;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.AlertDialogHelper;
import com.cyrovio.mailapp.activity.ChooseFolderActivity;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MessageInfo;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.analytics.AnalyticsLogger;
import com.cyrovio.mailapp.businessvo.BusinessListCache;
import com.cyrovio.mailapp.loader.ContactPhotoLoader;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.CN21.timepicker.view.ReminderDialog;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MessageListFragment extends NavigationFunctionBaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    int listMode = 0;

    private LayoutInflater mInflater;
    private Handler handler = new Handler();
    
    String mFolderName;

    PullToRefreshListView listView;
    private View headerView;
    View footerView;
    RefreshAnimationView refreshView;
    public boolean selectionMode;
    MessageAdapter messageAdapter;

    Account[] accounts;
    
    MessagingController messageController;  
    MessagingListener messageCache = new MessageCache(0);
    String searchKeyword;
    int searchType;
    
    ReminderDialog reminderDialog;
    
    public int headerCount = 1;
    
    ListUiCallbacks listOperator = new ListUiCallbacks();

    int selectedCount = 0;

    private ContactPhotoLoader contactPhotoLoader = null;

    private BannerScrollRunnable bannerScroller = null;

    public class BannerScrollRunnable implements Runnable {
        public boolean stopped = false;
        public ViewPager mPager;

        public BannerScrollRunnable(ViewPager mPager) {
            this.mPager = mPager;
        }

        public void stopTimer() {
            stopped = true;
        }

        @Override
        public void run() {
            // Each run schedules the next one only at its end, so returning here ends the rotation
            // until a new runner is posted.
            if (isPageDestroyed() || stopped || mPager == null || activities == null || activities.isEmpty()) {
                return;
            }
            // 列表滚动离开顶部后不再轮播
            if (listView.getFirstVisiblePosition() > 2) {
                return;
            }
            try {
                // Wraps to the first page after the last one: with 3 pages, current item 2 gives
                // 3, which is not below the count, so the pager goes back to 0.
                int next = mPager.getCurrentItem() + 1;
                if (next >= adPagerAdapter.getCount()) {
                    next = 0;
                }
                mPager.setCurrentItem(next);
                // Reposts itself every 3 seconds. stopTimer only sets a flag, so an already queued
                // run still fires once and then exits at the first check.
                mPager.postDelayed(this, 3000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Activity activity = this.mActivity;
    	
    	// Cancelled results and results without data are ignored for every request code.
    	if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        
    	// Code 1 is a scan result, 11 is the folder chooser started by moveItemToFolder, and 12
    	// and 13 are handled further down.
    	if (requestCode == 1) {
    		/* 扫一扫返回结果 */
    		Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");
            if (scanResult == null) {
            	AppUtils.showToast(activity, activity.getResources().getString(R.string.qrcode_scan_invalid));
            	return;
            } else {
            	// The network check runs before the content is examined, so plain links and the
            	// WeChat notice also need a connection.
            	if (AppUtils.getActiveNetwork(activity) == null) {
            		AppUtils.showToast(activity, activity.getResources().getString(R.string.app_network_unconnect));
            		return;
            	}
            	
            	// Login codes always go to a native account. If the current account is not native,
            	// the first native one found is used; if there is none, nothing happens and no
            	// message is shown.
            	if (scanResult.contains(activity.getResources().getString(R.string.qr_code_login_url))) {
            		if (AccountUtils.isNativeAccount(mAccount)) {
                		new LoginQrcodeScanTask(activity, getAutoCancelController(),
                				mAccount, scanResult).start();
                	} else {
                		Account account = AccountUtils.findNativeAccount(activity);
                		if (account != null) {
                			new LoginQrcodeScanTask(activity, getAutoCancelController(), 
                					account, scanResult).start();
                		}
                	}
            	} else if (scanResult.contains("wechat") || scanResult.contains("weixin")) {
            		String title = activity.getResources().getString(R.string.qrcode_scan_dialog_wx_title);
            		String msg = activity.getResources().getString(R.string.qrcode_scan_dialog_wx_msg);
            		String okButtonText = activity.getResources().getString(R.string.okay_action);
            		AlertDialogHelper.showDialog(activity, title, msg, okButtonText, "", new WeixinDialogListener(this), true);
            	} else if (AppUtils.isHttpUrl(scanResult)) {
            		WebPageActivity.startWebPage(activity, scanResult, true);
            	} else {
            		AppUtils.showToast(activity, activity.getResources().getString(R.string.qrcode_scan_invalid));
            	}
            }
    	} else if (requestCode == 11) {
    		String newFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_newfolder");
            String curFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_curfolder");
            MessageReference ref = data.getParcelableExtra("com.cyrovio.mailapp.ChooseFolder_message");

            List<MessageItem> selection = new ArrayList<MessageItem>();
            if (ref != null) {
                // A single-item move sends a message reference and acts on the rows with that uid.
                // Without a reference the move acts on the current batch selection.
                messageAdapter.collectByUid(selection, ref.uid);
            } else {
                messageAdapter.collectSelected(selection);
            }
            
            List<MessageInfo> messageInfoList = new ArrayList<MessageInfo>();
            for (MessageItem item : selection) {
            	// Items whose uid starts with "K9LOCAL:" are never passed to the move.
            	if (item.mailMessage.uid.startsWith("K9LOCAL:")) {
            		continue;
            	} else {
            		// In grouped mode every row is a FolderGroupItem. A group of one contributes
            		// its own raw message; a larger group contributes all of its messages.
            		if (messageAdapter.isGroupedMode()) {
					FolderGroupItem groupItem = (FolderGroupItem) item;
				
					if (groupItem.getCount() == 1) {
						messageInfoList.add(item.getRawMessage());
					} else {
            		groupItem.collectMessages(messageInfoList);
            		}
            	} else {
            		messageInfoList.add(item.getRawMessage());
            	}
            	}
            }
            
            List<Message> messageList = new ArrayList<Message>();
            for (final MessageInfo message : messageInfoList) {
            	// A message that fails to load is dropped, and the rest are still moved.
            	try {
					messageList.add(messageController.loadMessage(mAccount, message.folderName, message.uid));
				} catch (MessagingException e) {
					e.printStackTrace();
				}
            }

            // The move and the toast happen only if at least one message loaded. Batch mode is
            // still left below, even when nothing moved.
            if (!messageList.isEmpty()) {
            	Message[] messages = messageList.toArray(new Message[messageList.size()]);
            	messageController.moveMessages(mAccount, curFolder, messages, newFolder, null);
            	AppUtils.showToast(activity, activity.getResources()
                		.getString(R.string.message_moved_label) + ((MailAccount)mAccount).getFolderDisplayName(activity, newFolder));
            }
            
            if (selectionMode) {
            	toggleBatchMode();
            }
    	} else if (requestCode == 12) {
    		if (data.getBooleanExtra("LOCAL_FILE_VIEW_REPLY", false)) {
    			// Runs before the uuid check, so it happens even when no account is returned.
    			clearAttachment();
    		}
    		
    		String action = data.getStringExtra("message_action");
    		String uuid = data.getStringExtra("account_uuid");
    		String uid = data.getStringExtra("message_uid");
    		
    		if (TextUtils.isEmpty(uuid)) {
    			return;
    		}
    		
    		MessageItem messageItem = null;
    		int position = -1;
    		// A row matches only when both the message uid and the account uuid are equal.
    		for (int i = 0; i < messageAdapter.getCount(); i++) {
    			if (messageAdapter.getItem(i) != null) {
    				messageItem = (MessageItem) messageAdapter.getItem(i);
    	    		String msgUid = messageItem.getUid();
    	    		String accUuid = messageItem.getRawMessage().accountUuid;
    	    		if (msgUid.equals(uid) && accUuid.equals(uuid)) {
    	    			position = i;
    	    			break;
    	    		}
    			}
        	}
    		
    		if (position != -1) {
    			int targetPosition = position;
    			listView.setSelection(targetPosition);
    			final MessageItem tempMessageItem = messageItem;
    	    	final String actionTemp = action;
    	    	final Intent intentTemp = data;
    			// The list jumps to the row first. The follow-up runs 100 ms later, after the list
    			// has had time to lay the row out.
    			listView.postDelayed(new ScrollToMessageRunnable(this, targetPosition, tempMessageItem, actionTemp, intentTemp), 100);
    		}
    	} else if (requestCode == 13) {
			if (((MailAccount) mAccount).getMessageModelType() == 2) {
    			// The refresh-required flag is cleared here because this refresh takes its place.
    			Mail189App.setRefreshRequired(false);
    			messageController.refreshMessageList(mAccount, mFolderName, messageAdapter.mailListener);
    		}
    	}
    } 

    /**
     * Returns false when the key was used here and true when the caller may go back. Search mode
     * is left first, and that press does nothing else.
     */
    public boolean handleBackKey() {
        if (listMode == 1) {
            searchKeyword = null;
            switchListMode(0);
            return false;
        }
    	
        boolean ret = true;
        
        // One press can both close an open swipe row and leave batch mode.
        if (listView != null && listView.isOpen()) {
            listView.closeOpenedItem();
            ret = false;
        }
        
        if (selectedCount != 0 || selectionMode) {
        	toggleBatchMode();
        	ret = false;
        }
        
        return ret;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	listView.resetTouchState();
    	
    	// Position 0 is the header. List positions are turned into adapter positions by
    	// subtracting headerCount: position 3 with headerCount 1 is adapter item 2.
    	if (view == footerView || view == headerView || position == 0) {
    		return true;
    	}
    	
    	if (listMode == 1) {
        	return true;
        }
        
    	MessageItem messageItem = (MessageItem) messageAdapter.getItem(position - headerCount);
    	// Ad rows and marked rows never start batch mode. Returning true consumes the long press
    	// so no click follows it.
    	if (messageItem instanceof AdItem2 || messageItem instanceof AdItem) {
        	return true;
        }
        
    	if (messageItem.isMarked()) {
        	return true;
        }
    	
    	// A long press only starts batch mode and checks the pressed row. While batch mode is on
    	// it changes nothing.
    	if (!selectionMode) {
        	toggleBatchMode();
        	setItemsChecked(view, Collections.singletonList((MessageItem) messageAdapter.getItem(position - headerCount)), true);
        }
    	
    	return true;
	}


    /*
     * 开启设置提醒时间
     */
    final void openItemEvent(final MessageItem localMessage){
        String eventStr = "Event";
		AnalyticsLogger.onEvent(mActivity, eventStr);
		showTimePicker(localMessage);
		reminderDialog.show();

    }
    private void showItemActions(final MessageItem msgItem) {
        List<String> arrlistActions = new ArrayList<String>();
        final List<Integer> arrlistIds = new ArrayList<Integer>();
        if(msgItem.getRawMessage().read){
        	arrlistActions.add(mActivity.getResources().getString(R.string.message_list_mark_unread_action));
        	arrlistIds.add(R.drawable.message_batch_action_unread_p);
        } else {
        	arrlistActions.add(mActivity.getResources().getString(R.string.message_list_mark_read_action));
        	arrlistIds.add(R.drawable.message_batch_action_read_p);
        }
        if(msgItem.getRawMessage().flagged){
        	arrlistActions.add(mActivity.getResources().getString(R.string.message_list_unflag_action));
        } else {
        	arrlistActions.add(mActivity.getResources().getString(R.string.message_list_flag_action));
        }
        // The move label is left out for account lists, accounts without folder moves, an unknown
        // folder, and the drafts and outbox folders.
        if (isAccountList() || !AppUtils.isFolderMoveSupported(mAccount) || mFolderName == null
                || mFolderName.equals(mAccount.getDraftsFolderName()) || mFolderName.equals(mAccount.getOutboxFolderName())) {
        } else {
        	arrlistActions.add(mActivity.getResources().getString(R.string.move_action));
        }
        arrlistIds.add(R.drawable.message_batch_action_flag_p);
        arrlistIds.add(R.drawable.message_batch_action_move_enable);
        new CN21BottomListDialog.Builder(mActivity).setItems(arrlistActions).setIconIds(arrlistIds)
    	.setOnItemClickListener(new ItemActionListener(this, msgItem))
    	.show();
    }
    
    private void toggleReadState(MessageItem msgItem) {
    	ArrayList<MessageItem> batch = new ArrayList<MessageItem>(1);
        batch.add(msgItem);
        // The row is updated and redrawn right away, without waiting for the batch action. Code 2
        // is used for read state and 3 for the flag.
        boolean read = msgItem.isRead();
        msgItem.setReadIfChanged(!read);
        batchAction(2, batch, !read);
        messageAdapter.notifyDataSetChanged();
        
        // The batch callback is refreshed only while something is selected.
        if (selectedCount > 0)
            registerCallbackThree();
    }

    final void toggleFlagState(MessageItem msgItem) {
    	ArrayList<MessageItem> batch = new ArrayList<MessageItem>(1);
        batch.add(msgItem);
        boolean flagged = msgItem.isStarred();
        msgItem.setStarredIfChanged(!flagged);

        batchAction(3, batch, !flagged);

        messageAdapter.notifyDataSetChanged();
        
        if (selectedCount > 0) {
            registerCallbackThree();
        }
        
    }

    final void moveItemToFolder(MessageItem msgItem) {
        if (!messageController.isMoveCapable(mAccount)) {
            return;
        }

        Intent intent = new Intent(mActivity, ChooseFolderActivity.class);
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_account", mAccount.getUuid());
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_curfolder", mFolderName);
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_selfolder", mAccount.getLastSelectedFolderName());
        // A null item sends a null reference, which makes result code 11 move the current
        // selection.
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_message", msgItem != null ? msgItem.getRawMessage().makeMessageReference()
        		: null);
        mActivity.startActivityForResult(intent, 11);
    }

    final void toggleSmsReminder(MessageItem msgItem) {
        SmsNotifyInfo.SmsNotifySetting setting = ((MailAccount)mAccount).getSmsNotifySetting();
        if(setting == null){
        	return;
        }
        
        String name = msgItem.getDisplayName();
        String oldSendLists = "";
        boolean openStatus = false;
        
        if(setting.sendList != null){
        	oldSendLists = setting.sendList;
        }

        // "-1" becomes "13" with this sender as the only entry, and "11" becomes "12". Under "13"
        // a listed sender has reminders on; under "12" a listed sender has them off.
        if(setting.notifyMethod.equals("-1")){
        	setting.sendList = name;
        	setting.notifyMethod = "13";
        	openStatus = true;
        }else if(setting.notifyMethod.equals("11")){
        	setting.sendList = name;
        	setting.notifyMethod = "12";
        	openStatus = false;
        }else if(setting.notifyMethod.equals("13")){
        	// Tapping a sender toggles its entry: with "a,b", tapping b leaves "a" and tapping c
        	// gives "a,b,c". An empty list sends "13" back to "-1".
        	if(oldSendLists!=null && !TextUtils.isEmpty(oldSendLists)){
        		if(oldSendLists.contains(name)){
        			name = removeFromCsv(oldSendLists, name);
        			openStatus = false;
        		}else{
        			name = oldSendLists + "," + name;
        			openStatus = true;
        		}
        	}else{
        		openStatus = true;
        	}
        	
        	if(TextUtils.isEmpty(name)){
        		setting.notifyMethod = "-1";
        	}
        	setting.sendList = name;
        }else if(setting.notifyMethod.equals("12")){
        	// With an empty old list the sender becomes the only entry and the reminder counts as
        	// closed. A list emptied by removal sends "12" back to "11".
        	if(oldSendLists!=null && !TextUtils.isEmpty(oldSendLists)){
        		if(oldSendLists.contains(name)){
        			openStatus = true;
        			name = removeFromCsv(oldSendLists, name);
        		}else{
        			name = oldSendLists + "," + name;
        			openStatus = false;
        		}
        	}
        	
        	if(TextUtils.isEmpty(name)){
        		setting.notifyMethod = "11";
        	}
        	setting.sendList = name;
        }
        
        String eventStr = openStatus?"LeftOpenMessagReminder":"LeftCloseMessagReminder";
        AnalyticsLogger.onEvent(mActivity, eventStr); 	
           
        // The setting object was already changed above, and that same object is saved and handed
        // to the callback.
        SmsSettingSaveAsync setAsync = new SmsSettingSaveAsync(
    			getAutoCancelController(),
    			mAccount,
                false, mActivity,new SmsSettingCallback(this,setting,openStatus), false);
        setAsync.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor(),
                new SmsNotifyInfo.SmsNotifySetting[] { setting });
    }
    
    final void showSmsBlockDialog() {
    	AppUtils.logAction(mActivity, "showSmsSetBlockSuccessDialog");
    	String title = mActivity.getResources().getString(R.string.sms_remind_setting_save_success);
    	String msg = mActivity.getResources().getString(R.string.sms_remind_setting_block);
    	String okButtonText = mActivity.getResources().getString(R.string.sms_remind_setting_more);
    	String cancleButtonText = mActivity.getResources().getString(R.string.cancel_action);
    	
    	AlertDialogHelper.showDialog(mActivity, title, msg, okButtonText, cancleButtonText, new SmsBlockDialogListener(this), true);
	}
    
    /**
     * Empty pieces and every piece equal to the name are dropped, and the trailing comma is cut:
     * "a,,b,c" without "b" gives "a,c", and "b" alone gives "".
     */
    private String removeFromCsv(String oldSendLists, String name) {
        StringBuilder sb = new StringBuilder();

    	List<String> list = Arrays.asList(oldSendLists.split(","));
        if(list!=null && list.size() > 0){
        	for(int i = 0; i < list.size(); i++){
        		String item = list.get(i);
        		
        		if(item.equals(name) || TextUtils.isEmpty(item)){
        		}else{
        			sb.append(item + ",");
        		}
        	}
        }
        
        String rltName = sb.toString();
        if(rltName.length()>1)
        	rltName = rltName.substring(0, rltName.length()-1);
        
        return rltName;
	}

	private void refreshFolder(Account account, String folderName) {
        if (isAccountList()) {
            // The combined list syncs every account except addresses ending in "@gmail.com".
            for (Account acc : accounts) {
				String email = acc.getEmail();
				if(!TextUtils.isEmpty(email) && email.endsWith("@gmail.com")){
					continue;
				}else{
					messageController.synchronizeMailbox(acc, folderName, messageCache, null);
				}
            }
        } else {
            messageController.synchronizeMailbox(account, folderName, messageCache, null);
        }
    }

    private void scheduleFolderLoad(Account account, String folderName) {
    	if ( delayedLoadRunnable != null ) {
    		delayedLoadRunnable.cancel();
    		delayedLoadRunnable = null;
    		handler.removeCallbacks(businessLoadRunnable);
    	}
    	
    	// Loads are debounced by 250 ms. A replaced runnable is only flagged as cancelled, so if
    	// it is still queued it runs and does nothing.
    	delayedLoadRunnable = new DelayedLoadRunnable();
        handler.postDelayed(delayedLoadRunnable, 250L);
    }

    /**
     * Both pending loads are cancelled, and only the business load is scheduled again.
     */
    private void scheduleLoadTasks() {
    	if ( delayedLoadRunnable != null ) {
    		delayedLoadRunnable.cancel();
    		handler.removeCallbacks(delayedLoadRunnable);
    		delayedLoadRunnable = null;
    	}
    	
    	if ( businessLoadRunnable != null ) {
    		businessLoadRunnable.cancel();
    		handler.removeCallbacks(businessLoadRunnable);
    		businessLoadRunnable = null;
    	}
    	
    	businessLoadRunnable = new BusinessLoadRunnable();
        handler.postDelayed(businessLoadRunnable, 250L);
    }
    
    private BusinessLoadRunnable businessLoadRunnable;
    private class BusinessLoadRunnable implements Runnable {
    	public boolean isCancel = false;
    	
    	public void cancel() {
    		isCancel = true;
    	}
    	
    	@Override
    	public void run() {
    		if ( isCancel == false ) {
    			if ( businessTask != null ) {
        			// Only one business task runs at a time: the previous one is cancelled before
        			// the new one starts.
        			businessTask.cancel();
                	businessTask = null;
        		}
            	businessTask = new BusinessLoadTask();
            	businessTask.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor(), new Void[]{});
    			
    			loadBusinessList();
    		}
    	}
    }
    
    private DelayedLoadRunnable delayedLoadRunnable;
	private class DelayedLoadRunnable implements Runnable {
    	public boolean isCancel = false;
    	
    	public void cancel() {
    		isCancel = true;
    	}
    	
    	@Override
    	public void run() {
    		if ( isCancel == false ) {
    			if ( folderTask != null ) {
                	// Only one folder task runs at a time: the previous one is cancelled before
                	// the new one starts.
                	folderTask.cancel();
                	folderTask = null;
        		}
            	folderTask = new RefreshMessagesTask();
            	folderTask.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor(), new Void[]{});
            	
            	// The search keyword is added to the history only when a load actually runs.
            	// Requests cancelled within 250 ms are not recorded.
            	if (listMode == 1) {
	                SearchHistoryUtils.addKeyword(searchHistory, searchKeyword);
	                refreshSearchHistory();
	            }
    		}
    		
    	}
    }
    
    private void loadBusinessList() {
    	// Extra rows are removed before the checks, so lists that get no business entries lose
    	// them too.
    	messageAdapter.removeMoreItems();
    	// Business entries appear only in the inbox of a single native account.
    	if (isAccountList() || mAccount == null || !AccountUtils.isNativeAccount(mAccount)
                || !mAccount.getInboxFolderName().equals(mFolderName)) {
            return;
        }
        
    	List<MessageItem> businessItemList = new ArrayList<MessageItem>();
    	// searchType 1 shows only the first business entry, 5 shows all of them, and any other
    	// value shows none.
    	if (searchType == 1 || searchType == 5) {
            List<BusinessListInfo.BusinessVo> businessList = BusinessListCache.getInstance().getBusinessList(mAccount.getEmail(), searchKeyword);
            if ( businessList != null ) {
                for (final BusinessListInfo.BusinessVo business : businessList) {
                    AdItem adItem = new AdItem();
                    adItem.adTitle = business.id;
                    adItem.adSubtitle = business.text;
                    adItem.adLinkUrl = business.recommend;
                    String img = "";
                    if (business.businessEmailTableList != null && business.businessEmailTableList.size() > 0) {
                        img = business.businessEmailTableList.get(0).email ;
                    }
                    if(img == null){
                    	img = ""; 
                    }
                    
                    adItem.adImageUrl = img;
                    MessageInfo msgInfo = new MessageInfo();
                    // The uid comes from the clock, so entries built in the same millisecond share
                    // it.
                    msgInfo.uid = "" + System.currentTimeMillis();
                    msgInfo.date = new Date();
                    adItem.mailMessage = msgInfo;
                    businessItemList.add(adItem);
                    if (searchType == 1) {
                        break;
                    }
                }
            }
        }
    	if ( businessItemList.size() > 0 ) {
        	listOperator.notifyMessagesUpdated(businessItemList);
        }
    	
    	// The callback is registered for searchType 5 even when no entries were added.
    	if (searchType == 5) {
            ((K9Activity) mActivity).registerFragmentCallback(this, new BusinessLoadCallback(this));
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // The listener stays attached while the refresh view is visible, so a running refresh
        // keeps reporting.
        if( refreshView.getVisibility() == View.GONE )
            messageController.removeListener(messageCache);
        
        if ( bannerScroller != null ) {
            // The runner is dropped after it is stopped, so a new one must be created to resume
            // rotation.
            bannerScroller.stopTimer();
            bannerScroller = null;
        }
        
        saveListPosition();
    }
    
    @Override
    public void onDestroyView() {
    	if (contactPhotoLoader != null) {
    		contactPhotoLoader.release();
    		contactPhotoLoader = null;
    	}

		super.onDestroyView();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);        
    }

    private View getFooterView(ViewGroup parent) {
        // The footer is inflated only once and then reused, with its view holder stored as the
        // tag.
        if (footerView == null) {
            footerView = mInflater.inflate(R.layout.message_list_item_footer, parent, false);
            FooterViewHolder holder = new FooterViewHolder();
            holder.progressBar = (ProgressBar) footerView.findViewById(R.id.message_list_progress);
            holder.progressBar.setIndeterminate(true);
            holder.statusText = (TextView) footerView.findViewById(R.id.main_text);
            footerView.setTag(holder);
        }
        return footerView;
    }
	
    static class FooterViewHolder {
        public ProgressBar progressBar;
        public TextView statusText;
    }

	public static class MessageItemComparator implements Comparator<MessageItem> {

        public MessageItemComparator() {
        }

        @Override
        public int compare(MessageItem item1, MessageItem item2) {
        	if (item1 instanceof AdItem) {
        		return -1;
        	}
        	
        	if (item2 instanceof AdItem) {
        		return 1;
        	}
        	
        	if ( item1 instanceof AdItem2 && ((AdItem2)item1).placeName != "messageStreamAds" ) {
        		return -1;
        	}
        	
        	if ( item2 instanceof AdItem2 && ((AdItem2)item2).placeName != "messageStreamAds" ) {
        		return 1;
        	}
        	
            // Rows that are not ads are ordered newest first.
            return item2.getDate().compareTo(item1.getDate());
        }

    }
    
	/**
     * 根据日期降序排序
     */
    public static class DateDescComparator implements Comparator<MessageInfo> {
    	
        public DateDescComparator() {
        	
        }

        @Override
        public int compare(MessageInfo msg1, MessageInfo msg2) {
            // Newest first. Both dates must be non-null, or compareTo throws.
            return msg2.date.compareTo(msg1.date);
        }

    }
    
    static class AdItem extends MessageItem {
    	protected String adTitle = "";
    	protected String adSubtitle = "";
    	protected String adImageUrl = "";	
    	protected String adLinkUrl = "";
    }
}
