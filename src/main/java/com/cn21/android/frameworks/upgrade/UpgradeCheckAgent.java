package com.cn21.android.frameworks.upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.android.agent.HttpClientProxyAgent;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import app.http.request.RequestBuilder;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the upgrade server whether a newer package exists for this client. The request carries the
 * installed version, the device model, the channel, the signed-in accounts and the call type
 * (AppUpgradeFramework.CHECK_*); the answer is JSON with result 1000 on success and, when a package
 * is offered, its url, md5, size, versionName, the waiting period in hours, the texts and the
 * "optional" (0 forced, 1 not forced) and "version_type" (0 official, 1 beta) flags.
 */
public class UpgradeCheckAgent extends HttpClientProxyAgent {
	static final String CHECK_URL = "https://api.example/upgrade/checkVersion.do";

	public CheckResult checkNewVersion(String forAutoDL) throws IOException {
		Context context = K9.app;
		RequestBuilder request = setupRequestParam(1, CHECK_URL);
		addFormParam(request, AppUpgradeFramework.CHECK_VERSION, CommonUtils.getVersionName(context));
		addFormParam(request, AppUpgradeFramework.CHECK_MODEL, CommonUtils.getDeviceModel(context));
		addFormParam(request, AppUpgradeFramework.CHECK_CHANNEL, Integer.toString(CommonUtils.getApmChannelId()));
		addFormParam(request, AppUpgradeFramework.CHECK_ACCOUNT, accountList(context));
		addFormParam(request, AppUpgradeFramework.CHECK_FOR_AUTO, forAutoDL);

		CheckResult cr = new CheckResult();
		HttpResponse response = send(request);
		int status = getStatusCode(response);
		if (status < 200 || status > 206) {
			releaseRequest(response);
			cr.mErrCode = status;
			return cr;
		}
		String body = parseObjectFromInputStream(response);
		if (body == null) {
			throw new IOException("no answer to the upgrade check");
		}
		try {
			JSONObject o = new JSONObject(body);
			cr.mErrCode = o.getInt("result");
			cr.mForceUpdate = o.optInt(AppUpgradeFramework.PARAM_FORCEUPDATE, AppUpgradeFramework.NOFORCE_UPDATE);
			cr.mVersionAttend = o.optInt(AppUpgradeFramework.PARAM_VERSION_TYPE, AppUpgradeFramework.VERSION_OFFICIAL);
			cr.mUpgradePeriod = o.has("period") ? o.getString("period") : null;
			cr.mUpgradeInfoURL = o.optString("url", null);
			cr.mPackageMd5 = o.optString("md5", null);
			cr.mPackageSize = o.optLong("size", 0);
			cr.mNewVersionName = o.optString("versionName", null);
			cr.mTipsContent = o.optString("tips", null);
			cr.mSubject = o.optString("subject", null);
			cr.mContent = o.optString("content", null);
		} catch (JSONException e) {
			throw new IOException("bad answer to the upgrade check: " + e.getMessage());
		}
		return cr;
	}

	/** The signed-in accounts' addresses, comma separated. */
	private static String accountList(Context context) {
		StringBuilder sb = new StringBuilder();
		for (Account account : Preferences.getPreferences(context).getAccounts()) {
			if (!TextUtils.isEmpty(account.getEmail())) {
				sb.append(sb.length() == 0 ? "" : ",").append(account.getEmail());
			}
		}
		return sb.toString();
	}
}
