package com.cyrovio.mailapp.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.calendar.CalendarItem;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.SelectorRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.AddressListAdapter;
import com.cyrovio.mailapp.adapter.EventListAdapter;
import com.cyrovio.mailapp.jsapi.WebEditor;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.mailapi.data.SignatureAndPersonalInfo;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Account.QuoteStyle;
import com.fsck.k9.K9;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.helper.ContactChoice;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.Message.RecipientType;
import com.fsck.k9.mail.MessagingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class MessageCompose extends K9Activity implements View.OnClickListener,
                                                          View.OnFocusChangeListener
{
	
    private static final Pattern bodyEndPattern = Pattern.compile("(?si:.*(</body>).*?)");
    
    private AddressListAdapter suggestionAdapter;
    private TextView bccLabel;
    private TextView bccLabel2;
    private TextView fromLabel;
    private TextView replyToLabel;
    private TextView attachLabel;
    private TextView addCcLabel;
    private TextView addBccLabel;

    private LinearLayout ccLayout;
    private Text2BubblesViewGroup toBubbles;
    private MultiAutoCompleteTextView toInput;
    private Text2BubblesViewGroup ccBubbles;
    private MultiAutoCompleteTextView ccInput;
    private Text2BubblesViewGroup bccBubbles;
    private MultiAutoCompleteTextView bccInput;

    private ImageView alignNormalIcon;
    private ImageView addIcon;
    private ImageView alignRightIcon;
    private ImageView alignJustifyIcon;

    private TextView formatTab3;
    private TextView formatTab5;
    private EditText subjectInput;
    private MessageWebView bodyWebView;
    private View attachButton;
    private MultiAutoCompleteTextView focusedInput;
    private ImageView addImageButton;
    
    private View bubbleHintView;
    
    private View attachPanel;
    private TextView attachHintLabel;
    
    private String identityName;
    
    private View attachmentArea2;
    private FrameLayout attachmentContainer;
    private FrameLayout editorContainer;
    private FrameLayout menuContainer;
    private FrameLayout bottomContainer;
    private RecyclerView attachmentList2;
    private EventListAdapter attachmentAdapter2;
    private LinearLayout attachmentLayout2;
    
    private Context context;
    private Account account;
    private PgpData pgpData = null;
    private WebEditor editorBridge;

    private boolean gotAttachments = false;

    boolean discardPending;

    private String quotedText;
    
    ArrayList<ServerSideAttachmentRef> serverAttachments;
    
    private ComposeListener eventReceiver;    
    
    class BubbleChangeListener implements Text2BubblesViewGroup.ChangeListener {

		@Override
		public void onRecipientsChanged() {
			hasChanges = true;
		}
    	
    }

    public String initTimeFormat()
    {
        String inviteText="";

        if(attachmentList2.getVisibility()==View.GONE){
            if(attachmentAdapter2!=null){
                attachmentAdapter2.notifyEventsRemoved();
            }
            return inviteText;
        }
        try {
        if (attachmentAdapter2 != null && attachmentAdapter2.getItemCount() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            AssetManager assetManager1 = this.getAssets();
            List<String> inviteHtmlLines = IOUtils.readLines(assetManager1.open("calendar.html"));
            StringBuffer parserBuffer = new StringBuffer();
            for (final String line : inviteHtmlLines) {
                parserBuffer.append(line);
                parserBuffer.append("\n");
            }
            String inviteHtml = parserBuffer.toString();
            Iterator<CalendarItem> params = attachmentAdapter2.events.iterator();
            String allInvites = "";
            while (params.hasNext()) {
                CalendarItem params1 = params.next();
                String uid =params1.getExtra();
                String title = params1.getDescription();
                String note = params1.getEtag();
                Long startTime = params1.getStartTime();
                Long end = params1.getEndTime();
                String date = format.format(startTime) + " - " + format.format(end);
                String inviteTempHtml = inviteHtml.replace("$uid$", uid).replace("$title$", title).replace("$date$", date).replace("$note$", note);
                Log.d("inviteText_test", "inviteHtml : " + inviteTempHtml);
                allInvites = allInvites + inviteTempHtml;
            }
            inviteText = allInvites;

        }
    } catch (Exception e) {
    }

        return inviteText;
    }
    
    protected void removeAttachment(String id) {
    	synchronized(serverAttachments){
    		for(ServerSideAttachmentRef attachment:serverAttachments){
    			if(attachment.id.equals(id)){
    				if(serverAttachments.remove(attachment))
    					break;
    			}
    		}
    	}
	}

    private void showConfirmDialog(final Message message){
        DialogUtils.showCustomConfirmDialog(MessageCompose.this, context.getResources().getString(StringRes.draft_delete_title),
                (CharSequence) context.getResources().getString(StringRes.draft_delete_message), context.getResources().getString(StringRes.draft_delete_confirm), context.getResources().getString(StringRes.draft_delete_cancel),
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView textView, Dialog dialog) {
                        discardPending = true;
                        MessageController.getInstance(getApplication()).deleteDraft(account,message.getFolder().getName() , message.getUid(), eventReceiver);
                        runIfActive(new Runnable() {

                            @Override
                            public void run() {
                                showProgressDialog(context.getResources().getString(StringRes.draft_deleting));
                            }
                        });
                        dialog.dismiss();
                    }

                    @Override
                    public void cancelClicked(TextView textView) {

                    }
                });
    }

    public static void startEditDraft(Context context, Account account,
                                      MessageReference messageReference) {

        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra("message_reference", messageReference);
        intent.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.EDIT_DRAFT");
        if(messageReference.folderName.toString().equals(account.getDraftsFolderName()))
            intent.putExtra("IS_IN_DRAFT", true);
        context.startActivity(intent);
    }

    
    /**
     * 组装转发收信的内容
     */
    private String buildQuotedText(Message message, String bodyText, QuoteStyle quoteStyle)
            throws MessagingException {
        //quoteStyle前缀
        if (bodyText == null) {
            bodyText = "";
        }
        String text="";
        if (quoteStyle == QuoteStyle.PREFIX) {
            StringBuilder quotedText = new StringBuilder(bodyText.length() + 512);
            quotedText.append(String.format(getString(com.cyrovio.mailapp.StringRes.reply_quote_prefix),
                                            Address.toString(message.getFrom())));
            String quoteString = account.getQuotePrefix();
            int wrapLength = 72 - quoteString.length();
            String quoteReplacement = quoteString.replaceAll("(\\\\|\\$)", "\\\\$1");
            quotedText.append(com.fsck.k9.helper.Utility.wrap(bodyText, wrapLength).replaceAll("(?m)^", quoteReplacement));
            text=quotedText.toString().replaceAll("\\\r", "");
        } else if (quoteStyle == QuoteStyle.HEADER) {
        	//quoteStyle头
        	StringBuilder quotedText = new StringBuilder(bodyText.length() + 512);
			quotedText.append("\n");
			quotedText.append(getString(StringRes.quote_header_original));
			quotedText.append("\n");
			if (message.getFrom() != null && Address.toString(message.getFrom()).length() != 0) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_from));
				quotedText.append(" ");
				quotedText.append(Address.toString(message.getFrom()));
				quotedText.append("\n");
			}
			if (message.getSentDate() != null) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_sent));
				quotedText.append(" ");
				quotedText.append(message.getSentDate());
				quotedText.append("\n");
			}
			if (message.getRecipients(RecipientType.TO) != null
					&& message.getRecipients(RecipientType.TO).length != 0) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_to));
				quotedText.append(" ");
				quotedText.append(Address.toString(message.getRecipients(RecipientType.TO)));
				quotedText.append("\n");
			}
			if (message.getRecipients(RecipientType.CC) != null
					&& message.getRecipients(RecipientType.CC).length != 0) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_cc));
				quotedText.append(" ");
				quotedText.append(Address.toString(message.getRecipients(RecipientType.CC)));
				quotedText.append("\n");
			}
			if (message.getSubject() != null) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_subject));
				quotedText.append(" ");
				quotedText.append(message.getSubject());
				quotedText.append("\n");
			}
			quotedText.append("\n");
			quotedText.append(bodyText);
        	text=quotedText.toString();
        }else{
        	text=bodyText;
        }
        return text;
    }

    public static void startShareLocalFiles(Context context, Account account,
            ArrayList<Uri> files) {
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.SHARE_LOCAL_FILES");
        intent.putExtra("account", account.getUuid());
        intent.putExtra("share_files", files);
        context.startActivity(intent);
    }

    public static void startFileViewCompose(Context context, Account account,
            Uri uri) {
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.FILE_VIEW_COMPOSE");
        intent.setData(uri);
        intent.putExtra("account", account.getUuid());
        context.startActivity(intent);
    }

    public static void startShareMessage(Context context, Account account,
            String message) {
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra("messageBody", message);
        intent.putExtra("account", account.getUuid());
        intent.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.SHARE_MESSAGE");
        context.startActivity(intent);
    }

    private String replaceDots(String in){
    	return in.replace('.', '_');
    }

    public void setFormatSelected(boolean isNormal) {
        alignNormalIcon.setSelected(isNormal);
        addIcon.setSelected(!isNormal);
        alignRightIcon.setSelected(!isNormal);
        alignJustifyIcon.setSelected(!isNormal);
    }

    public void setTabSelected(String tab) {
        bccLabel.setBackgroundResource(tab.equals("2") ? SelectorRes.tab_selected_bg : ColorRes.tab_unselected_bg);
        formatTab3.setBackgroundResource(tab.equals("3") ? SelectorRes.tab_selected_bg : ColorRes.tab_unselected_bg);
        formatTab5.setBackgroundResource(tab.equals("5") ? SelectorRes.tab_selected_bg : ColorRes.tab_unselected_bg);
    }

    private void showPermissionDialog(final int type, final int requestCode) {
        String title = context.getResources().getString(StringRes.permission_dialog_title);
        String content = context.getResources().getString(StringRes.permission_photo_message);
        if (type == 2) {
            content = context.getResources().getString(StringRes.permission_camera_message);
        } else if(type == 3){
            content = context.getResources().getString(StringRes.permission_contacts_message);
        }
        String confirm = context.getResources().getString(StringRes.permission_dialog_confirm);
        DialogUtils.showCustomConfirmDialog(context, title, content, confirm, "", new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView textView, Dialog dialog) {
                dialog.dismiss();
                if (type == 1) {
                    CommonUtils.markPrefFlag(context, "photo_permission_confirm");
                    attachButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showAttachmentPicker();
                        }
                    }, 50);

                } else if (type == 2){
                    CommonUtils.markPrefFlag(context, "take_permission_confirm");
                    takePhoto();
                } else if (type == 3) {
                    CommonUtils.markPrefFlag(context, "contact_permission_confirm");
                    startContactChooser(requestCode);
                }
            }

            @Override
            public void cancelClicked(TextView textView) {

            }
        }, true);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleIntent(Intent intent) {
        Uri uri = null;
        String action = intent.getAction();
        String actionExtra = intent.getStringExtra("action_extra_str");
        Log.d("action_test", "action : " + action);
        if(Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)){
        	if (intent.getData() != null){
        		uri = intent.getData();
                Log.d("action_test", "uri : " + uri);
        		if ("mailto".equals(uri.getScheme())){
        			handleMailtoUri(uri);
        		}
        	}
        	if(intent != null){
        		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        		if(text != null){
        			editorBridge.loadHtml((String) text);
        		}
        		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        		if(subject != null){
        			subjectInput.setText(subject);
        		}
        		String [] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        		String [] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
        		String [] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
        		boolean needShowCcBcc = false;
        		if(to != null){
        			fillAddresses(toInput, Arrays.asList(to));
        		}
        		if(cc != null){
        			needShowCcBcc |= fillAddresses(ccInput, Arrays.asList(cc));
        		}
        		if (bcc != null){
        			needShowCcBcc |= fillAddresses(bccInput, Arrays.asList(bcc));
        		}
        		if(needShowCcBcc){
        			showRecipientFields();
        		}
        	}
        }else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                // Intent.EXTRA_TEXT may be a String or another CharSequence
                editorBridge.loadHtml(text.toString());
            }
            
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action)) {
                try {
                    uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if(uri != null){
                    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	                    	try{
	                    		int fileReadFlags = intent.getFlags()
	                    				& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	                    		context.getContentResolver().takePersistableUriPermission(uri, fileReadFlags);
	                    	}catch(Exception e){
	                    		//不考虑异常, 如果是file协议会抛异常
	                    	}
	                    }
                    	addAttachment(uri, type);
                    }
                } catch (Exception e) {
                }
            } else {
                ArrayList<Uri> list = intent
                        .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) {
                    for (Uri u : list) {
                        if (u != null) {
                            addAttachment(u, type);
                        }
                    }
                }
            }
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject != null) {
                subjectInput.setText(subject);
            }
            boolean needShowCcBcc = false;
            String[] addresses = intent
                    .getStringArrayExtra(Intent.EXTRA_EMAIL);
            String[] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
            String[] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
            if (addresses != null) {
                fillAddresses(toInput, Arrays.asList(addresses));
            }
            if (cc != null) {
                needShowCcBcc |= fillAddresses(ccInput, Arrays.asList(cc));
            }
            if (bcc != null) {
                needShowCcBcc |= fillAddresses(bccInput, Arrays.asList(bcc));
            }
            if (needShowCcBcc) {
                showRecipientFields();
            }
        } else if ("com.cyrovio.mailapp.intent.action.SHARE_FILES".equals(actionExtra)) {
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, String>> sharedFiles =
                    (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("share_files");
            if (sharedFiles != null) {
                addServerAttachments(sharedFiles);
                refreshAttachmentList(false);
            }
        } else if("com.cyrovio.mailapp.intent.action.SHARE_LOCAL_FILES".equals(actionExtra)) {
            try {
                @SuppressWarnings("unchecked")
                ArrayList<Uri> files = (ArrayList<Uri>) intent.getSerializableExtra("share_files");
                if (files != null) {
                    for (Uri uriFile : files) {
                        if (uriFile != null) {
                            handleIncomingUri(uriFile);
                        }
                    }
                }
            }catch (Exception e){
            }
        } else if ("com.cyrovio.mailapp.ecloud.compose".equals(action)) {
            try {
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> accessUrlFileNameMap= new HashMap<String, String>();
                String accessUrl = intent.getStringExtra("ecloud_file_url");
                String fileName = intent.getStringExtra("ecloud_file_name");
                String fileSize = intent.getStringExtra("ecloud_file_size");
                accessUrlFileNameMap.put(URLDecoder.decode(accessUrl, "utf-8"), URLDecoder.decode(fileName, "utf-8"));
                accessUrlFileNameMap.put("FILE_SIZE_ON_ECLOUD", fileSize);
                list.add(accessUrlFileNameMap);
                addServerAttachments(list);
                refreshAttachmentList(false);
            } catch (Exception e) {
            }
        } else if ("com.cyrovio.mailapp.intent.action.MAILCONTACT_COMPOSE".equals(actionExtra)) {
            @SuppressWarnings("unchecked")
            ArrayList<ContactChoice> emails = (ArrayList<ContactChoice>) intent.getSerializableExtra("emails");
            if(emails != null) {
                for (ContactChoice contact : emails) {
                    if (contact.emails.size() > 0) {
                        for (String email : contact.emails) {
                            String name = contact.name;
                            if (email.equals(name)) {
                                name = "";
                            }
                            addRecipient(toInput, new Address(email, name));
                        }
                    }
                }
            }
        } else if("com.cyrovio.mailapp.intent.action.SHARE_MESSAGE".equals(action)) {
        	String text = intent.getStringExtra("messageBody");
        	editorBridge.loadHtml(text);
        } else if ("com.cyrovio.mailapp.intent.action.FILE_VIEW_COMPOSE".equals(actionExtra)
                || "com.cyrovio.mailapp.intent.action.REPLY".equals(actionExtra)
                || "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(actionExtra)
                || "com.cyrovio.mailapp.intent.action.FORWARD".equals(actionExtra)) {
            Uri uriData = intent.getData();
            if(uriData != null) {
                handleIncomingUri(uriData);
            }
        }
    }

    private String buildSignature(SignatureAndPersonalInfo info){

    	if(info == null){
    		return "";
    	}

		String name = info.name;
		String job = info.job;
		String company = info.company;
		String cell = info.phone;
		String address = info.address;
		String other = info.other;

    	String signature = "";
		if(!TextUtils.isEmpty(name)){
			signature += "\n" + wrapParagraph(name, 1);
			fromLabel.setVisibility(View.VISIBLE);
			fromLabel.setText(name);
		} else {
			fromLabel.setVisibility(View.GONE);
			fromLabel.setText("");
		}
		if(!TextUtils.isEmpty(job)){
			signature += "\n" + wrapParagraph(job, 1);
			replyToLabel.setVisibility(View.VISIBLE);
			replyToLabel.setText(job);

		} else {
			replyToLabel.setVisibility(View.GONE);
			replyToLabel.setText("");
		}
		if(!TextUtils.isEmpty(company)){
			signature += "\n" + wrapParagraph(company, 2);
			attachLabel.setVisibility(View.VISIBLE);
			attachLabel.setText(company);
		} else {
			attachLabel.setVisibility(View.GONE);
			attachLabel.setText("");
		}
		if(!TextUtils.isEmpty(address)){
			String addressLabel = K9.app.getResources().getString(StringRes.signature_address_label);
			signature += "\n" + wrapParagraph(addressLabel+" "+address, 1);
			addCcLabel.setVisibility(View.VISIBLE);
			addCcLabel.setText(addressLabel + " " + address);
		}else {
			addCcLabel.setVisibility(View.GONE);
			addCcLabel.setText("");
		}
		if(!TextUtils.isEmpty(cell)){
			String phone = K9.app.getResources().getString(StringRes.signature_phone_label);
			signature += "\n" + wrapParagraph(phone+" "+cell, 1);
			addBccLabel.setVisibility(View.VISIBLE);
			addBccLabel.setText(phone + " " + cell);
		}else {
			addBccLabel.setVisibility(View.GONE);
			addBccLabel.setText("");
		}
		if (!TextUtils.isEmpty(other)) {
			signature += "\n" + getDividerHtml();
			signature += "\n" + wrapParagraph(other, 3);
			attachmentArea2.setVisibility(View.VISIBLE);
			attachHintLabel.setVisibility(View.VISIBLE);
			attachHintLabel.setText(other);
		} else {
			attachmentArea2.setVisibility(View.GONE);
			attachHintLabel.setVisibility(View.GONE);
			attachHintLabel.setText("");
		}

		return signature;
	}
    



    private String stripDrawerImage(String html){

    	if (html.equals("<!-- HANDDRAWERIMAGE -->")){
    		html.replaceFirst("<!-- HANDDRAWERIMAGE -->", "");
    		html.replaceFirst("<!-- HANDDRAWERIMAGEEND -->", "");
    	}

    	return html;
    }

    private void updateFocusHint(View view){
		if(view == subjectInput || view == bodyWebView){
    		bubbleHintView.setVisibility(View.GONE);
    	}else if (view == toInput) {
    		if(toBubbles.hasRecipients()){
    			bubbleHintView.setVisibility(View.GONE);
    		}else{
    			focusedInput = toInput;
    			updateRecipientHint();
    		}
    	}else if(view == ccInput){
    		if(ccBubbles.hasRecipients()){
    			bubbleHintView.setVisibility(View.GONE);
    		}else{
    			focusedInput = ccInput;
    			updateRecipientHint();
    		}
    	}else if(view == bccInput){
    		if(bccBubbles.hasRecipients()){
    			bubbleHintView.setVisibility(View.GONE);
    		}else{
    			focusedInput = bccInput;
    			updateRecipientHint();
    		}
    	}
    }

    private boolean fillAddresses(TextView view, List<String> addresses) {
        boolean filledAny = false;
        if (addresses != null) {
            StringBuffer sb = new StringBuffer();
            for (String address : addresses) {
                sb.append(address).append(", ");
                filledAny = true;
            }
            view.setText(sb);
        }
        return filledAny;
    }

    private void showKeyboard(View view){
    	try {
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(view, 0);
    	} catch(Exception e){}
    }

    private void appendAll(MultiAutoCompleteTextView toInput, Address[] ls){
    	if(ls == null){
    		return ;
    	}

        Log.e("MessageCompose", "-->addAddresses");
        for(Address address: ls){
            addRecipient(toInput, address);
        }
    }

    class AttachmentViewHolder {
        RelativeLayout container;
        TextView nameView;
        TextView sizeView;
        ImageView icon;
        ImageView thumbnail;
        View divider;
    }
}
