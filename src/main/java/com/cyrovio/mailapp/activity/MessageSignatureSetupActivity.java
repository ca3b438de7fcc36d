/*
 * Edits the app's outgoing mail signature in one of two modes, chosen with a checkbox: per-account
 * signatures held by AccountsSignatureViewGroup, or a single personal signature with name,
 * company, job, address and phone fields. The mode flag and the app signature live in the
 * "REPORT_INFO" preferences, and the personal fields are kept as Gson JSON under
 * "personal_info_signature" in "personal_info_data". onCreate loads those values, then builds the
 * action bar, the account views and the personal views, in that order. Saving writes the chosen
 * mode's data, then a background thread sends the resulting SignatureAndPersonalInfo to the server
 * for the default account. The static getters let other code read the stored signature without
 * opening this screen.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cn21.android.utils.TextViewHelper;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.SignatureAndPersonalInfo;
import com.cyrovio.mailapp.view.AccountsSignatureViewGroup;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.google.gson.Gson;

import java.io.IOException;

/**
 * 此页面主要用来设置邮件签名的
 */
public class MessageSignatureSetupActivity extends K9Activity {

    /**
     * Holds the current checkbox state; initialIsAccountsSignature keeps the value loaded at start
     * so initTimeFormat can detect a change.
     */
    private boolean isAccountsSignature; // 是否开启账号签名
    /**
     * The stored app signature, or the default signature resource when none is stored; it serves
     * as the baseline for edits.
     */
    private String originalSignature; // 不开启账号签名，用户自定义签名
    private boolean initialIsAccountsSignature;
    /**
     * The trimmed text of the signature box, refreshed by SignatureTextWatcher on every edit.
     */
    private String savedSignature;

    private NavigationActionBar actionBar = null;

    private View accountsContainer;
    private View personalContainer;

    private EditText nameEdit;
    private EditText companyEdit;
    private EditText jobEdit;
    private EditText addressEdit;
    private EditText phoneEdit;
    private EditText signatureEdit;

    private CheckBox checkBox;
    private TextView counterView;

    /**
     * 各个账号的签名设置
     */
    private AccountsSignatureViewGroup accountsGroup;

    /**
     * Toggled on each updateViewState call and reset to false on the initial call.
     */
    private boolean flipped = false;

    /**
     * Raw JSON read in loadSettings; initPersonalViews parses it to fill the fields.
     */
    private String personalInfoJson;


    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must be set before loadSettings, which reads SharedPreferences through context.
        this.context = this;
        setContentView(LayoutIds.setup_signature_activity);

        // Runs first because initActionBar and initPersonalViews read the mode and signature it
        // loads.
        loadSettings();

        initActionBar();
        // Must come before initPersonalViews, whose updateViewState call uses accountsContainer
        // and accountsGroup.
        findAccountViews();
        initPersonalViews();
    }

    public static void start4(Context context) {
        context.startActivity(new Intent(context, MessageSignatureSetupActivity.class));
    }

    /**
     * commit writes synchronously, so a read that follows this call sees the new value.
     */
    public static void saveAppMessageSignature(String signature) {
        Log.e("SignatureSetup", "saveAppMessageSignature:" + signature);
        // Mode 0 is MODE_PRIVATE; the same file also holds the mode flag.
        SharedPreferences preferences = K9.app.getSharedPreferences("REPORT_INFO", 0);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("app_message_signature", signature);
            editor.commit();
        }
    }

    public static String getAppMessageSignature() {
        SharedPreferences preferences = K9.app.getSharedPreferences("REPORT_INFO", 0);
        String signature;
        synchronized (preferences) {
            // Returns null when nothing has been saved; loadSettings replaces null with the
            // default signature.
            signature = preferences.getString("app_message_signature", null);
        }
        Log.e("SignatureSetup", "app_message_signature:" + signature);
        return signature;
    }

    public static void saveIsAccountsSignature(boolean value) {
        Log.e("SignatureSetup", "saveIsAccountsSignature:" + value);
        SharedPreferences preferences = K9.app.getSharedPreferences("REPORT_INFO", 0);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("is_accounts_signature", value);
            editor.commit();
        }
    }

    /**
     * Defaults to false, so the personal-signature mode applies until the flag is saved.
     */
    public static boolean isAccountsSignatureEnabled() {
        SharedPreferences preferences = K9.app.getSharedPreferences("REPORT_INFO", 0);
        boolean isAccountsSignature;
        synchronized (preferences) {
            isAccountsSignature  = preferences.getBoolean("is_accounts_signature", false);
        }
        Log.e("SignatureSetup", "is_accounts_signature:" + isAccountsSignature);
        return isAccountsSignature;
    }

    /**
     * Builds the signature text from the stored personal info, one line per non-empty field, and
     * falls back to the stored app signature when that text is empty.
     */
    public static String getPersonalSignatureText() {
        SharedPreferences preferences = K9.app.getSharedPreferences("personal_info_data", 0);
        String personalInfoJson = preferences.getString("personal_info_signature", "");
        String signature = "";
        // With no stored JSON, signature stays empty and the method returns
        // getAppMessageSignature, which can be null.
        if (!TextUtils.isEmpty(personalInfoJson)) {
            Gson gson = new Gson();
            SignatureAndPersonalInfo info = gson.fromJson(personalInfoJson, SignatureAndPersonalInfo.class);
            if (info != null) {
                String name = info.name;
                String company = info.company;
                String job = info.job;
                String address = info.address;
                String phone = info.phone;
                String other = info.other;
                // Name, company and job lines carry only the value; address and phone get a label
                // string from resources in front of it. Example: name empty, job "Editor", phone
                // "100" gives "\nEditor\n" + phone label + "100", which starts with a newline
                // because each later field adds a newline before itself.
                if (!TextUtils.isEmpty(name)) {
                    K9.app.getResources().getString(StringRes.signature_name);
                    signature += name;
                }
                if (!TextUtils.isEmpty(company)) {
                    K9.app.getResources().getString(StringRes.signature_company);
                    signature += "\n";
                    signature += company;
                }
                if (!TextUtils.isEmpty(job)) {
                    K9.app.getResources().getString(StringRes.signature_job);
                    signature += "\n";
                    signature += job;
                }
                if (!TextUtils.isEmpty(address)) {
                    signature += "\n";
                    signature += K9.app.getResources().getString(StringRes.signature_address);
                    signature += address;
                }
                if (!TextUtils.isEmpty(phone)) {
                    signature += "\n";
                    signature += K9.app.getResources().getString(StringRes.signature_phone);
                    signature += phone;
                }

                if (!TextUtils.isEmpty(other)) {
                    signature += "\n";
                    signature += other;
                }
            }
        }
        // An empty result, as when every field is blank, falls through to the app signature.
        if (!TextUtils.isEmpty(signature)) {
            return signature;
        }

        return getAppMessageSignature();
    }

    /**
     * Returns null when no info is stored, and otherwise whatever Gson parses from the stored
     * JSON.
     */
    public static SignatureAndPersonalInfo getPersonalInfo() {
        SharedPreferences sp = K9.app
                .getSharedPreferences("personal_info_data", 0);
        String personalInfoJson = sp.getString("personal_info_signature", "");
        if (!TextUtils.isEmpty(personalInfoJson)) {
            Gson gson = new Gson();
            SignatureAndPersonalInfo info = gson.fromJson(personalInfoJson, SignatureAndPersonalInfo.class);
            return info;
        } else {
            return null;
        }
    }

    private void findAccountViews() {
        accountsContainer = findViewById(IdRes.as_accounts_container);
        accountsGroup = (AccountsSignatureViewGroup) findViewById(IdRes.as_accounts_group);
    }

    private void loadSettings() {
        // Reads the mode and signature first, then copies them into the initial* and saved* fields
        // that initTimeFormat compares against.
        isAccountsSignature = isAccountsSignatureEnabled();
        originalSignature = getAppMessageSignature();
        if(originalSignature == null){
            originalSignature = getString(StringRes.app_default_signature);
        }

        initialIsAccountsSignature = isAccountsSignature;
        savedSignature = originalSignature;

        SharedPreferences sp = context.getSharedPreferences(
                "personal_info_data", Activity.MODE_PRIVATE);
        // An empty string here means no personal info has been saved.
        personalInfoJson = sp.getString("personal_info_signature", "");
    }

    private void initPersonalViews() {
        personalContainer = findViewById(IdRes.personal_container);
        counterView = (TextView) findViewById(IdRes.as_counter);
        signatureEdit = (EditText) findViewById(IdRes.edit_text_default);

        nameEdit = (EditText) findViewById(IdRes.personal_name);
        // Each personal field gets the same 30 limit through TextViewHelper.setInputLimit.
        TextViewHelper.setInputLimit(context,nameEdit,30);

        companyEdit = (EditText) findViewById(IdRes.personal_company);
        TextViewHelper.setInputLimit(context,companyEdit,30);

        jobEdit = (EditText) findViewById(IdRes.personal_job);
        TextViewHelper.setInputLimit(context,jobEdit,30);

        addressEdit = (EditText) findViewById(IdRes.personal_address);
        TextViewHelper.setInputLimit(context,addressEdit,30);

        phoneEdit = (EditText) findViewById(IdRes.personal_phone);
        TextViewHelper.setInputLimit(context, phoneEdit, 30);


        // Attached before updateViewState and the stored-info fill, so each setText below runs the
        // watcher and keeps savedSignature and the counter in step with the box.
        signatureEdit.addTextChangedListener(new SignatureTextWatcher());

        // In personal mode this puts originalSignature in the box, and stored info.other then
        // replaces it if non-empty.
        updateViewState(isAccountsSignature, true);

        // Fields are filled only when stored JSON exists; otherwise they start blank.
        if (!TextUtils.isEmpty(personalInfoJson)) {
            Gson gson = new Gson();
            SignatureAndPersonalInfo info = gson.fromJson(personalInfoJson, SignatureAndPersonalInfo.class);
            if (info != null) {
                nameEdit.setText(info.name);
                companyEdit.setText(info.company);
                jobEdit.setText(info.job);
                addressEdit.setText(info.address);
                phoneEdit.setText(info.phone);

                if(!TextUtils.isEmpty(info.other)){
                    signatureEdit.setText(info.other);
                }
                nameEdit.requestFocus();
                nameEdit.setSelection(info.name.length());
            }
        }
    }

    private void initActionBar() {
        actionBar = (NavigationActionBar) findViewById(IdRes.setup_signature_actionbar);
        actionBar.setTitle(getResources().getString(StringRes.setup_signature_dialog_title));
        actionBar.setActionText(getResources().getString(StringRes.save_action));
        actionBar.getActionButton().setVisibility(View.VISIBLE);

        // Save starts disabled and is enabled by later calls to enableSaveButton.
        actionBar.setActionEnabled(false);
        actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save writes the settings and closes; the back button below closes without
                // writing anything.
                saveSettings();
                finish();
            }
        });

        actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        checkBox = (CheckBox) findViewById(IdRes.as_checkBox);
        checkBox.setChecked(isAccountsSignature);
        checkBox.setBackgroundResource(isAccountsSignature ? DrawableRes.checkbox_selected : DrawableRes.checkbox_unselected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the field first, because updateViewState and initTimeFormat both depend
                // on it.
                isAccountsSignature = checkBox.isChecked();
                updateViewState(isAccountsSignature, false);
                // Uses the boolean initTimeFormat, so switching modes always reports a change.
                enableSaveButton(initTimeFormat());
                checkBox.setBackgroundResource(isChecked ? DrawableRes.checkbox_selected : DrawableRes.checkbox_unselected);
            }
        });

    }

    /**
     * 保存设置
     */
    private void saveSettings() {
        // The mode flag is written on every save, whichever mode is chosen.
        saveIsAccountsSignature(isAccountsSignature);
        if (isAccountsSignature) {
            accountsGroup.saveSignatures();
        } else {
            // The app signature is written only when the box text differs from the value loaded at
            // start, while personal info is written on every personal-mode save.
            if (!originalSignature.equals(savedSignature)) {
                saveAppMessageSignature(savedSignature);
            }
            savePersonalInfo();
        }

        // Runs after the local writes; commit is synchronous, so the thread reads the freshly
        // saved JSON.
        syncSignatureToServer();

    }

    /**
     * 同步服务器个人信息和签名
     */
    private void syncSignatureToServer() {
        // The network call runs on a plain new thread so the upload does not block the main
        // thread; failures are only printed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                SignatureAndPersonalInfo signatureAndPersonalInfo = new SignatureAndPersonalInfo();
                // The upload always goes to the default account, whichever mode is active.
                Account account = Preferences.getPreferences(context).getDefaultAccount();
                if (isAccountsSignature) {
                    // In account mode, data comes from the default account only when it is a
                    // MailAccount; otherwise the empty new SignatureAndPersonalInfo is sent.
                    if (account instanceof com.cyrovio.mailapp.MailAccount) {
                        MailAccount mailAccount = (MailAccount) account;
                        signatureAndPersonalInfo = mailAccount.loadSignatureInfo(Preferences.getPreferences(context));
                    }
                } else {
                    SharedPreferences sp = context.getSharedPreferences(
                            "personal_info_data",
                            Activity.MODE_PRIVATE);

                    String strSignatureAndPersonalInfo = sp.getString(
                            "personal_info_signature", "");

                    Gson gson = new Gson();
                    // Gson returns null for the empty-string default, which the check below turns
                    // into an early return.
                    signatureAndPersonalInfo = gson.fromJson(
                            strSignatureAndPersonalInfo,
                            SignatureAndPersonalInfo.class);
                }

                // Skips the upload when there is nothing to send.
                if (signatureAndPersonalInfo == null) {
                    return;
                }

                MailApiClient api = MailApiClient.getInstance(account
                        .getEmail());

                try {
                    // The literal 2 is passed through to the API unchanged.
                    api.updateSignatureInfo(account.getEmail(),
                            signatureAndPersonalInfo, 2);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * 保存个人资料
     */
    private void savePersonalInfo() {
        // Stores the fields as one JSON object under the key that getPersonalSignatureText and
        // getPersonalInfo read.
        Gson gson = new Gson();

        SharedPreferences sp = context.getSharedPreferences(
                "personal_info_data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        SignatureAndPersonalInfo info = new SignatureAndPersonalInfo();
        // Each value is trimmed, so surrounding spaces are never stored; info.other takes the
        // signature box text.
        info.name = nameEdit.getText().toString().trim();
        info.company = companyEdit.getText().toString().trim();
        info.job = jobEdit.getText().toString().trim();
        info.address = addressEdit.getText().toString().trim();
        info.phone = phoneEdit.getText().toString().trim();
        info.other = signatureEdit.getText().toString().trim();

        editor.putString("personal_info_signature", gson.toJson(info));
        editor.commit();
    }

    /**
     * Reports whether anything differs from what was loaded: first the mode, then the data of the
     * current mode.
     */
    public boolean initTimeFormat() {
        // Example: the screen opened in personal mode and the checkbox is now ticked, so this
        // returns true before any text is compared.
        if (initialIsAccountsSignature != isAccountsSignature) {
            return true;
        }
        if (isAccountsSignature) {
            // In account mode, whether anything changed is left to the view group.
            return accountsGroup.hasChangedItem();
        } else {
            // In personal mode, only the signature box is compared; edits to the name or phone
            // fields are not checked here.
            return !originalSignature.equals(savedSignature);
        }
    }

    /**
     * Either branch passes true to setActionEnabled, so each call leaves save enabled; only
     * initActionBar disables it.
     */
    public void enableSaveButton(boolean enable) {
        if (enable) {
            actionBar.setActionEnabled(true);
        } else {
            actionBar.setActionEnabled(true);
        }
    }

    class SignatureTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            Log.e("SignatureSetup", "afterTextChanged:" + s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                                      int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            Log.e("SignatureSetup", s + ",start:" + start + ",before:" + before + ",count:" + count);
            // Trimmed like the stored value, so adding only surrounding spaces does not change
            // savedSignature.
            savedSignature = signatureEdit.getText().toString().trim();
            if (!savedSignature.equals(savedSignature)) {
                enableSaveButton(true);
            } else {
                enableSaveButton(initTimeFormat());
            }

            // The counter counts the raw untrimmed text. Example: "  hi" shows "4/500".
            int length = s.toString().length();
            StringBuffer counter = new StringBuffer();
            counter.append(length);
            counter.append("/500");

            counterView.setText(counter.toString());

        }
    }

    public interface SignatureChangeListener {
    }

    private void updateViewState(boolean isAccountsSignature, boolean init) {
        // Exactly one of the two containers is visible at a time.
        accountsContainer.setVisibility(isAccountsSignature ? View.VISIBLE : View.GONE);
        personalContainer.setVisibility(isAccountsSignature ? View.GONE : View.VISIBLE);
        flipped = !flipped;
        // The first call also fills the group with every account and builds its views; later
        // toggles reuse those views.
        if (init) {
            flipped = false;
            Account[] accounts = Preferences.getPreferences(this).getAccounts();
            accountsGroup.setAccounts(accounts);
            accountsGroup.rebuildViews();
        }

        if (isAccountsSignature) {
            accountsGroup.focusFirstField();
        } else {
            // Switching to personal mode resets the box to the loaded signature, and through the
            // watcher this also resets savedSignature.
            signatureEdit.setText(originalSignature);
            if(!TextUtils.isEmpty(originalSignature)){
                signatureEdit.setSelection(originalSignature.length());
            }
        }
    }

}
