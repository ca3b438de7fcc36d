/*
 * Settings menu fragment whose rows open account settings, recharge web pages, cloud-drive
 * management, a scanner and a more-apps page, logging most taps through MailNotifier.trackEvent.
 * createContentView wires every row to this fragment's onClick, which tells them apart by view
 * identity. onResume refreshes the shared state that clicks depend on: the account list, the first
 * account whose email contains "@189", and the calendar EventService that decides whether the
 * cloud row shows. A scan result arriving as requestCode 1 in onActivityResult is uploaded with
 * that chosen account.
 */
package com.cyrovio.mailapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cloudapm.agent.android.instrumentation.UiEventCollector;
import com.cn21.android.sharabletask.ShareableTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.MailNotifier;
import com.cn21.android.utils.task.UploadTask;
import com.cn21.calendar.CalendarHolder;
import com.cn21.calendar.EventService;
import com.cyrovio.ads.view.AdView;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.Accounts;
import com.cyrovio.mailapp.activity.EcloudManageActivity;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

public class SettingFragment extends NavigationFunctionBaseFragment implements View.OnClickListener
{

    /**
     * Set through setAccount; when it is null, the settings row falls back to the default
     * account's UUID.
     */
    private Account mAccount;

    /**
     * Refreshed on every onResume; the cloud row is visible only when this is non-null, which the
     * cloud click branch depends on.
     */
    private EventService cloudSession;

    public final void setAccount(Account account)
    {
        this.mAccount = account;
    }

    // 账户信息界面相关控件及处理
    View profileItem;

    AdView adView = null;

    ImageView headerImage;

    private View accountItem;

    // 充值中心相关控件及处理
    private View phonePayItem;

    private View flowPayItem;

    private View scanItem;

    private View moreAppItem;

    // 网盘相关控件及处理
    private View cloudItem;

    /**
     * Loaded in onResume; the cloud click branch searches it for the account matching the session
     * name.
     */
    private Account[] accounts = null;

    /**
     * Recomputed on each resume and may stay null when no email matches; passed to UploadTask for
     * scan results.
     */
    private Account mail189Account = null;

    public SettingFragment()
    {
        new ShareableTask(mActivity, null);
        new CloudInitTask(this);
    }

    /**
     * Posts an AccountStateUpdater through the host rather than touching views directly; the host
     * activity must be a K9Activity, or the cast throws ClassCastException.
     */
    public final void updateAccountState(boolean hasAccount)
    {
        ((K9Activity) mActivity).post(new AccountStateUpdater(this, hasAccount));
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // mActivity is taken from getActivity here, and every click and result handler below
        // relies on it.
        mActivity = getActivity();
        View rootView = inflater.inflate(R.layout.ao_setting_fragment, container, false);

        // 加载账户信息
        profileItem = rootView.findViewById(R.id.layout_account);
        // Each row registers this fragment as its listener, so onClick must compare the clicked
        // view against each stored field.
        profileItem.setOnClickListener(this);

        // 加载充值中心
        phonePayItem = rootView.findViewById(R.id.layout_phone_pay);
        phonePayItem.setOnClickListener(this);
        flowPayItem = rootView.findViewById(R.id.layout_flow_pay);
        flowPayItem.setOnClickListener(this);

        // 加载网盘
        cloudItem = rootView.findViewById(R.id.layout_cloud);
        cloudItem.setOnClickListener(this);

        // 加载其他
        scanItem = rootView.findViewById(R.id.layout_scan);
        scanItem.setOnClickListener(this);
        moreAppItem = rootView.findViewById(R.id.layout_more_application);
        moreAppItem.setOnClickListener(this);
        accountItem = rootView.findViewById(R.id.layout_setting);
        accountItem.setOnClickListener(this);
        headerImage = (ImageView)rootView.findViewById(R.id.imageview_account);
        adView = (AdView)rootView.findViewById(R.id.ad_view_set);
        // The ad cannot be dismissed by the user and is cropped to fill its view.
        adView.setCloseable(false);
        adView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        adView.setAdViewListener(new SettingAdViewListener(this));
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Guarded because onResume can reach here before createContentView has assigned the ad
        // view.
        if (adView != null)
        {
            adView.start();
        }

        accounts = Preferences.getPreferences(mActivity).getAccounts();
        // Reset first so a removed account does not linger. The mail189Account == null test keeps
        // only the first match; for example, with a@x, b@189… and c@189…, b is kept.
        mail189Account = null;
        for (Account dbAccount : accounts)
        {
            if (dbAccount.getEmail().contains("@189") && (mail189Account == null))
            {
                mail189Account = dbAccount;
            }
        }

        // 隐藏扫一扫
        scanItem.setVisibility(View.GONE);

        cloudSession = CalendarHolder.getInstance().getEventService();
        // Hidden first, then shown only when CalendarHolder currently has an EventService, so the
        // row tracks the session on each resume.
        cloudItem.setVisibility(View.GONE);
        if (cloudSession != null)
        {
            cloudItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        // The click is reported to UiEventCollector before any branch runs.
        UiEventCollector.callOnClick(view);
        if (view == accountItem)
        {
            // Prefers the account given through setAccount, otherwise the default account; the
            // default must exist, or getUuid is called on null.
            Accounts.open(mActivity, mAccount != null ? mAccount.getUuid() : Preferences
                    .getPreferences(mActivity).getDefaultAccount().getUuid());
            MailNotifier.trackEvent(mActivity, "Set");
        }
        else if (view == phonePayItem)
        {
            WebPageActivity.open(mActivity, "http://e.example/wap/recharge.do?t=mail&css=client&phone=", true);
            MailNotifier.trackEvent(mActivity, "PhonePay");
        }
        else if (view == flowPayItem)
        {
            WebPageActivity.open(mActivity, "http://bill.mail.example:8081/recharge/index.html",true);
            MailNotifier.trackEvent(mActivity, "FlowPay");
        }
        else if (view == cloudItem)
        {
            MailNotifier.trackEvent(mActivity, "Cloud");
            Account mailAccount = null;
            // cloudSession is non-null here because the row is GONE otherwise and hidden views
            // receive no clicks. The first account whose derived account name equals the session
            // name wins.
            for (Account account : accounts)
            {
                if (cloudSession.getName().equals(AccountUtils.getAccountName(mActivity, account.getEmail())))
                {
                    mailAccount = account;
                    break;
                }
            }

            // When no account matches the session, the tap is logged but opens nothing.
            if (mailAccount != null)
            {
                EcloudManageActivity.launch(mActivity, mailAccount.getUuid());
            }
        }
        else if (view == scanItem)
        {
            ((K9Activity) mActivity).requestPermissions(new String[] {"android.permission.CAMERA","android.permission.WRITE_EXTERNAL_STORAGE"}, 0,
                    new ScanPermissionCallback(this));
        }
        else if (view == moreAppItem)
        {
            MailNotifier.trackEvent(mActivity, "MoreApp");
            String url = getResources().getString(R.string.phone_more_phone_pay_url);
            WebPageActivity.open(mActivity, url, true);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results without an Intent, as a cancelled scan may return, are dropped before the
        // request code is read.
        if (data == null)
        {
            return;
        }
        switch (requestCode)
        {
            // Request code 1 carries the scanner's output in the "result" extra.
            case 1:
                Bundle bundleData = data.getExtras();
                String url = bundleData.getString("result"); // url即为扫码结果字符串

                if (null != url)
                {
                    // Without an active account, the user gets a toast and nothing is uploaded.
                    if (!(AccountUtils.getActiveAccount(mActivity) != null))
                    {
                        AccountUtils.showToast(mActivity, mActivity.getResources().getString(R.string.non_order));
                        return;
                    }

                    // Uploads the scanned string against the current folder and the account chosen
                    // in onResume.
                    new UploadTask(mActivity, getCurrentFolder(), mail189Account, url).execute();
                }

                break;
        }
    }
}
