/*
 * Edits three app-wide background settings held in static fields of Mail189App: sync, notify, and
 * a mode of 0 or 1. onCreate copies them into two check boxes and a mode label. A tap on the label
 * opens a single-choice dialog that changes only the local mode. onBackPressed, also reached from
 * the bar's back button, writes all three back and saves them. The account named in the start
 * intent is looked up by its UUID.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.Arrays;

public class BackgroundModeSettingActivity extends K9Activity {
	private Context mContext;
	private CheckBox syncCheckBox, notifyCheckBox;
	private TextView modeText;
	private int mode;
	private NavigationActionBar navigationBar;
	
	Account mAccount;

    /**
     * Passes only the account's UUID; onCreate looks the account up again from Preferences.
     */
    public static void start(Context context, Account account) {
        Intent intent = new Intent(context, BackgroundModeSettingActivity.class);
        intent.putExtra("account", account.getUuid());
        context.startActivity(intent);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_check_settings_activity);
        
        navigationBar = (NavigationActionBar) findViewById(R.id.navigation_tool_bar);
        navigationBar.setTitleText(mContext.getResources().getString(R.string.setting_background_mode));
        navigationBar.setLeftButtonVisible(true);
        navigationBar.getLeftButton().setOnClickListener(new NavigationBackListener(this));
        syncCheckBox = (CheckBox) findViewById(R.id.sync_checkbox);
        notifyCheckBox = (CheckBox) findViewById(R.id.notify_checkbox);
        modeText = (TextView) findViewById(R.id.mode_text);
        syncCheckBox.setChecked(Mail189App.backgroundSyncEnabled);
        notifyCheckBox.setChecked(Mail189App.backgroundNotifyEnabled);
        // Mode 0 shows the off label and 1 the other string. Any other value leaves the layout's
        // own text.
        mode = Mail189App.backgroundMode;
        if(mode == 0){
        	modeText.setText(mContext.getResources().getString(R.string.setting_bg_mode_off));
        }else if(mode == 1){
        	modeText.setText(mContext.getResources().getString(2131231916));
        }
        
        String accountUuid = getIntent().getStringExtra("account");
        mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
        
        modeText.setOnClickListener(new BackgroundModeClickListener(this));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// On RESULT_OK, the label is refreshed from Mail189App.backgroundMode. This replaces any
    	// mode picked here but not yet saved.
    	if(resultCode == RESULT_OK){
    		mode = Mail189App.backgroundMode;
    		if(mode == 0){
            	modeText.setText(mContext.getResources().getString(R.string.setting_bg_mode_off));
            }else if(mode == 1){
            	modeText.setText(mContext.getResources().getString(2131231916));
            }
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
    	//退出时存回设置
    	Mail189App.backgroundMode = mode;
    	// The settings reach Mail189App only in this method, so leaving the screen without going
    	// back keeps the old values.
    	Mail189App.backgroundSyncEnabled = syncCheckBox.isChecked();
    	Mail189App.backgroundNotifyEnabled = notifyCheckBox.isChecked();
		Mail189App.saveSettings(Preferences.getPreferences(this).getPreferences().edit());
    	super.onBackPressed();
    }

    /** The bar's back button leaves like the back key, which saves the settings. */
    static class NavigationBackListener implements View.OnClickListener {
        private final BackgroundModeSettingActivity activity;

        NavigationBackListener(BackgroundModeSettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }

    /** Lets the user pick mode 0 (off) or 1; it is saved with the rest on leaving. */
    static class BackgroundModeClickListener implements View.OnClickListener {
        private final BackgroundModeSettingActivity activity;

        BackgroundModeClickListener(BackgroundModeSettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The label order matches the mode values, so the chosen position is stored directly
            // as the mode. Picking the second item gives mode 1.
            final String[] labels = { activity.getString(R.string.setting_bg_mode_off), activity.getString(2131231916) };
            DialogUtils.showSingleChoiceDialog(activity, activity.getString(R.string.setting_background_mode), true,
                    Arrays.asList(labels), new DialogUtils.ItemChosenCallback() {
                        @Override
                        public void onItemChosen(AdapterView<?> parent, View view, int position, long id, Dialog dialog) {
                            activity.mode = position;
                            activity.modeText.setText(labels[position]);
                        }
                    });
        }
    }
}
