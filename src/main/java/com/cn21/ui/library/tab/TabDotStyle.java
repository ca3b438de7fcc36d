/*
 * A dot badge style for tabs that keeps the small attached look but fixes the margin at x 6, y 5,
 * as a new Point on each call.
 */
package com.cn21.ui.library.tab;

import android.content.Context;
import android.graphics.Point;

import com.cn21.ui.library.badge.design.DotBadgeStyleAttachSmall;

public class TabDotStyle extends DotBadgeStyleAttachSmall {

    public TabDotStyle(Context context) {
        super(context);
    }

    @Override
    public final Point getMargin() {
        return new Point(6,5);
    }

}
