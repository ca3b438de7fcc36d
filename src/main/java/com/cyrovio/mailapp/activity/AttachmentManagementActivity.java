/*
 * Lists the attachments of an account's messages in a fragment, grouping rows under a header per
 * message, and lets the user open, download, cancel or preview each one. collectAttachments turns
 * each message's MIME tree into AttachmentItem records, sortAttachments orders the adapter's items
 * newest first, and AttachmentAdapter binds them to rows whose buttons come from updateItemState.
 * Downloads are started and cancelled through the messaging controller. Each active download sits
 * in pendingDownloads, keyed by uid and part cache key, where RefreshThread polls its progress
 * every two seconds and PartLoadListener callbacks update or remove it. onResume registers the
 * listener, starts a LoadAttachmentsTask and the polling thread; onPause stops both, and onDestroy
 * deletes the temporary copies made for opening files.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.k9ext.MessageLoader;
import com.cn21.android.k9ext.fetch.FetchProgressInfo;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.DateFormatUtils;
import com.cn21.android.utils.MailNotifier;
import com.cn21.android.utils.ThumbnailLoader;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.fragment.NavigationFunctionBaseFragment;
import com.cyrovio.mailapp.view.MyProgressBarView;
import com.fsck.k9.Account;
import com.fsck.k9.AccountStore;
import com.fsck.k9.K9;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.helper.FileHelper;
import com.fsck.k9.helper.StringHelper;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.mail.store.LocalStore.LocalAttachmentBodyPart;
import com.fsck.k9.mail.store.LocalStore.LocalMessage;
import com.fsck.k9.provider.AttachmentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;

public class AttachmentManagementActivity extends NavigationFunctionBaseFragment {
	
	ListView mListView;
	AttachmentAdapter adapter;
	ImageView emptyIcon;
	TextView emptyText;
	private boolean selectionEnabled = false;
	private int selectedCount = 0;
	LoadingDialog progressDialog = null;
	private ThumbnailLoader thumbnailCache;
	
	MessagingController messagingController;
	/**
	 * Active downloads keyed by pendingKey (uid plus part cache key). The UI thread, controller
	 * callbacks and RefreshThread all use it, so every access synchronizes on the map itself.
	 */
	HashMap<String, AttachmentItem> pendingDownloads = new HashMap<String, AttachmentItem>();
	/**
	 * Registered with the messaging controller in onResume and removed in onPause, so fetch and
	 * save callbacks only reach this screen while it is in the foreground.
	 */
	private PartLoadListener cacheListener = new PartLoadListener();
	String folderName;
	ArrayList<MessageReference> messageReferences = null;
	private RefreshThread refreshThread;
	/**
	 * Created at field initialisation, so the no-argument Handler binds to the looper of the
	 * thread that constructs the fragment; the polling thread posts to it to get redraws onto that
	 * thread.
	 */
	RefreshHandler refreshHandler = new RefreshHandler();
	public boolean hideInvisible=false;
	/**
	 * Static, so shared by every instance; collectAttachments copies its current value into
	 * AttachmentItem.position and then advances it once per attachment part met.
	 */
	static int attachmentCounter = 1;
	
	/**
	 * One list row: where the attachment lives (folder, uid, attachmentId), what to show (name,
	 * size, date, sender, subject) and its download progress. fetchState is read and replaced
	 * under the item's own monitor, because RefreshThread and the controller callbacks write it
	 * from other threads.
	 */
	final class AttachmentItem
	{
		String date;
		String name;
		long size;
		String contentType;
		long attachmentId;
		Date sentDate;
		boolean selected;
		public String folder;
		int position;
		public String subject;
		public String uid;
		public String cacheKey;
		public String pendingKey;
		public FetchProgressInfo fetchState;
		boolean isDownloaded;
        public String messageId;
        public String fromAddress;
        long receivedTime;
	}
	
	/**
	 * Orders items newest first by comparing the second item's sentDate to the first's. For
	 * example, an item sent on the 5th sorts before one sent on the 3rd. collectAttachments
	 * substitutes the current time when a message has no sent date, so sentDate is set on every
	 * item built there.
	 */
	public static final class DateComparator implements Comparator {

        @Override
        public final int compare(Object object1, Object object2) {
            AttachmentItem att1 = (AttachmentItem) object1;
            AttachmentItem att2 = (AttachmentItem) object2;
            return att2.sentDate.compareTo(att1.sentDate);
        }
    }
	
	boolean isSelectionMode()
	{
		// Always false here, so getView hides every checkbox and onCheckedChanged decides
		// visibility from the checked state alone.
		return false;
	}
	
	/**
	 * Joins a message uid and a part key with an underscore; uid "123" and part key "4.2" give
	 * "123_4.2". Items store this from uid and cacheKey, and PartLoadListener rebuilds it from the
	 * controller's mUid and partKey. The callbacks find their row only when the controller's
	 * partKey equals the item's cacheKey.
	 */
	String buildPendingKey(String uid, String partKey)
	{
		return uid + "_" + partKey;
	}
	
	void openMessage(MessageReference reference)
	{
		MessageView.actionView(mActivity, reference, messageReferences, new Intent());
	}
	
	static int resetAttachmentCounter(int count)
	{
		// Resets the shared counter to 1 regardless of the argument, so the next collected
		// attachment again gets position 1.
		attachmentCounter = 1;
		return 1;
	}
	
	/**
	 * Redraws the whole list whenever RefreshThread reports a running fetch; the finishing check
	 * skips the redraw once the host activity is closing.
	 */
	final class RefreshHandler extends Handler
    {
    	@Override
        public void handleMessage(android.os.Message msg) {

    		if (mActivity.isFinishing())
                return;
            
            adapter.notifyDataSetChanged();
        }
    }
	
	/**
     * 内部类：缓存数据刷新线程,每隔2秒去刷新一次
     */
    final class RefreshThread extends Thread implements Runnable
    {
        /**
         * Loops until interrupted. If onPause interrupts it outside sleep, the interrupt flag
         * stays set and the next sleep throws at once, so the loop still ends within one pass.
         */
        public void run()
        {
            try
            {
                while (true)
                {                    
                    // Locks pendingDownloads first and then each item. The other methods shown
                    // here release an item's lock before taking the map's lock, so no code here
                    // nests the two locks the other way round.
                    synchronized (pendingDownloads)
                    {
                        for (Iterator<Map.Entry<String, AttachmentItem>> iter = pendingDownloads.entrySet().iterator(); iter.hasNext();)
                        {
                            Map.Entry<String, AttachmentItem> cur = iter.next();
                            AttachmentItem item = cur.getValue();
                            
                            synchronized(item)
                            {
                                String uId = item.uid;
                                String cacheKey = item.cacheKey;
                                
                                // The controller's state replaces the item's only when it is
                                // non-null, so an item whose fetch the controller no longer tracks
                                // keeps its last known state.
                                FetchProgressInfo fetchState = messagingController.getFetchState(mAccount, folderName, uId, cacheKey);
                                if (fetchState != null)
                                {
                                    item.fetchState = fetchState;
                                    if (fetchState.isRunning())
                                    {
                                        // Posts one redraw for each running item on every pass, so
                                        // a list with three active downloads asks for three
                                        // redraws every two seconds; idle, failed or finished
                                        // items cause none.
                                        refreshHandler.sendMessage(new android.os.Message());
                                    }
                                }
                            }
                        }
                    }

                    sleep(2000);
                }
            }

            catch (InterruptedException e)
            {
                return;
            }
        }
    }
	
	/**
	 * Row widget cache kept in the view's tag and reused when ListView recycles the row. It also
	 * listens to its own checkbox, using position to find the item the row currently shows.
	 */
	final class ViewHolder implements CompoundButton.OnCheckedChangeListener
    {
        TextView subjectText;
        TextView senderText;
        TextView dateText;
        ImageView thumbnail;
        CheckBox checkBox;
        public int position = -1;
        TextView nameText;
        TextView sizeText;
        ImageView downloadButton;
        ImageView saveToCloudButton;
        ImageView cancelButton;
        View dateHeader;
        MyProgressBarView progressBar;
        ImageView statusIcon;
        View clickArea;
        
        private AttachmentManagementActivity owner = AttachmentManagementActivity.this;
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // getView sets position to INVALID_POSITION before calling setChecked and restores it
            // only after binding. Binding a recycled row therefore never changes another item's
            // selection or the selected count.
            if(position == ListView.INVALID_POSITION)
            {
                return;
            }
            
            AttachmentItem item = (AttachmentItem)owner.adapter.getItem(this.position);
            
            // A repeat of the same checked value changes nothing, which keeps selectedCount from
            // counting one item twice.
            if (item.selected == isChecked)
            {
                return;
            }
            
            if (isChecked)
            {
                // The count only goes up on a real change and never drops below zero, even if
                // unchecks outnumber checks.
                owner.selectedCount++;
            } else if (owner.selectedCount > 0)
            {
                owner.selectedCount--;
            }
            
            item.selected = isChecked;

            if (!owner.isSelectionMode())
            {
                if (isChecked)
                {
                    checkBox.setVisibility(View.VISIBLE);
                }
                else
                {
                    checkBox.setVisibility(View.GONE);
                }
            }
        }
    }
	
	// 添加显示邮件的主题标题
	// 添加显示邮件的收信时间
	final class AttachmentAdapter extends BaseAdapter
    {
        /**
         * Backing list, guarded by its own monitor in getItem, sortAttachments and
         * PartLoadListener, since controller callbacks scan it off the UI thread.
         */
        ArrayList<AttachmentItem> attachments = new ArrayList<AttachmentItem>();
        private Context context;
        
        public AttachmentAdapter(Context context)
        {
            this.context = context;
        }
        
        public int getCount()
        {
            return attachments.size();
        }

        public Object getItem(int position)
        {
            try
            {
                synchronized (attachments)
                {
                    // Positions at or past the end give null. A negative index throws inside get,
                    // is caught and logged, and also yields null.
                    if (position < attachments.size())
                    {
                        return attachments.get(position);
                    } else
                    {
                        return null;
                    }
                }
            } catch (Exception e)
            {
                Log.e("k9", "getItem(" + position + "), but mAttachments.size() = " + attachments.size(), e);
                return null;
            }
        }

        public long getItemId(int position)
        {
            // Uses the position as the id, so ids are not stable across re-sorting.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            AttachmentItem attachmentItem = (AttachmentItem) getItem(position);
            View view;
            if (convertView != null)
            {
                view = convertView;
            } else
            {
                view = LayoutInflater.from(context).inflate(R.layout.attachment_item, null);
            }
            
            // A row built elsewhere or recycled without a holder gets one created and wired once.
            // Later binds reuse the holder and only change its content.
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            if(viewHolder == null)
            {
                viewHolder = new ViewHolder();
                viewHolder.dateHeader = view.findViewById(R.id.attachmentManagement_date_header);
                viewHolder.dateText = (TextView) view.findViewById(R.id.attachmentManagement_date);
                viewHolder.senderText = (TextView) view.findViewById(R.id.attachmentManagement_sender);
                viewHolder.subjectText = (TextView) view.findViewById(R.id.attachmentManagement_subject);
                viewHolder.checkBox = (CheckBox) view.findViewById(R.id.attachmentManagement_checkbox);
                viewHolder.thumbnail = (ImageView)view.findViewById(R.id.attachmentManagement_image);
                viewHolder.nameText = (TextView) view.findViewById(R.id.attachmentManagement_attachmentName);
                viewHolder.sizeText = (TextView) view.findViewById(R.id.attachmentManagement_attachmentSize);
                viewHolder.cancelButton = (ImageView) view.findViewById(R.id.attachmentManagement_cancel_download);
                viewHolder.downloadButton = (ImageView) view.findViewById(R.id.attachmentManagement_download);
                viewHolder.saveToCloudButton = (ImageView) view.findViewById(R.id.attachmentManagement_cloud_download);
                view.findViewById(R.id.attachmentManagement_view_attachment);
                view.findViewById(R.id.attachmentManagement_progress);
                view.findViewById(R.id.attachmentManagement_progress_download);
                viewHolder.progressBar = (MyProgressBarView) view.findViewById(R.id.attachmentManagement_progress_view);
                viewHolder.statusIcon = (ImageView) view.findViewById(R.id.attachmentManagement_status_icon);
                
                view.findViewById(R.id.attachmentManagement_save_attachment);
                viewHolder.clickArea = view.findViewById(R.id.attachmentManagement_attachmentName_container);
                if(viewHolder.checkBox != null)
                {
                    viewHolder.checkBox.setOnCheckedChangeListener(viewHolder);
                    viewHolder.checkBox.setOnClickListener(new CheckBoxClickListener(this));
                }
                view.setTag(viewHolder);
            }
            
            // The tag matches the key later used to look up the cached thumbnail, account uuid
            // followed by attachment id, e.g. uuid "ab" and id 17 give "ab17".
            viewHolder.thumbnail.setTag(mAccount.getUuid() + attachmentItem.attachmentId);

            if (attachmentItem != null) 
            {
            	// Detaches the holder from any item while the checkbox state is set below; the
            	// real position is restored near the end of binding.
            	viewHolder.position = ListView.INVALID_POSITION;
                
                viewHolder.nameText.setText(attachmentItem.name);
                viewHolder.sizeText.setText(MailNotifier.formatSize(context, attachmentItem.size));
                viewHolder.checkBox.setChecked(attachmentItem.selected);
                
                boolean showCheckbox = isSelectionMode();
                if (showCheckbox)
                {
                	viewHolder.checkBox.setVisibility(View.VISIBLE);
                }
                else
                {
                	viewHolder.checkBox.setVisibility(View.GONE);
                }
                
                // The header with subject, date and sender appears only when the previous row
                // comes from a different message uid. Consecutive attachments of one message
                // therefore share a single header, and row 0 always shows one.
                int prePosition = position - 1;
                String prePositionUid = null;
                if (prePosition >= 0)
                {
                	prePositionUid = ((AttachmentItem)getItem(prePosition)).uid;
                }
                
                String uid = attachmentItem.uid;
                if (prePositionUid != null && prePositionUid.equals(uid))
				{
                	viewHolder.dateHeader.setVisibility(View.GONE);
				}
                else
                {
                	viewHolder.dateHeader.setVisibility(View.VISIBLE);
                	if(TextUtils.isEmpty(attachmentItem.subject)){
                    	viewHolder.subjectText.setText(mActivity.getResources().getString(R.string.account_empty_subject));
                    }else{
                    	// 设置显示的邮件标题
                    	viewHolder.subjectText.setText(attachmentItem.subject);
                    }
                    
                   // 设置显示的日期
                    viewHolder.dateText.setText(attachmentItem.date);
                    // 设置显示的邮件发件人
                    viewHolder.senderText.setText(attachmentItem.fromAddress);
                }
                
                final String attachmentName = attachmentItem.name == null ? "" : attachmentItem.name;
                
                AccountUtils.setFileIcon(viewHolder.thumbnail, attachmentName);

                
                // Downloaded items show the finished state and, for images, a thumbnail. Items not
                // yet downloaded map their fetch state onto the download, progress, failed or idle
                // row layouts.
                if (attachmentItem.isDownloaded)
                {
                	updateItemState(viewHolder, 0, 0);
                	
                	if (AccountUtils.isImage(attachmentName))
                    {
                        // Thumbnails are requested at 58dp square, converted to pixels for the
                        // screen density.
                        int width = AccountUtils.dipToPx(mActivity, 58.0F);
                        int height = AccountUtils.dipToPx(mActivity, 58.0F);
                        
                        if (thumbnailCache != null)
                        {
                            thumbnailCache.setCallback(new ThumbnailCallback(this, viewHolder));
                            ThumbnailLoader.CacheEntry tempCb = thumbnailCache.getCached(mAccount.getUuid() + attachmentItem.attachmentId);
                            // A cache entry with no bitmap shows a placeholder icon. With no entry
                            // at all, an asynchronous load is started, and the callback set just
                            // above receives the result for this row.
                            if (tempCb != null)
                            {
                                if (tempCb.bitmap != null)
                                {
                                    viewHolder.thumbnail.setImageBitmap(tempCb.bitmap);
                                }
                                else
                                {
                                    viewHolder.thumbnail.setImageResource(R.drawable.all_icon_folder_email);
                                }
                            }
                            else
                            {
                                thumbnailCache.load(mActivity.getApplicationContext(), attachmentItem.attachmentId, width, height);
                            }
                        }
                    }
                }
                else
                {
                	FetchProgressInfo state = attachmentItem.fetchState;
                	// No state or an idle state is treated as not downloaded (state 3), as is any
                	// other non-failed, non-running state below.
                	if (state == null || (state != null && state.isIdle()))
                	{
                		updateItemState(viewHolder, 3, 0);
                	}
                	else
                	{
                		if (state.isFailed())
                		{
                			updateItemState(viewHolder, 2, 0);
                		}
                		else if (state.isRunning())
                		{
                			long current = state.downloadedSize;
                			long total = state.totalSize;
                			// Progress is computed only when the total size is known, which also
                			// avoids dividing by zero. The product 100 * current is formed in long
                			// arithmetic before the division, so 512 of 2048 bytes gives 25
                			// without int overflow.
                			if (total > 0)
                			{
                				int progress = (int) (100 * current / total);
                				updateItemState(viewHolder, 1, progress);
                			}
                		}
                		else
                		{
                			updateItemState(viewHolder, 3, 0);
                		}
                	}
                	
                }
                
                // The cloud button appears only when the account address contains the checked
                // substring and the item comes from the account's inbox folder.
                if (mAccount.getEmail().contains("@189") && attachmentItem.folder.equals(mAccount.getInboxFolderName()))
                {
                    viewHolder.saveToCloudButton.setVisibility(View.VISIBLE);
                } 
                else
                {
                	viewHolder.saveToCloudButton.setVisibility(View.GONE);
                }
                
                // Binding is done, so checkbox events from now on apply to this row's item.
                viewHolder.position = position;
                
                // Listeners are rebuilt on each bind, so a recycled row's buttons always act on
                // the item it currently shows.
                viewHolder.downloadButton.setOnClickListener(new DownloadClickListener(this, attachmentItem, viewHolder));

                viewHolder.cancelButton.setOnClickListener(new CancelDownloadClickListener(this, attachmentItem));
                
                viewHolder.saveToCloudButton.setOnClickListener(new CloudPreviewClickListener(this, attachmentItem));
                
                viewHolder.dateHeader.setOnClickListener(new MessageHeaderClickListener(this, attachmentItem));
                
                viewHolder.clickArea.setOnClickListener(new AttachmentClickListener(this, attachmentItem));
            }

            return view;
        }
    }
	
	@Override
	public final View createView(LayoutInflater inflater, ViewGroup container) {
		// The controller is fetched here, so onResume and onPause depend on createView having run
		// first to register and remove the listener.
		messagingController = MessagingController.getInstance(mActivity.getApplication());
		
		View view = inflater.inflate(R.layout.attachment_management, container, false);
		mListView = (ListView)view.findViewById(R.id.attachmentManagement_listview);
		emptyIcon = (ImageView)view.findViewById(R.id.attachmentManagement_emptyIcon);
		emptyText = (TextView)view.findViewById(R.id.attachmentManagement_emptyText);
		mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		mListView.setLongClickable(true);
        mListView.setScrollingCacheEnabled(true);
		
		adapter = new AttachmentAdapter(mActivity);
		mListView.setAdapter(adapter);
		
		mListView.setOnItemClickListener(new AttachmentItemClickListener(this));
        initTitleBar(view);
        titleBar.setBackVisible(false);
        titleBar.setTitle(mActivity.getResources().getString(R.string.attachmentmanagement_title));
        
        // The thumbnail loader is tied to the current account's uuid and the application's
        // thumbnail executor, and holds at most 20 entries; mAccount must already be set, for
        // example by initAccount.
        thumbnailCache = new ThumbnailLoader();
        thumbnailCache.init(mAccount.getUuid(), ((Mail189App)K9.application).getThumbnailExecutor());
        thumbnailCache.setCacheSize(20);
		return view;
	}
	
	/**
	 * Main click action for a row. A hidden download button means a fetch is running or has
	 * failed, and the method then does nothing. Otherwise it starts a download for an item not yet
	 * downloaded, or opens the stored file for one that is.
	 */
	public final void onAttachmentAction(AttachmentItem attachment, ViewHolder holder,boolean saveToCloud)
    {
        InputStream fis4Screenshot = null;
        Part attachmentPart;
        if (holder.downloadButton.getVisibility() == View.GONE || holder.downloadButton.getVisibility() == View.INVISIBLE)
        {
            return;
        }
        if (!attachment.isDownloaded)
        {
             // Without a storage path nothing can be saved, so the user is told and no download
             // starts.
             if (AccountUtils.getSdCardPath(mActivity) == null)
             { 
            	 AccountUtils.showToast(mActivity.getApplicationContext(), getString(R.string.sdcard_unmount_message), Toast.LENGTH_SHORT);
                 return;
             }
             // 附件大于2M时先确认
             if(attachment.size > 2*1024*1024 && AccountUtils.isMobileDownloadRestricted(mActivity))
             {
            	 String title = mActivity.getResources().getString(R.string.secondAccount_toast_title);
            	 String message1 = mActivity.getResources().getString(R.string.secondAccount_toast_message);
            	 String positiveButton = mActivity.getResources().getString(R.string.secondAccount_toast_positiveButton);
            	 String negativeButton = mActivity.getResources().getString(R.string.secondAccount_toast_negativeButton);
            	 String check = mActivity.getResources().getString(R.string.secondAccount_toast_check);
            	 DialogFactory.showCheckDialog(mActivity, title, message1, positiveButton, negativeButton, check,
            			 new LargeDownloadConfirmListener(this, attachment, holder, saveToCloud));
             }
             else
             {
            	 downloadAttachment(attachment, holder, saveToCloud);
             }
        }
        else
        {
            try
            {
            	MessageLoader.checkCancelled();
                // The message is reloaded from the account to get the live Part object, since the
                // item only keeps ids. A load failure redraws the list and gives up without
                // opening anything.
                attachmentPart = findAttachmentPart(MessageLoader.loadMessage(mAccount, attachment.folder, attachment.uid), attachment.attachmentId, mAccount);
            } catch (CancellationException e)
            {
                // loading task canceled, just ignore.
                return;
            } catch (Exception e)
            {
                e.printStackTrace();
                adapter.notifyDataSetChanged();
                return;
            }
            MailNotifier.onEvent(mActivity, "OpenAtta");
            Context context = mActivity;
            LocalAttachmentBodyPart part = (LocalAttachmentBodyPart) attachmentPart;
            String name = attachment.name;
            String contentType = attachment.contentType;
            Uri uri = AttachmentProvider.getViewUri(mAccount, part.getAttachmentId());
            try
            {
                // If the provider rejects the view URI, the body's own content URI is used
                // instead. If that also fails, an error toast is shown and nothing opens.
                new AttachmentProvider().checkAttachment(uri);
            } catch (Exception e)
            {
                try
                {
                    uri = ((LocalStore.LocalAttachmentBody) part.getBody()).getContentUri();
                } catch (Exception e1)
                {
                    AccountUtils.showToast(mActivity, mActivity.getResources().getString(2131231169), Toast.LENGTH_LONG);
                    return;
                }
            }
            
            // copy to a temporary file so that other apps can open it
            String tempPath = K9.getAttachmentDir();
            // Slashes become underscores so the name cannot point into a subdirectory: "a/b.pdf"
            // is written as "a_b.pdf". An existing file of that name is removed first so old
            // content is not mixed in.
            String fileName = name == null ? "" : name.replaceAll("/", "_");
            File file = new File(AccountUtils.getTempDir(tempPath), fileName);
            if (file.exists())
            {
                file.delete();
            }
            OutputStream fos = null;
            try
            {
                fos = new FileOutputStream(file);
                fis4Screenshot = context.getContentResolver().openInputStream(uri);
                IOUtils.copy(fis4Screenshot, fos);
                fos.flush();
                // The URI switches to the local copy only after the copy succeeds; on IOException
                // the earlier content URI is passed to the viewer instead.
                uri = Uri.fromFile(file);
            } catch (IOException e)
            {
                // keep the content uri
            } finally
            {
                IOUtils.closeQuietly(fos);
                IOUtils.closeQuietly(fis4Screenshot);
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, contentType);
            // The read grant lets the receiving app open a content URI it would otherwise have no
            // permission for.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                // No app for the content type makes startActivity throw; that is logged and
                // reported with a toast naming the type.
                startActivity(intent);
            } catch (Exception e)
            {
                Log.e("k9", "Could not display attachment of type " + contentType, e);
                AccountUtils.showToast(context, context.getString(2131232155, contentType), Toast.LENGTH_LONG);
            }
        }
    }
	
	/**
	 * With preview true, the item goes to AttachmentPreviewActivity when the account and file type
	 * allow it. Otherwise, a part fetch starts through the controller and the item joins
	 * pendingDownloads. The message and part are reloaded each time because fetching needs the
	 * live objects.
	 */
	public final void downloadAttachment(AttachmentItem attachment, ViewHolder holder,boolean preview)
    {
        Message message;
        Part attachmentPart;
        try
        {
        	MessageLoader.checkCancelled();
            message = MessageLoader.loadMessage(mAccount, attachment.folder, attachment.uid);
            attachmentPart = findAttachmentPart(message, attachment.attachmentId, mAccount);
        } catch (CancellationException e)
        {
            // loading task canceled, just ignore.
            return;
        } catch (Exception e)
        {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
            return;
        }
        
        if(preview)
        {
        	// Preview is offered only when the account address contains the checked domain; others
        	// get an explanatory message.
        	if(!mAccount.getEmail().contains("@189.cn"))
        	{
        		AccountUtils.showMessage(mActivity, mActivity.getResources().getString(R.string.secondAccount_toast_cloudDownload));
        	}
        	else
        	{
        		MailNotifier.onEvent(mActivity, "AttaPreview");
        		if(!AccountUtils.isPreviewSupported(attachment.name))
            	{
            		AccountUtils.showMessage(mActivity, mActivity.getResources().getString(R.string.preview_attachment_not_supported));
            	}
            	else
            	{
            		AttachmentPreviewActivity.actionPreview(mActivity, mAccount.getUuid(), attachment.position, attachment.messageId, attachment.receivedTime, attachment.subject);
            	}
        	}
        }
        else
        {
        	if (attachmentPart != null)
            {
                // start downloading 
                String pendingKey;

                synchronized (attachment)
                {
                    pendingKey = attachment.pendingKey;
                    // A fresh FetchProgressInfo stands in when the item has none yet, so the idle
                    // test below also covers items that were never fetched.
                    if (attachment.fetchState == null)
                    {
                        attachment.fetchState = new FetchProgressInfo();
                    }

                    // A fetch starts only from the idle state, so repeated taps do not start a
                    // second fetch for a running or failed item. After the controller accepts it,
                    // the controller's own state object is adopted so progress is read from the
                    // same instance.
                    if (attachment.fetchState.isIdle())
                    {
                        if (messagingController.startPartFetch(mAccount, message, attachmentPart))
                        {
                            FetchProgressInfo state;
                            if ((state = messagingController.getFetchState(mAccount, folderName, attachment.uid, attachment.cacheKey)) != null)
                            {
                                attachment.fetchState = state;
                            }
                        }
                    }
                }
                
                synchronized (pendingDownloads)
                {
                    // Added even when the fetch was not started here, so RefreshThread polls every
                    // item the user asked to download.
                    pendingDownloads.put(pendingKey, attachment);
                }

                // The bar is cleared before the redraw so a recycled row does not briefly show old
                // progress.
                holder.progressBar.reset();
                postRefresh();

                MailNotifier.onEvent(mActivity, "SaveAtta");
            }
        }
    }
	
	/**
	 * Asks the controller to stop a non-idle fetch and always drops the item from
	 * pendingDownloads, so polling stops even if the controller refuses.
	 */
	public final void cancelDownload(AttachmentItem attachment)
	{
		Message message;
	    Part attachmentPart;
	    try
	    {
	    	MessageLoader.checkCancelled();
	        message = MessageLoader.loadMessage(mAccount, attachment.folder, attachment.uid);
	        attachmentPart = findAttachmentPart(message, attachment.attachmentId, mAccount);
	    } 
	    catch (CancellationException e)
	    {
	        // loading task canceled, just ignore.
	        return;
	    } 
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        adapter.notifyDataSetChanged();
	        return;
	    }
	    
	    String pendingKey;

        synchronized (attachment)
        {
            pendingKey = attachment.pendingKey;

            // Idle or never-fetched items have nothing to cancel, and a cancel request is skipped
            // for them.
            if (attachment.fetchState != null && !attachment.fetchState.isIdle())
            {
                if (messagingController.cancelPartFetch(mAccount, message, attachmentPart))
                {
                    // cancel task accepted, so change state to canceled
                    attachment.fetchState.state = 3;
                }
            }
        }

        synchronized (pendingDownloads)
        {
            pendingDownloads.remove(pendingKey);
        }

        // Redraw so the row returns to its not-downloaded buttons.
        postRefresh();
	}
	
	/**
	 * Sets a row's controls for one of four states: 0 downloaded, 1 downloading with progress in
	 * percent, 2 failed, 3 not downloaded. Any other value leaves the row unchanged.
	 * onAttachmentAction relies on the download button being hidden in states 1 and 2 to ignore
	 * clicks.
	 */
	public final void updateItemState(ViewHolder holder, int state, int progress)
	{
		switch (state)
		{
			case 0:
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.downloadButton.setImageResource(2130837637);
				holder.cancelButton.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setImageResource(2130837621);
				break;
			case 1:
				holder.downloadButton.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setProgress(progress);
				holder.statusIcon.setVisibility(View.GONE);
				break;
			case 2:
				holder.downloadButton.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setProgress(0);
				holder.progressBar.reset();
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setImageResource(2130837625);
				holder.cancelButton.setVisibility(View.VISIBLE);
				break;
			case 3:
				// With hideInvisible set, the button keeps its space but cannot be seen, which
				// onAttachmentAction also treats as not clickable.
				holder.downloadButton.setVisibility(hideInvisible ? View.INVISIBLE : View.VISIBLE);
				holder.downloadButton.setImageResource(2130837635);
				holder.cancelButton.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Receives the controller's fetch and save callbacks, which may run off the UI thread. Row
	 * data changes only under locks, and visible changes go through runOnUiThread or postRefresh.
	 */
	final class PartLoadListener extends MessagingListener
	{
		@Override
		public void onPartFetchStart(Message message, Part part, FetchProgressInfo state)
		{
			AttachmentItem attachment = null;
			// Finds the row by rebuilding the item key from the controller's uid and part key,
			// then scans the list linearly for the first item with that key.
			String pendingKey = buildPendingKey(state.mUid, state.partKey);
			
            synchronized (adapter.attachments)
            {
                for (Iterator<AttachmentItem> iter = adapter.attachments.iterator(); iter.hasNext();)
                {
                	attachment = iter.next();

                    synchronized (attachment)
                    {
                        if (!pendingKey.equals(attachment.pendingKey))
                        {
                        	// Reset on every mismatch, so after the loop a null means no row
                        	// matched and nothing is added to pendingDownloads.
                        	attachment = null;
                            continue;
                        }

                        attachment.fetchState = state;
                    }
                    
                    break;
                }
            }

            if (attachment != null)
            {
                synchronized (pendingDownloads)
                {
                    // Fetches started elsewhere are added here too, so RefreshThread polls them
                    // while this screen is shown.
                    pendingDownloads.put(pendingKey, attachment);
                }
            }

            postRefresh();
		}
		
		 @Override
        public void onPartFetchStopped(Message message, Part part, FetchProgressInfo state, Throwable e)
        {
            AttachmentItem attachment = null;
            String pendingKey = buildPendingKey(state.mUid, state.partKey);
            
            synchronized (adapter.attachments)
            {
                for (Iterator<AttachmentItem> iter = adapter.attachments.iterator(); iter.hasNext();)
                {
                	attachment = iter.next();

                    synchronized (attachment)
                    {
                        if (!pendingKey.equals(attachment.pendingKey))
                        {
                        	attachment = null;
                            continue;
                        }

                        attachment.fetchState = state;
                    }

                    break;
                }
            }

            // An error is reported only when the fetch stopped with an exception and did not end
            // idle, so a stop that returns to idle shows no error.
            if (!state.isIdle() && e != null)
            {
            	((K9Activity)mActivity).runOnUiThread(AttachmentManagementActivity.this, new FetchErrorRunnable(this));
            }
            
            synchronized (pendingDownloads)
            {
                // Removed whether the fetch finished, failed or was cancelled, which ends polling
                // for this item.
                pendingDownloads.remove(buildPendingKey(state.mUid, state.partKey));
            }

            postRefresh();
        }
		 
		 @Override
    	 public void loadAttachmentStarted(Account account, Message message, Part part, Object tag, boolean requiresDownload)
         {
             
         }
		
		@Override
		public void loadAttachmentFinished(Account account, Message message, Part part, Object tag)
		{
			// Callbacks for other accounts are ignored, as are parts that are not stored local
			// attachment parts.
			if (mAccount == null || !mAccount.getUuid().equals(account.getUuid()))
            {
                return;
            }
			if (!(part instanceof LocalAttachmentBodyPart))
	        {
	            return;
	        }
			final LocalAttachmentBodyPart attachment = (LocalAttachmentBodyPart) part;
			
			((K9Activity)mActivity).runOnUiThread(AttachmentManagementActivity.this, new SaveStartedRunnable(this, attachment));
			
			// Saves a copy of the loaded attachment into the application's attachment directory,
			// creating it if needed; FileHelper.createUniqueFile keeps an existing file of the
			// same name from being overwritten.
			File filePathOut = new File(Mail189App.getAttachmentDir());
			if(!filePathOut.exists()){
				filePathOut.mkdirs();
			}
			
			try
	        {
				String name = MimeUtility.unfoldAndDecode(attachment.getContentType());
				name = MimeUtility.getHeaderParameter(name, "name");
				// Without a name parameter in the Content-Type header the method returns before
				// saving, so neither a finished nor a failed notice is posted.
				if(StringHelper.isNullOrEmpty(name))
				{
					return;
				}
				
				name = name.replaceAll("/", "_");
				
				File realFileOut1 = FileHelper.createUniqueFile(filePathOut, name);
				
				InputStream fis4Screenshot = null;
				try  
				{
					Uri uriTemp = AttachmentProvider.getContentUri(mAccount, attachment.getAttachmentId());
					fis4Screenshot = mActivity.getContentResolver().openInputStream(uriTemp);  
				} 
				catch (Exception e)  
				{
					// When the provider stream cannot be opened, the body's own stream is used. If
					// that fails too, the stream stays null, copy throws, and the outer catch
					// reports the save as failed.
					try {
						fis4Screenshot = part.getBody().getInputStream();
					} catch (MessagingException e1) {
						// no data available
						fis4Screenshot = null;
					}
				}   
				
				OutputStream fos = new FileOutputStream(realFileOut1);
				// IOUtils.copy from Apache Commons IO moves the bytes, and both streams are closed
				// only on success; any exception skips to the failure notice.
				IOUtils.copy(fis4Screenshot, fos);
				fos.flush();
				fos.close();
				fis4Screenshot.close();
			} 
			catch (Exception e1) 
			{
				((K9Activity)mActivity).runOnUiThread(AttachmentManagementActivity.this, new SaveFailedRunnable(this));
				return;
			} 
			((K9Activity)mActivity).runOnUiThread(AttachmentManagementActivity.this, new SaveFinishedRunnable(this));
		}
		
		@Override
		public void loadAttachmentFailed(Account account, Message message, Part part, Object tag, String reason) 
		{
			// The base handler runs first, then failures for this account's local attachment parts
			// are reported on the UI thread.
			super.loadAttachmentFailed(account, message, part, tag, reason);
			if (mAccount == null || !mAccount.getUuid().equals(account.getUuid()))
			{
			    return;
			}
			
			if (!(part instanceof LocalAttachmentBodyPart))
	        {
	            return;
	        }
			
			final LocalAttachmentBodyPart attachment = (LocalAttachmentBodyPart) part;
			
			((K9Activity)mActivity).runOnUiThread(AttachmentManagementActivity.this, new LoadFailedRunnable(this, attachment));
		}
	}
	
	/**
	 * Depth-first search of the MIME tree for the local attachment part with the given id,
	 * returning the first match or null. A multipart body is searched child by child; the searched
	 * part is the body part found by that id in onAttachmentAction, downloadAttachment and
	 * cancelDownload.
	 */
	private Part findAttachmentPart(Part part, long attachmentId, Account account)
    {
        if (part.getBody() instanceof Multipart)
        {
            Multipart multipart = (Multipart) part.getBody();
            for (int i = 0; i < multipart.getCount(); i++)
            {
                Part ret = findAttachmentPart(multipart.getBodyPart(i), attachmentId, account);
                if (ret != null)
                {
                    return ret;
                }
            }
        }
        else if (part instanceof LocalAttachmentBodyPart)
        {
            long currentAttachmentId = ((LocalAttachmentBodyPart) part).getAttachmentId();
            if (attachmentId == currentAttachmentId)
            {
                return part;
            }
        }
        return null;
    }
	
	/**
	 * Walks a message's MIME tree depth first and appends one AttachmentItem per local attachment
	 * part. Parts shown inline by Content-ID and parts of messages in the outbox folder are left
	 * out. Synchronized on the fragment so two walks never interleave their use of the shared
	 * counter.
	 */
	public final synchronized void collectAttachments(Part part, int count, Message message, Account account, List<AttachmentItem> attachments) throws MessagingException
    {
        if (part.getBody() instanceof Multipart)
        {
            Multipart mp = (Multipart) part.getBody();
            for (int i = 0, len = mp.getCount(); i < len; i++)
            {
                collectAttachments(mp.getBodyPart(i), count + 1, message, account, attachments);
            }
        } else if (part instanceof LocalAttachmentBodyPart)
        {
            String disposition = MimeUtility.unfoldAndDecode(part.getDisposition());

            // skip inline parts that are referenced by Content-ID
            if (disposition != null && MimeUtility.getHeaderParameter(disposition, null).matches("^(?i:inline)") && part.getHeader("Content-ID") != null)
            {
                return;
            }

            LocalAttachmentBodyPart attachment = (LocalAttachmentBodyPart) part;

            String contentType = MimeUtility.unfold(attachment.getContentType());
            String name = MimeUtility.decode(MimeUtility.getHeaderParameter(contentType, "name"));

            disposition = MimeUtility.unfold(attachment.getDisposition());
            // The Content-Type name parameter is preferred, and the Content-Disposition filename
            // is used only when it is absent.
            if (name == null)
            {
                name = MimeUtility.decode(MimeUtility.getHeaderParameter(disposition, "filename"));
            }

            String mimeTypeViewable = MimeUtility.getMimeTypeForViewing(attachment.getMimeType(), name);
            // A missing or non-numeric size parameter makes parseInt throw NumberFormatException,
            // which ends the walk and reaches the caller.
            int size = Integer.parseInt(MimeUtility.getHeaderParameter(disposition, "size"));
            
            String folderName = message.getFolder().getName();
            
            Date sentDate = message.getSentDate();
            long internalDate = message.getInternalDate().getTime();
            
            // 不读取发件箱中邮件的附件
            if (!folderName.equals(account.getOutboxFolderName()))
            {
                AttachmentItem item = new AttachmentItem();
                int counter = attachmentCounter;
                item.folder = folderName;
                item.uid = message.getUid();
                item.subject = message.getSubject();
                
                ((LocalMessage) message).getPreview();
                
                item.name = name;
                if (sentDate != null)
                {
                	item.date = DateFormatUtils.formatDate(sentDate);
                    item.sentDate = sentDate;
                } 
                else
                {
                    item.date = "";
                    item.sentDate = new Date();
                }
                item.receivedTime = internalDate;
                try {
					item.messageId = message.getMessageId();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
                item.fromAddress = Address.toFriendly(message.getFrom(), null).toString();
                
                item.contentType = mimeTypeViewable;
                item.size = size;
                item.selected = false;
                item.position = counter;
                
                // A stored body means the content is already on the device; the adapter uses this
                // to choose between the open and download layouts.
                item.isDownloaded = attachment.getBody() != null;
                item.attachmentId = ((LocalAttachmentBodyPart) attachment).getAttachmentId();
                item.cacheKey = MessagingController.getCacheKey(attachment);
                // Built from the same cache key the controller reports as partKey, so fetch
                // callbacks can find this row.
                item.pendingKey = buildPendingKey(item.uid, item.cacheKey);
                
                attachments.add(item);
            }
            // Advanced for every non-skipped attachment part, outbox ones included, so positions
            // can have gaps where outbox attachments were passed over.
            attachmentCounter++;
        }
    }
	
	/**
	 * Safe to call from any thread: the redraw runs through the host activity's runOnUiThread.
	 */
	public final void postRefresh()
	{
		((K9Activity)mActivity).runOnUiThread(this, new RefreshRunnable(this));
	}
	
	public final void initAccount(Context context,String id,String fn)
	{
		// The folder defaults to the account's inbox; RefreshThread and downloadAttachment use it
		// to look up fetch states.
		mAccount = AccountStore.getInstance(context).getAccount(id);
		if(fn != null)
		{
			folderName=fn;
		}
		else
		{
			folderName=mAccount.getInboxFolderName();
		}
		
	}
	
	public final void showProgress(String message)
    {
        // An existing hidden dialog is shown again. Otherwise, including when one is already
        // showing, a new dialog is created through DialogFactory and replaces the reference.
        if (this.progressDialog != null && !this.progressDialog.isShowing())
        {
            this.progressDialog.show();
        }
        else
        {
            this.progressDialog = DialogFactory.createProgressDialog(mActivity, message);
        }
    }

	public final void sortAttachments() {
		DateComparator dc = new DateComparator();
		synchronized(adapter.attachments)
		{
			// Sorting holds the adapter list's lock so callbacks scanning it on other threads
			// never see it half-reordered. Collections.sort is stable, so equal dates keep their
			// current order.
			Collections.sort(adapter.attachments,dc);
		}
		adapter.notifyDataSetChanged();
		
	}
	
	@Override
    public void onResume()
    {
        super.onResume();
        if (mActivity.isFinishing())
        {
            return;
        }
        
        // The listener is added before loading starts, so fetch callbacks during the load already
        // reach this screen.
        messagingController.addListener(cacheListener);
        
        if (mAccount != null)
        {
            new LoadAttachmentsTask(this, getTaskManager()).executeOnExecutor(((Mail189App)K9.application).getTaskExecutor(), new Void[0]);
        }
        
        // 刷新线程
        if (refreshThread == null)
        {
            // A new thread is made on each resume because onPause interrupts the old one and
            // clears the field, and a Thread can only be started once.
            refreshThread = new RefreshThread();
        }
        
        refreshThread.start();
    }
	
	@Override
    public void onPause()
    {
        super.onPause();
        if (refreshThread != null)
        {
            // Interrupting ends the polling loop at its next sleep; clearing the field lets
            // onResume create a fresh thread.
            refreshThread.interrupt();
            refreshThread = null;
        }
        
        messagingController.removeListener(cacheListener);
    }
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();

        String cacheDir = K9.getAttachmentDir();
        File attachmentCachePath = new File(AccountUtils.getTempDir(cacheDir));
        // Deletes the temporary directory that onAttachmentAction copies files into before handing
        // them to other apps.
        AccountUtils.deleteDirectory(attachmentCachePath);
    }
}
