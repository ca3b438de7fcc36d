/*
 * Manages the electronic signet of the current account: it shows whether one is bound, its
 * picture, and a switch that turns its use on or off. Cached state lives in SignetManager's static
 * store, with signet ID and name keyed by account email and the picture keyed by signet ID.
 * onResume renders from that cache, then asks the server for the signet list. Replies return
 * through onSignetFetched with a type code: 0 for the list, 1 for unbinding and 3 for the picture,
 * and a list reply may chain a picture fetch. The status text doubles as the screen's state,
 * because the click handlers compare it with string resources to choose what to do.
 */
package com.cyrovio.mailapp.activity;

import static com.cn21.android.utils.task.SignetManager.getSignetId;
import static com.cn21.android.utils.task.SignetManager.getSignetName;
import static com.cn21.android.utils.task.SignetManager.getSignetPic;
import static com.cn21.android.utils.task.SignetManager.saveSignetId;
import static com.cn21.android.utils.task.SignetManager.saveSignetName;
import static com.cn21.android.utils.task.SignetManager.saveSignetPic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.GalleryImageUtils;
import com.cn21.android.utils.task.SignetManager;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.SignetInfo;
import com.cyrovio.mailapp.mailapi.data.SignetVerifyInfo;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

public class AccountSignetSetupActivity extends K9Activity implements SignetManager.SignetCallback {
    private CheckBox signetSwitch;

    private ImageView addSignetButton;

    private LinearLayout signetRow;

    private ImageView signetPicture;

    private TextView signetStatusText;

    private NavigationActionBar actionBar;
    /**
     * Holds only the list fetch started in onResume, which onPause cancels; fetches started from
     * clicks or callbacks are not stored here.
     */
    private SignetManager signetTask;
    /**
     * The unbind confirmation dialog is kept so onPause can dismiss it.
     */
    private Dialog pendingDialog;

    private String accountName;

    private Account account;

    /**
     * Cached ID of the bound signet; an empty value makes updateSignetView show the no-signet
     * state.
     */
    private String signetId;

    /**
     * Display name of the signet, inserted into the unbind confirmation message.
     */
    private String signetName;

    /**
     * Binds the action bar, switch, add button, signet row, picture and status text and attaches
     * their listeners; onResume renders into these views, so onCreate must call this first.
     */
    private void initTimeFormat() {
        // init title bar
        actionBar = (NavigationActionBar) findViewById(IdRes.signet_action_bar);
        actionBar.setTitle(getResources().getString(StringRes.signet_title));
        actionBar.setEditMode(true);
        actionBar.getEditTitleView().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        signetSwitch = (CheckBox) this.findViewById(IdRes.signet_switch);
        signetSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every check change, including one made by setChecked in updateSignetView, stores
                // the state both in Mail189App.signetOpened and in the isOpenSignet preference,
                // and swaps the switch background.
                Mail189App.signetOpened = signetSwitch.isChecked();
                Preferences.getPreferences(AccountSignetSetupActivity.this).getPreferences().edit()
                        .putBoolean("isOpenSignet", Mail189App.signetOpened).commit();
                signetSwitch.setBackgroundResource(isChecked ? DrawableRes.switch_on : DrawableRes.switch_off);
                if (isChecked) {
                    AppStatistic.trackEvent(AccountSignetSetupActivity.this, "Openelectronicsignature");
                }
            }
        });
        addSignetButton = (ImageView) findViewById(IdRes.add_signet_button);
        addSignetButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The add button only shows a hint for the two states in which it is visible,
                // missing picture and no signet; it starts no request.
                if (signetStatusText.getText().equals(
                        getResources().getString(StringRes.signet_picture_missing))) {
                    CommonUtils.showShortToast(
                            AccountSignetSetupActivity.this,
                            getResources().getString(StringRes.signet_picture_missing_hint));
                }
                else if (signetStatusText.getText().equals(
                        getResources().getString(StringRes.signet_none))) {
                    CommonUtils.showShortToast(
                            AccountSignetSetupActivity.this,
                            getResources().getString(StringRes.signet_none_hint));
                }
            }
        });

        signetRow = (LinearLayout) findViewById(IdRes.signet_row);
        signetRow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every row action needs the network, so without an active connection only a toast
                // appears.
                if (CommonUtils.getActiveConnectedNetwork(AccountSignetSetupActivity.this) == null) {
                    CommonUtils.showShortToast(
                            AccountSignetSetupActivity.this,
                            getResources().getString(StringRes.network_unavailable));
                }
                else {
                    // The status text picks the action: the missing-picture text refetches the
                    // picture (type 3), the unbind text asks for confirmation and then unbinds
                    // (type 1), and any other text opens the add-signet web page through
                    // WebLinkHelper with link type 3.
                    if (signetStatusText.getText().equals(
                            getResources().getString(StringRes.signet_picture_missing))) {
                        new SignetManager(AccountSignetSetupActivity.this, 3, AccountSignetSetupActivity.this).fetchSignet();
                    }
                    else if (signetStatusText.getText().equals(
                            getResources().getString(StringRes.signet_unbind))) {
                        // Stored in pendingDialog so onPause can dismiss it if the screen goes
                        // away while it is open.
                        pendingDialog = DialogUtils.showCharSequenceConfirmDialog(AccountSignetSetupActivity.this, null, getString(StringRes.signet_unbind_confirm_message, signetName),
                                getString(StringRes.dialog_confirm), getString(StringRes.dialog_cancel), new DialogUtils.ConfirmCallback() {

                            @Override
                            public void yesClicked(TextView button, Dialog dialog) {
                                dialog.dismiss();

                                new SignetManager(AccountSignetSetupActivity.this, 1, AccountSignetSetupActivity.this).fetchSignet();
                            }

                            @Override
                            public void cancelClicked(TextView button) {
                            }
                        });
                    }
                    else {
                        AppStatistic.trackEvent(AccountSignetSetupActivity.this, "Addelectronicsignature");
                        WebLinkHelper.openUrlByType(AccountSignetSetupActivity.this,
                                3, "https://api.mailservice.example/mailApi/api/jumpToAddSignet.do", account);
                    }
                }
            }
        });

        signetPicture = (ImageView) findViewById(IdRes.signet_picture);
        signetStatusText = (TextView) findViewById(IdRes.signet_status_text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_account_signet_setup);

        account = AccountUtils.getCurrentAccount(this);
        
        // Only an account passing isOperatorAccountConfirmed() may use this screen; otherwise it finishes before any view
        // is bound.
        if (account == null || !account.isOperatorAccountConfirmed()) {
            finish();
            return;
        }
        // Keeps the part before "@189.cn", which is compared with emailAccountName
        // from the server.
        accountName = account.getEmail().substring(0, account.getEmail().indexOf("@189.cn"));
        
        // Runs only after the account check has passed, so every view exists before onResume
        // renders.
        initTimeFormat();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // When the screen is paused, the confirmation dialog is dismissed and the list fetch
        // started in onResume is cancelled.
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
        
        if (signetTask != null) {
            signetTask.cancelTask();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The cached ID and name are reread on each resume so the local state shows first; a type
        // 0 list request then refreshes it, and without a network the cached view stays and a
        // toast is shown.
        signetId = getSignetId(account.getEmail());
        signetName = getSignetName(account.getEmail());
        
        updateSignetView(!TextUtils.isEmpty(signetId));
        
        if (CommonUtils.getActiveConnectedNetwork(AccountSignetSetupActivity.this) != null) {
            signetTask = new SignetManager(AccountSignetSetupActivity.this, 0, this);
            signetTask.fetchSignet();
        }
        else {
            CommonUtils.showShortToast(AccountSignetSetupActivity.this,
                    getResources().getString(StringRes.network_unavailable));
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AccountSignetSetupActivity.class);
        context.startActivity(intent);
    }
    
    /**
     * Renders three states: a cached ID with a stored picture shows the picture, the unbind text
     * and the switch set from Mail189App.signetOpened; a cached ID without a picture shows the
     * missing-picture text, unchecks and hides the switch and shows the add button; no ID hides
     * the picture, shows the no-signet text, clears Mail189App.signetOpened and shows the add
     * button.
     */
    private void updateSignetView(boolean hasSignet) {
        if (hasSignet) {
            if (!TextUtils.isEmpty(getSignetPic(signetId))) {
                // 有数据直接显示
                signetPicture.setVisibility(View.VISIBLE);
                // The picture is stored as Base64 text and decoded to a bitmap on every render.
                signetPicture.setImageBitmap(GalleryImageUtils.decodeBase64(getSignetPic(signetId)));
                signetStatusText.setText(getResources().getString(
                        StringRes.signet_unbind));
                if (Mail189App.signetOpened) {
                    signetSwitch.setChecked(true);
                }
                else {
                    signetSwitch.setChecked(false);
                }
                signetSwitch.setVisibility(View.VISIBLE);
                addSignetButton.setVisibility(View.GONE);
            }
            else {
                signetStatusText.setText(getResources().getString(
                        StringRes.signet_picture_missing));
                signetSwitch.setChecked(false);
                signetSwitch.setVisibility(View.GONE);
                addSignetButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            // 显示无状态
            signetPicture.setVisibility(View.GONE);
            signetStatusText.setText(getResources().getString(StringRes.signet_none));
            Mail189App.signetOpened = false;
            signetSwitch.setVisibility(View.GONE);
            addSignetButton.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onSignetFetched(int type, SignetInfo info) {
        // Replies that arrive while the activity is finishing are dropped, so no view is updated
        // after finish.
        if (isFinishing()) return;

        // Only a non-null reply with code 0 counts as success; anything else goes to the toast
        // branch, which rerenders from the cached ID.
        if (info != null && info.code == 0) {
            if (type == 0) {
                // 获取签章列表
                if (info.data != null && info.data.size() > 0) {
                    // Only the first list entry is examined, and it counts only if its account
                    // name equals this account's local part and it carries an ID; otherwise the
                    // no-signet state is shown and the cached ID is left as it is.
                    SignetInfo.SignetParams param = info.data.get(0);
                    if (!TextUtils.isEmpty(param.emailAccountName)
                            && param.emailAccountName.equals(accountName)
                            && !TextUtils.isEmpty(param.signetId)) {
                        // Example: with cached ID A and server ID B, or no cached ID, B and its
                        // name are stored, any picture saved under A is cleared, and B's picture
                        // is fetched; when the IDs match, the picture is fetched only if it is
                        // missing, and otherwise the view rendered in onResume stays.
                        String oldSignetId = getSignetId(account.getEmail());
                        if (TextUtils.isEmpty(oldSignetId)
                                || !oldSignetId.equals(param.signetId)) {
                            saveSignetId(account.getEmail(), param.signetId);
                            saveSignetName(account.getEmail(), param.signetName);
                            signetId = param.signetId;
                            signetName = param.signetName;
                            // 有签章但ID变化
                            // 删除原id对应图片
                            if (!TextUtils.isEmpty(getSignetPic(oldSignetId))) {
                                saveSignetPic(oldSignetId, "");
                            }
                            
                            // 重新拉图片
                            new SignetManager(AccountSignetSetupActivity.this, 3, this).fetchSignet();
                        }
                        else {
                            // 有签章，ID一致
                            if (TextUtils.isEmpty(getSignetPic(oldSignetId))) {
                                // 缺图拉图片
                                new SignetManager(AccountSignetSetupActivity.this, 3, this).fetchSignet();
                            }
                        }
                    }
                    else {
                        updateSignetView(false);
                    }
                }
                else {
                    // An empty list means the server has no signet, so any cached picture and the
                    // cached ID are cleared before the no-signet state is shown.
                    if (!TextUtils.isEmpty(getSignetId(account.getEmail()))) {
                        // 请求有signetId,此时删除图片
                        if (!TextUtils.isEmpty(getSignetPic(getSignetId(account.getEmail())))) {
                            saveSignetPic(getSignetId(account.getEmail()), "");
                        }
                        // 删除signetId
                        saveSignetId(account.getEmail(), "");
                    }
                    // 显示无签章
                    updateSignetView(false);
                }
            }
            else if (type == 1) {
                // 解除绑定, 直接删除本地签章id
                saveSignetId(getSignetId(account.getEmail()), "");
                // After a successful unbind, the ID cached for this email is emptied and the
                // no-signet state is shown.
                saveSignetId(account.getEmail(), "");
                updateSignetView(false);
            }
            else if (type == 3) {
                // 获取签章图片
                if (!TextUtils.isEmpty(info.picBase64)) {
                    // The picture is saved under the ID cached for this email, which the type 0
                    // branch updates before requesting it; a non-empty picture also turns
                    // Mail189App.signetOpened on, and a reply with no picture falls into the
                    // missing-picture state when redrawn.
                    saveSignetPic(getSignetId(account.getEmail()),
                            info.picBase64);
                    Mail189App.signetOpened = true;
                }
                // 重绘
                updateSignetView(true);
            }
        }
        else {
            // Each failing type gets a toast, with list and picture failures sharing the same text
            // and an unknown type showing none; the view is then rebuilt from the cached ID.
            String toastText;
            if (type == 0) {
                toastText = getResources().getString(StringRes.signet_fetch_failed);
                CommonUtils.showShortToast(AccountSignetSetupActivity.this, toastText);
            } else if (type == 1) {
                toastText = getResources().getString(StringRes.signet_unbind_failed);
                CommonUtils.showShortToast(AccountSignetSetupActivity.this, toastText);
            } else if (type == 3) {
                toastText = getResources().getString(StringRes.signet_fetch_failed);
                CommonUtils.showShortToast(AccountSignetSetupActivity.this, toastText);
            }
            signetId = getSignetId(account.getEmail());
            updateSignetView(!TextUtils.isEmpty(signetId));
        }
    }

    @Override
    public void onSignetVerified(int type, SignetVerifyInfo info) {
        // do nothing
    }
}
