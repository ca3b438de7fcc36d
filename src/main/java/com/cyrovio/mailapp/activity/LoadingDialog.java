package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrovio.mailapp.AnimRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;

/**
 * The app's loading dialog: a turning spinner and an optional tip.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * A loading dialog with the tip (hidden when empty), not shown yet. It cannot be closed by
     * an outside touch; back closes it when cancelable.
     */
    public static LoadingDialog create(Context context, String tip, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context, MiscRes.loading_dialog_style);
        View view = LayoutInflater.from(context).inflate(LayoutIds.loading_dialog, null);
        final ImageView spinner = (ImageView) view.findViewById(IdRes.loading_image);
        TextView text = (TextView) view.findViewById(IdRes.loading_text);
        if (TextUtils.isEmpty(tip)) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(tip);
        }
        dialog.setTitle("");
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        final Context ctx = context;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                spinner.clearAnimation();
                spinner.startAnimation(AnimationUtils.loadAnimation(ctx, AnimRes.loading_rotate));
            }
        });
        return dialog;
    }
}
