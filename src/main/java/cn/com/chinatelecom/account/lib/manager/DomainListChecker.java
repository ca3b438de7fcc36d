package cn.com.chinatelecom.account.lib.manager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.config.UrlConfig;
import cn.com.chinatelecom.account.lib.model.DomailListModel;

/** Which pages may use the one-step sign-in: those of the account server. */
public class DomainListChecker {

    public static DomailListModel getDomainList(Context context) {
        DomailListModel model = new DomailListModel();
        model.domains.add(Uri.parse(UrlConfig.getLoginBaseUrl()).getHost());
        return model;
    }

    /** url's host is one of the domains or below one; httpsOnly: it must also be https. */
    public static boolean isLegalDomain(String url, DomailListModel model, boolean httpsOnly) {
        if (TextUtils.isEmpty(url) || model == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || (httpsOnly && !"https".equalsIgnoreCase(uri.getScheme()))) {
            return false;
        }
        for (String d : model.domains) {
            if (host.equalsIgnoreCase(d) || host.toLowerCase().endsWith("." + d.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
