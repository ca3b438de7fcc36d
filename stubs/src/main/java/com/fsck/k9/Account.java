// Replacement of the mail engine's Account, written from the app's calls: settings live in SharedPreferences keyed by the account UUID.
package com.fsck.k9;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cn21.android.k9ext.factory.MailComponents;
import com.fsck.k9.crypto.CryptoProvider;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.store.LocalStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Account implements BaseAccount {
    /** Policy for showing remote pictures. */
    public enum ShowPictures { NEVER, ALWAYS, ONLY_FROM_CONTACTS }
    /** Which folders a search covers. */
    public enum Searchable { ALL, DISPLAYABLE, NONE }
    /** Folder selection used for sync and push. */
    public enum FolderMode { NONE, ALL, FIRST_CLASS, FIRST_AND_SECOND_CLASS, NOT_SECOND_CLASS }
    public enum MessageFormat { TEXT, HTML }
    public enum QuoteStyle { PREFIX, HEADER }

    public static final String SEARCH_ALL_FOLDER = "%X-search-all";
    private static final String[] NETWORK_TYPES = {"MOBILE", "WIFI", "OTHER"};

    private final String uuid;
    private final Map<String, String> values = new HashMap<String, String>();
    /** Keys this object changed since it was loaded: a save writes only these, so other keys under the UUID (the app's own) stay untouched. */
    private final java.util.Set<String> changed = new java.util.HashSet<String>();
    private Context context;

    /** A new account with a fresh UUID and the next free account number. */
    public Account(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        uuid = UUID.randomUUID().toString();
        Preferences p = Preferences.getPreferences(this.context);
        set("accountNumber", String.valueOf(p.nextAccountNumber()));
        set("inboxFolderName", "INBOX");
        set("autoExpandFolderName", "INBOX");
        set("draftsFolderName", "Drafts");
        set("sentFolderName", "Sent");
        set("trashFolderName", "Trash");
        set("spamFolderName", "Junk");
        set("archiveFolderName", "Archive");
        set("outboxFolderName", "OUTBOX");
        set("displayCount", String.valueOf(K9.DEFAULT_DISPLAY_COUNT));
        set("automaticCheckIntervalMinutes", "-1");
        set("enabled", "true");
    }

    /** An account loaded from the preferences under its UUID. */
    public Account(Preferences preferences, String uuid) {
        this.uuid = uuid;
        this.context = preferences.getContext();
        loadAccount(preferences);
    }

    // ---- storage ----
    private String key(String k) { return uuid + "." + k; }
    private synchronized String get(String k) { return values.get(k); }
    private synchronized void set(String k, String v) { if (v == null) values.remove(k); else values.put(k, v); changed.add(k); }
    private String str(String k, String def) { String v = get(k); return v == null ? def : v; }
    private int num(String k, int def) { try { String v = get(k); return v == null ? def : Integer.parseInt(v); } catch (NumberFormatException e) { return def; } }
    private boolean bool(String k, boolean def) { String v = get(k); return v == null ? def : Boolean.parseBoolean(v); }
    private void setNum(String k, int v) { set(k, String.valueOf(v)); }
    private void setBool(String k, boolean v) { set(k, String.valueOf(v)); }
    private <E extends Enum<E>> E en(Class<E> c, String k, E def) { try { String v = get(k); return v == null ? def : Enum.valueOf(c, v); } catch (IllegalArgumentException e) { return def; } }

    /** Loads this account's values from the preferences. */
    protected synchronized void loadAccount(Preferences preferences) {
        values.clear();
        changed.clear();
        String prefix = uuid + ".";
        for (Map.Entry<String, ?> en : preferences.getPreferences().getAll().entrySet()) {
            if (en.getKey().startsWith(prefix) && en.getValue() instanceof String) values.put(en.getKey().substring(prefix.length()), (String) en.getValue());
        }
    }

    /** Saves this account and adds its UUID to the account list. */
    public synchronized void save(Preferences preferences) {
        SharedPreferences.Editor ed = preferences.getPreferences().edit();
        for (String k : changed) {
            if (values.containsKey(k)) ed.putString(key(k), values.get(k)); else ed.remove(key(k));
        }
        ed.commit();
        changed.clear();
        preferences.addAccountUuid(uuid);
    }

    /** Removes this account's values from the preferences and drops it from the account list. */
    protected synchronized void delete(Preferences preferences) {
        SharedPreferences sp = preferences.getPreferences();
        SharedPreferences.Editor ed = sp.edit();
        String prefix = uuid + ".";
        for (String k : sp.getAll().keySet()) if (k.startsWith(prefix)) ed.remove(k);
        ed.commit();
        preferences.removeAccountUuid(uuid);
    }

    // ---- identity of the account ----
    public String getUuid() { return uuid; }
    public String getEmail() { return get("email"); }
    public void setEmail(String email) { set("email", email); }
    public String getMailName() { return getName(); }
    public String getDescription() { return get("description"); }
    public void setDescription(String d) { set("description", d); }
    public String getName() { return str("name", ""); }
    public void setName(String n) { set("name", n); }
    public String getSignature() { return str("signature", ""); }
    /** The signature the account-signature screens show and mail gets; the app's subclass builds it from the personal info. */
    public String getAccountSignature() { return getSignature(); }
    public void setSignature(String s) { set("signature", s); }
    public String getAlwaysBcc() { return get("alwaysBcc"); }
    public int getAccountNumber() { return num("accountNumber", 0); }

    // ---- servers ----
    public String getStoreUri() { return get("storeUri"); }
    public void setStoreUri(String uri) { set("storeUri", uri); }
    public String getTransportUri() { return get("transportUri"); }
    public void setTransportUri(String uri) { set("transportUri", uri); }
    /** Address of the store server that the last connection reached. */
    public void setStoreIp(String ip) { set("storeIp", ip); }
    /** Address of the transport server that the last connection reached. */
    public void setTransportIp(String ip) { set("transportIp", ip); }
    public String getServerIp() { return get("storeIp"); }
    public void setCompression(String networkType, boolean compress) { setBool("useCompression." + networkType, compress); }
    public boolean useCompression(String networkType) { return bool("useCompression." + networkType, true); }
    public void setIncomingServerLabel(String label) { set("incomingServerLabel", label); }
    public void setServerLabel(String label) { set("serverLabel", label); }
    public void setOutgoingServerLabel(String label) { set("outgoingServerLabel", label); }
    public void setForwardLabel(String label) { set("forwardLabel", label); }
    public void setPersonalLabel(String label) { set("personalLabel", label); }

    /** Token of the operator sign-in, when the account has one. */
    public String getOpenId() { return get("openId"); }
    public void setOpenId(String openId) { set("openId", openId); }
    public void setAccountToken(String loginToken) { set("loginToken", loginToken); }
    public String getAccountToken() { return get("loginToken"); }
    public String getRequestId() { return get("requestId"); }
    /** How the account was added: "0", "1", "2" or null. */
    public String getAccountSource() { return get("accountSource"); }
    public String getEAccountName() { return get("eAccountName"); }
    public boolean isEAccountLogin() { return bool("eAccountLogin", false); }
    public void setEAccountLogin(boolean v) { setBool("eAccountLogin", v); }

    // ---- folders ----
    public String getInboxFolderName() { return str("inboxFolderName", "INBOX"); }
    public String getInboxFolder() { return getInboxFolderName(); }
    public void setInboxFolderName(String name) { set("inboxFolderName", name); }
    public String getAutoExpandFolderName() { return str("autoExpandFolderName", getInboxFolderName()); }
    public String getDefaultFolder() { return getAutoExpandFolderName(); }
    public void setAutoExpandFolderName(String name) { set("autoExpandFolderName", name); }
    public String getDraftsFolderName() { return str("draftsFolderName", "Drafts"); }
    public void setDraftsFolderName(String name) { set("draftsFolderName", name); }
    public String getSentFolderName() { return str("sentFolderName", "Sent"); }
    public void setSentFolderName(String name) { set("sentFolderName", name); }
    public String getTrashFolderName() { return str("trashFolderName", "Trash"); }
    public void setTrashFolderName(String name) { set("trashFolderName", name); }
    public String getSpamFolderName() { return str("spamFolderName", "Junk"); }
    public void setSpamFolderName(String name) { set("spamFolderName", name); }
    public void setArchiveFolderName(String name) { set("archiveFolderName", name); }
    public String getOutboxFolderName() { return str("outboxFolderName", "OUTBOX"); }
    public String getLastSelectedFolderName() { return str("lastSelectedFolderName", getInboxFolderName()); }
    public void setLastSelectedFolderName(String name) { set("lastSelectedFolderName", name); }
    /** Whether the folder is one the account may show; special "%X-" folders always pass in the app's subclass. */
    public boolean isDisplayableFolder(String folderName) {
        return folderName != null && !folderName.equals(getOutboxFolderName()) || bool("showOutbox", false);
    }
    /** Whether all folders are synchronised, not only the inbox. */
    public boolean isSyncAllFolders() { return bool("syncAllFolders", false); }
    public void setExpungePolicy(String expungePolicy) { set("expungePolicy", expungePolicy); }
    public void setCryptoApp(String cryptoApp) { set("cryptoApp", cryptoApp); }

    // ---- counts and intervals ----
    public int getAutomaticCheckIntervalMinutes() { return num("automaticCheckIntervalMinutes", -1); }
    /** Returns whether the interval changed. */
    public boolean setAutomaticCheckIntervalMinutes(int m) { int old = getAutomaticCheckIntervalMinutes(); setNum("automaticCheckIntervalMinutes", m); return old != m; }
    public int getDisplayCount() { return num("displayCount", K9.DEFAULT_DISPLAY_COUNT); }
    public void setDisplayCount(int c) { setNum("displayCount", c <= 0 ? K9.DEFAULT_DISPLAY_COUNT : c); }
    public void setIdleRefreshMinutes(int minutes) { setNum("idleRefreshMinutes", minutes); }
    public void setChipColor(int color) { setNum("chipColor", color); }
    public void setDeletePolicy(int deletePolicy) { setNum("deletePolicy", deletePolicy); }
    public void setRemoteSearchMode(int v) { setNum("remoteSearchMode", v); }
    public void setMaxPushFolders(int v) { setNum("maxPushFolders", v); }
    /** Days of mail fetched. */
    public int getMailDaysFetch() { return num("mailDaysFetch", 0); }
    /** Largest message size fetched automatically. */
    public int getMaximumAutoDownloadMessageSize() { return num("maximumAutoDownloadMessageSize", 32768); }
    public int getGradeLevel() { return num("gradeLevel", 0); }
    public void setGradeLevel(int l) { setNum("gradeLevel", l); }
    public int getMailCollectMode() { return num("mailCollectMode", 0); }
    public void setMailCollectMode(int m) { setNum("mailCollectMode", m); }
    public void setAutoCollectFlag(int f) { setNum("autoCollectFlag", f); }

    /** Unread messages in the local inbox. */
    public int getUnreadCount() {
        try { return getLocalStore().getFolder(getInboxFolderName()).countUnread(); } catch (MessagingException e) { return 0; }
    }

    // ---- switches ----
    public boolean isEnabled() { return bool("enabled", true); }
    public void setEnabled(boolean enabled) { setBool("enabled", enabled); }
    public void aE(boolean v) { setBool("flagH", v); }
    public void h(boolean v) { aE(v); }
    public void setSyncContacts(boolean syncContacts) { setBool("syncContacts", syncContacts); }
    public void setOperatorAccountConfirmed(boolean operatorAccount) { setBool("operatorAccount", operatorAccount); }
    public void setCryptoAutoSignature(boolean v) { setBool("cryptoAutoSignature", v); }
    public void d(boolean v) { setBool("flagD", v); }
    public void aD(boolean v) { d(v); }
    public void setPushEnabled(boolean pushEnabled) { setBool("pushEnabled", pushEnabled); }
    public void setReceiveConfSet(boolean v) { setBool("receiveConfSet", v); }
    public void j(boolean v) { setBool("flagJ", v); }
    public void aB(boolean v) { j(v); }
    public void m(boolean v) { setBool("flagM", v); }
    public void aC(boolean v) { m(v); }
    public void n(boolean v) { setBool("flagN", v); }
    public void aA(boolean v) { n(v); }
    public void az(boolean v) { setBool("flagZ", v); }
    public void o(boolean v) { setBool("flagO", v); }
    public void aF(boolean v) { o(v); }
    public void p(boolean v) { setBool("flagP", v); }
    /** New-mail notification switch. */
    public boolean isNotifyNewMail() { return bool("notifyNewMail", true); }
    public void setNotifyNewMail(boolean notify) { setBool("notifyNewMail", notify); }
    public boolean isRingNotified() { return bool("ringNotified", false); }
    public void setRingNotified(boolean v) { setBool("ringNotified", v); }
    public boolean isShowSendNotification() { return bool("showSendNotification", true); }
    public boolean isNotificationShowsUnreadCount() { return bool("showOngoing", false); }
    /** Whether the account keeps its folders on the server (IMAP does, POP3 doesn't). */
    public boolean isImap() { String uri = getStoreUri(); return uri != null && uri.toLowerCase().startsWith("imap"); }
    /** Whether the service confirmed this as an operator (telecom) account: SMS reminders and the e-signet. */
    public boolean isOperatorAccountConfirmed() { return bool("operatorAccount", false); }
    public boolean isStoreUriUpdated() { return bool("storeUriUpdated", false); }
    public boolean isAttachmentBackupEnabled() { return bool("attachmentBackup", false); }
    public void setAttachmentBackupEnabled(boolean v) { setBool("attachmentBackup", v); }
    public boolean isFingerprintLoginEnabled() { return bool("fingerprintLogin", false); }
    public void setFingerprintLoginEnabled(boolean v) { setBool("fingerprintLogin", v); }
    public boolean isCryptoEnabled() { return bool("cryptoEnabled", false); }
    public boolean isCryptoAutoSignature() { return bool("cryptoAutoSignature", false); }
    public boolean getSignatureUse() { return bool("signatureUse", true); }
    public boolean isQuoteEnabled() { return bool("quoteEnabled", true); }
    public boolean isSignatureBeforeQuote() { return bool("signatureBeforeQuote", false); }
    public String getQuotePrefix() { return str("quotePrefix", ">"); }

    // ---- enums ----
    public void setShowPictures(ShowPictures v) { set("showPictures", v.name()); }
    public void setSearchableFolders(Searchable v) { set("searchableFolders", v.name()); }
    public void setMessageFormat(MessageFormat v) { set("messageFormat", v.name()); }
    public void setFolderSyncMode(FolderMode v) { set("folderSyncMode", v.name()); }
    public void setFolderPushMode(FolderMode v) { set("folderPushMode", v.name()); }
    public FolderMode getFolderPushMode() { return en(FolderMode.class, "folderPushMode", FolderMode.NONE); }
    public MessageFormat getMessageFormat() { return en(MessageFormat.class, "messageFormat", MessageFormat.HTML); }
    public QuoteStyle getQuoteStyle() { return en(QuoteStyle.class, "quoteStyle", QuoteStyle.PREFIX); }

    /** Notification settings of this account (ringtone, vibration, light). */
    public NotificationSetting getNotificationSetting() { return new NotificationSetting(this); }
    String rawSetting(String k) { return get(k); }
    void rawSet(String k, String v) { set(k, v); }

    // ---- identities ----
    public Identity getIdentity(int i) {
        Identity id = new Identity();
        id.setName(getName());
        id.setEmail(getEmail());
        id.setSignature(getSignature());
        id.setSignatureUse(true);
        // Any index but 0 gives null in this stub, unlike K-9's Account, which keeps a list of
        // identities and throws IllegalArgumentException for an index past its end. The one
        // identity here is rebuilt from name, email and signature on each call, with signature use
        // always on whatever getSignatureUse says.
        return i == 0 ? id : null;
    }
    public boolean isAnIdentity(Address addr) { return addr != null && addr.getAddress() != null && addr.getAddress().equalsIgnoreCase(getEmail()); }
    public boolean isAnIdentity(Address[] addrs) { if (addrs != null) for (Address a : addrs) if (isAnIdentity(a)) return true; return false; }
    public Identity findIdentity(Address addr) { return isAnIdentity(addr) ? getIdentity(0) : null; }
    public CryptoProvider getCryptoProvider() { return CryptoProvider.createInstance(str("cryptoApp", "")); }

    // ---- stores ----
    public LocalStore getLocalStore() throws MessagingException {
        Application app = (Application) (context instanceof Application ? context : K9.app);
        return MailComponents.getInstance().getStoreFactory().createLocalStore(this, app);
    }
    public Store getRemoteStore() throws MessagingException { return MailComponents.getInstance().getStoreFactory().createRemoteStore(this); }
    public String getLocalStorageProviderId() { return str("localStorageProvider", "InternalStorageProvider"); }
    /** Whether the account's storage can be used now. */
    public boolean isAvailable(Context ctx) { return ctx != null; }
    /**
     * Both isAvailable forms only test that the context is not null in this stub. K-9's Account
     * instead asks its StorageManager whether the account's local storage provider is ready, so
     * storage that is not mounted never reports unavailable here.
     */
    public boolean isAvailable() { return isAvailable(context); }
    Context getContext() { return context; }

    @Override public boolean equals(Object o) { return o instanceof Account && ((Account) o).uuid.equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return getDescription() != null ? getDescription() : String.valueOf(getEmail()); }
}
