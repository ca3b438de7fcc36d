/*
 * A vertical row that inflates a fixed layout with an icon, title, subtitle, detail text, extra
 * icon, toggle and arrow, and binds each view to a field. Subclasses pick which views show through
 * the protected fields. The extra icon is private, so subclasses can't reach it. Every text view
 * is cleared so layout placeholder text never shows.
 */
package com.cn21.ui.library.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cn21.ui.library.R;

public class CN21SingleLineItem extends LinearLayout {

    /**
     * 上下文
     */
    private Context mContext;
    /**
     * 主体布局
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
     * 右侧详情
     */
    protected TextView detailView;
    /**
     * 细节图标
     */
    private ImageView extraIcon;
    /**
     * 开关
     */
    protected ToggleButton toggleButton;
    /**
     * 箭头
     */
    protected ImageView arrowIcon;

    public CN21SingleLineItem(Context context) {
        super(context);

        mContext = context;
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With attachToRoot true, inflate returns this row, so each lookup below searches its new
        // children.
        View layout = inflater.inflate(R.layout.single_line_item_layout, this, true);

        contentLayout = (LinearLayout) layout.findViewById(R.id.line_content_layout);
        icon = (ImageView) layout.findViewById(R.id.line_icon);
        titleView = (TextView) layout.findViewById(R.id.line_label);
        // Cleared so any text set in the layout resource stays hidden until a caller sets its own.
        titleView.setText(null);
        subtitleView = (TextView) layout.findViewById(R.id.line_sublabel);
        subtitleView.setText(null);
        detailView = (TextView) layout.findViewById(R.id.line_detail);
        detailView.setText(null);
        // Private, unlike the other views, so only this class can touch it.
        extraIcon = (ImageView) layout.findViewById(R.id.line_extra_icon);
        toggleButton = (ToggleButton) layout.findViewById(R.id.line_toggle_button);
        arrowIcon = (ImageView) layout.findViewById(R.id.line_arrow_icon);

    }
}
