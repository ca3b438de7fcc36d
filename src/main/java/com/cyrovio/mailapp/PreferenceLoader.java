/*
 * load and save read and write the same four keys, moving them between SharedPreferences and
 * static fields of Mail189App.
 */
package com.cyrovio.mailapp;

import android.content.SharedPreferences;

/**
 * Loads and saves the app settings that Mail189App.loadPreferences/savePreferences leave out:
 * the background mode screen and the privacy switch.
 */
public class PreferenceLoader
{
    public void load(SharedPreferences prefs)
    {
        // Defaults apply only when a key is absent: background mode 1, sync and notify on, and the
        // privacy switch off.
        Mail189App.backgroundMode = prefs.getInt("background_mode", 1);
        Mail189App.backgroundSyncEnabled = prefs.getBoolean("background_sync", true);
        Mail189App.backgroundNotifyEnabled = prefs.getBoolean("background_notify", true);
        Mail189App.privacyDisabled = prefs.getBoolean("privacy_disabled", false);
    }

    /**
     * Only fills the editor; nothing is stored until the caller commits or applies it.
     */
    public void save(SharedPreferences.Editor editor)
    {
        editor.putInt("background_mode", Mail189App.backgroundMode);
        editor.putBoolean("background_sync", Mail189App.backgroundSyncEnabled);
        editor.putBoolean("background_notify", Mail189App.backgroundNotifyEnabled);
        editor.putBoolean("privacy_disabled", Mail189App.privacyDisabled);
    }
}
