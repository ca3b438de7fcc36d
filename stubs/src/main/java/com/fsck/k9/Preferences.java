// Replacement of the mail engine's Preferences, written from the app's calls: the account list and settings in one SharedPreferences file.
package com.fsck.k9;

import android.content.Context;
import android.content.SharedPreferences;

import com.cn21.android.k9ext.factory.MailComponents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Preferences {
    private static final String FILE = "mail_engine_preferences";
    private static Preferences instance;
    private final Context context;
    private final SharedPreferences storage;
    // shared by every Preferences instance
    private static final Object LOCK = new Object();
    private static Map<String, Account> accounts;
    private static Account newAccount;

    protected Preferences(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        storage = this.context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static Preferences getPreferences(Context context) {
        synchronized (LOCK) { // one lock with newAccount(), whose account reads the preferences
            Context app = appOf(context);
            if (instance == null || instance.context != app) instance = new Preferences(app);
            return instance;
        }
    }

    /**
     * A new application (a new process or test run) starts from the stored state again. A call
     * for an earlier one (a listener left over from the last run) is served by the latest one:
     * it must not drop the accounts that the latest one's screens hold.
     */
    static Context appOf(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            if (lastApp != app && seenApps.add(app)) { lastApp = app; accounts = null; newAccount = null; }
            return lastApp;
        }
    }
    private static Context lastApp;
    private static final java.util.Set<Context> seenApps = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<Context, Boolean>());
    public static Preferences getInstance(Context context) { return getPreferences(context); }

    Context getContext() { return context; }

    private void load() {
        synchronized (LOCK) {
            if (accounts != null) return;
            accounts = new LinkedHashMap<String, Account>();
            String list = storage.getString("accountUuids", "");
            for (String uuid : list.split(",")) {
                if (uuid.length() == 0) continue;
                accounts.put(uuid, MailComponents.getInstance().getAccountFactory().createAccountFor(this, uuid));
            }
        }
    }

    /** All accounts in the order they were added. */
    public Account[] getAccounts() {
        synchronized (LOCK) {
            load();
            List<Account> l = new ArrayList<Account>(accounts.values());
            if (newAccount != null && !accounts.containsKey(newAccount.getUuid())) l.add(newAccount);
            return l.toArray(new Account[0]);
        }
    }

    /** The enabled accounts whose storage is available. */
    public Collection<Account> getAvailableAccounts() {
        synchronized (LOCK) {
            List<Account> l = new ArrayList<Account>();
            for (Account a : getAccounts()) if (a.isEnabled() && a.isAvailable(context)) l.add(a);
            return l;
        }
    }

    public Account getAccount(String uuid) {
        synchronized (LOCK) {
            load();
            if (uuid == null) return null;
            Account a = accounts.get(uuid);
            if (a == null && newAccount != null && uuid.equals(newAccount.getUuid())) return newAccount;
            // The cloud screens name the account by its address.
            if (a == null) for (Account x : accounts.values()) if (uuid.equals(x.getEmail())) return x;
            return a;
        }
    }
    /** The account with this UUID, or the default account when there is none. */
    public Account getAccountOrDefault(String uuid) { Account a = getAccount(uuid); return a != null ? a : getDefaultAccount(); }

    /** A new unsaved account; it joins the list when it is saved. */
    public Account newAccount() {
        synchronized (LOCK) {
            newAccount = MailComponents.getInstance().getAccountFactory().createAccount(context);
            return newAccount;
        }
    }

    /** The default account, or the first one when none is set. */
    public Account getDefaultAccount() {
        synchronized (LOCK) {
            Account a = getAccount(storage.getString("defaultAccountUuid", null));
            if (a == null) {
                Account[] all = getAccounts();
                if (all.length > 0) { a = all[0]; setDefaultAccount(a); }
            }
            return a;
        }
    }

    public void setDefaultAccount(Account account) { storage.edit().putString("defaultAccountUuid", account.getUuid()).commit(); }

    public void deleteAccount(Account account) {
        synchronized (LOCK) {
            account.delete(this);
            if (account.equals(newAccount)) newAccount = null;
            if (account.getUuid().equals(storage.getString("defaultAccountUuid", null))) storage.edit().remove("defaultAccountUuid").commit();
        }
    }

    void addAccountUuid(String uuid) {
        synchronized (LOCK) {
            load();
            if (!accounts.containsKey(uuid)) {
                Account a = newAccount != null && newAccount.getUuid().equals(uuid) ? newAccount : MailComponents.getInstance().getAccountFactory().createAccountFor(this, uuid);
                accounts.put(uuid, a);
                if (a == newAccount) newAccount = null;
                storeUuids();
            }
        }
    }

    void removeAccountUuid(String uuid) {
        synchronized (LOCK) {
            load();
            if (accounts.remove(uuid) != null) storeUuids();
        }
    }

    private void storeUuids() {
        StringBuilder sb = new StringBuilder();
        for (String u : accounts.keySet()) { if (sb.length() > 0) sb.append(','); sb.append(u); }
        storage.edit().putString("accountUuids", sb.toString()).commit();
    }

    int nextAccountNumber() {
        synchronized (LOCK) {
            load();
            int n = 0;
            for (Account a : accounts.values()) n = Math.max(n, a.getAccountNumber() + 1);
            return n;
        }
    }

    public SharedPreferences getPreferences() { return storage; }
    public SharedPreferences getSharedPreferences() { return storage; }
    public SharedPreferences getSharedPrefs() { return storage; }
    public SharedPreferences getDefaultPrefs() { return storage; }
    public SharedPreferences getStorage() { return storage; }
}
