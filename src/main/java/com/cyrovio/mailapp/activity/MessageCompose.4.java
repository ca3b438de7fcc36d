package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.SecretLevelUtil;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.adapter.AddressListAdapter;
import com.cyrovio.mailapp.adapter.EventListAdapter;
import com.cyrovio.mailapp.jsapi.WebEditor;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.mail.Address;
import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;

public class MessageCompose extends K9Activity implements View.OnClickListener, View.OnFocusChangeListener{

    private FrameLayout attachmentPanelLeft;
    private boolean ccVisible;
    private FrameLayout attachmentLayout;
    private LinearLayout bccContainer;
    private FrameLayout alignFrame;
    private FrameLayout highlightFrame;
    private TextView bccLabel;
    private TextView formatTab3;
    private MultiAutoCompleteTextView toInput;
    private TextView formatTab5;
    private TextView toLabel;
    private ImageView contactIconTo;
    private ImageView colorIcon;
    private MultiAutoCompleteTextView ccInput;
    private ImageView boldButton;
    private TextView ccLabel2;
    private ImageView attachIconOne;
    private TextView attachmentLabel;
    private ImageView alignCenterButton;
    private Text2BubblesViewGroup toBubbles;
    private ImageView attachIconThree;
    private MultiAutoCompleteTextView bccInput;
    private ImageView alignNormalIcon;
    private TextView bccLabel2;
    private ImageView addIcon;
    private View attachmentHeader;
    private ImageView alignRightIcon;
    private EditText subjectInput;
    private ImageView alignJustifyIcon;
    private EditText bodyInput;
    private MessageWebView bodyWebView;
    private View ccButton;
    private ImageView autoCompleteIcon;
    private ComposeInfo composeInfo;
    private TextView ccSummaryView;
    private TextView ccLabel3;
    private Context context;
    private Account account;
    private View attachButton;
    private LinearLayout attachmentLayout2;
    private EventListAdapter attachmentAdapter2;
    private WebEditor editorBridge;
    private Uri cameraImageUri;
    private View bubbleHintView;
    private RecyclerView attachRecyclerView;
    private boolean bShow;
    private AddressListAdapter suggestionAdapter;
    private MultiAutoCompleteTextView focusedInput;
    private LinearLayout bottomBar2;
    private LinearLayout textStyleBar;
    private ShareDialog2 draftSender;
    private LinearLayout bccLayout;
    private LinearLayout bccLayout2;
    private FrameLayout bodyFrame;
    private View attachPanel;
    private FrameLayout attachmentContainer;
    private int draftFlags = 0;
    private PgpData pgpData = null;
    private boolean contentChanged = false;
    ArrayList<ServerSideAttachmentRef> serverAttachments;
    private ExecutorService executor2;

    /**
     * Copies the picture behind uri into the cache directory as a .jpg and hands the file path to
     * onPostExecute. If the uri cannot be opened, file stays null and the result is null.
     */
    private class HandDrawSaveTask extends AutoCancelTask<Void, Void, String>{
    	Uri uri;
		public HandDrawSaveTask(CancelRegistry cancelRegistry, Uri uri) {
			super(cancelRegistry);
			this.uri = uri;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			// A null path means the copy never got a file, so no attachment view is added.
			if (str!=null) {
				addAttachmentView(str);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			InputStream inputStream;
			File file = null;
			try {
				inputStream = context.getContentResolver().openInputStream(uri);
				// The name is handdraw_ followed by the current milliseconds and .jpg, so saves
				// made in different milliseconds get different files.
				String currentTimeMills = String.valueOf(System.currentTimeMillis());
				File dir = AppStorage.getCacheDirectory();
				file = new File(dir,"handdraw_" + currentTimeMills + ".jpg");
				IOUtils.copy(inputStream, new FileOutputStream(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return file!=null?file.getPath():null;
		}
    	
    }

    /**
     * Any change to the recipient bubbles counts as an edit to the message.
     */
    class BubbleChangeListener implements Text2BubblesViewGroup.ChangeListener {
		@Override
		public void onRecipientsChanged() {
			contentChanged = true;
		}
	}

	class RecipientLabelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
            // The recipient area is collapsed before the tapped field takes focus and gets the
            // keyboard.
            setRecipientsCollapsed(true);
			if (v == toLabel) {
                toInput.requestFocus();
				showKeyboard(toInput);
			}
			else if (v == ccLabel2) {
                ccInput.requestFocus();
				showKeyboard(ccInput);
			}
			else if (v == bccLabel2) {
                bccInput.requestFocus();
				showKeyboard(bccInput);
			}
		}
		
	}

    class AttachmentViewHolder {
        ImageView attachmentFileTypeImage;
        ImageView deleteAttachmentButton;
        TextView attachmentNameView;
        TextView attachmentSizeView;
        RelativeLayout rl_choose_item;
        View divide_line;
    }

    class AttachmentInfo {
        String value;
        String address;
    }

    private void bindFormatToolbar() {
        bottomBar2 = (LinearLayout) findViewById(IdRes.compose_bottom_bar);
        textStyleBar = (LinearLayout) findViewById(IdRes.compose_text_style_bar);
        bccLayout = (LinearLayout) findViewById(IdRes.compose_style_options);
        bodyFrame = (FrameLayout) findViewById(IdRes.format_font_size_layout);
        attachmentContainer = (FrameLayout) findViewById(IdRes.format_text_color_layout);
        attachmentPanelLeft = (FrameLayout) findViewById(IdRes.format_bold_layout);
        attachmentLayout = (FrameLayout) findViewById(IdRes.format_list_layout);
        alignFrame = (FrameLayout) findViewById(IdRes.format_align_layout);
        highlightFrame = (FrameLayout) findViewById(IdRes.format_highlight_layout);

        contactIconTo = (ImageView) findViewById(IdRes.format_font_size_icon);
        bccLabel = (TextView) findViewById(IdRes.font_size_small);
        formatTab3 = (TextView) findViewById(IdRes.font_size_medium);
        formatTab5 = (TextView) findViewById(IdRes.font_size_large);
        colorIcon = (ImageView) findViewById(IdRes.format_text_color_icon);
        boldButton = (ImageView) findViewById(IdRes.format_bold_icon);
        attachIconOne = (ImageView) findViewById(IdRes.format_list_icon);
        alignCenterButton = (ImageView) findViewById(IdRes.format_align_icon);
        attachIconThree = (ImageView) findViewById(IdRes.format_highlight_icon);
        alignNormalIcon = (ImageView) findViewById(IdRes.text_color_black);
        addIcon = (ImageView) findViewById(IdRes.text_color_blue);
        alignRightIcon = (ImageView) findViewById(IdRes.text_color_red);
        alignJustifyIcon = (ImageView) findViewById(IdRes.text_color_green);

        // Returning true stops every link load, so tapping a link in the body never navigates the
        // editor page away.
        bodyWebView.setup(this, null);
        bodyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        editorBridge = new WebEditor(bodyWebView);
        editorBridge.setFocus();

        // Both the icon and its surrounding frame are listed, so a tap on either runs the same
        // branch. Every id needs a view in the layout, because findViewById(id) is used without a
        // null check.
        int[] ids = {IdRes.format_font_size_icon, IdRes.format_text_color_icon, IdRes.format_bold_icon,
                IdRes.format_list_icon, IdRes.format_align_icon, IdRes.format_highlight_icon,
                IdRes.text_color_black, IdRes.text_color_blue, IdRes.text_color_red, IdRes.text_color_green,
                IdRes.font_size_small, IdRes.font_size_medium, IdRes.font_size_large,
                IdRes.format_font_size_layout, IdRes.format_text_color_layout, IdRes.format_bold_layout,
                IdRes.format_list_layout, IdRes.format_align_layout, IdRes.format_highlight_layout};
        for (int id : ids) {
            findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewID = v.getId();
                    if (viewID == IdRes.format_font_size_layout || viewID == IdRes.format_font_size_icon) {
                        AppStatistic.trackEvent(context, "WriteSize");
                        setFontSizeSelected(!contactIconTo.isSelected());
                    } else if (viewID == IdRes.format_text_color_layout || viewID == IdRes.format_text_color_icon) {
                        AppStatistic.trackEvent(context, "Writecolor");
                        setExpanded(!colorIcon.isSelected());
                    } else if (viewID == IdRes.format_bold_layout || viewID == IdRes.format_bold_icon) {
                        // The editor toggles bold itself. The button only mirrors it by flipping
                        // its own selected state, so the two can drift if bold changes some other
                        // way.
                        editorBridge.setBold();
                        if (boldButton.isSelected()) { // 判断加粗
                            boldButton.setSelected(false);
                        } else {
                            boldButton.setSelected(true);
                        }
                    } else if (viewID == IdRes.format_list_layout || viewID == IdRes.format_list_icon) {
                        AppStatistic.trackEvent(context, "WriteSymbol");
                        editorBridge.setUnorderedList();
                        if (attachIconOne.isSelected()) { // 判断无序列表
                            attachIconOne.setSelected(false);
                        } else {
                            attachIconOne.setSelected(true);
                        }
                    } else if (viewID == IdRes.format_align_layout || viewID == IdRes.format_align_icon) {
                        // Alignment toggles between center and left by the button's selected
                        // state. This branch does not change that state.
                        if (alignCenterButton.isSelected()) { // 判断居中
                            editorBridge.setJustifyLeft();
                        } else {
                            editorBridge.setJustifyCenter();
                        }
                    } else if (viewID == IdRes.format_highlight_layout || viewID == IdRes.format_highlight_icon) {
                        AppStatistic.trackEvent(context, "WritePoint");
                        if (attachIconThree.isSelected()) { // 判断高亮
                            // Turning highlight off paints a white background rather than removing
                            // the background.
                            editorBridge.setTextBackColor("rgb(255, 255, 255)");
                            attachIconThree.setSelected(false);
                        } else {
                            editorBridge.setTextBackColor("rgb(255, 224, 138)");
                            attachIconThree.setSelected(true);
                        }
                    } else if (viewID == IdRes.text_color_black) {
                        // Each colour choice marks its own indicator and closes the colour panel.
                        editorBridge.setTextColor("rgb(0, 0, 0)");
                        setFormatSelected(true);
                        setExpanded(false);
                    } else if (viewID == IdRes.text_color_blue) {
                        editorBridge.setTextColor("rgb(0, 0, 255)");
                        setHtmlSelected(true);
                        setExpanded(false);
                    } else if (viewID == IdRes.text_color_red) {
                        editorBridge.setTextColor("rgb(255, 0, 0)");
                        setRichTextSelected(true);
                        setExpanded(false);
                    } else if (viewID == IdRes.text_color_green) {
                        editorBridge.setTextColor("rgb(0, 255, 0)");
                        setTextSelected(true);
                        setExpanded(false);
                    } else if (viewID == IdRes.font_size_small) {
                        // The editor receives font size 2, 3 or 5. The same value, as a string,
                        // selects the matching tab, and then the size panel closes.
                        editorBridge.setFontSize(2);
                        setTabSelected("2");
                        setFontSizeSelected(false);
                    } else if (viewID == IdRes.font_size_medium) {
                        editorBridge.setFontSize(3);
                        setTabSelected("3");
                        setFontSizeSelected(false);
                    } else if (viewID == IdRes.font_size_large) {
                        editorBridge.setFontSize(5);
                        setTabSelected("5");
                        setFontSizeSelected(false);
                    }
                }
            });
        }
    }

    /**
     * Suggestions are shown as a horizontal list below the recipient fields.
     */
    private void initRecipientList() {
        bubbleHintView = findViewById(IdRes.recipient_suggestion_layout);
        attachRecyclerView = (RecyclerView) findViewById(IdRes.recipient_suggestion_list);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachRecyclerView.setLayoutManager(manager);
        suggestionAdapter = new AddressListAdapter(this, account);
        attachRecyclerView.setAdapter(suggestionAdapter);
        suggestionAdapter.setSuggestionListener(new AddressListAdapter.SuggestionListener() {
            @Override
            public void onSuggestionClick(String name, String email) {
                // The list is refreshed first so isEmpty reflects the click. The hint disappears
                // once no suggestion is left.
                suggestionAdapter.notifyDataSetChanged();
                if (suggestionAdapter.isEmpty()) {
                    // 气泡消失
                    bubbleHintView.setVisibility(View.GONE);
                }
                // An empty email adds nothing. Otherwise the address goes to whichever of the
                // three fields last had focus. If focusedInput is none of them, nothing is added.
                if (!TextUtils.isEmpty(email)) {
                    // 添加到当前获得焦点的地址栏
                    if (focusedInput == toInput) {
                        addRecipient(toInput, new Address(email, name));
                    } else if (focusedInput == ccInput){
                        addRecipient(ccInput, new Address(email, name));
                    } else if (focusedInput == bccInput) {
                        addRecipient(bccInput, new Address(email, name));
                    }
                }
            }

            @Override
            public void onMoreClick() {
                // Request code 12 opens the full contact chooser.
                startContactChooser(12);
            }
        });

    }

    /**
     * Created lazily and at most once. Later calls keep the existing object.
     */
    private void ensurePgpData() {
        if (pgpData != null) {
            return;
        }
        pgpData = new PgpData();
    }

    /**
     * draftFlags holds the content hash taken at the last reference point. Any difference from the
     * current hash counts as a change. While draftFlags is still 0, any nonzero hash reads as
     * changed.
     */
    private boolean hasChanges() {
        return draftFlags != computeContentHash();
    }

    /**
     * Only 189 accounts fetch the secret level, on executor2, before going on. Every other account
     * goes straight to handleExit.
     */
    private void checkAccountThenSend(){
        if (!AccountUtils.is189Account(account)) {
            handleExit();
        } else {
            SecretLevelUtil.getInstance().fetchSecretLevel(this,account, executor2);
        }
    }

    private void openECloudAttachments() {
        Mail189App.cloudManager.reportAction(account, "loadattachment");

		// With no account, only the usage report is made and nothing opens.
		if (account!=null) {
			String email = account.getEmail();
			// An account without an @189.cn address, or with no address, uses the active calendar
			// account instead. It then looks for the first local account whose address, after
			// ensure189Address, equals that account's email.
			if(TextUtils.isEmpty(email) || !email.endsWith("@189.cn")) {
				CalendarAccount calendarAccount = CalendarManager.getInstance().getActiveAccount();
				// Without an active calendar account there is nothing to browse, so the user gets
				// a toast and the method stops.
				if(calendarAccount == null) {
					CommonUtils.showShortToast(context, 
							context.getResources().getString(
									StringRes.ecloud_account_not_found));
					return;
				}
				// 找到与该账号对应的本地邮箱账户
				Account targetAccount = null;
				for(Account acc : Preferences.getPreferences(context).getAccounts()) {
					if(calendarAccount.getAccountEmail().equals(CommonUtils.ensure189Address(context, acc.getEmail()))) {
						targetAccount = acc; break;
					}
				}
				ECloudAttachMentActivity.start(MessageCompose.this, targetAccount);
			} else {
				ECloudAttachMentActivity.start(MessageCompose.this, account);
			}
		}
    }

    private void openFolderAttachments(){
        Mail189App.cloudManager.reportAction(account, "loadattachment");
        AppStatistic.trackEvent(this, "FolderAtta");
        Intent intent = new Intent(this, ChooseFileActivity.class);
        // Operation 2 is passed to the file chooser. The result comes back under request code 1,
        // like the other attachment sources.
        intent.putExtra("theOperation", 2);
        startActivityForResult(intent, 1);
    }

    private void pickLocalPicture() {
        // Picking local pictures needs storage permission. The chooser opens only once it is
        // granted.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0,
                new PermissionResultHandler() {
                    @Override
                    public void onPass() {
                        Mail189App.cloudManager.reportAction(account, "loadattachment");
                        AppStatistic.trackEvent(MessageCompose.this, "Picture");
                        Intent intent = new Intent(MessageCompose.this, LocalImageFolderActivity.class);
                        intent.putExtra("image_choose_by", 1);
                        startActivityForResult(intent, 1);
                    }
                });
    }

    private void takePhoto() {
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0,
                new PermissionResultHandler() {

                    @Override
                    public void onFail() {
                        super.onFail();
                        showSettingsDialog();
                    }

                    @Override
                    public void onPass() {
                        Mail189App.cloudManager.reportAction(account, "loadattachment");
                        AppStatistic.trackEvent(MessageCompose.this, "Photograph");
                        // getCurrentFocus() can be null when no view has focus. Any failure while
                        // hiding the keyboard is ignored so the camera still opens.
                        try {
                            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(), 2);
                        } catch (Exception ignored) {
                            // ignore
                        }
                        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // The name has second resolution, four-digit year through seconds, so two
                        // photos taken within the same second get the same file name.
                        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String filename = timeStampFormat.format(new Date()) + ".jpg";
                        // 存储到专门文件夹
                        File dir = AppStorage.getPhotoDirectory();
                        // The directory must exist before the camera is asked to write a file into
                        // it.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File file = new File(dir, filename);

                        try {
                            if(Build.VERSION.SDK_INT < 24){
                                //当sdk版本>=24时，需要构建FileProvider，配置共享文件的uri路径
                                if(Build.VERSION.SDK_INT >= 24) {
                                    cameraImageUri = FileProvider.getUriForFile(
                                            context,
                                            "com.cyrovio.mail189.fileprovider",
                                            file);
                                }else {
                                    cameraImageUri = Uri.fromFile(file);
                                }
                            } else {
                                // 通过媒体库生成输出uri
                                ContentValues contentValues = new ContentValues(1);
                                // On API 24 and above, the output uri comes from a MediaStore
                                // insert that points the new image row at the file's absolute
                                // path.
                                contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                                cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            }
                            // The camera writes the captured image to cameraImageUri.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                            startActivityForResult(cameraIntent, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void recordVideo() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 0, new PermissionResultHandler() {
            @Override
            public void onFail() {
                super.onFail();
                showSettingsDialog();
            }

            @Override
            public void onPass() {
                AppStatistic.trackEvent(MessageCompose.this, "VideoAtta");
                Intent localIntent = new Intent("android.media.action.VIDEO_CAPTURE");
                // Asks the recorder for video quality value 0.
                localIntent.putExtra("android.intent.extra.videoQuality", 0);
                startActivityForResult(localIntent, 1);
            }
        });
    }

    private void showRecipientFields() {
		// Acts only while the cc/bcc area is hidden. Calling it again when it is already visible
		// changes nothing.
		if (bccContainer.getVisibility() != View.VISIBLE) {
			bccContainer.setVisibility(View.VISIBLE);
			attachmentHeader.setVisibility(View.VISIBLE);
			// The second row is shown only when ccVisible is set.
			if (ccVisible) {
				bccLayout2.setVisibility(View.VISIBLE);
				attachPanel.setVisibility(View.VISIBLE);
			}
			// The toggle label switches to the hide text once the fields are visible.
			attachmentLabel.setText(getResources().getString(StringRes.hide_cc_bcc));
		}
	}

    private void openDownloadedAttachments() {
        AbsAttachmentManagementActivity.launchDownloaded(this, account, 1);
    }

    private void discardAndFinish() {
        // The adapter is told the events are gone before the shared list is emptied. The clear
        // happens under the list's own lock so other threads holding that lock never see it half
        // cleared.
        if (this.attachmentAdapter2 != null) {
            this.attachmentAdapter2.notifyEventsRemoved();
        }
        synchronized (serverAttachments) {
            this.serverAttachments.clear();
        }
        finish();
    }

    private void clearAddressAndRefresh() {
        // When the bcc field is hidden, its text is cleared so hidden addresses cannot stay in the
        // message. Either way the content is marked changed and the recipients are checked again.
        if (bccContainer.getVisibility() == View.GONE) {
            bccInput.setText("");
        }
        contentChanged = true;
        validateRecipients();
    }
}
