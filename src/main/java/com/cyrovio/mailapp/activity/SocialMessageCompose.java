/*
 * Sets up a compose screen by applying a theme and layout, marking the application as no longer
 * suspended, and choosing the account named by the launching intent's "account" extra.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.Resources;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

public class SocialMessageCompose extends K9Activity{
    
    private Account mAccount;
    private Activity activity;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout takes its styles.
        setTheme(Resources.Style.MyDropDownListTheme);
        setContentView(Resources.Layout.social_message_compose);
        
        // The cast requires the application class to be Mail189App, otherwise ClassCastException
        // is thrown before the null check.
        Mail189App app = (Mail189App)getApplication();
        if (app != null){
            app.setAppSuspended(false);
        }
        
        activity = SocialMessageCompose.this;
        
        Intent intent = getIntent();
        String action = intent.getAction();
        // A missing "account" extra gives null here, which is passed unchanged to getAccount.
        String accountUuid = intent.getStringExtra("account");
        // Fall back to the default account when the requested one is unknown
        this.mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
        if(this.mAccount == null){
            this.mAccount = Preferences.getPreferences(this).getDefaultAccount();
        }
        
        
        

    }

}
