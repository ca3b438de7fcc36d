package com.cn21.ui.library.headbar;

import android.view.View;

/**
 * Clicks on a tool bar's icons, handled as on the head bar.
 */
final class ToolBarClickListener implements View.OnClickListener {
    private final HeadBarClickListener delegate;

    ToolBarClickListener(View bar) {
        delegate = new HeadBarClickListener(bar);
    }

    @Override
    public void onClick(View v) {
        delegate.onClick(v);
    }
}
