/*
 * Receives the result the WeChat SDK delivers after a payment and reports it to the JavaScript
 * bridge. onCreate builds an IWXAPI with the app id from resources and hands it the launching
 * intent, and the SDK then calls back onResp. onResp packs the error code and details with the pay
 * type and order id kept in SocialAPI, passes them to JSSDKManager as the "startPay" result
 * through SocialAPI's handler, and closes the activity.
 */
package com.cyrovio.mailapp.activity.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.jssdkapi.JSSDKManager;
import com.cyrovio.mailapp.jssdkapi.SocialAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler  {

	private String tag = WXPayEntryActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, this.getResources().getString(StringRes.wx_app_id));
		api.handleIntent(getIntent(), this);
		
		Log.d(tag, "onCreate() -> open WXPayEntryActivity");
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(tag, "onResp() -> errCode="+resp.errCode+"--errStr="+resp.errStr+"--baseResp.getType()="+resp.getType());
		JSSDKManager.doSuccess("Social", "startPay", 
				SocialAPI.getPayResult(SocialAPI.payType, resp.errCode+"", 
						"baseResp.getType()="+resp.getType()+"--baseResp.errStr="+resp.errStr, SocialAPI.orderId), SocialAPI.mHandler);
		// Finishing right after reporting means the activity never stays open; it sets no content
		// view of its own.
		this.finish();
	}
}
