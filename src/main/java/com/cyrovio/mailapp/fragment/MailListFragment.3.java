package com.cyrovio.mailapp.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.android.frameworks.upgrade.AppUpgradeFramework;
import com.cn21.android.sharabletask.AccountGradeTask;
import com.cn21.android.sharabletask.ActivityOnlineTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.ads.view.YidaAdView;
import com.cyrovio.mailapp.AnimRes;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.EcloudManageActivity;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageListActivitySkip;
import com.cyrovio.mailapp.activity.MessagePolymerizationActivity;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.activity.PortalPageLauncher;
import com.cyrovio.mailapp.adapter2.ListItemViewProvider;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.qrcode.activity.CaptureActivity;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuListView;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.ConfirmDiscardDialog;
import com.cyrovio.mailapp.view.MailActionDialog;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.mail.Message;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MailListFragment extends NavigationFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Shared key for the online check and for the ad close time.
     */
    private static final String SIGN_IN_KEY = "signIn";

    public static boolean adsShown;

    /**
     * Static, so a pending attachment is shared by all instances and survives recreation until
     * cleared.
     */
    private static String attachmentUri;

    private static String attachmentName;

    private static long attachmentSize;

    private static boolean attachmentSentToMail;

    private static final Message[] EMPTY_MESSAGES = new Message[0];

    PullToRefreshListView listView;

    ImageView headerArrow;

    private RefreshAnimationView refreshAnimation;

    private MailActionDialog actionDialog;

    private MessageAdapter adapter;

    private ConfirmDiscardDialog discardDialog;

    private ListItemViewProvider itemViewProvider;

    private View emptyView;

    private ImageView attachmentIcon;

    private View avatarContainer;

    private View emptyView2;

    private ImageView adImageView;

    private TextView adTitleView;

    private Button leftButton;

    private Button rightButton;

    private ArrayList<ActivityInfo.ActivityData> floatActivityData;

    private MessageController messageController;

    private YidaAdView adView;

    private FrameLayout adContainer;

    private View adCloseButton;

    public boolean editMode;

    private LinearLayout bottomBar;

    AccountGradeTask refreshTask;

    View bannerView;

    View moveButton;

    ImageView moveIcon;

    TextView moveText;

    View activityCard;

    ImageView activityImage;

    private View loadingView;

    private PopupWindow popupWindow;

    private RelativeLayout topBar;

    private RelativeLayout bottomBar2;

    private RelativeLayout moreBar;

    private RelativeLayout adLayout;

    private boolean[] selectedFlags;

    private RelativeLayout mBetaLayout;

    private ImageView arrowIcon;

    private boolean[] stateFlags;

    private View divider;

    private boolean initialized;

    private TextView countText;

    private View lineView;

    private TextView emptyTextView;

    private View gradientView;

    private String accountEmail;

    private View hintView;

    private View containerView;

    View dividerView;

    private String extraName;

    TextView headerTitle2;

    /**
     * The current sort mode, returned by getSortMode. It starts at 0.
     */
    private int mListMode = 0;

    private Comparator<ListItem> itemComparator = new ListItemComparator();

    private Comparator<MessageSummary> summaryComparator = new MessageDateComparator();

    private boolean autoRefresh = true;

    private AdLoader adLoader = new AdLoader();

    private Bundle listPositionBundle = null;

    private int unreadCount = 0;

    private boolean batchSelectAll = false;

    public boolean isLoadingMore = false;

    private int clickCount = 0;

    /** Advances the activity pager every three seconds while the list is near its top. */
    public class AutoScrollRunnable implements Runnable {
        public boolean stopped = false;
        public ViewPager pager;

        public AutoScrollRunnable(ViewPager pager) {
            this.pager = pager;
        }

        public void stop() {
            stopped = true;
        }

        @Override
        public void run() {
            // Runs on the pager's UI thread. It re-posts itself only after a successful advance,
            // so any early exit ends the cycle. Once stop() is called, a post that is already
            // queued still runs but does nothing and does not reschedule.
            if (!MailListFragment.this.isViewDestroyed() && !stopped && pager != null
                    && activityData != null && !activityData.isEmpty()) {
                // The list is scrolled past its first three rows. The method returns without
                // re-posting, so auto-scrolling stays off until something posts this runnable
                // again.
                if (listView.getFirstVisiblePosition() > 2) {
                    return;
                }
                try {
                    int next = pager.getCurrentItem() + 1;
                    // Wraps to the first page after the last. With 4 pages and page 3 showing,
                    // next is 4, which is not below the count, so the target is 0.
                    int target = next >= adPagerAdapter.getCount() ? 0 : next;
                    pager.setCurrentItem(target);
                    // One page every 3000 ms. Any exception ends the cycle, because this re-post
                    // is skipped.
                    pager.postDelayed(this, 3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static class LabeledItem extends ListItem {
        private String label;

        public LabeledItem(String label, MessageSummary summary) {
            this.summary = summary;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private void initActionBar(View view) {
        // A plain compose icon is used only when neither the ky nor the scan feature is enabled.
        // Otherwise WriteActionBarItem handles the write button.
        if (!Mail189App.kyEnabled && !Mail189App.scanEnabled) {
            this.actionBar.addItem(new NavigationActionBar.IconActionItem(this.activity, DrawableRes.ic_write_mail) {

                @Override
                public void onItemClick() {
                    AppStatistic.trackEvent(MailListFragment.this.activity, "WriteEmail");
                    MailListFragment.this.composeMail();
                }
            });
        } else {
            this.actionBar.addItem(new WriteActionBarItem(this.activity, DrawableRes.ic_write_mail));
        }
        updateTitle();
        this.actionBar.setEditMode(false);
        // Edit mode is first forced off, then forced on only for this host, so other hosts always
        // start out of edit mode.
        if (this.activity instanceof MessageListActivitySkip) {
            this.actionBar.setEditMode(true);
        }
        this.actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        this.actionBar.getSearchButton().setBackgroundResource(DrawableRes.bg_search_button);
        this.actionBar.getSearchButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationFragment.NavigationActionListener listener = actionListener;
                // A click is ignored while no action listener is set.
                if (listener != null) {
                    listener.onActionClick();
                }
            }
        });
        this.actionBar.setActionText(activity.getResources().getString(StringRes.action_edit));
        this.actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBatchMode();
            }
        });
        view.findViewById(IdRes.list_title_bar);
        divider = view.findViewById(IdRes.select_all_layout);
        countText = (TextView) view.findViewById(IdRes.select_all_text);
        divider.setOnClickListener(new SmsBlockClickListener());
    }

    private void bindHeaderViews(View view) {
        dividerView = view.findViewById(IdRes.tip_layout);
        headerTitle2 = (TextView) view.findViewById(IdRes.tip_text);
        headerArrow = (ImageView) view.findViewById(IdRes.tip_icon);
    }

    private void bindHintViews(View view) {
        hintView = view.findViewById(IdRes.notice_layout);
        containerView = view.findViewById(IdRes.notice_close);
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOkDialog();
            }
        });
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Deferred through runIfFragmentActive, so nothing happens if the fragment is no longer
     * active. The header shows unreadCount as the selected count.
     */
    private void showBatchTitle() {
        ((K9Activity) activity).runIfFragmentActive(this, new Runnable() {
            @Override
            public void run() {
                actionBar.getSearchButton().setVisibility(View.GONE);
                actionBar.setIconState(account.getUnreadCount(), View.GONE);
                actionBar.getMenuText().setVisibility(View.VISIBLE);
                actionBar.getMenuText().setText(activity.getResources().getString(StringRes.selected_count, unreadCount));
                // When every visible row is counted, the button offers to deselect all. With 5 of
                // 5 it reads "deselect", with 4 of 5 it reads "select".
                if (unreadCount == adapter.getVisibleCount()) {
                    countText.setText(activity.getResources().getString(StringRes.deselect_all));
                } else {
                    countText.setText(activity.getResources().getString(StringRes.select_all));
                }
            }
        });
    }

    /**
     * The attachment fields are static, so a pending attachment survives fragment recreation.
     * While one is pending, its bar replaces the tab bar. The drawer is unlocked in both branches.
     */
    public void updateSignInState() {
        if (attachmentUri != null) {
            emptyView.setVisibility(View.VISIBLE);
            if (activity instanceof MainFunctionActivity) {
                ((MainFunctionActivity) activity).hideTabBar();
                ((MainFunctionActivity) activity).updateDrawerLock(false, 0);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            if (activity instanceof MainFunctionActivity) {
                ((MainFunctionActivity) activity).showTabBar();
                ((MainFunctionActivity) activity).updateDrawerLock(false, 0);
            }
        }
        countText.setText(activity.getResources().getString(StringRes.select_all));
        // The slide-out runs only when the banner was showing, so calls outside batch mode leave
        // it untouched.
        if (bannerView.getVisibility() != View.GONE) {
            bannerView.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(activity, AnimRes.slide_out_bottom);
            bannerView.startAnimation(animation);
            // SIGN_IN_KEY is the same key whose close time the ad close button stores.
            showConfirmDialog(ActivityOnlineTask.isOnline(SIGN_IN_KEY));
        }
    }

    public void resetActionBar() {
        divider.setVisibility(View.GONE);
        actionBar.getBackButton().setVisibility(View.VISIBLE);
        actionBar.getActionButton().setVisibility(View.GONE);
        actionBar.setActionText(activity.getResources().getString(StringRes.action_edit));
        actionBar.getItemContainer().setVisibility(View.VISIBLE);
    }

    /**
     * Returns false when the press was consumed, either by closing an open swipe menu or by
     * leaving batch mode. It returns true only when neither applied. A single press can do both.
     */
    public boolean handleBackPressed() {
        SwipeMenuListView view = listView;
        boolean handled;
        if (view != null && view.isMenuOpen()) {
            listView.closeMenu();
            handled = false;
        } else {
            handled = true;
        }
        if (unreadCount != 0 || editMode) {
            toggleBatchMode();
            handled = false;
        }
        return handled;
    }

    public void openCaptureScanner() {
        ((K9Activity) activity).requestPermissionsWithCallback(
                new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0,
                new PermissionResultHandler() {
            @Override
            public void onFail() {
                super.onFail();
                showNonCancelableDialog();
            }

            @Override
            public void onPass() {
                // Runs only after both camera and storage permissions are granted. The scanner
                // result comes back with request code 1.
                Mail189App.cloudManager.record(MailListFragment.this.account, "feedback");
                Intent openCameraIntent = new Intent(activity, CaptureActivity.class);
                startActivityForResult(openCameraIntent, 1);
                // overridePendingTransition exists from API level 5.
                if (Build.VERSION.SDK_INT >= 5) {
                    activity.overridePendingTransition(AnimRes.scan_enter, android.R.anim.fade_out);
                }
            }
        });
    }

    /**
     * With unread mail only the title is refreshed. Otherwise refreshTask runs, and a missing task
     * means nothing happens.
     */
    public void refreshList() {
        if (account.getUnreadCount() > 0) {
            updateTitle();
        } else {
            if (refreshTask == null) {
                return;
            }
            refreshTask.start(refreshListener);
        }
    }

    public void restoreListPosition() {
        Bundle bundle = listPositionBundle;
        if (bundle == null) {
            return;
        }
        // -1 marks "nothing saved". AdapterView reports -1 (INVALID_POSITION) when no row is
        // selected, so that value is also restored as "no selection".
        int position = bundle.getInt("listPosition", -1);
        // Clamps to the last row if the list shrank since saving. A saved 12 with 10 rows becomes
        // 9. An empty list gives -1.
        if (position >= listView.getCount()) {
            position = listView.getCount() - 1;
        }
        if (position == -1) {
            listView.setSelected(false);
        } else {
            listView.setSelection(position);
        }
    }

    /**
     * Overwrites any earlier saved position. The bundle lives only in this fragment instance.
     */
    public void saveListPosition() {
        listPositionBundle = new Bundle();
        listPositionBundle.putInt("listPosition", listView.getSelectedItemPosition());
    }

    /**
     * Entering batch mode is refused on an empty list. Leaving always resets the select-all flag
     * and restores the refresh header.
     */
    public void toggleBatchMode() {
        if (!editMode) {
            if (adapter.getCount() == 0) {
                return;
            }
            editMode = true;
            // Rows are rebound after editMode flips, so the adapter sees the new mode.
            adapter.notifyDataSetChanged();
            showBatchBar();
            showBatchActionBar();
            showBatchTitle();
            listView.setRefreshHeaderVisibility(View.GONE);
            AppStatistic.trackEvent(activity, "Batch");
        } else {
            editMode = false;
            batchSelectAll = false;
            adapter.notifyDataSetChanged();
            applyFilter(false);
            updateSignInState();
            resetActionBar();
            updateListVisibility();
            listView.setRefreshHeaderVisibility(View.VISIBLE);
        }
    }

    public void updateTitle() {
        // Nothing is updated until accountEmail is set. The badge icon is shown only for the inbox
        // of a 189 account outside edit mode. The check compares against the localized inbox name.
        if (accountEmail != null) {
            actionBar.setTitle(getFolderTitle());
            if (getFolderTitle().equals(activity.getResources().getString(StringRes.folder_inbox))
                    && AccountUtils.is189Account(account) && !editMode) {
                actionBar.setIconState(account.getUnreadCount(), View.VISIBLE);
            } else {
                actionBar.setIconState(account.getUnreadCount(), View.GONE);
            }
        }
    }

    public void showBatchBar() {
        if (activity instanceof MainFunctionActivity) {
            ((MainFunctionActivity) activity).hideTabBar();
            ((MainFunctionActivity) activity).updateDrawerLock(true, 0);
        }
        // The attachment bar and the batch banner are not shown together. Leaving batch mode
        // brings the bar back through updateSignInState when an attachment is still pending.
        if (attachmentUri != null) {
            emptyView.setVisibility(View.GONE);
        }
        // The banner animates only on a real state change, so repeated calls do not replay the
        // slide-in.
        if (bannerView.getVisibility() != View.VISIBLE) {
            bannerView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(activity, AnimRes.slide_in_bottom);
            bannerView.startAnimation(animation);
            // Moving is offered only outside the account's special folders
            if (!isMultiAccountMode() && CommonUtils.isPopAccount(account) && accountEmail != null
                    && !account.getOutboxFolderName().equals(accountEmail)
                    && !account.getDraftsFolderName().equals(accountEmail)
                    && !(AccountUtils.is189Account(account)
                    && (activity.getResources().getString(StringRes.virtual_folder_name).equals(accountEmail)
                    || activity.getResources().getString(StringRes.virtual_folder_name_alt).equals(accountEmail)))) {
                moveButton.setEnabled(true);
                moveIcon.setImageResource(DrawableRes.ic_move_active);
                moveText.setTextColor(getResources().getColorStateList(ColorRes.batch_text_selector));
            } else {
                moveButton.setEnabled(false);
                moveIcon.setImageResource(DrawableRes.ic_move);
                moveText.setTextColor(getResources().getColor(ColorRes.batch_text_disabled));
            }
            showConfirmDialog(false);
        }
    }

    public void showInviteDialog() {
        // Built once per fragment and reused. It keeps the attachment name passed at creation, so
        // later changes to that static do not reach it.
        if (discardDialog == null) {
            discardDialog = new ConfirmDiscardDialog(activity, attachmentName, MiscRes.confirm_dialog_theme);
            discardDialog.setListener(new ConfirmDiscardDialog.Listener() {
                @Override
                public void onConfirm() {
                    clearPendingState();
                }

                @Override
                public void onCancel() {}
            });
        }
        discardDialog.show();
    }

    public void showThirdPartyDialog() {
        // Built once and reused, with the name and size taken at first creation.
        if (actionDialog == null) {
            actionDialog = new MailActionDialog(activity, attachmentName, attachmentSize, MiscRes.action_dialog_theme);
            actionDialog.setActionListener(new MailActionDialog.ActionListener() {
                @Override
                public void onShareToMail() {
                    AppStatistic.trackEvent(activity, "ThirdPartyMail");
                    // This flag decides the dismiss handling below. Only share-to-mail keeps the
                    // pending attachment. Every other path, including dismissing without choosing,
                    // clears it.
                    attachmentSentToMail = true;
                }

                @Override
                public void onBackupToCloud() {
                    AppStatistic.trackEvent(activity, "ThirdPartyBackupCloudDisk");
                    attachmentSentToMail = false;
                    ArrayList<String> list = new ArrayList<>();
                    list.add(attachmentUri);
                    Activity context = activity;
                    EcloudManageActivity.start(context, AccountUtils.getInstance(context).getDefaultAccount(), list);
                }

                @Override
                public void onNewMail() {
                    AppStatistic.trackEvent(activity, "ThirdPartyNewMail");
                    attachmentSentToMail = false;
                    MessageCompose.actionComposeWithUri(activity, account,
                            Uri.parse(attachmentUri != null ? attachmentUri : ""));
                }
            });
            actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Keeps the attachment and refreshes its bar, or clears the pending state.
                    // This depends on the action callbacks setting attachmentSentToMail before the
                    // dialog is dismissed.
                    if (attachmentSentToMail) {
                        updateSignInState();
                    } else {
                        clearPendingState();
                    }
                }
            });
        }
        actionDialog.show();
    }

    public void showBatchActionBar() {
        divider.setVisibility(View.VISIBLE);
        actionBar.getBackButton().setVisibility(View.GONE);
        actionBar.getActionButton().setVisibility(View.VISIBLE);
        actionBar.setActionText(activity.getResources().getString(StringRes.action_cancel));
        actionBar.getItemContainer().setVisibility(View.GONE);
    }

    private void bindTipViews(View view) {
        lineView = view.findViewById(IdRes.portal_tip_layout);
        // Hidden at bind time. The close button only hides it again.
        lineView.setVisibility(View.GONE);
        emptyTextView = (TextView) view.findViewById(IdRes.portal_tip_text);
        gradientView = view.findViewById(IdRes.portal_tip_close);
        emptyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PortalPageLauncher launcher = new PortalPageLauncher(activity,
                        account.getEmail(), getResources().getString(StringRes.portal_title));
                launcher.launch();
            }
        });
        gradientView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineView.setVisibility(View.GONE);
            }
        });
    }

    private void bindAdViews(View view) {
        adView = (YidaAdView) view.findViewById(IdRes.ad_view);
        adContainer = (FrameLayout) view.findViewById(IdRes.ad_container);
        adCloseButton = view.findViewById(IdRes.ad_close);
        adView.setAdViewListener(adListener);
        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adContainer.setVisibility(View.GONE);
                // The close time is stored under SIGN_IN_KEY. The container stays hidden from
                // binding until something else shows it.
                ActivityOnlineTask.saveAdvertCloseTime(SIGN_IN_KEY);
            }
        });
        adContainer.setVisibility(View.GONE);
    }

    private void setBillInvoiceRedDot(boolean isShow) {
        Mail189App.showBillInvoiceRedicon = isShow;
        Preferences prefs = Preferences.getPreferences(activity);
        // commit() writes synchronously. The key is spelled as stored, and renaming it would drop
        // previously saved values.
        prefs.getSharedPreferences().edit()
                .putBoolean("isShowBillInvoierRedicon", Mail189App.showBillInvoiceRedicon).commit();
        // The guide is shown only when the dot is turned on and the fragment is active. This casts
        // the host to MainFunctionActivity.
        if (isShow) {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this,
                    new Runnable() {

                        @Override
                        public void run() {
                            ((MainFunctionActivity) activity).showGuide(3);
                        }
                    });
        }
    }

    private void bindPopupViews(View view) {
        ActionClickListener clickListener = new ActionClickListener();
        // Inflated with no parent because the menu is used as popup content.
        loadingView = LayoutInflater.from(activity).inflate(LayoutIds.popup_more_menu, null);
        topBar = (RelativeLayout) loadingView.findViewById(IdRes.popup_top_item);
        topBar.setOnClickListener(clickListener);
        bottomBar2 = (RelativeLayout) loadingView.findViewById(IdRes.popup_bill_item);
        bottomBar2.setOnClickListener(clickListener);
        if (Mail189App.kyEnabled) {
            bottomBar2.setVisibility(View.VISIBLE);
        } else {
            bottomBar2.setVisibility(View.GONE);
        }
        moreBar = (RelativeLayout) loadingView.findViewById(IdRes.popup_more_item);
        moreBar.setOnClickListener(clickListener);
        if (Mail189App.scanEnabled) {
            moreBar.setVisibility(View.VISIBLE);
        } else {
            moreBar.setVisibility(View.GONE);
        }
        adLayout = (RelativeLayout) loadingView.findViewById(IdRes.popup_ad_item);
        adLayout.setOnClickListener(clickListener);
        mBetaLayout = (RelativeLayout) loadingView.findViewById(IdRes.popup_beta_item);
        arrowIcon = (ImageView) loadingView.findViewById(IdRes.popup_beta_badge);
        // The beta badge is hidden once the user has joined the beta.
        if (CommonUtils.getPrefBoolean(activity, "beta_version_attend")) {
            arrowIcon.setVisibility(View.INVISIBLE);
        }
        mBetaLayout.setOnClickListener(clickListener);
        // Beta item visibility is set only for the inbox. Other folders keep the layout's default.
        if (accountEmail != null && accountEmail.equals(account.getInboxFolderName())) {
            if (AppUpgradeFramework.mVersionType == 1) {
                mBetaLayout.setVisibility(View.VISIBLE);
            } else {
                mBetaLayout.setVisibility(View.GONE);
            }
        }
    }

    public void bindSelectionViews(View view) {
        emptyView2 = view.findViewById(IdRes.guide_layout);
        adImageView = (ImageView) view.findViewById(IdRes.guide_image);
        adTitleView = (TextView) view.findViewById(IdRes.guide_text);
        leftButton = (Button) view.findViewById(IdRes.guide_left_button);
        rightButton = (Button) view.findViewById(IdRes.guide_right_button);
        leftButton.setOnClickListener(new BottomBarClickListener());
        rightButton.setOnClickListener(new BottomBarClickListener());
        emptyView2.setVisibility(View.GONE);
    }

    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public int getSortMode() {
        return mListMode;
    }

    private void bindSignInViews(View view) {
        emptyView = view.findViewById(IdRes.attachment_bar);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThirdPartyDialog();
            }
        });
        attachmentIcon = (ImageView) view.findViewById(IdRes.attachment_icon);
        if (attachmentName != null) {
            CommonUtils.setFileIcon(attachmentIcon, attachmentName);
        }
        avatarContainer = view.findViewById(IdRes.attachment_close);
        avatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog();
            }
        });
    }

    /**
     * desItem must be a FolderItem, or the cast throws. UIDs are passed in the order
     * collectSummaries produces them.
     */
    private void openTopicAggregation(ListItem desItem) {
        String title = desItem.getTitle();
        ArrayList<String> uids = new ArrayList<String>();
        ArrayList<MessageSummary> messageSummarys = new ArrayList<MessageSummary>();
        ((FolderItem) desItem).collectSummaries(messageSummarys);
        for (MessageSummary message : messageSummarys) {
            uids.add(message.uid);
        }
        AppStatistic.trackEvent(activity, "TopicAggregation");
        MessagePolymerizationActivity.start(activity, account.getUuid(), accountEmail, title, uids, null);
    }

    private void showItemMenu(final ListItem item) {
        List<String> menuItems = new ArrayList<String>();
        List<Integer> menuicon = new ArrayList<Integer>();
        if (item.getSummary().read) {
            menuItems.add(activity.getResources().getString(StringRes.mark_unread));
            menuicon.add(DrawableRes.ic_mark_unread);
        } else {
            menuItems.add(activity.getResources().getString(StringRes.mark_read));
            menuicon.add(DrawableRes.ic_mark_read);
        }
        if (item.getSummary().starred) {
            menuItems.add(activity.getResources().getString(StringRes.unstar));
        } else {
            menuItems.add(activity.getResources().getString(StringRes.star));
        }
        if (!isMultiAccountMode() && CommonUtils.isPopAccount(account) && accountEmail != null
                && !account.getOutboxFolderName().equals(accountEmail)
                && !account.getDraftsFolderName().equals(accountEmail)
                && !(AccountUtils.is189Account(account)
                && (activity.getResources().getString(StringRes.virtual_folder_name).equals(accountEmail)
                || activity.getResources().getString(StringRes.virtual_folder_name_alt).equals(accountEmail)))) {
            menuItems.add(activity.getResources().getString(StringRes.menu_move));
        }
        menuicon.add(DrawableRes.ic_star);
        menuicon.add(DrawableRes.ic_move);
        CN21BottomListDialog.Builder builder = new CN21BottomListDialog.Builder(activity);
        builder.setItems(menuItems).setIcons(menuicon)
                .setOnItemClickListener(new CN21BottomListDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Positions are fixed: 0 read state, 1 star, 2 move. Position 2 exists
                        // only when the move entry was added above.
                        switch (position) {
                            case 0:
                                toggleReadState(item);
                                break;
                            case 1:
                                toggleStarState(item);
                                break;
                            case 2:
                                moveToFolder(item);
                                break;
                            default:
                                break;
                        }
                        // Closes any open swipe menu after an action, so the row does not stay
                        // revealed.
                        if (listView != null && listView.isMenuOpen())
                            listView.closeMenu();
                    }
                }).show();
    }
}
