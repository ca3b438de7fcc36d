/*
 * Shows a bottom action sheet of four items for a mail attachment and shares the attachment, or a
 * link to it, to WeChat or Yixin. show() fills the fields before the dialog is displayed, and
 * onCreate builds the grid from parallel icon and label lists. A click is matched by its label and
 * goes to shareToWechat or shareToYixin. These create and register the platform API once, check
 * that the app is available, then call shareToPlatform. For target 3, sendImg sends the file
 * itself; other targets send a web page. Cancelling the sheet sends a broadcast.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.cloudapm.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.MailUtils;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.fragment.WebPageActivityFragment;
import com.fsck.k9.K9;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXImageMessageData;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class AttachmentShareDialog extends Dialog {

	/**
	 * The click listener passes this as the url argument. shareToPlatform builds the file path
	 * from mTitle instead.
	 */
	String attachmentPath;
	String mTitle;
	String mDescription;
	
	/**
	 * The value stored in WebPageActivityFragment.shareScene: "public" after a timeline share,
	 * "friend" after a chat share.
	 */
	public static String sceneFriend = "friend";
	public static String scenePublic = "public";
	public static String platformWechat = "wechat";
	public static String platformYixin = "yixin";
	/**
	 * Extra key of the "err_code" broadcast sent on cancel.
	 */
	public static String errNumberKey = "errNumber";

	private int shareFlag;
	
	/**
	 * Created lazily on the first share to that platform, then reused by this dialog.
	 */
	IWXAPI wxApi;
	IYXAPI yixinApi;
	
	Context mContext;
	
	/**
	 * In shareToPlatform, 3 sends the attachment file through sendImg; any other value sends a web
	 * page.
	 */
	private int shareTarget;
	
	private String mShareScene;

	/**
	 * On first use, creates the API with the app id string from resources and registers it. If
	 * WeChat is not available, nothing is sent.
	 */
	static void shareToWechat(AttachmentShareDialog dialog, String title, String description, String url, boolean isFriendsLine) {
		if (dialog.wxApi == null) {
			dialog.wxApi = WXAPIFactory.createWXAPI(dialog.mContext, dialog.mContext.getResources().getString(2131232503));
			dialog.wxApi.registerApp(dialog.mContext.getResources().getString(2131232503));
		}
		if (MailUtils.isWechatAvailable(dialog.mContext, dialog.wxApi)) {
			// Platform code 1 selects the WeChat branch of shareToPlatform.
			dialog.shareToPlatform(title, 1, description, url, isFriendsLine);
		}
	}

	static void shareToYixin(AttachmentShareDialog dialog, String title, String description, String url, boolean isFriendsLine) {
		if (dialog.yixinApi == null) {
			dialog.yixinApi = YXAPIFactory.createYXAPI(dialog.mContext, dialog.mContext.getResources().getString(2131232504));
			dialog.yixinApi.registerApp();
		}
		if (MailUtils.isYixinAvailable(dialog.mContext)) {
			// Platform code 2 selects the Yixin branch.
			dialog.shareToPlatform(title, 2, description, url, isFriendsLine);
		}
	}

	public static void show(Context context, String attachmentPath, String attachmentDescriptor, String attachmentName, String shareScene, int target,int shareFlag) {
		AttachmentShareDialog d = new AttachmentShareDialog(context);
		d.attachmentPath = attachmentPath;
		d.shareTarget = target;
		d.mShareScene = shareScene;
		d.mDescription = attachmentDescriptor;
		d.mTitle = attachmentName;
		d.shareFlag = shareFlag;
		// The fields are set before show() because show() triggers onCreate, which hands them to
		// the adapter.
		d.show();
	}
	
	public AttachmentShareDialog(Context context) {
		super(context, R.style.ActionSheetShareMenu);
		this.mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		
		GridView gridView = (GridView) findViewById(R.id.gv_share_items);
		// The three lists are filled in the same order, so index i gives one item's pressed icon,
		// icon and label. The click listener later identifies items by these labels.
		ArrayList<Integer> drawableList = new ArrayList<Integer>();
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<Integer> drawableFocusedList = new ArrayList<Integer>();

		drawableFocusedList.add(R.drawable.take_photo_off);
		drawableFocusedList.add(R.drawable.local_generator_off);
		drawableFocusedList.add(R.drawable.share_wechat_friend_pressed);
		drawableFocusedList.add(R.drawable.share_yixin_friend_pressed);
		drawableList.add(R.drawable.take_photo);
		drawableList.add(R.drawable.local_generator);
		drawableList.add(R.drawable.share_wechat_friend);
		drawableList.add(R.drawable.share_yixin_friend);

		nameList.add(mContext.getResources().getString(R.string.mail_attachment_photograph));
		nameList.add(mContext.getResources().getString(R.string.mail_attachment_work_certificate));
		nameList.add(mContext.getResources().getString(R.string.profile_share_wechat_friend));
		nameList.add(mContext.getResources().getString(R.string.profile_share_yixin_friend));
		
		gridView.setAdapter(new ShareGridAdapter(mContext, attachmentPath, drawableList, nameList, drawableFocusedList, mShareScene, shareTarget, shareFlag));
		// The listener gets the dialog itself so it can read the title, description and path at
		// click time.
		gridView.setOnItemClickListener(new ShareItemClickListener(this));
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = this.mContext.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Full screen width, content height and bottom gravity make the sheet sit along the lower
		// edge of the screen.
		params.width = dm.widthPixels;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(params);
		
		// Runs on the back key or a touch outside, both enabled above. A dismiss() after an item
		// click does not trigger it.
		setOnCancelListener(new ShareCancelListener(this));
	}
	
	final void shareToPlatform(String title, int platform, String description, String url, boolean isFriendsLine){
		String extInfo = null;
		String content = mContext.getResources().getString(R.string.share_score_text);
		// Example: title "a.jpg" gives the default attachment folder plus "/a.jpg". The url
		// argument plays no part in the file path.
		String fileDir = K9.getAttachmentDefaultPath() + "/";
		String path = fileDir + title;
		switch(platform){
			case 1: //wechat
			{
				// target 3 shares the attachment file itself
				if(shareTarget == 3){
					sendImg(wxApi, mContext, title, path, content, isFriendsLine);
				}else{
					// extInfo is null on every call from this method.
					MailUtils.sendWechatWebPage(wxApi, mContext, title, description, url, extInfo, isFriendsLine);
				}
				// Set whether or not sendImg actually sent anything; for example, a non-image file
				// to Yixin sends nothing.
				WebPageActivityFragment.shareScene = isFriendsLine ? scenePublic : sceneFriend;
				break;
			}
			case 2: //yixin
			{
				if(shareTarget == 3){
					sendImg(yixinApi, mContext, title, path, content, isFriendsLine);
				}else{
					MailUtils.sendYixinWebPage(yixinApi, mContext, title, description, url, extInfo, isFriendsLine);
				}
				WebPageActivityFragment.shareScene = isFriendsLine ? scenePublic : sceneFriend;
				break;
			}
		}
	}
	
	/**
	 * Dispatches on the API type. Yixin gets only image files. WeChat gets images to either scene,
	 * and other files only to a chat session. In every other case nothing is sent. For images, the
	 * description falls back to defaultText when attachmentName is empty.
	 */
	private void sendImg(Object api, Context context, String attachmentName, String imgUrl, String defaultText, boolean isFriendsLine) {
		if(api instanceof IYXAPI){
			IYXAPI yxapi = (IYXAPI) api;
			boolean bSendMail = false;
			if(AppUtils.isImageFile(imgUrl)){
				YXImageMessageData imgData = new YXImageMessageData();
				imgData.imagePath = imgUrl;
				YXMessage message = new YXMessage();
				message.messageData = imgData;
				message.title = context.getResources().getString(R.string.attachment_share_title);
				if(!TextUtils.isEmpty(attachmentName)){
					message.description = attachmentName;
				}else{
					message.description = defaultText;
				}
				bSendMail = true;
				
				try {
					// Builds an 80 x 80 thumbnail. If decoding throws, the exception is printed
					// and the message is still sent without thumbData.
					Bitmap bmp = CommonUtils.decodeForThumb(imgUrl, 80);
					
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);
					bmp.recycle();
					message.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true);
				} catch (Exception err) {
					err.printStackTrace();
				}
				
				SendMessageToYX.Req req = new SendMessageToYX.Req();
				req.transaction = AppUtils.buildTransaction("img");
				req.message = message;
				// 1 shares to the timeline, 0 to a chat session
				req.scene = isFriendsLine ? 1 : 0;
				// bSendMail is set to true earlier in this image branch, so the request is sent.
				if(bSendMail)
					yxapi.sendRequest(req);
			}
		}else if(api instanceof IWXAPI){
			IWXAPI wxapi = (IWXAPI) api;
			boolean bSendMail = false;
			if(AppUtils.isImageFile(imgUrl)){
				WXImageObject imgData = new WXImageObject();
				imgData.setImagePath(imgUrl);
				WXMediaMessage message = new WXMediaMessage();
				message.mediaObject = imgData;
				bSendMail = true;
				
				try {
					Bitmap bmp = CommonUtils.decodeForThumb(imgUrl, 80);
					
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);
					bmp.recycle();
					message.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true);
				} catch (Exception err) {
					err.printStackTrace();
				}
				
				if(!TextUtils.isEmpty(attachmentName)){
					message.title = attachmentName;
					message.description = attachmentName;
				}else{
					message.title = defaultText;
					message.description = defaultText;
				}
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = AppUtils.buildTransaction("img");
				req.message = message;
				req.scene = isFriendsLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				if(bSendMail)
					wxapi.sendReq(req);
			}else if(!isFriendsLine){
				WXFileObject fileObj = new WXFileObject(imgUrl);
				WXMediaMessage message = new WXMediaMessage();
				message.mediaObject = fileObj;
				bSendMail = true;
				// The thumbnail comes from the icon resource for the file's type, not from the
				// file's content.
				Bitmap bmp = BitmapFactoryInstrumentation.decodeResource((context).getResources(), AppUtils.getFileIconResId(imgUrl));
				
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);
				bmp.recycle();
				message.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true);
				
				// Unlike the image branch, the title is used as given with no fallback, and the
				// description is always defaultText.
				message.title = attachmentName;
				message.description = defaultText;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = AppUtils.buildTransaction("fileObj");
				req.message = message;
				req.scene = isFriendsLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				if(bSendMail)
					wxapi.sendReq(req);
			}
		}
	}

	/**
	 * Grid cells of the sheet: icon and label of each item, in list order. Only the context, icons
	 * and labels are kept.
	 */
	static class ShareGridAdapter extends BaseAdapter {

		private Context context;
		private List<Integer> icons;
		private List<String> labels;

		ShareGridAdapter(Context context, String attachmentPath, List<Integer> icons, List<String> labels,
				List<Integer> focusedIcons, String shareScene, int target, int shareFlag) {
			this.context = context;
			this.icons = icons;
			this.labels = labels;
		}

		@Override
		public int getCount() {
			// The count follows the labels, so icons needs at least as many entries as labels.
			return labels.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the label. ShareItemClickListener reads it through getItemAtPosition to
			// choose the platform.
			return labels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a cell the grid hands back, and inflates a new one only when none is given.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.share_grid_item, null);
			}
			((ImageView) convertView.findViewById(R.id.share_item_icon)).setImageResource(icons.get(position));
			((TextView) convertView.findViewById(R.id.share_item_label)).setText(labels.get(position));
			return convertView;
		}
	}

	/**
	 * Items are matched by label: the WeChat and Yixin friend items share to a chat; any other
	 * item only closes the sheet.
	 */
	static class ShareItemClickListener implements AdapterView.OnItemClickListener {

		private AttachmentShareDialog dialog;

		ShareItemClickListener(AttachmentShareDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// This cast holds because getItem returns the String label.
			String label = (String) parent.getItemAtPosition(position);
			if (label.equals(dialog.mContext.getResources().getString(R.string.profile_share_wechat_friend))) {
				shareToWechat(dialog, dialog.mTitle, dialog.mDescription, dialog.attachmentPath, false);
			} else if (label.equals(dialog.mContext.getResources().getString(R.string.profile_share_yixin_friend))) {
				shareToYixin(dialog, dialog.mTitle, dialog.mDescription, dialog.attachmentPath, false);
			}
			// Uses dismiss(), not cancel(), so no "err_code" broadcast follows a click.
			dialog.dismiss();
		}
	}

	/** Cancelling the sheet broadcasts "err_code" with -2, as the other share sheets do. */
	static class ShareCancelListener implements DialogInterface.OnCancelListener {

		private AttachmentShareDialog dialog;

		ShareCancelListener(AttachmentShareDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onCancel(DialogInterface d) {
			Intent intent = new Intent("err_code");
			intent.putExtra(errNumberKey, -2);
			dialog.mContext.sendBroadcast(intent);
		}
	}
	
}
