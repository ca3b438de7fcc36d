/*
 * Screen for switching the gesture lock on or off, redrawing its pattern, and toggling privacy
 * protection for the account passed to launch. This screen does not store the lock switch's state.
 * Each onResume derives it from MailNotifier.getLockState, and the resulting checked change runs
 * through GestureCheckedListener into lockEnabled. Taps on the switch or the pattern row hand off
 * to SetGesturePasswordActivity. The privacy switch instead writes Mail189App.privacyDisabled and
 * saves the global preferences on every change.
 */
package com.cyrovio.mailapp.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cn21.android.utils.MailNotifier;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.gesturelock.SetGesturePasswordActivity;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

public class UserGestureLockSettingActivity extends K9Activity
{
    /**
     * Resolved from the UUID in the "account" extra in onCreate, and re-resolved from saved state
     * in onRestoreInstanceState.
     */
    private Account mAccount;

    CheckBox gestureSwitch;

    CheckBox privacySwitch;

    /**
     * Written only by GestureCheckedListener, so it holds the lock switch's latest checked state;
     * GestureClickListener reads it to choose which flow to start.
     */
    boolean lockEnabled;

    private NavigationActionBar actionBar;

    private LinearLayout patternLayout;

    private View patternRow;

    // 保存全局设置
    static void savePreferences(UserGestureLockSettingActivity activity)
    {
        // Writes Mail189App's global settings through a fresh editor of the shared preferences;
        // the activity serves only as the Context.
        Mail189App.save(Preferences.getPreferences(activity).getPreferences().edit());
    }

    public static void launch(Context context, Account account)
    {
        Intent intent = new Intent(context, UserGestureLockSettingActivity.class);
        // Only the account's UUID travels in the intent, under the same "account" key that
        // onCreate and onSaveInstanceState use.
        intent.putExtra("account", account.getUuid());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ao_main);
        actionBar = (NavigationActionBar)findViewById(R.id.action_bar);
        actionBar.setTitle(getResources().getString(R.string.pref_gesture_title));
        actionBar.setBackVisible(true);
        actionBar.getLeftButton().setOnClickListener(new BackClickListener(UserGestureLockSettingActivity.this));
        String accountUuid = getIntent().getStringExtra("account");
        mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
        gestureSwitch = (CheckBox)findViewById(R.id.checkbox_gesture_switch);

        // Both listeners are attached before onResume first sets the switch. If the stored state
        // leaves it unchecked, no change event fires, but lockEnabled's default false already
        // matches.
        gestureSwitch.setOnCheckedChangeListener(new GestureCheckedListener(this));
        gestureSwitch.setOnClickListener(new GestureClickListener(this));
        patternRow = findViewById(R.id.pattern_row);
        patternRow.setOnClickListener(new PatternClickListener(UserGestureLockSettingActivity.this));
        patternLayout = (LinearLayout)findViewById(R.id.pattern_layout);
        privacySwitch = (CheckBox)findViewById(R.id.privacy_switch);
        // The stored value is applied before PrivacyCheckedListener is attached below, so showing
        // it here does not trigger a save.
        privacySwitch.setChecked(!Mail189App.privacyDisabled);
        privacySwitch.setBackgroundResource(Mail189App.privacyDisabled ? R.drawable.switch_untouched
                : R.drawable.switch_touched);
        privacySwitch.setOnCheckedChangeListener(new PrivacyCheckedListener(UserGestureLockSettingActivity.this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Keeps the account UUID across process death so it can be looked up again on restore.
        outState.putString("account", mAccount.getUuid());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            String accountUuid = savedInstanceState
                    .getString("account");
            // A missing or empty UUID keeps the account already resolved from the intent in
            // onCreate.
            if (!TextUtils.isEmpty(accountUuid))
            {
                mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // isLock is true when getLockState returns null or empty, which this screen treats as no
        // lock set: the switch goes off and both pattern views are hidden.
        boolean isLock = com.fsck.k9.helper.StringHelper.isNullOrEmpty(MailNotifier.getLockState(this));
        if (isLock)
        {
            // setChecked notifies GestureCheckedListener only when the value changes; the
            // background is also set here so the look is right when nothing changed.
            gestureSwitch.setChecked(false);
            gestureSwitch.setBackgroundResource(R.drawable.switch_untouched);
            patternRow.setVisibility(View.GONE);
            patternLayout.setVisibility(View.GONE);
        }
        else
        {
            gestureSwitch.setChecked(true);
            gestureSwitch.setBackgroundResource(R.drawable.switch_touched);
            patternRow.setVisibility(View.VISIBLE);
            patternLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is examined; requestCode and data are ignored, and RESULT_CANCELED
        // leaves the views as onResume set them.
        switch (resultCode)
        {
            case RESULT_CANCELED:
                break;
            case RESULT_OK:
                patternRow.setVisibility(View.GONE);
                patternLayout.setVisibility(View.GONE);
                break;
        }

    }


    static class BackClickListener implements View.OnClickListener
    {
        private final UserGestureLockSettingActivity activity;

        BackClickListener(UserGestureLockSettingActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(View v)
        {
            // Routes the action bar's left button through onBackPressed, so it behaves exactly
            // like the system back key.
            activity.onBackPressed();
        }
    }

    /** Keeps lockEnabled and the switch's look in step with its state. */
    static class GestureCheckedListener implements CompoundButton.OnCheckedChangeListener
    {
        private final UserGestureLockSettingActivity activity;

        GestureCheckedListener(UserGestureLockSettingActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            activity.lockEnabled = isChecked;
            button.setBackgroundResource(isChecked ? R.drawable.switch_touched : R.drawable.switch_untouched);
        }
    }

    /**
     * A tap that turned the switch on starts drawing a new pattern; one that turned it off asks for
     * the current pattern first (RESULT_OK then hides the pattern rows). onResume sets the switch
     * back from the stored pattern if the user leaves that screen.
     */
    static class GestureClickListener implements View.OnClickListener
    {
        private final UserGestureLockSettingActivity activity;

        GestureClickListener(UserGestureLockSettingActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(View v)
        {
            // CompoundButton toggles and notifies its checked listener before the click listener
            // runs, so lockEnabled already holds the post-tap state. The third argument is
            // therefore true exactly when this tap turned the switch off.
            SetGesturePasswordActivity.start(activity, false, !activity.lockEnabled, false, false, false);
        }
    }

    /** The pattern row redraws the pattern after the current one is confirmed. */
    static class PatternClickListener implements View.OnClickListener
    {
        private final UserGestureLockSettingActivity activity;

        PatternClickListener(UserGestureLockSettingActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(View v)
        {
            // Unlike the switch tap, this passes true as the first flag and false as the third,
            // whatever lockEnabled is.
            SetGesturePasswordActivity.start(activity, true, false, false, false, false);
        }
    }

    /** The privacy switch: checked means privacy protection is on; saved at once. */
    static class PrivacyCheckedListener implements CompoundButton.OnCheckedChangeListener
    {
        private final UserGestureLockSettingActivity activity;

        PrivacyCheckedListener(UserGestureLockSettingActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // The flag is stored inverted relative to the checkbox; for example, unchecking sets
            // privacyDisabled to true. It is then persisted immediately.
            Mail189App.privacyDisabled = !isChecked;
            button.setBackgroundResource(isChecked ? R.drawable.switch_touched : R.drawable.switch_untouched);
            savePreferences(activity);
        }
    }
}
