// Replacement of the mail engine's PreferenceVersion, written from the app's calls: a settings version and the step that reaches it.
package com.fsck.k9.preferences;

public class PreferenceVersion {
    public final Integer version;
    public final PreferenceUpgrader upgrader;
    public PreferenceVersion(Integer version, PreferenceUpgrader upgrader) { this.version = version; this.upgrader = upgrader; }
}
