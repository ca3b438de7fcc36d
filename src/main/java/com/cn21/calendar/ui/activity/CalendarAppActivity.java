/*
 * Empty K9Activity subclass that the calendar activities here extend.
 */
package com.cn21.calendar.ui.activity;

import com.cyrovio.mailapp.activity.K9Activity;

public class CalendarAppActivity extends K9Activity {

}
