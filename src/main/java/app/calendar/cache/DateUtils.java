/*
 * Static date helpers that format and parse millisecond timestamps, compare calendar days, map
 * weekdays, and convert to and shift Julian day numbers. Calendar, SimpleDateFormat and
 * android.text.format.Time use the device's default time zone, except getTodayStartGmt8, which
 * fixes GMT+8. Every call builds its own formatter or Calendar, so the methods share no state.
 */
package app.calendar.cache;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     *
     * @param datestr 日期
     */
    public static int getDayOfWeek(String datestr) throws Exception{
        // Calendar numbers Sunday 1 through Saturday 7; the return below shifts this to Monday 1
        // through Sunday 7, e.g. Monday 2 gives 1 and Sunday 1 gives 7. A string not matching
        // yyyy-MM-dd throws ParseException to the caller.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(format.parse(datestr));
        int dayWeek = cal.get(Calendar.DAY_OF_WEEK);//获取Calendar对象中的星期
        if( dayWeek != 1 ) return dayWeek - 1;
        else return 7;
    }

    public static String formatDateTime(long timeMillis){
        Date date = new Date(timeMillis);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String formatTime(long timeMillis){
        Date date = new Date(timeMillis);
        return new SimpleDateFormat("HH:mm").format(date);
    }

    public static String formatMonth(long timeMillis){
        Date date = new Date(timeMillis);
        return new SimpleDateFormat("MM").format(date);
    }

    public static String formatDay(long timeMillis){
        Date date = new Date(timeMillis);
        return new SimpleDateFormat("dd").format(date);
    }

    /**
     * 格式化
     */
    public static String formatDate(long timeMillis) {
        Date date = new Date(timeMillis);
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 是否早于昨天
     */
    public static boolean isBeforeYesterday(long timeMillis){
        Calendar now = Calendar.getInstance();
        Calendar ystd = Calendar.getInstance();
        ystd.set(Calendar.YEAR, now.get(Calendar.YEAR));
        ystd.set(Calendar.MONTH, now.get(Calendar.MONTH));
        // On the first of a month this sets day 0, which the lenient Calendar rolls back to the
        // previous month's last day.
        ystd.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 1);
        ystd.set(Calendar.HOUR_OF_DAY, 0);
        ystd.set(Calendar.MINUTE, 0);
        ystd.set(Calendar.SECOND, 0);
        // now is reused to hold the input only after ystd has copied today's fields from it.
        now.setTimeInMillis(timeMillis);
        if (now.before(ystd))
            return true;
        else
            return false;
    }

    /**
     * 毫秒转换成Day
     * @param ms 毫秒
     * @return Julian Day
     */
    public static long toJulianDay(long ms) {
        Time time = new Time();
        String timezone = TimeZone.getDefault().getID();
        // clear zeroes all fields in the default zone before set(ms) fills them; normalize(true)
        // ignores DST and getJulianDay applies the zone's gmtoff, yielding the local day number.
        time.clear(timezone);
        time.set(ms);
        long millis = time.normalize(true);
        return Time.getJulianDay(millis, time.gmtoff);
    }

    /**
     * 格式化为Long
     */
    public static long parseDateMillis(String dateString){
        long currentTimeMillis=System.currentTimeMillis();
        try {
            // Any parse failure, including null input, falls back to the current time, so callers
            // cannot tell a bad string from now.
            currentTimeMillis=new SimpleDateFormat("yyyy-MM-dd").parse(dateString).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            currentTimeMillis=System.currentTimeMillis();
        }
        return currentTimeMillis;
    }

    public static long parseTime(String pattern, String dateString) {
        // Same result as parseDateWithPattern, including 0 for unparseable input.
        return parseDateWithPattern(pattern, dateString);
    }

    /**
     * 解析日期
     */
    public static long parseDateWithPattern(String pattern ,String dateString){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            // Parse errors are swallowed and leave date null, so 0 (the epoch) signals failure.
            date = sdf.parse(dateString);
        } catch (Exception e) {
        }
        if(date == null) return 0l;
        return date.getTime();
    }

    /**
     * 同一天中指定整点的时间
     */
    public static long atHourOfDay(long timeMillis,int HOUR){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, HOUR);
        calendar.set(Calendar.MINUTE, 0);
        // Seconds are cleared but milliseconds keep the input's value.
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 是否晚于当天指定整点
     */
    public static boolean isAfterHourToday(long timeMillis, int HOUR){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Compared against today's HOUR in the default zone and strictly later, so a time exactly
        // on the hour returns false.
        return timeMillis > calendar.getTimeInMillis();
    }

    /**
     * 时间是否跨天
     */
    public static boolean isDifferentDay(long endTime, long startTime){
        boolean isDifferentDay = true;
        // Either time zero or negative keeps the default true and counts as a different day.
        if (endTime > 0 && startTime > 0) {
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(new Date(endTime));
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(new Date(startTime));
            //判断跨天
            if (endCalendar.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR)
                    && endCalendar.get(Calendar.MONTH) == startCalendar.get(Calendar.MONTH)
                    && endCalendar.get(Calendar.DAY_OF_MONTH) == startCalendar.get(Calendar.DAY_OF_MONTH)) {
                isDifferentDay = false;
            }
        }
        return isDifferentDay;
    }


    /**
     * 前后推移两个月
     * @param backwards 回退还是向前推演
     */
    public static long shiftJulianDayMonthsAlt(long julianDay, boolean backwards) {
        // Computes the same result as shiftJulianDayMonths below; setJulianDay places the date at
        // local midnight and the zeroing keeps 00:00:00 before shifting.
        Time time = new Time(TimeZone.getDefault().getID());
        time.setJulianDay((int) julianDay);
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        if (backwards) {
            time.month -= 2;
        } else {
            time.month += 2;
        }
        // normalize(false) honours DST and carries month overflow into the year, e.g. month index
        // 11 plus 2 becomes index 1 of the next year; a day the target month lacks rolls into the
        // following month.
        long millis = time.normalize(false);
        return Time.getJulianDay(millis, time.gmtoff);
    }

    /**
     * 分钟规整5分钟
     * 1201 -> 1205
     * 1206 -> 1210
     */
    public static long roundUpToFiveMinutes(long timeMs){
        // Adds four minutes and floors to a multiple of 300000 ms; an exact multiple stays put,
        // and 12:00:30 becomes 12:04:30 and floors back to 12:00. Multiples are counted from the
        // epoch, not local midnight.
        return ((timeMs + 4 * 60 * 1000) / (5 * 60 * 1000)) * (5 * 60 * 1000);
    }

    /**
     * 前后推移两个月
     * @param backwards 是否回退
     */
    public static long shiftJulianDayMonths(long julianDay, boolean backwards) {
        // Same steps as shiftJulianDayMonthsAlt above.
        Time time = new Time(TimeZone.getDefault().getID());
        time.setJulianDay((int) julianDay);
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        if (backwards) {
            time.month -= 2;
        } else {
            time.month += 2;
        }
        long millis = time.normalize(false);
        return Time.getJulianDay(millis, time.gmtoff);
    }

    /**
     * 两个时间点是否是同一天
     */
    public static boolean isSameDayAsMillis(Calendar thisDayCal, long nextDayMillis){
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(nextDayMillis);
        // next uses the default zone while thisDayCal keeps whatever zone it was given.
        return thisDayCal.get(Calendar.YEAR) ==  next.get(Calendar.YEAR) &&
                thisDayCal.get(Calendar.MONTH) == next.get(Calendar.MONTH) &&
                thisDayCal.get(Calendar.DAY_OF_MONTH) == next.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isConsecutiveDay(Calendar preDay, Calendar nxtDay) {
        // Instants in different years always give false, even across a year boundary.
        if (preDay.get(Calendar.YEAR) != nxtDay.get(Calendar.YEAR)) {
            return false;
        }

        // The result depends only on WEEK_OF_YEAR and whether DAY_OF_WEEK is 1 (Calendar.SUNDAY):
        // same week with both or neither on day 1 gives true, e.g. Monday and Thursday of one
        // week; next week one higher needs next on day 1 and pre not; pre week one higher needs
        // pre on day 1 and next not.
        int preWeek = preDay.get(Calendar.WEEK_OF_YEAR);
        int nextWeek = nxtDay.get(Calendar.WEEK_OF_YEAR);

        int preWeekOfDay = preDay.get(Calendar.DAY_OF_WEEK);
        int nextWeekOfDay = nxtDay.get(Calendar.DAY_OF_WEEK);

        boolean preIsSaturday = preWeekOfDay == 1;
        boolean nextIsSaturday = nextWeekOfDay == 1;

        // 同周
        if (preWeek == nextWeek) {
            if (!preIsSaturday)
                if (!nextIsSaturday) return true;
            if (preIsSaturday)
                if (nextIsSaturday) return true;
        } else if (nextWeek - preWeek == 1) {
            if (nextIsSaturday) {
                if (!preIsSaturday) return true;
            }
        } else if (preWeek - nextWeek == 1) {
            if (preIsSaturday) {
                if (!nextIsSaturday) return true;
            }
        }
        return false;
    }

    /**
     * 获取当天的开始时间 0时0分0秒(GMT + 0 8点)
     */
    public static Date getTodayStartGmt8(){
        Calendar calendar = Calendar.getInstance();
        // Fields are read back in GMT+8 after setTimeZone, so the result is midnight there
        // whatever the device zone; e.g. at 23:30 UTC it is 07:30 next day in GMT+8, giving 16:00
        // UTC that same evening. Milliseconds are not cleared.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }


    /**
     * 根据int获取中文星期
     */
    public static String getChineseWeekday(int iCurDayOfWeek){
        String weekday = null;
        // 0 and 7 both map to Sunday, so getDayOfWeek output and a Sunday-as-0 numbering both
        // work; any other number returns null.
        switch (iCurDayOfWeek) {
            case 0:
            case 7:
                weekday = "日";
                break;
            case 1:
                weekday = "一";
                break;
            case 2:
                weekday = "二";
                break;
            case 3:
                weekday = "三";
                break;
            case 4:
                weekday = "四";
                break;
            case 5:
                weekday = "五";
                break;
            case 6:
                weekday = "六";
                break;
        }
        return weekday;
    }

}
