/*
 * A badge built on a plain BadgeInfo, so its style gets only the enabled and shown flags and never
 * a count.
 */
package com.cyrovio.mailapp.view.CN21.elrario.badge.widget;

import com.cn21.ui.library.badge.CN21BadgeRelativeLayout;
import com.cyrovio.mailapp.view.CN21.elrario.badge.core.base.Badge;
import com.cyrovio.mailapp.view.CN21.elrario.badge.core.style.BadgeDrawer;
import com.cyrovio.mailapp.view.CN21.elrario.badge.info.base.BadgeInfo;

/**
 * A badge without a number (a dot).
 */
public class BadgeDisplay extends Badge {

    public BadgeDisplay(CN21BadgeRelativeLayout host, BadgeDrawer style) {
        super(host, style, new BadgeInfo());
    }
}
