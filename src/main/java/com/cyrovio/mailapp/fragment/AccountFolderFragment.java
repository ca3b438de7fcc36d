/*
 * Builds the mail drawer as an expandable list: a first group of combined entries, then one group
 * per account whose first entry is a header row shown as the group title. refreshAdapter loads the
 * accounts, their local folders and unread counts on a background thread and swaps the result into
 * the adapter. A tapped child goes to select, which either runs show at once or defers it until
 * the host reports the drawer closed. show marks the entry current, reports an account switch and
 * asks the FolderLoader, or failing that the DrawerCallback, to open it. The current entry, set
 * through setCurrent, decides which row is highlighted.
 */
package com.cyrovio.mailapp.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.view.DrawerViewGroup;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.store.LocalStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The mail drawer: the combined views over all accounts, then each account with its folders and
 * their unread counts. Picking an entry closes the drawer and, once it is closed, has the host load
 * that folder; the entry stays marked as the current one.
 */
public class AccountFolderFragment extends DrawerFragment {

    /**
     * Told when an entry of another account than the current one is shown.
     */
    public interface AccountChangeListener {
        void onAccountChanged(Account account);
    }

    /** How the drawer asks the host to close it, and tells it the folder picked. */
    public interface DrawerCallback {
        void setDrawerListener(DrawerViewGroup.DrawerListener listener);

        void onFolderSelected(String folderName);
    }

    /** How the host shows what the drawer picked. sortId is the list mode (0 one folder). */
    public interface FolderLoader {
        void loadFolder(Account acc, String folder, int sortId);

        void loadEnterpriseFolder(Account acc);

        void loadSpecialFolder(Account acc, String folderUrl);
    }

    /** Drawer codes of the combined entries and of the enterprise folder; 0 is a plain folder. */
    private static final int ALL_INBOX = 14, ALL_UNREAD = 15, ALL_FLAGGED = 16, ENTERPRISE = 17;

    private AccountChangeListener accountChangeListener;
    private DrawerCallback drawerCallback;
    private FolderLoader folderLoader;
    private MainDrawerLayout drawerLayout;
    /**
     * account, folderName and sortId together form the current entry read by isCurrent.
     */
    private Account account;
    private String folderName;
    private int sortId;
    /**
     * Set when the view is torn down, so a background load finishing afterwards leaves the list
     * view alone.
     */
    private boolean destroyed;
    private ExpandableListView listView;
    /**
     * Created with the fragment, so setCurrent can refresh highlighting before or after the view
     * exists.
     */
    private final FolderAdapter adapter = new FolderAdapter();

    /**
     * One drawer row; sortId -1 marks an account header, 0 a plain folder, 14 to 16 a combined
     * entry.
     */
    static class Entry {
        Account account;
        String folder;
        String label;
        int sortId;
        int unread;
    }

    public void setAccountChangeListener(AccountChangeListener listener) {
        accountChangeListener = listener;
    }

    public void setDrawerCallback(DrawerCallback callback) {
        drawerCallback = callback;
    }

    public void setFolderLoader(FolderLoader loader) {
        folderLoader = loader;
    }

    public void setDrawerLayout(MainDrawerLayout layout) {
        drawerLayout = layout;
    }

    /** The entry marked current: a folder of the account (sortId 0) or a combined entry. */
    public void setCurrent(Account account, String folder, int sortId) {
        this.account = account;
        this.folderName = folder;
        this.sortId = sortId;
        // Only redraws rows with the new highlight; the entries themselves are not reloaded.
        adapter.notifyDataSetChanged();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        destroyed = false;
        activity = getActivity();
        // An account set through setCurrent beforehand takes precedence over the ACCOUNTUUID
        // argument.
        if (account == null && getArguments() != null) {
            account = Preferences.getPreferences(activity).getAccount(getArguments().getString("ACCOUNTUUID"));
        }
        listView = new ExpandableListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming group clicks keeps every group expanded as onPostExecute left it.
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                select(adapter.getChild(groupPosition, childPosition));
                return true;
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
    }

    /** Reloads the accounts, their folders and the unread counts. */
    public void refreshAdapter() {
        if (activity == null || destroyed) {
            return;
        }
        final Context context = activity.getApplicationContext();
        // The application context is passed so the background load holds no reference to the
        // activity.
        new AsyncTask<Void, Void, List<List<Entry>>>() {
            @Override
            protected List<List<Entry>> doInBackground(Void... params) {
                return loadEntries(context);
            }

            @Override
            protected void onPostExecute(List<List<Entry>> groups) {
                // The view may be gone by now, so the list is neither filled nor expanded.
                if (destroyed) {
                    return;
                }
                adapter.groups = groups;
                adapter.notifyDataSetChanged();
                // Each group is expanded here because group clicks are consumed and could not open
                // them.
                for (int i = 0; i < groups.size(); i++) {
                    listView.expandGroup(i);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Entry entry(Account account, String folder, String label, int sortId, int unread) {
        Entry e = new Entry();
        e.account = account;
        e.folder = folder;
        e.label = label;
        e.sortId = sortId;
        e.unread = unread;
        return e;
    }

    private List<List<Entry>> loadEntries(Context context) {
        List<List<Entry>> groups = new ArrayList<List<Entry>>();
        Account[] accounts = Preferences.getPreferences(context).getAccounts();
        if (accounts.length == 0) {
            return groups;
        }
        // Combined entries carry the current account, or else the first one, and that account's
        // inbox name as their folder.
        Account first = account != null ? account : accounts[0];
        List<Entry> combined = new ArrayList<Entry>();
        // Only with two or more accounts is there an all-inboxes entry: one account gets two
        // combined entries, two or more get three.
        if (accounts.length > 1) {
            combined.add(entry(first, first.getInboxFolderName(), "所有收件箱", ALL_INBOX, 0));
        }
        combined.add(entry(first, first.getInboxFolderName(), accounts.length > 1 ? "所有未读" : "未读邮件", ALL_UNREAD, 0));
        combined.add(entry(first, first.getInboxFolderName(), accounts.length > 1 ? "所有星标" : "星标邮件", ALL_FLAGGED, 0));
        groups.add(combined);
        for (Account acc : accounts) {
            final List<Entry> folders = new ArrayList<Entry>();
            // Header entry: the label is the address and sortId -1 keeps it from being selected or
            // highlighted; the adapter shows it as the group title.
            folders.add(entry(acc, null, acc.getEmail(), -1, 0));
            try {
                LocalStore store = acc.getLocalStore();
                // The account's special folders are listed even before their first sync.
                for (String special : new String[] {acc.getInboxFolderName(), acc.getDraftsFolderName(),
                        acc.getSentFolderName(), acc.getTrashFolderName()}) {
                    store.getFolder(special).create(Folder.FolderType.HOLDS_MESSAGES);
                }
                for (LocalStore.LocalFolder folder : store.getPersonalNamespaces(false)) {
                    String name = folder.getName();
                    String label = acc instanceof MailAccount ? ((MailAccount) acc).getFolderDisplayName(context, name) : name;
                    Entry e = entry(acc, name, label, 0, folder.countUnread());
                    if (name.equals(acc.getInboxFolderName())) {
                        // The inbox goes right after the header, at index 1, whatever order the
                        // store lists folders in.
                        folders.add(1, e);
                    } else {
                        folders.add(e);
                    }
                }
            } catch (MessagingException e) {
                // The group is still added, with its header and any folders read before the error.
                Log.w("k9", "Folders of " + acc.getEmail() + " not listed", e);
            }
            groups.add(folders);
        }
        return groups;
    }

    private boolean isCurrent(Entry e) {
        // Headers never match, and nothing matches before a current account is set.
        if (account == null || e.sortId < 0) {
            return false;
        }
        // When either side is a combined or enterprise entry, the codes alone decide; for example
        // current 15 highlights the unread entry whatever its account, and a plain folder never
        // matches a combined current.
        if (e.sortId != 0 || sortId != 0) {
            return e.sortId == sortId;
        }
        // Two plain folders match only when both the account uuid and the folder name agree.
        return e.account.getUuid().equals(account.getUuid()) && e.folder.equals(folderName);
    }

    /** Closes the drawer; once it is closed the host loads the entry. */
    private void select(final Entry e) {
        if (e == null || e.sortId < 0) {
            return;
        }
        DrawerViewGroup.DrawerListener afterClose = new DrawerViewGroup.DrawerListener() {
            @Override
            public void onOpened() {
            }

            @Override
            public void onClosed() {
                show(e);
            }
        };
        // With the drawer open, show waits for onClosed of the listener handed to the host;
        // otherwise it runs at once.
        if (drawerCallback != null && drawerLayout != null && drawerLayout.getDrawerOpen()) {
            drawerCallback.setDrawerListener(afterClose);
        } else {
            show(e);
        }
    }

    private void show(Entry e) {
        // Computed before setCurrent, which overwrites account with the entry's.
        boolean accountChanged = account == null || !account.getUuid().equals(e.account.getUuid());
        setCurrent(e.account, e.folder, e.sortId);
        if (accountChanged && accountChangeListener != null) {
            accountChangeListener.onAccountChanged(e.account);
        }
        if (folderLoader != null) {
            // The combined entries open the list in modes 1 to 3.
            int listMode = e.sortId == 0 ? 0 : e.sortId - ALL_INBOX + 1;
            folderLoader.loadFolder(e.account, e.folder, listMode);
        } else if (drawerCallback != null) {
            // A loaded folder gets a new list, which loads itself; without a loader the list is refreshed.
            drawerCallback.onFolderSelected(e.folder);
        }
    }

    /** Opens the enterprise folder of the account and marks it current. */
    public void selectEnterpriseFolder(Account acc) {
        if (acc == null) {
            return;
        }
        // folderName is kept and, unlike show, no account change is reported.
        setCurrent(acc, folderName, ENTERPRISE);
        if (folderLoader != null) {
            folderLoader.loadEnterpriseFolder(acc);
        }
    }

    class FolderAdapter extends BaseExpandableListAdapter {
        List<List<Entry>> groups = new ArrayList<List<Entry>>();

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Account groups hide their header entry, so a header plus 5 folders gives 5 children;
            // the combined group shows all its entries.
            return groups.get(groupPosition).size() - (groupPosition == 0 ? 0 : 1);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Entry getChild(int groupPosition, int childPosition) {
            // Skips the header in account groups by shifting one position, matching
            // getChildrenCount.
            return groups.get(groupPosition).get(childPosition + (groupPosition == 0 ? 0 : 1));
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions only, hence hasStableIds returns false.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        private TextView row(View convertView, ViewGroup parent) {
            // Reuses a recycled TextView and resets its padding and size every time.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            // 12 dp padding, doubled to 24 dp on the left so rows are indented under their group
            // titles.
            int padding = CommonUtils.dpToPx(parent.getContext(), 12);
            view.setPadding(padding * 2, padding, padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            return view;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView view = row(convertView, parent);
            List<Entry> group = groups.get(groupPosition);
            // The combined group has a blank title; account groups show their header's address.
            view.setText(groupPosition == 0 || group.isEmpty() ? "" : group.get(0).label);
            view.setTypeface(null, Typeface.BOLD);
            view.setTextColor(0xFF999999);
            view.setBackgroundColor(Color.TRANSPARENT);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TextView view = row(convertView, parent);
            Entry e = getChild(groupPosition, childPosition);
            // An unread count above zero follows the label after two spaces, for example Inbox  3.
            view.setText(e.unread > 0 ? e.label + "  " + e.unread : e.label);
            view.setTypeface(null, Typeface.NORMAL);
            view.setTextColor(0xFF333333);
            // Recycled rows get a transparent background explicitly so an old highlight does not
            // carry over.
            view.setBackgroundColor(isCurrent(e) ? 0xFFE8F0FE : Color.TRANSPARENT);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
