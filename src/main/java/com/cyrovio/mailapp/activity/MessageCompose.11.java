package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mail189.activity.setup.M189AccountEdit;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.AddressListAdapter;
import com.cyrovio.mailapp.adapter.EventListAdapter;
import com.cyrovio.mailapp.jsapi.WebEditor;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.RetInfo;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.mailapi.data.SignatureAndPersonalInfo;
import com.cyrovio.mailapp.mailapi.data.SociaEmaillinfo;
import com.cyrovio.mailapp.mailapi.error.MailApiException;
import com.cyrovio.mailapp.x.upload.AttachmentUploadTransport;
import com.cyrovio.mailapp.view.ImageActionDialog;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.helper.HtmlConverter;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.regex.Pattern;

public class MessageCompose extends K9Activity implements View.OnClickListener,
		View.OnFocusChangeListener {
	private static int RESIZE_ACTUAL = 0;

	private static int RESIZE_SMALL = 1;

	/**
	 * Reluctant prefix, so group 1 is the first <html> opening tag, with or without attributes;
	 * matching ignores case and runs across line breaks.
	 */
	private static final Pattern htmlTagPattern = Pattern
			.compile("(?si:.*?(<html(?:>|\\s+[^>]*>)).*)");

	/**
	 * Greedy prefix, so group 1 is the last </body> in the text, not the first.
	 */
	private static final Pattern bodyEndPattern = Pattern
			.compile("(?si:.*(</body>).*?)");

	private Account account;

	private boolean ccVisible;

	private boolean contentChanged;

	private List<String> attachmentUris;

	private ShareDialog2 draftSender;

	private long draftId;

	private ImageActionDialog accountSwitcher;

	private MultiAutoCompleteTextView toInput, ccInput, bccInput;

	private View attachButton;

	private TextView addCcLabel, addBccLabel, attachLabel, fromLabel,
			ccSummaryView, bccSummaryView;
	private TextView ccLabel2;
	private LinearLayout attachmentLayout2;

	private EventListAdapter attachmentAdapter2;
	private LinearLayout bccLayout2;

	private ImageView attachIcon;

	private View bubbleHintView;

	private Text2BubblesViewGroup toBubbles;

	private TextView replyToLabel;

	private View bodyDivider;

	private View footerView;

	private LinearLayout bodyLayout;

	private EditText bodyEdit;

	private View bottomBar;
	private boolean receiverRegistered;
	private CheckBox encryptCheckBox;
	NavigationActionBar actionBar;

	int composeState;

	private int currentTaskId;

	private AddressListAdapter suggestionAdapter;

	private WebEditor htmlBridge;

	private Context context;

	int pendingCount;
	private Message message;
	private String identityName;
	boolean sendingFlag;
	private String quotedText;
	private boolean hasChanges = false;

	class TextPair {
		String first;
		String second;
	}

	private enum Visibility {
		NONE,
		SHOW,
		HIDE
	}

	class AccountSwitchListener implements android.view.View.OnClickListener {
		Account[] accounts;

		public AccountSwitchListener(Account[] allAccounts) {
			accounts = allAccounts;
		}

		// 在onClick时弹出dialog,上面显示一个spinner,用户选择账户,下面显示账户的昵称等信息,用户可以修改;
		@Override
		public void onClick(View v) {
			// While content has changed and the cc fields are hidden, tapping the sender does
			// nothing.
			if (contentChanged && !ccVisible)
				return;
			try {
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.isActive();
				// If nothing has focus, getCurrentFocus() returns null; the exception is swallowed
				// so the chooser still opens.
				im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
			} catch (Exception e) {
			}
			String[] accountDisplayNames = new String[accounts.length];
			String[] accountUserAddresses = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				Account account = accounts[i];
				accountDisplayNames[i] = account.K();
				accountUserAddresses[i] = CommonUtils.normalizeAddress(account.b(), true);
			}

			DialogUtils.showEditableChoiceDialog(MessageCompose.this,
					getResources().getString(StringRes.choose_sender_title),
					getResources().getString(StringRes.sender_nickname_hint), accountDisplayNames, 30,
					accountUserAddresses, pendingCount,
					getResources().getString(StringRes.dialog_confirm),
					getResources().getString(StringRes.dialog_cancel),
					new DialogUtils.InputChosenCallback() {

						@Override
						public void onConfirmedWithIndex(TextView editText,
								Dialog dismissDialog, int modifiedAccountName) {
							String newNick = editText.getText().toString();
							if (TextUtils.isEmpty(newNick)) {
								CommonUtils.showShortToast(
										MessageCompose.this,
										getResources()
												.getString(StringRes.nickname_empty));
								return;
							}
							// Rejects nicknames containing ( ) : ; , < >, which are special
							// characters in an address header display name.
							if (newNick.matches("^.*[():;,<>].*$")) {
								CommonUtils.showShortToast(
										MessageCompose.this,
										getResources()
												.getString(StringRes.nickname_invalid_chars));
								return;
							}

							dismissDialog.dismiss();
							// Keep the previous index; it is compared after pendingCount is
							// overwritten to tell whether the account actually changed.
							int oldId = pendingCount;
							pendingCount = modifiedAccountName;
							account = accounts[pendingCount];

							// The account is switched before the nickname comparison, so newNick
							// is compared against the newly chosen account.
							setupAccount();
							
							if (!account.K().equals(newNick)) { // nick changed
								// For 189 accounts the nickname is stored locally only after the
								// server accepts it; other accounts save it locally at once.
								if (AccountUtils.is189Account(account)) {
									new NicknameUpdateTask(getLoader(), account, newNick).
										executeOnExecutor(
												((Mail189App)K9.a).getDefaultExecutor()
											);
								} else {
									account.o(newNick);
									account.c(Preferences
											.getPreferences(MessageCompose.this));
								}
							}
							// Recent contacts are reloaded only on a real account change with no
							// edited content.
							if(oldId!=pendingCount && !contentChanged){							
							    suggestionAdapter.clear();
							    suggestionAdapter.notifyDataSetChanged();
							    bubbleHintView.setVisibility(View.GONE);
								loadRecentContacts();
							}
							loadAvatar();
							quotedPrefixBuilder();						
							if (accountSwitcher != null) {
								accountSwitcher.setAccount(account);
								accountSwitcher.refresh();
							}
						}

						@Override
						public void cancelClicked(TextView editText) {
						
						}

					}, null);
		}
	}

	/**
	 * Sends a new nickname to the server and saves it on the account only on success.
	 */
	private class NicknameUpdateTask extends AutoCancelTask<Void, Void, Boolean> {
		private Account account;
		private String nickname;
		private DialogUtils.LoadingDialog progressDialog = null;

		public NicknameUpdateTask(CancelRegistry taskManager,
				Account acnt, String nickname) {
			super(taskManager);
			account = acnt;
			this.nickname = nickname;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// No UI work once the activity is finishing.
			if (isFinishing()) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!result) {
				CommonUtils.showShortToast(
						context,
						"昵称修改失败"); // Failed to modify nickname
			}
		}

		@Override
		protected void onCancelled() {
			if (!isFinishing()
					&& (progressDialog != null && progressDialog.isShowing())) {
				progressDialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.showLoadingDialog(context, "");
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Exception exception = null;
			RetInfo info = null;
			String acntUserName = CommonUtils.getAccountUserName(account);
			MailApiClient apiClient = MailApiClient 
                    .create(account.b(), acntUserName);
			try {				
				info = apiClient.updateNickname(nickname);
			} catch (CancellationException CE) {
				exception = CE;
				CE.printStackTrace();
			} catch (MailApiException MAE) {
				exception = MAE;
				MAE.printStackTrace();
			} catch (Exception E) {
				exception = E;
				E.printStackTrace();
			}
			// Success needs all three: no exception, a non-null reply, and errorCode 0.
			boolean result = exception == null && info != null
					&& info.errorCode == 0;
			if (result) {
				account.o(nickname);
				account.c(Preferences.getPreferences(MessageCompose.this));
			}
			return result;
		}
	}

	/**
	 * Builds the message, uploads it as a draft or sends it, then reports the outcome on the UI
	 * thread.
	 */
	class SendMailTask extends
			AutoCancelTask<Void, Void, SociaEmaillinfo> {
		ArrayList<ServerSideAttachmentRef> attachmentRefs;
		private CancelRegistry taskManager;
		SociaEmaillinfo sendResult;
		Exception sendError;
		int sendMode;
		boolean isSaveDraft;
		DialogUtils.LoadingDialog progressDialog = null;

		public SendMailTask(
				ArrayList<ServerSideAttachmentRef> attachmentRefs,
				CancelRegistry taskManager, int sendMode,
				boolean isSaveDraft) {
			super(taskManager);
			this.attachmentRefs = attachmentRefs;
			this.taskManager = taskManager;
			// Registered here and removed in onPostExecute.
			taskManager.add(this);
			this.sendMode = sendMode;
			this.isSaveDraft = isSaveDraft;
		}

		@Override
		protected void onPostExecute(SociaEmaillinfo result) {
			taskManager.remove(this);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (sendError != null) {
				// Authentication failure opens account settings and skips the cleanup and toasts
				// below.
				if (sendError instanceof AuthenticationFailedException) {
					M189AccountEdit.start(context,
							account.c());
				} else {
					receiverRegistered = false;

					// The reference list is cleared while holding its own monitor.
					synchronized (attachmentRefs) {
						attachmentRefs.clear();
					}

					if (!this.isSaveDraft) {
						String exceptionMessage = sendError.getMessage();
						if (exceptionMessage != null) {
							// The detail text is shown only when the exception carries exactly
							// that message; any other or null message gets the generic failure
							// text.
							if (exceptionMessage
									.equals(context.getResources().getString(StringRes.send_error_detail))) {
								CommonUtils.showShortToast(context, context
										.getResources().getString(StringRes.send_error_detail));
							} else {
								CommonUtils.showShortToast(
										context,
										context.getResources().getString(
												StringRes.send_failed));
							}
						} else {
							CommonUtils.showShortToast(context,
									context.getResources().getString(StringRes.send_failed));
						}
						{// 发送失败应该退出
							// Leave the screen only when nothing was edited, so typed content is
							// not lost.
							if (!contentChanged) {
								finish();
							}
						}
					} else {
						CommonUtils.showShortToast(
								context,
								context.getResources().getString(StringRes.save_draft_failed));
						// Keeps the draft marked as unsaved after the failed save.
						hasChanges = true;
					}

				}
			} else {
				if (this.isSaveDraft) {
					MessagingController msgController = MessagingController.getInstance(getApplication());
					// Synchronizes the folder given by account.o(), the same folder the local
					// draft copy is appended to below.
					msgController.synchronizeMailbox(account, account.o(),
									(MessagingListener) null, (Folder) null);
					CommonUtils.showShortToast(context, context
							.getResources().getString(StringRes.save_draft_success));
					if (attachmentAdapter2 != null) {
						attachmentAdapter2.clear();
					}

					finish();
				} else {
					// A null result without an exception still counts as a failed send.
					if (result == null) {
						receiverRegistered = false;

						CommonUtils.showShortToast(context, context
								.getResources().getString(StringRes.send_failed));

						if (!contentChanged) {// 发送失败应该退出
							finish();
						}
						return;
					}

					String msgAbstract;

					if (result.mailAbstract != null) {
						msgAbstract = result.mailAbstract;
					} else {
						msgAbstract = "";
					}

					// Strips leading CRLF pairs only: "\r\n\r\nHi" becomes "Hi", while a leading
					// lone "\n" stays.
					while (msgAbstract.startsWith("\r\n")) {
						msgAbstract = msgAbstract.replaceFirst("\\r\\n", "");
					}
					ShareDialog2.share(MessageCompose.this, sendMode,
							result.subject, msgAbstract, result.shareUrl,
							new ShareDialog2.ResultCallback() {
								@Override
								public void onResult(boolean success) {
									// receiverRegistered follows whether sharing succeeded.
									receiverRegistered = success;
								}
							});
				}
			}
		}

		@Override
		protected void onPreExecute() {
			if (isSaveDraft) {
				this.progressDialog = DialogUtils.showBlockingLoadingDialog(
					context,
					context.getResources().getString(StringRes.saving_draft));
			} else {
				this.progressDialog = DialogUtils.showBlockingLoadingDialog(
					context,
					context.getResources().getString(StringRes.sending_message));
			}
		}

		@Override
		protected SociaEmaillinfo doInBackground(Void... args) {
			try {
				// Images are resized unless currentTaskId equals RESIZE_ACTUAL; a resize failure
				// is only logged and sending goes on.
				if (currentTaskId != RESIZE_ACTUAL)
					resizeImageAttachments();
			} catch (Exception e) {
				e.printStackTrace();
			}
			MimeMessage mimeMessage = null;
			try {
				mimeMessage = buildMimeMessage(isSaveDraft, attachmentRefs);
			} catch (MessagingException me) {
				MailComponents.getInstance().getReportProvider().getReporter()
						.report((account!=null)?account.b():"","SendMail", 
								"create new message exception：" + me.getMessage());
				Log.e("k9",
						"Failed to create new message for send or save.", me);
				// The failure is reported and logged before being rethrown unchecked.
				throw new RuntimeException(
						"Failed to create a new message for send or save.", me);
			}
			AttachmentUploadTransport transport = new AttachmentUploadTransport(
					account);
			try {
				if (isSaveDraft) {
					// Mode 1 uploads as a draft, mode 2 sends.
					sendResult = transport.uploadAndSend(mimeMessage,
							1, null);
				} else {
					sendResult = transport.uploadAndSend(mimeMessage,
							2, null);
				}
			} catch (MessagingException me) {
				MailComponents.getInstance().getReportProvider().getReporter()
						.report((account!=null)?account.b():"","SendMail", 
								"send message exception：" + me.getMessage());
				me.printStackTrace();
				sendError = me;
			}

			// The local copy is written only after a successful server save, and only when draftId
			// is not -1; local errors are ignored because the server copy already exists.
			if (isSaveDraft && sendError == null && draftId != -1L) {
				try {
					// Reuses the uid of the message being edited, and drops the
					// attachment-reference header before storing locally.
					mimeMessage.setUid(message.getUid());
					mimeMessage.removeHeader("X-MAILAPP-ATTACH-REFS");
					LocalStore.LocalFolder saveDraftFolder = account.E()
							.getFolder(account.o());
					saveDraftFolder.open(Folder.OpenMode.READ_WRITE);
					saveDraftFolder.appendMessages(new Message[] { mimeMessage });
				} catch (Exception e) {

				}
			}

			return sendResult;
		}
	}

    @Override
	protected boolean shouldRegisterEvents() {
        return true;
	}

	class RecipientTextWatcher implements TextWatcher {
		private View watchedView;

		public RecipientTextWatcher(View widget) {
			watchedView = widget;
		}

		@Override
		public void afterTextChanged(Editable content) {
			// check length of content, set action bar item enabled flag accordingly
			if (watchedView == toInput) {
				// To counts as filled when it holds text or at least one bubble; only then is the
				// send action enabled.
				if (content.toString().trim().length() > 0 || toBubbles.hasBubbles()) {
					actionBar.setActionEnabled(true);
					if (sendingFlag) {
					    setRecipientsCollapsed(false);
					}
				} else
					actionBar.setActionEnabled(false);
			} else {
				if (content.toString().trim().length() > 0) {
					if (sendingFlag) {
					    setRecipientsCollapsed(false);
					}
				}
			}
			// Fires when the trimmed text is exactly one character, so the hint disappears on the
			// first typed character.
			if (content.toString().trim().length() == 1) {
				bubbleHintView.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			hasChanges = true;
			// Shown on every change while the trimmed text is 25000 characters or more, so it
			// repeats with each keystroke.
			if (s.toString().trim().length() >= 25000) {
				CommonUtils.showLongToast(MessageCompose.this, context
						.getResources().getString(StringRes.content_too_long)); 
			}

			if (watchedView == toInput) {
				toInput.setError(null);
			} else if (watchedView == ccInput) {

			} else if (watchedView == bccInput) {

			}
		}

	}

	/**
	 * Prefers the text/html part in both formats. HTML format converts a plain part with
	 * HtmlConverter.b; TEXT format converts an HTML part with HtmlConverter.c. Attachments are
	 * extracted before any conversion. Returns "" when no text part exists or the format is
	 * neither.
	 */
	private String extractBodyText(Message message, Account.MessageFormat format,
			final boolean withAttachments) throws MessagingException {
		if (format == Account.MessageFormat.HTML) {
			Part textPart = MimeUtility.findFirstPartByMimeType(message, "text/html");

			if (textPart != null) {
				if (K9.h) {
					Log.d("k9", "getBodyTextFromMessage: HTML requested, HTML found."); 
				}
				String text = MimeUtility.getTextFromPart(textPart);
				if (withAttachments) {
					text = extractAttachments(text);
					text = extractHandDrawerImages(text);
				}
				return text;

			} else if ((textPart = MimeUtility.findFirstPartByMimeType(message, "text/plain"))
					!= null) {
				if (K9.h) {
					Log.d("k9", "getBodyTextFromMessage: HTML requested, text found.");
				}
				String text = MimeUtility.getTextFromPart(textPart);
				if (withAttachments) {
					text = extractAttachments(text);
					text = extractHandDrawerImages(text);
					return HtmlConverter.b(text, true);
				} else {
					return HtmlConverter.b(text, true);
				}
			}
		} else if (format == Account.MessageFormat.TEXT) {
			Part textPart = MimeUtility.findFirstPartByMimeType(message, "text/html");
			if (textPart != null) {
				if (K9.h) {
					Log.d("k9", "getBodyTextFromMessage: Text requested, HTML found.");
				}
				String text = MimeUtility.getTextFromPart(textPart);
				if (withAttachments) {
					text = extractAttachments(text);
					text = extractHandDrawerImages(text);
					return HtmlConverter.c(text);
				} else {
					return HtmlConverter.c(text);
				}
			} else if ((textPart = MimeUtility.findFirstPartByMimeType(message, "text/plain"))
					!= null) {
				if (K9.h) {
					Log.d("k9", "getBodyTextFromMessage: Text requested, text found.");
				}
				String text = MimeUtility.getTextFromPart(textPart);
				if (withAttachments) {
					text = extractAttachments(text);
					text = extractHandDrawerImages(text);
				}
				return text;
			}
		}

		return "";		
	}

	private String getDividerHtml() {
		StringBuilder divider = new StringBuilder();
		divider.append(
						"<div style=\"margin: 6px 0 8px;padding: 1px 0 0 0;border-top: dashed #dddddd 1px;\"></div>");

		return divider.toString();
	}

	private AttachmentLoader buildQuoteHeader(Message message,
			String originalText, final Account.QuoteStyle quotedTextMode)
			throws MessagingException {
		// PREFIX wraps the quote in a blockquote with both a header and a closing suffix; HEADER
		// adds only a header; any other style leaves the document unwrapped.
		AttachmentLoader loader = buildHtmlDocument(originalText);

		if (quotedTextMode == Account.QuoteStyle.PREFIX) {

			StringBuilder header = new StringBuilder(512);
			header.append("<div class=\"gmail_quote\">"); 
			String base = String.format(
					getString(StringRes.reply_quote_header).replaceAll(
							"\n$", ""), Address.toString(message.getFrom()));
			header.append(HtmlConverter.d(base));

			header.append(
							"<blockquote class=\"gmail_quote\" style=\"margin: 0pt 0pt 0pt 0.8ex; border-left: 1px solid rgb(204, 204, 204); padding-left: 1ex;\">\n")
									.toString(); 

			loader.b(header.toString());
			loader.a("</blockquote></div>");

		} else if (quotedTextMode == Account.QuoteStyle.HEADER) {
			StringBuilder header = new StringBuilder();
			header.append(
							"<div style='font-size:10.0pt;font-family:\"Tahoma\",\"sans-serif\";padding:3.0pt 0in 0in 0in'>\n"); 
			header.append(
							"<hr style='border:none;border-top:solid #B5C4DF 1.0pt'>\n"); 

			// HEADER fields are read from the field this.message, not from the message parameter;
			// each line is added only when its value is present and non-empty.
			if (this.message.getFrom() != null
					&& Address.toString(this.message.getFrom()).length() != 0) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_from));
				header.append("</b> ")
						.append(HtmlConverter.d(Address.toString(this.message
								.getFrom()))).append("<br>\n"); 
			}
			if (this.message.getSentDate() != null) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_sent));
				header.append("</b> ").append(this.message.getSentDate())
						.append("<br>\n");
			}
			if (this.message.getRecipients(Message.RecipientType.TO) != null
					&& this.message.getRecipients(Message.RecipientType.TO).length != 0) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_to));
				header.append("</b> ")
						.append(HtmlConverter.d(Address.toString(this.message
								.getRecipients(Message.RecipientType.TO)))).append(
								"<br>\n"); 
			}
			if (this.message.getRecipients(Message.RecipientType.CC) != null
					&& this.message.getRecipients(Message.RecipientType.CC).length != 0) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_cc));
				header.append("</b> ")
						.append(HtmlConverter.d(Address.toString(this.message
								.getRecipients(Message.RecipientType.CC)))).append(
								"<br>\n"); 
			}
			if (this.message.getSubject() != null) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_subject)); 
				header.append("</b> ")
						.append(HtmlConverter.d(this.message.getSubject()))
						.append("<br>\n"); 
			}
			header.append("</div>\n").append("<br>\n"); 

			loader.b(header.toString());

		}

		return loader;
	}

	private String buildSignatureHtml(SignatureAndPersonalInfo signature) {
		String sigHtml = buildSignature(signature);
		if (TextUtils.isEmpty(sigHtml))
			sigHtml = "";
		// Side effect: quotedText is set to the bare signature, or "" when there is none.
		this.quotedText = sigHtml;
        return "<html><body><meta charset=\"utf-8\">" + sigHtml + "\n</body></html>";
	}

	/**
	 * Type 1 and 2 have their own styles; every other value falls back to the third style.
	 */
	private String wrapParagraph(String paragraph, int paragraphType) {
		if (paragraphType == 1) {
			return "<p style=\"margin: 0;padding: 0;font-size: 14px;color: #929292;line-height: 20px;\">"
					+ paragraph + "</p>";
		} else if (paragraphType == 2) {
			return "<p style=\"margin: 5px 0 0 0;padding: 0;font-size: 16px;color: #525252;line-height: 25px;\">"
					+ paragraph + "</p>";
		} else {
			return "<p style=\"margin: 5px 0 0 0;padding: 0;font-size: 13px;color: #929292;line-height: 20px;\">"
					+ paragraph + "</p>";
		}
	}

	private void pickMailAddressWithPermission(final int value) {
		// Both contacts permissions are needed; if they are refused, a settings dialog is shown.
		requestPermissionsWithCallback(new String[] {
				Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CONTACTS }, 0,
				new PermissionResultHandler() {
					@Override
					public void onFail() {
						super.onFail();
						showSettingsDialog();
					}

					@Override
					public void onPass() {
						AppStatistic.trackEvent(MessageCompose.this, "MailAddr");
						// The request code is offset by 8, e.g. value 1 gives 9.
						startContactChooser(8 + value);
					}
				});
	}

}
