/*
 * Construction forwards value, start and end to select, whose body is empty.
 */
package com.cn21.calendar.ui.view;

public class RangeSelector {

    public RangeSelector(int value, int start, int end) {
        select(value, start, end);
    }

    public void select(int value, int start, int end) {
    }

}
