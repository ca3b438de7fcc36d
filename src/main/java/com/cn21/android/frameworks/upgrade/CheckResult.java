/*
 * Holds the upgrade-check reply that runUpgrade reads to decide whether to download and what to
 * download.
 */
package com.cn21.android.frameworks.upgrade;

public class CheckResult {

    public int mErrCode;
    public int mForceUpdate;
    public String mUpgradePeriod;
    public String mTipsContent;
    public String mPackageMd5;
    public long mPackageSize;
    public String mUpgradeInfoURL;
    public String mNewVersionName;
    public int mVersionAttend;
    public String mSubject;
    public String mContent;

    /**
     * The defaults mean official version and optional upgrade (1 equals NOFORCE_UPDATE).
     */
    public CheckResult() {
        mVersionAttend = 0;
        mForceUpdate = 1;
    }
}
