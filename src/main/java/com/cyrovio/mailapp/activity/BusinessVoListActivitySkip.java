/*
 * Hosts a BusinessVoListFragment for the account named in the launching intent. start passes the
 * account name, sort order, search flag and search string as extras and launches the screen for a
 * result with request code 0. onCreate reads these extras and looks up the account. If no account
 * is found it closes at once; otherwise it hands the values to a new fragment placed in the
 * fragment container. Back presses are routed to that fragment through NavigationFragment.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.fragment.BusinessVoListFragment;
import com.cyrovio.mailapp.fragment.NavigationFragment;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

public class BusinessVoListActivitySkip extends K9Activity {

    private String accountName;
    private Account account;
    private boolean sortOrder;
    private boolean search;
    private String searchString;

    private BusinessVoListFragment listFragment;
    private FragmentTransaction fragmentTransaction;

    public static void start(Activity activity, String accountName, boolean sortOrder,
                             boolean search, String searchString) {
        Intent intent = new Intent(activity, BusinessVoListActivitySkip.class);
        intent.putExtra("account", accountName);
        intent.putExtra("business_order", sortOrder);
        intent.putExtra("business_search", search);
        intent.putExtra("business_search_str", searchString);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    public void onBackPressed() {
        // listFragment is still null when onCreate returned early for a missing account, and in
        // that case back simply finishes.
        NavigationFragment navFragment = (NavigationFragment) listFragment;
        // Unless the fragment allows finishing directly, it decides whether the back press closes the screen
        if (navFragment == null || navFragment.shouldFinishOnBack() || navFragment.handleBackPressed()) {
            finish();
            // On API 5 and up the default close animation is replaced with a fade.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.businessVoListActivitySkip);
        Intent intent = getIntent();
        accountName = intent.getStringExtra("account");
        sortOrder = intent.getBooleanExtra("business_order", false);
        search = intent.getBooleanExtra("business_search", false);
        searchString = intent.getStringExtra("business_search_str");
        // An empty or missing name skips the lookup and leaves account null.
        if (!TextUtils.isEmpty(accountName)) {
            account = Preferences.getPreferences(getApplicationContext()).getAccount(accountName);
        }
        // A missing name and an unknown name both end here, and the return stops the fragment from
        // being built without an account.
        if (account == null) {
            finish();
            return;
        }
        listFragment = new BusinessVoListFragment();
        // Parameters are set before the transaction commits, so the fragment already has them when
        // it is attached.
        listFragment.setParams(account, sortOrder, search, searchString);
        fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        // replace removes any fragment already in the container before adding the list.
        fragmentTransaction.replace(IdRes.fragmentContainer,
                listFragment);
        fragmentTransaction.commit();
    }
}
