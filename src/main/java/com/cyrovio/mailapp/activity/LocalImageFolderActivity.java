/*
 * Lets the user pick an image folder. Once the storage permission passes, it scans the device
 * image store and groups images by parent directory into ImageFolder entries shown in a list, then
 * opens the camera folder straight away if one was found. Tapping a folder starts
 * LocalImageListActivity with request code 1, passing the current selection and chooseBy. The
 * result code that comes back decides whether this screen forwards the chosen images and closes,
 * updates its own preview and done buttons, or just closes.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.LocalImageFolderAdapter;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalImageFolderActivity extends K9Activity {

    /** ActionBar 控件 */
    NavigationActionBar navActionBar;

    /** 文件夹列表 */
    ListView folderListView;

    /** 文件夹列表适配器 */
    LocalImageFolderAdapter folderAdapter;

    /** 文件夹列表 */
    List<ImageFolder> folders;

    /** 相机文件夹 */
    ImageFolder cameraFolder;

    /** 预览Button */
    private TextView previewButton;

    /** 完成Button */
    private TextView doneButton;

    /** 完成Button的文字，根据选择的类型显示不同的文字，预览是固定的，不用变 */
    private int titleResId;

    /** 加载图片的线程池 */
    private ExecutorService executor;

    /** 选取的Uri列表 */
    ArrayList<Uri> selectedUris;

    /** 判断选择的类型，是哪种选择将会影响Button的显示效果 */
    private int chooseBy;

    /** 选中的图片的uri，随结果返回 */
    Intent resultIntent = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.local_image_folder);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to 1, which selects the default done label; with no
            // intent at all chooseBy stays 0 and the other label is used.
            chooseBy = intent.getIntExtra("image_choose_by", 1);
        }
        // Created before initViews because every folder screen opened from there receives it,
        // including the automatic camera-folder open.
        selectedUris = new ArrayList<Uri>();
        initViews();
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
			Log.d("executor_test","LocalImageFolderActivity mExecutor shutdown");
            // Pending tasks may finish but no new ones are accepted; clearing the field means a
            // later initTimeFormat call would build a fresh pool.
            executor.shutdown();
            executor = null;
        }
        super.onDestroy();
    }
    
    private void initViews() {
        /** 初始化ActionBar */
        navActionBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
        navActionBar.setTitle("相簿");
        navActionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        navActionBar.setActionText(getResources().getString(StringRes.close));
        navActionBar.getActionButton().setVisibility(View.VISIBLE);
        navActionBar.getActionButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        folderListView = (ListView) findViewById(IdRes.folder_list);

        previewButton = (TextView) findViewById(IdRes.preview_button);
        doneButton = (TextView) findViewById(IdRes.folder_done_button);
        // Value 1 picks the default-choice label and any other value picks the other one; the id
        // is kept so a count suffix can be appended later.
        titleResId = (chooseBy == 1) ? StringRes.done_default_choice : StringRes.done_other_choice;
        doneButton.setText(getResources().getString(titleResId));

        folders = new ArrayList<>();
        // The adapter is built over the same folders list that loadFolders later fills in place,
        // so notifyDataSetChanged is enough to show the scan.
        folderAdapter = new LocalImageFolderAdapter(this, folderListView, folders, initTimeFormat(), getLoader());
        folderListView.setAdapter(folderAdapter);
        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                ImageFolder folder = folders.get(position);
                if (folder == null) {
                    return;
                }
                openFolder(folder);
            }
        });

        // The permission request is issued from a task on the pool, routed through runIfActive;
        // folders are loaded only if permission passes, and a refusal closes the screen without
        // setting a result.
        initTimeFormat().execute(new Runnable() {
            @Override
            public void run() {

                runIfActive(new Runnable() {
                    @Override
                    public void run() {

                        requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionResultHandler() {
                            @Override
                            public void onFail() {
                                finish();
                            }

                            @Override
                            public void onPass() {


                                // cameraFolder is assigned during the scan, so the check below
                                // must come after it.
                                loadFolders(folders);
                                folderAdapter.notifyDataSetChanged();

                                if (cameraFolder != null) {
                                    openFolder(cameraFolder);
                                }
                            }
                        });
                    }
                });
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previews the selection last returned by a folder screen; before any return it is
                // the empty list from onCreate.
                LocalImagePreviewActivity.start(LocalImageFolderActivity.this, selectedUris);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resultIntent is the intent most recently returned through the folder screen's
                // back path, or null if none has come back yet.
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * Lazily creates one pool of two threads, synchronized so concurrent callers share it; both
     * the adapter and the startup task use it.
     */
    public synchronized Executor initTimeFormat() {
        if (executor == null) {
			executor = Executors.newFixedThreadPool(2);
		}
		return executor;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // RESULT_OK means done was pressed in the folder screen; its intent already carries
            // the chosen URIs, so it is passed up unchanged.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            } else if (resultCode == 1) {
                selectedUris = (ArrayList<Uri>) data.getSerializableExtra("SELECTED_IMAGES_URI");
                resultIntent = data;
                if (selectedUris != null && !selectedUris.isEmpty()) {
                    doneButton.setTextColor(getResources().getColor(ColorRes.button_enabled_text));
                    doneButton.setEnabled(true);
                    doneButton.setText(getResources().getString(titleResId) + "(" + selectedUris.size() + ")");
                    previewButton.setTextColor(getResources().getColor(ColorRes.button_enabled_text));
                    previewButton.setEnabled(true);
                } else {
                    doneButton.setTextColor(getResources().getColor(ColorRes.button_disabled_text));
                    doneButton.setEnabled(false);
                    doneButton.setText(getResources().getString(titleResId));
                    previewButton.setTextColor(getResources().getColor(ColorRes.button_disabled_text));
                    previewButton.setEnabled(false);
                }
            } else if (resultCode == 2) {
                finish();
            }

        }

    }

    /**
     * 转到图片列表
     */
    private void openFolder(ImageFolder folder) {

        // These extras match what LocalImageListActivity reads in onCreate: path and name for its
        // query and title, the selection for pre-checking, and chooseBy for its label.
        Intent intent = new Intent(this, LocalImageListActivity.class);
        intent.putExtra("IMAGE_FOLDER_PATH", folder.path);
        intent.putExtra("IMAGE_FOLDER_NAME", folder.name);
        intent.putExtra("SELECTED_IMAGES_URI", selectedUris);
        intent.putExtra("image_choose_by", chooseBy);
        startActivityForResult(intent, 1);
    }


    /** 加入目录 */
    private void loadFolders(List<ImageFolder> imageFolders) {
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = getContentResolver();
        Cursor cursor = null;
        try {
            // Queries every external image with all columns, no filter and no order; grouping
            // happens below in memory.
            cursor = cr.query(imageUri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            return;
        }
        try {
            // Each row's DATA path is cut at its last slash. Example:
            // "/storage/emulated/0/DCIM/Camera/a.jpg" gives folder
            // "/storage/emulated/0/DCIM/Camera" named "Camera", which also becomes cameraFolder.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                int c = path.lastIndexOf("/");
                // A slash at index 0 or none at all, as in "/a.jpg" or "a.jpg", leaves no usable
                // folder, so the row is skipped.
                if (c <= 0) {
                    continue;
                }
                String folderPath = path.substring(0, c);

                ImageFolder folder = new ImageFolder(folderPath);
                // contains and indexOf rely on ImageFolder.equals, which ignores case, so
                // "/sdcard/Pics" and "/sdcard/pics" become one entry; id and name come from the
                // first image seen.
                if (!imageFolders.contains(folder)) {
                    imageFolders.add(folder);
                    folder.id = cursor.getLong(cursor.getColumnIndex("_ID"));
                    folder.name = folderPath.substring(folderPath.lastIndexOf("/") + 1);
                    // Any path ending in /DCIM/Camera qualifies; if several do, the last new one
                    // seen wins.
                    if (folderPath.endsWith("/DCIM/Camera")) {
                        cameraFolder = folder;
                    }
                } else {
                    folder = imageFolders.get(imageFolders.indexOf(folder));
                }
                // Runs for both new and existing folders, so a folder with two images ends at
                // count 2.
                folder.count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public class ImageFolder {
        /** 目录id */
        public long id;

        /** 目录名 */
        public String name;

        /** 当前文件夹下图片的数量 */
        public int count;

        /** 文件夹路径 */
        public String path;

        public ImageFolder(String path) {
            this.path = path;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o instanceof ImageFolder) {
                // Paths are compared ignoring case; a folder whose path is null equals no other
                // folder, and non-folder objects fall back to identity.
                return (path == null) ? false : path.equalsIgnoreCase(((ImageFolder) o).path);
            }
            return super.equals(o);
        }

        @Override
        public String toString() {
            // Name followed by the image count, e.g. "Camera (12)".
            return this.name + " (" + count + ")";
        }
    }
}
