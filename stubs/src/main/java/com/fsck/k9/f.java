// Replacement of the mail engine's per-account notification settings under a short name, written from the app's calls.
package com.fsck.k9;

public class f {
    /** Picture policy constant used by account setup. */
    public static final Account.ShowPictures ALWAYS = Account.ShowPictures.ALWAYS;
    private final Account account;

    f(Account account) { this.account = account; }
    private String get(String k, String def) { String v = account.rawSetting(k); return v == null ? def : v; }

    /** Ringtone URI, or null for none. */
    public String b() { return get("ringtone", "content://settings/system/notification_sound"); }
    public void a(String ringtone) { account.rawSet("ringtone", ringtone); }
    /** Whether a ringtone plays. */
    public boolean g() { return Boolean.parseBoolean(get("ring", "true")) && b() != null; }
    /** Whether the phone vibrates. */
    public boolean h() { return Boolean.parseBoolean(get("vibrate", "false")); }
    public void c(boolean vibrate) { account.rawSet("vibrate", String.valueOf(vibrate)); }
    /** Vibration pattern. */
    public long[] e() {
        int times = Integer.parseInt(get("vibrateTimes", "3"));
        long[] p = new long[times * 2];
        for (int i = 0; i < p.length; i++) p[i] = 300;
        return p;
    }
    /** Whether the LED blinks. */
    public boolean f() { return Boolean.parseBoolean(get("led", "true")); }
    /** LED colour. */
    public Integer a() { return Integer.valueOf(get("ledColor", String.valueOf(0xff00ff00))); }
}
