/*
 * Shows the account's cloud transfers as two tabbed lists, uploads and downloads, and keeps them
 * current while the screen is resumed. onResume gets the transfer manager for the nickname,
 * registers transferObserver and fills both TransferAdapter instances. Each adapter's setItems
 * splits the manager's entries by transfer type and, for downloads, adds one finished entry per
 * file found in downloadDir. The observer callbacks and refreshHandler's one-second loop redraw
 * the lists, steered by the shared pendingUploads and pendingDownloads counters, which setItems
 * recounts and the callbacks adjust. Tapping a tab runs animateSwitch, whose TabAnimationListener
 * swaps visibility and updates mode; a finished upload sets resultChanged, returned as RESULT_OK
 * on leaving.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.ecloud.transfer.ECloudTransferManager;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.fragment.CloudFileFragment;
import com.cyrovio.mailapp.service.TransferManagerHolder;
import com.cyrovio.mailapp.view.MyProgressBarView;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.mail.internet.MimeUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CloudTransManageActivity extends K9Activity implements View.OnClickListener
{
    private static final String EXTRA_MODE = "MODE_TYPE";
    
    private static final String EXTRA_NICKNAME = "NICKNAME";
    
    private static final int TAB_DOWNLOAD_MODE = 2;
    
    private static final int TAB_UPLOAD_MODE = 1;
    
    /**
     * Panel shown on the upload tab; animateSwitch slides it one width to the left and hides it
     * when the download tab opens.
     */
    View listPanel;
    
    NavigationActionBar navigationBar;
    
    /**
     * The initializer runs before onCreate has read nickname, so onCreate rebuilds this path once
     * the extra is known; downloaded files are listed and opened from here.
     */
    String downloadDir =
        AppStorage.getRootDir() + File.separator + this.nickname + File.separator + "download" + File.separator;
    
    ListView downloadList;
    
    ImageView emptyIcon;
    
    TransferAdapter downloadAdapter;
    
    /**
     * Starts as upload, so setMode with the upload value returns at once;
     * TabAnimationListener.onAnimationStart changes it as soon as a switch begins.
     */
    int mode = TAB_UPLOAD_MODE;
    
    String nickname;
    
    ListView uploadList;
    
    TransferAdapter uploadAdapter;
    
    ImageView indicator;
    
    TextView uploadTab, downloadTab;
    
    /**
     * Count of downloads whose b is 1 or 2; setItems recounts it and the observer callbacks add or
     * subtract, and refreshHandler keeps polling while it is above zero.
     */
    int pendingDownloads = 0;
    
    /**
     * Upload counterpart of pendingDownloads, recounted by the upload adapter's setItems.
     */
    int pendingUploads = 0;
    
    /**
     * Set only when an upload completes; onBackPressed and the title button turn it into RESULT_OK
     * for the caller.
     */
    private boolean resultChanged;
    
    Context context;
    
    /**
     * Null until onResume, which takes it from TransferManagerHolder after switching to this
     * account.
     */
    ECloudTransferManager transferManager;
    
    /**
     * A new formatter is built on each call, so rows share no formatter state; the time is shown
     * to the minute in the device's default time zone.
     */
    private static String formatTime(long create)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(new Date(create));
    }
    
    /**
     * Only refreshes the download list; the download completion callbacks call it.
     */
    private void initTimeFormat()
    {
        updateDownloadList();
    }
    
    /**
     * The first call builds the adapter, whose constructor also resumes waiting transfers and
     * starts the redraw loop; later calls refill the same adapter through setItems, which recounts
     * pendingDownloads.
     */
    private void updateDownloadList()
    {
        if (downloadAdapter == null)
        {
            downloadAdapter = new TransferAdapter(false, transferManager.getAllTranferInfo());
            downloadList.setAdapter(downloadAdapter);
        }
        else
        {
            downloadAdapter.setItems(transferManager.getAllTranferInfo());
            downloadAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Same as updateDownloadList for the upload adapter, whose setItems recounts pendingUploads
     * and sorts newest first.
     */
    private void updateUploadList()
    {
        if (uploadAdapter == null)
        {
            uploadAdapter = new TransferAdapter(true, transferManager.getAllTranferInfo());
            uploadList.setAdapter(uploadAdapter);
        }
        else
        {
            uploadAdapter.setItems(transferManager.getAllTranferInfo());
            uploadAdapter.notifyDataSetChanged();
        }
    }
    
    private void refreshUploads()
    {
        updateUploadList();
    }
    
    /**
     * Both this and refreshUploads end in updateUploadList.
     */
    private void reloadUploadList()
    {
        refreshUploads();
    }
    
    @Override
    public void onBackPressed()
    {
        if (resultChanged)
        {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }
    
    /**
     * Polling redraw loop that updates progress bars between observer callbacks; each message
     * redraws both lists and queues the next one only while a counter is positive.
     */
    Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (!isFinishing())
            {
                // The adapter constructor can post a message before the second adapter exists, but
                // the handler runs on the main thread, so it is handled only after onResume has
                // created both.
                uploadAdapter.notifyDataSetChanged();
                downloadAdapter.notifyDataSetChanged();
                // Example: with pendingDownloads 1 and pendingUploads 0 another redraw is queued
                // 1000 ms later; once both drop to zero or below, the loop stops until onResume or
                // an adapter constructor posts again.
                if (pendingDownloads > 0 || pendingUploads > 0)
                {
                    // 如果有未完成的上传或下载，则每秒刷新一次
                    sendMessageDelayed(new Message(), 1000);
                }
            }
        };
    };
    
    /**
     * Tapping the tab already shown does nothing; otherwise the tab text colours swap and a 300 ms
     * slide runs, -1 back to uploads and 1 to downloads.
     */
    @Override
    public void onClick(View v)
    {
        if (v == uploadTab)
        {
            if (mode != TAB_UPLOAD_MODE)
            {
                animateSwitch(-1, 300);
                uploadTab.setTextColor(getResources().getColor(ColorRes.tab_text_selected));
                downloadTab.setTextColor(getResources().getColor(ColorRes.tab_text_normal));
            }
        }
        else if (v == downloadTab)
        {
            if (mode != TAB_DOWNLOAD_MODE)
            {
                animateSwitch(1, 300);
                downloadTab.setTextColor(getResources().getColor(ColorRes.tab_text_selected));
                uploadTab.setTextColor(getResources().getColor(ColorRes.tab_text_normal));
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.cloud_trans_manage);
        
        navigationBar = (NavigationActionBar)findViewById(IdRes.navigation_bar);
        
        navigationBar.setTitle(context.getResources().getString(StringRes.trans_manage_title));
        navigationBar.setEditMode(true);
        // The title view in edit mode acts as a close button that reports the same result as back.
        navigationBar.getEditTitleView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (resultChanged)
                {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }
        });
        
        nickname = getIntent().getStringExtra(EXTRA_NICKNAME);
        
        // Rebuilt here because the field initializer ran while nickname was still null.
        downloadDir =
            AppStorage.getRootDir() + File.separator + nickname + File.separator + "download" + File.separator;
        
        uploadTab = (TextView)findViewById(IdRes.upload_tab);
        downloadTab = (TextView)findViewById(IdRes.download_tab);
        indicator = (ImageView)findViewById(IdRes.tab_indicator);
        
        emptyIcon = (ImageView)findViewById(IdRes.empty_icon);
        // Kept invisible; nothing shown here makes it visible.
        emptyIcon.setVisibility(View.INVISIBLE);
        
        listPanel = findViewById(IdRes.list_panel);
        uploadList = (ListView)findViewById(IdRes.upload_list);
        downloadList = (ListView)findViewById(IdRes.download_list);
        // Upload is the default tab, so the download list starts hidden until animateSwitch brings
        // it in.
        downloadList.setVisibility(View.INVISIBLE);
        
        uploadTab.setOnClickListener(this);
        downloadTab.setOnClickListener(this);
        
        // Only rows whose b is 4 react to a tap; their file is looked up by name c inside
        // downloadDir, which matches the entries setItems adds from that folder.
        downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final c.b.a.e.TransferState info = downloadAdapter.getItem(position);
                // state 4: transfer completed
                if (info.b == 4)
                {
                    File file = new File(downloadDir, info.c);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        uri =
                            FileProvider.getUriForFile(context,
                                "com.cyrovio.mail189.fileprovider",
                                file);
                    }
                    else
                    {
                        uri = Uri.fromFile(file);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String mimetype = MimeUtility.getMimeTypeByExtension(file.getName());
                    intent.setDataAndType(uri, mimetype);
                    if (mimetype.equals("*/*"))
                    {
                        CommonUtils.showShortToast(CloudTransManageActivity.this, context.getResources()
                            .getString(StringRes.open_file_failed));
                        return;
                    }
                    // startActivity throws when no installed app can view the type, for example
                    // ActivityNotFoundException; that case shows the same toast.
                    try
                    {
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        CommonUtils.showShortToast(CloudTransManageActivity.this, context.getResources()
                            .getString(StringRes.open_file_failed));
                    }
                }
            }
        });
        
        // Intents from createIntent ask for the download tab; without the extra the upload tab
        // stays, since mode already holds that value.
        setMode(getIntent().getIntExtra(EXTRA_MODE, TAB_UPLOAD_MODE));
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with addTransferObserver in onResume, so callbacks reach this screen only while
        // it is resumed.
        transferManager.removeTransferObserver(transferObserver);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Runs after onCreate and before onResume, so switchAccount in onResume uses the
            // restored nickname.
            nickname = savedInstanceState.getString(EXTRA_NICKNAME);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The account must be switched before getTransferManager so the manager returned belongs
        // to this nickname.
        TransferManagerHolder holder = TransferManagerHolder.getInstance();
        holder.switchAccount(nickname);
        transferManager = holder.getTransferManager();
        transferManager.addTransferObserver(transferObserver);
        updateDownloadList();
        updateUploadList();
        // Restart the redraw loop; it stops by itself once nothing is pending.
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler.sendEmptyMessage(1);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Skipped when null so a missing nickname is not written into the state.
        if (nickname != null)
        {
            outState.putString(EXTRA_NICKNAME, nickname);
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Opens the screen on the download tab; the caller chooses how to start it.
     */
    public static Intent createIntent(Context ctx, String nickname)
    {
        Intent intent = new Intent(ctx, CloudTransManageActivity.class);
        intent.putExtra(CloudTransManageActivity.EXTRA_NICKNAME, nickname);
        intent.putExtra(CloudTransManageActivity.EXTRA_MODE, TAB_DOWNLOAD_MODE);
        return intent;
    }
    
    /**
     * Delegates to start, which opens the screen on the upload tab and expects a result.
     */
    public static void actionStartForResult(Activity activity, String nickname, int requestCode)
    {
        start(activity, nickname, requestCode);
    }
    
    /**
     * Runs a list update on the UI thread while this screen is still active.
     */
    private void runTask(Runnable task)
    {
        runIfActive(task);
    }
    
    /**
     * No mode extra is set, so onCreate falls back to the upload tab.
     */
    public static void start(Activity activity, String nickname, int requestCode)
    {
        Intent intent = new Intent(activity, CloudTransManageActivity.class);
        intent.putExtra(CloudTransManageActivity.EXTRA_NICKNAME, nickname);
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Only the download value starts a switch, with a slower 500 ms slide than a tab tap; any
     * other value leaves the upload tab shown.
     */
    private void setMode(int mode)
    {
        if (this.mode == mode)
        {
            return;
        }
        switch (mode)
        {
            case TAB_DOWNLOAD_MODE:
                animateSwitch(1, 500);
                break;
        }
    }
    
    /**
     * Swaps which list is visible around a tab slide; mode carries the sign passed to
     * animateSwitch, positive for downloads.
     */
    private class TabAnimationListener implements Animation.AnimationListener
    {
        View listView;
        
        View panel;
        
        int mode;
        
        public TabAnimationListener(View panel, View listView, int mode)
        {
            this.panel = panel;
            this.listView = listView;
            this.mode = mode;
        }
        
        @Override
        public void onAnimationEnd(Animation animation)
        {
            // At the end of a slide to downloads the panel stays hidden from onAnimationStart;
            // going back, the panel is shown and the download list hidden.
            if (mode > 0)
            {
                // 下载列表
                listView.setVisibility(View.VISIBLE);
            }
            else
            {
                // 上传列表
                panel.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }
        }
        
        @Override
        public void onAnimationStart(Animation animation)
        {
            // Both directions keep the download list visible while it slides, so it can be seen
            // moving in or out.
            if (mode > 0)
            {
                // 下载列表
                panel.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                // mode is updated at the start rather than the end, so a second tap during the
                // slide is already seen as the current tab and ignored.
                CloudTransManageActivity.this.mode = TAB_DOWNLOAD_MODE;
            }
            else
            {
                // 上传列表
                panel.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                CloudTransManageActivity.this.mode = TAB_UPLOAD_MODE;
            }
        }
        
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            
        }
    }
    
    /**
     * The sign of plus picks the direction and duration is in milliseconds; every offset is a
     * fraction of the moving view's own width.
     */
    private void animateSwitch(int plus, int duration)
    {
        TranslateAnimation indicatorAnimation;
        TabAnimationListener listener = new TabAnimationListener(listPanel, downloadList, plus);
        // Example with plus 1: the indicator moves from 0 to 1 widths right, the panel from 0 to
        // -1 widths, and the download list slides in from 1 width to its place at 0.
        if (plus > 0)
        {
            indicatorAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    1.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f);
            // The indicator's layout position is under the upload tab, so the moved position is
            // kept after the slide ends.
            indicatorAnimation.setFillAfter(true);
            indicatorAnimation.setDuration(duration);
            indicator.startAnimation(indicatorAnimation);
            
            TranslateAnimation panelAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    -1.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f);
            panelAnimation.setDuration(duration);
            // Only the panel animation carries the listener, so visibility changes happen once per
            // switch.
            panelAnimation.setAnimationListener(listener);
            listPanel.startAnimation(panelAnimation);
            
            TranslateAnimation downloadAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    1.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f);
            downloadAnimation.setDuration(duration);
            downloadList.startAnimation(downloadAnimation);
        }
        else
        {
            // Going back, the indicator ends at offset 0, its layout position, so no fill is
            // needed and the earlier filled offset is replaced.
            indicatorAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    1.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f);
            indicatorAnimation.setDuration(duration);
            indicator.startAnimation(indicatorAnimation);
            
            TranslateAnimation panelAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    -1.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f);
            panelAnimation.setDuration(duration);
            panelAnimation.setAnimationListener(listener);
            listPanel.startAnimation(panelAnimation);
            
            // Slides the download list out to the right; the listener hides it when the slide
            // ends.
            TranslateAnimation downloadAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    1.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f);
            downloadAnimation.setDuration(duration);
            downloadList.startAnimation(downloadAnimation);
        }
    }
    
    /**
     * Orders by creation time, newest first, using comparisons rather than subtracting the long
     * values so no overflow can occur.
     */
    private class CreateTimeComparator implements Comparator<c.b.a.e.TransferState>
    {
        
        @Override
        public int compare(c.b.a.e.TransferState lhs, c.b.a.e.TransferState rhs)
        {
            // Example: lhs time 200 and rhs time 100 gives -1, so lhs, the newer one, sorts first.
            if (rhs.d.getCreateTime() == lhs.d.getCreateTime())
                return 0;
            else if (rhs.d.getCreateTime() > lhs.d.getCreateTime())
                return 1;
            return -1;
        }
        
    }
    
    /**
     * Backs one list; isUpload picks which entries setItems keeps and which pending counter it
     * recounts.
     */
    class TransferAdapter extends BaseAdapter
    {
        // outer activity, used by the delete listeners
        final CloudTransManageActivity activity = CloudTransManageActivity.this;
        
        List<c.b.a.e.TransferState> items = new ArrayList<c.b.a.e.TransferState>();

        @Override
        public int getCount()
        {
            // items is never null after construction, so this is simply its size, 0 when empty.
            if (items == null || items.isEmpty()) return 0;
            return items.size();
        }
        
        @Override
        public c.b.a.e.TransferState getItem(int position)
        {
            // Returns null for an empty list; getView and the item click handler assume a position
            // inside the list.
            if (items == null || items.isEmpty()) return null;
            return items.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // Entries built from downloaded files all carry id -1, so ids are not unique in the
            // download list.
            return items.get(position).a;
        }
        
        boolean isUpload = true;
        
        /**
         * objList is what gets shown; the list fetched inside is used only to resume transfers,
         * and a message is then posted to start the redraw loop.
         */
        public TransferAdapter(Boolean isUpload, List<c.b.a.e.TransferState> objList)
        {
            this.isUpload = isUpload;
            if (transferManager != null)
            {
                List<c.b.a.e.TransferState> trans = transferManager.getAllTranferInfo();
                if (trans.size() > 0)
                {
                    for (c.b.a.e.TransferState info : trans)
                    {
                        // resume every transfer that is neither completed (4) nor active (2, 1)
                        if (info.b != 4 && info.b != 2
                            && info.b != 1)
                            transferManager.resume(info.a);
                    }
                }
                
            }
            setItems(objList);
            refreshHandler.sendEmptyMessage(1);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final c.b.a.e.TransferState item = getItem(position);
            if (convertView == null)
            {
                convertView =
                    LayoutInflater.from(CloudTransManageActivity.this).inflate(LayoutIds.cloud_trans_item,
                        parent,
                        false);
            }
            // A holder is looked up by tag, and a new one is built when none is found.
            TransferViewHolder holder = (TransferViewHolder)convertView.getTag();
            if (holder == null)
            {
                holder = new TransferViewHolder();
                holder.icon = (ImageView)convertView.findViewById(IdRes.trans_file_icon);
                holder.nameText = (TextView)convertView.findViewById(IdRes.trans_file_name);
                holder.sizeText = (TextView)convertView.findViewById(IdRes.trans_file_size);
                holder.timeText = (TextView)convertView.findViewById(IdRes.trans_file_time);
                holder.deleteButton = (ImageView)convertView.findViewById(IdRes.trans_delete);
                holder.progressBar = (MyProgressBarView)convertView.findViewById(IdRes.trans_progress);
                convertView.findViewById(IdRes.trans_status_container);
                holder.statusIcon = (ImageView)convertView.findViewById(IdRes.trans_status_icon);
            }
            // The icon is chosen from the file name c.
            CommonUtils.setFileIcon(holder.icon, item.c);
            String name = item.c;
            // Names over 20 characters keep their first 11 and last 10 characters around "...";
            // example: a 25-character "abcdefghijklmnopqrstuvwxy" shows as
            // "abcdefghijk...pqrstuvwxy".
            if (name.length() > 20) name = name.substring(0, 11) + "..." + name.subSequence(name.length() - 10, name.length());
            holder.nameText.setText(name);
            holder.sizeText.setText(CloudFileFragment.formatSize(item.d.getContentLength()));
            holder.timeText.setText(formatTime(item.d.getCreateTime()));
            // A new listener is made on each bind so a recycled row's delete button acts on the
            // item now shown in it.
            holder.deleteButton.setOnClickListener(new DeleteClickListener(this, item));
            // Visibility is reset before the switch because rows are recycled and a case below may
            // have hidden a view for another item.
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            // b selects the row's look: only 2 shows the progress bar in place of the status icon,
            // 4 shows the done icon and hides delete, and the other listed values show the pending
            // icon.
            switch (item.b)
            {
                case 0:
                    holder.statusIcon.setImageResource(DrawableRes.trans_status_pending);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    holder.statusIcon.setImageResource(DrawableRes.trans_status_pending);
                    break;
                case 2:
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    if (item != null)
                    {
                        long completed = item.d.getBytesCompleted();
                        long total = item.d.getContentLength();
                        // Skipped when the length is zero or unknown, which avoids dividing by
                        // zero.
                        if (total > 0)
                        {
                            // Multiplying before dividing keeps integer precision; example: 512 of
                            // 2048 bytes gives 512 * 100 / 2048 = 25.
                            int per = (int)(completed * 100 / total);
                            holder.progressBar.setProgress(per);
                        }
                    }
                    break;
                case 3:
                    holder.statusIcon.setImageResource(DrawableRes.trans_status_pending);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    holder.statusIcon.setImageResource(DrawableRes.trans_status_done);
                    holder.deleteButton.setVisibility(View.GONE);
                    break;
                case 5:
                    holder.statusIcon.setImageResource(DrawableRes.trans_status_pending);
                    break;
            }
            return convertView;
        }
        
        /**
         * Rebuilds items from scratch and recounts this adapter's pending counter from entries
         * whose b is 1 or 2.
         */
        public void setItems(List<c.b.a.e.TransferState> objList)
        {
            items.clear();
            if (isUpload) pendingUploads = 0;
            else
                pendingDownloads = 0;
            for (c.b.a.e.TransferState info : objList)
            {
                // transfer type 1: upload
                if (info.d.getTransferType() == 1)
                {
                    if (!isUpload) continue;
                    items.add(info);
                    if (info.b == 1 || info.b == 2)
                    {
                        pendingUploads++;
                    }
                }
                else
                {
                    // Every type other than 1 goes to the download list.
                    if (isUpload) continue;
                    if (info.b == 1 || info.b == 2)
                    {
                        pendingDownloads++;
                    }
                    // Download entries with b equal to 4 are left out here; finished downloads are
                    // shown from the folder scan below instead.
                    if (info.b != 4) items.add(info);
                }
            }
            if (!isUpload)
            {
                // Every file in the account's download folder becomes a finished entry with id -1,
                // b 4, size from the file length and time from its last change.
                File downloadedFiles = new File(downloadDir);
                final File[] fileList = downloadedFiles.listFiles();
                // listFiles returns null when the folder does not exist or cannot be read, which
                // leaves only the manager's entries.
                if (fileList != null && fileList.length > 0)
                {
                    for (File file : fileList)
                    {
                        c.b.a.e.TransferProgress dt = new c.b.a.e.TransferProgress(0)
                        {
                        };
                        dt.setBytesCompleted(file.length());
                        dt.setContentLength(file.length());
                        dt.setCreateTime(file.lastModified());
                        c.b.a.e.TransferState ti = new c.b.a.e.TransferState(-1L, 4, file.getName(), dt, null);
                        items.add(ti);
                    }
                }
            }
            else
            {
                // Only uploads are sorted; downloads keep the manager's order followed by the
                // folder order.
                Collections.sort(items, new CreateTimeComparator());
            }
        }
        
        class TransferViewHolder
        {
            public ImageView icon;
            
            public MyProgressBarView progressBar;
            
            public TextView nameText;
            
            public TextView sizeText;
            
            public TextView timeText;
            
            public ImageView deleteButton, statusIcon;
        }
        
    }
    
    /**
     * Registered in onResume and removed in onPause; each callback touches the lists and counters
     * only inside runOnUiThread or runTask.
     */
    private ECloudTransferManager.TransferObserver transferObserver = new ECloudTransferManager.TransferObserver()
    {
        @Override
        public void onEndScheduleRunning(final c.b.a.e.AbstractTransferManager manager, final long transId){
            Log.d("devuser_mailetrans", "onEndScheduleRunning");
            final c.b.a.e.TransferState info = manager.getTransferInfo(transId);
            if (info == null)
                return;
            // Nothing happens unless the entry's e is set.
            if (info.e == null)
                return;
            final String fileName = info.c;
            // transfer type 0: download
            if (info.d.getTransferType() == 0)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        pendingDownloads--;
                        // The transfer is removed from the manager once its run ends, before the
                        // list is refreshed.
                        transferManager.remove(transId);
                        // The adapter check covers a callback arriving before onResume has built
                        // the download list.
                        if (!isFinishing()&& downloadAdapter != null)
                        {
                            CommonUtils.showShortToast(CloudTransManageActivity.this, fileName + context.getResources().getString(StringRes.download_end_notice));
                            initTimeFormat();
                        }
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        pendingUploads--;
                        transferManager.remove(transId);
                        // Unlike the download branch, the toast is shown even while the screen is
                        // finishing.
                        CommonUtils.showShortToast(CloudTransManageActivity.this, fileName + context.getResources().getString(StringRes.upload_end_notice));
                        if (!isFinishing())
                        {
                            reloadUploadList();
                        }
                    }
                });
            }
        }
        
        @Override
        public void onStartScheduleRunning(final c.b.a.e.AbstractTransferManager manager, long transId){
            final c.b.a.e.TransferState info = manager.getTransferInfo(transId);
            if (info == null)
                return;
            // A finishing screen does not refresh, as the list update would be thrown away.
            if (isFinishing()) return;
            if (info.d.getTransferType() == 0)
            {
                runTask(new Runnable()
                {
                    @Override
                    public void run() {
                        updateDownloadList();
                    }
                });
            }
            else
            {
                runTask(new Runnable()
                {
                    @Override
                    public void run() {
                        updateUploadList();
                    }
                });
            }
        }
        
        @Override
        public void onTransferAdded(final c.b.a.e.AbstractTransferManager manager, long transId)
        {
            final c.b.a.e.TransferState info = manager.getTransferInfo(transId);
            if (info == null)
                return;
            if (info.d.getTransferType() == 0)
            {
                runTask(new Runnable()
                {
                    @Override
                    public void run() {
                        updateDownloadList();
                        // The counter is raised after the refresh, so it adds to the count
                        // setItems has just made.
                        pendingDownloads++;
                    }
                });
            }
            else
            {
                runTask(new Runnable()
                {
                    @Override
                    public void run() {
                        updateUploadList();
                        pendingUploads++;
                    }
                });
            }
        }
        
        @Override
        public void onTransferCompleted(final c.b.a.e.AbstractTransferManager manager, final c.b.a.e.TransferState info)
        {
            if (info == null)
                return;
            if (info.d.getTransferType() == 0)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The counter drops before the finishing check so it stays in step even
                        // when no redraw follows.
                        pendingDownloads--;
                        if (isFinishing()) return;
                        initTimeFormat();
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // Marks that the caller should get RESULT_OK, even if the screen is
                        // finishing.
                        resultChanged = true;
                        pendingUploads--;
                        if (isFinishing()) return;
                        reloadUploadList();
                    };
                });
            }
        }
        
        @Override
        public void onTransferRemoved(final c.b.a.e.AbstractTransferManager manager, final c.b.a.e.TransferState info)
        {
            if (info == null)
                return;
            if (info.d.getTransferType() == 0)
            {
                runTask(new Runnable()
                {
                    @Override
                    public void run() {
                        // Each removal lowers the counter and rebuilds the list, which recounts it
                        // from the manager.
                        pendingDownloads--;
                        updateDownloadList();
                        
                    }
                });
            }
            else
            {
                runTask(new Runnable()
                {
                    @Override
                    public void run() {
                        pendingUploads--;
                        updateUploadList();
                    }
                });
            }
        }

        // Nothing to do when stored tasks finish loading; onResume already reads the manager's
        // list.
        @Override
        public void onTransferTasksLoaded(c.b.a.e.AbstractTransferManager manager){
        
        }
    };
}
