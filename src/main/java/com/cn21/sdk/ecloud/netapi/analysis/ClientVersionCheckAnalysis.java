/*
 * Fills one version-check result from the version and downloadUrl elements; any element with those
 * names overwrites the field, so the last one read wins.
 */
package com.cn21.sdk.ecloud.netapi.analysis;

import com.cn21.sdk.ecloud.netapi.bean.ClientVersionCheck;

/**
 * Reads &lt;clientVersionCheck&gt;&lt;version/&gt;&lt;downloadUrl/&gt;&lt;/clientVersionCheck&gt;.
 */
public class ClientVersionCheckAnalysis extends Analysis {
	public ClientVersionCheck _clientVersionCheck = new ClientVersionCheck();

	@Override
	protected void onEnd(String name, String text) {
		if (name.equals("version")) {
			_clientVersionCheck.version = text;
		} else if (name.equals("downloadUrl")) {
			_clientVersionCheck.downloadUrl = text;
		}
	}
}
