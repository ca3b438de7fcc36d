/*
 * Turns an RRULE string into public fields and back: parse clears every field, then fills them
 * from the NAME=VALUE parts, while toString and isEveryWorkday only read those fields, so they
 * reflect the last parse or values a caller set directly.
 */
package app.calendar.core.rrule;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes an RFC 5545 RRULE. Frequency codes: 1 secondly, 2 minutely, 3 hourly, 4 daily,
 * 5 monthly, 6 weekly, 7 yearly (0 none). BYDAY entries are day masks (SU 0x10000 up to SA
 * 0x400000) with an ordinal offset each (0 for none, as in "1MO" giving 1).
 */
public class RRuleParser {
	private static final String[] FREQS = {null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "MONTHLY", "WEEKLY", "YEARLY"};
	private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
	/**
	 * Monday 0x20000 through Friday 0x200000, the masks that DAYS indexes 1 to 5 get from 0x10000
	 * shifted by the index.
	 */
	private static final int WORKDAYS = 0x20000 | 0x40000 | 0x80000 | 0x100000 | 0x200000;

	public int frequency;
	public int interval;
	public int count;
	public String until;
	public int dayCount;
	public int[] dayMasks;
	public int[] dayOffsets;

	/** Unknown parts are skipped; an unknown frequency reads as 0. */
	public void parse(String rule) {
		// Resetting first means a rule without COUNT leaves 0, not the previous rule's count.
		frequency = 0;
		interval = 0;
		count = 0;
		until = null;
		dayCount = 0;
		dayMasks = null;
		dayOffsets = null;
		if (rule == null) {
			return;
		}
		for (String part : rule.split(";")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = part.substring(0, eq).trim().toUpperCase();
			String value = part.substring(eq + 1).trim().toUpperCase();
			if (name.equals("FREQ")) {
				// Starts at 1 because FREQS[0] is null and would throw on equals.
				for (int i = 1; i < FREQS.length; i++) {
					if (FREQS[i].equals(value)) {
						frequency = i;
					}
				}
			} else if (name.equals("INTERVAL")) {
				interval = parseInt(value);
			} else if (name.equals("COUNT")) {
				count = parseInt(value);
			} else if (name.equals("UNTIL")) {
				until = value;
			} else if (name.equals("BYDAY")) {
				List<int[]> days = new ArrayList<int[]>();
				for (String day : value.split(",")) {
					if (day.length() < 2) {
						continue;
					}
					// The last two letters name the day and the rest is the ordinal: "-1FR" gives
					// FR, mask 0x10000 << 5 = 0x200000, offset -1.
					String code = day.substring(day.length() - 2);
					for (int i = 0; i < DAYS.length; i++) {
						if (DAYS[i].equals(code)) {
							days.add(new int[] {0x10000 << i, parseInt(day.substring(0, day.length() - 2))});
						}
					}
				}
				dayCount = days.size();
				dayMasks = new int[dayCount];
				dayOffsets = new int[dayCount];
				for (int i = 0; i < dayCount; i++) {
					dayMasks[i] = days.get(i)[0];
					dayOffsets[i] = days.get(i)[1];
				}
			}
		}
	}

	private static int parseInt(String s) {
		try {
			// Empty text or a bare sign counts as 0, a leading plus is stripped, and non-numbers
			// give 0.
			return s.length() == 0 || s.equals("+") ? 0 : Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Weekly on Monday to Friday and nothing else. */
	public boolean isEveryWorkday() {
		if (frequency != 6 || dayCount != 5) {
			return false;
		}
		int mask = 0;
		for (int i = 0; i < dayCount; i++) {
			mask |= dayMasks[i];
		}
		// Only five distinct weekday masks OR to WORKDAYS; a repeated or weekend day leaves it
		// short.
		return mask == WORKDAYS;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (frequency > 0 && frequency < FREQS.length) {
			sb.append("FREQ=").append(FREQS[frequency]);
		}
		if (until != null) {
			sb.append(";UNTIL=").append(until);
		}
		if (count > 0) {
			sb.append(";COUNT=").append(count);
		}
		if (interval > 1) {
			sb.append(";INTERVAL=").append(interval);
		}
		if (dayCount > 0) {
			sb.append(";WKST=SU;BYDAY=");
			for (int i = 0; i < dayCount; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (dayOffsets != null && dayOffsets[i] != 0) {
					sb.append(dayOffsets[i]);
				}
				// Shifting down 16 and counting trailing zeros recovers the DAYS index: 0x80000 >>
				// 16 = 8, three zeros, WE.
				sb.append(DAYS[Integer.numberOfTrailingZeros(dayMasks[i] >> 16)]);
			}
		}
		return sb.toString();
	}
}
