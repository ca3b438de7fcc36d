/*
 * Gets access tokens either from a login name and password or from an e189 access token. Each call
 * builds one AccessTokenRequest and runs it through the base class's execute.
 */
package com.cn21.sdk.ecloud.netapi;

import com.cn21.sdk.ecloud.netapi.bean.AccessTokenBean;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.impl.AccessTokenRequest;

import java.io.IOException;

/**
 * Calls made before there is a session: getting an access token.
 */
public class FrontendService extends AbstractService {
	FrontendService() {
		// Passes no session to the base class, so execute hands null to the request's send.
		super(null);
	}

	public AccessTokenBean getAccessTokenByPassword(String loginName, String password)
			throws ECloudResponseException, IOException {
		AccessTokenRequest request = new AccessTokenRequest();
		request.setGrantByPassword(loginName, password);
		// After abortService, this throws CancellationException; network and response failures
		// come as IOException or ECloudResponseException.
		return execute(request);
	}

	public AccessTokenBean getAccessTokenBye189AccessToken(String e189AccessToken)
			throws ECloudResponseException, IOException {
		AccessTokenRequest request = new AccessTokenRequest();
		request.setGrantBye189AccessToken(e189AccessToken);
		return execute(request);
	}
}
