/*
 * A single-line row that shows its title and then picks one set of views from a type value matched
 * against integer resources.
 */
package com.cn21.ui.library.item;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.ui.library.R;

public class CN21SingleLineItemByType extends CN21SingleLineItem {
    /**
     * 各种类型
     */
    private int itemType = getResources().getInteger(R.integer.cn21_single_type_null);

    public CN21SingleLineItemByType(Context context) {
        super(context);

        titleView.setVisibility(VISIBLE);

        // Each branch compares resource values: text shows the detail, arrow the arrow, text-arrow
        // both, toggle a switch, big icon the icon, detail and arrow; no match leaves only the
        // title visible.
        if (itemType == getResources().getInteger(R.integer.cn21_single_type_txt)) { //文本
            detailView.setVisibility(VISIBLE);
        } else if (itemType == getResources().getInteger(R.integer.cn21_single_type_arrow)) {//箭头
            arrowIcon.setVisibility(VISIBLE);
        } else if (itemType == getResources().getInteger(R.integer.cn21_single_type_txt_arrow)) {//文字加箭头
            detailView.setVisibility(VISIBLE);
            arrowIcon.setVisibility(VISIBLE);
        } else if (itemType == getResources().getInteger(R.integer.cn21_single_type_button_toggle)) {//开关
            // For the toggle type the content area is disabled while the switch stays usable.
            contentLayout.setEnabled(false);
            toggleButton.setVisibility(VISIBLE);
        } else if (itemType == getResources().getInteger(R.integer.cn21_single_type_bigicon)) {//大图标
            icon.setVisibility(VISIBLE);
            detailView.setVisibility(VISIBLE);
            arrowIcon.setVisibility(VISIBLE);

            if (!TextUtils.isEmpty(null)) {
                subtitleView.setVisibility(VISIBLE);
            }
        }
    }
}
