/*
 * A badge built on the count-carrying info of the listener package, whose class shares this one's
 * simple name. setCount casts info back to that type and stores the count for the style to draw.
 */
package com.cyrovio.mailapp.view.CN21.elrario.badge.widget;

import com.cn21.ui.library.badge.CN21BadgeRelativeLayout;
import com.cyrovio.mailapp.view.CN21.elrario.badge.core.base.Badge;
import com.cyrovio.mailapp.view.CN21.elrario.badge.core.style.BadgeDrawer;

/**
 * A badge that shows a number.
 */
public class BadgeListener extends Badge {

    public BadgeListener(CN21BadgeRelativeLayout host, BadgeDrawer style) {
        super(host, style, new com.cyrovio.mailapp.view.CN21.elrario.badge.listener.BadgeListener());
    }

    public void setCount(int count) {
        ((com.cyrovio.mailapp.view.CN21.elrario.badge.listener.BadgeListener) info).setCount(count);
    }
}
