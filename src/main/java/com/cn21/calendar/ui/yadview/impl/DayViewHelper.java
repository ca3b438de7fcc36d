/*
 * ChangeListener for the day view whose constructor takes the chart and its settings and only runs
 * the superclass constructor.
 */
package com.cn21.calendar.ui.yadview.impl;

import com.cn21.calendar.ui.yadview.ChangeListener;
import com.cn21.calendar.ui.yadview.ChartSettings;
import com.cn21.calendar.ui.yadview.DayView;

public class DayViewHelper  implements ChangeListener {

    public DayViewHelper(DayView chart, ChartSettings settings) {
        super();
    }
}
