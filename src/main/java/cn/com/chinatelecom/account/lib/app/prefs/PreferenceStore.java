package cn.com.chinatelecom.account.lib.app.prefs;

/** The SDK's preferences under the name the fingerprint pages use; see app.storage.PreferenceStore. */
public class PreferenceStore extends cn.com.chinatelecom.account.lib.app.storage.PreferenceStore {
}
