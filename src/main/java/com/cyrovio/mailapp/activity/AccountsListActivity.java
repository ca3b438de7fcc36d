/*
 * Lists every configured account by email, with a provider icon and a check mark on the account
 * currently chosen as default sender. onCreate resolves that UUID, falling back to the default
 * account when Mail189App.defaultSenderUuid is empty, and initTimeFormat turns it into
 * selectedIndex while building the list data. Tapping a different row saves it and closes with
 * RESULT_OK. Tapping the checked row does nothing, and the back action closes without setting a
 * result.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.GalleryImageUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

/**
 * Lets the user pick the selected account; it is saved to Mail189App.defaultSenderUuid and the
 * screen returns RESULT_OK.
 */
public class AccountsListActivity extends K9Activity {

    private NavigationActionBar actionBar;

    private ListView accountListView;

    private BaseAdapter adapter;

    /**
     * Parallel to accountNames: accountNames[i] is the email of accounts[i], so one list position
     * indexes both.
     */
    private Account[] accounts;
    
    private String[] accountNames;

    private String selectedAccountUuid;

    /**
     * Position of the selected account in accounts, or -1 when its UUID matches no account, in
     * which case no row is checked.
     */
    private int selectedIndex = -1;

    /**
     * Binds the views, fills the parallel arrays and finds selectedIndex; onCreate must set
     * selectedAccountUuid before calling it.
     */
    private void initTimeFormat() {
        // init title bar
        actionBar = (NavigationActionBar) findViewById(IdRes.accounts_action_bar);
        actionBar.setTitle(getResources().getString(StringRes.accounts_list_title));

        accountListView = (ListView) findViewById(IdRes.accounts_list_view);

        actionBar.setEditMode(true);
        actionBar.getEditTitleView().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        accounts = Preferences.getPreferences(this).getAccounts();
        accountNames = new String[accounts.length];
        for(int i = 0; i < accounts.length; i++) {
            if (accounts[i].getUuid().equals(selectedAccountUuid)) {
                selectedIndex = i;
            }
            accountNames[i] = accounts[i].getEmail();
        }

        adapter = new AccountAdapter(accountNames);
        accountListView.setAdapter(adapter);
        accountListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // A tap on the already selected row is ignored; any other tap updates
                // selectedIndex and saves, which also finishes the screen.
                if (selectedIndex != position) {
                    adapter.notifyDataSetChanged();
                    selectedIndex = position;
                    saveSelectedAccount();
                }
            }
        });
    }
    
    private void saveSelectedAccount() {
        // The static defaultSenderUuid is updated first, then Mail189App.savePreferences writes it
        // through a shared preferences editor.
        Mail189App.defaultSenderUuid = accounts[selectedIndex].getUuid();
        Mail189App.savePreferences(Preferences.getPreferences(this).getPreferences().edit());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_accounts_list);

        selectedAccountUuid = Mail189App.defaultSenderUuid;
        if(TextUtils.isEmpty(selectedAccountUuid)) {
            // With no saved sender, the default account's UUID is used so that one row starts
            // checked.
            selectedAccountUuid = Preferences.getPreferences(this).getDefaultAccount().getUuid();
        }
        
        initTimeFormat();
    }

    public static void startForResult(Activity activity, int reqCode) {
        Intent intent = new Intent(activity, AccountsListActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    private class AccountAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater = LayoutInflater.from(AccountsListActivity.this);

        public AccountAdapter(String[] accounts) {
            super(AccountsListActivity.this, 0, accounts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: the holder cached in the tag saves repeated findViewById calls,
            // and every field is set on each bind so a reused row never keeps another account's
            // check mark.
            if (convertView == null) {
                convertView = inflater.inflate(LayoutIds.accounts_list_item, parent, false);
            }

            String name = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(IdRes.account_icon);
                holder.nameView = (TextView) convertView.findViewById(IdRes.account_name);
                holder.checkView = (ImageView) convertView.findViewById(IdRes.account_check);
                convertView.setTag(holder);
            }

            holder.nameView.setText(name);
            // The icon is chosen from the email text by GalleryImageUtils.
            holder.iconView.setImageResource(GalleryImageUtils.getProviderIconRes(name));
            holder.checkView.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);

            return convertView;
        }

        class ViewHolder {
            private ImageView iconView;

            private TextView nameView;

            private ImageView checkView;
        }
    }
}
