package com.cn21.calendar.ui.view;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * Chinese lunar date of a Gregorian day, from the platform's ChineseCalendar. The text is the
 * lunar day ("初一" to "三十"); on the first day of a lunar month the month name ("正月", "闰四月")
 * stands instead, unless withDay is set, which always gives the day.
 */
class LunarProvider {
	private static final String[] MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月"};
	private static final String[] TENS = {"初", "十", "廿", "三"};
	private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

	/** month is 1-based. */
	public String getLunarText(int year, int month, int day, boolean withDay) {
		ChineseCalendar lunar = new ChineseCalendar();
		lunar.setTimeInMillis(new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis());
		int lunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
		if (lunarDay == 1 && !withDay) {
			String name = MONTHS[lunar.get(ChineseCalendar.MONTH)];
			return lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" + name : name;
		}
		if (lunarDay == 10) {
			return "初十";
		}
		if (lunarDay == 20) {
			return "二十";
		}
		if (lunarDay == 30) {
			return "三十";
		}
		return TENS[lunarDay / 10] + DIGITS[(lunarDay - 1) % 10];
	}
}
