/*
 * Opens a mail list for one folder of one account by hosting a MailListFragment. start passes the
 * account uid and folder name as extras, and onCreate reads them back, looks up the account, and
 * closes at once if the account is missing. Otherwise the fragment is configured and placed into
 * the layout's folder_list_layout container. Back presses and results for request codes 11 and 12
 * are handed to the fragment while it is alive.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.fragment.MailListFragment;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

public class MessageListActivitySkip extends K9Activity {

    /**
     * Extra keys shared by start and onCreate; both must change together.
     */
    private static final String EXTRA_ACCOUNT_UID = "account";
    private static final String EXTRA_FOLDER_NAME =    "folder";

    private String accountUid;
    private Account account;
    private String folderName;
    private MailListFragment fragment;
    private FragmentTransaction transaction;

    /**
     * The only place these extras are written, so callers should launch the activity through this
     * method.
     */
    public static void start(Context context,String accountUid,String folderName) {
        Intent intent = new Intent(context, MessageListActivitySkip.class);
        intent.putExtra(MessageListActivitySkip.EXTRA_ACCOUNT_UID, accountUid);
        intent.putExtra(MessageListActivitySkip.EXTRA_FOLDER_NAME, folderName);

        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after the fragment is destroyed, or with any code other than 11 or 12,
        // are dropped.
        if(fragment != null && !fragment.isDestroyed()) {
            switch (requestCode) {
                case 11:
                case 12: {
                    fragment.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        boolean backResult;
        // The fragment decides first; with no live fragment, default back handling applies.
        if(fragment != null && !fragment.isDestroyed()){
            backResult = fragment.handleBackPressed();
        }else{
            backResult = true;
        }
        // A false result from the fragment means it handled back itself, so the activity stays
        // open.
        if(backResult){
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //消除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must come before setContentView, because Android rejects window
        // feature requests once content has been added.
        setContentView(LayoutIds.message_list_activity);

        //获取上一步传来的参数
        Intent intent = this.getIntent();
        // Either extra may be null if the activity was started without going through start.
        accountUid = intent.getStringExtra(EXTRA_ACCOUNT_UID);
        folderName = intent.getStringExtra(EXTRA_FOLDER_NAME);

        //获取account
        if(!TextUtils.isEmpty(accountUid)) {
            this.account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUid);
        }
        // Catches both an empty uid and a uid that matches no account.
        if(account == null) {
            finish();
            return;
        }

        // The fragment is configured before it is committed, so it has the account and folder when
        // it attaches.
        fragment = new MailListFragment();
        fragment.configure(0,account,folderName,true,null);

        // replace clears any fragment already in the container before this one is added.
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(IdRes.folder_list_layout, fragment);
        transaction.commit();
    }
}
