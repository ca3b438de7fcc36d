/*
 * Builds a dialog entirely in code that sits at the bottom edge at full width. It holds a grey
 * header line with the file name and formatted size, then three action rows and a cancel row. Each
 * action row calls its ActionListener method, if a listener is set, and then dismisses; cancel
 * only dismisses. The click handlers read the listener field at tap time, so setActionListener may
 * be called before or after the dialog is shown.
 */
package com.cyrovio.mailapp.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;

/**
 * 第三方文件操作弹窗: for a file shared to the app, offers adding it to a mail, backing it up to the
 * cloud disk or writing a new mail with it. Each choice closes the dialog after telling the
 * listener; the labels are fixed strings, not resources.
 */
public class MailActionDialog extends Dialog {

    public interface ActionListener {
        void onShareToMail();

        void onBackupToCloud();

        void onNewMail();
    }

    private final Context context;
    private final String fileName;
    private final long fileSize;
    private ActionListener listener;

    public MailActionDialog(Context context, String fileName, long fileSize, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // A null fileName shows as an empty string, leaving two spaces and the size. The header
        // gets no click handler, so tapping it does nothing.
        TextView title = row((fileName != null ? fileName : "") + "  " + CommonUtils.formatFileSize(fileSize), null);
        title.setTextColor(0xFF999999);
        root.addView(title);
        root.addView(row("添加到邮件", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onShareToMail();
                dismiss();
            }
        }));
        root.addView(row("备份到云盘", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackupToCloud();
                dismiss();
            }
        }));
        root.addView(row("写新邮件", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNewMail();
                dismiss();
            }
        }));
        root.addView(row("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        setContentView(root);
        // The window is anchored to the bottom and stretched to the screen width, with its height
        // taken from the rows. This is skipped when getWindow returns null.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Makes one centred 16sp row with 14dp padding on every side, converted to pixels for the
     * device. A null click, as the header passes, leaves the row without a click listener.
     */
    private TextView row(String text, View.OnClickListener click) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(0xFF333333);
        int padding = CommonUtils.dpToPx(context, 14);
        view.setPadding(padding, padding, padding, padding);
        if (click != null) view.setOnClickListener(click);
        return view;
    }
}
