/*
 * Shows a full-width action sheet anchored to the bottom of the screen. It has buttons for save,
 * rename, delete, mark-read, flag, upload, forward and move, plus a horizontal strip of local
 * photos that can be selected and confirmed. One shared ActionClickListener routes every button to
 * the matching ImageActionCallback method. Upload swaps the sheet for a loading view and keeps it
 * open until showContent is called, while every other button dismisses first. The photo strip is
 * filled in show when the adapter has no images, and selection changes drive the confirm button.
 * Delete is visible only when the dialog's account matches the current account.
 */
package com.cyrovio.mailapp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.GalleryImageUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.LocalImagePreviewAdapter;
import com.fsck.k9.Account;

import java.util.List;

public class ImageActionDialog extends Dialog {

	private ImageActionCallback callback;

	/**
	 * Tells the buttons apart by view identity; callback must be set before any click, since it is
	 * used without a null check.
	 */
	class ActionClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Upload does not dismiss: the actions and photo strip are hidden behind the loading
			// view until showContent restores them.
			if (v == btnUpload) {
				loadingView.setVisibility(View.VISIBLE);
				mainLayout.setVisibility(View.GONE);
				previewList.setVisibility(View.GONE);
				callback.onUpload();
			} else {
				// Every other button closes the sheet before its callback runs.
				dismiss();
				if (v == btnSave) {
					callback.onSave();
				} else if (v == btnRename) {
					callback.onRename();
				} else if (v == btnDelete) {
					callback.onDelete();
				} else if (v == btnMarkRead) {
					callback.onMarkRead();
				} else if (v == btnFlag) {
					callback.onFlag();
				} else if (v == btnForward) {
					callback.onForward();
				}else if (v == btnMove) {
					callback.onMove();
				}else if(v == confirmButton){
                    // The selection is read from the adapter that setupRecycler creates in
                    // onCreate.
                    if(adapter!=null){
                        callback.onConfirmSelection(adapter.getSelectedImages());
                    }
                }
			}
		}
	}

    /**
     * Holds the action buttons and is swapped with loadingView during an upload.
     */
    private View mainLayout;
	
	private View btnSave;
	private View btnRename;
	private View btnDelete;
	private View btnMarkRead;
	private View btnFlag;
	private View btnUpload;
	private View btnForward;
	private View btnMove;
	private View loadingView;

    private Context context;
	/**
	 * Account the actions apply to; updateAccountButton compares it with the current account to
	 * decide whether Delete is shown.
	 */
	private Account account;
	private ActionClickListener actionClickListener = new ActionClickListener();

    private RecyclerView previewList;
    private TextView confirmButton;
    /**
     * Backs the photo strip; its images list is filled in show() and its selection count drives
     * the confirm button.
     */
    private LocalImagePreviewAdapter adapter;

	public ImageActionDialog(Context context, Account account, boolean renderType, int themeResId) {
		super(context, themeResId);
        this.context = context;
		this.account = account;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.imageActionDialog);

        // Sets up the horizontal photo strip and its adapter before the action buttons are looked
        // up.
        setupRecycler();

		btnSave = findViewById(IdRes.imageActionSave);
		btnDelete = findViewById(IdRes.imageActionDelete);
        // Must come after btnDelete is found, because it changes that view's visibility.
        updateAccountButton();
		btnRename = findViewById(IdRes.imageActionRename);
		btnMarkRead = findViewById(IdRes.imageActionMarkRead);
		btnFlag = findViewById(IdRes.imageActionFlag);
		btnUpload = findViewById(IdRes.imageActionUpload);
		btnForward = findViewById(IdRes.imageActionForward);
		btnMove = findViewById(IdRes.imageActionMove);
		mainLayout = findViewById(IdRes.imageActionMainLayout);
		loadingView = findViewById(IdRes.imageActionLoading);
        confirmButton = (TextView)findViewById(IdRes.imagePreviewConfirm);
        btnSave.setOnClickListener(actionClickListener);
		btnDelete.setOnClickListener(actionClickListener);
		btnRename.setOnClickListener(actionClickListener);
		btnMarkRead.setOnClickListener(actionClickListener);
		btnFlag.setOnClickListener(actionClickListener);
		btnUpload.setOnClickListener(actionClickListener);
		btnForward.setOnClickListener(actionClickListener);
		btnMove.setOnClickListener(actionClickListener);
        confirmButton.setOnClickListener(actionClickListener);

		// Full width, content height and bottom gravity place the dialog as a sheet along the
		// lower edge of the screen.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(params);
	}

    @Override
    public void show() {
        // super.show() comes first because the first show runs onCreate, which creates the adapter
        // this block relies on.
        super.show();
        if(adapter!=null){
            List<String> images = adapter.images;
            // Photos are queried only when the list is null or empty, so later shows reuse the
            // loaded list instead of querying again.
            if(images==null || images.size()==0){
            	adapter.images = GalleryImageUtils.queryCameraPhotoPaths(context);
                adapter.notifyDataSetChanged();
                // The strip stays hidden when the query returns nothing.
                previewList.setVisibility(adapter.getItemCount()>0?View.VISIBLE:View.GONE);
            }
        }
    }

    private void setupRecycler() {

        previewList = (RecyclerView)findViewById(IdRes.imagePreviewList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        previewList.setLayoutManager(layoutManager);
        adapter = new LocalImagePreviewAdapter(context);
        previewList.setAdapter(adapter);
        // The strip starts hidden when the new adapter has no items; show() loads the photos and
        // checks this again.
        previewList.setVisibility(adapter.getItemCount()>0?View.VISIBLE:View.GONE);
        adapter.setOnSelectionChangeListener(new LocalImagePreviewAdapter.OnSelectionChangeListener() {

            @Override
            public void onSelectionCountChanged(int count) {
                updateConfirmButton(count);
            }

            @Override
            public void onImageChecked(String path, boolean checked) {
                // Passes each check change straight to the callback, which must already be set.
                callback.onItemChecked(path,checked);
            }
        });
    }

	/**
	 * Works only after onCreate, since btnDelete is null before that. Example: if the dialog
	 * account's uuid is A and the current account's is B, Delete is hidden; if both are A, it is
	 * shown.
	 */
	public void updateAccountButton() {
		Account nowAccount = AccountUtils.getCurrentAccount(context);
		Account currentAccount = account;
		String nowEmail = "";
		
		if (nowAccount != null) {
			// The two accounts are compared by getUuid(). A null current account compares as an empty
			// string, and a null dialog account always hides Delete.
			nowEmail = nowAccount.getUuid();
		}
		
		if (currentAccount != null && currentAccount.getUuid().equals(nowEmail)) {
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.GONE);
		}
	}

	public void setCallback(ImageActionCallback callback) {
		this.callback = callback;
	}

	/**
	 * Changing the account does not update Delete on its own; refresh or updateAccountButton has
	 * to follow.
	 */
	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * Reverses the upload branch of the click handler: the loading view is hidden and the actions
	 * and photo strip are shown again.
	 */
	public void showContent() {
		loadingView.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        previewList.setVisibility(View.VISIBLE);
	}

    /**
     * Example: a count of 0 shows the plain label, disabled and in the disabled color; a count of
     * 3 shows the label followed by (3) and enables the button.
     */
    private void updateConfirmButton(int count){
        if(count==0){
            confirmButton.setText(context.getResources().getString(StringRes.confirmSelection));
            confirmButton.setTextColor(context.getResources().getColor(ColorRes.confirmTextDisabled));
            confirmButton.setEnabled(false);
        }else{
            confirmButton.setText(context.getResources().getString(StringRes.confirmSelection)+"("+count+")");
            confirmButton.setTextColor(context.getResources().getColor(ColorRes.buttonTextEnabled));
            confirmButton.setEnabled(true);
        }
    }

	/**
	 * Receives every action from the sheet and must be set before the dialog is used.
	 */
	public interface ImageActionCallback {

		void onSave();

		void onRename();

		void onDelete();

		void onMarkRead();

		void onFlag();

		void onUpload();

		void onForward();

        void onConfirmSelection(List<String> paths);

        void onItemChecked(String path,boolean checked);

		void onMove();
	}

	/** Shows the current account again (after it changed). */
	public void refresh() {
		// Checks Delete visibility again, so, like updateAccountButton, it needs onCreate to have
		// run.
		updateAccountButton();
	}
}
