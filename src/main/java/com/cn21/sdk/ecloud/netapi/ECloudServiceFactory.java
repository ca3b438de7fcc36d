/*
 * Holds one shared factory. init stores the application context and the app key and secret in
 * process-wide static fields. The factory creates the four cloud services: the session service has
 * no Session, and the platform, download and upload services are built around the Session passed
 * in.
 */
package com.cn21.sdk.ecloud.netapi;

import android.content.Context;

/**
 * Hands out the cloud services. init must run once at start; each created service is given back
 * through the matching release method, which aborts whatever it still runs.
 */
public final class ECloudServiceFactory {
	/**
	 * Created when the class loads, so get needs no lock.
	 */
	private static final ECloudServiceFactory sInstance = new ECloudServiceFactory();

	public static ECloudServiceFactory get() {
		return sInstance;
	}

	private ECloudServiceFactory() {
	}

	public void init(Context context, String appKey, String appSecret) {
		// Keeps the application context and not the one passed in; a null context leaves
		// SdkContext.mContext null.
		SdkContext.mContext = context != null ? context.getApplicationContext() : null;
		ECloudConfig.msAppKey = appKey;
		// Calling init again overwrites the stored credentials for every service created
		// afterwards.
		ECloudConfig.msAppSecret = appSecret;
	}

	public FrontendService createSessionService() {
		return new FrontendService();
	}

	public void releaseSessionService(FrontendService service) {
		// Passing null does nothing, so releasing a service that was never created is harmless.
		if (service != null) {
			service.release();
		}
	}

	public PlatformService createPlatformService(Session session) {
		return new PlatformService(session);
	}

	public void releasePlatformService(PlatformService service) {
		if (service != null) {
			service.release();
		}
	}

	public DownloadService createDownloadService(Session session) {
		return new DownloadService(session);
	}

	public void releaseDownloadService(DownloadService service) {
		if (service != null) {
			service.release();
		}
	}

	public UploadService createUploadService(Session session) {
		return new UploadService(session);
	}

	public void releaseUploadService(UploadService service) {
		if (service != null) {
			service.release();
		}
	}
}
