package com.cn21.android.frameworks.upgrade;

/**
 * The package an upgrade check offers: where to fetch it, its MD5 and the texts shown for it.
 */
public class UpgradePackageInfo {
	public String m_packageURL;
	public String mUpgradeMessage;
	public int mForceUpdate;
	public String mPackageMd5;
	public String mSubject;
	public String mContent;
}
