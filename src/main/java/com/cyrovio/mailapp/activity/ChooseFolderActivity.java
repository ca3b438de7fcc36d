/*
 * Lets the user pick a folder of an account to move mail to. onCreate resolves the account from
 * the uuid extra, sets up an empty list and its click handler, then loads folder names on a
 * background thread and fills the list when they arrive. The folders field and the adapter are
 * filled in the same order, so a clicked row position indexes both. The result carries the chosen
 * folder's real name, not the label shown, along with the current folder and message extras passed
 * through unchanged.
 */
package com.cyrovio.mailapp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.cyrovio.mailapp.MailAccount;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.store.LocalStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the folders of an account, except the one the mail is in and the outbox, to move mail to.
 * Picking one returns RESULT_OK with the new and the current folder and the message reference the
 * caller passed in (none for a batch).
 */
public class ChooseFolderActivity extends K9ListActivity {
    /**
     * These keys name extras both in the incoming intent and in the result; EXTRA_CUR_FOLDER and
     * EXTRA_MESSAGE are read on the way in and echoed back.
     */
    public static final String EXTRA_ACCOUNT = "com.cyrovio.mailapp.ChooseFolder_account";
    public static final String EXTRA_CUR_FOLDER = "com.cyrovio.mailapp.ChooseFolder_curfolder";
    public static final String EXTRA_NEW_FOLDER = "com.cyrovio.mailapp.ChooseFolder_newfolder";
    public static final String EXTRA_MESSAGE = "com.cyrovio.mailapp.ChooseFolder_message";

    private Account account;
    private String currentFolder;
    /**
     * Real folder names, index-aligned with the adapter rows, which may show display names
     * instead.
     */
    private final List<String> folders = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        account = Preferences.getPreferences(this).getAccount(intent.getStringExtra(EXTRA_ACCOUNT));
        currentFolder = intent.getStringExtra(EXTRA_CUR_FOLDER);
        // With no account the screen closes before any adapter or task is created.
        if (account == null) {
            finish();
            return;
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // Row 2 may show a display name, but folders.get(2) returns the stored name the
                // caller needs.
                result.putExtra(EXTRA_NEW_FOLDER, folders.get(position));
                result.putExtra(EXTRA_CUR_FOLDER, currentFolder);
                // The cast selects the Parcelable overload of putExtra; the value is null when the
                // caller passed no message.
                result.putExtra(EXTRA_MESSAGE, (Parcelable) getIntent().getParcelableExtra(EXTRA_MESSAGE));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // The thread pool executor keeps this load from queueing behind other AsyncTasks on the
        // default serial executor.
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> names = new ArrayList<String>();
                try {
                    for (LocalStore.LocalFolder folder : account.getLocalStore().getPersonalNamespaces(false)) {
                        String name = folder.getName();
                        // If currentFolder is null, equals returns false for every name, so only
                        // the outbox is left out.
                        if (!name.equals(currentFolder) && !name.equals(account.getOutboxFolderName())) {
                            names.add(name);
                        }
                    }
                } catch (MessagingException e) {
                    // On failure the names gathered so far, possibly none, are still returned and
                    // shown.
                    Log.w("k9", "Folders not listed", e);
                }
                return names;
            }

            @Override
            protected void onPostExecute(List<String> names) {
                // onPostExecute runs on the UI thread; replacing folders and refilling the adapter
                // from the same list keeps positions aligned.
                folders.clear();
                folders.addAll(names);
                adapter.clear();
                for (String name : names) {
                    // A MailAccount supplies a display name for each folder; any other account
                    // shows the raw name.
                    adapter.add(account instanceof MailAccount
                            ? ((MailAccount) account).getFolderDisplayName(ChooseFolderActivity.this, name) : name);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
