// Replacement of the mail engine's NotificationSetting, written from the app's calls: an account's notification settings (ringtone, vibration, light).
package com.fsck.k9;

public class NotificationSetting {
    private final Account account;

    NotificationSetting(Account account) { this.account = account; }
    private String get(String k, String def) { String v = account.rawSetting(k); return v == null ? def : v; }

    /** Ringtone URI, or null for none. */
    public String getRingtone() { return get("ringtone", "content://settings/system/notification_sound"); }
    public void setRingtone(String ringtone) { account.rawSet("ringtone", ringtone); }
    /** Whether a ringtone plays. */
    public boolean shouldRing() { return Boolean.parseBoolean(get("ring", "true")) && getRingtone() != null; }
    /** Whether the phone vibrates. */
    public boolean shouldVibrate() { return Boolean.parseBoolean(get("vibrate", "false")); }
    public void setVibrate(boolean vibrate) { account.rawSet("vibrate", String.valueOf(vibrate)); }
    /** Vibration pattern. */
    public long[] getVibration() {
        int times = Integer.parseInt(get("vibrateTimes", "3"));
        long[] p = new long[times * 2];
        for (int i = 0; i < p.length; i++) p[i] = 300;
        return p;
    }
    /** Whether the LED blinks. */
    public boolean isLed() { return Boolean.parseBoolean(get("led", "true")); }
    /** LED colour. */
    public Integer getLedColor() { return Integer.valueOf(get("ledColor", String.valueOf(0xff00ff00))); }
}
