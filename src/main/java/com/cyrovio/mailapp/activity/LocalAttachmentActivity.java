/*
 * Hosts an AttachmentManagementActivity fragment over the whole content area, handing it the
 * account UID and folder name taken from the launching intent.
 */
package com.cyrovio.mailapp.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

public class LocalAttachmentActivity extends K9Activity {

    /**
     * Extra keys the launching intent must use; a missing extra is passed on as null.
     */
    private static String ACCOUNT_UID = "accountUid";
    private static String FOLDER_NAME = "folderName";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        AttachmentManagementActivity attachmentFragment = new AttachmentManagementActivity();        
        // initAccount runs before the fragment is added, so it already holds the account and
        // folder when its own lifecycle starts.
        attachmentFragment.initAccount(this, getIntent().getStringExtra(ACCOUNT_UID), getIntent().getStringExtra(FOLDER_NAME));
        // Get the support library's FragmentManager
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Add the fragment
        transaction.add(android.R.id.content, attachmentFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commit schedules the transaction, so the fragment is attached after onCreate returns,
        // not during this call.
        transaction.commit();
        
    }
}
