/*
 * Declares the operations an account component offers: phone-number checks, version checks, login,
 * authorization, account switching, token fetching, account-info lookup and sync-backup
 * configuration. Each method takes a parameter object or plain strings and returns a result
 * object, an int or a boolean. No implementation or call order appears here.
 */
package cn.com.chinatelecom.account.lib.apk;

public abstract interface Authorizer {

	/**
	 * The five codes from here run 0 to 4, one apart; isCurrentPhoneNumber is the only method
	 * declared to return a bare int status of this kind.
	 */
	public static final int IS_CURRENT_PHONE_NUMBER = 0;
	public static final int NOT_ACCURATELY_DETERMINED = 1;
	public static final int SIM_NOT_READY = 2;
	public static final int CURRENT_ACCOUNT_NOT_EXIST = 3;
	public static final int ACCOUNT_APK_LOW_VERSION = 4;
	/**
	 * 300 lies outside the 0 to 4 run above, so a switch over those five values will not catch it.
	 */
	public static final int IS_CURRENT_PHONE_NUMBER_SDKVERSION=300;

	public abstract String getAppSelfVersion();

	/**
	 * Returns a bare int, while addAccountInfo2 below takes extra profile strings and returns an
	 * AccountInfoResult.
	 */
	public abstract int addAccountInfo(String appId, String phoneNumber);

	public abstract AuthResult eAccountLogin(AuthParam authParam);

	public abstract AuthSyncBackupConfig SyncBackupConfigRegsiter(AuthSyncBackupConfig backupConfig);
	
	public abstract int isCurrentPhoneNumber();

	public abstract boolean checkVersion(int mode, int sdkLevel);

	/**
	 * Unlike checkVersion, this takes a package name and a signature string as well as the two
	 * ints.
	 */
	public abstract boolean checkVersion2(int hasMobile, int version, String pkName, String sign);

	public abstract EAccountSwitchResult eAccountSwitch(EAccountSwitchParam switchParam);
	
	public abstract AccessTokenResult getSurfingToken(AccessTokenParam tokenParam);
	
	public abstract void SyncBackupStateNotify(AuthSyncBackupConfig backupConfig);
	
	public abstract AuthSyncBackupConfig getSurfingTokenAgain(AuthSyncBackupConfig backupConfig);

	public abstract AccountInfoResult getAccountInfo(String appId, String accessToken, String openId);

	public abstract AccountInfoResult addAccountInfo2(String appId, String phoneNumber, String phoneType,
			String regSite, String defaultUserName, String nickName, String pimage);

	public abstract AccountAuthorizeResult eAccountAuthorize(AccountAuthorizeParam authorizeParam);

	public abstract AccountInfoResult getAccountInfo2(String appId, String accessToken, String openId,
			String accountType);

}
