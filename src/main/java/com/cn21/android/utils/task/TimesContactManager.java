/*
 * Loads an account's frequently used contacts from the contact agent and caches the result as JSON
 * in the REPORT_INFO preferences for twenty minutes. fetchContacts queues a TimesContactTask on
 * the caller's executor. The task returns fresh cached data, or else asks the agent for five
 * contacts. onPostExecute turns the entries into at most five Address objects for the callback and
 * writes the data back with a new refresh time. The cache key is "Timescontact_" followed by the
 * account's email.
 */
package com.cn21.android.utils.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.task.BackgroundTask;

import com.cyrovio.mailapp.mailcontact.agent.ContactAgent;
import com.cyrovio.mailapp.mailcontact.agent.data.TimesContactData;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Address;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

public class TimesContactManager {
    private Account account;
    private TimesContactCallback callback;

    public interface TimesContactCallback {
        public void onContactsLoaded(ArrayList<Address> timesContacts);
    }

    public TimesContactManager(Context ctx, Account account) {
        this.account = account;
    }

    /**
     * Drops just the cached times-contact entry for this account, leaving other keys in the file
     * untouched.
     */
    public static void clearReportInfo(String accountUuid) {
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "REPORT_INFO", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("Timescontact_" + accountUuid);
            editor.commit();
    }

    public void fetchContacts(Executor executor, TimesContactCallback callback) {
        this.callback = callback;
        TimesContactTask task = new TimesContactTask();
        task.executeOnExecutor(executor);
    }

    private class TimesContactTask extends
            BackgroundTask<Void, Void, TimesContactData> {

        @Override
        protected TimesContactData doInBackground(Void... params) {
            // Missing or unreadable JSON comes back as null and goes straight to a fresh request.
            TimesContactData data = getContactData(account.getEmail());
            if (data != null) {
                long elapsed = System.currentTimeMillis() - data.getRefreshTime();
                // 20 * 60 * 1000 is 1,200,000 ms; data cached 300,000 ms ago is returned, while an
                // elapsed time of zero or less, from a clock behind the stored time, counts as
                // stale.
                if (elapsed > 0 && elapsed < (20 * 60 * 1000)) {
                    return data;
                }
                // The stale entry is removed before the request, so if the request fails no cache
                // remains.
                clearReportInfo(account.getEmail());
            }
            try {
                ContactAgent agent = ContactAgent.fromAccount(account);
                data = agent.getTimesContacts(5);
                // A nonzero error code is treated like no data, and the callback is not called.
                if (data != null && data.getErrorCode() == 0) {
                    return data;
                }
            } catch (CancellationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(TimesContactData result) {
            super.onPostExecute(result);
            // A null result skips both the callback and the cache write.
            if (result == null) {
                return;
            }
            if (callback != null) {
                ArrayList<Address> list = new ArrayList<Address>();
                ArrayList<TimesContactData.TimesContact> contacts = result.getTimesContactData();
                if (contacts != null) {
                    for (TimesContactData.TimesContact it : contacts) {
                        String email = it.address;
                        // Entries without '@' are skipped; an empty name falls back to the local
                        // part, e.g. "bob@mail" becomes "bob".
                        if (email != null && !email.equals("")
                                && email.contains("@")) {
                            String name = it.personal;
                            if (name == null || name.equals("")) {
                                name = email.substring(0, email.indexOf("@"));
                            }
                            list.add(new Address(email, name));
                            // Stops at five valid entries even when the server sent more.
                            if (list.size() == 5) {
                                break;
                            }
                        }
                    }
                }
                callback.onContactsLoaded(list);
            }
            // Reset on every non-null result, including cache hits, so reading the cache also
            // restarts the twenty-minute window.
            result.setRefreshTime(System.currentTimeMillis());
            saveContactData(result, account.getEmail());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    public static void saveContactData(TimesContactData data, String accountUuid) {
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "REPORT_INFO", 0);
        String jsonStr = new Gson().toJson(data);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Timescontact_" + accountUuid, jsonStr);
            editor.commit();
        }
    }

    public static TimesContactData getContactData(String accountUuid) {
        TimesContactData data = null;
        try {
            SharedPreferences preferences = K9.app.getSharedPreferences(
                    "REPORT_INFO", 0);
            String dataJsonStr = preferences.getString(
                    "Timescontact_" + accountUuid, null);
            // A null or empty stored string leaves data null.
            if (!TextUtils.isEmpty(dataJsonStr)) {
                data = new Gson()
                        .fromJson(dataJsonStr, TimesContactData.class);
            }
        } catch (Exception e) {
            // unreadable cached data is treated as missing
        }
        return data;
    }
}
