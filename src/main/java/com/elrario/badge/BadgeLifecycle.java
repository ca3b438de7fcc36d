package com.elrario.badge;

import android.view.ViewGroup;

import com.elrario.badge.core.container.BadgeOverlay;

/**
 * Gives a badge layout its BadgeOverlay: the overlay is laid over the layout's children while the
 * layout is attached to a window, and taken away when it is detached.
 */
public class BadgeLifecycle {
    private ViewGroup layout;
    private BadgeOverlay overlay;

    public void bind(ViewGroup layout) {
        this.layout = layout;
    }

    public void onAttachedToWindow() {
        if (layout == null || overlay != null)
            return;
        overlay = new BadgeOverlay(layout.getContext());
        layout.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onDetachedFromWindow() {
        if (layout != null && overlay != null)
            layout.removeView(overlay);
        overlay = null;
    }
}
