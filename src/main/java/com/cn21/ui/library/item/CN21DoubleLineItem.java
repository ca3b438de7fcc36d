/*
 * A vertical row that inflates a fixed layout holding an icon, two text lines, an action button
 * and an arrow. It binds each view to a protected field so subclasses can set visibility and
 * state. The constructor clears every text so layout placeholder text never shows until a caller
 * sets its own.
 */
package com.cn21.ui.library.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.ui.library.R;

public class CN21DoubleLineItem extends LinearLayout {

    /**
     * 上下文
     */
    private Context mContext;
    /**
     * 内容布局
     */
    protected LinearLayout contentLayout;
    /**
     * 图标
     */
    protected ImageView icon;
    /**
     * 标题
     */
    protected TextView titleView;
    /**
     * 子标题
     */
    protected TextView subtitleView;
    /**
     * 额外按钮
     */
    protected Button actionButton;
    /**
     * 箭头
     */
    protected ImageView arrowIcon;

    public CN21DoubleLineItem(Context context) {
        super(context);

        mContext = context;
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With attachToRoot set to true, inflate returns this item, so the lookups below search
        // the children just added.
        View layout = inflater.inflate(R.layout.double_line_item_layout, this, true);

        contentLayout = (LinearLayout) layout.findViewById(R.id.double_content_layout);
        icon = (ImageView) layout.findViewById(R.id.double_icon);
        titleView = (TextView) layout.findViewById(R.id.first_line_label);
        // Cleared so any text set in the layout resource does not show.
        titleView.setText(null);
        subtitleView = (TextView) layout.findViewById(R.id.second_line_label);
        subtitleView.setText(null);
        actionButton = (Button) layout.findViewById(R.id.double_action_button);
        // The button text is cleared too, so a visible button shows blank until it is given text.
        actionButton.setText(null);
        arrowIcon = (ImageView) layout.findViewById(R.id.double_arrow_icon);
    }
}
