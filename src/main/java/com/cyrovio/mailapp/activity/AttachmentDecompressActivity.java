/*
 * Browses a directory of attachment files, starting at the path passed in the intent (rootPath)
 * and hiding the archive named by fileName. Tapping a folder lists it. Tapping a .dat file
 * verifies and extracts it through FileVerifier into a sibling folder without the extension,
 * pushes it on pathStack and lists that folder. Any other file opens in a viewer app. The back key
 * walks up the tree and deletes extracted folders on the way out, and onDestroy deletes everything
 * under rootPath. Each file row has a menu to copy the file to a chosen folder, back it up to
 * cloud storage, or share it.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.calendar.CalendarManager;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.FileVerifier;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.K9;
import com.fsck.k9.helper.PinyinSegmenter;
import com.fsck.k9.helper.TimeFormatter;
import com.fsck.k9.mail.internet.MimeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.io.IOUtils;

/**
 * 说明：附件解压 Activity
 */
public class AttachmentDecompressActivity extends K9Activity {

	private NavigationActionBar actionBar;
	private ListView listView;
	/**
	 * The entries currently shown; the adapter reads it directly, and navigateTo replaces it
	 * before notifying.
	 */
	private ArrayList<File> files;
	private Context context;
	private FileListAdapter adapter;

	/**
	 * The directory now listed; navigateTo stores it without the .dat extension when a .dat path
	 * is given.
	 */
	private String currentPath;
	private String fileName;

	/**
	 * The .dat files the user opened, pushed even when extraction failed; onBackPressed pops one
	 * when leaving its extracted folder.
	 */
	private Stack<File> pathStack;

	/**
	 * Set as a side effect when an OptionSelectListener is built, and copied later in
	 * onActivityResult.
	 */
	private File pendingFile;

	/**
	 * The starting directory: the back key finishes the activity here, and onDestroy empties it.
	 */
	private String rootPath;

	/**
	 * 申请存储权限后选择保存目录
	 */
	private void initTimeFormat() {
		((K9Activity)context).requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionResultHandler() {
			@Override
			public void onPass() {
				// Opens the folder picker rooted at storage root with request code 105, which
				// onActivityResult matches.
				File file = new File(K9.getStorageRootPath());
				Intent intent = new Intent(context, Mail189SetsaveDirActivity.class);
				intent.putExtra("ROOT_PATH", file.getAbsolutePath());
				startActivityForResult(intent, 105);
			}

			@Override
			public void onFail() {

			}
		});

	}

	/**
	 * 加载intent数据
	 */
	private void loadIntentData() {
		// Starts as an empty list so the adapter can count rows even when there is no intent.
		files = new ArrayList<File>();
		pathStack = new Stack<File>();

		Intent intent = getIntent();
		if (intent != null) {
			fileName = intent.getStringExtra("attachment_decompress_file_name");
			currentPath = intent.getStringExtra("attachment_decompress_directory_path");
			rootPath = currentPath;
			// listChildren leaves out the archive itself (fileName) from the first listing.
			files = listChildren(new File(currentPath), fileName);
		}

	}

	/**
	 * 视图初始化
	 */
	private void initViews() {
		actionBar = (NavigationActionBar) findViewById(IdRes.decompressActionBar);
		// The path ends in fileName and differs from rootPath, so the title becomes fileName as
		// the last segment.
		setTitleFromPath(currentPath + "/" + fileName);
		actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AttachmentDecompressActivity.this.finish();
			}
		});

		listView = (ListView) findViewById(IdRes.decompressList);
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (files == null || files.size() <= 0) return;
				File file = files.get(position);
				String name = file.getName();
				// Entries that are directories are browsed; files are opened.
				if (file.isDirectory()) {
					navigateTo(files.get(position).getAbsolutePath());
				} else {
					if (file.getName().endsWith(".dat")) {
						// Strips the extension for the extraction target, e.g. /r/a.dat gives
						// /r/a.
						int lastIndex = file.getAbsolutePath().lastIndexOf(".");
						String path = file.getAbsolutePath().substring(0, lastIndex);
						boolean result = false;
						try {
							if (file.getName().endsWith(".dat")) {
								result = FileVerifier.parseAndVerify(file, path);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Pushed before the result check, so a failed extraction still leaves an
						// entry on the stack.
						pathStack.push(file);
						if (result) {
							// navigateTo strips .dat again and lists the extracted folder, e.g.
							// /r/a.
							navigateTo(file.getAbsolutePath());
						} else {
							runIfActive(new Runnable() {
								@Override
								public void run() {
									CommonUtils.showLongToast(context, getResources().getString(StringRes.decompressFailed));
								}
							});
						}

					} else {
						Uri uri;
						if (Build.VERSION.SDK_INT >= 24) {
							uri = FileProvider.getUriForFile(context, "com.cyrovio.mail189.fileprovider", file);
						} else {
							uri = Uri.fromFile(file);
						}
						final String mimeType = MimeUtility.getMimeTypeByExtension(file.getName());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, mimeType);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(intent);
						} catch (Exception e) {
							// Any failure to start a viewer, such as no app for the MIME type, is
							// logged and shown as a toast naming the type.
							Log.e("k9", "Could not display attachment of type " + mimeType, e);
							runIfActive(new Runnable() {
								@Override
								public void run() {
									CommonUtils.showShortToast(context, context.getString(StringRes.cannotOpenAttachment, mimeType));
								}
							});
						}
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only a folder-picker result that has a file waiting from the options menu.
		if (requestCode == 105 && pendingFile != null && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			// The returned URI's path is used directly as a file-system folder.
			final String dirPath = uri.getPath();
			if (TextUtils.isEmpty(dirPath)) {
				return;
			}
			// The copy runs on a worker thread; user messages go back through runIfActive.
			new Thread(new Runnable() {
				public void run() {
					File dir = new File(dirPath);
					if (!dir.exists()) {
						dir.mkdirs(); // 判断是否已经有文件夹
					}
					File retFile = null;
					OutputStream os = null;
					InputStream in = null;
					try {
						// Builds the target file in the chosen folder from pendingFile's name; if
						// the output cannot be opened, a toast is shown and nothing is copied.
						retFile = PinyinSegmenter.createUniqueFile(dir, pendingFile.getName());
						os = new FileOutputStream(retFile);

					} catch (FileNotFoundException e) {
						runIfActive(new Runnable() {
							@Override
							public void run() {
								CommonUtils.showLongToast(context, context.getString(StringRes.saveFileFailed));
							}
						});
						return;
					}
					try {
						in = new FileInputStream(pendingFile);
						IOUtils.copy(in, os);
						os.flush();
						os.close();
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
						// After a failed copy, a toast appears only when the folder reports no
						// free bytes; other failures are only logged.
						long length = Mail189App.getAvailableBytes(dir.getPath());
						if (length <= 0) {
							runIfActive(new Runnable() {
								@Override
								public void run() {
									CommonUtils.showShortToast(context, context.getResources().getString(StringRes.storageFull));
								}
							});
						}
						return;
					}
					// Reached only after a full copy; the toast shows the path written.
					final String p = retFile.getPath();
					runIfActive(new Runnable() {

						@Override
						public void run() {
							CommonUtils.showLongToast(context,
									String.format(context.getString(StringRes.savedToPath), p));
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onBackPressed() {
		File file = null;
		if (pathStack != null && !pathStack.empty()) {
			File topFile = pathStack.peek();
			//退出时删除解压后文件夹
			final String value = topFile.getAbsolutePath().substring(0, topFile.getAbsolutePath().lastIndexOf("."));
			File directory = new File(value);
			// Leaving the extracted folder itself deletes it from disk and pops its entry; e.g. in
			// /r/a, back deletes /r/a and lists /r.
			if (value.equals(currentPath)) {
				if (directory.exists())
					CommonUtils.deleteRecursively(directory);
				pathStack.pop();
			}
			//获取根目录与检测值相同，则退出进入压缩包内
			if (value.equals(currentPath.substring(0, currentPath.lastIndexOf("/")))) {
				// In a subfolder such as /r/a/sub, the parent is /r/a, so navigation returns
				// through the .dat path, which navigateTo turns back into /r/a.
				file = topFile;
			}
		}
		//最顶层直接退出
		if (currentPath.equals(rootPath)) {
			// At the starting directory the back key finishes the activity as usual.
			super.onBackPressed();
		} else {
			//退出进入压缩包内
			if (file == null) {
				// Otherwise move to the parent folder by cutting the last path segment.
				navigateTo(currentPath.substring(0, currentPath.lastIndexOf("/")));
			} else {
				navigateTo(file.getAbsolutePath());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.attachmentDecompress);
		context = this;

		// loadIntentData must run first: initViews reads currentPath, fileName and rootPath for
		// the title and files for the adapter.
		loadIntentData();
		initViews();
	}

	public class FileListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(LayoutIds.attachmentDecompressItem, null);
			}
			// The holder is found through the view's tag, so a recycled view reuses its looked-up
			// child views.
			holder = (FileViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new FileViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(IdRes.decompressItemIcon);
				holder.nameView = (TextView) convertView.findViewById(IdRes.decompressItemName);
				holder.sizeView = (TextView) convertView.findViewById(IdRes.decompressItemSize);
				holder.moreView = (ImageView) convertView.findViewById(IdRes.decompressItemMore);
				holder.checkView = (ImageView) convertView.findViewById(IdRes.decompressItemCheck);
				convertView.setTag(holder);
			}
			final File file = files.get(position);
			final String name = file.getName();
			holder.nameView.setText(name);
			if (file.isDirectory()) {
				holder.iconView.setImageResource(DrawableRes.folderIcon);
				// The count covers every entry in the folder, with nothing filtered out.
				int count = file.listFiles().length;
				holder.sizeView.setText(count + "个文件");
				holder.moreView.setVisibility(View.INVISIBLE);
				holder.checkView.setVisibility(View.INVISIBLE);
			} else {
				CommonUtils.setFileIcon(holder.iconView, name);
				holder.checkView.setVisibility(View.VISIBLE);
				holder.sizeView.setVisibility(View.VISIBLE);
				// Zero-length files show an empty size instead of a formatted 0.
				holder.sizeView.setText(file.length() <= 0 ? "" : TimeFormatter.formatSize(context, file.length()));
				holder.moreView.setVisibility(View.VISIBLE);
				holder.moreView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showOptionsDialog(file);
					}
				});
			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	class FileViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView sizeView;
		ImageView moreView;
		ImageView checkView;
	}

	/**
	 * 设置标题
	 */
	private void setTitleFromPath(String path) {
		String name = "";
		if (!TextUtils.isEmpty(path)) {
			// At the starting folder the title is the archive name; elsewhere it is the last path
			// segment, or empty when the path ends in a slash.
			if (rootPath.equals(path)) {
				name = fileName;
			} else {
				int index = path.lastIndexOf("/");
				if (index > -1 && index < (path.length() - 1)) {
					name = path.substring(index + 1);
				}
			}
		}
		actionBar.setTitle(name);
	}

	private void showPermissionDialog(final File file) {
		String title = context.getResources().getString(StringRes.permissionDialogTitle);
		String message = context.getResources().getString(StringRes.permissionDialogMessage);
		String posStr = context.getResources().getString(StringRes.permissionDialogConfirm);
		DialogUtils.showCustomConfirmDialog(context, title, message, posStr, "", new DialogUtils.ConfirmCallback() {
			@Override
			public void yesClicked(TextView clickItem, Dialog dialog) {
				dialog.dismiss();
				// Records that the notice was confirmed, so later shares skip this dialog (see
				// onItemClick2).
				CommonUtils.markPrefFlag(context, "packageinflo_permission_confirm");
				shareFile(file);
			}

			@Override
			public void cancelClicked(TextView clickItem) {
			}
		}, true);
	}

	/**
	 * 切换到指定目录
	 */
	private void navigateTo(String path) {
		if (!TextUtils.isEmpty(path)) {
			File tempFile = new File(path);
			String dirPath = path;
			// A non-directory path is taken as a .dat file and mapped to its extracted folder by
			// dropping the extension.
			if (!tempFile.isDirectory()) {
				dirPath = path.substring(0, path.lastIndexOf("."));
			}
			tempFile = new File(dirPath);
			files = listChildren(tempFile, fileName);
			adapter.notifyDataSetChanged();
			// The title uses the path as given, so opening /r/a.dat shows "a.dat" while /r/a is
			// listed.
			setTitleFromPath(path);
			currentPath = dirPath;
		}
	}

	/**
	 * 展开更多对话框
	 */
	private void showOptionsDialog(File file) {
		if (file == null) return;
		ArrayList<String> items = new ArrayList<String>();
		List<Integer> icons = new ArrayList<Integer>();

		items.add(context.getResources().getString(StringRes.saveToLocal));
		icons.add(DrawableRes.saveToLocalIcon);

		// The cloud backup entry appears only when CalendarManager has an active account.
		if (CalendarManager.getInstance().getActiveAccount() != null) {
			items.add(context.getResources().getString(StringRes.backupToCloud));
			icons.add(DrawableRes.backupToCloudIcon);
		}

		items.add(context.getResources().getString(StringRes.share));
		icons.add(DrawableRes.shareIcon);
		showBottomDialog(file, items, icons);
	}

	private ArrayList<File> listChildren(File file, String fileName) {
		ArrayList<File> list = new ArrayList<File>();
		if (file == null) {
			return list;
		}
		File[] listFiles = file.listFiles();
		// A child is hidden only when both its absolute path and its length match fileName under
		// this folder; a null or empty listing gives an empty list.
		File temp = new File(file.getAbsolutePath(), fileName);
		if (listFiles != null && listFiles.length > 0) {
			for (File childFile : listFiles) {
				if (childFile.getAbsolutePath().equals(temp.getAbsolutePath()) && childFile.length() == temp.length()) {
				} else {
					list.add(childFile);
				}
			}
		}
		return list;
	}

	/**
	 * Starts the browser for a directory and the archive name to hide in it.
	 */
	public static void start(Context context, String dir, String fileName) {
		Intent intent = new Intent(context, AttachmentDecompressActivity.class);
		intent.putExtra("attachment_decompress_directory_path", dir);
		intent.putExtra("attachment_decompress_file_name", fileName);
		context.startActivity(intent);
	}

	/**
	 * 单击监听
	 */
	class OptionSelectListener implements CN21BottomListDialog.ItemClickListener {

		List<String> labels;
		final File file;

		public OptionSelectListener(List<String> labels, final File file) {
			super();
			// An empty label list is rejected, since clicks are resolved by indexing into it.
			if (labels == null || labels.isEmpty()) {
				throw new IllegalArgumentException();
			}
			this.labels = labels;
			this.file = file;
			// Building the listener sets pendingFile, so the most recently opened menu decides
			// which file a later save copies.
			pendingFile = file;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onItemClick2(int position) {
			// The choice is found by comparing the label with the resource strings, so labels must
			// be exactly those strings.
			String label = labels.get(position);
			if (label.equals(context.getResources().getString(StringRes.saveToLocal))) {
				AppStatistic.trackEvent(context, "SaveToLocal");
				initTimeFormat();
			} else if (label.equals(context.getResources().getString(StringRes.backupToCloud))) {
				AppStatistic.trackEvent(context, "BackupCloudDisk");
				Uri uri = Uri.fromFile(file);
				ArrayList<String> list = new ArrayList<String>();
				list.add(uri.toString());
				EcloudManageActivity.startWithFiles(context, AccountUtils.getCurrentAccount(context).getEmail(), list);
			} else if (label.equals(context.getResources().getString(StringRes.share))) {
				// The first share shows the confirmation dialog; once its flag is set, files are
				// shared directly.
				if (!CommonUtils.getPrefBoolean(context, "packageinflo_permission_confirm")) {
					showPermissionDialog(file);
				} else {
					shareFile(file);
				}
			}
		}
	}

	/**
	 * 显示底部操作对话框
	 */
	private void showBottomDialog(final File file, ArrayList<String> items, List<Integer> icons) {
		new CN21BottomListDialog.Builder(context).setItems(items)
				.setIcons(icons).setItemClickListener(new OptionSelectListener(items, file))
				.setDismissListener(new CN21BottomListDialog.DismissListener() {
					@Override
					public void onCancel() {
					}
				}).create();
	}

	/**
	 * 分享
	 */
	private void shareFile(File file) {
		// With no file, the share dialog opens with no content.
		if (file == null) {
			AppStatistic.trackEvent(context, "LongPressShare");
			ShareDialog.showShareDialog((Activity) context, null, null, null, null, 3, 0);
			return;
		}
		AppStatistic.trackEvent(context, "ReadingSharing");
		int index = rootPath.lastIndexOf("/");
		// Shares the path relative to rootPath's parent, e.g. rootPath /r/x and file /r/x/a/b.txt
		// give x/a/b.txt.
		String fileUri = file.getAbsolutePath().substring(index + 1);
		ShareDialog.showShareDialog((Activity) context, fileUri, null, null, null, 3, 0);
	}

	@Override
	protected void onDestroy() {
		// Deletes every child of the starting folder, including extracted ones, while the folder
		// itself stays.
		File root = new File(rootPath);
		if (root.exists()) {
			File[] childFiles = root.listFiles();
			for (File file : childFiles) {
				if (file.exists()) {
					CommonUtils.deleteRecursively(file);
				}
			}
		}

		super.onDestroy();
	}
}
