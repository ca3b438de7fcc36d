package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.TextViewHelper;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.ContactsCursorAdapter;
import com.cyrovio.mailapp.handdraw.HandDrawerActivity;
import com.cyrovio.mailapp.jsapi.WebEditor;
import com.cyrovio.mailapp.view.AttachmentGridView;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.AddressValidator;
import com.fsck.k9.Identity;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.crypto.CryptoProvider;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.helper.ContactHelper;
import com.fsck.k9.helper.EmailHelper;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class MessageCompose extends K9Activity implements OnClickListener, OnFocusChangeListener {
	private enum VisibilityState {
		NONE, SHOW, HIDE
	}

	/**
	 * Case-insensitive, and dot matches newlines. Group 1 is the first opening html tag, with any
	 * attributes. For "<!DOCTYPE html>\n<HTML lang=\"en\">", group 1 is "<HTML lang=\"en\">".
	 * "<htmlx>" does not match, because "html" must be followed by ">" or whitespace.
	 */
	private static final Pattern htmlTagPattern = Pattern.compile("(?si:.*?(<html(?:>|\\s+[^>]*>)).*)");

	/**
	 * Saved under the stateKeySourceMessageProced key and read back in onCreate.
	 */
	private boolean sourceMessageProcessed = false;

	public AttachmentGridView attachmentGrid;
	public AttachmentAdapter attachmentAdapter;

	private Context context;
	private Handler handler;
	private MessageReference messageReference;
	private String identityName;

	private View signatureContainer;
	private View attachmentPanel2;

	private TextView attachmentLabel;
	private View attachmentArea;
	private ImageView attachIcon, attachIconEight;
	private View attachmentPanel;
	private EditText bodyEdit;

	private MessageWebView quoteWebView;
	private EditText plainBodyEdit;
	private MessageWebView bodyWebView;

	private boolean ccVisible;

	private View bodyDivider;

	private View bottomBar;
	private CheckBox signCheckBox;
	private CheckBox encryptCheckBox;

	private LinearLayout bodyLayout;
	private LinearLayout contactBar;

	private LinearLayout attachmentBar;
	private TextView ccToggleLabel;

	private ImageView attachIconView;
	private TextView attachNameLabel;
	private LinearLayout tipsLayout;
	private View attachPanel;
	private LinearLayout bccLayout2;


	private AddressValidator addressValidator;
	private ContactHelper contactHelper;
	private ContactsCursorAdapter recipientAdapter;

	// --- Recipient bubble views ---
	private Text2BubblesViewGroup toBubbles;
	private MultiAutoCompleteTextView toInput;
	private TextView toLabel;
	private ImageButton addCcButton, addBccButton;
	private TextView attachHintLabel;
	private LinearLayout bccContainer;
	private View bccListDivider;
	private TextView ccLabel;
	private EditText subjectInput;
	private Text2BubblesViewGroup ccBubbles;
	private MultiAutoCompleteTextView ccInput;
	private ImageView addImageButton; // handwriting insert button
	private TextView ccLabel2;
	private TextView ccLabel3;
	private Text2BubblesViewGroup bccBubbles;
	private MultiAutoCompleteTextView bccInput;
	private TextView accountLabel; // sender account label
	private View attachButton;
	private ImageView attachIcon2;
	private TextView attachLabel;
	private ScrollView scrollView2;
	NavigationActionBar actionBar;
	private TextView attachNameLabel2;
	private TextView bccLabel2;
	private ImageButton addAttachmentButton;
	private TextView ccSummaryView;
	private TextView bccSummaryView;
	private TextView addCcLabel;
	private TextView addBccLabel;
	private View attachmentArea2;
	private TextView fromLabel;
	private TextView replyToLabel;
	// --- Misc ---
	private String quotedText;
	private WebEditor editorBridge;
	int currentIndex;

	private Account account;
	private ComposeListener eventReceiver;
	private Account.MessageFormat messageFormat;

	private HashMap<String, String> contentIdMap;
	private boolean contentChanged;
	private boolean hasAttachments;
	private boolean isEncrypted;
	private boolean is189Account;
	private Identity identity;

	private boolean hasChanges = false;
	private boolean isRequestingReceipt = false;
	private PgpData pgpData = null;

	/**
	 * Copies a hand-drawn image into the app's image directory and adds it as an attachment.
	 */
	private class HandDrawSaveTask extends AutoCancelTask<Void, Void, String> {

		Uri uri;

		public HandDrawSaveTask(CancelRegistry cr, Uri uri) {
			super(cr);
			this.uri = uri;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				addAttachmentView(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// imgFile is still null if the content URI cannot be opened, so the task returns null
			// and onPostExecute adds nothing. Once the File is created, its path is returned even
			// if the copy throws.
			File imgFile = null;
			try {
				InputStream is = context.getContentResolver().openInputStream(uri);
				String dateString = String.valueOf(System.currentTimeMillis());
				// The name uses the current time in milliseconds, for example
				// "handdraw_1700000000000.jpg". Two saves in the same millisecond would share a
				// file.
				imgFile = new File(AppStorage.getImageDir(), "handdraw_" + dateString + ".jpg");
				IOUtils.copy(is, new FileOutputStream(imgFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return imgFile != null ? imgFile.getPath() : null;
		}
	}

	class BubbleChangeListener implements Text2BubblesViewGroup.ChangeListener {
		@Override
		public void onChanged() {
			MessageCompose.this.hasChanges = true;
		}
	}

	class LabelClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			setRecipientsExpanded(true);
			if (v == toLabel) {
				toInput.requestFocus();
				showKeyboard(toInput);
			} else if (v == ccLabel2) {
				ccInput.requestFocus();
				showKeyboard(ccInput);
			} else if (v == bccLabel2) {
				bccInput.requestFocus();
				showKeyboard(bccInput);
			}
		}
	}

	class ItemViewHolder {
		ImageView iconView;
		ImageView actionView;
		TextView titleView;
		TextView subtitleView;
		RelativeLayout layout;
		View overlayView;
	}

	class TextPair {
		String first;
		String second;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the inflated views pick it up.
		setTheme(MiscRes.compose_theme);
		setContentView(LayoutIds.message_compose);
		Mail189App app = (Mail189App) getApplication();
		if (app != null)
			app.setAppSuspended(false);
		context = MessageCompose.this;
		handler = new Handler();

		Intent intent = getIntent();
		intent.getAction();

		String intentAction = intent.getStringExtra("action_extra_str");

		// Extras are read under these exact keys. contentChanged shows the contact bar instead of
		// the body, enables Send at once, and suppresses the recent-contact load. identityName
		// holds the "messageBody" extra, which is later loaded into the editor as HTML.
		contentChanged = intent.getBooleanExtra("social_email", false);
		hasAttachments = intent.getBooleanExtra("social_email_tips", false);
		messageReference = (MessageReference) intent.getParcelableExtra("message_reference");
		identityName = intent.getStringExtra("messageBody");
		isEncrypted = Preferences.getInstance(this).getDefaultPrefs().getBoolean("no_remind_compose_social_email", false);
		// The account of the referenced message takes priority over the "account" extra.
		String accountUuid = (messageReference != null) ? messageReference.accountUuid
				: intent.getStringExtra("account");
		account = Preferences.getInstance(this).getAccount(accountUuid);

		if (account == null) {
			account = Preferences.getInstance(this).getDefaultAccount();
		}

		// With no account from the reference, the extra, or the default, the user is sent to
		// account selection with the original intent attached. hasChanges is cleared before this
		// screen finishes.
		if (account == null) {
			Intent intent2 = new Intent(this, MailSetSelectActivity.class);
			intent2.putExtra("FromMessageCompose", true);
			intent2.putExtra("FromMessageComposeIntent", intent);
			startActivity(intent2);

			hasChanges = false;
			finish();
			return;
		}

		// A sender extra that fails validation is matched exactly against each account's email. A
		// null sender matches none. With no match, the user is sent to the default account's
		// folder with a toast, and compose closes.
		if (AppFlavor.isCyrovio()) {
			String sender = intent.getStringExtra("cyrovio_intent_extra_sender");
			if (!EmailHelper.isValidAddress(sender)) {
				boolean executed = false;
				Account[] accounts = Preferences.getInstance(this).getAccounts();
				for (Account account1 : accounts) {
					if (account1.getEmail().equals(sender)) {
						account = account1;
						executed = true;
						break;
					}
				}
				if (!executed) {
					Account defaultAccount = Preferences.getInstance(this).getDefaultAccount();
					MainFunctionActivity.startFolder(this, defaultAccount, defaultAccount.getDefaultFolder());

					CommonUtils.showLongToast(this, this.getResources().getString(StringRes.sender_illegal));
					finish();
					return;
				}
			}
		}

		if (account.getEmail().contains("@189.cn")) {
			is189Account = true;
		} else {
			is189Account = false;
		}

		contactHelper = ContactHelper.getInstance(this);
		recipientAdapter = new ContactsCursorAdapter(this, account.getEmail());

		addressValidator = new AddressValidator();

		contactBar = (LinearLayout) findViewById(IdRes.contact_bar);
		bodyLayout = (LinearLayout) findViewById(IdRes.body);
		if (contentChanged) {
			contactBar.setVisibility(View.VISIBLE);
			bodyLayout.setVisibility(View.GONE);
		} else {
			contactBar.setVisibility(View.GONE);
			bodyLayout.setVisibility(View.VISIBLE);
		}

		bodyDivider = findViewById(IdRes.divider);

		// # 收件人
		toBubbles = (Text2BubblesViewGroup) findViewById(IdRes.cc_bcc);
		toBubbles.setChangeListener(new BubbleChangeListener());
		toInput = toBubbles.getInputField();
		toLabel = (TextView) findViewById(IdRes.to);

		// # 抄送
		ccBubbles = (Text2BubblesViewGroup) findViewById(IdRes.signature);
		ccBubbles.setChangeListener(new BubbleChangeListener());
		ccInput = ccBubbles.getInputField();
		ccLabel2 = (TextView) findViewById(IdRes.signature_label);

		attachmentLabel = (TextView) findViewById(IdRes.notificatin_Tag);

		// # 密送
		bccBubbles = (Text2BubblesViewGroup) findViewById(IdRes.notification);
		bccBubbles.setChangeListener(new BubbleChangeListener());
		bccInput = bccBubbles.getInputField();
		bccLabel2 = (TextView) findViewById(IdRes.notification_label);

		// Each recipient field allows at most 1000 characters.
		toBubbles.setCharBudget(1000);
		ccBubbles.setCharBudget(1000);
		bccBubbles.setCharBudget(1000);
		toInput.setOnFocusChangeListener(this);
		ccInput.setOnFocusChangeListener(this);
		bccInput.setOnFocusChangeListener(this);
		
		
		// The collapsed labels start hidden. Their click handlers expand the recipient area before
		// focusing the matching field.
		toLabel.setVisibility(View.GONE);
		ccLabel2.setVisibility(View.GONE);
		bccLabel2.setVisibility(View.GONE);

		toLabel.setOnClickListener(new LabelClickListener());
		ccLabel2.setOnClickListener(new LabelClickListener());
		bccLabel2.setOnClickListener(new LabelClickListener());

		subjectInput = (EditText) findViewById(IdRes.subject);
		TextViewHelper.setInputLimit(this, subjectInput, 360);
		subjectInput.getInputExtras(true).putBoolean("allowEmoji", true);

		addAttachmentButton = (ImageButton) findViewById(IdRes.top1);
		addAttachmentButton.setOnClickListener(this);

		addCcButton = (ImageButton) findViewById(IdRes.top4);
		addCcButton.setOnClickListener(this);

		addBccButton = (ImageButton) findViewById(IdRes.top2);
		addBccButton.setOnClickListener(this);

		ccLabel = (TextView) findViewById(IdRes.signature_btn);
		ccLabel.setText(CommonUtils.normalizeAddress(account.getEmail(), true));
		// Swaps the collapsed Cc label for the editable bubbles and opens the keyboard on them.
		ccLabel.setOnClickListener(new OnClickListener() { // 点击回到邮箱编辑状态
					@Override
					public void onClick(View v) {
						ccLabel.setVisibility(View.GONE);
						ccBubbles.setVisibility(View.VISIBLE);

						setRecipientsExpanded(true);
						ccInput.requestFocus();
						showKeyboard(ccInput);
					}
				});

		bccContainer = (LinearLayout) findViewById(IdRes.text_name);
		bccListDivider = findViewById(IdRes.notificatin);
		addImageButton = (ImageView) findViewById(IdRes.tips_text);
		addImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MessageCompose.this, HandDrawerActivity.class);
				startActivityForResult(intent, 9);
			}
		});

		attachButton = findViewById(IdRes.tips_titup);
		attachIcon2 = (ImageView) findViewById(IdRes.tips_title);
		attachNameLabel2 = (TextView) findViewById(IdRes.tips);
		attachButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!CommonUtils.getPrefBoolean(context, "photo_permission_confirm")) {
					showPermissionDialog(1, 0);
				} else {
					CommonUtils.hideSoftInput(getApplicationContext(), subjectInput);

					// The 50 ms post lets the keyboard-hide request take effect before the picker
					// opens.
					attachButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							showAttachmentPicker();
						}
					}, 50L);
				}
			}
		});

		scrollView2 = (ScrollView) findViewById(IdRes.text_layout);
		actionBar = (NavigationActionBar) findViewById(IdRes.actionBar);
		actionBar.setTitle(context.getResources().getString(StringRes.write));
		if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)) {
			actionBar.setTitle(context.getResources().getString(StringRes.reply));
		} else if ("com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)) {
			actionBar.setTitle(context.getResources().getString(StringRes.reply_all));
		} else if ("com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction)) {
			actionBar.setTitle(context.getResources().getString(StringRes.forward));
		} else if ("com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)) {
			actionBar.setTitle(context.getResources().getString(StringRes.edit_draft));
		} else {
			actionBar.setTitle(context.getResources().getString(StringRes.write));
		}

		actionBar.setActionText(context.getResources().getString(StringRes.send));
		// Send starts disabled and is enabled by recipient input. In the social flow it is enabled
		// at once.
		actionBar.setActionEnabled(false);
		if (contentChanged) {
			actionBar.setActionEnabled(true);

			if (hasAttachments) {
				openSocialPrompt();
			}
		}
		actionBar.getActionButton().setVisibility(View.VISIBLE);
		actionBar.getActionButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus moves to the subject first, so the focus-change callbacks on the recipient
				// and body fields run. The 50 ms post lets them finish before onSendClicked.
				subjectInput.requestFocus();
				actionBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						onSendClicked();
					}
				}, 50L);
			}
		});
		actionBar.setEditMode(false);
		actionBar.setLeftIconResource(DrawableRes.title_bar_red_close_selector);
		actionBar.getNormalTitleView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		attachmentBar = (LinearLayout) findViewById(IdRes.text_camero);
		ccToggleLabel = (TextView) findViewById(IdRes.from_new);
		fromLabel = (TextView) findViewById(IdRes.from);
		replyToLabel = (TextView) findViewById(IdRes.from_bottom);
		attachLabel = (TextView) findViewById(IdRes.notification_image);
		addCcLabel = (TextView) findViewById(IdRes.from_new_image);
		addBccLabel = (TextView) findViewById(IdRes.tips_image2);
		attachmentArea2 = findViewById(IdRes.from_image);
		attachHintLabel = (TextView) findViewById(IdRes.tips_bottom);

		String signature = getSignatureText();
		ccToggleLabel.setText(signature);
		refreshSignatureLabel();

		tipsLayout = (LinearLayout) findViewById(IdRes.tips_lable);
		attachIconView = (ImageView) findViewById(IdRes.from_icon);
		attachNameLabel = (TextView) findViewById(IdRes.tips_lable_txt);
		attachNameLabel.setText(Html.fromHtml("此邮件使用<font color='#FF8502'>电子名章</font>，发件人诚信与您沟通"));
		loadAvatar();

		bccLayout2 = (LinearLayout) findViewById(IdRes.for_example);
		attachPanel = findViewById(IdRes.tips_scuess);

		// Only a fresh compose (not reply, reply-all, forward or draft) starts with Cc collapsed
		// to the account label and offers "add cc". The others show the Cc bubbles directly and
		// offer "add bcc".
		ccVisible = !"com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
				&& !"com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)
				&& !"com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction)
				&& !"com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction);

		if (ccVisible) {
			attachmentLabel.setText(getResources().getString(StringRes.add_cc));
			ccLabel.setVisibility(View.VISIBLE);
			ccBubbles.setVisibility(View.GONE);
		} else {
			attachmentLabel.setText(getResources().getString(StringRes.add_bcc));
			ccLabel.setVisibility(View.GONE);
			ccBubbles.setVisibility(View.VISIBLE);
		}

		accountLabel = (TextView) findViewById(IdRes.from_name);
		accountLabel.setText(CommonUtils.normalizeAddress(account.getEmail(), true));

		Account[] accounts = getSendableAccounts();
		accountLabel.setOnClickListener(new AccountSwitchListener(accounts));

		// #以上部分处理了"回复/转发/草稿"时的界面显隐情况

		plainBodyEdit = (EditText) findViewById(IdRes.plain_body);
		TextViewHelper.setInputLimit(this, plainBodyEdit, 10000);
		plainBodyEdit.getInputExtras(true).putBoolean("allowEmoji", true);

		bodyWebView = (MessageWebView) findViewById(IdRes.toolbarview);

		// 绑定格式工具栏
		bindFormatToolbar();

		// JS 回调注册
		setupEditorCallback();

		bodyWebView.setOnFocusChangeListener(this);
		registerKeyboardListener();

		attachmentPanel2 = findViewById(IdRes.addBubble);
		signatureContainer = findViewById(IdRes.webview_bg);

		attachmentGrid = (AttachmentGridView) findViewById(IdRes.tabLayout);
		attachmentGrid.setNumColumns(2);
		attachmentAdapter = new AttachmentAdapter();
		attachmentGrid.setAdapter(attachmentAdapter);
		attachmentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
				// The adapter's last cell is the add tile, not an attachment. Tapping it opens the
				// picker, or the permission dialog if the photo_permission_confirm preference is
				// not yet set.
				if (position == (attachmentAdapter.getCount() - 1)) {
					if (!CommonUtils.getPrefBoolean(context, "photo_permission_confirm")) {
						showPermissionDialog(1, 0);
						return;
					}
					showAttachmentPicker();
				} else {
					final Attachment attachment = (Attachment) attachmentAdapter.getItem(position);
					// Attachments still in progress or marked failed cannot be opened.
					if (attachment.selected) {
						CommonUtils.showShortToast(MessageCompose.this, context.getResources().getString(StringRes.move_ing));
						return;
					}
					if (attachment.failed) {
						CommonUtils.showShortToast(context, context.getResources().getString(StringRes.attach_check));
						return;
					}
					Uri uri = attachment.uri;
					String mimeType = MimeUtility.getMimeTypeByExtension(attachment.name);

					if (uri != null) {
						if (MimeUtility.mimeTypeMatches(mimeType, "image/*")) {
							ArrayList<Uri> uriList = new ArrayList<Uri>();
							uriList.add(uri);
							LocalImagePreviewActivity.start(MessageCompose.this, uriList);
						} else {
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							// Lets the external viewer read the content URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(uri, mimeType);
							try {
								startActivity(intent);
							} catch (Exception e) {
								Log.e("k9",
										"Could not display attachment of type " + attachment.mimeType,
										e);
								CommonUtils.showLongToast(context, context.getString(
										StringRes.message_view_no_viewer, attachment.mimeType));
							}
						}
					} else {
						String title = context.getResources().getString(StringRes.attach_error);
						CharSequence text = context.getResources()
								.getString(StringRes.delete_attach);
						String yes = context.getResources().getString(StringRes.attach_del_redowd);
						String cancel = context.getResources().getString(StringRes.cancel);
						DialogUtils.showCharSequenceConfirmDialog(context, title, text, yes, cancel,
								new DialogUtils.ConfirmCallback() {
									@Override
									public void yesClicked(TextView textView, Dialog dialog) {
										dialog.dismiss();

										// Marked before the download is requested, so later taps
										// on this tile show the attach_check toast instead of
										// starting another fetch.
										attachment.failed = true;

										Message attachmentMessage;
										// A null uri means the attachment has no local copy. It is
										// fetched from the source message named by
										// messageReference, which must be set on this path. A
										// cancelled or failed fetch returns quietly without
										// storing anything.
										try {
											attachmentMessage = MailMessageFetcher.create()
													.fetchMessage(account,
													messageReference.folderName,
													messageReference.messageUid);
										} catch (CancellationException e) {
											e.printStackTrace();
											return;
										} catch (Exception e) {
											e.printStackTrace();
											return;
										}
										Part attachmentPart = findAttachmentPart(attachmentMessage,
												attachment.attachmentId, account);
										MessageController.getInstance(getApplication())
												.storeAttachment(account, attachmentMessage,
														attachmentPart);
									}

									@Override
									public void cancelClicked(TextView textView) {

									}
								});
					}
				}
			}
		});

		attachmentArea = findViewById(IdRes.view11);
		attachIcon = (ImageView) findViewById(IdRes.tips_text_img);
		this.attachIconEight = (ImageView) findViewById(IdRes.tips_text_img2);
		this.attachmentPanel = findViewById(IdRes.title_bar);
		bodyEdit = (EditText) findViewById(IdRes.lyt_title);
		bodyEdit.getInputExtras(true).putBoolean("allowEmoji", true);

		quoteWebView = (MessageWebView) findViewById(IdRes.lyt_message_view);
		quoteWebView.init(this, null);
		quoteWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});

		TextWatcher sw = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				// Any non-empty edit marks changes. Clearing the field back to empty does not
				// unmark them.
				if (editable.toString().length()>0)
					MessageCompose.this.hasChanges = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This only warns. The toast repeats on every change while the trimmed text is
				// 25000 characters or more, and nothing is truncated.
				if (s.toString().trim().length() >= 25000) {
					CommonUtils.showLongToast(MessageCompose.this, context.getResources().getString(StringRes.out_paste_max));
				}
			}
		};
		toInput.addTextChangedListener(new RecipientTextWatcher(toInput));
		ccInput.addTextChangedListener(new RecipientTextWatcher(ccInput));
		bccInput.addTextChangedListener(new RecipientTextWatcher(bccInput));
		subjectInput.addTextChangedListener(sw);

		toBubbles.setEmptyListener(new Text2BubblesViewGroup.BubbleEmptyListener() {

			@Override
			public void onAllRemoved() {
				// Send is disabled only when both the To bubbles and the typed To text are empty.
				if (!toBubbles.hasRecipients() && toInput.getText().toString().trim().length() == 0) {
					actionBar.setActionEnabled(false);
				}
			}
		});

		bodyEdit.addTextChangedListener(sw);

		setPanelState(VisibilityState.NONE);

		attachIcon.setOnClickListener(this);
		attachIconEight.setOnClickListener(this);

		toInput.setAdapter(recipientAdapter);
		toInput.setTokenizer(new Rfc822Tokenizer());
		toInput.setValidator(addressValidator);

		ccInput.setAdapter(recipientAdapter);
		ccInput.setTokenizer(new Rfc822Tokenizer());
		ccInput.setValidator(addressValidator);

		bccInput.setAdapter(recipientAdapter);
		bccInput.setTokenizer(new Rfc822Tokenizer());
		bccInput.setValidator(addressValidator);

		subjectInput.setOnFocusChangeListener(this);

		ccLabel3 = (TextView) findViewById(IdRes.chioce_1);
		ccLabel3.setText(CommonUtils.normalizeAddress(account.getEmail(), true));
		ccLabel3.setOnClickListener(new AccountSwitchListener(accounts));

		if (savedInstanceState != null) {
			// Restored before handleIntent and the source-message load below. After recreation,
			// the source message is not reloaded and the always-Bcc addresses are not added a
			// second time.
			sourceMessageProcessed = savedInstanceState
					.getBoolean(
							"com.cyrovio.mailapp.activity.MessageCompose.stateKeySourceMessageProced",
							false);
		}

		initRecipientList();
		initRecyclerView();
		handleIntent(intent);

		// Recent contacts are fetched only for a plain new compose, which includes forward unless
		// contentChanged is set.
		if (!("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.MAILCONTACT_COMPOSE".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.SHARE_FILES".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.SHARE_LOCAL_FILES".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.SHARE_MESSAGE".equals(intentAction)
				|| contentChanged)) {
			// 进入写信页面, 自动拉取常联系人
			loadRecentContacts();
		}

		// handleIntent may already have set the identity. Otherwise the account's first identity
		// is used.
		if (identity == null) {
			identity = account.getIdentity(0);
		}
		messageFormat = account.getMessageFormat();

		// Runs only on first creation. It loads the source message for reply, reply-all, forward
		// and draft, and adds the account's always-Bcc addresses.
		if (!sourceMessageProcessed) {
			if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
					|| "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)
					|| "com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction)
					|| "com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)) {

				MessageController controller = MessageController
						.getInstance(getApplication());

				// The listener is registered before loadMessage, so the load results reach
				// eventReceiver. messageReference must be non-null for these four actions.
				controller.addListener(eventReceiver);
				String accountUuid1 = messageReference.accountUuid;
				Account account1 = Preferences.getInstance(this).getAccount(accountUuid1);

				String folderName = messageReference.folderName;
				String messageUid = messageReference.messageUid;

				// 获取当前邮件内容
				controller.loadMessage(account1, folderName, messageUid, (MessagingListener) null);
			}

			if (!"com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)) {
				String addrs = account.getAlwaysBcc();
				if (addrs != null && !"".equals(addrs)) {
					String[] bccAddresses = addrs.split(",");
					for (String bccAddress : bccAddresses) {
						addRecipient(bccInput, new Address(bccAddress, ""));
					}
				}
			}
		}

		if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)) {
			messageReference.flag = Flag.ANSWERED;
		}

		// Replies, and forwards in the social flow, start with focus in the rich body and load the
		// "messageBody" extra as HTML when it is non-empty.
		if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)
				|| ("com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction) && contentChanged)) {
			bodyWebView.requestFocus();
			if (!TextUtils.isEmpty(identityName)) {
				editorBridge.loadHtml(identityName);
			}
		}

		bottomBar = findViewById(IdRes.id_strip);
		signCheckBox = (CheckBox) findViewById(IdRes.finishWithoutSave);
		ccSummaryView = (TextView) findViewById(IdRes.subject_value);
		bccSummaryView = (TextView) findViewById(IdRes.from_value);
		encryptCheckBox = (CheckBox) findViewById(IdRes.nameplate_clear_button);

		// pgpData must exist before the crypto listeners and key lookups below use it.
		ensurePgpData();
		final CryptoProvider cryptoProvider = account.getCryptoProvider();
		if (cryptoProvider.isAvailable(this)) {
			bottomBar.setVisibility(View.VISIBLE);

			signCheckBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final CheckBox checkbox = (CheckBox) v;
					// The box is always unchecked right after a tap. isRequestingReceipt stays
					// true only while the key selection started by selectSecretKey is pending, and
					// is cleared when that call returns false.
					if (checkbox.isChecked()) {
						isRequestingReceipt = true;
						if (!cryptoProvider.selectSecretKey(MessageCompose.this, pgpData)) {
							isRequestingReceipt = false;
						}

						checkbox.setChecked(false);
					} else {
						// A key id of 0 means no signature key is selected.
						pgpData.setSignatureKeyId(0L);
						updateSignatureUi();
					}
				}
			});

			if (account.isCryptoEnabled()) {
				// Find first key that matches an identity
				long[] keyIds = cryptoProvider.getSecretKeyIdsFromEmail(this, identity.getEmail());
				if (keyIds != null && keyIds.length > 0) {
					pgpData.setSignatureKeyId(keyIds[0]);
					pgpData.setSignatureUserId(cryptoProvider.getUserId(this, keyIds[0]));
				} else {
					pgpData.setSignatureKeyId(0L);
					pgpData.setSignatureUserId(null);
				}
			}
			updateSignatureUi();
		} else {
			bottomBar.setVisibility(View.GONE);
		}

		// Every prefill above (handleIntent, always-Bcc, loaded HTML) can fire the text and bubble
		// listeners that set hasChanges, so it is reset here and then set only by the action.
		// Shared files count as a change only when at least one attachment arrived; contact
		// compose and forward always count; a reopened draft never does.
		hasChanges = false;
		if ("com.cyrovio.mailapp.intent.action.SHARE_FILES".equals(intentAction)) {
			if (attachmentAdapter.attachments != null && attachmentAdapter.attachments.size() > 0) {
				hasChanges = true;
			}
		} else if ("com.cyrovio.mailapp.intent.action.SHARE_LOCAL_FILES"
				.equals(intentAction)) {
			if (attachmentAdapter.attachments != null && attachmentAdapter.attachments.size() > 0) {
				hasChanges = true;
			}
		} else if ("com.cyrovio.mailapp.intent.action.MAILCONTACT_COMPOSE"
				.equals(intentAction)) {
			hasChanges = true;
		} else if ("com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction)) {
			hasChanges = true;
		} else if ("com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)) {
			hasChanges = false;
		}

		finishSetup();
	}

}
