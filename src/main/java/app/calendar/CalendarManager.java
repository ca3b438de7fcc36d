package app.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;

/**
 * Holds the one active calendar account and the calendar settings, both kept in the app's
 * preferences under "calendar.". Times are in milliseconds; reminder offsets are relative to the
 * event start (negative is before it).
 */
public class CalendarManager {
	private static final String PREFIX = "calendar.";
	private static final String ACCOUNT_PREFIX = "calendar.account.";
	private static final CalendarManager instance = new CalendarManager();

	private Context context;
	private SharedPreferences prefs;
	private CalendarAccount activeAccount;

	private long timeRange = 180L * 24 * 3600 * 1000;
	private int displayMode = 2;
	private boolean reminderEnabled = true;
	private long reminder = -15 * 60 * 1000;
	private boolean allDayReminderEnabled = true;
	private long allDayReminder = 9 * 3600 * 1000;
	private boolean autoSyncOnWifi;
	private long syncFrequency = 30 * 60 * 1000;

	public static CalendarManager getInstance() {
		return instance;
	}

	/** Reads the settings and the active account; called once when the app starts. */
	public synchronized void init(Context context, SharedPreferences prefs) {
		this.context = context.getApplicationContext();
		this.prefs = prefs;
		timeRange = prefs.getLong(PREFIX + "timeRange", timeRange);
		displayMode = prefs.getInt(PREFIX + "displayMode", displayMode);
		reminderEnabled = prefs.getBoolean(PREFIX + "reminderEnabled", reminderEnabled);
		reminder = prefs.getLong(PREFIX + "reminder", reminder);
		allDayReminderEnabled = prefs.getBoolean(PREFIX + "allDayReminderEnabled", allDayReminderEnabled);
		allDayReminder = prefs.getLong(PREFIX + "allDayReminder", allDayReminder);
		autoSyncOnWifi = prefs.getBoolean(PREFIX + "autoSyncOnWifi", autoSyncOnWifi);
		syncFrequency = prefs.getLong(PREFIX + "syncFrequency", syncFrequency);
		activeAccount = CalendarAccount.readFrom(this.context, prefs, ACCOUNT_PREFIX);
	}

	public synchronized void saveSettings() {
		if (prefs == null) {
			return;
		}
		prefs.edit().putLong(PREFIX + "timeRange", timeRange).putInt(PREFIX + "displayMode", displayMode)
				.putBoolean(PREFIX + "reminderEnabled", reminderEnabled).putLong(PREFIX + "reminder", reminder)
				.putBoolean(PREFIX + "allDayReminderEnabled", allDayReminderEnabled)
				.putLong(PREFIX + "allDayReminder", allDayReminder)
				.putBoolean(PREFIX + "autoSyncOnWifi", autoSyncOnWifi)
				.putLong(PREFIX + "syncFrequency", syncFrequency).commit();
	}

	public synchronized CalendarAccount getActiveAccount() {
		return activeAccount;
	}

	public CalendarAccount getCurrentAccount() {
		return getActiveAccount();
	}

	public CalendarAccount getCalendarAccount() {
		return getActiveAccount();
	}

	public CalendarAccount getDefaultCalendar() {
		return getActiveAccount();
	}

	/** Only accounts whose address is, or maps to, a main address of the calendar domain qualify. */
	private boolean isEligible(Account account) {
		return account != null && !TextUtils.isEmpty(account.getEmail())
				&& CommonUtils.ensure189Address(context, account.getEmail()).endsWith("@189.cn");
	}

	/** Makes the mail account's calendar active when no calendar is active yet. */
	public synchronized void ensureAccount(Account account) {
		if (activeAccount == null && context != null && isEligible(account)) {
			activate(new CalendarAccountFactory(account).createAccount());
		}
	}

	/** After the mail account changed, the active calendar follows its address and name. */
	public synchronized void updateAccount(Account account) {
		if (activeAccount != null && account != null && activeAccount.getUuid().equals(account.getUuid())) {
			CalendarAccount updated = new CalendarAccountFactory(account).createAccount();
			activeAccount.setAccountEmail(updated.getAccountEmail());
			activeAccount.setUserName(updated.getUserName());
			saveAccount(activeAccount);
		}
	}

	/**
	 * Called after a mail account was removed, with the accounts left. When it held the active
	 * calendar, the first qualifying remaining account takes over, or none. Returns whether the
	 * active calendar changed.
	 */
	public synchronized boolean switchAccount(Account removed, Account[] remaining) {
		if (activeAccount == null || removed == null || !activeAccount.getUuid().equals(removed.getUuid())) {
			return false;
		}
		CalendarAccount next = null;
		if (remaining != null) {
			for (Account account : remaining) {
				if (!account.getUuid().equals(removed.getUuid()) && isEligible(account)) {
					next = new CalendarAccountFactory(account).createAccount();
					break;
				}
			}
		}
		activate(next);
		return true;
	}

	public synchronized void addAccount(CalendarAccount account) throws app.calendar.core.error.CalendarException {
		if (account == null || TextUtils.isEmpty(account.getAccountEmail())) {
			throw new app.calendar.core.error.CalendarException("No calendar account.");
		}
		activate(account);
	}

	public synchronized void setCurrentAccount(CalendarAccount account)
			throws app.calendar.core.exception.CalendarException {
		if (account == null || TextUtils.isEmpty(account.getAccountEmail())) {
			throw new app.calendar.core.exception.CalendarException("No calendar account.");
		}
		activate(account);
	}

	/** The previous calendar stops syncing; an account with the same uuid keeps its state. */
	private void activate(CalendarAccount account) {
		if (activeAccount != null && account != null && activeAccount.getUuid().equals(account.getUuid())) {
			activeAccount.setAccountEmail(account.getAccountEmail());
			activeAccount.setUserName(account.getUserName());
		} else {
			if (activeAccount != null) {
				activeAccount.close();
			}
			activeAccount = account;
		}
		saveAccount(activeAccount);
	}

	synchronized void saveAccount(CalendarAccount account) {
		if (prefs == null || account != activeAccount) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (account == null) {
			for (String key : prefs.getAll().keySet()) {
				if (key.startsWith(ACCOUNT_PREFIX)) {
					editor.remove(key);
				}
			}
		} else {
			account.writeTo(editor, ACCOUNT_PREFIX);
		}
		editor.commit();
	}

	/** Half the width of the kept window. */
	public synchronized long getTimeRange() {
		return timeRange;
	}

	public synchronized void setTimeRange(long timeRange) {
		this.timeRange = timeRange;
	}

	public long getSyncWindowMs() {
		return getTimeRange();
	}

	public long getSyncInterval() {
		return getTimeRange();
	}

	public synchronized int getDisplayMode() {
		return displayMode;
	}

	public synchronized void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public synchronized boolean isReminderEnabled() {
		return reminderEnabled;
	}

	public boolean isReminders() {
		return isReminderEnabled();
	}

	public synchronized void setReminderEnabled(boolean enabled) {
		reminderEnabled = enabled;
	}

	public synchronized long getReminder() {
		return reminder;
	}

	public long getDefaultRemindTime() {
		return getReminder();
	}

	public synchronized void setReminder(int reminder) {
		this.reminder = reminder;
	}

	public synchronized boolean isAllDayReminderEnabled() {
		return allDayReminderEnabled;
	}

	public boolean isAllDayReminders() {
		return isAllDayReminderEnabled();
	}

	public synchronized void setAllDayReminderEnabled(boolean enabled) {
		allDayReminderEnabled = enabled;
	}

	public synchronized long getAllDayReminder() {
		return allDayReminder;
	}

	public long getAllDayRemindTime() {
		return getAllDayReminder();
	}

	public synchronized void setAllDayReminder(long reminder) {
		allDayReminder = reminder;
	}

	public synchronized boolean getAutoSyncOnWifi() {
		return autoSyncOnWifi;
	}

	public synchronized void setAutoSyncOnWifi(boolean onWifiOnly) {
		autoSyncOnWifi = onWifiOnly;
	}

	/** Time between automatic syncs; 0 turns them off. */
	public synchronized long getSyncFrequency() {
		return syncFrequency;
	}
}
