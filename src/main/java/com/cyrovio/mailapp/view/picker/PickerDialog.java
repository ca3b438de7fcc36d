/*
 * Shows a confirm-only dialog in the given theme, sized to the screen minus fixed margins. The
 * listener is read when the button is clicked, so it can be set any time before that.
 */
package com.cyrovio.mailapp.view.picker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

public class PickerDialog extends Dialog {

    private Context context;
    private OnConfirmListener confirmListener;

    public PickerDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a button with id btn_confirm, or setting the click listener
        // fails on null.
        setContentView(LayoutIds.dialog_picker);
        Button btn_confirm = (Button) findViewById(IdRes.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closing.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        // With both cancel paths turned off, the confirm button is the only way the shown code
        // closes the dialog.
        this.setCanceledOnTouchOutside(false);//触摸屏幕不能取消对话框
        this.setCancelable(false);//点击返回按钮不能取消对话框

        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();//获取屏幕分辨率
        WindowManager.LayoutParams p = getWindow().getAttributes();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The dp margins are converted to pixels for the current density. For example, on a
        // 1080-pixel-wide screen at 3x density, the width becomes 1080 - 114 = 966 pixels.
        p.width = screenWidth - CommonUtils.dpToPx(context, 38.0F);//设置dialog宽度
        p.height = screenHeight - CommonUtils.dpToPx(context, 150.0F);//设置dialog高度
        getWindow().setAttributes(p);
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

}
