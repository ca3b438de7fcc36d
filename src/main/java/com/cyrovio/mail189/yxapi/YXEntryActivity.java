/*
 * Receives Yixin SDK callbacks. The base activity obtains its API from getIYXAPI, which is built
 * from the shared app id string. Incoming requests are ignored. Each response is broadcast locally
 * as "err_code" with its error code, plus "client" = "yixin" on success. A toast is shown on
 * success, then the activity finishes.
 */
package com.cyrovio.mail189.yxapi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.ShareDialog;

import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.BaseYXEntryActivity;
import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.YXAPIFactory;

public class YXEntryActivity extends BaseYXEntryActivity{

	@Override
	protected IYXAPI getIYXAPI() {
		return YXAPIFactory.createYXAPI(this, getResources().getString(StringRes.shareAppId));
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		int resId = 0;
		// 0: success, -2: cancelled by user, -4: auth denied
		switch (resp.errCode) {
		// Only code 0 sets resId, so a toast appears only for a successful share.
		case 0:
			resId = StringRes.shareSuccess;
			break;
		case -2:
			break;
		case -4:
			break;
		}
		Intent intent = new Intent("err_code");
		intent.putExtra(ShareDialog.ERR_NUMBER, resp.errCode);
		if (resp.errCode == 0) {
			intent.putExtra("client", "yixin");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		if (resId == StringRes.shareSuccess) {
			CommonUtils.showShortToast(this, getResources().getString(resId));
		}
		
		finish();
	}

}
