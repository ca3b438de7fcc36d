/*
 * Lets the user browse folders of a cloud drive account and, depending on the page state passed
 * in, download and open files, upload from the file picker, gallery or camera, create, rename or
 * delete items, pick files to attach, or pick a folder to save into. Control starts in
 * onActivityCreated, which calls openFolder; that either reuses the current Session or runs
 * LoginTask, and onLoginSuccess then starts a FileListTask whose result showFileList installs as
 * the new navigation path and item list. The items list, the navigation path, the integer state
 * and viewMode are fields shared by the row binder, the click handlers and the inner tasks. Each
 * network task runs on an executor from Mail189App and is registered with getController(). Listing
 * and login tasks also go through setCurrentTask, so starting a new one cancels the old one.
 * Transfer progress arrives through an observer that is registered only while the fragment is
 * resumed and that redraws the list on the UI thread.
 */
package com.cyrovio.mailapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.k9ext.app.K9ExtManager;
import app.flowcontrol.ProxyFlowControl;
import com.cn21.android.task.AutoCancelController;
import com.cn21.android.task.BaseAsyncTask;
import com.cn21.android.task.CancelableTask;
import com.cn21.android.task.ControlledTask;
import com.cn21.android.transfer.TransferInfo;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.UriUtils;
import c.b.a.e.TransferState;
import c.b.a.e.AbstractTransferManager;
import com.cn21.ecloud.service.SessionManager;
import com.cn21.ecloud.transfer.ECloudTransferManager;
import com.cn21.ecloud.utils.ECloudPathNavigation;
import com.cn21.sdk.ecloud.netapi.ECloudConfig;
import com.cn21.sdk.ecloud.netapi.ECloudServiceFactory;
import com.cn21.sdk.ecloud.netapi.PlatformService;
import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.bean.AccessTokenBean;
import com.cn21.sdk.ecloud.netapi.bean.File;
import com.cn21.sdk.ecloud.netapi.bean.FileList;
import com.cn21.sdk.ecloud.netapi.bean.Folder;
import com.cn21.sdk.ecloud.netapi.bean.ListFiles;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.AlertDialogHelper;
import com.cyrovio.mailapp.activity.CloudTransManageActivity;
import com.cyrovio.mailapp.activity.ECloudActivity;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.LocalImageFolderActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.service.ECloudTransferService;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.SizeFormatter;
import com.fsck.k9.mail.internet.MimeUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.http.client.ClientProtocolException;

/**
 * Several inner tasks read fragment fields such as items, navigation, selectedId and
 * selectedIsFolder at the moment they run rather than taking them as constructor arguments, so
 * those fields must already hold the intended values when a task is started.
 */
public class ECloudAttachmentManageFragment extends NavigationFunctionBaseFragment {

    /**
     * Account key that createContentView passes to Preferences to find mAccount; mAccount is later
     * used for log tags and for fetching the access token in LoginTask.
     */
    String uuid;

    private ListView listView;
    FileListAdapter listAdapter;
    private View bottomOkView;
    private Button okButton;
    AlertDialogHelper.LoadingDialog progressDialog;

    private View networkErrorView;
    ImageView loadResultImage;
    TextView loadResultTipView;
    Button reloadButton;
    Button feedbackButton;

    private View uploadDownloadBottom;
    View fileUploadView;
    private TextView fileUploadTextView;
    View newFolderView;
    private TextView newFolderTextView;
    View transManageView;
    private TextView transManageTextView;

    private View writeBottom;
    View writeSelectAll;
    TextView writeSelectTextView;

    private View batchBottom;
    View batchSelectAll;
    TextView batchSelectTextView;
    View batchDownload;
    View batchWrite;
    View batchMore;

    View uploadBottom;
    private View uploadAnimLayout;
    View uploadFiles;
    View uploadPhotos;
    View uploadCamera;

    View moreBottom;
    TextView renameTextView;
    TextView deleteTextView;

    Dialog dialog;

    String accountName;
    /**
     * Handed to login() as the token argument; LoginTask passes it to getECloudAccessToken on the
     * mail account.
     */
    String mPassword;
    /**
     * Set by updateSelectionStats and by the rename click, then read by CreateOrRenameTask to
     * choose renameFolder or renameFile and the id to rename.
     */
    long selectedId;
    String selectedName;
    boolean selectedIsFolder;
    TextView pathTextView;
    Uri photoUri;
    /**
     * Set to 99 before any picker or camera is launched and to 100 before transfer management is
     * opened; onActivityCreated reads it back from saved state only when a photo URI was saved
     * too.
     */
    int requestCode = -1;

    /**
     * Decides whether row checkboxes show and whether a row tap opens or downloads the item
     * (BROWSER) or toggles its selection (SELECTER).
     */
    ViewMode viewMode = ViewMode.BROWSER;
    /**
     * Starting folder: -11 unless the arguments carry FOLDERID. The code treats the id -11 as the
     * top of the path, where the path bar opens transfer management instead of going up.
     */
    protected long folderId = -11;
    protected String folderName = "";
    /**
     * Private and never reassigned here, so openFolder always clears the path and onLoginSuccess
     * starts a listing only when the path was empty.
     */
    private boolean resetNavigation = true;
    int state = 3;// 1表示批量选择，2表示浏览界面选择上传类型，3表示浏览界面，4表示动画过程，5表示选择附件，6表示选择保存路径
    /**
     * Filled only by updateSelectionStats; folders whose id is 0 or less are skipped and never
     * counted.
     */
    int selectedCount = 0;
    int selectedFolderCount = 0;
    boolean hasRootSelected = false;
    /**
     * Path stack of folder ids and names. showFileList replaces it with the navigation object the
     * finished FileListTask carried, so callers push or pop on a copy and the visible path changes
     * only after the listing succeeds.
     */
    ECloudPathNavigation navigation = new ECloudPathNavigation();
    /**
     * Built in createContentView with a trailing separator, so a file name can be appended
     * directly; an account named acc1 gives <root>/acc1/download/.
     */
    String downloadDir = null;
    /**
     * Filled by FileUrlTask with one map per selected file, then handed to compose or returned as
     * the activity result.
     */
    private ArrayList<HashMap<String, String>> shareFileMaps = null;

    ECloudTransferManager transferManager;
    /**
     * Rows backing the adapter. setItemsFromList replaces the whole list; openFolder and
     * onDestroyView clear it in place.
     */
    List<ListItem> items = new ArrayList<ListItem>();
    /**
     * The single login or listing task that setCurrentTask cancels when a newer one starts, so a
     * late result for an old folder cannot overwrite the newer list.
     */
    CancelableTask currentTask;
    private FileUrlTask fileUrlTask;
    private UploadTask uploadTask;
    /**
     * Only read after request 100 returns: when non-empty the page switches from its starting
     * state to plain browsing.
     */
    ArrayList<String> fileViewUris;

    /**
     * One listener serves every bottom bar and overlay; it picks the action by comparing the
     * clicked view's identity with the stored fields.
     */
    private View.OnClickListener bottomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == fileUploadView) {
                showUploadChooser();
            } else if (v == newFolderView) {
                showConnectDialog(newFolderTextView.getText().toString(), "");
            } else if (v == transManageView) {
                startActivity(CloudTransManageActivity.createIntent(mActivity, accountName));
            } else if (v == writeSelectAll || v == batchSelectAll) {
                // isAllSelected ignores folders, so the toggle deselects when every file is
                // selected and selects everything otherwise. The label then offers the opposite
                // action.
                boolean selectAll = !listAdapter.isAllSelected();
                setAllSelected(selectAll);
                TextView selectTextView = v == writeSelectAll ? writeSelectTextView : batchSelectTextView;
                selectTextView.setText(mActivity.getResources().getString(
                        selectAll ? R.string.all_cancal_action : R.string.all_select_action));
            } else if (v == batchDownload) {
                // 2097152 bytes is 2 MiB. Only selected files with no local copy count, so three
                // selected 1 MiB files already on disk add 0 and start downloading without the
                // data-usage prompt.
                if (getUnloadedSize() > 2097152L && AppUtils.isMobileNetwork(mActivity)) {
                    showDownloadTip(null, null, null, null, 1, true);
                } else {
                    new DownloadAllTask(getController())
                            .executeOnExecutor(((Mail189App) mActivity.getApplication()).getBackgroundExecutor());
                }
            } else if (v == batchWrite) {
                // false makes FileUrlTask end by opening a compose screen with the file links
                // instead of returning them as an activity result.
                loadFileUrls(false);
            } else if (v == batchMore) {
                // The counts must be refreshed before enabling rename, which is allowed only when
                // exactly one countable item is selected.
                updateSelectionStats();
                setRenameEnabled(selectedCount == 1);
                animateView(moreBottom, true);
            } else if (v == renameTextView) {
                animateView(moreBottom, false);
                // Rename can only be clicked when exactly one item is counted, so a folder count
                // of 1 means that item is a folder; this chooses renameFolder over renameFile in
                // CreateOrRenameTask.
                selectedIsFolder = selectedFolderCount == 1;
                // Non-empty text makes showConnectDialog treat the dialog as a rename rather than
                // a create.
                showConnectDialog(renameTextView.getText().toString(), selectedName);
            } else if (v == deleteTextView) {
                animateView(moreBottom, false);
                // The selected rows are copied into a new list so DeleteTask keeps a fixed set
                // even if items is replaced while it runs.
                List<ListItem> selectedItems = new ArrayList<ListItem>();
                for (ListItem item : items) {
                    if (item.selected) {
                        selectedItems.add(item);
                    }
                }
                new DeleteTask(selectedItems)
                        .executeOnExecutor(((Mail189App) mActivity.getApplication()).getBackgroundExecutor());
            } else if (v == uploadBottom || v == moreBottom) {
                animateView(v, false);
            }
        }
    };

    /**
     * The keys written here are read back in onCreate; pageState becomes state, and
     * onActivityCreated handles 3 as browse, 5 as choosing attachments and 6 as choosing a save
     * folder.
     */
    public static ECloudAttachmentManageFragment newInstance(String uuid, String nickname, String password, int pageState) {
        ECloudAttachmentManageFragment fragment = new ECloudAttachmentManageFragment();
        Bundle args = new Bundle();
        args.putString("NICKNAME", nickname);
        args.putString("PASSWORD", password);
        args.putInt("STATE", pageState);
        args.putString("UUID", uuid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * FILE_VIEW_URI is stored only for a non-empty list, so a null or empty list leaves
     * fileViewUris null and the request-100 handler makes no mode change.
     */
    public static ECloudAttachmentManageFragment newInstanceWithFiles(String uuid, String nickname, String password,
            int pageState, ArrayList<String> viewUris) {
        ECloudAttachmentManageFragment fragment = new ECloudAttachmentManageFragment();
        Bundle args = new Bundle();
        args.putString("NICKNAME", nickname);
        args.putString("PASSWORD", password);
        args.putInt("STATE", pageState);
        args.putString("UUID", uuid);
        if (viewUris != null && viewUris.size() > 0) {
            args.putStringArrayList("FILE_VIEW_URI", viewUris);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same arguments as newInstance plus a starting folder, so the first listing opens that folder
     * instead of the one with id -11.
     */
    public static ECloudAttachmentManageFragment newInstanceWithFolder(String uuid, String nickname, String password,
            int pageState, long folderId, String folderName) {
        ECloudAttachmentManageFragment fragment = new ECloudAttachmentManageFragment();
        Bundle args = new Bundle();
        args.putString("NICKNAME", nickname);
        args.putString("PASSWORD", password);
        args.putInt("STATE", pageState);
        args.putString("UUID", uuid);
        args.putLong("FOLDERID", folderId);
        args.putString("FOLDERNAME", folderName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 for a missing key, and 0 matches none of the states that
        // onActivityCreated sets up.
        Bundle arg = getArguments();
        if (arg != null) {
            state = arg.getInt("STATE");
        } else {
            state = 3;
        }
        // The defaults -11 and an empty name keep the starting folder when the fragment was built
        // by a factory that stores no folder.
        if (arg != null) {
            accountName = arg.getString("NICKNAME");
            mPassword = arg.getString("PASSWORD");
            uuid = arg.getString("UUID");
            folderId = arg.getLong("FOLDERID", -11);
            folderName = arg.getString("FOLDERNAME", "");
            fileViewUris = arg.getStringArrayList("FILE_VIEW_URI");
        } else if (savedInstanceState != null) {
            accountName = savedInstanceState.getString("NICKNAME");
            mPassword = savedInstanceState.getString("PASSWORD");
            uuid = savedInstanceState.getString("UUID");
            if (arg != null) {
                folderId = arg.getLong("FOLDERID", -11);
                folderName = arg.getString("FOLDERNAME", "");
                fileViewUris = arg.getStringArrayList("FILE_VIEW_URI");
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mAccount must be set before any task runs, because LoginTask casts it to MailAccount to
        // get the access token.
        mAccount = Preferences.getPreferences(mActivity).getAccount(uuid);
        downloadDir = AppStorage.getRootDir().getPath() + java.io.File.separator + accountName + java.io.File.separator
                + "download" + java.io.File.separator;
        View view = inflater.inflate(R.layout.ecloud_fragment_layout, container, false);
        listView = (ListView) view.findViewById(R.id.lv_files);

        // initViews looks up every bottom bar and sets up the nav bar. The path bar and error
        // views found below depend on the same inflated layout.
        initViews(view);

        pathTextView = (TextView) view.findViewById(R.id.tv_etransState);
        // At the folder with id -11 the path bar opens transfer management. Deeper in the tree it
        // goes up one level by popping a copy, so navigation changes only when the parent listing
        // arrives.
        pathTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigation.getCurrentFolderID() == -11) {
                    startActivity(CloudTransManageActivity.createIntent(mActivity, accountName));
                } else {
                    ECloudPathNavigation newNavigation = copyNavigation(navigation);
                    newNavigation.popFolder();
                    FileListTask task = new FileListTask(SessionManager.get().getCurSession(), newNavigation);
                    setCurrentTask(task);
                    getController().add(task.executeOnExecutor(((Mail189App) mActivity.getApplication()).getNetworkExecutor()));
                }

            }
        });

        networkErrorView = view.findViewById(R.id.network_error_view);
        loadResultImage = (ImageView) view.findViewById(R.id.message_load_result_tip_img);
        loadResultTipView = (TextView) view.findViewById(R.id.message_load_result_tip_tv);
        reloadButton = (Button) view.findViewById(R.id.message_load_result_reload_btn);
        feedbackButton = (Button) view.findViewById(R.id.message_load_result_feadback_btn);
        // Default error content. showLoadError and showConnectError rewrite the image, text and
        // reload handler for the actual failure.
        loadResultImage.setImageResource(R.drawable.ic_tip_server_error);
        loadResultTipView.setText(mActivity.getResources().getString(R.string.message_result_tip_server_error));
        feedbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The first reload handler retries the login. showLoadError later swaps in a handler that
        // reloads a folder instead.
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(mActivity.getResources().getString(R.string.elcoud_server_connecting));
                login(accountName, mPassword);
            }
        });

        // The adapter reads the items field on every call, so replacing items and calling
        // notifyDataSetChanged is enough to refresh the list.
        listAdapter = new FileListAdapter();
        listView.setAdapter(listAdapter);

        return view;
    }

    /*
     * 打开云盘客户端，未安装时打开网页版
     */
    final void openEcloudApp(String packageName, String account) {
        // getLaunchIntentForPackage returns null when the package is not installed, so addFlags
        // throws and the catch opens the web page instead.
        try {
            Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The account name travels as an extra so the launched app can use it.
            intent.putExtra("ecloud_open_account", account);
            startActivity(intent);
        } catch (Exception e) {
            Uri uri = Uri.parse("https://m.cloud.example/m.jsp?from=mailapp");
            Intent openEcloud = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(openEcloud);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The transfer manager is fetched here for the current account; onResume and onPause fetch
        // it again only if it is still null.
        ECloudTransferService transferService = ECloudTransferService
                .getInstance();
        transferService.setAccount(accountName);
        this.transferManager = transferService.getTransferManager();

        // The saved photo URI is used only when the field is still null, so a URI already set in
        // memory by the camera flow wins over the saved copy.
        if (savedInstanceState != null && photoUri == null && savedInstanceState.getString("ATTACHMENT_PHOTO_URI") != null) {
            photoUri = Uri.parse(savedInstanceState.getString("ATTACHMENT_PHOTO_URI"));
            requestCode = savedInstanceState.getInt("REQUEST_CODE", -1);
        }
        // Nothing loads when either credential is missing; the list stays empty.
        if (accountName != null && mPassword != null) {
            openFolder(folderId, folderName);
        }

        // State 6 keeps the default BROWSER mode so taps still open folders, while file taps are
        // ignored in onItemClick.
        if (state == 3) {
            uploadDownloadBottom.setVisibility(View.VISIBLE);
            setViewMode(ViewMode.BROWSER);
        } else if (state == 5) {
            writeBottom.setVisibility(View.GONE);
            uploadDownloadBottom.setVisibility(View.GONE);
            setViewMode(ViewMode.SELECTER);
        } else if (state == 6) {
            uploadDownloadBottom.setVisibility(View.GONE);
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Rows are recycled through a view holder, so every listener is replaced on each bind; each
     * closure captures the ListItem of this position.
     */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = null;
        View view;
        if (convertView == null) {
            holder = createViewHolder();
            view = LayoutInflater.from(mActivity).inflate(R.layout.ecloud_fragment_item, parent, false);
            holder.checkBox = (CheckBox) view.findViewById(R.id.cb_fileSelect);
            holder.fileTypeIcon = (ImageView) view.findViewById(R.id.iv_fileType);
            holder.fileNameView = (TextView) view.findViewById(R.id.tv_fileName);
            holder.fileSizeView = (TextView) view.findViewById(R.id.tv_fileSize);
            holder.createTimeView = (TextView) view.findViewById(R.id.tv_fileCreateTime);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
            view = convertView;
        }

        ListItem listItem = listAdapter.getListItem(position);
        if (null != listItem) {
            // Maps the manager's state onto the row: manager states 0, 1 and 2 give 1, 3 and 5
            // give -1, and 4 gives 2. For example a transfer in state 4 makes the row's
            // transferState 2, which makes onItemClick look the transfer up and remove it.
            TransferInfo transferInfo = transferManager.getTransferInfo(listItem.transferId);
            // Rows with transferId 0, or whose transfer the manager no longer knows, keep their
            // previous transferState (-1 for a new row).
            if (listItem.transferId != 0 && transferInfo != null) {
                switch (transferInfo.state) {
                    case 0:
                        listItem.transferState = 1;
                        break;
                    case 2:
                        listItem.transferState = 1;
                        break;
                    case 1:
                        listItem.transferState = 1;
                        break;
                    case 3:
                        listItem.transferState = -1;
                        break;
                    case 4:
                        listItem.transferState = 2;
                        break;
                    case 5:
                        listItem.transferState = -1;
                        break;
                }
            }

            if (holder.checkBox != null) {
                // The old listener is replaced before setChecked, so restoring the box on a
                // recycled view cannot write into the ListItem that the view showed before.
                holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        listItem.selected = isChecked;

                    }
                });
                holder.checkBox.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // Only the tapped box is checked, so the batch label flips to match that
                        // one box, not the selection of the whole list.
                        batchSelectTextView.setText(cb.isChecked() ? mActivity.getResources().getString(R.string.all_cancal_action) : mActivity.getResources().getString(R.string.all_select_action));
                    }
                });
                if (listItem.selected) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                // In BROWSER mode the listener is removed right after the box is synced, so no
                // selection changes are recorded while browsing.
                switch (viewMode) {
                    case BROWSER:
                        holder.checkBox.setVisibility(View.GONE);
                        holder.checkBox.setOnCheckedChangeListener(null);
                        break;
                    case SELECTER:
                        holder.checkBox.setVisibility(View.VISIBLE);
                        break;
                }
                // Folders never show a checkbox; they become selected only through a long press,
                // select-all, or a row tap in SELECTER mode.
                if (listItem.isFolder) {
                    holder.checkBox.setVisibility(View.GONE);
                }
            }

            if (holder.fileNameView != null && holder.fileSizeView != null && holder.fileTypeIcon != null) {
                if (listItem.isFolder) {
                    Folder folderItem = (Folder) listItem.data;
                    String folderName = folderItem.name;
                    if (!TextUtils.isEmpty(folderName)) {
                        holder.fileNameView.setText(folderName);
                    } else {
                        holder.fileNameView.setText("");
                    }
                    holder.fileSizeView.setVisibility(View.GONE);
                    holder.createTimeView.setVisibility(View.GONE);

                    holder.fileTypeIcon.setImageResource(R.drawable.attachment_folder_icon);
                    // The generic folder icon is set first, then replaced when the name equals one
                    // of the localized special folder names. The sync-disk icon also requires
                    // folder id 0.
                    if (folderItem.id == 0 && folderItem.name.equals(mActivity.getResources().getString(R.string.ecloud_syn_disk_label))) {
                        holder.fileTypeIcon.setImageResource(R.drawable.cloud_synchronize_folder);
                    } else if (folderItem.name.equals(mActivity.getResources().getString(R.string.cloud_photo_folder))) {
                        holder.fileTypeIcon.setImageResource(R.drawable.cloud_photo_folder);
                    } else if (folderItem.name.equals(mActivity.getResources().getString(R.string.cloud_music_folder))) {
                        holder.fileTypeIcon.setImageResource(R.drawable.cloud_music_folder);
                    } else if (folderItem.name.equals(mActivity.getResources().getString(R.string.cloud_video_folder))) {
                        holder.fileTypeIcon.setImageResource(R.drawable.cloud_video_folder);
                    } else if (folderItem.name.equals(mActivity.getResources().getString(R.string.cloud_file_folder))) {
                        holder.fileTypeIcon.setImageResource(R.drawable.cloud_file_folder);
                    } else if (folderItem.name.equals(mActivity.getResources().getString(R.string.cloud_app_folder))) {
                        holder.fileTypeIcon.setImageResource(R.drawable.cloud_app_folder);
                    } else if (folderItem.name.equals(mActivity.getResources().getString(R.string.cloud_changesave_folder))) {
                        holder.fileTypeIcon.setImageResource(R.drawable.cloud_changesave_folder);
                    }
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(listItem);
                        }
                    });

                    view.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Long press starts batch selection only from a browsing page; the
                            // attachment-picking (5) and save-folder (6) pages are excluded.
                            if (state != 5 && state != 6 && viewMode == ViewMode.BROWSER) {
                                setViewMode(ViewMode.SELECTER);
                                // indexOfChild gives the position among visible rows and
                                // getFirstVisiblePosition the adapter position of the first one.
                                // With row 10 on top, the third visible child (index 2) maps to
                                // item 12.
                                int indexOfListView = listView.indexOfChild(v);
                                int indexOfAdapter = listView.getFirstVisiblePosition();
                                int indexListItem = indexOfAdapter + indexOfListView;
                                listAdapter.getListItem(indexListItem).selected = true;
                                listAdapter.notifyDataSetChanged();
                                enterSelectMode();
                            }
                            return false;
                        }
                    });
                    if (state == 5) {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                } else {
                    File fileItem = (File) listItem.data;
                    AppUtils.setFileIcon(holder.fileTypeIcon, fileItem.name);
                    String fileName = fileItem.name;
                    if (!TextUtils.isEmpty(fileName)) {
                        holder.fileNameView.setText(fileName);
                    } else {
                        holder.fileNameView.setText("");
                    }
                    // formatSize returns an empty string for size 0 or less, so empty files show
                    // no size text.
                    String fileSizeStr = formatSize(fileItem.size);
                    holder.fileSizeView.setText(fileSizeStr);
                    holder.fileSizeView.setVisibility(View.VISIBLE);
                    holder.createTimeView.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(fileItem.createDate)) {
                        holder.createTimeView.setText(fileItem.createDate);
                    } else {
                        holder.createTimeView.setText("");
                    }
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(listItem);
                        }
                    });

                    view.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (state != 5 && state != 6 && viewMode == ViewMode.BROWSER) {
                                setViewMode(ViewMode.SELECTER);
                                int indexOfListView = listView.indexOfChild(v);
                                int indexOfAdapter = listView.getFirstVisiblePosition();
                                int indexListItem = indexOfAdapter + indexOfListView;
                                listAdapter.getListItem(indexListItem).selected = true;
                                listAdapter.notifyDataSetChanged();
                                enterSelectMode();
                            }
                            return false;
                        }
                    });
                }
                // On the save-folder page no row, file or folder, shows a checkbox.
                if (state == 6) {
                    holder.checkBox.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    /**
     * Protected factory methods so a subclass can supply its own row or holder type;
     * setItemsFromList and getItemView always go through them.
     */
    protected ListItem createItem() {
        return new ListItem();
    }

    protected ItemViewHolder createViewHolder() {
        return new ItemViewHolder();
    }

    /**
     * setupNavBar must run first because every mode branch below configures mNavActionBar.
     */
    @SuppressWarnings("deprecation")
    private void initViews(View view) {
        setupNavBar(view);
        // Normal mode hides the right button at start; enterSelectMode later shows it with the
        // cancel label.
        if (isNormalMode()) {
            mNavActionBar.getRightButton().setVisibility(View.GONE);
            mNavActionBar.getRightButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterSelectMode();
                }
            });
        }
        // On the save-folder page the OK button and the right nav button do the same thing: the
        // nav button just forwards a click to okButton.
        if (isSaveDirMode()) {
            bottomOkView = view.findViewById(R.id.bottom_ok_view);
            okButton = (Button) view.findViewById(R.id.ok_btn);
            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The save-to-cloud screen uploads into the folder shown.
                    if (getEcloudActivity() != null) {
                        getEcloudActivity().initTimeFormat();
                        return;
                    }
                    // The result carries the id and name of the folder at the top of the current
                    // path, for example the folder the user has just opened.
                    long currentFolderId = navigation.getCurrentFolderID().longValue();
                    Intent intent = new Intent();
                    intent.putExtra("FOLDERID", currentFolderId);
                    intent.putExtra("FOLDERNAME", navigation.getFolderName(currentFolderId));
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                }
            });
            mNavActionBar.getRightButton().setVisibility(View.VISIBLE);
            mNavActionBar.setRightButtonText(getResources().getString(R.string.okay_action));
            mNavActionBar.getRightButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    okButton.performClick();
                }
            });
        }
        // On the attachment page the confirm button fetches download links for the selected files
        // and finishes with them as the result (loadFileUrls(true)).
        if (isSelectMode()) {
            mNavActionBar.getRightButton().setVisibility(View.VISIBLE);
            mNavActionBar.setRightButtonText(getResources().getString(R.string.okay_action));
            mNavActionBar.getRightButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadFileUrls(true);
                }
            });
        }
        updateTitleBar(true);
        uploadDownloadBottom = view.findViewById(R.id.cloud_uploadordown_bottom);
        fileUploadView = view.findViewById(R.id.cloud_fileupload_view);
        fileUploadTextView = (TextView) view.findViewById(R.id.cloud_fileupload_tv);
        newFolderView = view.findViewById(R.id.cloud_newfolder_view);
        newFolderTextView = (TextView) view.findViewById(R.id.cloud_newfolder_tv);
        transManageView = view.findViewById(R.id.cloud_trans_manage_view);
        transManageTextView = (TextView) view.findViewById(R.id.cloud_trans_manage_tv);
        fileUploadView.setOnClickListener(bottomClickListener);
        newFolderView.setOnClickListener(bottomClickListener);
        transManageView.setOnClickListener(bottomClickListener);
        // writeBottom
        writeBottom = view.findViewById(R.id.cloud_write_bottom);
        writeSelectAll = view.findViewById(R.id.write_selectall);
        writeSelectTextView = (TextView) view.findViewById(R.id.cloud_write_select_tv);
        writeSelectAll.setOnClickListener(bottomClickListener);
        // batchBottom
        batchBottom = view.findViewById(R.id.cloud_batch_bottom);
        batchSelectAll = view.findViewById(R.id.batch_selectall);
        batchSelectTextView = (TextView) view.findViewById(R.id.cloud_batch_select_tv);
        batchSelectAll.setOnClickListener(bottomClickListener);
        batchDownload = view.findViewById(R.id.batch_download);
        batchDownload.setOnClickListener(bottomClickListener);
        batchWrite = view.findViewById(R.id.batch_write);
        batchWrite.setOnClickListener(bottomClickListener);
        batchMore = view.findViewById(R.id.batch_more);
        batchMore.setOnClickListener(bottomClickListener);

        // uploadBottom
        uploadBottom = view.findViewById(R.id.cloud_upload_bottom);
        uploadAnimLayout = view.findViewById(R.id.cloud_upload_animation_layout);
        uploadFiles = view.findViewById(R.id.upload_files);
        uploadPhotos = view.findViewById(R.id.upload_photos);
        uploadCamera = view.findViewById(R.id.upload_camera);
        uploadFiles.setOnClickListener(bottomClickListener);
        uploadPhotos.setOnClickListener(bottomClickListener);
        uploadCamera.setOnClickListener(bottomClickListener);
        uploadBottom.setOnClickListener(bottomClickListener);
        // moreBottom
        moreBottom = view.findViewById(R.id.cloud_more_bottom);
        renameTextView = (TextView) view.findViewById(R.id.more_rename_tv);
        deleteTextView = (TextView) view.findViewById(R.id.more_del_tv);
        renameTextView.setOnClickListener(bottomClickListener);
        deleteTextView.setOnClickListener(bottomClickListener);
        moreBottom.setOnClickListener(bottomClickListener);

    }

    /**
     * Returns null when the host activity is any other type, which makes the OK button return the
     * current folder as a result instead.
     */
    final ECloudActivity getEcloudActivity() {
        if (getActivity() instanceof ECloudActivity) {
            return (ECloudActivity) getActivity();
        }
        return null;
    }

    /**
     * True for every state except 5 and 6, so batch selection (1), the upload chooser (2) and the
     * animation state (4) all count as normal.
     */
    final boolean isNormalMode() {
        return !(isSelectMode() || isSaveDirMode());
    }

    final boolean isSelectMode() {
        return state == 5;
    }

    private boolean isSaveDirMode() {
        return state == 6;
    }

    /**
     * Acts only when the visibility really changes. On the attachment and save-folder pages the
     * right confirm button is hidden while the error view shows and shown again when it hides.
     */
    final void setErrorViewVisibility(int visibility) {
        if (networkErrorView.getVisibility() != visibility) {
            networkErrorView.setVisibility(visibility);
            if (isSelectMode() || isSaveDirMode()) {
                if (visibility == View.VISIBLE)
                    mNavActionBar.getRightButton().setVisibility(View.GONE);
                else
                    mNavActionBar.getRightButton().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the title differs between the three pages; every branch wires the back button to finish
     * the activity.
     */
    private void updateTitleBar(boolean menuShown) {
        if (state == 5) {
            mNavActionBar.setTitleText(mActivity.getResources().getString(R.string.ecloud_attachment_choose_label));
            mNavActionBar.showLeftButton(true);
            mNavActionBar.getLeftButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.finish();
                }
            });
        } else if (state == 6) {
            mNavActionBar.setTitleText(mActivity.getResources().getString(R.string.ecloud_file_save_dir));
            mNavActionBar.showLeftButton(true);
            mNavActionBar.getLeftButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.finish();
                }
            });
        } else {
            mNavActionBar.setTitleText(mActivity.getResources().getString(R.string.compose_att_choose_cloud));
            mNavActionBar.showLeftButton(true);
            mNavActionBar.getLeftButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.finish();
                }
            });
        }
    }

    /**
     * An empty text means create a folder in the current folder; otherwise it renames the item in
     * selectedId. The click only proceeds for a TextView whose trimmed text is non-empty, so a
     * blank name leaves the dialog open.
     */
    final void showConnectDialog(String title, String text) {
        final boolean isCreate = TextUtils.isEmpty(text);
        dialog = AlertDialogHelper
                .showEditDialog(mActivity, title, text, -1, null, null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard(v);
                        if (!(v instanceof TextView)) {
                            return;
                        }
                        String name = ((TextView) v).getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        new CreateOrRenameTask(isCreate, name)
                                .executeOnExecutor(((Mail189App) mActivity.getApplication()).getBackgroundExecutor());
                    }
                });
    }

    /**
     * Any failure is swallowed; the keyboard is hidden on a best-effort basis.
     */
    final void hideKeyboard(View view) {
        try {
            InputMethodManager ipm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            ipm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * A disabled TextView receives no clicks, so with the disabled colour the rename branch of
     * bottomClickListener cannot run.
     */
    final void setRenameEnabled(boolean enabled) {
        renameTextView.setEnabled(enabled);
        renameTextView.setTextColor(enabled ? mActivity.getResources().getColor(R.color.main_text_color) : mActivity.getResources().getColor(R.color.navigation_text_enable_color));
    }

    /**
     * Request 99 comes back from the file picker, image picker or camera; request 100 comes back
     * from transfer management after an upload has been queued.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 99:
                    // Reading the chosen files by path needs storage permission; without it only a
                    // toast is shown and nothing uploads.
                    if (!AppUtils.hasPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                        AppUtils.showToast(mActivity, mActivity.getResources().getString(R.string.permission_prompt));
                        break;
                    }
                    // After a camera capture the picture is at photoUri, so it is placed in the
                    // result (an empty intent is created if none came back) and takes the
                    // single-URI path below.
                    if (photoUri != null) {
                        if (data == null) {
                            data = new Intent();
                        }
                        data.setData(photoUri);
                    }
                    if (data != null) {
                        ArrayList<Uri> list = null;
                        // Sources are tried in order: FILE_DATA_LIST, then SELECTED_IMAGES_URI,
                        // then the single data URI; the first one present is used.
                        if (data.getSerializableExtra("FILE_DATA_LIST") != null) {
                            list = (ArrayList<Uri>) data
                                    .getSerializableExtra("FILE_DATA_LIST");
                        } else if (data.getSerializableExtra("SELECTED_IMAGES_URI") != null) {
                            list = (ArrayList<Uri>) data
                                    .getSerializableExtra("SELECTED_IMAGES_URI");
                        } else if (data.getData() != null) {
                            list = new ArrayList<Uri>();
                            list.add(data.getData());
                        }
                        if (list != null && !list.isEmpty()) {
                            // Sums the on-disk sizes. Two 1.5 MiB files total 3 MiB, above 2097152
                            // bytes, which brings up the prompt only on a mobile network with
                            // ProxyFlowControl.isProxyOpened2() true; in every other case the
                            // upload starts at once.
                            long totalSize = 0;
                            for (Uri uri : list) {
                                String pathString = UriUtils.getPath(mActivity, uri);
                                java.io.File tempFile = new java.io.File(pathString);
                                totalSize += tempFile.length();
                            }
                            if(totalSize > 2097152L && AppUtils.isMobileNetwork(mActivity) && ProxyFlowControl.isProxyOpened2()) {
                                showDownloadTip(null, null, null, list, 2, false);
                                break;
                            } else {
                                uploadFiles(list);
                            }
                        } else {
                            AppUtils.showTextToast(mActivity, mActivity.getResources()
                                    .getString(R.string.ecloud_file_upload_fail_without_url));
                        }
                    } else {
                        AppUtils.showTextToast(mActivity, mActivity.getResources()
                                .getString(R.string.ecloud_file_upload_fail_without_url));
                    }
                    break;
                // Reloads the current folder so new uploads show up. When files were passed in,
                // the page becomes a normal browse page; state is set to 3 right before the
                // branch, so only its first arm can run.
                case 100:
                    FileListTask task = new FileListTask(SessionManager.get().getCurSession(), navigation);
                    showProgress(mActivity.getResources().getString(R.string.elcoud_file_upload_success_tips));
                    setCurrentTask(task);
                    getController().add(task.executeOnExecutor(((Mail189App) mActivity.getApplication()).getNetworkExecutor()));
                    if (fileViewUris != null && fileViewUris.size() > 0) {
                        state = 3;
                        mNavActionBar.getRightButton().setVisibility(View.GONE);
                        mNavActionBar.getRightButton().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                enterSelectMode();
                            }
                        });
                        updateTitleBar(true);

                        if (state == 3) {
                            uploadDownloadBottom.setVisibility(View.VISIBLE);
                            setViewMode(ViewMode.BROWSER);
                        } else if (state == 5) {
                            writeBottom.setVisibility(View.GONE);
                            uploadDownloadBottom.setVisibility(View.GONE);
                            setViewMode(ViewMode.SELECTER);
                        } else if (state == 6) {
                            uploadDownloadBottom.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
        // Runs for every result, OK or not, so a later result cannot reuse an old capture.
        if (photoUri != null) {
            photoUri = null;
        }
    }

    /**
     * Clears every selection and swaps the batch bar back to the upload/download bar. The caller
     * must also switch viewMode back to BROWSER, as handleBack does.
     */
    void exitSelectMode() {
        mNavActionBar.getRightButton().setVisibility(View.GONE);
        mNavActionBar.setRightButtonText(mActivity.getResources().getString(R.string.edit_action));
        setAllSelected(false);

        if (batchBottom.getVisibility() != View.GONE) {
            batchBottom.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.attachment_footer_disappear));
            batchBottom.setVisibility(View.GONE);
            uploadDownloadBottom.setVisibility(View.VISIBLE);
            uploadDownloadBottom.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.attachment_footer_appear));
        }

        state = 3;
    }

    /**
     * 进入选择模式
     */
    void enterSelectMode() {
        // Hides whichever bar belongs to the current state (3 or 2) before the batch bar slides
        // in. The view mode is not changed here: the long-press handlers switch to SELECTER before
        // calling this.
        mNavActionBar.getRightButton().setVisibility(View.VISIBLE);
        mNavActionBar.setRightButtonText(mActivity.getResources().getString(R.string.cancel_action));
        if (batchBottom.getVisibility() != View.VISIBLE) {
            if (state == 3) {
                uploadDownloadBottom.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.attachment_footer_disappear));
                uploadDownloadBottom.setVisibility(View.GONE);
            } else if (state == 2) {
                uploadBottom.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.attachment_footer_disappear));
                uploadBottom.setVisibility(View.GONE);
            }
            batchBottom.setVisibility(View.VISIBLE);
            batchBottom
                    .startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.attachment_footer_appear));
        }
        state = 1;
    }

    /**
     * 显示上传类型选择界面
     */
    final void showUploadChooser() {
        // The three labels, the three icons and the three click positions line up by index: 0 is
        // the system file picker, 1 the in-app image picker, 2 the camera. Every path uses request
        // code 99.
        state = 3;
        List<String> itemList = Arrays.asList(
                getResources().getStringArray(R.array.cloud_upload_choose_list_arrays));
        List<Integer> iconRes = new ArrayList<Integer>();
        iconRes.add(R.drawable.cloud_upload_files);
        iconRes.add(R.drawable.cloud_upload_photo);
        iconRes.add(R.drawable.cloud_upload_camera);
        new CN21BottomListDialog.Builder(getActivity())
                .setItems(itemList)
                .setIcons(iconRes)
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            fileIntent.setType("*/*");
                            requestCode = 99;
                            startActivityForResult(fileIntent, 99);
                        } else if (position == 1) {
                            openImagePicker();
                        } else if (position == 2) {
                            requestCameraPermission();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        uploadBottom.setVisibility(View.VISIBLE);
                    }
                })
                .show();
    }

    /**
     * Action to open a image picker
     */
    public void openImagePicker() {
        // Results come back as request 99 and are read from the SELECTED_IMAGES_URI extra in
        // onActivityResult.
        Intent lintent = new Intent(mActivity, LocalImageFolderActivity.class);
        lintent.putExtra("image_choose_by", 2);
        requestCode = 99;
        startActivityForResult(lintent, 99);
    }

    /**
     * Both camera and storage permissions are required. On success the photo goes to
     * IMG_<millis>.jpg in downloadDir; on Android N and later the camera gets a FileProvider
     * content URI, since file URIs may not be shared there. photoUri keeps the file URI so the
     * result handler can resolve a path.
     */
    public void requestCameraPermission() {
        ((K9Activity)mActivity).checkPermissions(
                new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0, new K9Activity.IPermissionRequestCallBack() {
                    @Override
                    public void permissionRequestCallBack(boolean success) {
                        if (success) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            java.io.File photoFile = new java.io.File(downloadDir + "IMG_" + System.currentTimeMillis() + ".jpg");
                            photoFile.getParentFile().mkdirs();
                            photoUri = Uri.fromFile(photoFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ? FileProvider.getUriForFile(mActivity, "com.cyrovio.mail189.fileprovider", photoFile)
                                    : photoUri);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            requestCode = 99;
                            startActivityForResult(intent, 99);
                        } else {
                            // Refusal shows the permission dialog with the picture-taking text
                            // (type 2).
                            showPermissionDialog(2);
                        }
                    }
                });
    }

    /**
     * Type 2 swaps in the camera message; any other value keeps the photo message.
     */
    final void showPermissionDialog(int showType) {
        String title = mActivity.getResources().getString(R.string.photo_permission_title);
        String content = mActivity.getResources().getString(R.string.photo_permission_content);
        if (showType == 2) {
            content = mActivity.getResources().getString(R.string.take_permission_content);
        }
        String okBtn = mActivity.getResources().getString(R.string.permission_tips_dialog_ok);
        AlertDialogHelper.showTipDialog(mActivity, title, content, okBtn, "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }, true);
    }

    /**
     * The dialog can be closed neither by Back nor by an outside touch, so whoever opens it must
     * dismiss it.
     */
    final void showNonCancelableDialog() {
        Dialog dialog = AlertDialogHelper.showBlockingDialog(mActivity, false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    /**
     * Cancels any earlier upload task, then needs a known current folder and an available session.
     * On success it queues the uploads and opens transfer management with request 100, whose
     * result reloads the listing.
     */
    final void uploadFiles(final ArrayList<Uri> list) {
        setListener(uploadTask);
        if (navigation.getCurrentFolderID() != null && SessionManager.get().getCurSession().isAvailable()) {
            uploadTask = new UploadTask(navigation.getCurrentFolderID(), list);
            getController().add(uploadTask.executeOnExecutor(((Mail189App) mActivity.getApplication()).getBackgroundExecutor()));
            requestCode = 100;
            CloudTransManageActivity.actionStartForResult(mActivity, accountName, 100);
        } else {
            AppUtils.showTextToast(mActivity, mActivity.getResources().getString(R.string.ecloud_account_unlogin_label));
        }
    }

    /**
     * Cancels a running FileUrlTask first, so only the newest one fills shareFileMaps.
     */
    final void loadFileUrls(boolean saveSate) {
        setListener(fileUrlTask);
        fileUrlTask = new FileUrlTask(saveSate);
        getController().add(fileUrlTask.executeOnExecutor(((Mail189App) mActivity.getApplication()).getBackgroundExecutor()));
    }

    /**
     * Cancels the given task; a null task is ignored.
     */
    private void setListener(BaseAsyncTask<Void, Void, Void> task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Keeps a single progress dialog. If the user cancels it, clean() is called on the controller
     * that every task here is registered with.
     */
    final void showProgress(String str) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = AlertDialogHelper.showProgressDialog(mActivity, str);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                getController().clean();
            }
        });
    }

    /**
     * Dismisses the progress dialog without clearing the field; an empty message shows no toast.
     */
    final void showErrorToast(String str) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(!TextUtils.isEmpty(str)) {
            AppUtils.showTextToast(mActivity, str);
        }
    }

    /**
     * Relies on shareFileMaps having been filled by a successful FileUrlTask.
     */
    private void sendToCompose() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        MessageCompose.actionComposeWithCloudFiles(mActivity, mAccount, shareFileMaps);
    }

    /**
     * The maps go back under the key share_files; this also runs when the progress dialog shown
     * after login is cancelled.
     */
    private void finishWithShareFiles() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Intent intent = new Intent();
        intent.putExtra("share_files", shareFileMaps);
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }

    /**
     * Returns true when the host may close the page. Any open progress dialog is cancelled first.
     * State 1 leaves batch selection and state 4 closes the more panel, and neither exits. Every
     * other state goes up one folder, or exits at the top: at depth 3 it loads the parent and
     * returns false.
     */
    public boolean handleBack() {
        if (isDestroyed()) {
            return true;
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog.dismiss();
                getController().clean();
            }
            boolean exitFlag = false;
            if (state == 5 || state == 6) {
                exitFlag = this.popFolderOrExit();
            }
            else if(state == 1) {
                exitSelectMode();
                setViewMode(ViewMode.BROWSER);
            } else if (state == 4) {
                animateView(moreBottom, false);
            } else {
                exitFlag = this.popFolderOrExit();
            }
            return exitFlag;
        }
    }

    /**
     * Runs only for a successful listing. It adopts the navigation the task loaded, rebuilds the
     * rows and resets the select-all label for the page type.
     */
    protected void showFileList(ECloudPathNavigation nav, FileList fileList) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        navigation = nav;
        setItemsFromList(fileList);

        listAdapter.notifyDataSetChanged();

        // Shows the path below the prefix label. At the folder with id -11 this text is replaced
        // right after by the open label, and the back icon is removed.
        pathTextView.setText(mActivity.getResources().getString(R.string.ecloud_dir_label)
                + navigation.getPath(false));

        if (isNormalMode()) {
            batchSelectTextView.setText(mActivity.getResources().getString(R.string.all_select_action));
        } else if (isSelectMode()) {
            writeSelectTextView.setText(mActivity.getResources().getString(R.string.all_select_action));
        }

        if (isSaveDirMode()) {
            bottomOkView.setVisibility(View.GONE);
        }
        updateTitleBar(navigation.getCurrentFolderID() == -11);
        if (navigation.getCurrentFolderID() == -11) {
            pathTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            pathTextView.setVisibility(View.VISIBLE);
            pathTextView.setText(getResources().getString(R.string.ecloud_open_label));
        } else {
            pathTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.return_back, 0, 0, 0);
            pathTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In BROWSER mode a folder opens through a copied path. A file opens if already downloaded, or
     * is queued for download if the network is up and no download is running. In SELECTER mode the
     * attachment page still opens folders, while the other pages toggle any row.
     */
    protected void onItemClick(final ListItem listItem) {
        if (viewMode == ViewMode.BROWSER && listItem != null) {
            if (listItem.isFolder) {
                Folder folderItem = (Folder) listItem.data;
                Session session = SessionManager.get().getCurSession();
                ECloudPathNavigation newNavigation = copyNavigation(navigation);
                newNavigation.pushFolder(folderItem.id, folderItem.name);
                FileListTask task = new FileListTask(session, newNavigation);
                setCurrentTask(task);
                getController().add(task.executeOnExecutor(((Mail189App) mActivity.getApplication()).getNetworkExecutor()));
                showProgress(mActivity.getResources().getString(R.string.ecloud_dir_entering));
            } else {
                /* 选择保存目录时点击文件不做处理 */
                if (state == 6)
                    return;
                final File fileItem = (File) listItem.data;
                // Null means the name would resolve outside downloadDir, so nothing is opened or
                // downloaded.
                final java.io.File localFile = getLocalDownloadFile(fileItem.name);
                if (localFile == null) {
                    AppUtils.showTextToast(mActivity, mActivity.getResources().getString(R.string.ecloud_files_downloaded_fail));
                    return;
                }
                if (localFile.exists()) {
                    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(mActivity, "com.cyrovio.mail189.fileprovider", localFile)
                            : Uri.fromFile(localFile);
                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String mimeType = MimeUtility.getMimeTypeByExtension(fileItem.name);

                    openIntent.setDataAndType(uri, mimeType);
                    if (!mimeType.equals("*/*")) {
                        try {
                            startActivity(openIntent);
                        } catch (Exception e) {
                            AppUtils.showTextToast(mActivity, mActivity.getResources().getString(R.string.open_file_failed));
                        }
                    } else {
                        AppUtils.showTextToast(mActivity, mActivity.getResources().getString(R.string.open_file_failed));
                    }
                    return;
                }
                // A transfer the manager reports in state 4 is removed so a fresh download can be
                // queued for a file that is no longer on disk.
                if (listItem.transferId > 0 || listItem.transferState == 2) {
                    TransferInfo tranferInfo = transferManager.getTransferInfo(listItem.transferId);
                    if (tranferInfo != null && tranferInfo.state == 4) {
                        transferManager.remove(listItem.transferId);
                    }
                }
                // When no network is available the tap does nothing and shows no message.
                if (AppUtils.isNetworkAvailable(mActivity)) { // 网络可用
                    List<TransferInfo> alltranTransferInfos = transferManager.getAllTranferInfo();
                    if (alltranTransferInfos != null && !alltranTransferInfos.isEmpty()) {
                        boolean isCompleted = false;
                        // Any transfer of type 0 in state 1 or 2 blocks a new download, and the
                        // busy toast is shown instead.
                        for (TransferInfo t : alltranTransferInfos) {
                            if (t.transfer.getTransferType() == 0 && (t.state == 1 || t.state == 2)) {
                                // 不允许并发下载
                                isCompleted = true;
                                break;
                            }
                        }
                        if (!isCompleted) {
                            if (fileItem.size > 2097152L
                                    && AppUtils.isMobileNetwork(mActivity)
                                    ) {
                                showDownloadTip(listItem, fileItem, localFile, null, 1, false);
                            } else {
                                checkPermissionAndDownload(mActivity, listItem, fileItem, localFile);
                            }
                        } else {
                            AppUtils.showToast(mActivity,
                                    mActivity.getResources().getString(R.string.elcoud_download_tast_busy));
                        }
                    } else {
                        if (fileItem.size > 2097152L
                                && AppUtils.isMobileNetwork(mActivity)
                                ) {
                            showDownloadTip(listItem, fileItem, localFile, null, 1, false);
                        } else {
                            checkPermissionAndDownload(mActivity, listItem, fileItem, localFile);
                        }
                    }
                }
            }
        } else if (viewMode == ViewMode.SELECTER && listItem != null) {
            // On the attachment page folders can still be entered in SELECTER mode; on other pages
            // every row, folders included, just toggles.
            if (state == 5) {
                if (listItem.isFolder) {
                    Folder folderItem = (Folder) listItem.data;
                    Session session = SessionManager.get().getCurSession();
                    ECloudPathNavigation newNavigation = copyNavigation(navigation);
                    newNavigation.pushFolder(folderItem.id, folderItem.name);
                    FileListTask task = new FileListTask(session, newNavigation);
                    setCurrentTask(task);
                    getController().add(task.executeOnExecutor(((Mail189App) mActivity.getApplication()).getNetworkExecutor()));
                    showProgress(mActivity.getResources().getString(R.string.ecloud_dir_entering));
                } else {
                    listItem.selected = !listItem.selected;
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                listItem.selected = !listItem.selected;
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * addDownload returns the new transfer id; only a positive id is stored on the row and
     * resumed. The redraw lets getItemView read the transfer state. An IOException shows the
     * failure toast.
     */
    final void checkPermissionAndDownload(Activity activity, final ListItem listItem, final File fileItem,
            final java.io.File localFile) {
        ((K9Activity) activity).checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0, new K9Activity.IPermissionRequestCallBack() {
            @Override
            public void permissionRequestCallBack(boolean isSuccess) {
                if (isSuccess) {
                    try {
                        long transferId = transferManager.addDownload(fileItem.id, fileItem.size, fileItem.md5,
                                localFile.getAbsolutePath());
                        if (transferId > 0) {
                            listItem.transferId = transferId;
                            transferManager.resume(transferId);
                        }
                        listAdapter.notifyDataSetChanged();
                    } catch (IOException e) {
                        AppUtils.showTextToast(mActivity, mActivity.getResources().getString(R.string.ecloud_files_downloaded_fail));
                    }
                } else {
                    AppUtils.showTextToast(mActivity, mActivity.getResources().getString(R.string.permission_prompt));
                }
            }
        });
    }

    /**
     * Zero or negative sizes give an empty string instead of a formatted size.
     */
    public static final String formatSize(long size) {
        if (size <= 0)
            return "";
        else
            return SizeFormatter.formatSize(Mail189App.sContext, size);
    }

    /**
     * Folders are included. An empty list returns before notifying the adapter.
     */
    public void setAllSelected(boolean selected) {
        final List<ListItem> list = items;
        if (list == null || list.isEmpty()) {
            return;
        }
        for (ListItem item : list) {
            item.selected = selected;
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Counts selected rows, skipping folders with id 0 or less. selectedId and selectedName end up
     * holding the last selected row in list order; folders come before files, so selecting folder
     * B and file A gives count 2, folder count 1 and selectedId of A.
     */
    final void updateSelectionStats() {
        selectedFolderCount = selectedCount = 0;
        hasRootSelected = false;
        final List<ListItem> list = items;
        if (list == null || list.isEmpty()) {
            return;
        }
        for (ListItem item : list) {
            if (item.isFolder && ((Folder) item.data).id <= 0) {
                continue;
            }
            if (item.selected) {
                selectedCount++;
                if (item.isFolder) {
                    selectedFolderCount++;
                    if (((Folder) item.data).id <= 0) {
                        hasRootSelected = true;
                    }
                    selectedId = ((Folder) item.data).id;
                    selectedName = ((Folder) item.data).name;
                } else {
                    selectedId = ((File) item.data).id;
                    selectedName = ((File) item.data).name;
                }
            }
        }
    }

    /**
     * Rebuilds the path by pushing each id with the name stored for it, in order, so a pop or push
     * on the copy leaves the source untouched.
     */
    private ECloudPathNavigation copyNavigation(ECloudPathNavigation source) {
        List<Long> folderIdList = source.getFolderIDList();
        ECloudPathNavigation dest = new ECloudPathNavigation();
        for (Long id : folderIdList) {
            dest.pushFolder(id, source.getFolderName(id));
        }
        return dest;
    }

    /**
     * Ignored when called before listView exists; otherwise it sets the list's choice mode and
     * redraws the rows so the checkbox visibility follows.
     */
    public void setViewMode(ViewMode mode) {
        if (mode != null && listView != null) {
            viewMode = mode;
            switch (mode) {
                case BROWSER:
                    listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                    break;
                case SELECTER:
                    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    break;
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    public boolean popFolderOrExit() {
        boolean exit = true;
        int size = navigation.getPathLength();

        // Goes up only when the path is longer than one entry and the current folder is not the
        // one with id -11; at the start folder it returns true so the page can close.
        if (size > 1 && navigation.getCurrentFolderID() != -11) {
            /*
             * popFolder will modify the permanent navigation object; view the navigation bar or reload the file list
             * may cause errors. So do the pop operation on a temporary (copied) navigation object, then reload the
             * file list with this navigation object.
             */
            ECloudPathNavigation newNavigation = copyNavigation(navigation);
            newNavigation.popFolder();
            loadFolder(newNavigation);
            showProgress(mActivity.getResources().getString(R.string.ecloud_dir_raback));
            exit = false;
        }

        return exit;
    }

    /**
     * Clears selections before the listing, because setItemsFromList creates new unselected rows
     * anyway and nothing should stay checked in the meantime.
     */
    final void loadFolder(ECloudPathNavigation nav) {
        setAllSelected(false);
        Session session = SessionManager.get().getCurSession();
        FileListTask task = new FileListTask(session, nav);
        setCurrentTask(task);
        getController().add(task.executeOnExecutor(((Mail189App) mActivity.getApplication()).getNetworkExecutor()));
    }

    /**
     * The replaced task is cancelled and dropped from the controller, so at most one login or
     * listing task is tracked as current.
     */
    final void setCurrentTask(final CancelableTask task) {
        if (currentTask != null) {
            currentTask.cancel();
            getController().remove(currentTask);
        }
        currentTask = task;
    }

    /**
     * Folders come first, then files, all unselected. New rows start with transferId 0 and
     * transferState -1, so transfer links are lost after each reload until the manager reports
     * them again.
     */
    public void setItemsFromList(FileList fl) {
        items = new ArrayList<ListItem>(fl.count);
        for (Folder folder : fl.folderList) {
            ListItem item = createItem();
            item.selected = false;
            item.data = folder;
            item.isFolder = true;
            items.add(item);
        }
        for (File f : fl.fileList) {
            ListItem item = createItem();
            item.selected = false;
            item.data = f;
            item.isFolder = false;
            items.add(item);
        }
    }

    /**
     * Exact, case-sensitive comparison against folder rows only; returns false when items is null
     * or has no such folder.
     */
    final boolean hasFolderNamed(String name) {
        if (items != null) {
            for (ListItem item : items) {
                if (item.isFolder && ((Folder) item.data).name.equals(name))
                    return true;
            }
        }
        return false;
    }

    /**
     * Clears the path and rows, then reuses the current session only if it is available and
     * belongs to the same account name; otherwise it logs in first and the listing starts from
     * onLoginSuccess.
     */
    public void openFolder(long folderId, String folderName) {
        this.folderId = folderId;
        this.folderName = folderName;
        if (resetNavigation)
            navigation.clear();
        if (items != null)
            items.clear();
        listAdapter.notifyDataSetInvalidated();

        Session session = SessionManager.get().getCurSession();
        if (session != null && session.isAvailable() && session.getName().equals(accountName)) {
            onLoginSuccess();
        } else {
            pathTextView.setText(mActivity.getResources().getString(R.string.elcoud_server_connecting));
            login(accountName, mPassword);
        }
    }

    /**
     * Type 1 asks about a download (a single file, or all selected ones when isAll is true) and
     * type 2 about uploading uris. Index 0 runs the action without another size check, index 2
     * opens the system wireless settings, and any other index does nothing.
     */
    private void showDownloadTip(final ListItem listItem, final File fileItem, final java.io.File localFile,
            final ArrayList<Uri> uris, final int type, final boolean isAll) {
        String title = mActivity.getResources().getString(R.string.att_download_tips_dialog_title);
        String content = mActivity.getResources().getString(R.string.att_download_tips_dialog_content);
        // With ProxyFlowControl.isProxyOpened2() true the message switches to the download or
        // upload wording chosen by type.
        if (ProxyFlowControl.isProxyOpened2()) {
            if(type == 1) {
                content = mActivity.getResources().getString(R.string.att_download_flowcon_tips_dialog_content);
            } else {
                content = mActivity.getResources().getString(R.string.att_upload_flowcon_tips_dialog_content);
            }
        }
        String positive = mActivity.getResources().getString(R.string.continue_action);
        String negative = mActivity.getResources().getString(R.string.cancel_action);
        String neutralBtnValue = mActivity.getResources().getString(R.string.changge_net_action);

        AlertDialogHelper.showThreeButtonDialog(mActivity, title, content, positive, negative, neutralBtnValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        if(type == 1) {
                            if(isAll) {
                                new DownloadAllTask(getController()).executeOnExecutor(((Mail189App) mActivity.getApplication()).getBackgroundExecutor());
                            } else {
                                checkPermissionAndDownload(mActivity, listItem, fileItem, localFile);
                            }
                        } else if(type == 2) {
                            uploadFiles(uris);
                        }
                        break;
                    case 2:
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Sums the sizes of selected files that have no local copy. A file whose name resolves outside
     * downloadDir (null local file) adds nothing.
     */
    final long getUnloadedSize() {
        long size = 0;
        for (ListItem item : items) {
            if (!item.isFolder && item.selected) {
                File fileItem = (File) item.data;
                java.io.File localFile = getLocalDownloadFile(fileItem.name);
                if (localFile != null && !localFile.exists()) {
                    size += ((File) item.data).size;
                }
            }
        }
        return size;
    }

    /**
     * Compares canonical paths, keeping the trailing separator on the directory, so ../a.txt
     * resolving to the parent gives null, and a sibling folder such as download2 does not pass the
     * prefix check. An IOException also gives null.
     */
    private java.io.File getLocalDownloadFile(String name) {
        java.io.File file = new java.io.File(downloadDir + name);
        try {
            String dirPath = new java.io.File(downloadDir).getCanonicalPath() + java.io.File.separator;
            if (file.getCanonicalPath().startsWith(dirPath)) {
                return file;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * With network and an empty list the full error view shows, with a retry that reloads the same
     * path. With rows on screen a confirm dialog appears and the rows stay. Without network the
     * no-signal view shows, and its retry checks the network before reloading.
     */
    private void showLoadError(final ECloudPathNavigation nav, Exception e) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (AppUtils.isNetworkAvailable(mActivity)) {
            if (items == null || items.isEmpty()) {
                setErrorViewVisibility(View.VISIBLE);
                loadResultImage.setImageResource(R.drawable.ic_tip_server_error);
                loadResultTipView.setText(mActivity.getResources().getString(R.string.message_result_tip_server_error));
                reloadButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProgress(mActivity.getResources().getString(R.string.elcoud_server_connecting));
                        loadFolder(nav);
                    }
                });
                reloadButton.setText(mActivity.getResources().getString(R.string.refresh_tip_btn_txt));
                feedbackButton.setVisibility(View.VISIBLE);
            } else {
                String title = mActivity.getResources().getString(R.string.ecloud_connect_error);
                String message = mActivity.getResources().getString(R.string.ecloud_service_net_error);
                String positiveText = mActivity.getResources().getString(R.string.okay_action);
                String negativeText = mActivity.getResources().getString(R.string.cancel_action);

                AlertDialogHelper.showConfirmDialog(mActivity, title, message, positiveText, negativeText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showProgress(mActivity.getResources().getString(R.string.elcoud_server_connecting));
                                loadFolder(nav);
                            }
                        });
            }
        } else {
            setErrorViewVisibility(View.VISIBLE);
            loadResultImage.setImageResource(R.drawable.ic_tip_no_signal);
            loadResultTipView.setText(mActivity.getResources().getString(R.string.message_result_tip_no_signal));
            feedbackButton.setVisibility(View.GONE);
            reloadButton.setText(mActivity.getResources().getString(R.string.reconnect_tip_btn_txt));
            reloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.isNetworkAvailable(mActivity)) {
                        showProgress(mActivity.getResources().getString(R.string.elcoud_server_connecting));
                        loadFolder(nav);
                    } else {
                        AppUtils.showTextToast(mActivity, mActivity.getResources().getString(R.string.cannot_open_network_tips));
                    }
                }
            });
        }
    }

    /**
     * The task becomes the current one, so a newer login or listing cancels it. Its parameters are
     * the account name followed by the token.
     */
    final void login(String account, String token) {
        LoginTask loginTask = new LoginTask();
        setCurrentTask(loginTask);
        getController().add(loginTask.executeOnExecutor(((Mail189App) mActivity.getApplication()).getNetworkExecutor(), account, token));
    }

    private void onLoginSuccess() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The path length is read before the push, so after openFolder cleared the path size is 0:
        // the start folder is pushed and the listing starts.
        int size = navigation.getPathLength();
        if (size <= 0) {
            navigation.pushFolder(folderId, folderName);

        }
        // resetNavigation is always true here, so a login while a path already exists only
        // dismisses the progress dialog and loads nothing.
        if (resetNavigation) {
            if (size <= 0) {
                pathTextView.setText(mActivity.getResources().getString(R.string.ecloud_connect_success, accountName));
                loadFolder(navigation);
                showProgress(mActivity.getResources().getString(R.string.ecloud_files_refreshing));
            }
        } else {
            pathTextView.setText(mActivity.getResources().getString(R.string.ecloud_connect_success, accountName));
            loadFolder(navigation);
            showProgress(mActivity.getResources().getString(R.string.ecloud_files_refreshing));
        }

        // Cancelling the refresh dialog shown after login finishes the page with whatever
        // shareFileMaps holds.
        if (progressDialog != null)
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    finishWithShareFiles();
                }
            });
    }

    /**
     * Showing makes the view visible and sets state 4 at once. Hiding sets GONE, clears photoUri
     * and sets state 3 only when the 150 ms animation ends. The scale pivots at the right edge,
     * 90% down.
     */
    private void animateView(final View view, final boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
            state = 4;
        }
        ScaleAnimation anim;
        if (show)
            anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.90f);
        else
            anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.90f);

        AnimationListener listener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    view.setVisibility(View.GONE);
                    if (photoUri != null) {
                        photoUri = null;
                    }
                    state = 3;
                }
            }
        };
        anim.setDuration(150);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
    }

    /**
     * Same layout as showLoadError, but every retry logs in again instead of reloading a folder.
     */
    private void showConnectError(Exception e) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (AppUtils.isNetworkAvailable(mActivity)) {
            if (items == null || items.isEmpty()) {
                setErrorViewVisibility(View.VISIBLE);
                loadResultImage.setImageResource(R.drawable.ic_tip_server_error);
                loadResultTipView.setText(mActivity.getResources().getString(R.string.message_result_tip_server_error));
                feedbackButton.setVisibility(View.VISIBLE);
                reloadButton.setText(mActivity.getResources().getString(R.string.refresh_tip_btn_txt));
                reloadButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProgress(mActivity.getResources().getString(R.string.elcoud_server_connecting));
                        login(accountName, mPassword);
                    }
                });
            } else {
                String title = mActivity.getResources().getString(R.string.ecloud_connect_error);
                String message = mActivity.getResources().getString(R.string.ecloud_service_net_error);
                String positiveText = mActivity.getResources().getString(R.string.okay_action);
                String negativeText = mActivity.getResources().getString(R.string.cancel_action);
                AlertDialogHelper.showConfirmDialog(mActivity, title, message, positiveText, negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showProgress(mActivity.getResources().getString(R.string.elcoud_server_connecting));
                        login(accountName, mPassword);
                    }
                });
            }
        } else {
            setErrorViewVisibility(View.VISIBLE);
            loadResultImage.setImageResource(R.drawable.ic_tip_no_signal);
            loadResultTipView.setText(mActivity.getResources().getString(R.string.message_result_tip_no_signal));
            feedbackButton.setVisibility(View.GONE);
            reloadButton.setText(mActivity.getResources().getString(R.string.reload_tip_btn_txt));
            reloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.isNetworkAvailable(mActivity)) {
                        showProgress(mActivity.getResources().getString(R.string.elcoud_server_connecting));
                        login(accountName, mPassword);
                    } else {
                        AppUtils.showTextToast(mActivity, mActivity.getResources().getString(R.string.cannot_open_network_tips));
                    }
                }
            });
        }
    }

    /**
     * The observer is registered only between onResume and onPause, so transfer events cause no
     * redraws while the page is paused.
     */
    @Override
    public void onResume() {
        if (transferManager == null) {
            ECloudTransferService transferService = ECloudTransferService
                    .getInstance();
            transferService.setAccount(accountName);
            this.transferManager = transferService.getTransferManager();
        }
        // The transfer manager is fetched here as well, in case onActivityCreated has not set it.
        transferManager.addTransferObserver(transferObserver);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (transferManager == null) {
            ECloudTransferService transferService = ECloudTransferService
                    .getInstance();
            transferService.setAccount(accountName);
            this.transferManager = transferService.getTransferManager();
        }
        transferManager.removeTransferObserver(transferObserver);
        super.onPause();
    }

    public ECloudPathNavigation getNavigation() {
        return navigation;
    }

    /**
     * Every event is reduced to a transfer id plus a state and an exception; rows are matched by
     * transferId alone.
     */
    private ECloudTransferManager.TransferObserver transferObserver = new ECloudTransferManager.TransferObserver() {
        // The manager calls from its transfer threads; the list is redrawn on the UI thread.
        private void post(final long transferId, final int state, final Exception ex) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Events that arrive after the view is destroyed, or while there are no rows,
                    // are dropped.
                    if (!isDestroyed() && items != null) {
                        onTransferStateChange(transferId, state, ex);
                    }
                }
            });
        }

        @Override
        public void onTransferAdded(AbstractTransferManager manager, long transferId) {
            post(transferId, 0, null);
        }

        @Override
        public void onTransferCompleted(AbstractTransferManager manager, TransferState info) {
            post(info.a, info.b, info.e);
        }

        @Override
        public void onTransferRemoved(AbstractTransferManager manager, TransferState info) {
            post(info.a, info.b, info.e);
        }

        @Override
        public void onStartScheduleRunning(AbstractTransferManager manager, long transferId) {
            post(transferId, 2, null);
        }

        @Override
        public void onEndScheduleRunning(AbstractTransferManager manager, long transferId) {
            // The manager may no longer know the id; then -1 and no exception are posted instead
            // of failing.
            TransferState info = manager.getTransferInfo(transferId);
            post(transferId, info != null ? info.b : -1, info != null ? info.e : null);
        }

        @Override
        public void onTransferTasksLoaded(AbstractTransferManager manager) {
            // Iterates over a copy, and one post is enough because any matching row redraws the
            // whole list.
            for (ListItem item : items != null ? new ArrayList<ListItem>(items) : new ArrayList<ListItem>()) {
                if (item.transferId != 0) {
                    post(item.transferId, -1, null);
                    return;
                }
            }
        }

        // The state and exception are not used; any row with this transfer id triggers a full
        // redraw so getItemView reads the new state.
        public void onTransferStateChange(long transferId, int state, Exception ex) {
            for (ListItem item : items) {
                if (item.transferId == transferId) {
                    listAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }

    };

    /**
     * Only the camera output URI is saved; the other fields come back from the fragment arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (photoUri != null) {
            out.putString("ATTACHMENT_PHOTO_URI", photoUri.toString());
        }
    }

    /**
     * Dismisses both dialogs and cancels the current task before the views go away. Each task's
     * onPostExecute then sees isDestroyed() and returns early.
     */
    @Override
    public void onDestroyView() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (items != null)
            items.clear();
        super.onDestroyView();
    }

    public Long getCurrentFolderID() {
        return navigation.getCurrentFolderID();
    }


    /**
     * BROWSER opens or downloads on tap; SELECTER shows checkboxes and toggles selection.
     */
    public enum ViewMode {
        BROWSER, SELECTER
    }

    /**
     * Registered with the controller through ControlledTask, so clean() on the controller can
     * cancel it.
     */
    class LoginTask extends ControlledTask<String, Void, Void> {
        Exception mException;

        public LoginTask() {
            super(getController());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(mActivity.getResources().getString(R.string.account_login_label));
            // Replaces the listener set by showProgress, so cancelling the login dialog cancels
            // only this task instead of calling clean() on the controller.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel();
                }
            });
        }

        /**
         * 获取云盘访问令牌并建立会话
         */
        @Override
        protected Void doInBackground(String... params) {
            try {
                String accountName = params[0];
                String token = params[1];
                Session ecloudSession = null;
                // Trades the token for an access token through the mail account; a null mAccount
                // or an account of another type fails here and is reported as a connect error.
                AccessTokenBean bean = ((MailAccount) mAccount).getECloudAccessToken(token);
                ecloudSession = new Session(accountName, bean.accessToken, ECloudConfig.msAppSecret, 0);
                SessionManager.get().setCurSession(ecloudSession);
                // The session is installed before this check, so a cancelled login still leaves it
                // as the current session.
                synchronized (this) {
                    if (isCancelled()) {
                        throw new CancellationException();
                    }
                }
            } catch (CancellationException e1) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "EcloudLogin ", " get Ecloud AccessToken CancellationException:" + e1.getMessage());
                mException = e1;
                e1.printStackTrace();
            } catch (ECloudResponseException e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "EcloudLogin ", " get Ecloud AccessToken ECloudResponseException:" + e.getMessage());
                mException = e;
                e.printStackTrace();
            } catch (Exception e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "EcloudLogin ", " get Ecloud AccessToken Exception:" + e.getMessage());
                mException = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isDestroyed()) {
                // The feature is destroyed. No UI to update.
                return;
            }
            // Failures, including cancellation, go to showConnectError. Success hides the error
            // view and continues to onLoginSuccess.
            if (mException != null) {
                showConnectError(mException);
            } else {
                setErrorViewVisibility(View.GONE);
                onLoginSuccess();
            }
            getController().remove(this);
        }

        @Override
        public void cancel() {
            super.cancel();
        }
    }

    /**
     * Carries its own path, so the result is shown with the path it was loaded for and the
     * fragment's navigation changes only on success.
     */
    class FileListTask extends ControlledTask<Void, Void, FileList> {
        private ECloudPathNavigation navigation;
        Session mSession;
        Exception mException;
        PlatformService platformService;

        public FileListTask(Session session, ECloudPathNavigation nav) {
            super(getController());
            navigation = nav;
            mSession = session;
        }

        @Override
        protected FileList doInBackground(Void... params) {
            return this.loadFileList(params);
        }

        @Override
        protected void onPostExecute(FileList result) {
            handleFileList(result);
        }

        /**
         * Never returns null: on any failure the exception is stored and an empty FileList is
         * returned.
         */
        protected FileList loadFileList(Void... params) {
            FileList fl = null;
            ListFiles lfs = null;
            try {
                if (mSession == null) {
                    throw new IOException("Not login in!");
                }
                // The service is created under the lock that cancel() also takes, so cancel sees
                // it as either null or fully built. Cancellation is checked before and after the
                // network call.
                synchronized (this) {
                    if (isCancelled()) {
                        throw new CancellationException();
                    }
                    platformService = ECloudServiceFactory.get().createPlatformService(mSession);
                }

                lfs = platformService.listFiles(
                        navigation.getCurrentFolderID(),
                        0, 0, 0, 1, null, null, null, null);

                synchronized (this) {
                    if (isCancelled()) {
                        throw new CancellationException();
                    }
                }
            } catch (CancellationException e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "GetECloudFolder", " get ecloud folder CancellationException :" + e.getMessage());
                mException = e;
                e.printStackTrace();
            } catch (ECloudResponseException e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "GetECloudFolder", " get ecloud folder ECloudResponseException :" + e.getMessage());
                mException = e;
                e.printStackTrace();
            } catch (Exception e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "GetECloudFolder", " get ecloud folder Exception :" + e.getMessage());
                mException = e;
                e.printStackTrace();
            }
            if (lfs != null) {
                fl = lfs.fileList;
            }
            if (fl == null) {
                fl = new FileList();
            }
            return fl;
        }

        /**
         * On failure the fragment's navigation stays as it was and the error view gets this task's
         * path for its retry.
         */
        protected void handleFileList(FileList fixedFiles) {
            if (isDestroyed()) {
                // The view is not showing anymore.
                return;
            }
            if (mException != null) { // error occurred
                showLoadError(navigation, mException);
            } else {
                setErrorViewVisibility(View.GONE);
                showFileList(navigation, fixedFiles);
            }
            getController().remove(this);
        }

        /**
         * Besides cancelling the task, aborts any call in flight on the platform service.
         */
        @Override
        public void cancel() {
            super.cancel();
            synchronized (this) {
                if (platformService != null) {
                    platformService.abortService();
                }
            }
        }
    }

    /**
     * Reads the fragment's items on every call, so it always follows the current list. Item ids
     * are simply positions.
     */
    class FileListAdapter extends BaseAdapter {
        private FileListAdapter() {
        }

        @Override
        public Object getItem(int position) {
            return getListItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }

        public ListItem getListItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Folders are ignored, so an empty list, or one holding only folders, counts as all
         * selected.
         */
        public boolean isAllSelected() {
            synchronized (items) {
                for (ListItem item : items) {
                    if (!item.isFolder) {
                        if (!item.selected) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Creates a folder named newName in the current folder, or renames the single selected item,
     * then reloads the current folder.
     */
    class CreateOrRenameTask extends BaseAsyncTask<Void, Void, Void> {

        boolean isCreate;
        String newName;
        Exception mException;
        PlatformService platformService;

        public CreateOrRenameTask(boolean create, String name) {
            isCreate = create;
            newName = name;
        }

        @Override
        protected void onPreExecute() {
            if (isCreate)
                showProgress(mActivity.getResources().getString(R.string.ecloud_file_adding));
            else
                showProgress(mActivity.getResources().getString(R.string.ecloud_file_name_modifing));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // With no session the activity is asked to check the login; the exception is set
                // from its callback and no server call is made.
                if (SessionManager.get().getCurSession() == null) {
                    ((K9Activity) mActivity).checkLogin(ECloudAttachmentManageFragment.this, new K9Activity.IPermissionRequestCallBack() {
                        @Override
                        public void permissionRequestCallBack(boolean isSuccess) {
                            K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "Login_permission_deny", "got curSession error");
                            mException = new IllegalStateException("Can not get Session");
                        }
                    });
                } else {
                    synchronized (this) {
                        if (isCancelled()) {
                            throw new CancellationException();
                        }
                        platformService = ECloudServiceFactory.get().createPlatformService(SessionManager.get().getCurSession());
                    }
                    if (isCreate) {
                        platformService.createFolder(navigation.getCurrentFolderID(), newName);
                    } else {
                        if (selectedIsFolder)
                            platformService.renameFolder(selectedId, newName);
                        else
                            platformService.renameFile(selectedId, newName);
                    }
                }
            } catch (CancellationException e) {
                mException = e;
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                mException = e;
                e.printStackTrace();
            } catch (ECloudResponseException e) {
                mException = e;
                e.printStackTrace();
            } catch (IOException e) {
                mException = e;
                e.printStackTrace();
            } catch (Exception e) {
                mException = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isDestroyed()) {
                // The view is not showing anymore.
                return;
            }
            // Cancellation is silent, and other errors show a toast and keep the edit dialog open.
            // Success closes both dialogs and starts a reload that becomes the current task.
            if (mException != null) {
                if (!(mException instanceof CancellationException))
                    showErrorToast(mActivity.getResources().getString(R.string.ecloud_file_operator_fail));
            } else {
                progressDialog.dismiss();
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                Session session = SessionManager.get().getCurSession();
                FileListTask task = new FileListTask(session, navigation);
                showProgress(mActivity.getResources().getString(R.string.ecloud_file_operator_success));
                setCurrentTask(task);
                getController().add(task.executeOnExecutor(((Mail189App) mActivity.getApplication()).getNetworkExecutor()));
            }
            getController().remove(this);
        }

        @Override
        public void cancel() {
            super.cancel();
            synchronized (this) {
                if (platformService != null) {
                    platformService.abortService();
                }
            }
        }
    }

    /**
     * The items field here shadows the fragment's list and holds the fixed selection passed in.
     */
    class DeleteTask extends BaseAsyncTask<Void, Void, Void> {

        private List<ListItem> items;
        boolean deleted;
        Exception mException;
        PlatformService platformService;

        public DeleteTask(List<ListItem> items) {
            this.items = items;
        }

        @Override
        protected void onPreExecute() {
            showProgress(mActivity.getResources().getString(R.string.ecloud_file_deleting));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (SessionManager.get().getCurSession() == null) {
                    ((K9Activity) mActivity).checkLogin(ECloudAttachmentManageFragment.this, new K9Activity.IPermissionRequestCallBack() {
                        @Override
                        public void permissionRequestCallBack(boolean isSuccess) {
                            K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "Login_permission_deny", "got curSession error");
                            mException = new IllegalStateException("Can not get Session");
                        }
                    });
                } else {
                    synchronized (this) {
                        if (isCancelled()) {
                            throw new CancellationException();
                        }
                        platformService = ECloudServiceFactory.get().createPlatformService(SessionManager.get().getCurSession());
                    }
                    // Folders with id 0 or less are skipped. deleted turns true after the first
                    // successful call, so if the second of three deletes throws, the remaining
                    // item is not tried but the folder is still reloaded.
                    for (ListItem listItem : items) {
                        if (listItem.isFolder) {
                            long folderId = ((Folder) listItem.data).id;
                            if (folderId > 0) {
                                /* folder 0 is disk synchronize folder; cannot be deleted */
                                platformService.deleteFolder(folderId);
                                deleted = true;
                            }
                        } else {
                            long fileId = ((File) listItem.data).id;
                            platformService.deleteFile(fileId);
                            deleted = true;
                        }
                    }
                }
            } catch (CancellationException e) {
                mException = e;
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                mException = e;
                e.printStackTrace();
            } catch (ECloudResponseException e) {
                mException = e;
                e.printStackTrace();
            } catch (IOException e) {
                mException = e;
                e.printStackTrace();
            } catch (Exception e) {
                mException = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isDestroyed()) {
                // The view is not showing anymore.
                return;
            }
            // Cancellation is silent and other failures show a toast; success closes the dialogs.
            // The reload below depends only on deleted, so it runs after a partial failure as
            // well.
            if (mException != null) {
                if (!(mException instanceof CancellationException))
                    showErrorToast(mActivity.getResources().getString(R.string.ecloud_file_operator_fail));
            } else {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            if (deleted) {
                Session session = SessionManager.get().getCurSession();
                FileListTask task = new FileListTask(session, navigation);
                showProgress(mActivity.getResources().getString(R.string.ecloud_file_delete_success));
                setCurrentTask(task);
                getController().add(task.executeOnExecutor(((Mail189App) mActivity.getApplication()).getNetworkExecutor()));
            }
            getController().remove(this);
        }

        @Override
        public void cancel() {
            super.cancel();
            synchronized (this) {
                if (platformService != null) {
                    platformService.abortService();
                }
            }
        }
    }

    /**
     * sendToCloud true finishes the page with the links as the result; false opens compose with
     * them.
     */
    class FileUrlTask extends BaseAsyncTask<Void, Void, Void> {

        boolean sendToCloud = false;
        private List<File> selectedFiles = new ArrayList<File>();
        Exception mException;
        PlatformService platformService;

        public FileUrlTask(boolean sendToCloud) {
            this.sendToCloud = sendToCloud;
        }

        @Override
        protected void onPreExecute() {
            showProgress(mActivity.getResources().getString(R.string.ecloud_file_url_downloading));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (items != null) {
                    // Folders are never included, even if selected.
                    for (ListItem listItem : items) {
                        if (!listItem.isFolder && listItem.selected) {
                            selectedFiles.add((File) listItem.data);
                        }
                    }
                }
                if (SessionManager.get().getCurSession() == null) {
                    ((K9Activity) mActivity).checkLogin(ECloudAttachmentManageFragment.this, new K9Activity.IPermissionRequestCallBack() {
                        @Override
                        public void permissionRequestCallBack(boolean isSuccess) {
                            K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "Login_permission_deny", "got curSession error");
                            mException = new IllegalStateException("Can not get Session");
                        }
                    });
                } else {
                    synchronized (this) {
                        if (isCancelled()) {
                            throw new CancellationException();
                        }
                        platformService = ECloudServiceFactory.get().createPlatformService(SessionManager.get().getCurSession());
                    }
                    String downloadUrl = null;
                    // Each map holds three entries: the id mapped to itself, the download URL
                    // mapped to the file name, and FILE_SIZE_ON_ECLOUD mapped to the size. File 42
                    // named a.pdf with 1000 bytes gives {"42":"42", <url>:"a.pdf",
                    // "FILE_SIZE_ON_ECLOUD":"1000"}, so readers find the URL as the key that is
                    // neither the id nor the size key.
                    shareFileMaps = new ArrayList<HashMap<String, String>>();
                    for (File file : selectedFiles) {
                        downloadUrl = platformService.getFileDownloadUrl(file.id);
                        HashMap<String, String> map = new HashMap<String, String>();
                        String id = String.valueOf(file.id);
                        map.put(id, id);
                        map.put(downloadUrl, file.name);
                        map.put("FILE_SIZE_ON_ECLOUD", String.valueOf(file.size));
                        shareFileMaps.add(map);
                    }
                }

            } catch (CancellationException e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "GetEcloudFile", " get ecloud file CancellationException :" + e.getMessage());
                mException = e;
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "GetEcloudFile", " get ecloud file ClientProtocolException :" + e.getMessage());
                mException = e;
                e.printStackTrace();
            } catch (ECloudResponseException e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "GetEcloudFile", " get ecloud file ECloudResponseException :" + e.getMessage());
                mException = e;
                e.printStackTrace();
            } catch (IOException e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "GetEcloudFile", " get ecloud file IOException :" + e.getMessage());
                mException = e;
                e.printStackTrace();
            } catch (Exception e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "GetEcloudFile", " get ecloud file Exception :" + e.getMessage());
                mException = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isDestroyed()) {
                return;
            }
            // Any error, cancellation included, shows the failure toast and leaves shareFileMaps
            // as last filled.
            if (mException != null) {
                showErrorToast(mActivity.getResources().getString(R.string.require_ecloud_file_url_fail_tips));
            } else {
                if (sendToCloud) {
                    finishWithShareFiles();
                } else {
                    sendToCompose();
                }
            }
            getController().remove(this);
        }

        @Override
        public void cancel() {
            super.cancel();
            synchronized (this) {
                if (platformService != null) {
                    platformService.abortService();
                }
            }
        }
    }

    /**
     * data is a Folder when isFolder is true and a File otherwise; every cast in this class
     * depends on that pairing. A transferId of 0 means no transfer is linked.
     */
    public static class ListItem {
        boolean selected;
        Object data;
        boolean isFolder;
        long transferId;
        int transferState = -1;
    }

    /**
     * Views of one row, looked up once and reused when the row is recycled.
     */
    public static class ItemViewHolder {
        ImageView fileTypeIcon;
        CheckBox checkBox;
        TextView fileNameView;
        TextView fileSizeView;
        TextView createTimeView;
    }

    /**
     * Queues one upload per URI into the folder that was current when uploadFiles ran; the
     * transfers show up in transfer management, not in this list.
     */
    class UploadTask extends BaseAsyncTask<Void, Void, Void> {
        private long parentFolderId;
        private ArrayList<Uri> uploadUris;

        public UploadTask(long parentFolderId, ArrayList<Uri> uris) {
            this.parentFolderId = parentFolderId;
            this.uploadUris = uris;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Spins until the current session reports available and only then adds uploads.
            while (!SessionManager.get().getCurSession().isAvailable()) {
                // 等待登录完成
            }
            try {
                if (uploadUris != null && !uploadUris.isEmpty()) {
                    for (Uri uri : uploadUris) {
                        String path = UriUtils.getPath(mActivity, uri);
                        // The name is the text after the last slash: /sdcard/DCIM/a.jpg gives
                        // a.jpg, and a path with no slash is used whole.
                        String fileName = path.substring(path.lastIndexOf("/") + 1);
                        long transferId = transferManager.addUpload(parentFolderId,
                                path, fileName);
                        // Only positive ids are resumed. An exception is logged and stops the
                        // loop, so the remaining URIs are not queued.
                        if (transferId > 0) {
                            transferManager.resume(transferId);
                        }
                    }
                }
            } catch (IOException e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "UploadEcloudFile ", " add upload ecloud file IOException :" + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                K9ExtManager.getInstance().getAppHolder().getLogger().e(mAccount != null ? mAccount.getEmail() : "", "UploadEcloudFile ", " add upload ecloud file Exception :" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isDestroyed()) {
                // The view is not showing anymore.
                return;
            }
            getController().remove(this);
        }

        @Override
        public void cancel() {
            super.cancel();
        }
    }

    /**
     * Queues downloads for every selected file that has no local copy and no active transfer. The
     * result is 1 when nothing was queued and 0 when at least one download was attempted or the
     * task was cancelled.
     */
    class DownloadAllTask extends ControlledTask<Void, Void, Integer> {
        Exception downloadException;

        public DownloadAllTask(AutoCancelController controller) {
            super(controller);
        }

        @Override
        protected void onPreExecute() {
            showProgress(mActivity.getResources().getString(R.string.ecloud_tasks_loading));
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            boolean downloadedFlag = true;
            // The size is read once; the loop indexes the fragment's items directly, so the list
            // must not be replaced while the task runs.
            int listSize = items.size();

            for (int i = 0; i < listSize; i++) {
                synchronized (this) {
                    if (isCancelled()) {
                        return 0;
                    }
                }
                ListItem listItem = items.get(i);
                if (!listItem.isFolder && listItem.selected) {
                    File fileItem = (File) listItem.data;
                    java.io.File localFile = getLocalDownloadFile(fileItem.name);
                    if (localFile == null) {
                        continue;
                    }
                    boolean download = !localFile.exists();
                    // A file missing on disk whose transfer is in manager state 4 is removed and
                    // its row reset to -1, so it can be queued again.
                    if (download && (listItem.transferId > 0 || listItem.transferState == 2)) {
                        TransferInfo tranferInfo = transferManager.getTransferInfo(listItem.transferId);
                        if (tranferInfo != null && tranferInfo.state == 4) {
                            transferManager.remove(listItem.transferId);
                            listItem.transferState = -1;
                        }
                    }
                    // Only rows with transferState -1 still qualify, so a row that getItemView
                    // mapped to 1 is skipped even though the file is missing.
                    download &= listItem.transferState == -1;
                    if (listItem.transferState == 0 || download) {
                        long transferId = 0;
                        try {
                            transferId = transferManager.addDownload(
                                    fileItem.id,
                                    fileItem.size,
                                    fileItem.md5,
                                    localFile.getAbsolutePath());
                        } catch (IOException e) {
                            downloadException = e;
                        }
                        if (transferId > 0) {
                            listItem.transferId = transferId;
                            transferManager.resume(transferId);
                        }
                        // Set whenever a download was attempted, including when addDownload threw,
                        // so a failed queue still returns 0.
                        downloadedFlag = false;
                    }
                }
            }
            if (downloadedFlag) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (isDestroyed()) {
                return;
            }
            // Both results dismiss the progress dialog and open transfer management. A stored
            // cancellation exception returns before that; any other stored exception shows the
            // failure toast first.
            getController().remove(this);
            if (result == 0) {
                if (downloadException != null) {
                    if (downloadException instanceof CancellationException)
                        return;
                    else
                        AppUtils.showTextToast(mActivity, mActivity.getResources().getString(R.string.ecloud_files_downloaded_fail));
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Intent intent = CloudTransManageActivity.createIntent(mActivity, accountName);
                startActivity(intent);
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Intent intent = CloudTransManageActivity.createIntent(mActivity, accountName);
                startActivity(intent);
            }

            super.onPostExecute(result);
        }

    }
}
