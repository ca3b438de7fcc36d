package com.cyrovio.ads.view;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * View of an ad of several images shown in turn (AdController's pager view type).
 */
public class AdPagerView extends ViewPager {
    public AdPagerView(Context context) {
        super(context);
    }
}
