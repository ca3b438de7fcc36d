package com.elrario.badge.core.item;

import com.elrario.badge.core.style.BadgeStyle;

/**
 * A badge an overlay draws with its style; it is active while it has a style and drawn while
 * visible.
 */
public class BadgeItem {
    private final BadgeStyle style;
    private boolean visible = true;

    public BadgeItem(BadgeStyle style) {
        this.style = style;
    }

    public BadgeStyle getStyle() {
        return style;
    }

    public boolean isActive() {
        return style != null;
    }

    public boolean isShown() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
