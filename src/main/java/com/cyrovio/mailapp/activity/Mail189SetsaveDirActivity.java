/*
 * Lets the user browse directories, starting from a root path, and pick one to save to. Confirming
 * either stores the choice as the default attachment path (when the operator extra is
 * "menu_setting") or returns it as the result's data Uri. Each navigation calls loadDirectory,
 * which shows a loading dialog and queues a DirectoryListTask on a one-thread executor. The task
 * rebuilds entries as a null "up" placeholder plus the sorted non-hidden subdirectories, then on
 * the UI thread updates pathText, parentDir, currentPath and visibleEntries and rebinds the
 * adapter. Every "go up" path depends on parentDir and currentPath, compared against
 * AppStorage.getRootDir().
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.fragment.CloudFileFragment;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import app.task.CancelableRunnable;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用于选择保存目录：作为结果返回，或在“设置”中保存为默认目录
 */
public class Mail189SetsaveDirActivity extends K9ListActivity {

	NavigationActionBar actionBar;

	private Button saveButton;

	ListView listView;

	ArrayList<FileEntry> entries;

	String rootPath = null;

	String currentPath = null;

	String operator;

	/**
	 * Set only when a loaded directory is not the storage root, so it can keep an older value
	 * after returning to the root; the up handlers also check currentPath, so they do not use it
	 * there.
	 */
	File parentDir;
	DialogUtils.LoadingDialog progressDialog;

	private TextView pathText;

	/**
	 * The adapter reads only this list. It is cleared and refilled from entries inside the
	 * UI-thread callback, after the background listing has finished.
	 */
	private List<FileEntry> visibleEntries = new ArrayList<FileEntry>();

	private OnClickListener confirmClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// The chosen directory is whatever pathText shows: rootPath before the first load,
			// then the absolute path of the last loaded directory. Empty text just closes the
			// activity without setting a result.
			String dirPath = pathText.getText().toString().trim();
			if (dirPath != null && dirPath.length() > 0) {
				File file = new File(dirPath);
				// Only a writable directory is accepted. Otherwise a toast shows the file name
				// followed by the message, and the activity stays open.
				if (file.isDirectory() && file.canWrite()) {
					Uri uri = Uri.parse(dirPath);
					// "menu_setting" is the value that start() puts in; in that mode the path is
					// persisted and no result is set.
					if (operator != null && operator.equals("menu_setting")) {
						K9.setAttachmentDefaultPath(dirPath);
						Mail189App.savePreferences(Preferences
								.getPreferences(Mail189SetsaveDirActivity.this).getPreferences().edit());
					} else {
						intent.setData(uri);
						setResult(RESULT_OK, intent);
					}
					finish();
				} else {
					CommonUtils.showShortToast(Mail189SetsaveDirActivity.this,
							file.getName()
									+ getResources().getString(
											StringRes.mail_189_sdcard_msg));
				}
			} else {
				finish();
			}
		}
	};

	@Override
	public void onBackPressed() {

		// Back moves up one level unless the current directory is the storage root. If parentDir
		// is null, back does nothing at all.
		if (currentPath != null
				&& !AppStorage.getRootDir().toString().trim().equals(currentPath)) {
			if (parentDir != null) {
				loadDirectory(parentDir.getPath());
			}
		} else {
			super.onBackPressed();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.mail_189_setsavedir_activity);

		operator = getIntent().getStringExtra("operator_extra");

		actionBar = (NavigationActionBar) findViewById(IdRes.mailsetsave_nav_ab);
		actionBar.setTitleText(getResources().getString(StringRes.mail_189_setsave_key));
		actionBar.setBackVisible(true);
		actionBar.getEditTitleView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.getRightButton().setVisibility(View.VISIBLE);
		actionBar.setRightText(getResources().getString(StringRes.confirm));
		actionBar.getRightButton().setOnClickListener(confirmClickListener);

		saveButton = (Button) this.findViewById(IdRes.saveto);
		saveButton.setOnClickListener(confirmClickListener);

		listView = getListView();

		// When no ROOT_PATH extra is given, browsing starts at the absolute path of the storage
		// root.
		rootPath = getIntent().getStringExtra("ROOT_PATH");
		if (rootPath == null) {
			rootPath = AppStorage.getRootDir().getAbsolutePath();

		}

		pathText = (TextView) this.findViewById(IdRes.root_path);
		pathText.setText(rootPath);
		// Tapping the path label goes up one level, following the same rule as back.
		pathText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断是不是根目录。。。
				if (currentPath != null
						&& !AppStorage.getRootDir().toString().trim()
								.equals(currentPath)) {
					if (parentDir != null) {
						loadDirectory(parentDir.getPath());
					}
				}
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 holds the null placeholder, so a null item means the "up" row. Only
				// directories are listed, but the isDirectory check still guards the load.
				if (adapter.getItem(position) != null) {
					FileEntry fe = (FileEntry) adapter.getItem(position);
					if (fe.file.isDirectory()) {
						loadDirectory(fe.file.getPath());
					}
				} else {
					// 点击返回上一级
					if (currentPath != null
							&& !AppStorage.getRootDir().toString().trim()
									.equals(currentPath)) {
						if (parentDir != null) {
							loadDirectory(parentDir.getPath());
						}
					}
				}
			}
		});

		// 初始化数据
		loadDirectory(rootPath);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	private ExecutorService executor;

	/**
	 * Created lazily as a single-thread pool, so directory listings run one at a time in the order
	 * they were submitted.
	 */
	private ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		}
		return executor;
	}

	public static void start(Context context, String savePath) {
		Intent newIntent = new Intent(context, Mail189SetsaveDirActivity.class);
		newIntent.putExtra("ROOT_PATH", savePath);
		newIntent.putExtra("operator_extra", "menu_setting");
		context.startActivity(newIntent);
	}

	/**
	 * Each call shows a new dialog and overwrites progressDialog. Cancelling the dialog cancels
	 * every task in the loader, which is why the task is registered with the loader before it is
	 * executed.
	 */
	private void loadDirectory(String dirPath) {

		// 显示进度条
		progressDialog = DialogUtils.showLoadingDialog(
				Mail189SetsaveDirActivity.this,
				getResources().getString(StringRes.message_listing));
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						getLoader().cancelAll();
					}
				});

		DirectoryListTask directoryListTask = new DirectoryListTask(dirPath);
		getLoader().addTask(directoryListTask);
		// 开启异步线程读取文件
		getExecutor().execute(directoryListTask);

	}

	/**
	 * Lists one directory off the UI thread. The cancelled flag is read and written under the
	 * task's own lock, because cancel comes from the UI thread while run is on the executor
	 * thread.
	 */
	class DirectoryListTask implements CancelableRunnable {

		String path;

		boolean cancelled = false;

		DirectoryListTask(String path) {
			this.path = path;
		}

		@Override
		public void cancel() {
			synchronized (this) {
				cancelled = true;
			}
		}

		@Override
		public boolean isCancelled() {
			synchronized (this) {
				return cancelled;
			}
		}

		@Override
		public void run() {
			// 删除所有对象
			if (entries != null) {
				entries.clear();
			} else {
				entries = new ArrayList<Mail189SetsaveDirActivity.FileEntry>();
			}
			// 首先添加一个空对象，用于返回上一级目录
			entries.add(null);
			final File directory = new File(path);

			final String absolutePath = directory.getAbsolutePath();

			// listFiles returns null when the path is not a readable directory; the list then
			// holds only the placeholder.
			File[] files = directory.listFiles();
			// 只收集目录
			if (files != null && files.length > 0) {
				for (final File f : files) {
					// 跳过隐藏文件
					if (f.isHidden()) {
						continue;
					}
					FileEntry entry = new FileEntry();

					entry.file = f;
					if (f.isDirectory()) {
						entries.add(entry);
					}
				}
				Collections.sort(entries, new NameComparator());
			}

			// Cancellation is checked only after listing. A cancelled task removes itself from the
			// loader and leaves the UI untouched.
			if (isCancelled()) {
				getLoader().removeTask(this);
				return;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// 更新路径
					pathText.setText(absolutePath);

					// The up arrow is drawn beside the path only when not at the storage root.
					if (absolutePath != null
							&& !(AppStorage.getRootDir().toString().trim())
									.equals(absolutePath)) {
						pathText
								.setCompoundDrawablesWithIntrinsicBounds(
										DrawableRes.imagediroper_up, 0, 0, 0);
					} else {
						pathText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								0, 0);
					}

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					visibleEntries.clear();

					// 如果根目录和读取目录路径不同，则记录父目录
					if (absolutePath != null
							&& !absolutePath.trim().equals(
									AppStorage.getRootDir().toString().trim())) {
						parentDir = directory.getParentFile();
					}
					currentPath = absolutePath;
					visibleEntries.addAll(entries);

					// Setting the adapter again on every load resets the list to the new
					// directory.
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();

				}
			});

		}

	}

	BaseAdapter adapter = new BaseAdapter() {

		public View createOrBindView(int position, View v, ViewGroup parent) {

			ViewHolder holder;

			if (v == null) {
				holder = new ViewHolder();
				v = LayoutInflater.from(Mail189SetsaveDirActivity.this).inflate(
						LayoutIds.mail_189_cloudfile_list_item, parent, false);
				holder.checkBox = (CheckBox) v
						.findViewById(IdRes.cloudfile_item_checkbox);
				holder.icon = (ImageView) v
						.findViewById(IdRes.cloudfile_item_image);
				holder.nameView = (TextView) v
						.findViewById(IdRes.cloudfile_item_name);
				holder.sizeView = (TextView) v
						.findViewById(IdRes.cloudfile_item_size);
				holder.dateView = (TextView) v
						.findViewById(IdRes.cloudfile_item_date);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			FileEntry entry = getItem(position);

			// A null entry is the placeholder and is drawn as the "up" row.
			if (entry != null) {
				File file = entry.file;
				if (file.isDirectory()) {

					String path = file.getName();
					if (!TextUtils.isEmpty(path)) {
						holder.nameView.setText(path);
					} else {
						holder.nameView.setText("");
					}
					holder.sizeView.setVisibility(View.GONE);

					holder.dateView.setVisibility(View.GONE);

					holder.icon.setImageResource(DrawableRes.folder);

				} else {
					CommonUtils.setFileIcon(holder.icon, file.getName());

					String path = file.getName();
					if (!TextUtils.isEmpty(path)) {
						holder.nameView.setText(path);
					} else {
						holder.nameView.setText("");
					}

					String sizeInfo = CloudFileFragment
							.formatSize(file.length());
					holder.sizeView.setText(sizeInfo);

					holder.sizeView.setVisibility(View.VISIBLE);

					holder.dateView.setVisibility(View.VISIBLE);

					String dateInfo = formatDate(new Date(file.lastModified()));

					if (!TextUtils.isEmpty(dateInfo)) {
						holder.dateView.setText(dateInfo);
					} else {
						holder.dateView.setText("");
					}

				}

			} else {
				holder.nameView.setText("返回上一级");
				holder.icon.setImageResource(DrawableRes.imagediroper_up);
				holder.sizeView.setVisibility(View.GONE);
				holder.dateView.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.GONE);
			}

			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = createOrBindView(position, convertView, parent);
			ViewHolder holder = (ViewHolder) v.getTag();
			FileEntry entry = getItem(position);
			// Real entries hide the checkbox here; the "up" row hides it in createOrBindView.
			if (entry != null) {
				holder.checkBox.setVisibility(View.GONE);
			}

			return v;
		}

		@Override
		public int getCount() {
			return visibleEntries.size();
		}

		@Override
		public FileEntry getItem(int position) {
			return visibleEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	};

	class ViewHolder {
		CheckBox checkBox;

		ImageView icon;

		TextView nameView;

		TextView sizeView;

		TextView dateView;
	}

	class FileEntry {
		File file;
	}

	/**
	 * Keeps the null placeholder first, then orders entries by trimmed, lower-cased name. For
	 * example, "Music" vs "download" compares "music" with "download", so "download" sorts first.
	 */
	private class NameComparator implements Comparator<FileEntry> {
		@Override
		public int compare(FileEntry placeA, FileEntry placeB) {

			if (placeA == null) {
				return -1;
			}

			if (placeB == null) {
				return 1;
			}

			String compareA = placeA.file.getName().toString().trim()
					.toLowerCase();
			String compareB = placeB.file.getName().toString().trim()
					.toLowerCase();
			return compareA.compareTo(compareB);
		}
	}

	/**
	 * Always formats in GMT+8, whatever the device zone. A time of 15:30 UTC shows as 23:30 on the
	 * same day.
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return df.format(date);

	}

}
