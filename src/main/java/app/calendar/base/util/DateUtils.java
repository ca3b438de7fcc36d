package app.calendar.base.util;

/** The calendar views' name for app.calendar.cache.DateUtils. */
public class DateUtils extends app.calendar.cache.DateUtils {
}
