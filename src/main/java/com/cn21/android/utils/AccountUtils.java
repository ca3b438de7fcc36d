/*
 * Static helpers that find the mail accounts held by Preferences and read or rewrite their server
 * settings. Lookups scan Preferences.getAccounts() in order and return the first match.
 * getCurrentAccount ties the calendar's active account to a mail account, and many later methods
 * delegate to it or to is189Account. Server settings are URIs on the account: the password or
 * token is read from the store URI's user info, and IMAP/SMTP URIs are rebuilt with fixed ports.
 * The disabled-account list is one JSON array string in shared preferences, read by
 * getDisabledAccounts and rewritten whole by saveDisabledAccounts; toast, size and file helpers
 * forward to CommonUtils.
 */
package com.cn21.android.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyrovio.mailapp.helper.Account189Helper;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyrovio.mailapp.MailAccount;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

public class AccountUtils {
	/**
	 * 根据邮箱地址查找邮箱账号对象
	 * 
	 * @param context
	 *            Context
	 * @param address
	 *            邮箱地址，如果为189邮箱，即为手机号码
	 * @return 邮箱账号对象
	 */
	public static Account findAccount(Context context, String address) {
		if (address == null) {
			return null;
		}
		if (address.endsWith("@189.cn")) {
			address = address.substring(0, address.indexOf("@189.cn"));
		}
		Account[] accounts = Preferences.getPreferences(context).getAccounts();
		if (accounts != null && accounts.length > 0) {
			for (Account account : accounts) {
				// Accounts are matched on the value CommonUtils.getReportInfo gives for each
				// account's address, not on the address itself; an empty value never matches and
				// the first match in preference order wins.
				String accAddress = CommonUtils.getReportInfo(context, account.getEmail());
				if (!TextUtils.isEmpty(accAddress) && accAddress.equals(address)) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * 根据当前账号查找对应的邮箱账号
	 * 
	 * @param context
	 *            Context
	 * @return 邮箱账号对象
	 */
	public static Account getCurrentAccount(Context context) {
		// The calendar's active account anchors the lookup; with none there is no current mail
		// account, and getActiveAccount then falls back to the default account.
		CalendarAccount calAccount = CalendarManager.getInstance().getActiveAccount();
		if (calAccount == null) {
			return null;
		}
		Account[] accounts = Preferences.getPreferences(context).getAccounts();
		if (accounts != null && accounts.length > 0) {
			for (Account account : accounts) {
				// Each mail address passes through CommonUtils.ensure189Address before an exact,
				// case-sensitive comparison with the calendar address.
				if (calAccount.getEmail().equals(CommonUtils.ensure189Address(context, account.getEmail()))) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * 判断是否属于gmail邮箱账号
	 * 
	 * @param address
	 */
	public static boolean isGmailAddress(String address) {
		return !TextUtils.isEmpty(address) && address.toLowerCase().endsWith("@gmail.com");
	}

	/**
	 * 判断是否属于189邮箱账号
	 */
	public static boolean is189Account(Account account) {
		if (account == null)
			return false;
		return is189Address(account.getEmail());
	}

	/**
	 * 返回当前有效WgtkToken
	 * 
	 * @param account
	 */
	public static String getWgtkToken(Account account) {
		// The token is kept as the store URI's password behind a six-character "$WGTK$" marker,
		// e.g. "$WGTK$abc" gives "abc"; a password without the marker gives an empty string.
		String password = getPasswordFromUri(account);
		if (password.startsWith("$WGTK$")) {
			return password.substring(6);
		} else {
			return "";
		}
	}

	public static void clearSession(String address) {
		if (address == null) {
			return;
		}
		// Clears the report info CommonUtils holds for this address, the same data findAccount
		// matches on.
		CommonUtils.clearReportInfo(address);
	}

	/**
	 * 获取189邮箱剩余空间大小
	 * 
	 * @param context
	 *            Context
	 * @return 剩余空间大小，格式化后的字符串，无法获取时返回空字符串
	 */
	public static String getAvailableStorage(Context context) {
		Account acc = getCurrentAccount(context);
		if (acc != null && acc instanceof MailAccount) {
			// An available value of -1 is treated as unknown and yields an empty string instead of
			// a formatted size.
			long storage = ((MailAccount) acc).getEcloudUserInfo(Preferences.getPreferences(context)).available;
			if (storage != -1L) {
				return CommonUtils.formatFileSize(storage);
			}
		}
		return "";
	}

	/**
	 * 判断邮箱地址是否属189邮箱账号
	 * 
	 * @param address
	 *            邮箱地址
	 */
	public static boolean is189Address(String address) {
		return !TextUtils.isEmpty(address) && address.endsWith("@189.cn");
	}

	/**
	 * 获取所有被禁用的账号
	 * 
	 * @param c
	 */
	public static ArrayList<String> getDisabledAccounts(Context c) {
		ArrayList<String> uuids = new ArrayList<String>();
		// A missing or empty "disableAccounts" value gives an empty list.
		String accounts = Preferences.getPreferences(c).getPreferences().getString("disableAccounts", "");
		if (!TextUtils.isEmpty(accounts)) {
			try {
				JSONArray array = new JSONArray(accounts);
				for (int i = 0; i < array.length(); i++) {

					uuids.add(array.getString(i));
				}
			} catch (Exception e) {
				// Malformed JSON is only printed; whatever entries were collected before the
				// failure are returned.
				e.printStackTrace();
			}
		}
		return uuids;
	}

	/**
	 * Returns the UUID of the first account whose address equals the argument exactly; a null
	 * argument or no match gives null.
	 */
	public static String getAccountNameByUuid(Context context, String accountUuid) {
		if (accountUuid == null) {
			return null;
		}
		Account[] accounts = Preferences.getPreferences(context).getAccounts();
		if (accounts != null && accounts.length > 0) {
			for (Account account : accounts) {
				if (account.getEmail().equals(accountUuid)) {
					return account.getUuid();
				}
			}
		}
		return null;
	}

	public static boolean hasAccounts() {
		// True when the stored "accountUuids" string is non-empty; no account objects are loaded
		// for the check.
		return TextUtils.isEmpty(Preferences.getPreferences(K9.app).getPreferences().getString("accountUuids", null)) ? false : true;
	}

	public static String getPhoneNumber(String address) {
		int idx = address.indexOf("@189.cn");
		return address.substring(0, idx);
	}

	public static void configureOauthImap(Account account, String xoauth2Name, String WGTK, String domainName, String imapPort, String imapStorePath) {

		try {
			URI uri = null;
			String userInfo = "";

			// For IMAP the mechanism comes first, "XOAUTH2:name:token", so getPasswordFromUri,
			// which reads the last colon-separated part, returns the token.
			userInfo = "XOAUTH2:" + xoauth2Name + ":" + WGTK;

			// The store path goes into the URI query while the path is "/". A non-numeric port
			// makes parseInt throw; that is printed and the store URI stays unchanged.
			uri = new URI("imap+ssl+", userInfo, domainName, Integer.parseInt(imapPort), "/", imapStorePath, null);

			if (account != null)
				account.setStoreUri(uri.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getPasswordFromUri(Account account) {
		URI uri = null;
		String userInfo = "";

		try {
			// An unparsable store URI is printed and leaves uri null, which makes the result an
			// empty string.
			uri = new URI(account.getStoreUri());
		} catch (URISyntaxException e) {
			e.printStackTrace();

		}
		String[] userInfoParts = null;
		String password = "";

		if (uri != null) {
			userInfo = uri.getUserInfo();
			// Only the last colon-separated part of the user info counts, passed through
			// URLDecoder with UTF-8, e.g. user info "PLAIN:user:secret" gives "secret".
			userInfoParts = userInfo.split(":");
			try {
				password = URLDecoder.decode(userInfoParts[userInfoParts.length - 1], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				password = userInfoParts[userInfoParts.length - 1];
			}
		}

		return password;
	}

	/**
	 * 启用某账号
	 * 
	 * @param c
	 * @param uuid
	 */
	public static void enableAccount(Context c, String uuid) {
		// Removes only the first entry equal to uuid and saves the rest in their order; when uuid
		// is absent nothing is written.
		ArrayList<String> uuids = getDisabledAccounts(c);
		for (int i = 0; i < uuids.size(); i++) {
			if (uuid.equals(uuids.get(i))) {
				uuids.remove(i);
				saveDisabledAccounts(c, uuids);
				break;
			}
		}
	}

	public static String buildSmtpUri(Account account, boolean useTsl) {
		try {
			// Only user info and host survive from the transport URI: scheme and port become
			// "smtp"/25, or "smtp+ssl"/465 when useTsl is set, and path and query are dropped.
			URI oldUri = new URI(account.getTransportUri());

			String host = oldUri.getHost();
			int port = oldUri.getPort();
			String scheme = oldUri.getScheme();
			String userInfo = oldUri.getUserInfo();

			int defaultPort = 25;
			String defaultScheme = "smtp";
			if (useTsl) {
				defaultScheme = "smtp+ssl";
				defaultPort = 465;
			}
			if (account.getEmail().endsWith("@corp.mailhost.example")) {
				// 单点登陆帐号SMTP地址
				host = "smtp-ent.mailhost.example";
			}

			URI newUri = new URI(defaultScheme, userInfo, host, defaultPort, null, null, null);

			return newUri.toString();

		} catch (Exception ex) {
		}
		// Reached when parsing or building fails, so callers get null instead of an exception.
		return null;
	}

	public static void configureOauthSmtp(Account account, String xoauth2Name, String WGTK, String domainName, String smtpPort, String smtpTransportPath) {

		try {

			URI uri = null;
			String userInfo = "";

			// For SMTP the mechanism comes last, "name:token:XOAUTH2", the reverse of the IMAP
			// order.
			userInfo = xoauth2Name + ":" + WGTK + ":XOAUTH2";

			// The transport path is set as the URI query with no path; any failure, such as a
			// non-numeric port, is swallowed silently and the transport URI keeps its old value.
			uri = new URI("smtp+ssl+", userInfo, domainName, Integer.parseInt(smtpPort), null, smtpTransportPath, null);

			if (account != null)
				account.setTransportUri(uri.toString());

		} catch (Exception e) {
		}
	}

	public static String buildImapUri(Account account, boolean useTsl) {
		try {
			// User info, host and path are kept while scheme and port become "imap"/143, or
			// "imap+ssl"/993 with useTsl; the query is dropped, so the store path
			// configureOauthImap puts there is not carried over. Any failure returns null.
			URI oldUri = new URI(account.getStoreUri());

			String host = oldUri.getHost();
			int port = oldUri.getPort();
			String scheme = oldUri.getScheme();
			String userInfo = oldUri.getUserInfo();
			String path = oldUri.getPath();
			int defaultPort = 143;
			String defaultScheme = "imap";
			if (useTsl) {
				defaultPort = 993;
				defaultScheme = "imap+ssl";
			}
			if (account.getEmail().endsWith("@corp.mailhost.example")) {
				// 单点登陆帐号IMAP地址
				host = "imap-ent.mailhost.example";
			}
			URI newUri = new URI(defaultScheme, userInfo, host, defaultPort, path, null, null);
			return newUri.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	public static boolean isAccountInactive(Account account) {
		// Inactive means null, no UUID, or a UUID that does not occur as a substring of the stored
		// "accountUuids" string.
		return account == null || TextUtils.isEmpty(account.getUuid())
				|| !Preferences.getPreferences(K9.app).getPreferences().getString("accountUuids", "").contains(account.getUuid());
	}

	/**
	 * 保存被禁用的账号列表
	 * 
	 * @param c
	 * @param uuids
	 */
	public static void saveDisabledAccounts(Context c, ArrayList<String> uuids) {
		// The new array replaces the stored value whole; commit() writes synchronously, so the
		// next getDisabledAccounts call sees it.
		JSONArray array = new JSONArray();
		for (String tmp : uuids) {
			array.put(tmp);
		}
		SharedPreferences.Editor editor = Preferences.getPreferences(c).getPreferences().edit();
		editor.putString("disableAccounts", array.toString());
		editor.commit();
	}

	public static String getOtherAccountUuids(Context c) {
		Account[] accounts = Preferences.getPreferences(c).getAccounts();
		Account curAccount = AccountUtils.getCurrentAccount(c);
		// Needs at least two accounts and a current account with an address, else null. The
		// addresses of every other account are joined with commas, e.g. accounts a, b, c with b
		// current give "a,c".
		if (accounts != null && accounts.length > 1 && curAccount != null && !TextUtils.isEmpty(curAccount.getEmail())) {
			final List<String> accountUuids = new ArrayList<String>();
			for (int i = 0; i < accounts.length; i++) {
				if (!curAccount.getEmail().equals(accounts[i].getEmail())) {
					accountUuids.add(accounts[i].getEmail());
				}
			}
			return StringUtils.join(accountUuids, ",");
		}
		return null;
	}

	// ---- account lookups the screens share

	/** The app's preferences, which hold the accounts. */
	public static Preferences getInstance(Context context) {
		return Preferences.getPreferences(context);
	}

	public static Account getDefaultAccount(Context context) {
		return Preferences.getPreferences(context).getDefaultAccount();
	}

	/** The current account, else the default one. */
	public static Account getActiveAccount(Context context) {
		// getLocalUuid relies on this fallback and gives null only when neither a current nor a
		// default account exists.
		Account account = getCurrentAccount(context);
		return account != null ? account : getDefaultAccount(context);
	}

	public static String getLocalUuid(Context context) {
		Account account = getActiveAccount(context);
		return account == null ? null : account.getUuid();
	}

	/** The 189 account the cloud disk, contacts and sign-in belong to, or null. */
	public static Account getCloudAccount(Context context) {
		// getEcloudAccount, getContactAccount and getLoginAccount all return this same
		// Account189Helper lookup; getBoundAccount and findNativeAccount share
		// findDefault189Account instead.
		return Account189Helper.findUsable189Account();
	}

	public static Account getEcloudAccount(Context context) {
		return getCloudAccount(context);
	}

	public static Account getContactAccount(Context context) {
		return getCloudAccount(context);
	}

	public static Account getLoginAccount(Context context) {
		return getCloudAccount(context);
	}

	/** The default 189 account, or null. */
	public static Account getBoundAccount(Context context) {
		return Account189Helper.findDefault189Account();
	}

	public static Account findNativeAccount(Context context) {
		return getBoundAccount(context);
	}

	/** The addresses of the disabled accounts that the app no longer holds, each once. */
	public static ArrayList<String> getCloudAccountEmails(Context context) {
		ArrayList<String> emails = new ArrayList<String>();
		Account[] accounts = Preferences.getPreferences(context).getAccounts();
		// Disabled entries are compared with held addresses ignoring case, but the duplicate check
		// is exact, e.g. disabled ["a@x", "a@x", "b@y"] with b@y held gives ["a@x"].
		for (String email : getDisabledAccounts(context)) {
			boolean held = emails.contains(email);
			for (Account account : accounts) {
				held |= email.equalsIgnoreCase(account.getEmail());
			}
			if (!held) {
				emails.add(email);
			}
		}
		return emails;
	}

	public static Account findAccountByEmail(Context context, String email) {
		if (email == null) {
			return null;
		}
		Account[] accounts = Preferences.getPreferences(context).getAccounts();
		if (accounts != null) {
			for (Account account : accounts) {
				// An exact address match ignoring case comes first; only when none matches does
				// findAccount try the 189 local part and report-info comparison.
				if (email.equalsIgnoreCase(account.getEmail())) {
					return account;
				}
			}
		}
		return findAccount(context, email);
	}

	public static boolean isOperatorAccount(Account account) {
		return is189Account(account);
	}

	/** The name of the account with this address, used to sign messages; null when none. */
	public static String getSignature(Context context, String email) {
		Account account = findAccountByEmail(context, email);
		// The value returned is the matching account's UUID, or null when findAccountByEmail finds
		// nothing.
		return account == null ? null : account.getUuid();
	}

	/** The phone number of an address: its local part for a 189 address, else the saved main number. */
	public static String getPhoneNumber(Context context, String address) {
		if (address == null) {
			return null;
		}
		// 189 addresses give their local part directly; any other address is resolved through
		// CommonUtils.getReportInfo.
		if (is189Address(address)) {
			return getPhoneNumber(address);
		}
		return CommonUtils.getReportInfo(context, address);
	}

	/** Whether the number, once normalized (spaces, dashes and call prefixes dropped), is a mobile number. */
	public static boolean isValidPhoneNumber(String number) {
		return CommonUtils.isMobileNumber(number);
	}

	public static String normalizePhone(String number) {
		return CommonUtils.normalizePhoneNumber(number);
	}

	public static String resolveAddresser(Context context, String address) {
		return getPhoneNumber(context, address);
	}

	public static boolean isSamePhone(Context context, String address1, String address2) {
		String p1 = getPhoneNumber(context, address1);
		return !TextUtils.isEmpty(p1) && p1.equals(getPhoneNumber(context, address2));
	}

	public static String stripDomain(String address) {
		return CommonUtils.getLocalPart(address);
	}

	// ---- toasts, sizes and files

	public static void showToast(Context context, String message, int duration, int gravity) {
		// A null context shows nothing, as in the two-argument and three-argument overloads.
		if (context == null) {
			return;
		}
		Toast toast = Toast.makeText(context, message, duration);
		// Gravity is applied with zero x and y offsets.
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, String message, int duration) {
		if (context != null) {
			Toast.makeText(context, message, duration).show();
		}
	}

	public static void showToast(Context context, String message) {
		showToast(context, message, Toast.LENGTH_SHORT);
	}

	public static void makeToast(Context context, String message, int duration) {
		showToast(context, message, duration);
	}

	public static void showMessage(Context context, String message) {
		showToast(context, message, Toast.LENGTH_SHORT);
	}

	public static int dipToPx(Context context, float dp) {
		return CommonUtils.dpToPx(context, dp);
	}

	public static int dip2px(Context context, float dp) {
		return CommonUtils.dpToPx(context, dp);
	}

	public static void hideSoftInput(Activity activity) {
		CommonUtils.hideKeyboard(activity);
	}

	public static void setFileIcon(ImageView iv, String name) {
		CommonUtils.setFileIcon(iv, name);
	}

	public static boolean isImage(String name) {
		return CommonUtils.isImageFile(name);
	}

	/** Documents and pictures can be previewed. */
	public static boolean isPreviewSupported(String name) {
		return CommonUtils.isDocumentFile(name) || CommonUtils.isImageFile(name);
	}

	public static String getSdCardPath(Context context) {
		return CommonUtils.getStoragePath(context);
	}

	/** Large downloads wait for the user's consent on mobile data. */
	public static boolean isMobileDownloadRestricted(Context context) {
		// Depends only on AppUtils.isMobileNetwork; no download size is considered here.
		return AppUtils.isMobileNetwork(context);
	}

	/** The folder's path, with the folder created when missing. */
	public static String getTempDir(String path) {
		return CommonUtils.getOrCreateDir(path).getAbsolutePath();
	}

	public static boolean deleteDirectory(File dir) {
		return CommonUtils.deleteRecursively(dir);
	}

	// ---- facts about an account

	public static String getAccountUserName(Account account) {
		return CommonUtils.getAccountUserName(account);
	}

	public static String getToken(Account account) {
		// A null account gives an empty token, the same result getWgtkToken gives for a password
		// without the marker.
		return account == null ? "" : getWgtkToken(account);
	}

	public static String getAccountKey(Account account) {
		return getToken(account);
	}

	/** The account's name at the service: the local part of its address. */
	public static String getAccountName(Account account) {
		return account == null ? null : CommonUtils.getLocalPart(account.getEmail());
	}

	public static String getAccountId(Account account) {
		return getAccountName(account);
	}

	public static String getAccountName(Context context, String email) {
		// The context is not used; only the address's local part is returned.
		return CommonUtils.getLocalPart(email);
	}

	public static String getLoginName(String email) {
		return CommonUtils.getLocalPart(email);
	}

	public static String getImapUri(Account account, boolean useTls) {
		return buildImapUri(account, useTls);
	}

	public static String getSmtpUri(Account account, boolean useTls) {
		return buildSmtpUri(account, useTls);
	}

	public static boolean isValidAccount(Account account) {
		return account != null && !TextUtils.isEmpty(account.getEmail());
	}

	/** Accounts of the app's own class (with receive mode and the other service settings). */
	public static boolean isMailAccount(Account account) {
		return account instanceof MailAccount;
	}

	/** 189 accounts: the operator's mail, with cloud disk, business mail and the service features. */
	public static boolean isTelecomAccount(Account account) {
		// The account-kind predicates from here to hasMergedInbox all reduce to the 189 suffix
		// test on the account's address, so they are true and false together.
		return is189Account(account);
	}

	public static boolean isEcloudAccount(Account account) {
		return is189Account(account);
	}

	public static boolean isCloudMailAccount(Account account) {
		return is189Account(account);
	}

	public static boolean isCloudEnabled(Account account) {
		return is189Account(account);
	}

	public static boolean isNativeAccount(Account account) {
		return is189Account(account);
	}

	public static boolean isBusinessAccount(Account account) {
		return is189Account(account);
	}

	public static boolean isVipAccount(Account account) {
		return is189Account(account);
	}

	public static boolean isEligible(Account account) {
		return is189Account(account);
	}

	public static boolean supportsAdSign(Account account) {
		return is189Account(account);
	}

	public static boolean hasMergedInbox(Account account) {
		return is189Account(account);
	}

	public static boolean isThirdPartyAccount(Account account) {
		// A null account counts as third-party, since is189Account returns false for null.
		return !is189Account(account);
	}

	public static boolean isCn21Account(Account account) {
		// Lower-cases before the suffix test, unlike is189Address.
		return account != null && account.getEmail() != null && account.getEmail().toLowerCase().endsWith("@21cn.com");
	}

	/** Addresses of the sister service, which sign in through the 189 login. */
	public static boolean isRestrictedAccount(String email) {
		return email != null && email.toLowerCase().endsWith("@21cn.com");
	}

	/** The file path of a picked item (file or media content uri); null when it has none. */
	public static String getPathFromUri(Context context, android.net.Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file URI carries its path directly; any other URI is queried for the MediaStore DATA
		// column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		android.database.Cursor c = null;
		try {
			// Only the first row is read; no cursor, no row or a RuntimeException from the
			// provider gives null, and finally closes the cursor on every path.
			c = context.getContentResolver().query(uri, new String[] {android.provider.MediaStore.MediaColumns.DATA},
					null, null, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
