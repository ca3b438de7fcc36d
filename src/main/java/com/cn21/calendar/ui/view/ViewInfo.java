/*
 * Plain public holder pairing an index and a time with an EventInstance.
 */
package com.cn21.calendar.ui.view;

import app.calendar.EventInstance;

public class ViewInfo {
    public int index;
    public long time;
    public EventInstance owner;
}
