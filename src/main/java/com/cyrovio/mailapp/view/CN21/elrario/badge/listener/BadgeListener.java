package com.cyrovio.mailapp.view.CN21.elrario.badge.listener;

import com.cyrovio.mailapp.view.CN21.elrario.badge.info.base.BadgeInfo;

/**
 * Badge information with a count, for the figure style.
 */
public class BadgeListener extends BadgeInfo {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
