package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.GalleryImageUtils;
import com.cn21.android.utils.task.ContactSaver;
import com.cn21.android.utils.task.SecretLevelUtil;
import com.cn21.android.utils.task.SignetManager;
import com.cn21.android.utils.task.TimesContactManager;
import com.cn21.calendar.ui.activity.EventEditActivity;
import com.cyrovio.mail189.activity.setup.M189AccountEdit;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.AddressListAdapter;
import com.cyrovio.mailapp.adapter.ContactsCursorAdapter;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.view.ImageActionDialog;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Identity;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.crypto.CryptoProvider;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.mail.Address;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Compose screen. It handles the normal send path, the fast-mail path (when contentChanged is
 * set), draft saving, recipient bubbles for To/CC/BCC, attachments and optional PGP signing or
 * encryption.
 */
public class MessageCompose extends K9Activity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Copied into currentTaskId before every resize or send path starts, so each send begins from
     * task id 0.
     */
    private static int defaultTaskId = 0;
    private TextView accountLabel;
    private boolean is189Account;
    private boolean composeFlag;
    private LinearLayout bccContainer;
    private Text2BubblesViewGroup toBubbles;
    private MultiAutoCompleteTextView toInput;
    private String avatarData;
    private Text2BubblesViewGroup ccBubbles;
    private boolean isDirty;
    private MultiAutoCompleteTextView ccInput;
    private TextView ccLabel2;
    private TextView ccSummaryView;
    private Text2BubblesViewGroup bccBubbles;
    private MultiAutoCompleteTextView bccInput;
    private ContactsCursorAdapter recipientAdapter;
    private TextView bccLabel2;
    private View attachButton;
    private EditText subjectInput;
    private EditText contentEdit;
    int pendingRequest;
    private ScrollView scrollView2;
    private View attachPanel;
    public AttachmentAdapter attachmentAdapter;
    private EditText bodyEdit;
    private View attachmentPanel2;
    private View signatureContainer;
    private ComposeHelper composeHelper;
    private View bottomBar;
    private TextView ccToggleLabel;
    private CheckBox signCheckBox;
    private String identityName;
    private CheckBox encryptCheckBox;
    private TextView attachmentLabel;
    private TextView attachmentHeader;
    private TextView attachmentText;
    private ImageButton addCcButton;
    private ImageButton addBccButton;
    private Context context;
    private ImageButton addAttachmentButton;
    private Account account;
    private ImageView addImageButton;
    private View headerContainer;
    private LinearLayout attachmentLayout2;
    private Identity identity;
    private ImageView attachDelButton;
    private ImageView attachIconView;
    private String quotedText;
    private ImageActionDialog accountSwitcher;
    private View bubbleHintView;
    private boolean contentChanged;
    private Account.MessageFormat messageFormat;
    private AddressListAdapter suggestionAdapter;
    private boolean isEncrypted;
    private LinearLayout contactBar;
    private TextView ccLabel3;
    private ShareDialog2 shareDialog;
    private LinearLayout bodyLayout;
    private View attachIcon2;
    /**
     * While false and not editing a draft, setupAccount adds the account's always-BCC addresses.
     */
    private boolean sourceMessageProcessed = false;
    private PgpData pgpData = null;
    private boolean hasChanges = false;
    /**
     * Stays true only while a crypto provider request it accepted is pending. validateRecipients
     * does nothing while it is set.
     */
    private boolean isRequestingReceipt = false;
    boolean discardPending;
    private List<String> attachmentUris;
    ArrayList<ServerSideAttachmentRef> serverAttachments;
    private ExecutorService executor;
    private ExecutorService executor2;
    private long imageBytes;
    private int currentTaskId;

    /**
     * Any change to a bubble group marks the message as modified, which lets validateRecipients
     * run.
     */
    class BubbleChangeListener implements
            Text2BubblesViewGroup.ChangeListener {
        @Override
        public void onRecipientsChanged() {
            hasChanges = true;
        }
    }

    private enum DraftParamKey {
        LENGTH("l"),
        OFFSET("o"),
        MESSAGE_FORMAT("f"),
        SIGNATURE("s"),
        NAME("n"),
        EMAIL("e"),
        ORIGINAL_MESSAGE("m"),
        CURSOR_POSITION("p"),
        QUOTED_TEXT_MODE("q");

        private final String code;

        DraftParamKey(String code) {
            this.code = code;
        }

        /**
         * Returns a new array on each call, so callers may change it freely.
         */
        public static DraftParamKey[] defaultKeys() {
            return new DraftParamKey[] { LENGTH, OFFSET };
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Always collapses the recipient area first. Only the To, CC and BCC labels then move focus
     * and open the keyboard; any other view only collapses.
     */
    class RecipientLabelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setRecipientsCollapsed(true);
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

    class AttachmentViewHolder {
        ImageView icon;
        ImageView thumbnail;
        TextView nameView;
        TextView sizeView;
        RelativeLayout container;
        View divider;
    }

    private enum VisibilityState {
        NONE,
        SHOW,
        HIDE
    }

    /**
     * Checks run in a fixed order and the first one that fails returns: subject length, busy
     * state, required To, invalid addresses, network, then crypto or send. Address errors
     * therefore show even when offline.
     */
    private void validateAndSend() {
        // The limit counts Java chars (UTF-16 units), so 360 is allowed and 361 is rejected.
        if (subjectInput.getText().toString().length() > 360) {
            CommonUtils.showLongToast(context,
                    context.getResources().getString(StringRes.subject_too_long));
            return;
        }
        // getCurrentFocus() returns null when no view has focus. The swallowed exception keeps
        // that case from stopping the send.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        if (discardPending) {
            CommonUtils.showShortToast(context,
                    context.getResources().getString(StringRes.compose_busy_tip));
            return;
        }
        // A hidden BCC field has its typed text cleared so it is not taken as input.
        int visibility = bccContainer.getVisibility();
        if (visibility == View.GONE) {
            bccInput.setText("");
        }
        // With no To recipient the method stops here, before CC or BCC are checked.
        if (!toBubbles.hasRecipients()) {
            toInput.requestFocus();
            toInput.setError(getString(StringRes.recipient_required));
            return;
        }
        // All three groups are checked before returning. Because requestFocus runs in order, focus
        // ends on the last failing field: BCC over CC over To.
        boolean valid = true;
        ArrayList<String> invalidAddresses = new ArrayList<String>();
        if (toBubbles.hasInvalidRecipients()) {
            valid = false;
            toInput.requestFocus();
            for (String address : toBubbles.getValidAddresses()) {
                invalidAddresses.add(address);
            }
        }
        // CC and BCC are checked only while their input is visible.
        if (ccInput.getVisibility() == View.VISIBLE
                && ccBubbles.hasInvalidRecipients()) {
            valid = false;
            ccInput.requestFocus();
            for (String address : ccBubbles.getValidAddresses()) {
                invalidAddresses.add(address);
            }
        }
        if (bccInput.getVisibility() == View.VISIBLE
                && bccBubbles.hasInvalidRecipients()) {
            valid = false;
            bccInput.requestFocus();
            for (String address : bccBubbles.getValidAddresses()) {
                invalidAddresses.add(address);
            }
        }
        if (!valid) {
            confirmAddresses(invalidAddresses);
            return;
        }
        if (CommonUtils.getActiveConnectedNetwork(this) == null) {
            CommonUtils.showShortToast(context,
                    context.getResources().getString(StringRes.network_unavailable));
            return;
        }
        // The key request list holds every recipient and then the sender identity, joined by
        // commas. For example, two To and one CC address give "a,b,c,self". With no recipients it
        // is just the identity email.
        if (encryptCheckBox.isChecked()
                && !pgpData.hasEncryptionKeys()) {
            Address[][] recipientGroups = {
                    toBubbles.getAddresses(),
                    ccBubbles.getAddresses(),
                    bccBubbles.getAddresses()
            };
            String encryptionEmails = "";

            for (Address[] recipients : recipientGroups) {
                for (Address recipient : recipients) {
                    if (encryptionEmails.length() != 0) {
                        encryptionEmails += ",";
                    }
                    encryptionEmails += recipient.getAddress();
                }
            }
            if (encryptionEmails.length() != 0) {
                encryptionEmails += ",";
            }
            encryptionEmails += identity.getEmail();
            isRequestingReceipt = true;
            // If the provider refuses to start key selection, the pending flag is cleared at once
            // so later validation is not blocked.
            if (!account.getCryptoProvider().selectEncryptionKeys(
                    this, encryptionEmails, pgpData)) {
                isRequestingReceipt = false;
            }
        } else if ((pgpData.hasEncryptionKeys()
                || pgpData.hasSignatureKey())
                && pgpData.getEncryptedData() == null) {
            String text = buildTextBody(false).getText();
            isRequestingReceipt = true;
            if (!account.getCryptoProvider().encrypt(this, text, pgpData)) {
                isRequestingReceipt = false;
            }
        } else {
            currentTaskId = defaultTaskId;
            // Images still pending lead to the resize dialog. Otherwise, an empty subject opens a
            // confirm dialog that continues the send itself, and a non-empty subject sends
            // directly.
            if (hasImageAttachments()) {
                showResizeDialog(imageBytes, false);
            } else if (!showEmptySubjectDialog()) {
                checkAccountThenSend();
            }
        }
    }

    /**
     * Same subject, keyboard and network checks as validateAndSend, but no recipient or crypto
     * checks. It ends in showSendOptions rather than checkAccountThenSend.
     */
    private void sendFastMail() {
        if (subjectInput.getText().toString().length() > 360) {
            CommonUtils.showLongToast(context,
                    context.getResources().getString(StringRes.subject_too_long));
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        if (CommonUtils.getActiveConnectedNetwork(this) == null) {
            CommonUtils.showShortToast(context,
                    context.getResources().getString(StringRes.network_unavailable));
            return;
        }
        currentTaskId = defaultTaskId;
        if (hasImageAttachments()) {
            showResizeDialog(imageBytes, false);
        } else if (!showEmptySubjectDialog()) {
            showSendOptions();
        }
    }

    /**
     * Runs only for accounts AccountUtils.is189Account accepts. The result arrives later, so the
     * callback ignores it once the activity is finishing. A null or empty list leaves the hint
     * hidden.
     */
    private void loadRecentContacts() {
        if (account == null || !AccountUtils.is189Account(account)) {
            return;
        }
        TimesContactManager manager = new TimesContactManager(context, account);
        manager.fetchContacts(executor, new TimesContactManager.TimesContactCallback() {
            @Override
            public void onContactsLoaded(ArrayList<Address> contacts) {
                if (MessageCompose.this.isFinishing()) {
                    return;
                }
                if (contacts != null && contacts.size() > 0) {
                    bubbleHintView.setVisibility(View.VISIBLE);
                    suggestionAdapter.setItems((List) contacts);
                    suggestionAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setupAccount() {
        // Always uses the first identity of the account.
        identity = account.getIdentity(0);
        // The fast-mail layout shows the sender in a different label than the normal layout.
        if (contentChanged)
            ccLabel3.setText(CommonUtils.normalizeAddress(account
                    .getEmail(), true));
        else
            accountLabel.setText(CommonUtils.normalizeAddress(account
                    .getEmail(), true));
        // A case-sensitive substring test on the account email.
        if (account.getEmail().contains("@189.cn")) {
            is189Account = true;
        } else {
            is189Account = false;
        }
        // One adapter, keyed to the account email, is shared by all three recipient inputs. It is
        // rebuilt whenever the account is set up.
        recipientAdapter = new ContactsCursorAdapter(this, account.getEmail());
        toInput.setAdapter(recipientAdapter);
        ccInput.setAdapter(recipientAdapter);
        bccInput.setAdapter(recipientAdapter);
        recipientAdapter.notifyDataSetChanged();
        ccToggleLabel.setText(getSignatureText());

        refreshSignature();

        messageFormat = account.getMessageFormat();

        // A null intent compares against "", which never matches the draft-edit action, so it
        // counts as not editing a draft.
        if (!sourceMessageProcessed
                && !"com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(getIntent() != null ? getIntent()
                        .getStringExtra("action_extra_str") : "")) {
            String tmpBCCresult = account.getAlwaysBcc();
            if (tmpBCCresult != null && !"".equals(tmpBCCresult)) {
                // Each comma-separated piece is used exactly as written, with an empty display
                // name.
                String[] recipientsDatas = tmpBCCresult.split(",");
                for (String address : recipientsDatas) {
                    Address returnedAddr = new Address(address, "");
                    addRecipient(bccInput, returnedAddr);
                }
            }
        }

        final CryptoProvider cryptoProvider = account.getCryptoProvider();
        // The sign and encrypt controls appear only when the provider is available. Otherwise the
        // bar is hidden and no listener is attached.
        if (cryptoProvider.isAvailable(this)) {
            bottomBar.setVisibility(View.VISIBLE);
            signCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    if (checkBox.isChecked()) {
                        isRequestingReceipt = true;
                        if (!cryptoProvider.selectSecretKey(
                                MessageCompose.this, pgpData)) {
                            isRequestingReceipt = false;
                        }
                        // The click itself never leaves the box checked. Only the key selection
                        // result can change the signing state.
                        checkBox.setChecked(false);
                    } else {
                        pgpData.setSignatureKeyId(0);
                        updateSignatureUi();
                    }
                }
            });

            // Auto signature takes the first secret key found for the identity email. If none is
            // found, the key id is reset to 0 and the user id to null.
            if (account.isCryptoAutoSignature()) {
                long keyIds[] = cryptoProvider.getSecretKeyIdsFromEmail(this, identity.getEmail());

                if (keyIds != null && keyIds.length > 0) {
                    pgpData.setSignatureKeyId(keyIds[0]);
                    pgpData.setSignatureUserId(cryptoProvider.getUserId(this, keyIds[0]));
                } else {
                    pgpData.setSignatureKeyId(0);
                    pgpData.setSignatureUserId(null);
                }
            }
            updateSignatureUi();
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns when nothing changed, a crypto request is pending, or encryption keys are set.
     * Unlike validateAndSend, it shows one toast per bad field and passes true to the resize
     * dialog.
     */
    private void validateRecipients() {
        if (!hasChanges || isRequestingReceipt
                || pgpData.hasEncryptionKeys()) {
            return;
        }
        // Pending text is committed first so a half-typed address becomes a bubble and is
        // validated.
        if (toBubbles != null) {
            toBubbles.commitPendingText();
        }
        if (ccBubbles != null) {
            ccBubbles.commitPendingText();
        }
        if (bccBubbles != null) {
            bccBubbles.commitPendingText();
        }
        boolean allValid = true;
        if (toBubbles != null && toBubbles.hasInvalidRecipients()) {
            allValid = false;
            toInput.requestFocus();
            CommonUtils.showShortToast(this,
                    getResources().getString(StringRes.to_address_invalid));
        }
        if (ccInput.getVisibility() == View.VISIBLE && ccBubbles != null
                && ccBubbles.hasInvalidRecipients()) {
            allValid = false;
            ccInput.requestFocus();
            CommonUtils.showShortToast(this,
                    getResources().getString(StringRes.cc_address_invalid));
        }
        if (bccInput.getVisibility() == View.VISIBLE && bccBubbles != null
                && bccBubbles.hasInvalidRecipients()) {
            allValid = false;
            bccInput.requestFocus();
            CommonUtils.showShortToast(this,
                    getResources().getString(StringRes.bcc_address_invalid));
        }
        if (!allValid) {
            return;
        }
        currentTaskId = defaultTaskId;
        if (hasImageAttachments()) {
            showResizeDialog(imageBytes, true);
        } else {
            startSendTask();
        }
    }

    /**
     * POP accounts on that domain send directly through SendMailTask. Every other account queues a
     * draft save and finishes without waiting for the task.
     */
    private void startSendTask() {
        if (account != null && account.getEmail().contains("@189.cn")
                && CommonUtils.isPopAccount(account)) {
            new SendMailTask(serverAttachments, collectAttachmentRefs(),
                    -1, true).executeOnExecutor(executor2);
        } else {
            new SaveDraftTask().executeOnExecutor(executor2);
            finish();
        }
    }

    private void recordRecipients() {
        Address[][] addresses = new Address[][] {
                toBubbles.getAddresses(),
                ccBubbles.getAddresses(),
                bccBubbles.getAddresses()
        };
        ContactSaver.getInstance().saveContacts(account, addresses, true);
    }

    /**
     * The normal path clears encryption keys so they are chosen again for the current recipients.
     * It also simulates focus loss on each bubble group so typed text is committed before
     * validation.
     */
    private void onSendClicked() {
        if (contentChanged) {
            AppStatistic.trackEvent(context, "SendFastMail");
            sendFastMail();
        } else {
            AppStatistic.trackEvent(context, "SendMail");
            pgpData.setEncryptionKeys(null);
            setRecipientsCollapsed(true);
            toBubbles.onInputFocusChanged(null, false);
            ccBubbles.onInputFocusChanged(null, false);
            bccBubbles.onInputFocusChanged(null, false);
            validateAndSend();
        }
    }

    /**
     * Recipients are recorded and the send task is started before any dialog, so the message goes
     * out whatever the user picks. The share dialog appears only when the message is not
     * encrypted, the account matches the domain, reminders are on, and kyEnabled is set.
     */
    private void handleExit() {
        recordRecipients();
        new SendMessageTask(serverAttachments)
                .executeOnExecutor(executor2);
        if (!isEncrypted) {
            if (account != null && account.getEmail().contains("@189.cn")
                    && !isRemindDisabled() && Mail189App.kyEnabled) {
                shareDialog = ShareDialog2.show(this, account, new ShareDialog2.ShareListener() {
                    @Override
                    public void onShareSelected(int channel) {
                        trackSendChannel(channel);
                    }

                    @Override
                    public void onPromptChanged(boolean isChecked, DialogInterface dialog) {
                        if (isChecked == true) {
                            AppStatistic.trackEvent(getApplicationContext(),
                                    "NoRemindFastMail");
                            // Stores the opt-out flag with a synchronous commit before the
                            // activity finishes.
                            SharedPreferences.Editor editor = Preferences.getPreferences(MessageCompose.this)
                                    .getSharedPreferences().edit();
                            editor.putBoolean("no_remind_compose_social_email",
                                    true);
                            editor.commit();
                        }
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onShareDismissed(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }, false);
                // Returning here defers finish() to the dialog callbacks. Every dialog exit path
                // calls finish().
                return;
            }
        }
        finish();
    }

    /**
     * The local account shadows the field. The signet is used only when the current account's
     * email equals this screen's account email.
     */
    private void loadAvatar() {
        Account account = AccountUtils.getCurrentAccount(MessageCompose.this);
        if (Mail189App.signetOpened && Mail189App.signetEnabled && account != null && !TextUtils.isEmpty(account.getEmail())
                && this.account.getEmail().equals(account.getEmail())) {
            String signetId = SignetManager.getSignetId(account.getEmail());
            // If signetId is empty, avatarData keeps its earlier value.
            if (!TextUtils.isEmpty(signetId)) {
                avatarData = SignetManager.getSignetPic(signetId);
            }
            if (!TextUtils.isEmpty(avatarData)) {
                attachmentLayout2.setVisibility(View.VISIBLE);
                attachIconView.setImageBitmap(GalleryImageUtils.decodeBase64(avatarData));
                isDirty = true;
            } else {
                isDirty = false;
                Mail189App.signetOpened = false;
                attachmentLayout2.setVisibility(View.GONE);
            }
        } else {
            isDirty = false;
            attachmentLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Also recomputes imageBytes as the total size of all image attachments, resetting it to 0
     * first. It returns true only when some image is still downloading with no sourceUri. For
     * example, images of 100 and 300 bytes with one still downloading give imageBytes = 400 and
     * true.
     */
    private boolean hasImageAttachments() {
        int resizeCount = 0;
        imageBytes = 0;
        if (attachmentAdapter != null && attachmentAdapter.attachments != null
                && attachmentAdapter.attachments.size() > 0) {
            for (Attachment attachment : attachmentAdapter.attachments) {
                String mimeType = attachment.mimeType;
                if (mimeType == null || !mimeType.startsWith("image/")) {
                    continue;
                }
                imageBytes += attachment.size;
                if (attachment.downloading && attachment.sourceUri == null) {
                    ++resizeCount;
                }
            }
        }
        return resizeCount > 0 ? true : false;
    }

    /**
     * Returns true when the dialog was shown, and the caller must then stop. A whitespace-only
     * subject counts as non-empty. Confirming continues with the path that matches contentChanged;
     * cancelling does nothing.
     */
    private boolean showEmptySubjectDialog() {
        String subject = subjectInput.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            DialogUtils.showMessageConfirmDialog(this,
                    context.getResources().getString(StringRes.empty_subject_title),
                    context.getResources().getString(StringRes.empty_subject_message),
                    context.getResources().getString(StringRes.dialog_confirm),
                    context.getResources().getString(StringRes.dialog_cancel),
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void cancelClicked(TextView mSummary) {
                        }

                        @Override
                        public void yesClicked(TextView mSummary, Dialog dialog) {
                            dialog.dismiss();
                            if (contentChanged) {
                                showSendOptions();
                            } else {
                                checkAccountThenSend();
                            }
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * The shown state is recorded before the dialog opens. Cancelling still runs handleExit, which
     * sends the message. Confirming opens account editing through the application context.
     */
    private void showSecurityWarning() {
        SecretLevelUtil.recordDialogShown(account.getEmail());
        String negative = context.getResources().getString(StringRes.security_risk_cancel);
        String message = "您的账号存在安全风险，无法正常发信；需您修改密码，恢复发信功能；";
        DialogUtils.showCustomConfirmDialog(context, "", message,
                "修改", negative, new DialogUtils.ConfirmCallback() {
                    @Override
                    public void cancelClicked(TextView mSummary) {
                        handleExit();
                    }

                    @Override
                    public void yesClicked(TextView mSummary, Dialog dialog) {
                        dialog.dismiss();
                        M189AccountEdit.start(K9.app, account.getUuid());
                    }
                }, false);
    }

    /**
     * The picker dialog is built lazily and reused. Its reference is dropped on dismiss and after
     * a confirmed selection, so the next opening builds a fresh one.
     */
    private void showAttachmentPicker() {
        requestPermissionsWithCallback(new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
        }, 0, new PermissionResultHandler() {
            @Override
            public void onPass() {
                signatureContainer.setVisibility(View.VISIBLE);
                attachmentPanel2.setVisibility(View.VISIBLE);
                scrollView2.fullScroll(ScrollView.FOCUS_DOWN);
                if (accountSwitcher == null) {
                    accountSwitcher = new ImageActionDialog(MessageCompose.this,
                            account, contentChanged, MiscRes.attachment_dialog_style);
                    accountSwitcher.setCanceledOnTouchOutside(true);
                    accountSwitcher.setCallback(new ImageActionDialog.ImageActionCallback() {
                        @Override
                        public void onSave() {
                            saveAttachments();
                        }

                        @Override
                        public void onOpenFolder() {
                            openFolderAttachments();
                        }

                        @Override
                        public void onPickLocalPicture() {
                            pickLocalPicture();
                        }

                        @Override
                        public void onRecordVideo() {
                            recordVideo();
                        }

                        @Override
                        public void onTakePhoto() {
                            // The first photo goes through the permission confirm dialog until
                            // that preference is true.
                            if (!CommonUtils.getPrefBoolean(context,
                                    "take_permission_confirm")) {
                                showPermissionDialog(2, 0);
                            } else {
                                takePhoto();
                            }
                        }

                        @Override
                        public void onOpenECloud() {
                            openECloudAttachments();
                        }

                        @Override
                        public void onHide() {
                            signatureContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onDelete() {
                            // Opens the calendar event editor with the trimmed subject as its
                            // title.
                            String title = subjectInput.getText().toString().trim();
                            EventEditActivity.launch(MessageCompose.this.context, 1,
                                    System.currentTimeMillis(), false, title, true);
                        }

                        @Override
                        public void onConfirmSelection(List<String> files) {
                            // A null or empty selection leaves the dialog reference and hasChanges
                            // unchanged.
                            if (files == null || files.isEmpty()) {
                                return;
                            }
                            for (String filePath : files) {
                                Uri uri = Uri.fromFile(new File(filePath));
                                handleIncomingUri(uri);
                            }
                            accountSwitcher = null;
                            hasChanges = true;
                        }

                        @Override
                        public void onItemChecked(String filePath, boolean selected) {
                            Uri uri = Uri.fromFile(new File(filePath));
                            if (selected) {
                                handleIncomingUri(uri);
                                Mail189App.cloudManager.trackAction(
                                        account, "loadattachment");
                            } else {
                                removeAttachmentByUri(uri);
                            }
                            hasChanges = true;
                        }
                    });
                    accountSwitcher
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    // showContent runs before the reference is dropped. The dialog
                                    // may already be null after a confirmed selection.
                                    if (accountSwitcher != null) {
                                        accountSwitcher
                                                .showContent();
                                    }
                                    accountSwitcher = null;
                                    attachmentPanel2.setVisibility(View.GONE);
                                }
                            });
                }
                accountSwitcher.show();
            }
        });
    }

    /**
     * The uri goes unchanged into both the name attribute and the cid reference. For example,
     * "abc" gives a div named "abc" holding an img with src "cid:abc", capped at 420px wide, each
     * tag followed by a newline.
     */
    private String buildInlineImageHtml(String uri) {
        StringBuffer html = new StringBuffer();
        html.append("<div name=\"" + uri + "\">");
        html.append("\n");
        html.append("<img src=\"cid:" + uri
                + "\" style=\"max-width: 420px;height: auto;display: block;border: none;\"/>");
        html.append("\n");
        html.append("</div>");
        html.append("\n");
        return html.toString();
    }

    private void showSettingsDialog() {
        Dialog dialog = DialogUtils.showYesNoDialog(context, false, true,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void cancelClicked(TextView mSummary) {
                    }

                    @Override
                    public void yesClicked(TextView mSummary, Dialog dialog) {
                        CommonUtils.openAppSettings(context);
                    }
                });
        // Neither an outside touch nor back dismisses this dialog. The user must choose a button,
        // and cancel does nothing further.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }
}
