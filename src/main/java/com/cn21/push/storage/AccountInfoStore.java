/*
 * Stores registration data and per-number account bindings as encrypted strings in the
 * multi-process preference file. Each save encrypts with CryptoUtil under a fixed key name, and
 * the matching read decrypts with the same name. Every accessor drops the cached PreferenceStore
 * after use, so getPrefs builds a new one on the next call. All public methods except
 * removeKeyValue are synchronized on the instance.
 */
package com.cn21.push.storage;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.push.util.CryptoUtil;
import com.cn21.push.util.LogUtil2;
import com.cn21.push.util.PreferenceStore;

public class AccountInfoStore {
    /**
     * Replaced with null after each use and recreated by getPrefs, so go through getPrefs rather
     * than reading this field directly.
     */
    private PreferenceStore prefs;
    private final String tag = AccountInfoStore.class.getSimpleName();
    private Context context;
    /**
     * Combined with the suffix "4.2.2" in both saveRegisterInfo and getRegisterInfo; both must use
     * the same suffix or a saved value is not found.
     */
    private static final String KEY_REGISTER_INFO_JSON = "KEY_REGISTER_INFO_JSON_";

    public AccountInfoStore(Context context) {
        this.prefs = new PreferenceStore(context, "cn21_push_prefernce_multi_process");
        this.context = context;
    }

    private PreferenceStore getPrefs() {
        if (prefs == null) {
            prefs = new PreferenceStore(context, "cn21_push_prefernce_multi_process");
        }
        return prefs;
    }

    public synchronized void saveRegisterInfo(String registerInfoJson) {
        try {
            // An empty or null input is ignored, so the previously stored value is kept rather
            // than cleared.
            if (!TextUtils.isEmpty(registerInfoJson)) {
                registerInfoJson = CryptoUtil.encrypt(registerInfoJson, "DECRYPT_KEY_REGISTER_INFO_JSON");
                getPrefs().putString(KEY_REGISTER_INFO_JSON + "4.2.2", registerInfoJson);
                // Reset only after a successful put; if encryption or the put throws, the cached
                // store stays in place.
                prefs = null;
            }
        } catch (Exception e) {
            LogUtil2.logException(tag, "saveRegisterInfo", e);
        }
    }

    /**
     * 读取绑定的open_id信息
     *
     * @return bind info json
     */
    public synchronized String getBindAccountOpenIdInfo(String mobileNumber) {
        String bindAccountOpenIdInfo = null;
        try {
            // Key is the fixed prefix plus mobileNumber as text; a null mobileNumber gives a key
            // ending in "null" by Java string concatenation.
            String encryptedInfo = getPrefs().getString("KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON" + mobileNumber, "");
            if (!TextUtils.isEmpty(encryptedInfo)) {
                // Decrypts with the same key name that saveBindAccountOpenIdInfo encrypts with;
                // any exception is logged and null returned.
                bindAccountOpenIdInfo = CryptoUtil.decrypt(encryptedInfo, "DECRYPT_KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON");
            } else {
                bindAccountOpenIdInfo = null;
            }
            prefs = null;
        } catch (Exception e) {
            LogUtil2.logException(tag, "getBindAppAccountOpenIdInfo", e);
        }
        return bindAccountOpenIdInfo;
    }

    /**
     * 删除绑定的open_id信息
     */
    public synchronized void removeBindAccountOpenIdInfo(String mobileNumber) {
        removeKeyValue("KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON" + mobileNumber);
    }

    /**
     * Not synchronized itself; removeBindAccountOpenIdInfo calls it under the instance lock, but
     * direct callers do not hold it.
     */
    public void removeKeyValue(String key) {
        try {
            getPrefs().remove(key);
            prefs = null;
        } catch (Exception e) {
            LogUtil2.logException(tag, "removeKeyValue", e);
        }
    }

    /**
     * 获取已保持的注册信息
     *
     * @return registerinfo json
     */
    public synchronized String getRegisterInfo() {

        String registerInfo = null;
        try {
            // Absent or empty values return null, as does any exception during the read or
            // decryption.
            String encryptedInfo = getPrefs().getString(KEY_REGISTER_INFO_JSON + "4.2.2", "");
            if (!TextUtils.isEmpty(encryptedInfo)) {
                registerInfo = CryptoUtil.decrypt(encryptedInfo, "DECRYPT_KEY_REGISTER_INFO_JSON");
            } else {
                registerInfo = null;
            }
            prefs = null;
        } catch (Exception e) {
            LogUtil2.logException(tag, "getRegisterInfo", e);
        }

        return registerInfo;
    }

    /**
     * 保存key = KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON + mobileNumber
     * value= bindAccountOpenIdInfoJson
     */
    public synchronized void saveBindAccountOpenIdInfo(String mobileNumber, String bindAccountOpenIdInfoJson) {
        try {
            // Empty JSON is skipped, so saving an empty binding does not erase the stored one;
            // removeBindAccountOpenIdInfo does that.
            if (!TextUtils.isEmpty(bindAccountOpenIdInfoJson)) {
                bindAccountOpenIdInfoJson = CryptoUtil.encrypt(bindAccountOpenIdInfoJson, "DECRYPT_KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON");
                getPrefs().putString("KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON" + mobileNumber, bindAccountOpenIdInfoJson);
                prefs = null;
            }
        } catch (Exception e) {
            LogUtil2.logException(tag, "saveBindAppAccountOpenIdInfo", e);
        }
    }

}
