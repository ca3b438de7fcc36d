/*
 * Marker interface for calendar list adapters that adds nothing to ListAdapter.
 */
package com.cn21.calendar.ui.view;

import android.widget.ListAdapter;

public interface CalendarListAdapter extends ListAdapter {

}
