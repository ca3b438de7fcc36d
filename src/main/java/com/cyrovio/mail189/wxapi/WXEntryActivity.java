/*
 * Receives callbacks from the WeChat SDK after a share or other request. onCreate builds an IWXAPI
 * from the app id string resource and passes the launching intent to it, with this activity as the
 * handler, so the SDK calls back onReq or onResp. Each response except invoice-authorization ones
 * is re-sent in-process as an "err_code" local broadcast carrying the SDK error code. A success
 * toast follows, and the activity always finishes.
 */
package com.cyrovio.mail189.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.ShareDialog;
import com.cyrovio.mailapp.StringRes;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXInvoiceAuthInsert;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends K9Activity implements IWXAPIEventHandler{

	private IWXAPI initTimeFormat() {
		return WXAPIFactory.createWXAPI(this, getResources().getString(StringRes.shareAppId));
	}
	
	private void handleWXIntent() {
		// A fresh API object is created on every call; handleIntent decodes the intent and
		// dispatches to onReq or onResp.
		IWXAPI api = initTimeFormat();
		if (api != null)
			api.handleIntent(getIntent(), this);
		else
			Log.e("WXEntryActivity", "please don't return null by calling getIWXAPI()");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleWXIntent();
	}


	@Override
	public void onReq(BaseReq req) {
		// 4: message shown from WeChat
		if (req.getType() == 4) {
			// Other request types leave the activity open.
			finish();
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		int resId = 0;
		// Only ERR_OK sets resId; cancel and auth-denied leave it at 0, so no toast is shown for
		// them.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			resId = StringRes.shareSuccess;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			break;
		}
		// Invoice-authorization responses skip both the broadcast and the toast but still reach
		// finish below.
		if (!(resp instanceof WXInvoiceAuthInsert.Resp)) {
			Intent intent = new Intent("err_code");
			intent.putExtra(ShareDialog.ERR_NUMBER, resp.errCode);
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				// The "client" extra is added only on success, letting receivers tell which app
				// the share went through.
				intent.putExtra("client", "wechat");
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			
			if (resId == StringRes.shareSuccess) {
				CommonUtils.showShortToast(this, getResources().getString(resId));
			}
		} 
		// Runs for every response, so the activity never outlives one callback.
		finish();
	}

}
