/*
 * Ties the info's shown flag to membership in the host layout. show sets the flag and then adds
 * this painter to the host; dismiss clears it and then removes it. The host calls paint, which
 * hands the canvas, the bounds and the info to the style. isShowing reads the flag, not the host.
 */
package com.cyrovio.mailapp.view.CN21.elrario.badge.core.base;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.cn21.ui.library.badge.CN21BadgeRelativeLayout;
import com.cyrovio.mailapp.view.CN21.elrario.badge.core.style.BadgeDrawer;
import com.cyrovio.mailapp.view.CN21.elrario.badge.info.base.BadgeInfo;

/**
 * A badge on a badge layout: its style draws it from its information while it is showing.
 */
public abstract class Badge implements CN21BadgeRelativeLayout.BadgePainter {
    private final CN21BadgeRelativeLayout host;
    private final BadgeDrawer style;
    protected final BadgeInfo info;

    protected Badge(CN21BadgeRelativeLayout host, BadgeDrawer style, BadgeInfo info) {
        this.host = host;
        this.style = style;
        this.info = info;
    }

    public boolean isShowing() {
        return info.isShown();
    }

    public void show() {
        info.setShown(true);
        host.addBadge(this);
    }

    public void dismiss() {
        info.setShown(false);
        host.removeBadge(this);
    }

    @Override
    public void paint(Canvas canvas, Rect bounds) {
        style.draw(canvas, bounds, info);
    }
}
