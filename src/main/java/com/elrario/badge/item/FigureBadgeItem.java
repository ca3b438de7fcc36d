package com.elrario.badge.item;

import com.elrario.badge.core.item.BadgeItem;
import com.elrario.badge.core.style.FigureStyle;

/**
 * A number badge: a badge drawn by a FigureStyle, which supplies its text and width.
 */
public class FigureBadgeItem extends BadgeItem {
    public FigureBadgeItem(FigureStyle style) {
        super(style);
    }
}
