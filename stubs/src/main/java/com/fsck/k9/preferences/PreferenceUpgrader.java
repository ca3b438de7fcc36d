// Replacement of the mail engine's PreferenceUpgrader, written from the app's calls: one step of a settings upgrade.
package com.fsck.k9.preferences;

import android.content.SharedPreferences;

public interface PreferenceUpgrader {
    void upgrade(SharedPreferences.Editor editor);
}
