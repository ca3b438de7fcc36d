/*
 * A Toolbar subclass that reads a title and left and right icon and background resources from the
 * same styled attributes as the header bar. It inflates its own layout, which holds a nested
 * Toolbar, into itself. It then shows or hides each side icon from those values and puts the title
 * in its own centered label. Both side icons share one click listener built around this toolbar.
 */
package com.cn21.ui.library.headbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.ui.library.R;
import com.cn21.ui.library.StyleableAttrs;

public class CN21ToolBar extends Toolbar {
    /*
     * 右侧图标
     */
    private ImageView rightIcon;
    /*
     * 左侧图标
     */
    private ImageView leftIcon;

    /*
     * 中间标题
     */
    private TextView titleView;

    public CN21ToolBar(Context context) {
        this(context, null);
    }

    public CN21ToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private String centerTitle;
    private int leftIconRes;
    private int rightIconRes;
    private int leftBackgroundRes;
    private int rightBackgroundRes;
    private Toolbar mToolbar;

    public CN21ToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes come from the layout XML, then the default style attribute; no default style
        // resource is given.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.CN21HeadBarAttrs, defStyleAttr, 0);
        centerTitle = typedArray.getString(StyleableAttrs.CN21HeadBar_cn21CenterTitle);
        // The -1 default means the attribute is absent, and the visibility checks below test for
        // it.
        leftIconRes = typedArray.getResourceId(StyleableAttrs.CN21HeadBar_cn21LeftIcons, -1);
        rightIconRes = typedArray.getResourceId(StyleableAttrs.CN21HeadBar_cn21RightIcons, -1);
        leftBackgroundRes = typedArray.getResourceId(StyleableAttrs.CN21HeadBar_cn21LeftBackground, -1);
        rightBackgroundRes = typedArray.getResourceId(StyleableAttrs.CN21HeadBar_cn21RightBackground, -1);
        typedArray.recycle();

        // Inflates with this toolbar as the parent, so the ids below are found among the new
        // children.
        inflate(context, R.layout.toolbar_headbar_layout, this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the nested toolbar's built-in title so only the custom centered label shows text.
        mToolbar.setTitle("");

        leftIcon = (ImageView) findViewById(R.id.left_icon);
        titleView = (TextView) findViewById(R.id.title);
        rightIcon = (ImageView) findViewById(R.id.right_icon);

        rightIcon.setOnClickListener(clickListener);
        leftIcon.setOnClickListener(clickListener);

        if (leftIconRes != -1) {
            leftIcon.setVisibility(VISIBLE);
            leftIcon.setImageResource(leftIconRes);
        } else {
            leftIcon.setVisibility(GONE);
        }

        if (rightIconRes != -1) {
            rightIcon.setVisibility(VISIBLE);
            rightIcon.setImageResource(rightIconRes);
        } else {
            rightIcon.setVisibility(GONE);
        }

        // The icon block has already run, so a background alone turns a GONE icon visible again,
        // showing only that background.
        if (leftBackgroundRes != -1) {
            leftIcon.setVisibility(VISIBLE);
            leftIcon.setBackgroundResource(leftBackgroundRes);
        }
        if (rightBackgroundRes != -1) {
            rightIcon.setVisibility(VISIBLE);
            rightIcon.setBackgroundResource(rightBackgroundRes);
        }

        // A missing title attribute gives null, which leaves the label empty.
        titleView.setText(centerTitle);

    }

    /**
     * Field initializers run right after super(), so this is non-null when the constructor
     * attaches it to the icons.
     */
    private OnClickListener clickListener = new ToolBarClickListener(this);

}
