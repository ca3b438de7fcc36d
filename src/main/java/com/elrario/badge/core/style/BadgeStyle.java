package com.elrario.badge.core.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.elrario.badge.core.item.BadgeItem;

/**
 * How a badge is drawn in the rect of the view it marks.
 */
public interface BadgeStyle {
    void draw(Canvas canvas, Rect rect, BadgeItem badge);
}
