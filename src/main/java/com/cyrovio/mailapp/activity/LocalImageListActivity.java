/*
 * Shows the images of one folder as a checkable grid and sends the selection back to the folder
 * screen. After the storage permission passes, it queries the image store for files directly
 * inside the given folder and pre-checks any whose file URI is in the incoming selection.
 * Selection lives both in each ImageItem and in the incoming selectedUris list; collectSelected
 * merges them without duplicates for the buttons, preview and result. The screen ends with
 * RESULT_OK from done, 1 from back, or 2 from close or permission refusal, and the folder screen
 * treats each differently.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.LocalImageGridAdapter;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalImageListActivity extends K9Activity {

    /** 文件夹路径 */
    private String folderPath;

    /** 文件夹名称 */
    private String folderName;

    /** 选择图片的uri */
    private ArrayList<Uri> selectedUris;

    /** 选中的uri返回 */
    private ArrayList<Uri> resultUris;

    /** ActionBar控件 */
    NavigationActionBar navActionBar;

    /** 图片列表显示控件 */
    GridView gridView;

    /** 图片列表适配器 */
    LocalImageGridAdapter adapter;

    /** 加载的图片列表 */
    List<ImageItem> items;

    /**
     * Created lazily by initTimeFormat and shut down in onDestroy.
     */
    private ExecutorService executor;

    /** 预览Button */
    private TextView previewButton;

    /** 完成Button */
    private TextView doneButton;

    /** 完成Button的文字，根据选择的类型显示不同的文字，预览是固定的，不用变 */
    private int titleResId;

    /** 判断选择的类型 */
    private int chooseBy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.local_image_list);

        folderPath = getIntent().getStringExtra("IMAGE_FOLDER_PATH");
        folderName = getIntent().getStringExtra("IMAGE_FOLDER_NAME");
        // Same default as the folder screen: 1 selects the default done label.
        chooseBy = getIntent().getIntExtra("image_choose_by", 1);
        // May be null when the extra is absent; every later use checks for null.
        selectedUris = (ArrayList<Uri>) getIntent().getSerializableExtra("SELECTED_IMAGES_URI");
        resultUris = new ArrayList<Uri>();
        initViews();
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
			Log.d("executor_test","LocalImageListActivity mExecutor shutdown");
            executor.shutdown();
            executor = null;
        }
        super.onDestroy();
    }

    private void initViews() {

        navActionBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
        navActionBar.setTitle(folderName);
        navActionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });

        navActionBar.setActionText(getResources().getString(StringRes.close));
        navActionBar.getActionButton().setVisibility(View.VISIBLE);
        navActionBar.getActionButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 直接关闭
                Intent intentClose = new Intent();
                // Code 2 tells the folder screen to close as well, ending the pick without
                // returning images.
                setResult(2, intentClose);
                finish();
            }
        });
        gridView = (GridView) findViewById(IdRes.image_grid);
        previewButton = (TextView) findViewById(IdRes.preview_button);
        doneButton = (TextView) findViewById(IdRes.list_done_button);
        titleResId = (chooseBy == 1) ? StringRes.done_default_choice : StringRes.done_other_choice;
        doneButton.setText(getResources().getString(titleResId));
        items = new ArrayList<ImageItem>();
        adapter = new LocalImageGridAdapter(this, gridView, items, initTimeFormat(), getLoader());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ImageItem item = items.get(i);
                if (item == null) {
                    return;
                }
                // Toggles the item and updates only the tapped cell's check icon through its view
                // holder, without refreshing the whole grid.
                item.selected = !item.selected;
                LocalImageGridAdapter.GridViewHolder holder = (LocalImageGridAdapter.GridViewHolder) view.getTag();

                if (item.selected) {
                    holder.checkIcon.setImageResource(DrawableRes.image_checked);
                } else {
                    holder.checkIcon.setImageResource(DrawableRes.image_unchecked);
                    // Unchecking must also drop the URI from the incoming selection, or
                    // collectSelected would merge it back in from there.
                    if (selectedUris != null) {
                        Uri uri = Uri.fromFile(new File(item.path));
                        selectedUris.remove(uri);
                    }
                }
                // Recomputes the merged selection so the count on the done label stays correct
                // after every tap.
                ArrayList<Uri> selected = collectSelected();
                updateButtons(selected);
            }
        });

        // As in the folder screen, permission is requested from a pool task through runIfActive;
        // refusal closes with code 2, and success fills items in place and refreshes the grid.
        initTimeFormat().execute(new Runnable() {
            @Override
            public void run() {

                runIfActive(new Runnable() {
                    @Override
                    public void run() {

                        requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionResultHandler() {
                            @Override
                            public void onFail() {
                                Intent intent = new Intent();
                                setResult(2, intent);
                                finish();
                            }

                            @Override
                            public void onPass() {

                                loadImages(items, folderPath);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> selected = collectSelected();
                // Previews the merged selection, which includes images chosen in other folders.
                LocalImagePreviewActivity.start(LocalImageListActivity.this, selected);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        // Reflects the incoming selection before any images load, so a user returning with earlier
        // picks sees the count at once.
        updateButtons(selectedUris);
    }

    /**
     * RESULT_OK makes the folder screen pass this intent up as its own result and close.
     */
    private void confirmSelection() {
        resultUris = collectSelected();
        Intent intent = new Intent();
        intent.putExtra("SELECTED_IMAGES_URI", resultUris);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 返回到上一层
     */
    private void returnSelection() {
        // Code 1 makes the folder screen keep the selection and stay open for further picking.
        resultUris = collectSelected();
        Intent intent = new Intent();
        intent.putExtra("SELECTED_IMAGES_URI", resultUris);
        setResult(1, intent);
        finish();
    }

    /**
     * Lazily builds a four-thread pool, synchronized so concurrent callers share one instance.
     */
    public synchronized Executor initTimeFormat() {
        if (executor == null) {
			executor = Executors.newFixedThreadPool(4);
		}
		return executor;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware back key takes the same path as the back button, so the selection is
        // returned rather than a plain cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnSelection();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 开始遍历图片
     */

    private void loadImages(List<ImageItem> items, String folderPath) {

        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentResolver cr = getContentResolver();
        Cursor cursor;
        try {
            // Single quotes in the path are doubled so the LIKE literal stays valid, and sorting
            // by date_added descending puts the newest images first. The pattern also matches
            // subfolders, which the loop filters out.
            cursor = cr.query(imageUri, null, MediaStore.Images.Media.DATA + " like " + "'%" + folderPath.replaceAll("'", "''") + "%'", null, "date_added DESC");
        } catch (Exception e) {
            cursor = null;
            e.printStackTrace();
        }

        if (cursor == null) {
            return;
        }

        try {

            while (cursor.moveToNext()) {

                String path;
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Only files whose parent directory equals folderPath exactly are kept. Example:
                // with "/sdcard/DCIM", "/sdcard/DCIM/Camera/a.jpg" matches the query, but its
                // parent "/sdcard/DCIM/Camera" differs, so it is skipped.
                String newPath = path.substring(0, path.lastIndexOf("/"));
                if (!newPath.equals(folderPath)) {
                    continue;
                }
                ImageItem item = new ImageItem();
                item.path = path;
                item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                // An item starts checked when its file URI equals any URI in the incoming
                // selection.
                if (selectedUris != null) {
                    File file = new File(path);
                    for (Uri uri : selectedUris) {
                        if (uri.equals(Uri.fromFile(file))) {
                            item.selected = true;
                        }
                    }
                }
                items.add(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Merges checked grid items with the incoming URIs. Example: a.jpg checked here plus incoming
     * {a.jpg, b.jpg} gives a.jpg twice, and the HashSet pass leaves two URIs. The set keeps no
     * order, so the result may not follow picking order.
     */
    private ArrayList<Uri> collectSelected() {
        ArrayList<Uri> selected = new ArrayList<>();
        for (ImageItem item : items) {
            if (item.selected) {
                Uri uri = Uri.fromFile(new File(item.path));
                selected.add(uri);
            }
        }
        if (selectedUris != null) {
            for (Uri uri : selectedUris) {
                selected.add(uri);
            }
        }
        HashSet<Uri> set = new HashSet<>(selected);
        selected.clear();
        selected.addAll(set);
        return selected;
    }

    /**
     * A non-empty list enables both buttons and appends the count, e.g. "(2)"; null or empty
     * disables them and restores the plain label.
     */
    private void updateButtons(ArrayList<Uri> selected) {
        if (selected != null && !selected.isEmpty()) {
            doneButton.setTextColor(getResources().getColor(ColorRes.button_enabled_text));
            doneButton.setEnabled(true);
            doneButton.setText(getResources().getString(titleResId) + "(" + selected.size() + ")");
            previewButton.setTextColor(getResources().getColor(ColorRes.button_enabled_text));
            previewButton.setEnabled(true);
        } else {
            doneButton.setTextColor(getResources().getColor(ColorRes.button_disabled_text));
            doneButton.setEnabled(false);
            doneButton.setText(getResources().getString(titleResId));
            previewButton.setTextColor(getResources().getColor(ColorRes.button_disabled_text));
            previewButton.setEnabled(false);
        }
    }

    public class ImageItem {

        /** 图片id */
        public long id;

        /** 图片路径 */
        public String path;

        /** 是否选择 */
        public boolean selected;

        @Override
        public String toString() {
            return this.path;
        }
    }
}
