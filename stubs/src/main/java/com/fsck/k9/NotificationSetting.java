// Replacement of the mail engine's NotificationSetting, written from the app's calls: readable view of an account's notification settings.
package com.fsck.k9;

public class NotificationSetting {
    private final f s;
    NotificationSetting(f s) { this.s = s; }
    public boolean shouldRing() { return s.g(); }
    public String getRingtone() { return s.b(); }
    public boolean shouldVibrate() { return s.h(); }
    public long[] getVibration() { return s.e(); }
    public boolean isLed() { return s.f(); }
    public String getLedColor() { return String.valueOf(s.a()); }
}
