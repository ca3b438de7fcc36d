/*
 * Shows the About screen for one account and wires each row to its action: closing, checking for
 * an upgrade, feedback, rating in a market app, opening the service agreement page, and sharing by
 * email, SMS or any app that accepts text. The account arrives only as a UUID through start and is
 * looked up in onCreate. An AppUpgradeManager created in onCreate is started by a row click, has
 * its progress updates stopped in onStop and resumed in onResume, and is reset in onDestroy. The
 * IP type row is shown or hidden twice: from IpTypeChecker.ipTypeEnabled on each resume, and again
 * whenever an IPTypeData event arrives after the query started in onCreate.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.cn21.android.utils.AppUpgradeManager;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.IpTypeChecker;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.IPTypeData;
import com.cyrovio.mailapp.push.PushBindState;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AboutActivity extends K9Activity {
    /**
     * Row views are bound once in onCreate, and every later handler reads them from these fields.
     */
    TextView versionText;
    View feedbackItem;
    View rateItem;
    View serviceAgreementItem;
    View shareItem;
    View checkUpdateItem;
    View ipTypeItem;

    /**
     * Holds this same activity, set in onCreate; the SMS permission path uses it to read and mark
     * its preference flag and to build the confirmation dialog.
     */
    private Context context;

    /**
     * Created in onCreate but not run until the check-update row is clicked; the lifecycle methods
     * null-check it before touching it.
     */
    private AppUpgradeManager updateChecker;

    NavigationActionBar actionBar;
    /**
     * Looked up from the UUID extra; passed to every analytics report, the email composer and the
     * IP type query, and the feedback row reads its email.
     */
    private Account account;

    @Override
    protected boolean shouldRegisterEvents() {
        return true;
    }

    /**
     * Only closes the activity; it is what the action bar's edit title view runs on click.
     */
    private void initTimeFormat() {
        finish();
    }

    private void openServiceAgreement() {
        // Opens the fixed service agreement page inside WebPageActivity with its navigation bar.
        WebPageActivity.startWithNavigationBar(AboutActivity.this,
                "https://api.mailservice.example/mailApi/client/service-proto/list.html", true, false);
    }

    /**
     * Labels come from the share_options array and icons are added in the same order, so the click
     * position maps 0 to email, 1 to SMS and 2 to the generic share intent; any other position
     * does nothing.
     */
    private void showShareDialog() {
        List<String> shares = Arrays.asList(getResources().getStringArray(ArrayIds.share_options));
        List<Integer> icons = new ArrayList<Integer>();
        icons.add(DrawableRes.share_email_icon);
        icons.add(DrawableRes.share_sms_icon);
        icons.add(DrawableRes.share_other_icon);
        new CN21BottomListDialog.Builder(this).setItems(shares)
                .setIcons(icons)
                .setItemClickListener(new CN21BottomListDialog.ItemClickListener() {

                    @Override
                    public void onItemClick2(int position) {
                        // The share text is loaded once per click and reused by every branch; only
                        // the generic intent also needs a subject.
                        String shareTxt = getResources().getString(StringRes.share_text);
                        String shareTitle = null;
                        switch (position) {
                            case 0:
                                // Email sharing reports the same feedback event as the other rows,
                                // then opens the composer prefilled with the share text for this
                                // account.
                                Mail189App.cloudManager.reportEvent(account, "feedback");
                                AppStatistic.trackEvent(getApplicationContext(), "EmailShare");
                                MessageCompose.startShareMessage(AboutActivity.this, account, shareTxt);
                                break;

                            case 1:
                                // The permission explanation appears only until the user confirms
                                // it once. Example: the first tap shows the dialog, confirming
                                // stores the flag, and the next tap goes straight to shareBySms.
                                if (CommonUtils.getPrefBoolean(context, "sendsms_permission_confirm")) {
                                    shareBySms(shareTxt);
                                }
                                else {
                                    showSmsPermissionDialog(shareTxt);
                                }
                                break;

                            case 2:
                                Mail189App.cloudManager.reportEvent(account, "feedback");
                                AppStatistic.trackEvent(getApplicationContext(), "OtherShare");
                                shareTitle = getResources().getString(StringRes.share_subject);
                                // A plain-text ACTION_SEND lets the system offer any app that
                                // accepts text, with body and subject as extras.
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                                startActivity(shareIntent);
                                break;
                        }
                    }
                }).setDismissListener(new CN21BottomListDialog.DismissListener() {

                    // Dismissing the dialog without choosing an item does nothing.
                    @Override
                    public void onCancel() {
                    }
                }).create();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, so this call must stay
        // above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(LayoutIds.activity_about);
        context = this;
        // The account extra holds the UUID that start writes, not an email, and Preferences
        // resolves it to the Account.
        String accountName = getIntent().getStringExtra("account");
        account = Preferences.getPreferences(this).getAccount(accountName);

        actionBar = (NavigationActionBar) findViewById(IdRes.about_action_bar);
        actionBar.setTitle(getResources().getString(StringRes.about_title));
        actionBar.setEditMode(true);
        // The edit title view is the close control of this screen; its click runs initTimeFormat,
        // which finishes the activity.
        actionBar.getEditTitleView().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                initTimeFormat();
            }
        });

        versionText = (TextView) findViewById(IdRes.about_version_text);
        // The version label is shown with a trailing space appended.
        versionText.setText(CommonUtils.getVersionNameLabel(getApplicationContext()) + " ");

        checkUpdateItem = findViewById(IdRes.check_update_item);
        // Built here but only run on a click; it is passed false and "0", whereas
        // AppCheckUpdateActivity passes true.
        updateChecker = new AppUpgradeManager(this, false, "0");

        checkUpdateItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判断是否已经在绑定中，若已在，直接返回即可
                if (PushBindState.getInstance().getBinding()) return;

                updateChecker.startUpgrade();
            }
        });

        // 意见反馈
        feedbackItem = findViewById(IdRes.feedback_item);
        // The row is hidden when AppFlavor disables feedback; its listener is still attached, but
        // a GONE view cannot be clicked.
        if (!AppFlavor.isFeedbackEnabled()) {
            feedbackItem.setVisibility(View.GONE);
        }
        else {
            feedbackItem.setVisibility(View.VISIBLE);
        }
        feedbackItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Mail189App.cloudManager.reportEvent(account, "feedback");
                AppStatistic.trackEvent(AboutActivity.this, "Feedback");
                // Feedback opens a portal page identified by the account email and titled with
                // feedback_title.
                new PortalPageLauncher(AboutActivity.this, account.getEmail(),
                        getResources().getString(StringRes.feedback_title)).openPage();
            }
        });

        rateItem = findViewById(IdRes.rate_item);
        rateItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Mail189App.cloudManager.reportEvent(account, "feedback");
                AppStatistic.trackEvent(AboutActivity.this, "Software Ratings");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A market URI with this package name targets the app's store page; the
                // resolvability check avoids an exception from startActivity when no store app
                // exists, and a toast appears instead.
                intent.setData(Uri.parse("market://details?id=" + AboutActivity.this.getPackageName()));

                if (CommonUtils.isIntentResolvable(getApplicationContext(), intent)) {
                    startActivity(intent);
                }
                else {
                    CommonUtils.showShortToast(getApplicationContext(),
                            AboutActivity.this.getResources().getString(StringRes.no_market_app));
                }
            }
        });

        serviceAgreementItem = findViewById(IdRes.service_agreement_item);
        serviceAgreementItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openServiceAgreement();
            }
        });

        shareItem = findViewById(IdRes.share_item);
        shareItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });

        ipTypeItem = findViewById(IdRes.ip_type_item);

        // begin query ip type
        IpTypeChecker.getInstance().startQuery(account);
    }

    @Override
    protected void onDestroy() {
        if (updateChecker != null) {
            // Resets the upgrade manager before the activity is torn down.
            updateChecker.reset();
        }

        super.onDestroy();
    }

    public void onEventMainThread(IPTypeData data) {
        // Shows the row only when ipType equals 2 and hides it for any other value; this can
        // override what onResume set, and the next resume can override it again.
        ipTypeItem.setVisibility(data.ipType == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        if (updateChecker != null) {
            // Resumed here and stopped in onStop, so progress updates follow the screen's visible
            // period.
            updateChecker.resumeProgressUpdates();
        }

        // 此时进行类型判定
        ipTypeItem.setVisibility(IpTypeChecker.ipTypeEnabled ? View.VISIBLE : View.GONE);

        super.onResume();
    }

    @Override
    protected void onStop() {
        if (updateChecker != null) {
            updateChecker.stopProgressUpdates();
        }

        super.onStop();
    }

    /**
     * Confirming dismisses the dialog, stores the flag that showShareDialog checks so this
     * explanation is skipped from then on, and continues to shareBySms; cancelling does nothing,
     * and the cancel label is passed as an empty string.
     */
    private void showSmsPermissionDialog(final String text) {
        String title = context.getResources().getString(StringRes.sms_permission_title);
        String message = context.getResources().getString(StringRes.sms_permission_message);
        String okStr = context.getResources().getString(StringRes.sms_permission_confirm);

        DialogUtils.showCustomConfirmDialog(context, title, message, okStr, "",
                new DialogUtils.ConfirmCallback() {

                    @Override
                    public void yesClicked(TextView button, Dialog dialog) {
                        dialog.dismiss();
                        CommonUtils.markPrefFlag(context, "sendsms_permission_confirm");
                        shareBySms(text);
                    }

                    @Override
                    public void cancelClicked(TextView button) {
                    }
                }, true);
    }

    /**
     * Only the account UUID travels in the intent, so the account must still exist in Preferences
     * when onCreate looks it up.
     */
    public static void start(Context context, Account account) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.putExtra("account", account.getUuid());
        context.startActivity(intent);
    }
    
    public void shareBySms(final String text) {
        String[] permissions = new String[] { Manifest.permission.SEND_SMS };
        // Requests SEND_SMS with request code 0; the analytics events and the SMS composer run
        // from onPass.
        requestPermissionsWithCallback(permissions, 0, new PermissionResultHandler() {
            
            @Override
            public void onPass() {
                Mail189App.cloudManager.reportEvent(account, "feedback");
                AppStatistic.trackEvent(getApplicationContext(), "SMSShare");
                
                try {
                    // An smsto URI with no number opens a compose screen with only the sms_body
                    // extra filled; if startActivity throws, for example because no app handles
                    // it, a failure toast is shown.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                    intent.putExtra("sms_body", text);
                    startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showLongToast(AboutActivity.this, "发送短信失败!");
                }
            }
        });
        
    }
    
    
}
