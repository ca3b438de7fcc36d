/*
 * Gives the app's array resources names outside R: every field holds the id of the R.array field
 * it is set from. Code that reads these arrays through Resources.getStringArray, getIntArray or
 * obtainTypedArray therefore gets the same arrays as it would through R. Each initializer names
 * its R field directly, so renaming or removing a resource breaks the build here.
 */
package com.cyrovio.mailapp;

/** Resource ids the code names through ArrayIds: each is its R field. */
public final class ArrayIds {
    /**
     * Where a screen shows a Labels array and stores the matching Values entry, the two are
     * matched by index. Adding or reordering items in one without the other then shifts every
     * choice. The same holds for the other Names/Values and Labels/Values pairs below.
     */
    public static final int allDayReminderLabels = R.array.allDayReminderLabels;
    public static final int allDayReminderValues = R.array.allDayReminderValues;
    public static final int alternateRemindLabels = R.array.alternateRemindLabels;
    public static final int alternateRemindValues = R.array.alternateRemindValues;
    public static final int avatar_source_options = R.array.avatar_source_options;
    public static final int calendarSyncIntervalNames = R.array.calendarSyncIntervalNames;
    public static final int calendarSyncIntervalValues = R.array.calendarSyncIntervalValues;
    public static final int displayModeLabels = R.array.displayModeLabels;
    public static final int displayModeValues = R.array.displayModeValues;
    public static final int ecloud_user_level_icon = R.array.ecloud_user_level_icon;
    public static final int event_view_int_values = R.array.event_view_int_values;
    public static final int event_view_string_values = R.array.event_view_string_values;
    public static final int fetchSizeNames = R.array.fetchSizeNames;
    public static final int fetchSizeValues = R.array.fetchSizeValues;
    public static final int k = R.array.k;
    public static final int l = R.array.l;
    public static final int mail_suffixes = R.array.mail_suffixes;
    public static final int nav_icons = R.array.nav_icons;
    /**
     * The disable icons, icons and titles arrays are kept side by side; if they are read by one
     * shared index, all three must list the functions in the same order.
     */
    public static final int new_setting_function_disable_icons = R.array.new_setting_function_disable_icons;
    public static final int new_setting_function_icons = R.array.new_setting_function_icons;
    public static final int new_setting_function_titles = R.array.new_setting_function_titles;
    public static final int popFetchSizeNames = R.array.popFetchSizeNames;
    public static final int popFetchSizeValues = R.array.popFetchSizeValues;
    public static final int provider_groups = R.array.provider_groups;
    public static final int r = R.array.r;
    public static final int refreshIntervalNames = R.array.refreshIntervalNames;
    public static final int refreshIntervalValues = R.array.refreshIntervalValues;
    public static final int remindLabels = R.array.remindLabels;
    public static final int remindValues = R.array.remindValues;
    /**
     * reminderValues has no Labels field here, unlike remindValues above.
     */
    public static final int reminderValues = R.array.reminderValues;
    public static final int repeatLabels = R.array.repeatLabels;
    public static final int self_mail_suffix = R.array.self_mail_suffix;
    public static final int share_options = R.array.share_options;
    public static final int single_choice_labels = R.array.single_choice_labels;
    public static final int single_choice_values = R.array.single_choice_values;
    public static final int syncTimeNames = R.array.syncTimeNames;
    public static final int syncTimeValues = R.array.syncTimeValues;
    public static final int timeRangeLabels = R.array.timeRangeLabels;
    public static final int timeRangeValues = R.array.timeRangeValues;
}
