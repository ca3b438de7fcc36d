/*
 * Calendar fragment inheriting all behaviour from MailAppFragment unchanged.
 */
package com.cn21.calendar.ui.fragment;

import com.cyrovio.mailapp.fragment.MailAppFragment;

public class CalendarAppFragment extends MailAppFragment {
}
