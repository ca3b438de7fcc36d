/*
 * A full-width dialog anchored to the bottom of the screen shows a grid of sharing channels (QQ,
 * WeChat, Yixin, Yixin timeline) and passes the chosen content to that platform's helper.
 * showShareDialog (and its aliases show and share) sets image path, type, title, description, url
 * and scene before show(). onCreate builds the grid from those fields, so they must be set before
 * the dialog is first shown. fillShareOptions turns type, scene and title into a four-bit channel
 * mask. The click handler matches the tapped label back to a channel, creates that platform's API
 * object on first use, and checks the app is installed before doShare.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mail189.share.QqShareHelper;
import com.cyrovio.mail189.wxapi.WXShareHelper;
import com.cyrovio.mail189.yxapi.YXShareHelper;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.fragment.WebPageActivityFragment;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.K9;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.YXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {
	
	private String imagePath;
	private String title;
	private String description;
	private String url;
	private int shareType;
	private int scene;
	
	/**
	 * Static, so one QQ instance is created by the first QQ share and reused by later dialogs.
	 */
	public static Tencent tencent;
	private IWXAPI wxApi;
	private IYXAPI yixinApi;
	private Activity activity;
	
	/**
	 * Compared against the title in fillShareOptions, and written to
	 * WebPageActivityFragment.shareScene after each share.
	 */
	public static String TYPE_FRIEND = "friend";//"好友圈";
	public static String TYPE_PUBLIC = "public";//"公开";
	
	public static String SHARE_QQ = "qq";
	public static String SHARE_WECHAT = "wechat";
	public static String SHARE_YIXIN = "yixin";
	
	/**
	 * Extra key for the code sent in the "err_code" broadcast on cancel.
	 */
	public static String ERR_NUMBER = "errNumber";
	public ShareDialog(Activity activity) {
		super(activity, MiscRes.share_dialog_theme);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.share_dialog);
		setCanceledOnTouchOutside(true);
        setCancelable(true);
        buildShareGrid();
        // Width is set to the screen width, height wraps the content and gravity is bottom, so the
        // dialog sits as a sheet along the bottom edge. The parameters are applied after
        // setContentView.
        DisplayMetrics dm = new DisplayMetrics();
        dm = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = dm.widthPixels;//设置窗口宽度   
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;  
        getWindow().setAttributes(params);//设置属性    
        
        // Runs on back or on a touch outside, and broadcasts -2. Dismissing after an item click
        // does not call a cancel listener, so no broadcast is sent then.
        this.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				Intent sendIntent = new Intent("err_code");
				sendIntent.putExtra(ERR_NUMBER, -2);
				activity.sendBroadcast(sendIntent);
			}
        	
        });
        
	}

    public void setUrl(String url) {
    	this.url = url;
    }
	
	/**
	 * Because title is a String, setTitle here resolves to this class's overload, which only
	 * stores the field and does not set a window title.
	 */
	public static void showShareDialog(Activity activity,String imagePath,String description,String url,String title, int shareType, int scene) {
		ShareDialog dialog = new ShareDialog(activity);
		dialog.setImagePath(imagePath);
		dialog.setShareType(shareType);
		dialog.setTitle(title);
		dialog.setDescription(description);
		dialog.setUrl(url);
		dialog.setScene(scene);
		dialog.show();
	}

	/** Same as showShareDialog. */
	public static void show(Activity activity,String imagePath,String description,String url,String title, int shareType, int scene) {
		showShareDialog(activity, imagePath, description, url, title, shareType, scene);
	}

	/** Same as showShareDialog. */
	public static void share(Activity activity,String imagePath,String description,String url,String title, int shareType, int scene) {
		showShareDialog(activity, imagePath, description, url, title, shareType, scene);
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Overload of Dialog.setTitle(CharSequence) for String arguments. The value is used as share
	 * text and, in fillShareOptions, as the scene selector.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	/**
	 * Creates and registers the WeChat API with the app id resource on first use. If the install
	 * check fails, it returns without sharing.
	 */
	private void shareToWechat(String url,String title,String description,boolean isShareToTimeline) {
		if(wxApi == null){
			wxApi = WXAPIFactory.createWXAPI(activity, activity.getResources().getString(StringRes.wechat_app_id));
			wxApi.registerApp(activity.getResources().getString(StringRes.wechat_app_id));
        }
        if(!(WXShareHelper.checkWXInstalled(activity, wxApi))) {
        	return;
        }
		doShare(url, 1, title, description, isShareToTimeline);
	}
	
	private void shareToQq(String url,String title,String description,boolean isShareToTimeline) {
		if(tencent == null){
			tencent = Tencent.createInstance(activity.getResources().getString(StringRes.qq_app_id), activity);
		}
		if(!(QqShareHelper.ensureQqInstalled(activity, tencent))){
			return;
		}
		doShare(url, 5, title, description, isShareToTimeline);
	}
	
	private void shareToYixin(String url,String title,String description,boolean isShareToTimeline) {
		if(yixinApi == null){//初始化yixinApi
        	yixinApi = YXAPIFactory.createYXAPI(activity, activity.getResources().getString(StringRes.yixin_app_id));
			yixinApi.registerApp();
		}
        if(!(YXShareHelper.checkYXInstalled(activity, yixinApi))) {
        	return;
        }
		doShare(url, 2, title, description, isShareToTimeline);
	}
	
	/**
	 * platformIndex 1 is WeChat, 2 is Yixin and 5 is QQ, and any other value does nothing. With
	 * shareType 3 the file at storage path + "/" + imagePath is sent as an image. Otherwise
	 * imagePath is passed as the page link. The grid click fills this argument with the dialog's
	 * imagePath field.
	 */
	private void doShare(String imagePath,int platformIndex,String title,String description,boolean isShareToTimeline) {
		String title2 = activity.getResources().getString(StringRes.share_image_title);
		String fullImagePath = K9.getStoragePath()+"/"+imagePath;
		switch(platformIndex) {
		case 1:
			if(shareType == 3) {
				String imageName;
				// The WeChat image name is everything after the first '/'. For example,
				// "tmp/qr/a.png" gives "qr/a.png". A path ending in its only '/', such as "abc/",
				// is kept whole.
				if(imagePath.contains("/")) {
					int firstIndex= imagePath.indexOf("/")+1;
					if(firstIndex < imagePath.length()){
						imageName = imagePath.substring(firstIndex);
					}else{
						imageName = imagePath;
					}
				}else{
					imageName = imagePath;
				}
	    		WXShareHelper.shareImage(wxApi, activity, fullImagePath, imageName, title2, isShareToTimeline);
			} else {
				WXShareHelper.shareWebpage(wxApi, activity, imagePath, title, description, null, isShareToTimeline);
			}
			// Timeline shares are recorded as public and the others as friend.
			WebPageActivityFragment.shareScene = isShareToTimeline?TYPE_PUBLIC:TYPE_FRIEND;
			break;
		case 2:
			if(shareType == 3) {
	    		YXShareHelper.shareImage(yixinApi, activity, fullImagePath, imagePath, title2, isShareToTimeline);
			} else {
				YXShareHelper.shareWebpage(yixinApi, activity, imagePath, title, description, null, isShareToTimeline);
			}
			WebPageActivityFragment.shareScene = isShareToTimeline?TYPE_PUBLIC:TYPE_FRIEND;
			break;
		case 5:
			if(shareType == 3) {
				QqShareHelper.shareImage(tencent, activity, fullImagePath, imagePath, title2, isShareToTimeline);
			} else {
				QqShareHelper.shareWebPage(tencent, activity, imagePath, title, description, null, isShareToTimeline);
			}
			WebPageActivityFragment.shareScene = isShareToTimeline?TYPE_PUBLIC:TYPE_FRIEND;
			break;
		}
	}
	
	private void buildShareGrid() {
		// Reads the fields as they are when onCreate runs. funIdList stays empty, and the adapter
		// keeps only the icon and label lists.
		GridView pluginsGrid = (GridView) findViewById(IdRes.share_grid);
		List<Integer> iconList = new ArrayList<Integer>();
		final List<String> labelList = new ArrayList<String>();
		List<Integer> funIdList = new ArrayList<Integer>();
		
			fillShareOptions(this.imagePath, iconList, labelList, this.title, this.shareType, scene);
		
		ShareAdapter pluginsAdapter = new ShareAdapter(activity,this.imagePath, iconList, labelList, funIdList,this.title,this.shareType, scene);
		pluginsGrid.setAdapter(pluginsAdapter);
		pluginsGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int arg2, long arg3) {
						// The position indexes labelList, which was filled in step with the icons.
						// Only the labels decide the channel, by comparing resource strings.
						// Analytics are logged for image paths containing "qr_image_tmp_", except
						// for the Yixin timeline. The dialog is dismissed after any tap, even if
						// nothing matched or the app is missing.
						String label = labelList.get(arg2);
						if(label.equals(activity.getResources().getString(StringRes.share_qq))) {
							if(imagePath != null && imagePath.contains("qr_image_tmp_")) AppStatistic.trackEvent(activity, "LongPressShareQQ");
							shareToQq(imagePath, description, url,false);
						} else if (label.equals(activity.getResources().getString(StringRes.share_wechat))) {
							if(imagePath != null && imagePath.contains("qr_image_tmp_")) AppStatistic.trackEvent(activity, "LongPressShareWeChat");
							shareToWechat(imagePath, description, url,false);
						} else if (label.equals(activity.getResources().getString(StringRes.share_yixin_timeline))) {
							shareToYixin(imagePath, description, url,true);
						} else if (label.equals(activity.getResources().getString(StringRes.share_yixin))) {
							if(imagePath != null && imagePath.contains("qr_image_tmp_")) AppStatistic.trackEvent(activity, "LongPressShareEasy");
							shareToYixin(imagePath, description, url,false);
						}
						dismiss();
					}

				});
	}
	
	public void setImagePath(String path){
		this.imagePath = path; 
	}
	
	public void setScene(int scene) {
		this.scene = scene;
	}
	
	/**
	 * Bit 3 is QQ, 2 is WeChat, 1 is Yixin timeline and 0 is Yixin, and they are added in that
	 * order, which sets the grid order. Type 3 gives 15 (all four) for a shareable image and 4
	 * (WeChat) otherwise. Scene 3 gives 4, scene 6 gives 8 (QQ) and scene 4 gives 3 (both Yixin).
	 * Other scenes use toScene, the dialog title: blank gives 15, TYPE_FRIEND gives 13,
	 * TYPE_PUBLIC gives 2, and anything else gives 0, an empty grid. A null title throws at trim()
	 * in this branch.
	 */
	private void fillShareOptions(String imagePath, List<Integer> iconList, List<String> labelList, String toScene, int shareType, int scene) {
		// 每一位对应一个分享渠道
		int channelFilter;
		if (shareType == 3) {
			if(CommonUtils.isShareableImage(imagePath)) {
				channelFilter = 15;
			} else {
				channelFilter = 4;
			}
		} else {
			if(scene == 3){
				channelFilter = 4;
			}else if(scene == 6){
				channelFilter = 8;
			}else if (scene == 4) {
				channelFilter = 3;
			} else {
				if (toScene.trim().toString().equals("")) {
					channelFilter = 15;
				} else if (toScene.equals(TYPE_FRIEND)) {
					channelFilter = 13;
				} else if (toScene.equals(TYPE_PUBLIC)) {
					channelFilter = 2;
				} else {
					channelFilter = 0;
				}
			}
		}
        if (isShareFlagSet(channelFilter, 3)) {
        	iconList.add(DrawableRes.ic_share_qq);
        	labelList.add(activity.getResources().getString(StringRes.share_qq));
        }
        if (isShareFlagSet(channelFilter, 2)) {
        	iconList.add(DrawableRes.ic_share_wechat);
        	labelList.add(activity.getResources().getString(StringRes.share_wechat));
        }
        if (isShareFlagSet(channelFilter, 1)) {
        	iconList.add(DrawableRes.ic_share_yixin_timeline);
        	labelList.add(activity.getResources().getString(StringRes.share_yixin_timeline));
        }
        if (isShareFlagSet(channelFilter, 0)) {
        	iconList.add(DrawableRes.ic_share_yixin);
        	labelList.add(activity.getResources().getString(StringRes.share_yixin));
        }
	}
	
	/**
	 * Tests one bit. For example, with value 13, 13>>>2 is 3 and 3&1 is 1, so the bit is set.
	 * 13>>>1 is 6 and 6&1 is 0, so that bit is clear.
	 */
	private boolean isShareFlagSet(int value, int offset) {
		if(((value >>> offset)&1) == 1) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * getCount uses labels and getView indexes icons by the same position, so both lists must be
	 * the same length. The constructor keeps only the context, icons and labels and ignores its
	 * other arguments.
	 */
	static class ShareAdapter extends BaseAdapter {

		// 定义Context
		private Context context;
		// 定义整型数组 即图片源
		private List<Integer> mThumbIds;

		private List<String> labels;

		public ShareAdapter(Context appContext, String imagePath,List<Integer> mThumbIds, List<String> labels,
				List<Integer> plgImgIds, String toScene, int shareType, int scene) {
			this.mThumbIds = mThumbIds;
			this.labels = labels;
			this.context = appContext;
		}

		@Override
		public int getCount() {
			return labels.size();
		}

		@Override
		public Object getItem(int position) {
			return labels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, and the click handler relies on position instead.
			return 0;
		}

		// 创建View方法
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The context must be an Activity for the cast. A recycled row is reused, and only its
			// icon and label are reset.
			if (convertView == null) {
				convertView = ((Activity) context).getLayoutInflater()
						.inflate(LayoutIds.share_grid_item, null);
			}
			
			ImageView imgView = (ImageView) convertView
					.findViewById(IdRes.share_item_icon);
			TextView txtView = (TextView) convertView
					.findViewById(IdRes.share_item_label);
			
			String lable = (String) getItem(position);
			txtView.setText(lable);
			
			imgView.setImageResource(mThumbIds.get(position));
			
			return convertView;
		}

	}
	
}
