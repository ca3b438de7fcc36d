/*
 * Lets the user change an account's sender name and avatar. onCreate starts two loads, each
 * counted in pendingTasks: the avatar through AvatarManager and the name through
 * SenderNameLoadTask. AvatarLoadListener moves downloaded bitmaps to the UI thread, and both loads
 * report to PersonalLoadingCallback, which owns the loading dialog. Tapping the avatar opens the
 * camera or gallery, and onActivityResult sends the picture to cropping, keeps the cropped bitmap
 * and sets saveBitmap. Save stores the name and, when saveBitmap is set, runs AvatarSaveTask
 * before closing. onSaveInstanceState and restoreAppState carry the avatar, the flag and the typed
 * name across recreation.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.cloudapm.agent.android.instrumentation.UiEventCollector;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.AvatarImageUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.BitmapUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.MailUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.mailapi.avatar.AvatarUploader;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.io.File;

/**
 * 用于个人设置的Activity，包括头像、昵称
 *
 */
public class PersonalSettingsActivity extends K9Activity implements OnClickListener{
	
	Context mContext;
	
	/** Account Avatar */
    ImageView avatarView = null;
    /** 发件人名称 */
    EditText nameEdit = null;
    
    /** 取消按钮 */
    private View cancelButton = null;
    /** 保存按钮 */
    private View saveButton = null;
    /** 弹上来的部分 */
    private View bottomView = null;
    
    Account mAccount = null;
    
    /**
     * The shared Preferences instance; saving the account locks on it.
     */
    Preferences preferences;
    
    /** 用于存储Uri的文件 */
    File tempImageFile = null;

    /** 保存发件人名称 */
    String pendingSenderName = null;
    
    /** 头像缓存 */
    Bitmap avatarBitmap = null;
    
    /** 是否需要保存头像 */
    private boolean saveBitmap = false;

    /** 已启动的任务数 */
    int pendingTasks = 0;
    
    /** 加载回调 */
    LoadingCallback avatarLoader = null;
    
    /** 名称提取Task */
    SenderNameLoadTask nameLoader = null;
    
    /** 本地头像读取管理器 */
    com.cyrovio.mailapp.avatar.AvatarManager avatarManager = null;
    
    /**
     * Loading dialog owned by PersonalLoadingCallback: onLoadStarted creates it once and
     * onNameLoaded clears it.
     */
    LoadingDialog progressDialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mContext = this;
        
        setContentView(R.layout.personal_settings_layout);
        preferences = Preferences.getPreferences(this);
        
        // 获取当前邮箱名称
        Intent intent = getIntent();
        // The account uuid comes from the "account" extra.
        mAccount = Preferences.getPreferences(getApplicationContext()).getAccount(intent.getStringExtra("account"));
        // 头像
        avatarView = (ImageView) findViewById(R.id.avatar_image);
        // 名称
        nameEdit = (EditText) findViewById(2131755175);
        // 取消
        cancelButton = findViewById(R.id.btn_cancel);
        // 保存
        saveButton = findViewById(R.id.btn_save);
        // 弹上来的部分
        bottomView = findViewById(R.id.signature);
        // Starts hidden. While it stays hidden, back presses reach the normal handling in
        // onBackPressed.
        bottomView.setVisibility(View.GONE);
        // 监听
        nameEdit.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        bottomView.setOnClickListener(this);
        
        // 选择头像弹窗
        avatarView.setOnClickListener(new AvatarClickListener(this));
        
        // 初始化存储Uri的文件
        tempImageFile = MailUtils.getTempImageFile();
        
        // 获取头像信息
        avatarLoader = new PersonalLoadingCallback(this);
        // avatarBitmap is set only by restoreAppState and a crop result. When present, it is drawn
        // with 10-pixel rounded corners and no avatar load is started.
        if (avatarBitmap != null) {
			Bitmap bitmap = BitmapUtils.applyRadius(avatarBitmap, 10.0F);
        	avatarView.setBackgroundDrawable(new BitmapDrawable(bitmap));
        } else {
    		// 标志任务数
			pendingTasks++;
			
    		// 下载头像
			String avatarKey = AppUtils.getAvatarKey(mAccount);
    		// Kept in a field so that onDestroy can release it.
    		avatarManager = new com.cyrovio.mailapp.avatar.AvatarManager();
    		avatarManager.init(mAccount.getEmail(), avatarKey, ((Mail189App) K9.app).getTwoThreadExecutor());
	    	avatarManager.setAvatarListener(new AvatarLoadListener(this));
	    	// Opens the loading dialog before the avatar request. The name task calls the same
	    	// method, and the null check in onLoadStarted keeps it to a single dialog.
	    	if (avatarLoader != null) {
	    	    avatarLoader.onLoadStarted();
	    	}
	
	    	// 初始化
	    	String headPrefix = AppUtils.getAccountAlias(this, mAccount.getEmail());
	    	// The lookup key is the account alias followed by the email's "@" and domain. With no
	    	// alias, the key is the plain email.
	    	String username = TextUtils.isEmpty(headPrefix)?
	    			mAccount.getEmail() : headPrefix + mAccount.getEmail().substring(mAccount.getEmail().indexOf("@"));
	    	
    		com.cyrovio.mailapp.avatar.AvatarInfo avatarInfo = avatarManager.getAvatar(username);
    		// A cached entry is drawn at once, falling back to the default image when it has no
    		// bitmap. Only a missing entry triggers requestAvatar, whose result arrives through
    		// AvatarLoadListener.
    		if (avatarInfo != null) {
    			Bitmap bitmap = avatarInfo.bitmap;
    			if (bitmap != null) {
    				avatarView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                } else {
                	int avatarRes = AppUtils.getDefaultAvatarRes(username);
                	avatarView.setBackgroundResource(avatarRes);
                }
    		} else {
            	int avatarRes = AppUtils.getDefaultAvatarRes(username);
            	avatarView.setBackgroundResource(avatarRes);
            	avatarManager.requestAvatar(username);
    		}
        }
        
        // 获取名称信息
    	if(TextUtils.isEmpty(pendingSenderName)){
            // Runs only when no name was restored. A restored name is shown directly and starts no
            // load.
            pendingTasks++;
	        nameLoader = new SenderNameLoadTask(this, getTaskController(), avatarLoader);
	    	nameLoader.executeOnExecutor(((Mail189App)K9.app).getTaskExecutor(), new Void[] { });
    	}else{
    		nameEdit.setText(pendingSenderName);
    	}
    	
    }
    
    @Override
    protected void onDestroy() {
    	
        // Before the base class teardown, the name task is cancelled, the avatar manager is
        // released and both fields are cleared.
        if (nameLoader != null) {
            nameLoader.cancel();
            nameLoader = null;
        }
        
        if (avatarManager != null) {
			avatarManager.release();
			avatarManager = null;
        }
        
    	avatarBitmap = null;
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	
        // Without a usable avatarBitmap, a copy of the avatar view's current drawing is saved
        // instead. After recreation, onCreate draws that copy and starts no avatar load.
        Bitmap cache = avatarBitmap;
        if (cache != null && !cache.isRecycled()) {
            outState.putParcelable("avatar", cache);
        }
    	else {
            avatarView.setDrawingCacheEnabled(true);
            cache = Bitmap.createBitmap(avatarView.getDrawingCache());
            avatarView.setDrawingCacheEnabled(false);
            
            outState.putParcelable("avatar", cache);
        }
    	
    	// The flag is saved apart from the bitmap, so a saved snapshot is uploaded only if a crop
    	// had set saveBitmap.
    	outState.putBoolean("isSaveBmp", saveBitmap);
    	
        // The typed name is saved even when unchanged; once restored, it makes onCreate skip the
        // name load.
        String senderName = nameEdit.getText().toString();
        outState.putString("senderName", senderName);
      
    	super.onSaveInstanceState(outState);
    }

    @Override
    protected final void restoreAppState(Bundle savedInstanceState) {
    	
        // Fills the three fields that onCreate then checks: avatarBitmap, saveBitmap and
        // pendingSenderName.
        avatarBitmap = (Bitmap) savedInstanceState.getParcelable("avatar");
        saveBitmap = savedInstanceState.getBoolean("isSaveBmp");
        pendingSenderName = savedInstanceState.getString("senderName");
        
        super.restoreAppState(savedInstanceState);
    }
    
    @Override
	public void onClick(View view) {
		
		UiEventCollector.callOnClick(view);
		
		if(view == saveButton){
			// The name is stored exactly as typed, without trimming.
			mAccount.setName(nameEdit.getText().toString());
			
	        synchronized (preferences) {
                if (mAccount != null) {
                    mAccount.save(preferences);
                }
	        }
	        // With a new avatar, AvatarSaveTask notifies and finishes once the save is done.
	        // Otherwise the screen notifies and finishes at once.
	        if (saveBitmap) {
	        	new AvatarSaveTask(this, getTaskController())
		    	.executeOnExecutor(((Mail189App)K9.app).getTwoThreadExecutor(), 
		    			new Bitmap[] { avatarBitmap });
	        }
	        else {
	        	Accounts.notifyAccountChanged(this);
	        	finish();
	        }
		}
		else if(view == cancelButton){
			// Cancel notifies listeners and closes without storing the typed name or a cropped
			// avatar.
			Accounts.notifyAccountChanged(this);
        	finish();
		}
	}
    
    @Override
    public void onBackPressed() {

        // While bottomView is visible the back press is ignored. Otherwise account listeners are
        // notified before the normal back handling.
        if (bottomView != null && bottomView.getVisibility() != View.VISIBLE) {
        	Accounts.notifyAccountChanged(this);
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // Only RESULT_OK results are handled, but super.onActivityResult runs for every result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // 相机
            case 1:
            	// The camera writes into tempImageFile, so that file's Uri is cropped to 140 by
            	// 140.
            	MailUtils.startCropImage(this, Uri.fromFile(tempImageFile), 140, 140);
                break;
            // 相册
            case 2:
            	// A gallery result without data is ignored.
            	if (data != null) {
                	MailUtils.startCropImage(this, data.getData(), 140, 140);
            	}
                break;
            // 裁剪结果
            case 3:
            	if (data != null) {
                	Bundle extra = data.getExtras();
                	if (extra != null) {
    	            	// Marks the avatar for upload on save, then scales the cropped bitmap with
    	            	// MailUtils.scaleAvatar. If scaling gives null, the view keeps its current
    	            	// image.
    	            	saveBitmap = true;
    	            	
    	            	avatarBitmap = (Bitmap) extra.get("data");
    	            	
    	            	// 缩放图片
    	            	avatarBitmap = MailUtils.scaleAvatar(avatarBitmap);
    	            	if (avatarBitmap != null) {
                    	    Bitmap bitmap = BitmapUtils.applyRadius(avatarBitmap, 10.0F);
                			avatarView.setBackgroundDrawable(new BitmapDrawable(bitmap));
    	            	}
                	}
            	}
                break;
            }
        }
        
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /** Results of the screen's two loads, the sender name and the avatar. */
    interface LoadingCallback {
        void onLoadStarted();

        void onNameLoaded(String name);

        void onAvatarLoaded(Bitmap avatar);
    }

    /**
     * Shows the loading dialog until the sender name is in; the avatar may come later. Each result
     * counts one pending task down.
     */
    static class PersonalLoadingCallback implements LoadingCallback {
        private final PersonalSettingsActivity activity;

        PersonalLoadingCallback(PersonalSettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLoadStarted() {
            // Checks both for an existing dialog and for isFinishing, so a second start call adds
            // no dialog.
            if (activity.progressDialog == null && !activity.isFinishing()) {
                activity.progressDialog = DialogUtils.showLoadingDialog(activity, "");
            }
        }

        @Override
        public void onNameLoaded(String name) {
            // The name result closes the loading dialog even if the avatar is still pending.
            activity.pendingTasks--;
            activity.nameEdit.setText(name);
            activity.nameEdit.setSelection(activity.nameEdit.getText().length());
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
        }

        @Override
        public void onAvatarLoaded(Bitmap avatar) {
            activity.pendingTasks--;
            // A bitmap already set from a crop or a restored state takes precedence over a late
            // download.
            if (activity.avatarBitmap == null) {
                activity.avatarView.setBackgroundDrawable(new BitmapDrawable(BitmapUtils.applyRadius(avatar, 10.0F)));
            }
        }
    }

    /** Reads the account's sender name off the UI thread. */
    static class SenderNameLoadTask extends AutoCancelTask<Void, Void, String> {
        private final PersonalSettingsActivity activity;
        private final LoadingCallback callback;

        SenderNameLoadTask(PersonalSettingsActivity activity, CancelRegistry registry, LoadingCallback callback) {
            super(registry);
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            callback.onLoadStarted();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread. An empty stored name falls back to the local part of the
            // email returned by CommonUtils.getLocalPart.
            String name = activity.mAccount.getName();
            return TextUtils.isEmpty(name) ? CommonUtils.getLocalPart(activity.mAccount.getEmail()) : name;
        }

        @Override
        protected void onPostExecute(String name) {
            // A result that arrives after finish() is dropped.
            if (!activity.isFinishing()) {
                callback.onNameLoaded(name);
            }
        }
    }

    /** Hands a downloaded avatar of the account to the loading callback on the UI thread. */
    static class AvatarLoadListener implements AvatarLoader2.AvatarListener {
        private final PersonalSettingsActivity activity;

        AvatarLoadListener(PersonalSettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAvatarLoaded(String account, final Bitmap avatar) {
            // Null bitmaps are dropped. Others go through runOnUi, so the callback changes the
            // views on the UI thread.
            if (avatar != null) {
                activity.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.avatarLoader != null) {
                            activity.avatarLoader.onAvatarLoaded(avatar);
                        }
                    }
                });
            }
        }

        @Override
        public void onAvatarFailed(String account, Throwable error) {
            // The default avatar set in onCreate stays.
        }

        @Override
        public void onFinished() {
            // Sent after release(); nothing is shown any more.
        }
    }

    /** Avatar tap: camera or gallery, answered in onActivityResult with request codes 1 and 2. */
    static class AvatarClickListener implements OnClickListener {
        private final PersonalSettingsActivity activity;

        AvatarClickListener(PersonalSettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Passes tempImageFile so that a camera picture lands in the file onActivityResult
            // later crops.
            AvatarImageUtils.showAvatarPicker(activity, activity.tempImageFile);
        }
    }

    /** Stores the new avatar (uploaded for a 189 account, kept locally otherwise), then closes. */
    static class AvatarSaveTask extends AutoCancelTask<Bitmap, Void, Boolean> {
        private final PersonalSettingsActivity activity;
        private LoadingDialog dialog;

        AvatarSaveTask(PersonalSettingsActivity activity, CancelRegistry registry) {
            super(registry);
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Each save shows its own dialog, separate from the activity's progressDialog.
            dialog = DialogUtils.showLoadingDialog(activity, "");
        }

        @Override
        protected Boolean doInBackground(Bitmap... avatars) {
            // Runs off the UI thread with the first bitmap passed to executeOnExecutor.
            return AvatarUploader.saveAvatar(activity.mAccount, avatars[0]);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // If the activity is already finishing, nothing is shown and the dialog is left as it
            // is.
            if (activity.isFinishing()) {
                return;
            }
            dialog.dismiss();
            if (saved) {
                // On success, evicts the cached avatar for the address that ensure189Address
                // returns; on failure, shows a toast. In both cases listeners are notified and the
                // screen closes.
                AvatarUtils.evictAvatar(CommonUtils.ensure189Address(activity, activity.mAccount.getEmail()));
            } else {
                CommonUtils.showShortToast(activity, activity.getString(R.string.avatar_set_failed));
            }
            Accounts.notifyAccountChanged(activity);
            activity.finish();
        }
    }
}
