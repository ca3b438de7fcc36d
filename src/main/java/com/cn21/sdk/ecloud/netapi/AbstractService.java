package com.cn21.sdk.ecloud.netapi;

import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Base of the cloud services: runs one request at a time for a session. abortService() cancels the
 * request in flight and every later one, from any thread.
 */
public abstract class AbstractService {
	protected Session mSession;
	private RestfulRequest<?> mRequest;
	private boolean mbAborted;

	protected AbstractService(Session session) {
		mSession = session;
	}

	protected <T> T execute(RestfulRequest<T> request) throws ECloudResponseException, IOException {
		synchronized (this) {
			if (mbAborted) {
				throw new CancellationException();
			}
			mRequest = request;
		}
		try {
			return request.send(mSession);
		} finally {
			synchronized (this) {
				mRequest = null;
			}
		}
	}

	protected synchronized boolean isAborted() {
		return mbAborted;
	}

	public void abortService() {
		synchronized (this) {
			mbAborted = true;
			if (mRequest != null) {
				mRequest.cancel();
			}
		}
	}

	/** Called by ECloudServiceFactory when the caller gives the service back. */
	void release() {
		abortService();
		mSession = null;
	}
}
