/*
 * Lets the user browse folders on local storage, tick files and send the ticked files back to the
 * caller as a list of file URIs. Browsing starts at the ROOT_PATH extra, or at the app storage
 * root if that extra is missing. Each folder change goes through loadFolder: it shows a loading
 * dialog and queues a LoadFileListTask on a one-thread executor. That task lists and sorts the
 * folder off the UI thread, then swaps the adapter's items on the UI thread and updates
 * currentPath and parentFile. onBackPressed and the path label both read currentPath and
 * parentFile to move up one level.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.fragment.CloudFileFragment;
import com.cyrovio.mailapp.view.NavigationActionBar;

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
 * The current folder's entries live in items and are drawn by adapter; the checked state is kept
 * on each FileItem rather than on the list rows.
 */
public class ChooseFileActivity extends K9ListActivity {

	private Context context;
	NavigationActionBar actionBar;

	/**
	 * Taken from the theOperation extra, with 1 as the default; it only chooses the action button
	 * text, 2 for the alternate label and 1 for the normal one.
	 */
	private int operation;

	ListView listView;

	String rootPath = null;
	String currentPath = null;
	private TextView pathText;
	/**
	 * The folder that going up leads to; it is set only when a folder other than the storage root
	 * is loaded, so at the root it may still hold an older value.
	 */
	File parentFile;

	private List<FileItem> items = new ArrayList<FileItem>();
	/**
	 * Filled again on the worker thread for each load, then copied into items on the UI thread,
	 * with folders placed before files.
	 */
	ArrayList<FileItem> folders;
	ArrayList<FileItem> files;

	DialogUtils.LoadingDialog progressDialog;

	View toggleView;
	TextView toggleText;
	int selectedCount = 0;

	class FileItem {
		boolean checked;
		File file;
	}

	/**
	 * Moves up one folder while currentPath differs from the storage root's trimmed path string;
	 * at the root, or before the first load finishes, the normal back action runs.
	 */
	@Override
	public void onBackPressed() {
		if (currentPath != null && !AppStorage.getRootDir().toString().trim().equals(currentPath)) {
			if (parentFile != null) {
				loadFolder(parentFile.getPath());
			}
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.choose_file_activity);

		Intent intent = getIntent();
		operation = intent.getIntExtra("theOperation", 1);

		// 获得操作栏
		actionBar = (NavigationActionBar) findViewById(IdRes.navigation_action_bar);
		actionBar.setTitle(context.getResources().getString(StringRes.choose_file_title));
		actionBar.getActionButton().setVisibility(View.VISIBLE);
		actionBar.getActionButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmSelection();
			}
		});
		if (operation == 2) {
			actionBar.setActionText(context.getResources().getString(StringRes.choose_file_alt_action));
		} else if (operation == 1) {
			actionBar.setActionText(context.getResources().getString(StringRes.choose_file_action));
		}
		actionBar.setEditMode(true);

		actionBar.getBackButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = getListView();
		rootPath = intent.getStringExtra("ROOT_PATH");
		if (rootPath == null) {
			rootPath = AppStorage.getRootDir().getAbsolutePath();
		}

		pathText = (TextView) findViewById(IdRes.path_text);
		pathText.setText(rootPath);
		// Works like back navigation, except that at the root a tap does nothing instead of
		// closing the screen.
		pathText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentPath != null && !AppStorage.getRootDir().toString().trim().equals(currentPath)) {
					if (parentFile != null) {
						loadFolder(parentFile.getPath());
					}
				}
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter.getItem(position) != null) {
					FileItem item = (FileItem) adapter.getItem(position);
					if (item.file.isDirectory()) {
						loadFolder(item.file.getPath());
					} else {
						if (item.checked) {
							item.checked = false;
						} else {
							item.checked = true;
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		// The toggle views are looked up after this call, which is safe because the load only
		// reaches the UI later, through runOnUiThread.
		loadFolder(rootPath);

		toggleView = findViewById(IdRes.toggle_select);
		// The select-all toggle is hidden, so its listener can only run if something makes the
		// view visible again.
		toggleView.setVisibility(View.GONE);
		toggleText = (TextView) findViewById(IdRes.toggle_select_text);
		toggleView.setOnClickListener(toggleListener);
		updateToggleText();
	}

	private ExecutorService executor = null;

	@Override
	protected void onDestroy() {
		// shutdown lets a task that is already queued run to the end, but no new loads are
		// accepted; the next getExecutor call would build a fresh pool.
		super.onDestroy();
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * A pool with one thread runs loads one at a time in the order they were asked for, so a quick
	 * run of folder taps finishes with the last folder shown.
	 */
	private ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		}
		return executor;
	}

	/**
	 * Returns true for an empty folder; folders count as well, so a folder's unset flag makes this
	 * false.
	 */
	private boolean isAllChecked() {

		boolean allChecked = true;
		for (FileItem item : items) {
			if (item.checked == false) {
				allChecked = false;
				break;
			}
		}

		return allChecked;
	}

	/**
	 * Always shows the select-all label, whatever is checked at the time.
	 */
	private void updateToggleText() {

		toggleText.setText(context.getResources().getString(StringRes.select_all));
	}

	private OnClickListener toggleListener = new OnClickListener() {

		@Override
		public void onClick(View onView) {

			if (onView == toggleView) {
				if (isAllChecked()) {
					setAllChecked(false);
					toggleText.setText(context.getResources().getString(StringRes.select_all));
				} else {
					setAllChecked(true);
					toggleText.setText(context.getResources().getString(StringRes.deselect_all));
				}
			}
		}
	};

	/**
	 * Only regular files count, so flags on folders set by setAllChecked are ignored. For example,
	 * with 2 folders and 3 files where all are checked, 3 URIs are returned. If nothing is
	 * checked, a toast appears and the screen stays open.
	 */
	private void confirmSelection() {
		selectedCount = 0;
		for (FileItem item : items) {
			if (item.file.isFile() && item.checked) {
				selectedCount++;
			}
		}
		if (selectedCount <= 0) {
			CommonUtils.showShortToast(this, context.getResources().getString(StringRes.no_file_selected));
			return;
		}

		ArrayList<Uri> lstUri = new ArrayList<Uri>();
		for (FileItem item : items) {
			if (item.checked && item.file.isFile()) {
				lstUri.add(Uri.fromFile(item.file));
			}
		}

		Intent returnIntent = new Intent();
		returnIntent.putExtra("FILE_DATA_LIST", lstUri);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void setAllChecked(boolean checked) {
		for (FileItem item : items) {
			item.checked = checked;
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * The dialog's cancel action cancels every task held by getLoader, so a load still running
	 * skips its UI update and the list stays as it was.
	 */
	private void loadFolder(String path) {
		progressDialog = DialogUtils.showLoadingDialog(this, context.getResources().getString(StringRes.loading));
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getLoader().cancelAll();
			}
		});
		LoadFileListTask task = new LoadFileListTask(path);
		getLoader().addTask(task);

		getExecutor().execute(task);

	}

	class LoadFileListTask implements CancelableRunnable {

		String path;

		boolean cancelled = false;

		LoadFileListTask(String path) {
			this.path = path;

		}

		/**
		 * Both the flag writer and the flag reader lock on the task, because cancel comes from the
		 * UI thread and isCancelled runs on the worker.
		 */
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

			if (folders != null) {
				folders.clear();
			} else {
				folders = new ArrayList<FileItem>();
			}

			if (files != null) {
				files.clear();
			} else {
				files = new ArrayList<FileItem>();
			}

			final File folder = new File(path);
			final String dirPath = folder.getAbsolutePath();

			// listFiles gives null when the path is not a readable folder; then no entries are
			// added and the folder shows as empty.
			File[] children = folder.listFiles();
			if (children != null && children.length > 0) {
				for (File file : children) {

					if (file.isHidden())
						continue;

					FileItem item = new FileItem();
					item.file = file;
					item.checked = false;

					if (file.isDirectory()) {
						folders.add(item);
					} else {
						files.add(item);
					}
				}

				// Folders and files are sorted apart, so folders always come first whatever their
				// names.
				Collections.sort(folders, new NameComparator());
				Collections.sort(files, new NameComparator());
			}

			// Cancellation is checked only after the listing, so a cancelled load still reads the
			// disk but never touches the views.
			if (isCancelled()) {
				getLoader().removeTask(this);
				return;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pathText.setText(dirPath);

					// The up-arrow icon is shown only away from the storage root, matching the
					// cases where tapping the label moves up.
					if (dirPath == null || AppStorage.getRootDir().toString().trim().equals(dirPath)) {
						pathText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					} else {
						pathText.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.path_up_icon, 0, 0, 0);
					}

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// items is cleared and refilled here, on the UI thread, because the adapter
					// reads it during layout.
					items.clear();

					if (dirPath != null && !dirPath.trim().equals(AppStorage.getRootDir().toString().trim())) {
						parentFile = folder.getParentFile();
					}
					currentPath = dirPath;

					// 文件夹与文件分开显示。
					updateToggleText();
					items.addAll(folders);
					items.addAll(files);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private class NameComparator implements Comparator<FileItem> {
		@Override
		public int compare(FileItem o1, FileItem o2) {
			// Names are trimmed and lower-cased before comparing, so "b.txt" and "A.txt" sort as
			// "a.txt" then "b.txt".
			return o1.file.getName().toString().trim().toLowerCase().compareTo(o2.file.getName().toString().trim().toLowerCase());
		}
	}

	BaseAdapter adapter = new BaseAdapter() {

		// Rows are reused through a ViewHolder kept in the view's tag, so the child views are
		// looked up only when a row is first inflated.
		public View getItemView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View listItemLayout = convertView;
			if (convertView == null) {
				holder = new ViewHolder();
				listItemLayout = LayoutInflater.from(ChooseFileActivity.this).inflate(LayoutIds.choose_file_item, parent, false);
				holder.checkBox = (CheckBox) listItemLayout.findViewById(IdRes.file_check_box);
				holder.icon = (ImageView) listItemLayout.findViewById(IdRes.file_icon);
				holder.nameText = (TextView) listItemLayout.findViewById(IdRes.file_name);
				holder.sizeText = (TextView) listItemLayout.findViewById(IdRes.file_size);
				holder.dateText = (TextView) listItemLayout.findViewById(IdRes.file_date);
				listItemLayout.setTag(holder);
			} else {
				holder = (ViewHolder) listItemLayout.getTag();
			}

			final FileItem item = this.getItem(position);
			if (item != null) {

				// The listener is replaced before setChecked below runs. Otherwise, on a reused
				// row, setChecked would fire the old listener and write this row's state into the
				// previous item.
				holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						item.checked = isChecked;
					}
				});

				holder.checkBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				// 若原数据已选中，则显示选中状态
				if (item.checked) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}

				if (item.file.isDirectory()) {
					String fileName = item.file.getName();
					if (!TextUtils.isEmpty(fileName)) {
						holder.nameText.setText(fileName);
					} else {
						holder.nameText.setText("");
					}

					holder.sizeText.setVisibility(View.GONE);
					holder.dateText.setVisibility(View.GONE);

					holder.icon.setImageResource(DrawableRes.folder_icon);

				} else {
					String fileName = item.file.getName();

					if (!TextUtils.isEmpty(fileName)) {
						holder.nameText.setText(fileName);
					} else {
						holder.nameText.setText("");
					}

					// Pictures get a cropped preview of the file itself, loaded with Glide and
					// showing a placeholder until ready; other files get an icon chosen from the
					// file name.
					if (!TextUtils.isEmpty(fileName) && CommonUtils.isPictureFile(fileName)) {
						com.bumptech.glide.DrawableTypeRequest<java.io.File> request = com.bumptech.glide.Glide.with(context).load(item.file);
						request.placeholder(DrawableRes.image_placeholder);
						request.centerCrop();
						request.into(holder.icon);
					} else {
						CommonUtils.setFileIcon(holder.icon, item.file.getName());
					}

					holder.sizeText.setText(CloudFileFragment.formatSize(item.file.length()));
					holder.sizeText.setVisibility(View.VISIBLE);
					holder.dateText.setVisibility(View.VISIBLE);

					// lastModified is in milliseconds since the epoch; a value of 0 would show as
					// "1970-01-01 08:00:00", because formatDate uses GMT+8.
					String date = formatDate(new Date(item.file.lastModified()));
					if (!TextUtils.isEmpty(date)) {
						holder.dateText.setText(date);
					} else {
						holder.dateText.setText("");
					}
				}
			}

			return listItemLayout;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The checkbox is shown or hidden here, after the row is bound, so folders never show
			// a checkbox even though they carry a checked flag.
			View view = getItemView(position, convertView, parent);

			ViewHolder holder = (ViewHolder) view.getTag();
			final FileItem item = this.getItem(position);
			if (item != null) {

				if (item.file.isDirectory()) {
					holder.checkBox.setVisibility(View.GONE);
				} else {
					holder.checkBox.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}

		@Override
		public FileItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	};

	class ViewHolder {
		TextView nameText;
		TextView sizeText;
		TextView dateText;
		CheckBox checkBox;
		ImageView icon;
	}

	/**
	 * A new SimpleDateFormat is made on each call because that class is not thread-safe. Times
	 * always show in the fixed GMT+8 zone, not the device's zone.
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String datetime = sdf.format(date);

		return datetime;
	}

}
