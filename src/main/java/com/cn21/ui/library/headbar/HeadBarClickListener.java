package com.cn21.ui.library.headbar;

import android.app.Activity;
import android.view.View;

/**
 * Clicks on a head bar's icons: the left icon goes back from the hosting activity.
 */
final class HeadBarClickListener implements View.OnClickListener {
    private final View bar;

    HeadBarClickListener(View bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.cn21.ui.library.R.id.left_icon && bar.getContext() instanceof Activity) {
            ((Activity) bar.getContext()).onBackPressed();
        }
    }
}
