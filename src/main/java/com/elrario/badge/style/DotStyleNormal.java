/*
 * Red dot style laid out against a 750x1334 design screen, offset toward the top-right of the
 * target rect, with a margin of 6 design units right and 6 up before scaling.
 */
package com.elrario.badge.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;

import com.elrario.badge.core.style.DotStyle;

public class DotStyleNormal extends DotStyle {

    public DotStyleNormal(Context context) {
        super(context);
    }

    @Override public final int getDotColor(Context context) {
        return Color.rgb(238, 37, 45);
    }

    @Override public final Point getDesignSize() {
        return new Point(750, 1334);
    }

    @Override public final Point getOffset() {
        // Positive x selects the right edge, negative y the top edge in DotStyle.draw.
        return new Point(1, -1);
    }

    @Override public final Point getMargin() {
        return new Point(6, -6);
    }
}
