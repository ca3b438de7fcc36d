/*
 * Empty calendar activity that adds nothing to CalendarAppActivity.
 */
package com.cn21.calendar.ui.activity;

public class CalendarEntryActivity extends CalendarAppActivity {

}
