package com.cyrovio.mailapp.view.CN21.elrario.badge.info.base;

/**
 * What a badge style needs to know to draw a badge: whether it is enabled and shown.
 */
public class BadgeInfo {
    private boolean enabled = true;
    private boolean shown;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
