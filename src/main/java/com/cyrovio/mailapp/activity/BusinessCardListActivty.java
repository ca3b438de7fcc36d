/*
 * Shows the message cards of one business account with its header and bottom menu, and lets the
 * user open a card, follow a menu or card link, or dial a number. onCreate reads the account uuid
 * and business id from the launch intent, resolves the business record and its colours, builds the
 * header, list and menu panel, then asks the BusinessVoCenter singleton for cards through one
 * shared CardLoadCallback. Every successful result is turned into CardItem objects by loadCards
 * and sorted newest first; a result reporting no more data starts a sync that answers through that
 * same callback. Opening a card runs MessageOpenTask on a single-thread executor. A delete result
 * in onActivityResult removes the card and sets cardsChanged, so onBackPressed hands RESULT_OK
 * back to the caller.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.MessageOpenTask;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.business.ResultCallback;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.listener.SafeClickListener;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.BusinessCardMailInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessMenuInfo;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.CircleImgView;
import com.cyrovio.mailapp.view.MeizuStatusBarUtils;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.StatusBarUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.Address;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 商务名片消息列表
 */
public class BusinessCardListActivty extends K9Activity implements View.OnClickListener{
    /**
     * The activity itself, set first in onCreate; the adapter, dialogs, Glide requests and avatar
     * helpers all use it as their Context.
     */
    private Context context;
    private View backButton;

    private PullToRefreshListView listView;
    private CardAdapter adapter;
    private Account account;
    /**
     * Read from the "business_id" extra; onCreate finishes when it is empty, so later requests
     * always carry a non-empty id.
     */
    private String businessId;
    private BusinessVoCenter cardManager;
    /**
     * One instance is shared by the first load, every pull-to-refresh sync and the sync the
     * callback starts itself, so all results land in the same place.
     */
    private CardLoadCallback loadCallback;
    /**
     * Created lazily by getExecutor and shut down and cleared in onDestroy; a fresh pool is built
     * if it is needed again after that.
     */
    private ExecutorService executor;
    /**
     * Stays null when initAvatarLoader finds no suitable account; loadAvatar then falls back to
     * AvatarUtils.setAvatar alone.
     */
    private AvatarLoader2 avatarLoader = null;

    /**
     * Bottom menu with up to three slots; row2Container and row3Container wrap the second and
     * third buttons so a whole slot can be hidden.
     */
    private View menuPanel;
    private View menu1Button;
    private TextView menu1Title;
    private ImageView menu1Icon;

    private View row2Container;
    private View menu2Button;
    private TextView menu2Title;
    private ImageView menu2Icon;

    private View row3Container;
    private View menu3Button;
    private TextView menu3Title;
    private ImageView menu3Icon;

    /**
     * Resolved in loadBusinessVo; onCreate finishes when it is null, so every later method reads
     * it without a null check.
     */
    private BusinessListInfo.BusinessVo businessVo;
    private ImageView headerAvatar;
    private TextView headerTitle;
    private View headerView;
    /**
     * Both colours come from the business record and fall back to black together. bgColor tints
     * the header, status bar and card avatar backgrounds; fontColor colours the card menu texts.
     */
    private int fontColor;
    private int bgColor;
    /**
     * Mail count from BusinessVoCenter, passed as the last count argument of each sync request.
     */
    private int cardTotal;
    /**
     * At most three entries, appended by the menu callback in initViews; onClick and showMenus
     * index it by slot.
     */
    private ArrayList<BusinessMenuInfo.BusinessMenuTable> menuTables = new ArrayList<BusinessMenuInfo.BusinessMenuTable>();
    /**
     * Time of the last card open accepted by openCardDetail; zero until the first one.
     */
    private long lastClickTime = 0L;

    /**
     * Set by removeCard; onBackPressed then returns RESULT_OK with the delete action so the caller
     * can refresh.
     */
    private boolean cardsChanged = false;

    /** The same as launch. */
    public static void start(Activity activity, String accountUuid, String businessId) {
        launch(activity, accountUuid, businessId);
    }

    /**
     * Another entry point with exactly the behaviour of launch.
     */
    public static void actionStart(Activity activity, String accountUuid, String businessId) {
        launch(activity, accountUuid, businessId);
    }

    /**
     * Order matters: the account, the id and the business record are checked before any view setup
     * because initHeader and the later steps use account and businessVo without checks.
     * initAvatarLoader runs before initHeader so the header avatar can use the loader, and
     * initListView runs before the card load because loadCallback writes into adapter and
     * listView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_business_card_list);
        context = this;

        // Same extra keys as written by launch.
        String accountUuid = getIntent().getStringExtra("account_uuid");
        businessId = getIntent().getStringExtra("business_id");

        Log.d("business_list", "BusinessMailListActivty onCreate");

        // An unknown uuid gives null and the screen closes without a result.
        account = Preferences.getPreferences(context).getAccount(accountUuid);
        if (account == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(businessId)) {
            finish();
            return;
        }
        // Also fills cardTotal, fontColor and bgColor, which the following init steps rely on.
        loadBusinessVo(businessId);
        if (businessVo == null) {
            finish();
            return;
        }

        initAvatarLoader();
        initHeader();
        initListView();
        initViews();

        cardManager = BusinessVoCenter.getInstance();
        loadCallback = new CardLoadCallback();
        // Results arrive in CardLoadCallback, which moves to the UI thread with runIfActive before
        // touching views.
        cardManager.loadBusinessCards(account, businessId, loadCallback);

        // Called last, once loadBusinessVo has set bgColor.
        applyStatusBarColor();
    }

    /**
     * shutdown stops new open tasks while letting an already submitted one finish; clearing the
     * field keeps getExecutor from reusing the dead pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (avatarLoader != null) {
            avatarLoader.stop();
            avatarLoader = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 加载商务号信息及其字体、背景颜色
     * @param businessId
     */
    private void loadBusinessVo(String businessId) {
        // Both lookups key on the account email and the business id. Color.parseColor throws for a
        // null or unparseable string, e.g. "#FF0000" gives opaque red while "red1" falls into the
        // catch; a bad value in either field resets both colours to black.
        cardTotal = BusinessVoCenter.getInstance().getMailCount(account.getEmail(), businessId);
        businessVo = BusinessVoCenter.getInstance().findBusinessVoById(account.getEmail(), businessId);
        if (businessVo != null) {
            try {
                fontColor = Color.parseColor(businessVo.fontColor);
                bgColor = Color.parseColor(businessVo.bgColor);
            } catch (Exception e) {
                fontColor = context.getResources().getColor(ColorRes.black);
                bgColor = context.getResources().getColor(ColorRes.black);
            }
        }
    }

    /**
     * A yes click sets the "telephone_permission_confirm" preference flag, which makes openLink
     * skip this dialog from then on, and then dials. Cancel does nothing and leaves the flag
     * unset, so the dialog shows again on the next tel link.
     */
    private void confirmCall(final String phoneNumber) {
        final String title = getString(StringRes.call_phone_dialog_title);
        final String content = getString(StringRes.call_phone_dialog_message);
        final String confirmButton = getString(StringRes.call_phone_dialog_confirm);

        DialogUtils.showCustomConfirmDialog(context, title, content, confirmButton, "", new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView hook, Dialog dialog) {
                dialog.dismiss();
                CommonUtils.markPrefFlag(context, "telephone_permission_confirm");
                dialPhone(phoneNumber);
            }

            @Override
            public void cancelClicked(TextView view) {
            }
        },true);
    }

    /**
     * Builds the header address from the first entry of businessEmailTableList, with
     * businessVo.text as the personal name; a null or empty list, or a null email, yields an empty
     * address string.
     */
    private Address getSenderAddress() {
        String address = "";
        if (businessVo.businessEmailTableList != null && businessVo.businessEmailTableList.size() > 0) {
            address = businessVo.businessEmailTableList.get(0).email;
        }
        if (address == null) {
            address = "";
        }

        return new Address(address, businessVo.text);
    }

    /**
     * Paints the status bar in bgColor, then calls exactly one of three dark-mode helpers, chosen
     * by device checks, with false; any exception is only printed and the bar keeps its current
     * look.
     */
    @Override
    protected void applyStatusBarColor() {
        try {
            StatusBarUtils.setStatusBarColor2(this, bgColor);
            if (StatusBarUtils.isXiaomi()) {
                StatusBarUtils.setMiuiStatusBarDarkMode(this, false);
            } else if (StatusBarUtils.isMeizu()){
                MeizuStatusBarUtils.setStatusBarDarkMode(this, false);
            } else {
                StatusBarUtils.setStatusBarMode(this, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A menu with children opens a bottom list of its sub-menus; a leaf menu goes straight to
     * openLink with its menuUrl, which may be a tel: link or a web address.
     */
    private void onMenuClicked(View view, BusinessMenuInfo.BusinessMenuTable menuTable) {
        if (menuTable.childrenList != null && menuTable.childrenList.size() > 0) {
            showSubMenu(view, menuTable);
        } else {
            openLink(menuTable.menuUrl);
        }
    }

    /**
     * Titles are added in childrenList order, so the clicked position maps straight back to the
     * same child.
     */
    private void showSubMenu(View view, final BusinessMenuInfo.BusinessMenuTable menuTable) {
        List<String> subMenuTitles = new ArrayList<String>();
        for (BusinessMenuInfo.BusinessMenuTable subMenu : menuTable.childrenList) {
            subMenuTitles.add(subMenu.menuText);
        }
        CN21BottomListDialog.Builder builder = new CN21BottomListDialog.Builder(context).setItems(subMenuTitles)
                .setFullWidth(Boolean.valueOf(true)).setItemClickListener(new CN21BottomListDialog.ItemClickListener() {
                    @Override
                    public void onItemClick2(int position) {
                        BusinessMenuInfo.BusinessMenuTable table = menuTable.childrenList.get(position);
                        openLink(table.menuUrl);
                    }
                });

        // The view must carry an Integer tag; showMenus sets one on every visible button. Tag 1
        // aligns the list bottom-left, 2 bottom-centre and 3 bottom-right; any other value keeps
        // the builder default.
        int tag = (Integer) view.getTag();
        switch (tag) {
            case 1:
                builder.alignBottomLeft();
                break;
            case 2:
                builder.alignBottom();
                break;
            case 3:
                builder.alignBottomRight();
                break;
        }
        builder.create();
    }

    /**
     * Lays out one to three buttons to match menuTables' size; more than three never arrive
     * because initViews keeps only the first three. An icon is made visible and loaded with Glide,
     * using the default drawable as placeholder, only for a menu that has children; otherwise the
     * icon keeps its layout state.
     */
    private void showMenus() {
        if (menuTables == null || menuTables.size() == 0) {
            menuPanel.setVisibility(View.GONE);
        } else if (menuTables.size() == 1) {
            menuPanel.setVisibility(View.VISIBLE);
            menu1Button.setVisibility(View.VISIBLE);
            menu1Title.setText(menuTables.get(0).menuText);
            menu1Button.setTag(Integer.valueOf(1));
            if (menuTables.get(0).childrenList != null && menuTables.get(0).childrenList.size() > 0) {
                menu1Icon.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(menuTables.get(0).imgUrl);
                request.placeholder(DrawableRes.business_menu_icon_default);
                request.dontAnimate();
                request.into(menu1Icon);
            }

            row2Container.setVisibility(View.GONE);
            menu2Button.setVisibility(View.GONE);
            row3Container.setVisibility(View.GONE);
            menu3Button.setVisibility(View.GONE);
        } else if (menuTables.size() == 2) {
            menuPanel.setVisibility(View.VISIBLE);
            menu1Button.setVisibility(View.VISIBLE);
            menu1Title.setText(menuTables.get(0).menuText);
            menu1Button.setTag(Integer.valueOf(1));
            if (menuTables.get(0).childrenList != null && menuTables.get(0).childrenList.size() > 0) {
                menu1Icon.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(menuTables.get(0).imgUrl);
                request.placeholder(DrawableRes.business_menu_icon_default);
                request.dontAnimate();
                request.into(menu1Icon);
            }

            row2Container.setVisibility(View.VISIBLE);
            menu2Button.setVisibility(View.VISIBLE);
            menu2Title.setText(menuTables.get(1).menuText);
            menu2Button.setTag(Integer.valueOf(3));
            if (menuTables.get(1).childrenList != null && menuTables.get(1).childrenList.size() > 0) {
                menu2Icon.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(menuTables.get(1).imgUrl);
                request.placeholder(DrawableRes.business_menu_icon_default);
                request.dontAnimate();
                request.into(menu2Icon);
            }

            row3Container.setVisibility(View.GONE);
            menu3Button.setVisibility(View.GONE);
        } else if (menuTables.size() == 3) {
            menuPanel.setVisibility(View.VISIBLE);
            menu1Button.setVisibility(View.VISIBLE);
            menu1Title.setText(menuTables.get(0).menuText);
            menu1Button.setTag(Integer.valueOf(1));
            if (menuTables.get(0).childrenList != null && menuTables.get(0).childrenList.size() > 0) {
                menu1Icon.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(menuTables.get(0).imgUrl);
                request.placeholder(DrawableRes.business_menu_icon_default);
                request.dontAnimate();
                request.into(menu1Icon);
            }

            row2Container.setVisibility(View.VISIBLE);
            menu2Button.setVisibility(View.VISIBLE);
            menu2Title.setText(menuTables.get(1).menuText);
            menu2Button.setTag(Integer.valueOf(2));
            if (menuTables.get(1).childrenList != null && menuTables.get(1).childrenList.size() > 0) {
                menu2Icon.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(menuTables.get(1).imgUrl);
                request.placeholder(DrawableRes.business_menu_icon_default);
                request.dontAnimate();
                request.into(menu2Icon);
            }

            row3Container.setVisibility(View.VISIBLE);
            menu3Button.setVisibility(View.VISIBLE);
            menu3Title.setText(menuTables.get(2).menuText);
            menu3Button.setTag(Integer.valueOf(3));
            if (menuTables.get(2).childrenList != null && menuTables.get(2).childrenList.size() > 0) {
                menu3Icon.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(menuTables.get(2).imgUrl);
                request.placeholder(DrawableRes.business_menu_icon_default);
                request.dontAnimate();
                request.into(menu3Icon);
            }
        }
    }

    /**
     * Runs at most once. The current account is used when its email ends with the suffix tested
     * here, otherwise Account189Helper supplies a default one; with neither, avatarLoader stays
     * null. The loader is configured with that account's email, the user name from CommonUtils and
     * the app's shared task executor.
     */
    private void initAvatarLoader() {
        if (avatarLoader != null) {
            return;
        }
        Account account189 = null;
        if (account != null && account.getEmail().endsWith("@189.cn")) {
            account189 = this.account;
        } else {
            account189 = Account189Helper.findDefault189Account();
        }
        if (account189 != null) {
            String accountName = account189.getEmail();
            avatarLoader = new AvatarLoader2();
            String myPhoneNum = CommonUtils.getAccountUserName(account189);
            avatarLoader.configure(accountName, myPhoneNum, ((Mail189App) K9.app).getTaskExecutor());
        }
    }

    /**
     * Needs businessVo and bgColor from loadBusinessVo. The back button goes through onBackPressed
     * so the delete result is set before the screen finishes.
     */
    private void initHeader() {
        backButton = findViewById(IdRes.business_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        headerView = findViewById(IdRes.business_header);
        headerAvatar = (ImageView) findViewById(IdRes.business_header_avatar);
        headerTitle = (TextView) findViewById(IdRes.business_header_title);

        headerView.setBackgroundColor(bgColor);
        loadAvatar(headerAvatar, getSenderAddress());
        headerTitle.setText(businessVo.text);
    }

    /**
     * Cache first: a cached bitmap is rounded to 80 dp and shown; a cache entry without a bitmap
     * gets the AvatarUtils default; a cache miss shows the default and asks the loader for a fresh
     * one. Without a loader only the default is set.
     */
    private void loadAvatar(ImageView ivAvatar, final Address address) {
        String myAddress = address.getAddress();
        if (avatarLoader != null) {
            avatarLoader.setListener(new AvatarLoader2.AvatarListener() {
                @Override
                public void onAvatarLoaded(String address, final Bitmap avatar) {
                    if (avatar == null) {
                        return;
                    }
                    ((K9Activity) context).runIfActive(new Runnable() {
                        @Override
                        public void run() {
                            headerAvatar.setImageBitmap(avatar);
                        }
                    });
                }

                @Override
                public void onAvatarFailed(String address, Throwable tr) {
                }

                @Override
                public void onFinished() {

                }
            });
            // The listener above writes into headerAvatar rather than ivAvatar and ignores null
            // bitmaps and failures.
            AvatarUtils.CachedAvatar cachedAvatar = AvatarUtils.loadAvatar(context, myAddress);

            if (cachedAvatar != null) {
                Bitmap bitmap = cachedAvatar.bitmap;
                if (bitmap != null) {
                    Bitmap avatar = AvatarUtils.toRoundedBitmap(bitmap, CommonUtils.dpToPx(context, 80.0F));
                    ivAvatar.setImageBitmap(avatar);
                } else {
                    AvatarUtils.setAvatar(context,account, ivAvatar, address);
                }
            } else {
                AvatarUtils.setAvatar(context,account, ivAvatar, address);
                avatarLoader.requestAvatar(myAddress);
            }
        } else {
            AvatarUtils.setAvatar(context, account, ivAvatar, address);
        }
    }

    /**
     * Finds the three menu slots, makes this activity their click handler and starts the menu
     * request. On success the first three tables are appended to menuTables and showMenus runs on
     * the UI thread; an error leaves the panel in its layout state.
     */
    private void initViews() {
        menuPanel = findViewById(IdRes.business_menu_panel);
        menu1Button = findViewById(IdRes.business_menu1);
        menu1Title = (TextView) findViewById(IdRes.business_menu1_text);
        menu1Icon = (ImageView) findViewById(IdRes.business_menu1_icon);

        row2Container = findViewById(IdRes.business_menu2_layout);
        menu2Button = findViewById(IdRes.business_menu2);
        menu2Title = (TextView) findViewById(IdRes.business_menu2_text);
        menu2Icon = (ImageView) findViewById(IdRes.business_menu2_icon);

        row3Container = findViewById(IdRes.business_menu3_layout);
        menu3Button = findViewById(IdRes.business_menu3);
        menu3Title = (TextView) findViewById(IdRes.business_menu3_text);
        menu3Icon = (ImageView) findViewById(IdRes.business_menu3_icon);

        menu1Button.setOnClickListener(this);
        menu2Button.setOnClickListener(this);
        menu3Button.setOnClickListener(this);

        BusinessVoCenter.getInstance().loadBusinessMenu(account, businessId, new ResultCallback<BusinessMenuInfo.BusinessMenuTable>() {

            @Override
            public void onSuccess(List<BusinessMenuInfo.BusinessMenuTable> tableMidels, boolean hasMore) {
                // A finishing activity ignores the result, so menuTables is not filled after the
                // screen closes.
                if (isFinishing()) {
                    return;
                }
                if (tableMidels != null) {
                    for (int i = 0; i < tableMidels.size(); i++) {
                        // i <= 2 keeps indices 0, 1 and 2; a list of five menus adds only the
                        // first three.
                        if (i <= 2) {
                            menuTables.add(tableMidels.get(i));
                        }
                    }
                }
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        showMenus();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Sets up the pull-to-refresh list and binds a new CardAdapter. A pull within 5000 ms of the
     * last "card_sync_acion" sync only resets the indicator after 500 ms: with a sync at t, a pull
     * at t+3000 ms just resets, one at t+6000 ms sends a new sync. A stored time of 0 means no
     * sync was recorded, so the pull always syncs.
     */
    private void initListView() {
        listView = (PullToRefreshListView) findViewById(IdRes.business_card_list);
        listView.setHeaderBackgroundColor(getResources().getColor(ColorRes.k9_eagleeye_main_color));
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setFastScrollEnabled(true);
        listView.setLongClickable(true);
        listView.setScrollingCacheEnabled(true);

        listView.setLoadListener(new PullToRefreshListView.RefreshListener() {
            @Override
            public void onRefresh() {
                long lastTime = cardManager.getLastSyncTime(account.getEmail(), "card_sync_acion");
                if (lastTime != 0L && System.currentTimeMillis() - lastTime < 5000) {
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.resetState();
                        }
                    }, 500);
                } else {
                    // Sync with !businessVo.attention, start 0 and cardTotal; the answer comes
                    // back through the shared loadCallback.
                    cardManager.requestSyncBusinessCards(
                            account, businessId, !businessVo.attention, 0, cardTotal, loadCallback);
                }
            }

            @Override
            public void onLoadMore() {
            }
        });

        // Created here, before any card request, because CardLoadCallback, loadCards and
        // onActivityResult all use adapter.
        adapter = new CardAdapter();
        listView.setListAdapter(adapter);
     }

    /**
     * Each button maps to the menuTables entry with the same index and logs its own statistics
     * event; a button only becomes visible once showMenus has that many entries.
     */
    @Override
    public void onClick(View v) {
        if (v == menu1Button) {
            AppStatistic.trackEvent(context, "TelecomEnterprise1");
            onMenuClicked(v, menuTables.get(0));
        } else if (v == menu2Button) {
            AppStatistic.trackEvent(context, "TelecomEnterprise2");
            onMenuClicked(v, menuTables.get(1));
        } else if (v == menu3Button) {
            AppStatistic.trackEvent(context, "TelecomEnterprise3");
            onMenuClicked(v, menuTables.get(2));
        }
    }

    /**
     * Negating the Date comparison sorts newer cards first: a card at 10:00 goes before one at
     * 09:00 on the same day. loadCards always sets date, which compare relies on.
     */
    public static class DateComparator implements Comparator<CardItem> {
        @Override
        public int compare(CardItem lhs, CardItem rhs) {
            return -(lhs.date.compareTo(rhs.date));
        }
    }

    /**
     * Handles both the first load and every sync result. Each success replaces the list through
     * loadCards. With hasMore false it shows the refresh state and requests a sync through this
     * same callback; with hasMore true it resets the list state and sets businessVo.attention, so
     * later syncs pass false for that flag.
     */
    class CardLoadCallback implements ResultCallback<BusinessCardMailInfo.CardMailInfo> {
        @Override
        public void onSuccess(final List<BusinessCardMailInfo.CardMailInfo> cards, final boolean hasMore) {
            runIfActive(new Runnable() {
                @Override
                public void run() {
                    loadCards(cards);
                    if (!hasMore) {
                        listView.startRefresh();
                        cardManager.requestSyncBusinessCards(account,
                                businessId, !businessVo.attention, 0, cardTotal, loadCallback);
                    } else {
                        if (hasMore) {
                            listView.resetState();
                            businessVo.attention = true;
                        }
                    }
                }
            });
        }

        @Override
        public void onError(Exception e) {
            // Only the refresh indicator is reset; the cards already shown stay.
            runIfActive(new Runnable() {
                @Override
                public void run() {
                    listView.resetState();
                }
            });
        }
    }

    /**
     * A non-null list rebuilds adapter.cards from scratch; a null list keeps the current cards but
     * still re-sorts and refreshes through initTimeFormat. Menus are copied into a fresh list,
     * empty when the source has none.
     */
    private void loadCards(final List<BusinessCardMailInfo.CardMailInfo> cards) {
        if (cards != null) {
            Log.d("business_vo_test", "loadBusinessVos businessMailInfoHolder clear");
            adapter.cards.clear();
            for (BusinessCardMailInfo.CardMailInfo card : cards) {
                CardItem cardItem = new CardItem();
                cardItem.messageId = card.messageId;
                cardItem.msId = card.msId;
                cardItem.headUrl = card.headUrl;
                cardItem.type = card.type;
                cardItem.cardType = card.cardType;
                cardItem.content = card.content;
                cardItem.mailAbstract = card.mailAbstract;
                cardItem.subject = card.subject;
                // sendDate is in seconds, so 120 becomes 120000 ms; zero is replaced by the
                // current time, so these items always show a time in getView.
                cardItem.date = new Date(card.sendDate == 0L ? System.currentTimeMillis() : card.sendDate * 1000L);
                cardItem.menus = new ArrayList<CardItem.CardMenu>();
                if (card.menus != null) {
                    for (BusinessCardMailInfo.CardMenuInfo m : card.menus) {
                        CardItem.CardMenu cardMenu = new CardItem.CardMenu();
                        cardMenu.name = m.name;
                        cardMenu.url = m.url;
                        cardItem.menus.add(cardMenu);
                    }
                }
                adapter.cards.add(cardItem);
            }
        }
        initTimeFormat();
    }

    /**
     * Until the user confirms once, tel: links go through confirmCall; once the preference flag is
     * set they dial directly. Every other url, null included, goes to WebLinkHelper together with
     * the account.
     */
    private void openLink(String url) {
        if (url != null && url.startsWith("tel:")) {
            // The number is whatever follows the four-character "tel:" scheme. It is passed on
            // as is to the confirm dialog or to dialPhone.
            final String phoneNumber = url.substring(4, url.length());
            if (!CommonUtils.getPrefBoolean(context, "telephone_permission_confirm")) {
                confirmCall(phoneNumber);
                return;
            }
            dialPhone(phoneNumber);
        } else {
            WebLinkHelper.openWithAccount(context, url, account);
        }
    }

    /**
     * Synchronized so two taps cannot both pass the time check. A tap 400 ms after an accepted one
     * is dropped; one 1000 ms after is accepted. If the clock now reads earlier than lastClickTime
     * the difference is not positive and the tap goes through.
     */
    private synchronized void openCardDetail(CardItem cardItem) {
        // 一秒内的重复点击不再打开
        if (this.lastClickTime != 0L && System.currentTimeMillis() - this.lastClickTime < 1000L &&
                System.currentTimeMillis() - this.lastClickTime > 0L) {
            return;
        }
        this.lastClickTime = System.currentTimeMillis();
        // The task runs on the single-thread executor, so several opens run one after another
        // rather than in parallel.
        new MessageOpenTask(
                BusinessCardListActivty.this,
                getLoader(),
                account,
                null,
                businessId,
                cardItem.messageId,
                cardItem.msId).executeOnExecutor(getExecutor());
    }

    /**
     * Lazily builds a one-thread pool; it is reached only from the synchronized openCardDetail, so
     * two pools are not created at once.
     */
    private Executor getExecutor() {
        if (this.executor == null) {
            this.executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }

    /**
     * Display copy of a card built in loadCards, where date is always set; a cardType of 32 makes
     * the row container ignore taps.
     */
    static class CardItem {
        public String messageId;
        public int msId;
        public String headUrl;
        public String content;
        public String mailAbstract;
        public int type;
        public Date date;
        public String subject;
        public List<CardMenu> menus;
        static class CardMenu {
            public String name;
            public String url;
        }
        public int cardType;
    }

    /**
     * Cached view lookups stored as the row's tag so a recycled row skips findViewById.
     */
    class CardViewHolder {
        public View container;
        public TextView timeView;
        public CircleImgView avatar;
        public ImageView avatarImage;
        public TextView titleView;
        public TextView contentView;
        public WebView webView;
        public CardView cardView;
        public View menuBar;
        public TextView menu1;
        public TextView menu2;
        public TextView menu3;

        public View divider;
    }

    /**
     * cards is kept newest first by initTimeFormat; both the sort and removeCard lock on the list
     * itself.
     */
    class CardAdapter extends BaseAdapter {
        private ArrayList<CardItem> cards = new ArrayList<CardItem>();

        @Override
        public int getCount() {
            return cards != null ? cards.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (cards != null && cards.size() > position) {
                return cards.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        /**
         * Binds time, title, avatar, content, menus, divider and click handlers in that order.
         * Content depends on Mail189App.authorizeInvoiceSwitch and type: with the switch off
         * mailAbstract is shown as text; with it on, type 0 shows content as text and any other
         * type loads content as HTML into the WebView.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(LayoutIds.item_business_card, parent, false);
            }
            CardViewHolder holder = (CardViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new CardViewHolder();
                holder.timeView = (TextView) convertView.findViewById(IdRes.card_time);
                holder.container = convertView.findViewById(IdRes.card_container);
                holder.avatar = (CircleImgView) convertView.findViewById(IdRes.card_avatar_bg);
                holder.avatarImage = (ImageView) convertView.findViewById(IdRes.card_avatar);
                holder.titleView = (TextView) convertView.findViewById(IdRes.card_title);
                holder.webView = (WebView) convertView.findViewById(IdRes.card_web_view);
                // Zoom is turned off and UTF-8 set as default encoding once per inflated row,
                // since the holder is kept with the view.
                WebSettings localSettings = holder.webView.getSettings();
                localSettings.setBuiltInZoomControls(false);
                localSettings.setSupportZoom(false);
                localSettings.setDisplayZoomControls(false);
                localSettings.setDefaultTextEncodingName("UTF-8");
                holder.cardView = (CardView) convertView.findViewById(IdRes.card_content_layout);
                holder.contentView = (TextView) convertView.findViewById(IdRes.card_content);
                holder.menuBar = convertView.findViewById(IdRes.card_menu_bar);
                holder.menu1 = (TextView) convertView.findViewById(IdRes.card_menu1);
                holder.menu2 = (TextView) convertView.findViewById(IdRes.card_menu2);
                holder.menu3 = (TextView) convertView.findViewById(IdRes.card_menu3);
                holder.divider = convertView.findViewById(IdRes.card_bottom_divider);
                convertView.setTag(holder);
            }
            CardItem cardItem = (CardItem) getItem(position);
            holder.timeView.setText(formatTime(cardItem.date));
            // The time is hidden only when the date is exactly 0 ms.
            holder.timeView.setVisibility(cardItem.date.getTime() == 0L ? View.GONE : View.VISIBLE);
            holder.titleView.setText(cardItem.subject);
            holder.avatar.setColor(bgColor);
            // An empty headUrl uses the bundled avatar drawable; otherwise Glide loads the url
            // with that drawable as placeholder, center-cropped.
            if (TextUtils.isEmpty(cardItem.headUrl)) {
                holder.avatarImage.setImageResource(DrawableRes.business_avatar);
            } else {
                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(
                        cardItem.headUrl);
                request.placeholder(DrawableRes.business_avatar);
                request.centerCrop();
                request.into(holder.avatarImage);
            }
            // Text branches hide the WebView and show the card text; the HTML branch hides the
            // text and lets the WebView render the markup.
            if (!Mail189App.authorizeInvoiceSwitch) {
                holder.webView.setVisibility(View.GONE);
                holder.cardView.setVisibility(View.VISIBLE);
                holder.contentView.setVisibility(View.VISIBLE);
                holder.contentView.setText(cardItem.mailAbstract);
            } else if(cardItem.type == 0) {
                holder.webView.setVisibility(View.GONE);
                holder.cardView.setVisibility(View.VISIBLE);
                holder.contentView.setVisibility(View.VISIBLE);
                holder.contentView.setText(cardItem.content);
            } else {
                holder.webView.setVisibility(View.VISIBLE);
                holder.contentView.setVisibility(View.GONE);
                holder.webView.loadData(cardItem.content, "text/html; charset=UTF-8", null);
            }

            holder.menu1.setTextColor(fontColor);
            holder.menu2.setTextColor(fontColor);
            holder.menu3.setTextColor(fontColor);

            // One menu gets a fully bordered background; two split into left and right corner
            // backgrounds; three use left, middle and right backgrounds. Each button opens its own
            // url through UrlClickListener.
            if (cardItem.menus == null || cardItem.menus.size() == 0) {
                holder.menuBar.setVisibility(View.GONE);
            } else if (cardItem.menus.size() == 1) {
                holder.menuBar.setVisibility(View.VISIBLE);
                holder.menu1.setText(cardItem.menus.get(0).name);
                holder.menu1.setOnClickListener(new UrlClickListener(cardItem.menus.get(0).url));
                holder.menu1.setBackground(context.getResources().getDrawable(DrawableRes.rect_boder_corners));
                holder.menu2.setVisibility(View.GONE);
                holder.menu3.setVisibility(View.GONE);
            } else if (cardItem.menus.size() == 2) {
                holder.menuBar.setVisibility(View.VISIBLE);
                holder.menu1.setText(cardItem.menus.get(0).name);
                holder.menu1.setOnClickListener(new UrlClickListener(cardItem.menus.get(0).url));
                holder.menu1.setBackground(context.getResources().getDrawable(DrawableRes.layout_right_boder_corner));
                holder.menu2.setVisibility(View.VISIBLE);
                holder.menu2.setText(cardItem.menus.get(1).name);
                holder.menu2.setOnClickListener(new UrlClickListener(cardItem.menus.get(1).url));
                holder.menu2.setBackground(context.getResources().getDrawable(DrawableRes.right_corner));
                holder.menu3.setVisibility(View.GONE);
            } else if (cardItem.menus.size() == 3) {
                holder.menuBar.setVisibility(View.VISIBLE);
                holder.menu1.setText(cardItem.menus.get(0).name);
                holder.menu1.setOnClickListener(new UrlClickListener(cardItem.menus.get(0).url));
                holder.menu1.setBackground(context.getResources().getDrawable(DrawableRes.layout_right_boder_corner));
                holder.menu2.setVisibility(View.VISIBLE);
                holder.menu2.setText(cardItem.menus.get(1).name);
                holder.menu2.setOnClickListener(new UrlClickListener(cardItem.menus.get(1).url));
                holder.menu2.setBackground(context.getResources().getDrawable(DrawableRes.layout_no_boder));
                holder.menu3.setVisibility(View.VISIBLE);
                holder.menu3.setText(cardItem.menus.get(2).name);
                holder.menu3.setOnClickListener(new UrlClickListener(cardItem.menus.get(2).url));
                holder.menu3.setBackground(context.getResources().getDrawable(DrawableRes.right_corner));
            }

            // only the last item shows the bottom divider
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            // The click looks the card up again by the captured position, so after a removal that
            // index may hold another card or none. Cards with cardType 32 return without opening.
            holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CardItem cardItem = (CardItem) adapter.getItem(position);
                    if (cardItem.cardType == 32) {
                        return;
                    }

                    if (cardItem != null) {
                        openCardDetail(cardItem);
                    }
                }
            });

            // a short tap on the web content opens the card
            holder.webView.setOnTouchListener(new View.OnTouchListener() {
                // Set on ACTION_DOWN; an ACTION_UP within 300 ms counts as a tap, e.g. 120 ms
                // opens the card and 450 ms does not. Returning false leaves the touch to the
                // WebView, so scrolling still works.
                private long downTime = 0L;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if ((System.currentTimeMillis() - downTime) < 300) {
                            CardItem cardItem = (CardItem) adapter.getItem(position);
                            if (cardItem != null) {
                                AppStatistic.trackEvent(context, "EnterpriseCards");
                                openCardDetail(cardItem);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    return false;
                }
            });

            return convertView;
        }

        /**
         * Marks cardsChanged even when no card matches; the break removes at most the first card
         * with that messageId, then the list is redrawn.
         */
        public void removeCard(String messageId) {
            cardsChanged = true;
            synchronized (cards) {
                ArrayList<CardItem> toRemove = new ArrayList<CardItem>();
                for (CardItem card : cards) {
                    if (card.messageId.equals(messageId)) {
                        toRemove.add(card);
                        break;
                    }
                }
                cards.removeAll(toRemove);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Month comes from zero-based Calendar.MONTH, hence the +1. Hour and minute are zero-padded,
     * so hour 9 and minute 5 give "09:05". The year is prefixed only when it differs from the
     * current year; resetting todayCal's time fields does not affect that comparison.
     */
    public String formatTime(Date date) {
        if (date == null) {
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        String sHour = hour + "";
        String sMinute = minute + "";
        if(hour < 10){
        	sHour = 0 + "" + hour;
        }
        if(minute < 10){
        	sMinute = 0 + "" + minute;
        }
        if (cal.get(Calendar.YEAR) != todayCal.get(Calendar.YEAR)) {
            return year + "年" + month + "月" + day + "日" + " " + sHour + ":" + sMinute;
        }else{
        	return month + "月" + day + "日" + " " + sHour + ":" + sMinute;
        }
    }

    /**
     * Sorts adapter.cards newest first with DateComparator under the list lock, then redraws the
     * list.
     */
    protected void initTimeFormat() {
        DateComparator dc = new DateComparator();
        synchronized (adapter.cards) {
            Collections.sort(adapter.cards, dc);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each card menu button gets its own instance holding its url; onFastClick does nothing, so
     * clicks routed there are dropped.
     */
    class UrlClickListener extends SafeClickListener {
        private String url;
        public UrlClickListener(String url) {
            this.url = url;
        }
        @Override
        protected void onSafeClick() {
            WebLinkHelper.openWithAccount(context, url, account);
        }
        @Override
        protected void onFastClick() {
        }
    }

    /**
     * Asks for CALL_PHONE with request code 0; on pass it logs an event and opens the dialer with
     * ACTION_DIAL and "tel:" plus the number, so the user still presses call.
     */
    private void dialPhone(final String phoneNumber) {
        requestPermissionsWithCallback(new String[]{Manifest.permission.CALL_PHONE},
                0,
                new PermissionResultHandler() {
                    @Override
                    public void onPass() {
                        AppStatistic.trackEvent(context, "Callupsystemphone");
                        Uri uri = Uri.parse("tel:" + phoneNumber);
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(dialIntent);
                    }
                });
    }

    /**
     * Starts for a result with request code 2061; the extra keys match what onCreate reads.
     */
    public static void launch(Activity context, String accountUuid, String businessId) {
        Intent intent = new Intent(context, BusinessCardListActivty.class);
        intent.putExtra("account_uuid", accountUuid);
        intent.putExtra("business_id", businessId);
        context.startActivityForResult(intent, 2061);
    }

    /**
     * Reacts to any request code: a RESULT_OK carrying the "message_delete" action and a non-empty
     * uid removes that card. data is read without a check whenever the result is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        String action = data.getStringExtra("message_action");
        String messageUid = data.getStringExtra("message_uid");

        if ("message_delete".equals(action) && !TextUtils.isEmpty(messageUid)) {
            adapter.removeCard(messageUid);
        }
    }

    /**
     * After any removal the caller gets RESULT_OK with the delete action; otherwise the screen
     * finishes with the default result.
     */
    @Override
    public void onBackPressed() {
        if (cardsChanged) {
            Intent intent = new Intent();
            intent.putExtra("message_action", "message_delete");
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
