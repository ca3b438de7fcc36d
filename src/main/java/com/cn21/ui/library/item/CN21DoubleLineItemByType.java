/*
 * A double-line row that turns on its icon and both labels, then picks extra views to show by
 * comparing a type value against integer resources.
 */
package com.cn21.ui.library.item;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.ui.library.R;

public class CN21DoubleLineItemByType extends CN21DoubleLineItem {
    /**
     * 各种类型
     */
    private int itemType = getResources().getInteger(R.integer.cn21_double_type_null);

    public CN21DoubleLineItemByType(Context context) {
        super(context);

        icon.setVisibility(VISIBLE);
        titleView.setVisibility(VISIBLE);
        subtitleView.setVisibility(VISIBLE);

        // Types are integer resources, so each match compares resource values; a value matching
        // neither branch leaves only the icon and two labels visible.
        if (itemType == getResources().getInteger(R.integer.cn21_double_type_checkbox)) {//可选框
            contentLayout.setEnabled(false);
            actionButton.setVisibility(VISIBLE);
        } else if (itemType == getResources().getInteger(R.integer.cn21_double_type_arrow)) {//箭头
            arrowIcon.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(null)) {
                actionButton.setVisibility(VISIBLE);
            }
        }
    }
}
