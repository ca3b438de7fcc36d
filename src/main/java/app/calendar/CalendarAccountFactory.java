package app.calendar;

import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

/**
 * Makes the calendar account of a mail account. Its calendar address is the mail address mapped
 * to the main address when one is recorded (CommonUtils.ensure189Address).
 */
public class CalendarAccountFactory {
	private final Account account;

	public CalendarAccountFactory(Account account) {
		this.account = account;
	}

	public CalendarAccount createAccount() {
		return new CalendarAccount(K9.app, account.getUuid(),
				CommonUtils.ensure189Address(K9.app, account.getEmail()), account.getName());
	}

	public CalendarAccount createCalendarAccount() {
		return createAccount();
	}
}
