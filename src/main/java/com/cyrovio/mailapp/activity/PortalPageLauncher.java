/*
 * Builds a portal page address from resource strings, device info, the app version and the mail
 * address, then opens it in WebPageActivity. The constructor gathers every value, toString joins
 * them into the query string, and openPage passes that string on along with extraInfo.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.StringRes;

public class PortalPageLauncher {

    Context context;
    String productId;
    String deviceInfo;
    String appVersion;
    String baseUrl;
    String email;

    String extraInfo;

    /**
     * An int is appended in decimal, so this is sent as style=7.
     */
    int style = 0x7;

    int clientType = 1;

    public PortalPageLauncher(Context context, String mail,String extraInfo){
        this.extraInfo = extraInfo;
        this.context = context;
        this.baseUrl = this.context.getResources().getString(StringRes.portal_url);
        this.productId = this.context.getResources().getString(StringRes.portal_product_id);
        this.deviceInfo = CommonUtils.getDeviceInfo();
        this.appVersion = CommonUtils.getVersionName(this.context);
        this.email = mail;
    }

    public void openPage(){

        // The address is rebuilt by toString on each call.
        WebPageActivity.startWithTitle(context,this.toString(),true,extraInfo);

    }

    @Override
    public String toString() {
        // Example: base u, product p and email a@b give
        // u?pID=p&EInfo=…&clientType=1&email=a@b&PVersion=…&style=7. Each value is appended as it
        // is, with no encoding.
        StringBuffer sb = new StringBuffer();
        sb.append(baseUrl);
        sb.append("?");
        sb.append("pID=");
        sb.append(productId);
        sb.append("&EInfo=");
        sb.append(deviceInfo);
        sb.append("&clientType=");
        sb.append(clientType);
        sb.append("&email=");
        sb.append(this.email);
        sb.append("&PVersion=");
        sb.append(appVersion);
        sb.append("&style=");
        sb.append(style);
        return sb.toString();
    }


}
