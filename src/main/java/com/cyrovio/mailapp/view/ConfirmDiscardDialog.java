/*
 * Asks the user to confirm abandoning the addition of a named item, showing that name and an icon
 * chosen from it. The constructor stores the name, and onCreate builds the views. It then sizes
 * the window to the screen width less a margin, with the height wrapping the content. Each button
 * dismisses before notifying the optional DiscardListener.
 */
package com.cyrovio.mailapp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

/**
 * 确认放弃添加弹窗
 */
public class ConfirmDiscardDialog extends Dialog {

    private Context context;
    /**
     * Name shown in the message and passed to CommonUtils.setFileIcon to pick the icon; it is set
     * only in the constructor.
     */
    private String targetName;
    private DiscardListener listener;
    private TextView titleView,messageView;
    private ImageView thumbnail;

    public ConfirmDiscardDialog(Context context, String targetName, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.targetName = targetName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.discardConfirmDialog);
        setupViews();
        //设置长宽
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        int width = dm.widthPixels;
        // Example: on a 1080-pixel-wide screen the width is 1080 minus dpToPx(38), while the
        // height follows the content.
        params.width = width - CommonUtils.dpToPx(context, 38);//设置宽度
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    public void setListener(DiscardListener listener) {
        this.listener = listener;
    }

    private void setupViews() {
        titleView = (TextView)this.findViewById(IdRes.dialogTitle);
        titleView.setText("放弃添加");
        messageView = (TextView)this.findViewById(IdRes.dialogMessage);
        // The name is appended straight after the prompt text, with no separator added.
        messageView.setText("确定放弃添加" + targetName);
        thumbnail = (ImageView)this.findViewById(IdRes.dialogFileIcon);
        CommonUtils.setFileIcon(thumbnail, targetName);
        Button confirmButton = (Button)this.findViewById(IdRes.dialogPositiveButton);
        Button cancelButton = (Button)this.findViewById(IdRes.dialogNegativeButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes first; the listener may be left unset, in which case the press
                // only closes the dialog.
                dismiss();
                if (listener!=null) {
                    listener.onConfirm();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener!=null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * One method runs per button press: onConfirm for the positive button and onCancel for the
     * negative one.
     */
    public interface DiscardListener {
        public void onConfirm();
        public void onCancel();
    }
}
