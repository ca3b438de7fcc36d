/*
 * A broadcast receiver through which the Yixin SDK registers this app, taking the app id from the
 * appId field. It does nothing after Yixin starts.
 */
package com.cyrovio.mail189.yxapi;

import im.yixin.sdk.api.YXAPIBaseBroadcastReceiver;
import im.yixin.sdk.channel.YXMessageProtocol;

public class AppRegister extends YXAPIBaseBroadcastReceiver {
	
	String appId = "YOUR_YIXIN_APP_ID";
	
	@Override
	protected String getAppId() {
		return appId;
	}

	@Override
	protected void onAfterYixinStart(YXMessageProtocol protocol) {
		//注册后向易信报上第三方的状态, 可以不用实现
	}

}
