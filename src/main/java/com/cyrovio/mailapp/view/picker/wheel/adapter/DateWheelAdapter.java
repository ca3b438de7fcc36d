/*
 * Labels consecutive days for a wheel. Each position maps to a day count since the epoch and is
 * formatted as month, day and weekday.
 */
package com.cyrovio.mailapp.view.picker.wheel.adapter;

import java.util.Calendar;

public class DateWheelAdapter implements WheelAdapter {

    /**
     * Weekday labels ordered from Sunday, indexed by Calendar.DAY_OF_WEEK minus 1.
     */
    private String[] weekdayNames = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private int minDay;
    private int maxDay;
    private long currentMillis;

    public DateWheelAdapter(int minDay, int maxDay, Calendar date) {
        this.minDay = minDay;
        this.maxDay = maxDay;
    }

    @Override
    public int getItemCount() {
        // Both bounds are inclusive; minDay 10 and maxDay 12 give 3 items.
        return maxDay - minDay + 1;
    }

    /**
     * minDay + position counts days since the epoch; position 30 is shown as today.
     */
    @Override
    public Object getItem(int position) {
        // The long cast comes before the multiplications; without it, a count such as 19000 times
        // 86400000 would overflow int. Each value is UTC midnight, read back in the default time
        // zone.
        currentMillis = ((long) minDay + position) * 1000L * 60L * 60L * 24L;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentMillis);

        return 30 == position ? "今天" : String.valueOf(calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DATE) + "日" + weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

}
