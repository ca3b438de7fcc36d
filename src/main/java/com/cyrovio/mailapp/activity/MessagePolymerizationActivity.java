/*
 * Shows a set of messages from one folder as an expandable list in which only one message is open
 * at a time, and lets the user read, step through, reply to, forward, flag, move, delete or report
 * the open one. onCreate reads the account, folder, message uids and an optional business id from
 * the intent, builds the header, action bar, bottom bar, business menu and list, then loads the
 * messages on a single-thread executor. The index of the open group, currentGroupPosition, is
 * shared state: every action finds its target message through it. In business mode a colored
 * header and up to three menu entries from the server replace the navigation arrows and the
 * pull-down quick reply.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cn21.android.k9ext.MessageLoader;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.Base64Util;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.CookieSyncHelper;
import com.cn21.calendar.ui.activity.EventEditActivity;
import com.cyrovio.mail189.share.QqShareListener;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.ResourceLabels;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.business.ResultCallback;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.action.AdSubscriber;
import com.cyrovio.mailapp.mailapi.action.ReportSender;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo.BusinessVo;
import com.cyrovio.mailapp.mailapi.data.BusinessMenuInfo.BusinessMenuTable;
import com.cyrovio.mailapp.view.AlternateStatusBar;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.CN21.dialog.LocalFileViewDialog;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.PullToRefreshExpandListView;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.cyrovio.mailapp.view.StatusBarUtils;
import com.fsck.k9.Account;
import com.fsck.k9.Identity;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.helper.HtmlConverter;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;
import com.fsck.k9.mail.store.LocalStore;
import com.tencent.tauth.Tencent;

import app.calendar.CalendarManager;
import app.calendar.cache.DateUtils;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 功能：邮件聚合类
 */
public class MessagePolymerizationActivity extends K9Activity implements View.OnClickListener {

	/**
	 * Each pattern must match the whole string, with dot-all and case-insensitive flags, and
	 * captures one tag in group 1. The opening-tag patterns use a lazy prefix, so they find the
	 * first such tag. The closing-tag patterns use a greedy prefix, so they find the last one.
	 * parseQuotedHtml uses these group offsets to decide where quote headers and footers go.
	 */
	private static final java.util.regex.Pattern htmlTagPattern;
	private static final java.util.regex.Pattern headTagPattern;
	private static final java.util.regex.Pattern bodyTagPattern;
	private static final java.util.regex.Pattern htmlEndTagPattern;
	private static final java.util.regex.Pattern bodyEndTagPattern;

	static {
		htmlTagPattern = java.util.regex.Pattern.compile("(?si:.*?(<html(?:>|\\s+[^>]*>)).*)");
		headTagPattern = java.util.regex.Pattern.compile("(?si:.*?(<head(?:>|\\s+[^>]*>)).*)");
		bodyTagPattern = java.util.regex.Pattern.compile("(?si:.*?(<body(?:>|\\s+[^>]*>)).*)");
		htmlEndTagPattern = java.util.regex.Pattern.compile("(?si:.*(</html>).*?)");
		bodyEndTagPattern = java.util.regex.Pattern.compile("(?si:.*(</body>).*?)");
	}

	private LayoutInflater layoutInflater;
	private Activity hostActivity;
	private NavigationActionBar actionBar;
	/**
	 * Arrow items shown in the action bar. onPull removes them and onBackPressed adds them back,
	 * after which previousButtonIcon and nextButtonIcon are looked up again from the re-added
	 * items.
	 */
	PreviousNavigationItem previousNavItem;
	NextNavigationItem nextNavItem;
	private ImageView previousButtonIcon;
	private ImageView nextButtonIcon;

	private PullToRefreshExpandListView messageListView;
	private MessageGroupAdapter messageAdapter;
	
	private TextView unreadCountText;
	private LinearLayout llUnreadBar;

	private View businessHeaderView;
	private View backButton;
	private View businessHeaderBackground;
	private ImageView businessAvatar;
	private TextView businessNameText;
	private View businessCardEntry;

	private View menuContainer;
	private View menuView1;
	private TextView menuViewText1;
	private ImageView menuExpand1;
	private View menuView2Container;
	private View menuView2;
	private TextView menuViewText2;
	private ImageView menuExpand2;
	private View menuView3Container;
	private View menuView3;
	private TextView menuViewText3;
	private ImageView menuExpand3;

	private View bottomBar;
	private View addToCalenderButton;
	private View readAndDeleteButton;
	private View replyButton;
	private View moreButton;

	private View menu;
	private View menuDivider;
	private ImageView menuExpandIcon;
	private ImageView menuCollapseIcon;

	private MessageController messagingController = MessageController.getInstance(K9.app);
	/**
	 * Uids passed in by the caller. LoadMessagesTask loads each one, and the adapter keeps the
	 * loaded messages sorted newest first, so group positions need not follow the order of this
	 * list.
	 */
	private List<String> messageUids;
	/**
	 * Index of the group that is open. It is set in onGroupExpand and by the arrow items, and read
	 * by reply, forward, delete, flag, move, report and calendar actions to choose their message.
	 */
	private int currentGroupPosition = 0;

	private Account account;
	private String folderName;

	/**
	 * True only when a business id was given and BusinessVoCenter found an entry for it. It
	 * decides the header, whether pull-to-reply is allowed, whether row avatars show, and whether
	 * the business menu shows.
	 */
	private boolean businessMode;
	private String businessId;
	private int businessColor;
	private BusinessVo businessInfo;
	/**
	 * Holds at most the first three menu entries returned for the business. The entry at index i
	 * belongs to menu view i+1.
	 */
	private ArrayList<BusinessMenuTable> menuTables = new ArrayList<BusinessMenuTable>();

	/**
	 * Created on first use by getExecutor with one thread, so loading and sending tasks run one
	 * after another in the order they were submitted. onDestroy shuts it down and clears it.
	 */
	private ExecutorService executor;
	private DialogUtils.LoadingDialog mlDialog = null;

	private AvatarLoader2 avatarLoader;
	
	/**
	 * While true and not in business mode, an expansion is not scrolled into view. The first
	 * expansion clears it.
	 */
	private boolean firstExpand = true;
	/**
	 * Single-entry cache of the last message body view that was built. onActivityResult and
	 * toggleFlag also use it to reach the SingleMessageView of the open message.
	 */
	private ChildViewCache childViewCache = new ChildViewCache();

	public static void start(Context context, String account, String folder, String messageUid, ArrayList<String> messageUids, String businessId) {
		actionStart(context, account, folder, messageUid, messageUids, businessId);
	}

	/**
	 * The extra keys written here must match the keys read in onCreate. An empty account or folder
	 * makes the screen finish at once.
	 */
	public static void actionStart(Context context, String account, String folder, String messageUid, ArrayList<String> messageUids, String businessId) {
		Intent intent = new Intent(context, MessagePolymerizationActivity.class);
		intent.putExtra("extra_account", account);
		intent.putExtra("extra_folder", folder);
		intent.putExtra("extra_message_uid", messageUid);
		intent.putStringArrayListExtra("extra_message_uids", messageUids);
		intent.putExtra("business_id", businessId);
		context.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns at once unless the result is RESULT_OK, so every case below handles only
		// successful results. The request code decides what is done with the returned intent.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 10103) {
			// This request code goes to the Tencent SDK with a share listener before the switch.
			// None of the switch cases matches it, so it falls to default.
			Tencent.onActivityResultData(requestCode, resultCode, intent, new QqShareListener(hostActivity));
		}

		switch (requestCode) {
		// Result of ChooseFolderActivity, started by moveToFolder. The open message is removed
		// from the adapter before the controller moves it. The chosen folder is remembered as the
		// account's last selected folder, so the picker can preselect it next time.
		case 1: {
			String selectedFolderName = folderName;
			String newFolder = intent.getStringExtra("com.cyrovio.mailapp.ChooseFolder_newfolder");
			Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
			account.setLastSelectedFolderName(newFolder);
			messageAdapter.removeMessage(message);
			messagingController.moveMessage(account, selectedFolderName, message, newFolder, null);
			CommonUtils.showToast(hostActivity, hostActivity.getResources().getString(StringRes.move_success_prefix) + ((MailAccount) account).getFolderDisplayName(hostActivity, newFolder));
			break;
		}
		case 3: {
			// Result of a file picker used to save an attachment. The picked path is written into
			// the attachment waiting on the cached message view, with action 1 and progress 0, and
			// then saved. A null anywhere along this chain skips the save.
			if (resultCode == RESULT_OK && intent != null) {
				Uri data = intent.getData();
				if (data != null) {
					String path = data.getPath();
					if (path != null) {
						SingleMessageView messageView = childViewCache.messageView;
						if (messageView != null) {
							SingleMessageView.AttachmentInfo attachmentInfo = messageView.pendingSaveAttachment;
							if (attachmentInfo != null) {
								attachmentInfo.localPath = path;
								attachmentInfo.account = account;
								attachmentInfo.action = 1;
								attachmentInfo.progress = 0;
								messageView.saveAttachment(attachmentInfo, true);
							}
						}
					}
				}
			}
			break;
		}
		case 20: {
			// The remaining codes each read a file name or path from an extra. They only show a
			// share dialog or a toast, or open the attachment in the cached message view.
			String fileName = intent.getStringExtra("share_attachment");
			ShareDialog.show(hostActivity, fileName, null, null, null, 3, 0);
			break;
		}
		case 21: {
			String attachmentName = intent.getStringExtra("save_attachment");
			CommonUtils.showPromptToast(hostActivity, String.format(hostActivity.getString(StringRes.attachment_saved_format), attachmentName));
			break;
		}
		case 22: {
			String path = intent.getStringExtra("open_attachment");
			// Relies on childViewCache holding the view of the message whose attachment was
			// opened.
			childViewCache.messageView.openAttachment(path);
			break;
		}
		case 23: {
			String fileName = intent.getStringExtra("upload_attachment");
			if (!TextUtils.isEmpty(fileName)) {
				CommonUtils.showPromptToast(hostActivity, String.format(hostActivity.getString(StringRes.attachment_saved_format), fileName));
			} else {
				CommonUtils.showToast(hostActivity, "保存天翼云盘失败！");
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// While the quick-reply panel is open, back closes it and undoes what onPull changed. The
		// send button is hidden, both arrow items are added back, their icon views are fetched
		// again and their enabled state is refreshed. Back leaves the screen only when no reply
		// panel is showing.
		if (messageListView.isReplyShowing()) {
			messageListView.hideReply();
			actionBar.getActionButton().setVisibility(View.GONE);
			actionBar.addActionItem(previousNavItem);
			previousButtonIcon = (ImageView) actionBar.findViewWithTag(previousNavItem).findViewById(IdRes.action_item_icon);
			actionBar.addActionItem(nextNavItem);
			nextButtonIcon = (ImageView) actionBar.findViewWithTag(nextNavItem).findViewById(IdRes.action_item_icon);
			updateNavButtons();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Each menu view belongs to the entry at the same index in menuTables, which
		// initBusinessMenu fills. The statistics event name tells which slot was tapped.
		if (view == menuView1) {
			AppStatistic.onEvent(hostActivity, "TelecomEnterprise1");
			onMenuClick(view,menuTables.get(0));
		} else if (view == menuView2) {
			AppStatistic.onEvent(hostActivity, "TelecomEnterprise2");
			onMenuClick(view,menuTables.get(1));
		} else if (view == menuView3) {
			AppStatistic.onEvent(hostActivity, "TelecomEnterprise3");
			onMenuClick(view,menuTables.get(2));
		}
	}

	@Override
	public void onCreate(Bundle state) {
		// Order matters here. The arrow items must exist before initActionBar adds them.
		// loadBusinessInfo must set businessMode before the header, list and menu are built.
		// initActionBar must run before initBusinessHeader, which shows or hides the action bar.
		super.onCreate(state);
		hostActivity = this;
		layoutInflater = LayoutInflater.from(hostActivity);
		setContentView(LayoutIds.activity_message_polymerization);

		String accountUuid = getIntent().getStringExtra("extra_account");
		folderName = getIntent().getStringExtra("extra_folder");
		getIntent().getStringExtra("extra_message_uid");
		messageUids = getIntent().getStringArrayListExtra("extra_message_uids");
		businessId = getIntent().getStringExtra("business_id");
		// If either the account uuid or the folder is missing, or no account matches the uuid, the
		// activity finishes before any view is set up.
		if (!TextUtils.isEmpty(accountUuid) && !TextUtils.isEmpty(folderName)) {
			account = Preferences.getPreferences(hostActivity).getAccount(accountUuid);
		} else {
			finish();
			return;
		}
		if (account == null) {
			finish();
			return;
		}
		previousNavItem = new PreviousNavigationItem(this, DrawableRes.ic_nav_previous);
		nextNavItem = new NextNavigationItem(this, DrawableRes.ic_nav_next);
		initAvatarLoader();
		loadBusinessInfo(businessId);
		initActionBar();
		initBusinessHeader();
		initBottomBar();
		initMenuSwitch();
		initBusinessMenu();
		initMessageList();
		initUnreadBar();
		loadMessages();
	}

	/**
	 * Pairs with showLoadingDialog. A business-link click shows the dialog, and the cookie-sync
	 * callback dismisses it.
	 */
	public void dismissLoadingDialog() {
		if (mlDialog != null && mlDialog.isShowing()) {
			mlDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the task executor. Any later call to getExecutor would create a new one.
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows a one-time feature prompt with a fade transition while its flag is unset. Normal
		// mode shows the quick-reply prompt and business mode shows the business-list prompt.
		if (!businessMode) {
			if (!CommonUtils.getFlag(this, "quick_reply_used_prompt")) {
				MainFunctionPromptActivity.show(this, "QuickReply");
				if (Build.VERSION.SDK_INT >= 5) {
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		} else {
			if (!CommonUtils.getFlag(this, "business_list_used_prompt")) {
				MainFunctionPromptActivity.show(this, "BusinessPolymerzation");
				if (Build.VERSION.SDK_INT >= 5) {
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		}
	}

	private void sendQuickReply() {
		AppStatistic.onEvent(hostActivity, "QuickReply");
		// Builds and sends the reply off the UI thread, on the shared single-thread executor. The
		// task reads the current group and the reply text when it runs, not when it is queued.
		new SendMessageTask(getCancelRegistry()).executeOnExecutor(getExecutor());
	}

	private void updateBusinessMenu() {
		// Hides the menu switch, the divider and the container when there are no entries or when
		// not in business mode. Otherwise it shows the switch, hides the More button and fills one
		// to three slots. Each slot shown gets a tag that showMenu reads for popup alignment. With
		// one entry the tag is 1 (left), with two entries 1 and 3 (left and right), and with three
		// entries 1, 2 and 3. Glide loads an icon only for entries that have children.
		if (menuTables == null || menuTables.size() == 0 || !businessMode) {
			menuContainer.setVisibility(View.GONE);
			menu.setVisibility(View.GONE);
			menuDivider.setVisibility(View.GONE);
			return;
		}
		menu.setVisibility(View.VISIBLE);
		menuDivider.setVisibility(View.VISIBLE);
		moreButton.setVisibility(View.GONE);
		if (menuTables.size() == 1) {
			menuView1.setVisibility(View.VISIBLE);
			menuViewText1.setText(menuTables.get(0).menuText);
			menuView1.setTag(1);
			if(menuTables.get(0).childrenList!=null&&menuTables.get(0).childrenList.size()>0){
				menuExpand1.setVisibility(View.VISIBLE);
				com.bumptech.glide.DrawableTypeRequest<String> drawableRequestBuilder = Glide.with(hostActivity).load(menuTables.get(0).imgUrl);
				drawableRequestBuilder.placeholder(DrawableRes.menu_icon_placeholder);
				drawableRequestBuilder.dontAnimate();
				drawableRequestBuilder.into(menuExpand1);
			}
			// With fewer entries, the unused slots and their divider containers are hidden.
			menuView2Container.setVisibility(View.GONE);
			menuView2.setVisibility(View.GONE);
			menuView3Container.setVisibility(View.GONE);
			menuView3.setVisibility(View.GONE);
		} else if (menuTables.size() == 2) {
			menuView1.setVisibility(View.VISIBLE);
			menuViewText1.setText(menuTables.get(0).menuText);
			menuView1.setTag(1);
			if(menuTables.get(0).childrenList!=null&&menuTables.get(0).childrenList.size()>0){
				menuExpand1.setVisibility(View.VISIBLE);
				com.bumptech.glide.DrawableTypeRequest<String> drawableRequestBuilder = Glide.with(hostActivity).load(menuTables.get(0).imgUrl);
				drawableRequestBuilder.placeholder(DrawableRes.menu_icon_placeholder);
				drawableRequestBuilder.dontAnimate();
				drawableRequestBuilder.into(menuExpand1);
			}
			menuView2Container.setVisibility(View.VISIBLE);
			menuView2.setVisibility(View.VISIBLE);
			menuViewText2.setText(menuTables.get(1).menuText);
			menuView2.setTag(3);
			if(menuTables.get(1).childrenList!=null&&menuTables.get(1).childrenList.size()>0){
				menuExpand2.setVisibility(View.VISIBLE);
				com.bumptech.glide.DrawableTypeRequest<String> drawableRequestBuilder = Glide.with(hostActivity).load(menuTables.get(1).imgUrl);
				drawableRequestBuilder.placeholder(DrawableRes.menu_icon_placeholder);
				drawableRequestBuilder.dontAnimate();
				drawableRequestBuilder.into(menuExpand2);
			}
			menuView3Container.setVisibility(View.GONE);
			menuView3.setVisibility(View.GONE);
		} else if (menuTables.size() == 3) {
			menuView1.setVisibility(View.VISIBLE);
			menuViewText1.setText(menuTables.get(0).menuText);
			menuView1.setTag(1);
			if(menuTables.get(0).childrenList!=null&&menuTables.get(0).childrenList.size()>0){
				menuExpand1.setVisibility(View.VISIBLE);
				com.bumptech.glide.DrawableTypeRequest<String> drawableRequestBuilder = Glide.with(hostActivity).load(menuTables.get(0).imgUrl);
				drawableRequestBuilder.placeholder(DrawableRes.menu_icon_placeholder);
				drawableRequestBuilder.dontAnimate();
				drawableRequestBuilder.into(menuExpand1);
			}
			menuView2Container.setVisibility(View.VISIBLE);
			menuView2.setVisibility(View.VISIBLE);
			menuViewText2.setText(menuTables.get(1).menuText);
			menuView2.setTag(2);
			if(menuTables.get(1).childrenList!=null&&menuTables.get(1).childrenList.size()>0){
				menuExpand2.setVisibility(View.VISIBLE);
				com.bumptech.glide.DrawableTypeRequest<String> drawableRequestBuilder = Glide.with(hostActivity).load(menuTables.get(1).imgUrl);
				drawableRequestBuilder.placeholder(DrawableRes.menu_icon_placeholder);
				drawableRequestBuilder.dontAnimate();
				drawableRequestBuilder.into(menuExpand2);
			}
			menuView3Container.setVisibility(View.VISIBLE);
			menuView3.setVisibility(View.VISIBLE);
			menuViewText3.setText(menuTables.get(2).menuText);
			menuView3.setTag(3);
			if(menuTables.get(2).childrenList!=null&&menuTables.get(2).childrenList.size()>0){
				menuExpand3.setVisibility(View.VISIBLE);
				com.bumptech.glide.DrawableTypeRequest<String> drawableRequestBuilder = Glide.with(hostActivity).load(menuTables.get(2).imgUrl);
				drawableRequestBuilder.placeholder(DrawableRes.menu_icon_placeholder);
				drawableRequestBuilder.dontAnimate();
				drawableRequestBuilder.into(menuExpand3);
			}
		}
	}

	
	private void updateUnreadBar() {
		// Counts the unread messages below the last visible group: all unread minus those up to
		// and including that group. For example, with unread messages at 1, 3 and 4 and group 2
		// last visible, 3 - 1 = 2, and the bar shows 2. A result of zero or less hides the bar.
		int unreadSize = messageAdapter.getUnreadCount() - messageAdapter.getUnreadCountUpToVisible() ;
		if (unreadSize <= 0 ) {
			llUnreadBar.setVisibility(View.GONE);
		}else {
			llUnreadBar.setVisibility(View.VISIBLE);
			unreadCountText.setText(unreadSize + "封未读邮件");
		}
	}

	private void loadBusinessInfo(String businessId) {
		// Business mode needs a non-empty id and a matching entry for the account's email address.
		// If bgColor cannot be parsed, the color falls back to the primary color instead of
		// failing.
		if (TextUtils.isEmpty(businessId)) {
			businessMode = false;
			return;
		}
		businessInfo = BusinessVoCenter.getInstance().findBusinessVoById(account.getEmail(), businessId);
		if (businessInfo != null) {
			try {
				businessColor = Color.parseColor(businessInfo.bgColor);
			} catch (Exception exception) {
				businessColor = hostActivity.getResources().getColor(ColorRes.primary);
			}
			businessMode = true;
		} else {
			businessMode = false;
		}
	}

	/**
	 * Logs a read event: readingEmail; followed by the URI-encoded message id, label list and
	 * subject label. Each of the first two, when non-empty, is followed by a semicolon. For
	 * example, id <a@b>, no labels and subject label x give readingEmail;%3Ca%40b%3E;x. Any
	 * exception ends the method silently.
	 */
	private void reportReading(Message paramMessage) {
		try {
			String str1 = paramMessage.getMessageId();
			String str2 = paramMessage.getLabelList();
			String str3 = paramMessage.getXSubjectLabel();

			StringBuilder builder = new StringBuilder();
			builder.append("readingEmail;");
			if (TextUtils.isEmpty(str1)) {
				builder.append("");
			} else {
				builder.append(Uri.encode(str1)).append(";");
			}
			if (TextUtils.isEmpty(str2)) {
				builder.append("");
			} else {
				builder.append(Uri.encode(str2)).append(";");
			}
			if (TextUtils.isEmpty(str3)) {
				builder.append("");
			} else {
				builder.append(Uri.encode(str3));
			}

			Mail189App.cloudManager.logEvent(account, builder.toString());
		} catch (Exception localException) {
			return;
		}
	}

	private void handleMenuUrl(String url) {
		// A tel: url has its four-character prefix stripped and the number is dialed. Until the
		// user has accepted it once, a confirm dialog comes first. Every other url, null included,
		// goes to WebLinkHelper together with the account.
		if (url != null && url.startsWith("tel:")) {
			String phoneNumber = url.substring(4, url.length());
			if (!CommonUtils.getFlag(hostActivity, "telephone_permission_confirm")) {
				showCallConfirmDialog(phoneNumber);
			} else {
				callPhone(phoneNumber);
			}
			return;
		} else {
			WebLinkHelper.openWithAccount(hostActivity, url, account);
		}
	}

	/**
	 * The url parameter holds the bare number. Accepting sets the telephone_permission_confirm
	 * flag, so later calls skip this dialog, and then dials. Cancel does nothing.
	 */
	private void showCallConfirmDialog(final String url) {
		String title = hostActivity.getResources().getString(StringRes.call_phone_title);
		String message = hostActivity.getResources().getString(StringRes.call_phone_message);
		String positive = hostActivity.getResources().getString(StringRes.call_phone_confirm);
		String cancel = "";
		DialogUtils.showConfirmDialog(hostActivity, title, message, positive, cancel, new DialogUtils.ConfirmCallback() {
			@Override
            public void yesClicked(TextView view, Dialog dialog) {
				dialog.dismiss();
				CommonUtils.setFlag(hostActivity, "telephone_permission_confirm");
				callPhone(url);
			}

			@Override
            public void cancelClicked(TextView view) {
			}
		}, true);
	}

	private void callPhone(final String phoneNumber) {
		// Requests CALL_PHONE with request code 0, and opens the dialer only once the permission
		// check passes. ACTION_DIAL fills in the number but does not place the call.
		requestPermissionsWithCallback(new String[] { "android.permission.CALL_PHONE" }, 0, new PermissionResultHandler() {
			@Override
			public void onPass() {
				AppStatistic.onEvent(hostActivity, "Callupsystemphone");
				Uri uri = Uri.parse("tel:" + phoneNumber);
				Intent intent = new Intent("android.intent.action.DIAL", uri);
				startActivity(intent);
			}
		});
	}

	private void updateNavButtons() {
		// Disables previous on the first group and next on the last group. With a single message
		// both arrows are disabled.
		if (currentGroupPosition == 0) {
			setNavButtonEnabled(previousButtonIcon, false);
		} else {
			setNavButtonEnabled(previousButtonIcon, true);
		}
		if (currentGroupPosition == messageAdapter.getGroupCount() - 1) {
			setNavButtonEnabled(nextButtonIcon, false);
		} else {
			setNavButtonEnabled(nextButtonIcon, true);
		}
	}

	private Address getBusinessAddress() {
		// Uses the first business email, or an empty string when there is none or it is null, with
		// the business name as the personal part. It reads businessInfo without a null check, so
		// it is only called in business mode.
		String email = "";
		if (businessInfo.businessEmailTableList != null && businessInfo.businessEmailTableList.size() > 0) {
			email = businessInfo.businessEmailTableList.get(0).email;
		}
		if (email == null) {
			email = "";
		}
		return new Address(email, businessInfo.text);

	}

	/**
	 * Synchronized so that concurrent first calls share one pool instead of creating two.
	 */
	private synchronized Executor getExecutor() {
		if (executor == null) {
			executor = java.util.concurrent.Executors.newFixedThreadPool(1);
		}
		return executor;
	}

	/**
	 * Uses the app-wide signature unless per-account signatures are enabled, and wraps it in a
	 * small grey paragraph. A null signature gives an empty paragraph.
	 */
	private String getSignatureHtml() {
		String signature;
		if (!MessageSignatureSetupActivity.isAccountsSignatureEnabled()) {
			signature = MessageSignatureSetupActivity.getAppMessageSignature();
		} else {
			signature = account.getAccountSignature();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<p style=\"margin: 5px 0 0 0;padding: 0;font-size: 13px;color: #929292;line-height: 20px;\">").append(signature == null ? "" : signature)
				.append("</p>");
		return sb.toString();
	}

	private void initAvatarLoader() {
		// Uses the current account when its address has the checked domain, and otherwise the
		// default account from Account189Helper. If neither exists, avatarLoader stays null and
		// loadAvatar shows only default avatars.
		if (avatarLoader == null) {
			Account account189 = null;
			if (account != null && account.getEmail().endsWith("@189.cn")) {
				account189 = account;
			} else {
				account189 = Account189Helper.findDefault189Account();
			}
			if (account189 != null) {
				String emailAddress = account189.getEmail();
				avatarLoader = new AvatarLoader2();
				String nickname = CommonUtils.getNickname(account189);
				avatarLoader.init(emailAddress, nickname, ((Mail189App) K9.app).getAvatarCache());
			}
		}
	}

	private void initBottomBar() {
		bottomBar = findViewById(IdRes.bottom_bar);
		addToCalenderButton = findViewById(IdRes.btn_add_to_calendar);
		readAndDeleteButton = findViewById(IdRes.btn_read_delete);
		replyButton = findViewById(IdRes.btn_reply);
		moreButton = findViewById(IdRes.btn_more);
		// All four buttons share bottomBarClickListener, which tells them apart by object
		// identity.
		addToCalenderButton.setOnClickListener(bottomBarClickListener);
		readAndDeleteButton.setOnClickListener(bottomBarClickListener);
		replyButton.setOnClickListener(bottomBarClickListener);
		moreButton.setOnClickListener(bottomBarClickListener);
	}

	private void initMenuSwitch() {
		menu = findViewById(IdRes.business_menu_switch);
		menuDivider = findViewById(IdRes.business_menu_divider);
		menuExpandIcon = (ImageView) findViewById(IdRes.business_menu_switch_icon);
		menuCollapseIcon = (ImageView) findViewById(IdRes.business_menu_arrow_icon);
		// The switch swaps the bottom bar and the business menu container so that only one of them
		// is visible, and changes both icons to match.
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuContainer.getVisibility() == View.GONE) {
					bottomBar.setVisibility(View.GONE);
					menuContainer.setVisibility(View.VISIBLE);
					menuExpandIcon.setImageResource(DrawableRes.ic_menu_switch_open);
					menuCollapseIcon.setImageResource(DrawableRes.ic_menu_arrow_open);
				} else {
					bottomBar.setVisibility(View.VISIBLE);
					menuContainer.setVisibility(View.GONE);
					menuExpandIcon.setImageResource(DrawableRes.ic_menu_switch_closed);
					menuCollapseIcon.setImageResource(DrawableRes.ic_menu_arrow_closed);
				}
			}
		});
	}

	private void initBusinessHeader() {
		businessHeaderView = findViewById(IdRes.business_header);
		backButton = findViewById(IdRes.business_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		businessHeaderBackground = findViewById(IdRes.business_header_bg);

		businessAvatar = (ImageView) findViewById(IdRes.business_avatar);
		businessNameText = (TextView) findViewById(IdRes.business_name);
		businessCardEntry = findViewById(IdRes.business_card_entry);

		// In business mode the action bar is replaced by a header in the business color, with the
		// business avatar, its name and an entry to its card list, and the status bar takes the
		// same color with dark icons. Otherwise the action bar shows, with a light status bar in
		// the default color.
		if (businessMode) {
			actionBar.setVisibility(View.GONE);
			businessHeaderView.setVisibility(View.VISIBLE);

			businessHeaderBackground.setBackgroundColor(businessColor);
			loadAvatar(businessAvatar, getBusinessAddress());
			businessNameText.setText(businessInfo.text);
			businessCardEntry.setVisibility(View.VISIBLE);
			businessCardEntry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppStatistic.onEvent(hostActivity, "EnterpriseHead");
					BusinessCardListActivty.launch(hostActivity, account.getUuid(), businessId);
				}
			});
			setStatusBar(businessColor, false);
		} else {
			actionBar.setVisibility(View.VISIBLE);
			businessHeaderView.setVisibility(View.GONE);
			setStatusBar(hostActivity.getResources().getColor(ColorRes.status_bar_bg), true);
		}
	}

	private void initMessageList() {
		// Connects the list callbacks. Expanding keeps one group open and marks it read. Pulling
		// opens a quick reply addressed to the sender. The write button moves the draft to the
		// full composer. Scrolling refreshes the unread bar.
		messageListView = (PullToRefreshExpandListView) findViewById(IdRes.message_list);
		messageAdapter =  new MessageGroupAdapter();
		messageListView.setAdapter(messageAdapter);
		messageListView.setPullEnabled(true);
		
		// 保证只有一个group处于展开状态
		messageListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				Log.d("expand_test", "onGroupClick groupPosition : " + groupPosition);
				// Collapsing every other group keeps exactly one message open. expandGroup calls
				// from the arrow items and from removeMessage all end up here.
				int count = messageAdapter.getGroupCount();
				for (int i = 0; i < count; i++) {
					if (groupPosition != i) {
						messageListView.collapseGroup(i);
					}
				}
				currentGroupPosition = groupPosition;
				// Outside business mode the first expansion is not scrolled to. Later expansions,
				// and every expansion in business mode, select the group after a 50 ms delay
				// posted to the list.
				if (!firstExpand||businessMode) {
					messageListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							messageListView.setSelectedGroup(currentGroupPosition);
						}
					}, 50);
				}
				firstExpand = false;
				updateNavButtons();
				Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
				if (message != null) {
					try {
						if (!message.isSet(Flag.SEEN)) {//未读邮件展开后标记为已读
							// The flag is set on the message object first, so rows and unread
							// counts see it at once. It is then stored through the controller. The
							// read is reported only when the message changes from unread to read.
							message.setFlag(Flag.SEEN, true);
							messagingController.setFlag(new Message[] { message }, Flag.SEEN, true, null);
							reportReading(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The unread bar refresh waits 400 ms, so the 50 ms scroll posted above runs
				// before it.
				messageListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateUnreadBar();
					}
				}, 400);
			}
		});
		//下拉显示快速回复
		messageListView.setOnPullListener(new PullToRefreshExpandListView.OnPullListener() {
			@Override
			public void onPull() {
				// Swaps the arrow items for the send button; onBackPressed reverses this. The
				// reply target is the sender's display name, or the address when the name is
				// empty, or an empty string when there is no sender.
				actionBar.removeActionItems();
				actionBar.getActionButton().setVisibility(View.VISIBLE);
				Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
				String author = "";
				Address[] addresses = message.getFrom();
				if (addresses != null && addresses.length > 0) {
					if (!TextUtils.isEmpty(addresses[0].getPersonal())) {
						author = addresses[0].getPersonal();
					} else {
						author = addresses[0].getAddress();
					}
				}
				messageListView.setReplyTarget(author);
			}

		});
		//点击后打开完整的写邮件界面
		messageListView.setOnWriteClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back is pressed first to close the reply panel and restore the action bar. The
				// typed text then goes to reply() as quoted text, with replyAll true.
				onBackPressed();
				AppStatistic.onEvent(hostActivity, "QuickReply_Write");
				String text = messageListView.getReplyText();
				reply(true, text);
				if (Build.VERSION.SDK_INT >= 5) {
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		//回复内容为空时禁用发送按钮
		messageListView.addReplyTextWatcher(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(messageListView.getReplyText())) {
					actionBar.getActionButton().setEnabled(false);
					actionBar.setActionTextColor(hostActivity.getResources().getColor(ColorRes.text_disabled));
				} else {
					actionBar.getActionButton().setEnabled(true);
					actionBar.setActionTextColor(hostActivity.getResources().getColor(ColorRes.primary));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Pulling was enabled above and is now set to !businessMode, so business mode has no quick
		// reply.
		messageListView.setPullEnabled(!businessMode);
		//滚动时更新未读提示
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While scrolling, the bar is updated on every state change. When scrolling stops,
				// it waits 300 ms so that the last visible group reflects the settled position.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					messageListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateUnreadBar();
						}
					}, 300);
				}else {
					updateUnreadBar();
				}
			}
		});

	}

	private void initBusinessMenu() {
		menuContainer = findViewById(IdRes.business_menu_container);
		menuView1 = findViewById(IdRes.business_menu1);
		menuViewText1 = (TextView) findViewById(IdRes.business_menu1_text);
		menuExpand1 = (ImageView) findViewById(IdRes.business_menu1_icon);
		menuView2Container = findViewById(IdRes.business_menu2_divider);
		menuView2 = findViewById(IdRes.business_menu2);
		menuViewText2 = (TextView) findViewById(IdRes.business_menu2_text);
		menuExpand2 = (ImageView) findViewById(IdRes.business_menu2_icon);
		menuView3Container = findViewById(IdRes.business_menu3_divider);
		menuView3 = findViewById(IdRes.business_menu3);
		menuViewText3 = (TextView) findViewById(IdRes.business_menu3_text);
		menuExpand3 = (ImageView) findViewById(IdRes.business_menu3_icon);

		menuView1.setOnClickListener(this);
		menuView2.setOnClickListener(this);
		menuView3.setOnClickListener(this);
		//获取企业菜单列表，最多取前三项
		BusinessVoCenter.getInstance().loadBusinessMenu(account, businessId, new ResultCallback<BusinessMenuTable>() {
			@Override
			public void onSuccess(List<BusinessMenuTable> result, boolean fromCache) {
				// Results that arrive after the activity has started finishing are dropped.
				// Entries are appended, and then updateBusinessMenu runs on the UI thread. Errors
				// change nothing.
				if (isFinishing()) {
					return;
				}
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						if (i > 2) {
							break;
						}
						menuTables.add(result.get(i));
					}
				}
				runOnUi(new Runnable() {
					@Override
					public void run() {
						updateBusinessMenu();
					}
				});
			}

			@Override
			public void onError(Exception ex) {
			}
		});
	}

	private void initActionBar() {
		actionBar = (NavigationActionBar) findViewById(IdRes.navigation_action_bar);

		actionBar.setBackVisible(true);
		actionBar.setTitle("");
		actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		//把左右两个小箭头加入actionbar
		actionBar.addActionItem(previousNavItem);
		previousButtonIcon = (ImageView) actionBar.findViewWithTag(previousNavItem).findViewById(IdRes.action_item_icon);
		actionBar.addActionItem(nextNavItem);
		nextButtonIcon = (ImageView) actionBar.findViewWithTag(nextNavItem).findViewById(IdRes.action_item_icon);

		// The send button starts hidden and disabled, with the disabled text color. onPull shows
		// it, and the reply text watcher enables it once there is text.
		actionBar.getActionButton().setVisibility(View.GONE);
		actionBar.getActionButton().setEnabled(false);
		actionBar.setActionText(hostActivity.getResources().getString(StringRes.send));
		actionBar.setActionTextColor(hostActivity.getResources().getColor(ColorRes.text_disabled));
		actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The send is queued before onBackPressed closes the panel and restores the arrow
				// items.
				sendQuickReply();
				onBackPressed();
			}
		});
	}

	private void initUnreadBar() {
		// 未读邮件数量
		unreadCountText = (TextView) findViewById(IdRes.unread_count_text);
		llUnreadBar = (LinearLayout) findViewById(IdRes.unread_bar);
		llUnreadBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("MessagePolymerizationAc", "onClick:  getNextNotReadPos()"+messageAdapter.getNextUnreadPosition());
				// getNextUnreadPosition returns 0 when no unread message lies below the visible
				// groups, so a click then does nothing. Otherwise the list jumps to that group,
				// and the bar is checked again 200 ms later, after the jump.
				if (messageAdapter.getNextUnreadPosition() != 0) {
					messageListView.post(new Runnable() {
						@Override
						public void run() {
							messageListView.setSelectedGroup(messageAdapter.getNextUnreadPosition());
						}
					});
					messageAdapter.notifyDataSetChanged();
					// 先滚动，然后再判断隐藏未读提示框
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							updateUnreadBar();
						}
					}, 200);
				}
			}
		});
	}

	private void loadMessages() {
		// Runs on the single-thread executor, so any quick reply queued later waits until loading
		// has finished.
		new LoadMessagesTask(getCancelRegistry()).executeOnExecutor(getExecutor());
	}

	private void deleteCurrentMessage() {
		// The message is removed from the adapter before the controller deletes it. Removal either
		// expands group 0 again or, when it was the last message, finishes the screen.
		Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
		if(message!=null){
			messageAdapter.removeMessage(message);
			messagingController.deleteMessages(new Message[] { message }, null);
			CommonUtils.showToast(getApplicationContext(), hostActivity.getResources().getString(StringRes.delete_success));
		}
	}

	private void toggleFlag() {
		// The new state is the opposite of FLAGGED as read at this point. When a message view is
		// cached it is updated directly; otherwise the list is redrawn. The controller then stores
		// the flag in the message's own folder.
		Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
		if (message != null) {
			if(!message.isSet(Flag.FLAGGED)){
				AppStatistic.onEvent(hostActivity, "TextStar");
			}else {
				AppStatistic.onEvent(hostActivity, "TextCancelStar");
			}
			if (childViewCache.messageView != null) {
				childViewCache.messageView.setFlagged(!message.isSet(Flag.FLAGGED));
			} else {
				messageAdapter.notifyDataSetChanged();
			}
			messagingController.setFlag(account, message.getFolder().getName(), new Message[] { message }, Flag.FLAGGED, !message.isSet(Flag.FLAGGED), null);
		}
	}

	private void moveToFolder() {
		// Starts ChooseFolderActivity with request code 1. Case 1 in onActivityResult does the
		// move with the folder name that comes back.
		Intent intent = new Intent(this, ChooseFolderActivity.class);
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_account", this.account.getUuid());
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_curfolder", this.folderName);
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_selfolder", this.account.getLastSelectedFolderName());
		startActivityForResult(intent, 1);
	}

	private AttachmentLoader parseQuotedHtml(String paramString) {
		// Wraps the HTML in a loader with a header offset and a footer offset that mark where
		// quote markup goes. The header offset is the end of the first body tag; else the end of
		// the first head tag; else the point after a head block inserted just after the html tag;
		// else the point after a doctype, html and head prefix put in front of the text, with a
		// closing html tag appended. Null or empty input returns an empty loader.
		AttachmentLoader Loader = new AttachmentLoader();
		if ((paramString == null) || (paramString.equals("")))
			return Loader;
		Matcher localMatcher0 = htmlTagPattern.matcher(paramString);
		boolean bool1 = localMatcher0.matches();
		Matcher localMatcher1 = headTagPattern.matcher(paramString);
		boolean bool2 = localMatcher1.matches();
		Matcher localMatcher2 = bodyTagPattern.matcher(paramString);
		boolean bool3 = localMatcher2.matches();
		if (K9.DEBUG)
			Log.d("k9", "Open: hasHtmlTag:" + bool1 + " hasHeadTag:" + bool2 + " hasBodyTag:" + bool3);
		int i;
		if (bool3) {
			Loader.setContent(new StringBuilder(paramString));
			i = localMatcher2.end(1);
			Loader.setHeaderOffset(i);
		} else if (bool2) {
			Loader.setContent(new StringBuilder(paramString));
			i = localMatcher1.end(1);
			Loader.setHeaderOffset(i);
		} else if (bool1) {
			StringBuilder localStringBuilder = new StringBuilder(paramString);
			i = localMatcher0.end(1);
			localStringBuilder.insert(i, "<head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"></head>");
			Loader.setContent(localStringBuilder);
			i = localMatcher0.end(1) + "<head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"></head>".length();
			Loader.setHeaderOffset(i);
		} else {
			StringBuilder localStringBuilder = new StringBuilder(paramString);
			localStringBuilder.insert(0, "<head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"></head>");
			localStringBuilder.insert(0, "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n<html>");
			Loader.setContent(localStringBuilder.append("</html>"));
			i = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"></head>".length();
			Loader.setHeaderOffset(i);
		}
		// The footer offset is the start of the last closing body tag, else the start of the last
		// closing html tag, else the end of the content. For example, <html><body>x</body></html>
		// gives a header offset of 12 and a footer offset of 13.
		Matcher localMatcher3 = htmlEndTagPattern.matcher(Loader.getContent());
		boolean bool4 = localMatcher3.matches();
		Matcher localMatcher4 = bodyEndTagPattern.matcher(Loader.getContent());
		boolean bool5 = localMatcher4.matches();
		if (K9.DEBUG)
			Log.d("k9", "Close: hasHtmlEndTag:" + bool4 + " hasBodyEndTag:" + bool5);
		if (bool5) {
			i = localMatcher4.start(1);
			Loader.setFooterOffset(i);
			return Loader;
		}
		if (bool4) {
			i = localMatcher3.start(1);
			Loader.setFooterOffset(i);
			return Loader;
		}
		Loader.setFooterOffset(Loader.getContent().length());
		return Loader;
	}

	/**
	 * Builds the quick reply from the account's first identity to the original sender, with the
	 * subject prefixed by Re: and an optional Reply-To from the identity. The body is
	 * multipart/alternative: the HTML from buildReplyBody plus a plain-text copy converted from
	 * that same HTML.
	 */
	private MimeMessage createReplyMessage(Message paramMessage) throws MessagingException {
		Identity localIdentity = account.getIdentity(0);
		MimeMessage localMimeMessage = new MimeMessage();
		localMimeMessage.addSentDate(new Date());
		localMimeMessage.setFrom(new Address(localIdentity.getEmail(), localIdentity.getName()));
		localMimeMessage.setRecipients(Message.RecipientType.TO, paramMessage.getFrom());
		localMimeMessage.setSubject("Re:" + paramMessage.getSubject());
		localMimeMessage.setHeader("User-Agent", getString(StringRes.user_agent));
		String replyTo = localIdentity.getReplyTo();
		if (replyTo != null) {
			localMimeMessage.setReplyTo(new Address[] { new Address(replyTo) });
		}
		TextBody messageBody = buildReplyBody(paramMessage);

		MimeMultipart mp = new MimeMultipart();
		mp.setSubType("alternative");
		mp.addBodyPart(new MimeBodyPart(messageBody, "text/html"));
		mp.addBodyPart(new MimeBodyPart(new TextBody(HtmlConverter.htmlToText(messageBody.getText())), "text/plain"));
		localMimeMessage.setBody(mp);
		return localMimeMessage;
	}

	/**
	 * 转发当前展开的邮件。
	 * 
	 * @param fastForward
	 *            是否为快速转发
	 */
	private void forward(boolean fastForward) {
		Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
		if (message != null) {
			MessageCompose.actionForward(hostActivity, account, message, null, fastForward, null);
		}
	}

	/**
	 * Runs the action for a chosen dialog entry by comparing the chosen label with localized
	 * strings, so the labels passed in must come from the same string resources. An empty label
	 * list is rejected with IllegalArgumentException. Every action works on the message at
	 * currentGroupPosition.
	 */
	class AttachmentActionListener implements LocalFileViewDialog.ItemClickListener {
		List<String> labels;

		public AttachmentActionListener(List<String> menuLables) {
			if (menuLables == null || menuLables.isEmpty()) {
				throw new IllegalArgumentException();
			}
			labels = menuLables;
		}

		@Override
		public void onItemSelected(int position) {
			String menuText = labels.get(position);
			if (menuText.equals(getResources().getString(StringRes.reply))) {
				// 回复
				AppStatistic.onEvent(getApplicationContext(),"Reply");
				reply(false, "");
			} else if (menuText.equals(getResources().getString(StringRes.reply_all))) {
				// 回复全部
				AppStatistic.onEvent(getApplicationContext(),"AllReply");
				reply(true, "");
			} else if (menuText.equals(getResources().getString(StringRes.forward))) {
				//转发
				AppStatistic.onEvent(getApplicationContext(),"Forward");
				forward(false);
			}else if (menuText.equals(getResources().getString(StringRes.fast_forward))) {
				//快速转发
				AppStatistic.onEvent(getApplicationContext(),"FastForward");
				forward(true);
			} else if (menuText.equals(getResources().getString(StringRes.report))) {
				//举报
				AppStatistic.onEvent(getApplicationContext(),"Report");
				// If the message id cannot be read, an empty id is sent. Once reported, the
				// message that is current when the callback runs is removed and moved to the spam
				// folder.
				Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
				String messageId = "";
				try {
					messageId = message.getMessageId();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				ReportSender reportSender = new ReportSender(hostActivity, account, messageId, getCancelRegistry(), new ReportSender.Callback() {
					@Override
					public void onReported() {
						Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
						String newFolder = account.getSpamFolderName();
						String selectedFolderName = folderName;
						messageAdapter.removeMessage(message);
						messagingController.moveMessage(account, selectedFolderName, message, newFolder, null);
					}
				});
				reportSender.send();
			} else if (menuText.equals(getResources().getString(StringRes.sign_ad)) || menuText.equals(getResources().getString(StringRes.cancel_ad))) {
				Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
				// The cancel label gives type 2 and any other label type 1. The sender address
				// stays null when it cannot be read. When the call finishes, the callback moves
				// whichever message is current at that moment.
				int type;
				if (menuText.equals(getResources().getString(StringRes.cancel_ad))) {
					type = 2;
				} else {
					type = 1;
				}
				if (type == 1) {
					AppStatistic.onEvent(hostActivity, "SignAd");
				} else {
					AppStatistic.onEvent(hostActivity, "CancelAd");
				}
				String senderAddress = null;
				try {
					senderAddress = message.getFrom()[0].getAddress();
				} catch (Exception e) {
					e.printStackTrace();
				}
				AdSubscriber adSubscriber = new AdSubscriber(hostActivity, account, type, senderAddress, getCancelRegistry(), new AdSubscriber.Callback() {
					@Override
					public void onFinished(final int resultType) {
						Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
						String newFolder = account.getInboxFolderName();
						// resultType 1 moves the message to the ad folder; any other result moves
						// it to the account.getInboxFolderName() folder.
						if (resultType == 1) {
							newFolder = ResourceLabels.AD_FOLDER_NAME;
						}
						String selectedFolderName = folderName;
						messageAdapter.removeMessage(message);
						messagingController.moveMessage(account, selectedFolderName, message, newFolder, null);
					}
				});
				adSubscriber.send();
			} else if (menuText.equals(getResources().getString(StringRes.mark_as_junk))) {

				// Moves the message to spam straight away, with no request to the server first.
				String newFolder = account.getSpamFolderName();
				String selectedFolderName = folderName;
				Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
				messageAdapter.removeMessage(message);
				messagingController.moveMessage(account, selectedFolderName, message, newFolder, null);
				CommonUtils.showToast(hostActivity, hostActivity.getResources().getString(StringRes.mark_as_junk_success));
			} else if (menuText.equals(getResources().getString(StringRes.move_to_folder))) {
				//移动到文件夹
				AppStatistic.onEvent(getApplicationContext(),"Move");
				moveToFolder();
			} else if (menuText.equals(getResources().getString(StringRes.mark_star)) || menuText.equals(getResources().getString(StringRes.cancel_star))) {
				toggleFlag();
			} 
		}
	}

	private void onMenuClick(View v, final BusinessMenuTable menu) {
		// Entries with children open a popup of their children; entries without children open
		// their own url.
		boolean hasChild = false;
		if (menu.childrenList != null && menu.childrenList.size() > 0) {
			hasChild = true;
		}
		if (hasChild) {
			showMenu(v, menu);
		} else {
			handleMenuUrl(menu.menuUrl);
		}
	}
	private class ChildViewHolder {
		private SingleMessageView messageView;
	}

	private class GroupViewHolder {
		private View dividerView;
		private ImageView avatarImage;
		private View unreadIndicator;
		private TextView senderText;
		private TextView previewText;
		private TextView dateText;
		private ImageView flagIcon;
		private ImageView attachmentIcon;
	}



	/**
	 * Runs createReplyMessage and MessagingController.sendMessage on the background executor. A
	 * MessagingException is only logged, so the user sees no failure message.
	 */
	private class SendMessageTask extends AutoCancelTask {

		public SendMessageTask(CancelRegistry cancelRegistry) {
			super(cancelRegistry);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
			try {
				MimeMessage mimeMessage = createReplyMessage(message);
				MessagingController messageController = MessagingController.getInstance(getApplication());
				MessagingListener messagingListener = null;
				messageController.sendMessage(account, mimeMessage, messagingListener);
			} catch (MessagingException e) {
				Log.e("k9", "Failed to create new message for send or save.", e);
			}
			return null;
		}
	}

	/**
	 * In the background, loads each uid from the folder into its own list and sorts the list
	 * newest first after each add. A uid that fails to load is skipped. onPostExecute, on the UI
	 * thread, appends the list to the adapter and scrolls to the first unread group, or to 0 if
	 * there is none.
	 */
	class LoadMessagesTask extends AutoCancelTask {
		public List<Message> loadedMessages = new ArrayList<Message>();

		public LoadMessagesTask(CancelRegistry cancelRegistry) {
			super(cancelRegistry);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Log.d("polymerization_test", "LoadPolymerzationMessageTask doInBackground");
			if (messageUids != null) {
				for (int i = 0; i < messageUids.size(); i++) {
					try {
						String uid = messageUids.get(i);
						Message message = MessageLoader.getInstance().loadMessage(account, folderName, uid);
						loadedMessages.add(message);
						Comparator<Message> comparator = new SentDateComparator();
						//按发送时间从新到旧排列
						Collections.sort(loadedMessages, comparator);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Log.d("polymerization_test", "use mChildViewCache");
			messageAdapter.messages.addAll(loadedMessages);
			Log.d("polymerization_test", "mCurrentExpandGroup : " + MessagePolymerizationActivity.this.currentGroupPosition);
			messageListView.scrollToGroup(messageAdapter.getFirstUnreadPosition());//定位到第一封未读邮件
			messageAdapter.notifyDataSetChanged();
		}
	}

	public static class SentDateComparator implements Comparator<Message> {
		@Override
		public int compare(Message message, Message other) {
			// Compares other to message, which reverses the natural date order so that later sent
			// dates come first. For example, a message sent later compares as smaller and is
			// placed before an older one.
			return other.getSentDate().compareTo(message.getSentDate());
		}
	}

	class NextNavigationItem extends NavigationActionBar.IconActionItem {

		public NextNavigationItem(Context context, int drawableId) {
			super(context, drawableId);
		}

		@Override
		public void onClicked() {
			// Moves forward one group and expands it. That triggers onGroupExpand, which collapses
			// the other groups and updates the arrows. On the last group only a toast is shown.
			if (currentGroupPosition < messageAdapter.getGroupCount() - 1) {
				currentGroupPosition++;
				messageListView.expandGroup(currentGroupPosition,true);
			} else {
				CommonUtils.showToast(hostActivity, hostActivity.getResources().getString(StringRes.already_last_message));
			}
		}

	}

	class PreviousNavigationItem extends NavigationActionBar.IconActionItem {

		public PreviousNavigationItem(Context context, int drawableId) {
			super(context, drawableId);
		}

		@Override
		public void onClicked() {
			// Moves back one group and expands it through onGroupExpand. On the first group only a
			// toast is shown.
			if (currentGroupPosition > 0) {
				currentGroupPosition--;
				messageListView.expandGroup(currentGroupPosition,true);
			} else {
				CommonUtils.showToast(hostActivity, hostActivity.getResources().getString(StringRes.already_first_message));
			}
		}
	}

	private void setNavButtonEnabled(ImageView imageView, boolean isActivated) {
		// Enables or disables both the icon and its parent, which must be a LinearLayout for the
		// cast to succeed.
		imageView.setEnabled(isActivated);
		LinearLayout linearLayout = (LinearLayout) imageView.getParent();
		linearLayout.setEnabled(isActivated);
	}

	public void showLoadingDialog(String progressMsg) {
		// The first call only creates the dialog through DialogUtils. Later calls show it again if
		// it is hidden. The message is used only when the dialog is created.
		if (mlDialog == null) {
			mlDialog = DialogUtils.createLoadingDialog(hostActivity, progressMsg);
		} else {
			if (mlDialog.isShowing() == false) {
				mlDialog.show();
			}
		}
	}

	protected void setStatusBar(int color, boolean isLightMode) {
		// Sets the status bar color, then chooses light or dark icons by the first supported way:
		// system light mode, the alternate light mode, then the default helper. Any exception is
		// only printed.
		try {
			StatusBarUtils.setStatusBarColor(this, color);
			if (StatusBarUtils.hasSystemLightMode()) {
				StatusBarUtils.setSystemLightMode(this, isLightMode);
			} else if (StatusBarUtils.hasAlternateLightMode()) {
				AlternateStatusBar.setLightMode(this, isLightMode);
			} else {
				StatusBarUtils.setDefaultLightMode(this, isLightMode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadAvatar(ImageView imageView, Address address) {
		// Works only for a visible image view. A cached avatar is scaled to 80 dp and shown. A
		// cache entry without a bitmap shows the default avatar and makes no request. With no
		// cache entry, the default is shown while the loader fetches the avatar. The loaded bitmap
		// then goes to the business avatar in business mode, or to the list rows tagged with that
		// address.
		if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
			final String email = address.getAddress();
			if (avatarLoader != null) {
				//下载并显示联系人头像
				avatarLoader.setAvatarListener(new AvatarLoader2.AvatarListener() {
					@Override
					public void onAvatarLoaded(final String addr, final Bitmap bitmap) {
						if (bitmap != null) {
							((K9Activity) hostActivity).runOnUi(new Runnable() {
								@Override
								public void run() {
									if (businessMode) {
										businessAvatar.setImageBitmap(bitmap);
									} else if (messageListView != null) {
										updateListAvatar(addr, bitmap);
									}
								}
							});
						}
					}

					@Override
					public void onAvatarFailed(String addr, Throwable e) {
					}

					@Override
					public void onFinished() {
					}
				});
				AvatarUtils.CachedAvatar cache = AvatarUtils.getCachedAvatar(hostActivity, email);
				if (cache != null) {
					Bitmap bitmap = cache.bitmap;
					if (bitmap != null) {
						int avatarSize = CommonUtils.dip2px(hostActivity, 80f);
						bitmap = AvatarUtils.scaleAvatar(bitmap, avatarSize);
						imageView.setImageBitmap(bitmap);
					} else {
						AvatarUtils.showDefaultAvatar(hostActivity, account, imageView, address);
					}
				} else {
					AvatarUtils.showDefaultAvatar(hostActivity, account, imageView, address);
					avatarLoader.requestAvatar(email);
				}
			} else {
				AvatarUtils.showDefaultAvatar(hostActivity, account, imageView, address);
			}
		}
	}

	/*
	 * 头像异步加载完成后，根据头像控件上设置的邮件地址tag找到对应的列表项并更新头像。
	 */
	private void updateListAvatar(String email, Bitmap bitmap) {
		// Looks only at the list's current child views, matching each row's avatar tag, which
		// getGroupView sets to the sender address.
		for (int i = 0; i < messageListView.getChildCount(); i++) {
			View childView = messageListView.getChildAt(i);
			if (childView != null) {
				ImageView avatarImage = (ImageView) childView.findViewById(IdRes.item_avatar);
				if (avatarImage != null) {
					String tag = (String) avatarImage.getTag();
					if (tag != null && tag.equals(email)) {
						int avatarSize = CommonUtils.dip2px(hostActivity, 80f);
						bitmap = AvatarUtils.scaleAvatar(bitmap, avatarSize);
						avatarImage.setImageBitmap(bitmap);
					}
				}
			}
		}
	}
	/**
	 * A groupPosition of -1 means the cached view belongs to no group, which makes
	 * getRealChildView build a new one.
	 */
	private class ChildViewCache {
		public int groupPosition = -1;
		public View childView;
		public SingleMessageView messageView;
	}

	/**
	 * Each message is one group with exactly one child, the full message view. A per-group
	 * GroupState switches between two ways of drawing the child. During an expand or collapse
	 * animation, a DummyView holding measured copies of the child is animated; otherwise the real
	 * view is returned. Reads and removals lock on messages.
	 */
	public class MessageGroupAdapter extends BaseExpandableListAdapter {
		/**
		 * Gives the animation duration for the placeholder animations; it is set through
		 * setListView.
		 */
		private PullToRefreshExpandListView listView;
		public List<Message> messages = new ArrayList<Message>();
		/**
		 * Animation state for each group position, created on first lookup by getGroupState.
		 */
		private SparseArray<PullToRefreshExpandListView.GroupState> groupStates = new SparseArray<PullToRefreshExpandListView.GroupState>();

		
		/**
		 * Returns 0 both when the first message is unread and when no message is unread.
		 */
		public int getFirstUnreadPosition() {
			synchronized (messages) {
				for (int i = 0; i < messages.size(); i++) {
					Message message = messages.get(i);
					if (!message.isSet(Flag.SEEN)) {
						return i;
					}
				}
				return 0;
			}
		}
		public int getLastVisibleGroup() {
			// Converts the flat position of the last visible row into its group index.
			long packedPosition = messageListView.getExpandableListPosition(messageListView.getLastVisiblePosition());
			return  ExpandableListView.getPackedPositionGroup(packedPosition);
		}
		// 从最后一个可见的group之后查找下一封未读邮件，没有则返回0
		public int getNextUnreadPosition() {
			int lastGroup = MessageGroupAdapter.this.getLastVisibleGroup();
			int groupCount = MessageGroupAdapter.this.getGroupCount();
			synchronized (messages) {
				// For example, with group 2 last visible and unread messages at 1 and 4, the
				// search starts at 3 and returns 4.
				for (int i = lastGroup + 1; i < groupCount; i++) {
					Message message = messages.get(i);
					if (!message.isSet(Flag.SEEN)) {
						return i;
					}
				}
				return 0;
			}
		}
		
		public int getUnreadCount() {
			synchronized (messages) {
				int unreadCount = 0;
				for (Message message : messages) {
					if (!message.isSet(Flag.SEEN)) {
						unreadCount++;
					}
				}
				return unreadCount;
			}
		}

		// 统计到最后一个可见group为止的未读邮件数
		public int getUnreadCountUpToVisible() {
			int lastGroup = getLastVisibleGroup();
			synchronized (messages) {
				int unreadCount = 0;
				// Includes the last visible group itself; updateUnreadBar subtracts this count
				// from the total.
				for (int i = 0; i <= lastGroup; i++) {
					Message message = messages.get(i);
					if (!message.isSet(Flag.SEEN)) {
						unreadCount++;
					}
				}
				return unreadCount;
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			synchronized (messages) {
				if (messages == null || messages.size() <= groupPosition) {
					return null;
				}
				return messages.get(groupPosition);
			}

		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which is why hasStableIds reports false.
			return groupPosition;
		}

		/**
		 * 获取子 View 的类型。
		 * 
		 * @param groupPosition
		 *            group 的位置
		 * @param childPosition
		 *            child 的位置
		 * @return 返回 0 代表展开动画中的占位 View，否则为 {@link #getRealChildType(int, int)} 的值加 1。
		 */
		@Override
		public final int getChildType(int groupPosition, int childPosition) {
			PullToRefreshExpandListView.GroupState gs = getGroupState(groupPosition);
			// Type 0 is kept for the placeholder, so the list never recycles a real child view
			// into the animation path or the reverse.
			if (gs.expanded) {
				return 0;
			} else {
				return getRealChildType(groupPosition, childPosition) + 1;
			}
		}

		/**
		 * 分类型获取子 View 个数。
		 */
		@Override
		public final int getChildTypeCount() {
			return getRealChildTypeCount() + 1;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
			// Reads the group's animation state; while expanded is set, the placeholder is drawn
			// instead of the real child.
			final PullToRefreshExpandListView.GroupState gs = getGroupState(groupPosition);
			//展开动画进行中，用占位 View 显示动画
			if (gs.expanded) {
				View v = convertView;
				if (!(convertView instanceof PullToRefreshExpandListView.DummyView)) {
					v = new PullToRefreshExpandListView.DummyView(parent.getContext());
					v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
				}

				if (childPosition < gs.groupIndex) { // 不显示该 child 的个数
					v.getLayoutParams().height = 0;
					return v;
				}
				final ExpandableListView elv = (ExpandableListView) parent;
				final PullToRefreshExpandListView.DummyView dv = (PullToRefreshExpandListView.DummyView) v;
				dv.clearFakeViews();

				// Builds each real child from groupIndex onward, measures it at the full list
				// width, with an exact height when its layout params give one, and adds it to the
				// placeholder.
				int childWidthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
				int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				final int h = parent.getHeight();
				final int count = getRealChildrenCount(groupPosition);
				int totalH = 0;

				for (int i = gs.groupIndex; i < count; ++i) {// 需要显示 child 个数
					boolean isLast = i == (count - 1);// 是否为该 group 的最后一个 child
					View child = getRealChildView(groupPosition, i, isLast, null, parent);

					AbsListView.LayoutParams l = (AbsListView.LayoutParams) child.getLayoutParams();
					if (l == null) {
						l = (AbsListView.LayoutParams) generateDefaultLayoutParams();
						child.setLayoutParams(l);
					}
					int childH = l.height;
					child.measure(childWidthSpec, childH > 0 ? View.MeasureSpec.makeMeasureSpec(childH, View.MeasureSpec.EXACTLY) : spec);
					totalH += child.getMeasuredHeight();

					// Once the measured height reaches the list height, the rest is estimated from
					// the average so far. For example, with count 5 and h 1000, reaching totalH
					// 1200 at i=1 adds 3*(1200/2), giving 3000.
					if (totalH >= h) {
						dv.addFakeView(child);
						totalH += (count - i - 1) * (totalH / (i + 1));
						break;
					} else {
						dv.addFakeView(child);
					}
				}

				final int finalH = totalH;
				Object dvTag = dv.getTag();
				// The placeholder's tag records its animation: 1 expanding, 2 collapsing, 0 idle.
				// This keeps a rebind during an animation from starting it again.
				int oldState = dvTag == null ? 0 : (Integer) dvTag;
				// Expanding animates from 0 to the estimated height. When it ends, it clears the
				// expanded flag and redraws, so the real child replaces the placeholder.
				if (gs.animating && oldState != 1) {
					Animation anim = new PullToRefreshExpandListView.ExpandAnimation(dv, 0, finalH, gs);
					anim.setDuration(listView.getAnimationDuration());
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							finishGroupAnimation(groupPosition);
							MessageGroupAdapter.this.notifyDataSetChanged();
							dv.setTag(0);
						}
					});
					dv.startAnimation(anim);
					dv.setTag(1);
				} else if (!gs.animating && oldState != 2) {
					if (gs.currentHeight == -1) {
						gs.currentHeight = finalH;
					}
					Animation anim = new PullToRefreshExpandListView.ExpandAnimation(dv, gs.currentHeight, 0, gs);
					anim.setDuration(listView.getAnimationDuration());
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							finishGroupAnimation(groupPosition);
							elv.collapseGroup(groupPosition);
							MessageGroupAdapter.this.notifyDataSetChanged();
							gs.currentHeight = -1;
							dv.setTag(0);
						}
					});
					dv.startAnimation(anim);
					dv.setTag(2);
				}
				return v;
			} else {
				return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			}
		}

		/**
		 * Returns the cached view when it was built for the same group, so the open message does
		 * not reload its body each time it is drawn. Otherwise it inflates a new child, connects
		 * the web view callbacks for scheduling, calendar, business links, the signet screen and
		 * phone numbers, binds the header and body, and stores the view in the single-entry cache,
		 * replacing any other group's view.
		 */
		public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
			Log.d("polymerization_test", "getChildView groupPosition : " + groupPosition);
			
			if (childViewCache != null && childViewCache.groupPosition == groupPosition && childViewCache.childView != null) {
				Log.d("polymerization_test", "use mChildViewCache");
				return childViewCache.childView;
			}
			View childView = layoutInflater.inflate(LayoutIds.polymerization_child_item, parent, false);
			ChildViewHolder holder = (ChildViewHolder) childView.getTag();
			if (holder == null) {
				holder = new ChildViewHolder();
				holder.messageView = (SingleMessageView) childView.findViewById(IdRes.single_message_view);
				childView.setTag(holder);
			}
			holder.messageView = (SingleMessageView) childView.findViewById(IdRes.single_message_view);
			holder.messageView.init(hostActivity, messagingController, new MessageWebView.WebViewCallback() {
				@Override
				public void onScheduleClick(String date, String time) {
					MessagePolymerizationActivity.this.addSchedule(date, time);
				}

				@Override
				public void onTimeClick(long timestemp) {
					Intent intent = MainFunctionActivity.calendarIntent(hostActivity, timestemp, account.getUuid());
					hostActivity.startActivity(intent);
				}

				@Override
				public void onBusinessLinkClick(String url) {
					showLoadingDialog(hostActivity.getResources().getString(StringRes.loading));
					// Syncs the login cookies for the url using the account token, then opens the
					// resulting url in WebPageActivity. The loading dialog covers the wait.
					new CookieSyncHelper(hostActivity, getCancelRegistry(), url, AccountUtils.getToken(account)).start(new CookieSyncHelper.CookieCallback() {
						@Override
						public void onResult(String bizUrl) {
							dismissLoadingDialog();
							WebPageActivity.start(hostActivity, bizUrl, true);
						}
					});
				}

				@Override
				public void onSignetClick() {
					Intent intent = new Intent(hostActivity, AccountSignetSetupActivity.class);
					hostActivity.startActivity(intent);
				}

				@Override
				public void onContentHeightChanged(int height) {
				}

				@Override
				public void onPhoneClick(String url) {
					// Same confirm-then-dial flow as handleMenuUrl, but urls without the tel:
					// prefix are ignored here.
					if (url != null && url.startsWith("tel:")) {
						String phoneNumber = url.substring(4, url.length());
						if (!CommonUtils.getFlag(hostActivity, "telephone_permission_confirm")) {
							showCallConfirmDialog(phoneNumber);
						} else {
							callPhone(phoneNumber);
						}
						return;
					}
				}

			});
			Message message = (Message) getGroup(groupPosition);
			holder.messageView.bindHeader(message, account);
			holder.messageView.resetContent();
			// Errors while loading the body are only printed; the view is still cached and
			// returned.
			try {
				holder.messageView.loadMessageBody(account, folderName, message.getUid(), message, new PgpData());
				holder.messageView.displayMessage(message, 0, message, account, messagingController, null);
				holder.messageView.refreshAttachments(account);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (childViewCache == null) {
				childViewCache = new ChildViewCache();
			}
			childViewCache.groupPosition = groupPosition;
			childViewCache.childView = childView;
			childViewCache.messageView = holder.messageView;
			return childView;
		}

		/**
		 * 重置 group 记录的动画高度
		 * 
		 * @param groupPosition
		 */
		public void resetGroupHeight(int groupPosition) {
			PullToRefreshExpandListView.GroupState gs = getGroupState(groupPosition);
			gs.currentHeight = -1;
		}

		
		public void resetCollapsedHeight(int groupPosition) {
			resetGroupHeight(groupPosition);
		}

		public void setChildExpandState(int groupPosition, int groupIndex) {
			startGroupExpand(groupPosition, groupIndex);
		}

		/**
		 * Clears expanded so that getChildView and getChildrenCount go back to the real child.
		 */
		private void finishGroupAnimation(int groupPosition) {
			getGroupState(groupPosition).expanded = false;
		}
		
		/**
		 * 标记 group 开始展开动画
		 * 
		 * @param groupPosition
		 */
		public void startGroupExpand(int groupPosition, int groupIndex) {
			PullToRefreshExpandListView.GroupState gs = getGroupState(groupPosition);
			gs.expanded = true;
			// groupIndex is the first child the placeholder draws; children before it are given
			// zero height.
			gs.groupIndex = groupIndex;
			gs.animating = true;
		}

		
		@Override
		public final int getChildrenCount(int groupPosition) {
			PullToRefreshExpandListView.GroupState gs = getGroupState(groupPosition);

			// During an animation it reports groupIndex + 1 children, so the placeholder sits at
			// position groupIndex; otherwise it reports the real count.
			return gs.expanded ? gs.groupIndex + 1 : getRealChildrenCount(groupPosition);
		}

		/**
		 * 获取指定 group 实际的 child 数目。展开动画进行中时 childCount 为 {@code groupIndex + 1}。
		 * 
		 * @param groupPosition
		 *            group 的位置
		 * @return 指定 group 需要显示的 child 的数目
		 */
		public int getRealChildrenCount(int groupPosition) {
			// Each message group has exactly one child, its body view.
			return 1;
		}

		/**
		 * 获取子 View 的类型值。
		 * 
		 * @param groupPosition
		 *            group 的位置
		 * @param childPosition
		 *            child 的位置
		 * @return 一个小于 {@link #getRealChildTypeCount()} 返回值的整形数
		 */
		public int getRealChildType(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * 获取子 View 的类型个数。
		 */
		public int getRealChildTypeCount() {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns null past the end. Callers that read currentGroupPosition after a removal
			// depend on this.
			synchronized (messages) {
				if (messages == null || messages.size() <= groupPosition) {
					return null;
				}
				return messages.get(groupPosition);
			}
		}

		/**
		 * 获取 group 总的个数。
		 */
		@Override
		public int getGroupCount() {
			synchronized (messages) {
				return messages == null ? 0 : messages.size();
			}
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Reuses convertView and its holder. It shows the sender's name or address, the
			// formatted sent date, a preview cut to 40 characters plus "..." (a 50-character
			// preview shows its first 40), and the unread, flag and attachment markers. The
			// message is cast to LocalStore.LocalMessage to read the preview and the attachment
			// count.
			View groupView;
			if (convertView != null) {
				groupView = convertView;
			} else {
				groupView = layoutInflater.inflate(LayoutIds.polymerization_group_item, parent, false);
			}
			GroupViewHolder holder = (GroupViewHolder) groupView.getTag();
			if (holder == null) {
				holder = new GroupViewHolder();
				holder.dividerView = groupView.findViewById(IdRes.item_divider);
				holder.avatarImage = (ImageView) groupView.findViewById(IdRes.item_avatar);
				holder.unreadIndicator = groupView.findViewById(IdRes.item_unread);
				holder.previewText = (TextView) groupView.findViewById(IdRes.item_preview);
				holder.senderText = (TextView) groupView.findViewById(IdRes.item_sender);
				holder.dateText = (TextView) groupView.findViewById(IdRes.item_date);
				holder.flagIcon = (ImageView) groupView.findViewById(IdRes.item_flag);
				holder.attachmentIcon = (ImageView) groupView.findViewById(IdRes.item_attachment);
				groupView.setTag(holder);
			}
			if (isExpanded) {
				holder.dividerView.setVisibility(View.GONE);
			} else {
				holder.dividerView.setVisibility(View.VISIBLE);
			}
			String subject = "";
			String sender = "";
			String from = "";
			String date = "";
			String preview = "";
			boolean isRead = false;
			boolean isFlagged = false;
			boolean hasAttachment = false;
			final Message message = (Message) getGroup(groupPosition);
			LocalStore.LocalMessage localMessage = (LocalStore.LocalMessage) message;

			Address[] from_address = localMessage.getFrom();
			Address address = null;
			if(from_address != null && from_address.length > 0 ){
				address = from_address[0];
			}
			// A message without a sender gets an empty address, so the code below can read it
			// without null checks.
			if (address == null) {
				address = new Address("", "");
			}

			date = Base64Util.formatDate(message.getSentDate());
			preview = localMessage.getPreview();
			if (TextUtils.isEmpty(preview)) {
				preview = "(无预览内容)";
			}
			if (TextUtils.isEmpty(preview)) {
				from = "";
			} else {
				int length = preview.length();
				if (length > 40) {
					preview = preview.substring(0, 40) + "...";
				}
				from = preview;
			}
			if (address != null) {
				sender = address.getPersonal();
				if (TextUtils.isEmpty(sender)) {
					sender = address.getAddress();
				}
			}
			isRead = localMessage.isSet(Flag.SEEN);
			isFlagged = localMessage.isSet(Flag.FLAGGED);
			hasAttachment = localMessage.getAttachmentCount() > 0;

			holder.unreadIndicator.setVisibility(isRead ? View.GONE : View.VISIBLE);
			holder.flagIcon.setVisibility(isFlagged ? View.VISIBLE : View.GONE);
			holder.previewText.setText(from!=null?(from + "                                                                                                                                                                        "):("                                                                                                                                                                        "));
			holder.senderText.setText(sender);
			holder.dateText.setText(date);
			holder.attachmentIcon.setVisibility(hasAttachment ? View.VISIBLE : View.GONE);

			// In business mode rows have no avatar. Otherwise the address is stored as the
			// avatar's tag, so updateListAvatar can find the row when the download finishes.
			if (businessMode) {
				holder.avatarImage.setVisibility(View.GONE);
			} else {
				holder.avatarImage.setVisibility(View.VISIBLE);
				holder.avatarImage.setTag(address.getAddress());
				loadAvatar(holder.avatarImage, address);
			}

			// Outside business mode, each time the first row is bound its subject, cut to 80
			// characters and formatted, becomes the action bar title.
			if (!businessMode && groupPosition == 0) {
				subject = message.getSubject();
				if (!TextUtils.isEmpty(subject)) {
					if (subject.length() > 80) {
						subject = subject.substring(0, 80);
					}
				} else {
					subject = "";
				}
				subject = CommonUtils.formatTitle(subject);
				actionBar.setTitle(subject);
			}
			return groupView;
		}
		public void setListView(PullToRefreshExpandListView listView) {
			this.listView = listView;
		}
		/**
		 * Creates and stores a default state the first time a position is looked up, so callers
		 * never get null.
		 */
		private PullToRefreshExpandListView.GroupState getGroupState(int groupPosition) {
			PullToRefreshExpandListView.GroupState gs = groupStates.get(groupPosition);
			if (gs == null) {
				gs = new PullToRefreshExpandListView.GroupState();
				groupStates.put(groupPosition, gs);
			}
			return gs;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Acts only when the message was in the list. Because positions shift, it invalidates the
		 * child cache and redraws. It then finishes the activity when nothing is left, or expands
		 * group 0, which also resets currentGroupPosition through onGroupExpand.
		 */
		public void removeMessage(Message message) {
			boolean needCollapse = false;
			synchronized (messages) {
				needCollapse = messages.remove(message);
			}
			if (needCollapse) {
				childViewCache.groupPosition = -1;
				notifyDataSetChanged();
				if (messageAdapter.getGroupCount() == 0) {
					hostActivity.finish();
				} else {
					messageListView.expandGroup(0,true);
				}
			}
		}

		/**
		 * Full-width, wrap-content params with view type 0, given to placeholder children that
		 * have no params.
		 */
		protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
			return new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		}

	}


	View.OnClickListener bottomBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// More offers: move, for accounts with advanced features; star or unstar, when a
			// message is open; ad signing, for accounts with advanced features where it is
			// supported; and report, for IMAP accounts whose address contains the checked domain.
			// The calendar button adds an event at the current time. Read-and-delete removes the
			// open message.
			if (v == moreButton) {
				Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
				List<String> labels = new ArrayList<String>();
				List<Integer> icons = new ArrayList<Integer>();
				if (CommonUtils.hasAdvancedFeatures(account)) {
					labels.add(getResources().getString(StringRes.move_to_folder));
					icons.add(DrawableRes.ic_move);
				}

				if (message != null) {
					if (!message.isSet(Flag.FLAGGED)) {
						labels.add(getResources().getString(StringRes.mark_star));
					} else {
						labels.add(getResources().getString(StringRes.cancel_star));
					}
					icons.add(DrawableRes.ic_star);
				}

				if (CommonUtils.hasAdvancedFeatures(account) && AccountUtils.supportsAdSign(account)) {
					labels.add(getResources().getString(StringRes.sign_ad));
					icons.add(DrawableRes.ic_sign_ad);
				}
				// 举报
				if (account.isImap() && account.getEmail().contains("@189.cn")) {
					labels.add(getResources().getString(StringRes.report));
					icons.add(DrawableRes.ic_report);
				}
				showActionDialog(labels, icons);
			} else if (v == addToCalenderButton) {
				addToCalendar(System.currentTimeMillis(), false);
				AppStatistic.onEvent(hostActivity,"AddToCalendar");
			} else if (v == replyButton) {
				// Collects the distinct addresses from To, Cc and the first sender; more than two
				// enables reply all. For example, one To, one Cc and a different sender give
				// three. Messages whose id prefix and first recipient match the checked values get
				// replyOption 1, which drops both reply entries and leaves only forwarding.
				int replyOption = 0;
				boolean hasMultiReceivers = false;
				Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
				if (message != null) {
					try {
						HashSet<String> receiverSet = new HashSet<String>();
						Address[] toAddressList = message.getRecipients(Message.RecipientType.TO);
						Address[] ccAddressList = message.getRecipients(Message.RecipientType.CC);
						for (Address address : toAddressList) {
							receiverSet.add(address.getAddress());
						}
						for (Address address : ccAddressList) {
							receiverSet.add(address.getAddress());
						}
						if (message.getFrom() != null && message.getFrom().length > 0) {
							receiverSet.add(message.getFrom()[0].getAddress());
						}
						hasMultiReceivers = receiverSet.size() > 2;
						if (message.getMessageId() != null && message.getMessageId().startsWith("<222.")) {
							if (toAddressList[0].getAddress().equals("SocialEmail@189.cn")) {
								replyOption = 1;
							}
						}
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}
				List<String> menuLabels = new ArrayList<String>();
				List<Integer> menuIcons = new ArrayList<Integer>();
				if (replyOption == 0) {
					menuLabels.add(getResources().getString(StringRes.reply));
					menuIcons.add(DrawableRes.ic_reply);
					if (hasMultiReceivers) {
						menuLabels.add(getResources().getString(StringRes.reply_all));
						menuIcons.add(DrawableRes.ic_reply);
					}
				}
				menuLabels.add(getResources().getString(StringRes.forward));
				menuIcons.add(DrawableRes.ic_forward);

				if (account.getEmail().endsWith("@189.cn") && Mail189App.kyEnabled) {
					menuLabels.add(getResources().getString(StringRes.fast_forward));
					menuIcons.add(DrawableRes.ic_fast_forward);
				}
				showActionDialog(menuLabels, menuIcons);
			}
			else if(v == readAndDeleteButton){
				AppStatistic.onEvent(getApplicationContext(),"ReadDelete");
				deleteCurrentMessage();
			}
		}
	};

	private void addToCalendar(long time, boolean isAllDayEvent) {
		// Without a default calendar it only shows a prompt. Otherwise it opens the event editor
		// with the time, the all-day flag and the open message's subject, or an empty subject when
		// none is open.
		if (CalendarManager.getInstance().getDefaultCalendar() == null) {
			CommonUtils.showPromptToast(hostActivity, "当前无日程账号,不能添加日程");
		} else {
			Message message = (Message) messageAdapter.getGroup(currentGroupPosition);
			String subject = "";
			if(message != null){
				subject = message.getSubject();
			}
			EventEditActivity.start(hostActivity, 3, time, isAllDayEvent, subject, false);
		}
	}

	private void showActionDialog(List<String> menuLabels, List<Integer> menuIcons) {
		// An empty list shows no dialog, since AttachmentActionListener would reject it.
		if (menuLabels == null || menuLabels.isEmpty()) {
			return;
		}

		AttachmentActionListener attachmentActionListener = new AttachmentActionListener(menuLabels);
		new LocalFileViewDialog.Builder(hostActivity).setTitle("").setFileSize(0L).setItems(menuLabels).setIcons(menuIcons).setOnItemClickListener(attachmentActionListener).setOnCancelListener(new LocalFileViewDialog.CancelListener() {
			@Override
			public void onCancel() {
			}
		}).show();
	}


	/**
	 * Opens the full composer for the open message. quotedText holds the quick-reply draft, or is
	 * empty when the action menu calls this.
	 */
	private void reply(boolean replyAll, String quotedText) {
		Message originalMessage = (Message) messageAdapter.getGroup(currentGroupPosition);
		if (originalMessage != null) {
			MessageCompose.actionReply(hostActivity, account, originalMessage, replyAll, quotedText, null);
		}
	}

	/**
	 * Escapes the typed reply, adds three line breaks and the signature, then tries to quote the
	 * original as HTML in the account's quote style; any failure leaves the loader null. If
	 * Mail189App.replyOriginal is off or there is no loader, the body is just the reply at offset
	 * 0. Otherwise three more breaks are added, the text is inserted into the quoted document, and
	 * the composed length and insertion offset record where the user's part sits.
	 */
	private TextBody buildReplyBody(Message message) {
		String text = HtmlConverter.escapeHtml(messageListView.getReplyText());

		String signature = getSignatureHtml();
		if (!TextUtils.isEmpty(signature)) {
			text = new StringBuilder(text).append("\n<br>\n<br>\n<br>").append(signature).toString();
		}
		AttachmentLoader attachmentLoader = null;
		try {
			attachmentLoader = buildQuotedContent(message, getBodyTextFromMessage(message, Account.MessageFormat.HTML), account.getQuoteStyle());
		} catch (Exception e) {
		}
		if (!Mail189App.replyOriginal || attachmentLoader == null) {
			TextBody body = new TextBody(text);
			body.setComposedMessageLength(text.length());
			body.setComposedMessageOffset(0);
			return body;
		}
		StringBuilder stringBuilder = new StringBuilder(text);
		stringBuilder.append("\n<br>\n<br>\n<br>");
		text = stringBuilder.toString();
		attachmentLoader.insertUserContent(text);
		String str = attachmentLoader.toString();
		TextBody body = new TextBody(str);
		body.setComposedMessageLength(text.length());
		body.setComposedMessageOffset(attachmentLoader.getInsertionOffset());
		return body;
	}

	/**
	 * HTML format prefers the first text/html part, and otherwise converts the first text/plain
	 * part to HTML. TEXT format prefers the HTML part converted to text, and otherwise uses the
	 * plain part. No matching part, or any other format, gives an empty string.
	 */
	private String getBodyTextFromMessage(Message message, Account.MessageFormat format) throws MessagingException {
		if (format == Account.MessageFormat.HTML) {
			// Try to find an HTML part.
			Part body = MimeUtility.findFirstPartByMimeType(message, "text/html");
			if (body != null) {
				if (K9.DEBUG) {
					Log.d("k9", "getBodyTextFromMessage: HTML requested, HTML found.");
				}
				return MimeUtility.getTextFromPart(body);
			}

			body = MimeUtility.findFirstPartByMimeType(message, "text/plain");
			if (body != null) {
				if (K9.DEBUG) {
					Log.d("k9", "getBodyTextFromMessage: HTML requested, text found.");
				}
				String text = MimeUtility.getTextFromPart(body);
				text = HtmlConverter.textToHtml(text, true);
				return text;
			}
		} else if (format == Account.MessageFormat.TEXT) {
			// Try to find a text part.
			Part body = MimeUtility.findFirstPartByMimeType(message, "text/html");
			if (body != null) {
				if (K9.DEBUG) {
					Log.d("k9", "getBodyTextFromMessage: Text requested, HTML found.");
				}
				String html = MimeUtility.getTextFromPart(body);
				return HtmlConverter.htmlToText(html);
			}

			body = MimeUtility.findFirstPartByMimeType(message, "text/plain");
			if (body != null) {
				if (K9.DEBUG) {
					Log.d("k9", "getBodyTextFromMessage: Text requested, text found.");
				}
				return MimeUtility.getTextFromPart(body);
			}
		}
		return "";
	}

	/**
	 * PREFIX puts the original between a gmail_quote div, holding the attribution line, and a
	 * blockquote, and closes both at the footer offset. HEADER puts a From, Sent, To, Cc and
	 * Subject block above the original and adds no footer. Each header line is added only when its
	 * value exists, and addresses and subject are HTML-escaped. Any other style returns the parsed
	 * original unchanged.
	 */
	private AttachmentLoader buildQuotedContent(Message message, String body, Account.QuoteStyle quoteStyle) throws MessagingException {
		AttachmentLoader result = parseQuotedHtml(body);
		if (quoteStyle == Account.QuoteStyle.PREFIX) {
			StringBuilder strBuilder = new StringBuilder(512);
			strBuilder.append("<div class=\"gmail_quote\">");
			String strToDel = getString(StringRes.reply_quote_prefix_format);
			String strParam = Address.toString(message.getFrom());
			// A trailing newline in the format string is removed before the sender list is filled
			// in.
			String newStr = String.format(strToDel.replaceAll("\n$", ""), strParam);
			strBuilder.append(HtmlConverter.escapeHtml(newStr));
			strBuilder.append("<blockquote class=\"gmail_quote\" " + "style=\"margin: 0pt 0pt 0pt 0.8ex; border-left: 1px solid rgb(204, 204, 204); padding-left: 1ex;\">\n");
			result.insertHeader(strBuilder.toString());
			result.insertFooter("</blockquote></div>");
		} else if (quoteStyle == Account.QuoteStyle.HEADER) {
			StringBuilder header = new StringBuilder();
			header.append("<div style='font-size:10.0pt;font-family:\"Tahoma\",\"sans-serif\";padding:3.0pt 0in 0in 0in'>\n");
			header.append("<hr style='border:none;border-top:solid #B5C4DF 1.0pt'>\n");

			if (message.getFrom() != null && Address.toString(message.getFrom()).length() != 0) {
				header.append("<b>");
				header.append(getString(StringRes.quote_header_from));
				header.append("</b> ");
				header.append(HtmlConverter.escapeHtml(Address.toString(message.getFrom())));
				header.append("<br>\n");
			}
			if (message.getSentDate() != null) {
				header.append("<b>");
				header.append(getString(StringRes.quote_header_sent));
				header.append("</b> ");
				header.append(message.getSentDate());
				header.append("<br>\n");
			}
			if (message.getRecipients(Message.RecipientType.TO) != null && message.getRecipients(Message.RecipientType.TO).length != 0) {
				header.append("<b>");
				header.append(getString(StringRes.quote_header_to));
				header.append("</b> ");
				header.append(HtmlConverter.escapeHtml(Address.toString(message.getRecipients(Message.RecipientType.TO))));
				header.append("<br>\n");
			}
			if (message.getRecipients(Message.RecipientType.CC) != null && message.getRecipients(Message.RecipientType.CC).length != 0) {
				header.append("<b>");
				header.append(getString(StringRes.quote_header_cc));
				header.append("</b> ");
				header.append(HtmlConverter.escapeHtml(Address.toString(message.getRecipients(Message.RecipientType.CC))));
				header.append("<br>\n");
			}
			if (message.getSubject() != null) {
				header.append("<b>");
				header.append(getString(StringRes.quote_header_subject));
				header.append("</b> ");
				header.append(HtmlConverter.escapeHtml(message.getSubject()));
				header.append("<br>\n");
			}
			header.append("</div>\n");
			header.append("<br>\n");
			result.insertHeader(header.toString());
		}
		return result;

	}

	/**
	 * Lists the labels of the child entries in a bottom dialog, aligned by the tag that
	 * updateBusinessMenu set on the button: 1 left, 2 center, 3 right. The url of the chosen child
	 * goes to handleMenuUrl.
	 */
	private void showMenu(final View bottomButton, final BusinessMenuTable menu){
		List<String> menuLables = new ArrayList<String>();
		for (BusinessMenuTable m : menu.childrenList) {
			menuLables.add(m.menuText);
		}
		CN21BottomListDialog.Builder builder = new CN21BottomListDialog.Builder(hostActivity).setItems(menuLables).setCancelable(true).setOnItemClickListener(new CN21BottomListDialog.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				BusinessMenuTable menuTable = menu.childrenList.get(position);
				handleMenuUrl(menuTable.menuUrl);
			}
		});
		int tag = (Integer) bottomButton.getTag();
		switch (tag) {
		case 1:
			builder.alignLeft();
			break;
		case 2:
			builder.alignCenter();
			break;
		case 3:
			builder.alignRight();
			break;
		default:
			break;
		}
		builder.show();
	}

	private void addSchedule(String date, String time) {
		// Date and time together are parsed as given. A date alone gets the fixed time 00:08:00
		// and makes an all-day event. A time alone gets today's date, with the month counted from
		// 1 and neither month nor day zero-padded. With neither, nothing happens. The time is
		// appended as it is, so it must include seconds to match the pattern.
		long current = System.currentTimeMillis();
		long timestampProcessed = 0;
		boolean isAllDayEvent = false;
		if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
			String dateStr = date + " " + time;
			timestampProcessed = DateUtils.parseTime("yyyy-MM-dd HH:mm:ss", dateStr);
		} else if (!TextUtils.isEmpty(date)) {
			String dateStr = date + " 00:08:00";
			timestampProcessed = DateUtils.parseTime("yyyy-MM-dd HH:mm:ss", dateStr);
			isAllDayEvent = true;
		} else if (!TextUtils.isEmpty(time)) {
			String year = Calendar.getInstance().get(Calendar.YEAR) + "";
			String month = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";
			String day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
			String dateStr = year + "-" + month + "-" + day;
			dateStr += " " + time;
			timestampProcessed = DateUtils.parseTime("yyyy-MM-dd HH:mm:ss", dateStr);
		} else {
			return;
		}
		addToCalendar(timestampProcessed, isAllDayEvent);
	}
}
