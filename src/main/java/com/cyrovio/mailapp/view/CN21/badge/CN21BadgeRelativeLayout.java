package com.cyrovio.mailapp.view.CN21.badge;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's badge layout, for the app's tab bar.
 */
public class CN21BadgeRelativeLayout extends com.cn21.ui.library.badge.CN21BadgeRelativeLayout {

    public CN21BadgeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
