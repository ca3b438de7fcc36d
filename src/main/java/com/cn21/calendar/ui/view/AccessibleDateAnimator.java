/*
 * Makes a view animator announce one date to accessibility services. The owner stores a time with
 * setDateMillis; a window-state-changed event then carries only that date, formatted with weekday,
 * date and year.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ViewAnimator;

public class AccessibleDateAnimator extends ViewAnimator {
    private long timeMillis;

    public AccessibleDateAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDateMillis(long dateMillis) {
        timeMillis = dateMillis;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Any text already on the event is cleared first so the spoken date replaces it. Every
        // other event type goes through the normal dispatch.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            event.getText().clear();
            String selectedDateUtterance = DateUtils.formatDateTime(getContext(),
                    timeMillis, DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY);
            event.getText().add(selectedDateUtterance);
            return true;
        } else {
            return super.dispatchPopulateAccessibilityEvent(event);
        }
    }

}
