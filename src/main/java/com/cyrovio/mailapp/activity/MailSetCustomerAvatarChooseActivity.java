/*
 * Lets the user pick an avatar for one mail account, either from a grid of images stored on the
 * device or from a camera shot or gallery picture that is cropped first, and hands the resulting
 * bitmap to an AvatarUploader. onCreate builds the grid and asks the uploader to load avatars. The
 * uploader's listener shows the loading view while loading, then fills the grid from the avatar
 * directory. Crop results and grid taps both write the shared avatarBitmap field, then choose an
 * upload method by the account address. When an upload completes, the cached avatar is evicted and
 * the screen closes.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cn21.android.utils.AvatarImageUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.UriUtils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.avatar.AvatarUploader;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.io.File;
import java.util.ArrayList;

public class MailSetCustomerAvatarChooseActivity extends K9Activity {
	
	/**
	 * Resolved from the "account_uuid" extra in onCreate; its email address decides which upload
	 * method is used.
	 */
	Account account;
	
	NavigationActionBar actionBar;
	View loadingView;
	GridView avatarGrid;
	AvatarAdapter avatarAdapter;
	
	AvatarUploader uploader;
	
	/**
	 * Target file for camera captures, passed to the picker and read back for request code 1 on
	 * SDK levels below 29.
	 */
	File photoFile = null;
	
	AvatarUploadCallback uploadCallback;
	
	/**
	 * Holds the most recently decoded image, written by the crop result or a grid tap and read by
	 * both upload methods.
	 */
	Bitmap avatarBitmap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.mail_set_customer_avatar_choose);
		
		String accountUuid = getIntent().getStringExtra("account_uuid");
		account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
		
		actionBar = (NavigationActionBar)findViewById(IdRes.navigation_bar);
		actionBar.setTitle(getResources().getString(StringRes.set_avatar_title));
		actionBar.addItem(new TakePhotoAction(this, DrawableRes.avatar_take_photo_icon));
		
		actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		loadingView = findViewById(IdRes.avatar_loading_view);
		avatarGrid = (GridView)findViewById(IdRes.avatar_grid);
		avatarGrid.setNumColumns(3);
		avatarAdapter = new AvatarAdapter();
		avatarGrid.setAdapter(avatarAdapter);
		avatarGrid.setOnItemClickListener(new AvatarItemClickListener());
		
		photoFile = AvatarImageUtils.getAvatarFile();
		
		uploadCallback = new AvatarUploadCallback();
		// The uploader reports back through uploadCallback: onLoadStart and onLoadComplete while
		// loading, and onUploadComplete after an upload.
		uploader = new AvatarUploader(this, account, getLoader(), uploadCallback);
		uploader.loadAvatars();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the camera or gallery, so losing
		// write-storage permission shows a toast and closes the screen.
		if(!CommonUtils.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
			CommonUtils.showLongToast(this, getResources().getString(StringRes.storage_permission_required));
			finish();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {

    	// 1: camera capture, 2: gallery pick, 3: crop result
    	switch (requestCode) {
			// Camera result: the Uri handed to the crop step depends on the SDK level, e.g. level
			// 26 converts photoFile to a media store Uri, while level 29 or higher uses
			// captureUri. All branches crop to 140 by 140.
			case 1:
            	if (resultCode == Activity.RESULT_OK) {
					int sdkInt = Build.VERSION.SDK_INT;
					if (sdkInt >= 29) {
						AvatarImageUtils.cropImage(this, AvatarImageUtils.captureUri, 140, 140);
					}
					else if (sdkInt >= 24) {
            			Uri uri = AvatarImageUtils.toMediaStoreUri(this, photoFile);
            			AvatarImageUtils.cropImage(this, uri, 140, 140);
            		}
					else {
            			Uri uri = Uri.fromFile(photoFile);
            			AvatarImageUtils.cropImage(this, uri, 140, 140);
            		}
            	}
            	break;
			case 2:
            	if (resultCode == Activity.RESULT_OK && data != null) {
            		Uri originalUri = data.getData();
            		// If the picked Uri cannot be resolved to a file path, no crop is started and
            		// the screen stays as it was.
            		String path = UriUtils.getPath(this, originalUri);
                	if(path != null) {
						int sdkInt = Build.VERSION.SDK_INT;
						if (sdkInt >= 24) {
							Uri uri = AvatarImageUtils.toMediaStoreUri(this, new File(path));
            				AvatarImageUtils.cropImage(this, uri, 140, 140);
            			} else {
							Uri uri = Uri.fromFile(new File(path));
            				AvatarImageUtils.cropImage(this, uri, 140, 140);
            			}
					}
            	}
            	break;
            case 3:
            	if (resultCode == Activity.RESULT_OK && data != null) {
					File avatar = AvatarImageUtils.tempCropFile;
					if(avatar != null) {
						// The cropped file is decoded and padded to avatar size before upload;
						// grid images skip this step.
						avatarBitmap = AvatarImageUtils.padToAvatarSize(BitmapFactory.decodeFile(avatar.getPath()));
					}
					if(avatarBitmap != null) {
						if(account.getEmail().contains("@189.cn")) {
							uploadAvatar189();
						}
						else {
							uploadDefaultAvatar();
						}
					}
					else {
						CommonUtils.showShortToast(this, getResources().getString(StringRes.avatar_set_failed));
						finish();
					}
            	}
            	break;
            default:
            	break;
        }
    	
    }
	
	/**
	 * Action bar icon that records a "SetHead" event and opens the avatar picker; its camera,
	 * gallery and crop results return through onActivityResult.
	 */
	class TakePhotoAction extends NavigationActionBar.IconActionItem {

		public TakePhotoAction(Context context, int drawableId) {
			super(context, drawableId);
		}

		@Override
		public void onItemClick3() {
			AppStatistic.trackEvent(getApplicationContext(), "SetHead");
			AvatarImageUtils.showAvatarPicker(MailSetCustomerAvatarChooseActivity.this, photoFile);
		}
		
	}
	
	public class AvatarViewHolder {
		ImageView image;
	}
	
	public class AvatarAdapter extends BaseAdapter{
		
		private ArrayList<AvatarItem> items = new ArrayList<AvatarItem>();
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener looks items up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(LayoutIds.avatar_grid_item, parent, false);
			}
			AvatarViewHolder holder = (AvatarViewHolder)convertView.getTag();
			if(holder == null) {
				holder = new AvatarViewHolder();
				holder.image = (ImageView)convertView.findViewById(IdRes.avatar_item_image);
				convertView.setTag(holder);
			}
			AvatarItem item = items.get(position);
			holder.image.setImageDrawable(item.drawable);
			return convertView;
		}
		
		
	}
	
	public class AvatarItem {
		Drawable drawable;
		String path;
	}
	
	/**
	 * Reads every file in the avatar directory, keeps only those Drawable.createFromPath can
	 * decode, and appends them to the adapter's list. It is called from onLoadComplete.
	 */
	public void loadLocalAvatars() {
		File resDir = AppStorage.getAvatarDir();
		File[] resImages = resDir.listFiles();
		if(resImages != null && resImages.length > 0) {
			for(int i = 0; i < resImages.length; i++) {
				String path = resImages[i].getPath();
				Drawable drawable = Drawable.createFromPath(path);
				if(drawable != null) {
					AvatarItem item = new AvatarItem();
					item.drawable = drawable;
					item.path = path;
					avatarAdapter.items.add(item);
				}
			}
		}
		// The grid is shown and refreshed even when no file decoded, so an empty or missing
		// directory leaves an empty grid rather than the loading view.
		runIfActive(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(View.GONE);
				avatarGrid.setVisibility(View.VISIBLE);
				avatarAdapter.notifyDataSetChanged();
			}
		});
	}
	
	class AvatarUploadCallback implements AvatarUploader.UploadListener {

		@Override
		public void onLoadStart() {
			loadingView.setVisibility(View.VISIBLE);
			avatarGrid.setVisibility(View.GONE);
		}

		@Override
		public void onLoadComplete() {
			loadLocalAvatars();
		}
		
		@Override
		public void onUploadComplete(boolean success) {
			// Runs whether success is true or false: the cached avatar for the address is evicted
			// and the screen closes.
			AvatarUtils.evictAvatar(CommonUtils.ensure189Address(K9.app, account.getEmail()));
			finish();
		}
		
	}
	
	class AvatarItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(position >= 0) {
				AvatarItem item = avatarAdapter.items.get(position);
				// Grid images are decoded straight from their path, with no padding, before the
				// same address-based upload choice is made.
				avatarBitmap = BitmapFactory.decodeFile(item.path);
			}
			if(account.getEmail().contains("@189.cn")) {
				uploadAvatar189();
			}
			else {
				uploadDefaultAvatar();
			}
		}
		
	}
	
	private void uploadDefaultAvatar() {
		uploader.uploadAvatar(avatarBitmap);
	}
	
	private void uploadAvatar189() {
		uploader.uploadAvatarTo189(avatarBitmap);
	}
	
}
