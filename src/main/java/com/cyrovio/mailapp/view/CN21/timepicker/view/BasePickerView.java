package com.cyrovio.mailapp.view.CN21.timepicker.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.cyrovio.mailapp.view.picker.wheel.config.PickerConfig;

/**
 * A picker shown as a dialog at the bottom of the screen. Subclasses inflate their layout into
 * pickerContainer after initDialogView and look their views up with findViewById.
 */
public class BasePickerView {
    protected Context context;
    protected PickerConfig config;
    protected ViewGroup pickerContainer;
    protected View contentView;
    private Dialog dialog;
    private boolean cancelable = true;

    public BasePickerView(Context context) {
        this.context = context;
    }

    /** Whether back and a touch outside close the picker, as the config says. */
    protected void applyCancelable() {
        cancelable = config == null || config.cancelable;
    }

    protected void initDialogView() {
        FrameLayout root = new FrameLayout(context);
        pickerContainer = root;
        contentView = root;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
