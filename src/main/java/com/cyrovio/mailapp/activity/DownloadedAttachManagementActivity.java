/*
 * Lists the files found in the app download directory as selectable attachments and returns the
 * checked ones to the caller as file Uris. onCreate puts the inherited list into choice mode and
 * starts a background task that scans the directory. The task builds AttachmentInfo entries off
 * the main thread and merges them into the shared adapter and groups in onPostExecute. Each check
 * toggles the item, then updateAddButton reads selectedCount to label and enable the "添加" button.
 * Pressing that button sends every checked file back under "FILE_DATA_LIST".
 */
package com.cyrovio.mailapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;

import java.io.File;
import java.util.ArrayList;

public class DownloadedAttachManagementActivity extends AbsAttachmentManagementActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		choiceMode = true; // 设置为选择模式
		headerView.setVisibility(View.GONE);
		
        // The task takes getLoader() as its CancelRegistry and runs on getExecutor(); the list
        // stays empty until onPostExecute merges the results.
        new LoadDownloadedFilesTask(getLoader()).executeOnExecutor(getExecutor());
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// While searching, Back only leaves search mode; a second press finishes.
		if (searchMode) {
			toggleSearch();
			return;
		}
		finish();
	}
	
	@Override
	protected void toggleSearch() {
		// Both branches flip searchMode from this one captured value.
		boolean wasSearchMode = searchMode;
		if (wasSearchMode) {
			searchMode = !wasSearchMode;
			searchButton.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.GONE);
			// Leaving search clears both the keyword and the text field, so reopening starts with
			// an empty filter.
			searchKeyword = "";
			searchEditText.setText("");
			CommonUtils.hideSoftInput(activityContext, searchEditText);
		} else {
			searchMode = !wasSearchMode;
			searchButton.setVisibility(View.GONE);
			titleBar.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.VISIBLE);
			searchEditText.requestFocus();
			// Entering search recomputes matches before redrawing, so the list reflects the
			// current keyword at once.
			adapter.updateSearchMatches();
			adapter.notifyDataSetChanged();
			CommonUtils.showSoftInput(activityContext, (View) searchEditText);
		}
	}
	
	@Override
	protected void initActionBar() {
		super.initActionBar();
		actionBar.setTitle("已下载附件");
		// Nothing is selected yet, so the button starts disabled and in the disabled colour;
		// updateAddButton enables it once selectedCount > 0.
		actionBar.getActionButton().setEnabled(false);
		actionBar.getActionButton().setVisibility(View.VISIBLE);
		
		actionBar.setActionText("添加");
		actionBar.setActionTextColor(this.activityContext.getResources().getColor(ColorRes.actionTextDisabled));
		actionBar.getActionButton().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				returnSelectedFiles();
			}
			
		});
	}
	
	/**
	 * Walks every entry in adapter.attachments, not only those matching the search, and turns each
	 * checked one's storageKey path into a file Uri.
	 */
	private void returnSelectedFiles() {
		ArrayList<Uri> selectedFileUris = new ArrayList<Uri>();
		for (AttachmentInfo item : adapter.attachments) {
			if (item.checked) {
				File file = new File(item.storageKey);
				selectedFileUris.add(Uri.fromFile(file));
			}
		}
		
		Intent intent = new Intent();
		intent.putExtra("FILE_DATA_LIST", selectedFileUris);
		setResult(RESULT_OK, intent);
        finish();
	}
	
	/**
	 * Downloaded files show only a name and an icon, so the progress, subject and extra views are
	 * hidden.
	 */
	@Override
	protected void onBindChild(AttachmentInfo model, ChildViewHolder holder) {
		super.onBindChild(model, holder);
		
		String fileName = model.fileName;
		
		holder.progressBar.setVisibility(View.GONE);
		holder.subjectText.setVisibility(View.GONE);
		holder.extraView.setVisibility(View.GONE);
		
		// A tap on the check icon only refreshes the button.
		holder.checkIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAddButton();
			}
			
		});
		
		// 图片附件显示缩略图
		if (CommonUtils.isPictureFile(fileName)) {
			// Glide loads the file at storageKey with a placeholder and no animation; files that
			// are not pictures keep the icon set by super.onBindChild.
			com.bumptech.glide.DrawableTypeRequest<File> loader = com.bumptech.glide.Glide.with(this.activityContext).load(new File(model.storageKey));
			loader.placeholder(DrawableRes.picturePlaceholder);
			loader.dontAnimate();
			loader.into(holder.fileIcon);
		}
	}
	
	@Override
	protected void initListView() {
		super.initListView();
		
		setItemCheckListener(new ItemCheckListener() {

			@Override
			public void onItemCheck(View checkView,
					int groupPosition, int childPosition) {
				Log.d("attachment_test", "select childPosition : " + childPosition);
				AttachmentInfo item = (AttachmentInfo)adapter.getChild(groupPosition, childPosition);
				// The selection is toggled before updateAddButton, which reads selectedCount.
				toggleSelected(item);
				updateAddButton();
			}
			
		});
	}
	
	/**
	 * Example: with selectedCount 3 both labels read "添加(3)" in the enabled colour and the button
	 * is enabled; with 0 they read "添加" and it is disabled. titleText carries the same label as
	 * the action bar.
	 */
	private void updateAddButton() {
		if (selectedCount > 0) {
			actionBar.setActionText("添加(" + selectedCount + ")");
			actionBar.setActionTextColor(activityContext.getResources().getColor(ColorRes.actionTextEnabled));
			
			titleText.setText("添加(" + selectedCount + ")");
			titleText.setTextColor(activityContext.getResources().getColor(ColorRes.actionTextEnabled));
			actionBar.getActionButton().setEnabled(true);
		} else {
			actionBar.setActionText("添加");
			actionBar.setActionTextColor(activityContext.getResources().getColor(ColorRes.actionTextDisabled));
			
			titleText.setText("添加");
			titleText.setTextColor(activityContext.getResources().getColor(ColorRes.actionTextDisabled));
			actionBar.getActionButton().setEnabled(false);
		}
	}
	
    class LoadDownloadedFilesTask extends AutoCancelTask<Void, Void, Void> {

    	/**
    	 * Filled only on the background thread and read only in onPostExecute, so the adapter is
    	 * never touched off the main thread.
    	 */
    	private ArrayList<AttachmentInfo> items = new ArrayList<AttachmentInfo>();
    	
    	
        public LoadDownloadedFilesTask(CancelRegistry registry) {
            super(registry);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Entries are merged only when some were found, but the adapter is notified either
            // way.
            if (items.size() > 0) {
            	adapter.attachments.addAll(items);
            	groupByType(groupedAttachments, items);
            }
            adapter.notifyDataSetChanged();
            
        }

		@Override
		protected Void doInBackground(Void... params) {
			
			// Any exception ends the scan quietly; whatever was already collected is still shown.
			try {
				File fileStorage = AppStorage.getDownloadDir();
				// listFiles returns null when the directory is missing or cannot be read, hence
				// the null check.
				File[] files = fileStorage.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (file.exists()) {
							AttachmentInfo item = new AttachmentInfo();
							String fileName = file.getName();
							long fileSize = file.length();
							
							item.fileName = fileName;
							// The match flag uses the filter in force at load time.
							item.matchesSearch = matchesFilter(fileName);
							item.fileSize = fileSize;
							// The full path serves as the key that later builds the result Uri and
							// the thumbnail.
							item.storageKey = file.getPath();
							
							items.add(item);
						}
					}
				}
				
			} catch (Exception e) {
				//do nothing
			}
			
			return null;
		}
    }
	
}
