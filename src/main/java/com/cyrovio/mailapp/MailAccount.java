/*
 * Extends the base mail account with per-account settings that are stored in the shared
 * preferences, an SMS-notification setting kept as a JSON string, a signature built from stored
 * personal details, and helpers for cloud-storage access tokens. Most stored values use keys that
 * begin with getUuid(). The token refresh time is keyed by getEmail() and one display-count key is
 * app-wide. Methods that touch preferences are synchronized on this object, and each write ends
 * with a synchronous commit(). Call setMailBoxInfo before bindSpecialFolders, or the binding does
 * nothing.
 */
package com.cyrovio.mailapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.MailBoxManager;
import com.cn21.android.utils.MailboxConfig;
import com.cn21.sdk.ecloud.netapi.ECloudServiceFactory;
import com.cn21.sdk.ecloud.netapi.bean.AccessTokenBean;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cyrovio.mailapp.mailapi.data.AccountEcloudFolderIData;
import com.cyrovio.mailapp.mailapi.data.EcloudUserInfo;
import com.cyrovio.mailapp.mailapi.data.SignatureAndPersonalInfo;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import com.google.gson.Gson;

import java.io.IOException;

/**
 * Adds per-account settings to the base Account; most are stored in the shared preferences under
 * keys prefixed with getUuid().
 */
public class MailAccount extends Account {

    /**
     * Stays null until setMailBoxInfo is called, and bindSpecialFolders skips all work while it is
     * null.
     */
    private MailboxConfig mailBoxInfo = null;

    public MailAccount(Preferences preferences, String uuid) {
        super(preferences, uuid);
    }

    public MailAccount(Context context) {
        super(context);
    }

    /**
     * Only stores the reference, so later changes to the config object are seen by the next
     * bindSpecialFolders call.
     */
    public void setMailBoxInfo(MailboxConfig info){
        mailBoxInfo = info;
    }

    /**
     * Only delegates, but holds this object's lock so loading cannot overlap the synchronized
     * preference methods below.
     */
    @Override
    protected synchronized void loadAccount(Preferences preferences) {
       super.loadAccount(preferences);
    }

    @Override
    public synchronized void save(Preferences preferences) {
        super.save(preferences);
    }

    /**
     * Looks up the config keys "Sent", "Drafts", "Junk" and "Trash" in turn. Each one found
     * overwrites the matching folder name ("Junk" sets the spam folder), and a missing key leaves
     * that folder name unchanged.
     */
    public void bindSpecialFolders() {
        // 云邮箱强制绑定
        if (mailBoxInfo != null && mailBoxInfo.folders != null) {
            MailboxConfig.MailboxFolder folder = mailBoxInfo.folders.get("Sent");
            if (folder != null) {
                setSentFolderName(folder.name);
            }

            folder = mailBoxInfo.folders.get("Drafts");
            if (folder != null) {
                setDraftsFolderName(folder.name);
            }

            folder = mailBoxInfo.folders.get("Junk");
            if (folder != null) {
                setSpamFolderName(folder.name);
            }

            folder = mailBoxInfo.folders.get("Trash");
            if (folder != null) {
                setTrashFolderName(folder.name);
            }
        }
    }


    /**
     * folderName must not be null, because startsWith is called on it before the base check.
     */
    @Override
    public boolean isDisplayableFolder(String folderName) {
        // 以%X-开头的文件夹直接返回true
        if (folderName.startsWith("%X-"))
        {
            return true;
        }
        return super.isDisplayableFolder(folderName);
    }

    /**
     * Reads a plain in-memory field that starts at 2. No code in this class writes it to the
     * preferences.
     */
    public int getMode() {
        return mode;
    }

    private int mode = 2;

    public void setMode(int i) {
        mode = i;
    }

    /**
     * Overwrites both values on every call, so the last save wins. commit() writes synchronously
     * before the method returns.
     */
    public synchronized void saveEcloudUserInfo(Preferences preferences, EcloudUserInfo userInfo) {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        // Keys carry the getUuid() prefix so each account's values stay separate; method delete() removes the
        // same keys.
        editor.putLong(getUuid() + ".ecloud_capacity", userInfo.capacity);
        editor.putLong(getUuid() + ".ecloud_available", userInfo.available);
        editor.commit();
    }

    /**
     * Both values default to -1 when never saved, which lets callers tell "unknown" apart from a
     * real zero.
     */
    public synchronized EcloudUserInfo getEcloudUserInfo(Preferences preferences) {
        EcloudUserInfo eInfo = new EcloudUserInfo();
        SharedPreferences juSharedPrefs = preferences.getPreferences();
        eInfo.capacity = juSharedPrefs.getLong(getUuid() + ".ecloud_capacity", -1);
        eInfo.available = juSharedPrefs.getLong(getUuid() + ".ecloud_available", -1);
        return eInfo;
    }

    public synchronized void saveEcloudFolderData(Preferences preferences, AccountEcloudFolderIData data) {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        editor.putString(getUuid() + ".ecloud_folder_id", data.folderId);
        editor.putString(getUuid() + ".ecloud_folder_name", data.folderName);
        editor.commit();
    }

    /**
     * Returns empty strings rather than null when nothing has been saved.
     */
    public synchronized AccountEcloudFolderIData getEcloudFolderData(Preferences preferences) {
        AccountEcloudFolderIData eInfo = new AccountEcloudFolderIData();
        SharedPreferences juSharedPrefs = preferences.getPreferences();
        eInfo.folderId = juSharedPrefs.getString(getUuid() + ".ecloud_folder_id", "");
        eInfo.folderName = juSharedPrefs.getString(getUuid() + ".ecloud_folder_name", "");
        return eInfo;
    }

    /**
     * Runs the base cleanup, then removes the extension keys. Any new "getUuid() + ..." key should be
     * added here too. Folder and token refresh times use other key shapes and are not removed
     * here.
     */
    @Override
    protected synchronized void delete(Preferences preferences) {
        // The base cleanup runs first. The fixed keys are then queued on one editor and applied
        // together by the single commit at the end.
        super.delete(preferences);
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        editor.remove(getUuid() + ".flowPay");
        editor.remove(getUuid() + ".ecloud_capacity");
        editor.remove(getUuid() + ".ecloud_available");
        editor.remove(getUuid() + ".userPermitted");
        editor.remove(getUuid() + ".custom_signature");
        editor.remove(getUuid() + ".ecloud_folder_id");
        editor.remove(getUuid() + ".ecloud_folder_name");
        editor.remove(getUuid() + ".password_error_prompt_time");
        // Removals are queued on the editor and only applied at commit, so this loop does not
        // change the map it is reading. For uuid "u1", keys such as "u1_extra.storeTunnelUri" are
        // removed.
        for (String key : preferences.getPreferences().getAll().keySet()) {
            if (key.startsWith(getUuid() + "_extra.")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public synchronized SignatureAndPersonalInfo getSignatureInfo() {
        // Reads through the global Preferences of the K9.app context.
        return loadSignatureInfo(Preferences.getPreferences(K9.app));
    }

    /**
     * Stores the whole object as one Gson JSON string, and loadSignatureInfo reads it back with
     * the same key.
     */
    public synchronized void saveSignatureInfo(Preferences preferences, SignatureAndPersonalInfo sap) {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        Gson jParser = new Gson();
        String json = jParser.toJson(sap);
        editor.putString(getUuid() + ".custom_signature", json);
        editor.commit();
    }

    public synchronized SignatureAndPersonalInfo loadSignatureInfo(Preferences preferences) {
        SharedPreferences juSharedPrefs = preferences.getPreferences();
        // When no signature was ever saved this is the empty string, and Gson returns null for
        // empty input. Callers such as getAccountSignature must therefore handle null.
        String eJsonStr = juSharedPrefs.getString(getUuid() + ".custom_signature", "");

        Gson jParser = new Gson();
        return jParser.fromJson(eJsonStr, SignatureAndPersonalInfo.class);
    }

    /**
     * A null or empty userName falls back to the stored credential. A "$WGTK$" prefix marks an
     * existing access token, and substring(6) strips those six characters, so "$WGTK$abc" sends
     * "abc". Any other value is sent as a password for account getEmail(). Returns null if there is no
     * credential.
     */
    public AccessTokenBean getAccessToken(String userName) throws IOException, ECloudResponseException {
        if (TextUtils.isEmpty(userName)) {
            userName = CommonUtils.getCredential(this);
        }
        // Stays null only when no name was passed and getCredential also yields null, and then the
        // method returns null without a network call.
        if (userName != null) {
            if (!userName.startsWith("$WGTK$")) {
                return ECloudServiceFactory.get().createSessionService().getAccessTokenByPassword(getEmail(), userName);
            } else {
                return ECloudServiceFactory.get().createSessionService().getAccessTokenBye189AccessToken(userName.substring(6));
            }
        }
        return null;
    }

    /**
     * A null setting or a failed serialization both store "", which canSendSmsNotify and
     * shouldNotifySms treat as "no setting".
     */
    public void setSmsNotifySetting(SmsNotifyInfo.SmsNotifySetting smsSetting) {
        if (smsSetting == null) {
            smsNotifyJson = "";
        } else {
            try {
                smsNotifyJson = new Gson().toJson(smsSetting);
            } catch (Exception e) {
                smsNotifyJson = "";
            }
        }
    }

    /**
     * Returns null when the stored string is empty or cannot be parsed, because parse exceptions
     * are swallowed.
     */
    public SmsNotifyInfo.SmsNotifySetting getSmsNotifySetting() {
        SmsNotifyInfo.SmsNotifySetting obj = null;
        try {
            obj = new Gson().fromJson(smsNotifyJson, SmsNotifyInfo.SmsNotifySetting.class);
        } catch (Exception e) {
        }
        return obj;
    }

    // 检查是否可用短信通知
    public boolean canSendSmsNotify() {
        // All three must hold: an operator account, isOperatorAccountConfirmed(), and a non-empty stored setting.
        if (!AccountUtils.isOperatorAccount(this)) {
            return false;
        }
        if (!isOperatorAccountConfirmed()) {
            return false;
        }
        // Only checks that a string is stored. The string is not parsed here.
        return !TextUtils.isEmpty(smsNotifyJson);
    }

    // 是否给该号码发送
    public boolean shouldNotifySms(String address) {
        if (TextUtils.isEmpty(smsNotifyJson)) {
            return false;
        }
        // Unlike getSmsNotifySetting, a parse error is not caught here and reaches the caller.
        SmsNotifyInfo.SmsNotifySetting setting = new Gson().fromJson(this.smsNotifyJson, SmsNotifyInfo.SmsNotifySetting.class);
        if (setting == null) {
            return false;
        }
        String sendList = setting.sendList;
        String notifyMethod = setting.notifyMethod;
        if (notifyMethod == null || "-1".equals(notifyMethod)) {
            return false;
        } else {
            if (notifyMethod.equals("11")) {
                return true;
            } else if (setting.notifyMethod.equals("13")) {
                if (TextUtils.isEmpty(sendList)) {
                    return false;
                } else if (sendList.contains(address)) {
                    return true;
                } else {
                    return false;
                }
            } else if (setting.notifyMethod.equals("12")) {
                // 不为空，且包含，才不发送
                if (TextUtils.isEmpty(sendList)) {
                    return true;
                } else {
                    return !sendList.contains(address);
                }
            }
        }
        return false;
    }

    /**
     * Returns false unless the flavor is enabled and isImap() holds. After that, a domain config
     * decides. With no address, domain or config, it returns true.
     */
    public boolean isMailBoxEnabled() {
        // 默认开启邮箱提醒
        if (!(AppFlavor.isEnabled() && isImap())) {
            return false;
        }

        // An empty email or domain skips the config lookup and falls through to the default true.
        String eMail = getEmail();
        if (!TextUtils.isEmpty(eMail)) {
            String domain = CommonUtils.getDomain(eMail);
            if (!TextUtils.isEmpty(domain)) {
                MailboxConfig config = MailBoxManager.getInstance(K9.app).getMailBox(domain);
                if (config != null) {
                    return config.notifyEnabled;
                }
            }
        }

        return true;
    }

    @Override
    public synchronized String getAccountSignature() {
        // Lines are joined in a fixed order: name, company, job, address, phone, other. Only
        // address and phone get a resource label before the value. For example, name "Sam" with
        // phone "123" gives "Sam\n" + phone label + "123". If the name is empty, the result starts
        // with "\n".
        SignatureAndPersonalInfo sap = loadSignatureInfo(Preferences.getPreferences(K9.app));
        String signature = "";
        if (sap != null) {
            String name = sap.name;
            String company = sap.company;
            String job = sap.job;
            String address = sap.address;
            String phone = sap.phone;
            String other = sap.other;
            if (!TextUtils.isEmpty(name)) {
                String nameStr = K9.app.getResources().getString(R.string.set_personal_info_name);
                signature += name;
            }
            if (!TextUtils.isEmpty(company)) {
                String companyStr = K9.app.getResources().getString(R.string.set_personal_info_company);
                signature += "\n" + company;
            }
            if (!TextUtils.isEmpty(job)) {
                String jobStr = K9.app.getResources().getString(R.string.set_personal_info_job);
                signature += "\n" + job;
            }
            if (!TextUtils.isEmpty(address)) {
                signature += "\n" + K9.app.getResources().getString(R.string.set_personal_info_address) + address;
            }
            if (!TextUtils.isEmpty(phone)) {
                signature += "\n" + K9.app.getResources().getString(R.string.set_personal_info_phone) + phone;
            }
            if (!TextUtils.isEmpty(other)) {
                signature += "\n" + other;
            }
        }
        // An empty result, including the case where no info is stored, falls back to the base
        // signature.
        if (!TextUtils.isEmpty(signature)) {
            return signature;
        }
        return super.getAccountSignature();
    }

    public String smsNotifyJson;

    public String getLocalizedFolderName(Context context, String folderName) {
        // The comparisons run in order and the first match wins. A folder that is both trash and
        // sent, for example, is shown as trash. folderName must not be null.
        if (folderName.equals(getTrashFolderName())) {
            return context.getResources().getString(R.string.special_mailbox_name_trash);
        } else if (folderName.equals(getSentFolderName())) {
            return context.getResources().getString(R.string.special_mailbox_name_sent);
        } else if (folderName.equals(getDraftsFolderName())) {
            return context.getResources().getString(R.string.special_mailbox_name_drafts);
        } else if (folderName.equals(getSpamFolderName())) {
            return context.getResources().getString(R.string.special_mailbox_name_spam);
        } else if (folderName.equals(getTrashFolderName())) {
            return context.getResources().getString(R.string.search_all_folders_title);
        } else if (!TextUtils.isEmpty(getEmail()) && getEmail().endsWith("@gmail.com") && folderName.startsWith("[Gmail]/")) {
            return folderName.substring(8);
        } else {
            return folderName;
        }
    }

    /**
     * Same result as getAccessToken, including the null return and thrown exceptions.
     */
    public AccessTokenBean getECloudAccessToken(String userName) throws IOException, ECloudResponseException {
        return getAccessToken(userName);
    }

    /**
     * Same stored values as getEcloudUserInfo, with -1 when nothing has been saved.
     */
    public EcloudUserInfo getEcloudSpaceInfo(Preferences preferences) {
        return getEcloudUserInfo(preferences);
    }

    /** How mail is collected: the account's mail collect mode (2 = only when the user asks). */
    public int getReceiveMode() {
        return getMailCollectMode();
    }

    /**
     * Returns the same value as getReceiveMode.
     */
    public int getMessageModelType() {
        return getMailCollectMode();
    }

    public String getFolderDisplayName(Context context, String folderName) {
        return getLocalizedFolderName(context, folderName);
    }

    /** An extra setting of this account, kept in the preferences under getUuid() + "_extra." + key. */
    public synchronized void b(String key, String value) {
        // Writes straight to the global Preferences rather than a passed-in instance, and commits
        // at once. delete removes every key with this "_extra." prefix.
        Preferences.getPreferences(K9.app).getPreferences().edit().putString(getUuid() + "_extra." + key, value).commit();
    }

    /** Proxy (tunnel) URI for the incoming server, e.g. "http://host:port". */
    public void setStoreTunnelUri(String tunnelUri) {
        // Stored under getUuid() + "_extra.storeTunnelUri", so delete clears it.
        b("storeTunnelUri", tunnelUri);
    }

    /** Proxy (tunnel) URI for the outgoing server. */
    public void setTransportTunnelUri(String tunnelUri) {
        // Stored under getUuid() + "_extra.transportTunnelUri", so delete clears it.
        b("transportTunnelUri", tunnelUri);
    }

    /** SMS notification can be offered for this account (see canSendSmsNotify). */
    public boolean isSmsNotifySupported() {
        return canSendSmsNotify();
    }

    /** Whether an SMS notice is sent for mail from this sender (see shouldNotifySms). */
    public boolean isSmsNotifyOn(String address) {
        return shouldNotifySms(address);
    }

    /** Whether SMS are sent through the phone's own messaging rather than the mail service. */
    public synchronized boolean isUseLocalSms(Preferences p) {
        // Returns false when the key was never written. No method in this class writes this key.
        return p.getPreferences().getBoolean(getUuid() + "_use_local_sms", false);
    }

    /** Marks a folder of this account; the mark is kept in the preferences until unmarkFolder. */
    public synchronized void markFolder(Preferences prefs, String folderName) {
        // For uuid "u1" and folder "INBOX" the key is "u1_INBOX_marked". delete does not remove
        // it.
        prefs.getPreferences().edit().putBoolean(getUuid() + "_" + folderName + "_marked", true).commit();
    }

    public synchronized void unmarkFolder(Preferences prefs, String folderName) {
        // Removing a key that is absent is harmless, so unmarking twice is fine.
        prefs.getPreferences().edit().remove(getUuid() + "_" + folderName + "_marked").commit();
    }

    /**
     * True while the user has not picked an app-wide display count ("mailDisplayCount").
     */
    public boolean usesDefaultDisplayCount() {
        // The key is global, so the answer is the same for every account.
        return !Preferences.getPreferences(K9.app).getPreferences().contains("mailDisplayCount");
    }

    /**
     * The password-error screen is offered at most once a day per account.
     */
    public synchronized boolean shouldPromptPasswordError(Preferences p) {
        // With no saved time, last is 0, so the first check is always true.
        long last = p.getPreferences().getLong(getUuid() + ".password_error_prompt_time", 0);
        // 24 * 60 * 60 * 1000L is 86,400,000 ms. The L suffix makes the product a long.
        return System.currentTimeMillis() - last >= 24 * 60 * 60 * 1000L;
    }

    public synchronized void markPasswordErrorPrompted(Preferences p) {
        // Saves the current time, which starts a new 24-hour window for shouldPromptPasswordError.
        p.getPreferences().edit().putLong(getUuid() + ".password_error_prompt_time", System.currentTimeMillis()).commit();
    }

    /**
     * 上次刷新时间，即上次尝试刷新的时间
     */
    public synchronized long getFolderRefreshTime(Preferences p, String folderName) {

        // For uuid "u1" and folder "INBOX" the key is "u1_INBOX_refresh_time". It returns 0 when
        // the time was never set or has been cleared.
        return p.getPreferences().getLong(getUuid() + "_" + folderName
                + "_refresh_time", 0);

    }

    /**
     * 更新上次刷新时间
     */
    public synchronized void setFolderRefreshTime(Preferences p, String folderName) {
        SharedPreferences.Editor editor = p.getPreferences().edit();
        // Records the time of the attempt, not of a successful refresh, matching
        // getFolderRefreshTime.
        editor.putLong(getUuid() + "_" + folderName
                + "_refresh_time", System.currentTimeMillis());
        editor.commit();
    }


    /**
     * 重置上次刷新时间
     */
    public synchronized void clearFolderRefreshTime(Preferences p, String folderName) {
        SharedPreferences.Editor editor = p.getPreferences().edit();
        // After removal, getFolderRefreshTime returns 0, which is older than any real time.
        editor.remove(getUuid() + "_" + folderName
                + "_refresh_time");
        editor.commit();

    }

    /**
     * 上一次token刷新的时间
     *
     * return 上次刷新token的时间
     *
     * **/
    public synchronized long getTokenRefreshTime(Preferences p) {

        // Keyed by getEmail(), unlike the getUuid()-prefixed keys.
        return p.getPreferences().getLong(getEmail() + "_token_refresh_time", 0);

    }

    /**
     * 是否需要刷新token
     *
     * return true: 距上次刷新已超过最短刷新时长
     * **/
    public boolean isTokenRefreshDue(Preferences p) {
        // Two accounts with the same email share this value, because the key is built from
        // getEmail().
        long oldS = getTokenRefreshTime(p);

        // 30 * 1000 is 30,000 ms. If the last refresh was 0 (never), the gap is the whole current
        // time, so the check is true.
        if (System.currentTimeMillis() - oldS >= TOKEN_REFRESH_POLICY_SECOND * 1000) {
            // 刷新时间已经过去很久 需要刷新
            return true;
        }

        return false;
    }

    /**
     * 更新上次刷新token时间
     *
     * **/
    public synchronized void markTokenRefreshed(Preferences p) {
        // Must be called after a refresh, or isTokenRefreshDue keeps returning true.
        long newS = System.currentTimeMillis();
        SharedPreferences.Editor editor = p.getPreferences().edit();
        editor.putLong(getEmail() + "_token_refresh_time", newS);

        editor.commit();
    }

    /**
     * 最短的刷新时长为30秒
     * **/
    private static final int TOKEN_REFRESH_POLICY_SECOND = 30;
}
