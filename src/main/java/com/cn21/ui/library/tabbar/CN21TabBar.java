package com.cn21.ui.library.tabbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's tab bar: the app's tab bar under the library's name.
 */
public class CN21TabBar extends com.cyrovio.mailapp.view.CN21.tabbar.CN21TabBar {

    public CN21TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
