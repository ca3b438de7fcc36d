package app.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

/**
 * The calendar of one mail account: its address on the calendar server, the mail account it
 * belongs to (by uuid) and the window of time it keeps, centred on the window-from time. The
 * password is read from the mail account each time, so it follows password changes.
 */
public class CalendarAccount {
	private final Context context;
	private final String uuid;
	private String email;
	private String userName;
	private long windowFromTime;
	private long lastModifiedTime;
	private CalendarSyncManager syncManager;

	CalendarAccount(Context context, String uuid, String email, String userName) {
		this.context = context;
		this.uuid = uuid;
		this.email = email;
		this.userName = userName;
	}

	public String getUuid() {
		return uuid;
	}

	public String getAccountEmail() {
		return email;
	}

	public String getEmail() {
		return email;
	}

	void setAccountEmail(String email) {
		this.email = email;
	}

	public String getUserName() {
		return userName;
	}

	void setUserName(String userName) {
		this.userName = userName;
	}

	/** The password of the mail account, from its incoming server URI; null when it is gone. */
	public String getPassword() {
		Account account = getMailAccount();
		return account != null ? passwordOf(account) : null;
	}

	Account getMailAccount() {
		for (Account account : Preferences.getPreferences(context).getAccounts()) {
			if (uuid.equals(account.getUuid())) {
				return account;
			}
		}
		return null;
	}

	/**
	 * The user info of the incoming server URI is "auth:user:password" for IMAP and
	 * "user:password" otherwise, URL-encoded.
	 */
	static String passwordOf(Account account) {
		String uri = account.getStoreUri();
		if (uri == null) {
			return null;
		}
		Uri parsed = Uri.parse(uri);
		String userInfo = parsed.getEncodedUserInfo();
		if (userInfo == null) {
			return null;
		}
		boolean imap = parsed.getScheme() != null && parsed.getScheme().startsWith("imap");
		String[] parts = userInfo.split(":", imap ? 3 : 2);
		return parts.length == (imap ? 3 : 2) ? Uri.decode(parts[parts.length - 1]) : null;
	}

	/** The centre of the kept window; until set it is the current time. */
	public void setWindowFromTime(long time) {
		windowFromTime = time;
	}

	private long getWindowFromTime() {
		return windowFromTime > 0 ? windowFromTime : System.currentTimeMillis();
	}

	public long getLowBoundaryMs() {
		return getWindowFromTime() - CalendarManager.getInstance().getTimeRange();
	}

	public long getHighBoundaryMs() {
		return getWindowFromTime() + CalendarManager.getInstance().getTimeRange();
	}

	public long getRangeStart() {
		return getLowBoundaryMs();
	}

	public long getRangeEnd() {
		return getHighBoundaryMs();
	}

	public long getStartTime() {
		return getLowBoundaryMs();
	}

	public long getEndTime() {
		return getHighBoundaryMs();
	}

	public void setLastModifiedTime(long time) {
		lastModifiedTime = time;
	}

	/** The sync manager of this calendar, made on first use. */
	public synchronized CalendarSyncManager getStatus() {
		if (syncManager == null) {
			syncManager = new CalendarSyncManager(context, this);
		}
		return syncManager;
	}

	public CalendarSyncManager getSyncManager() {
		return getStatus();
	}

	public CalendarSyncManager getLabelManager() {
		return getStatus();
	}

	/** Stops the sync manager, if one was made. */
	synchronized void close() {
		if (syncManager != null) {
			syncManager.shutdown();
			syncManager = null;
		}
	}

	public void save() {
		CalendarManager.getInstance().saveAccount(this);
	}

	public void persist() {
		save();
	}

	void writeTo(SharedPreferences.Editor editor, String prefix) {
		editor.putString(prefix + "uuid", uuid);
		editor.putString(prefix + "email", email);
		editor.putString(prefix + "userName", userName);
		editor.putLong(prefix + "windowFrom", windowFromTime);
		editor.putLong(prefix + "lastModified", lastModifiedTime);
	}

	/** Null when no account is stored under the prefix. */
	static CalendarAccount readFrom(Context context, SharedPreferences prefs, String prefix) {
		String uuid = prefs.getString(prefix + "uuid", null);
		if (uuid == null) {
			return null;
		}
		CalendarAccount account = new CalendarAccount(context, uuid, prefs.getString(prefix + "email", null),
				prefs.getString(prefix + "userName", null));
		account.windowFromTime = prefs.getLong(prefix + "windowFrom", 0);
		account.lastModifiedTime = prefs.getLong(prefix + "lastModified", 0);
		return account;
	}
}
