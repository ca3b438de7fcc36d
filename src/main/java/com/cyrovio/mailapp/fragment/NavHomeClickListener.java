package com.cyrovio.mailapp.fragment;

import android.view.View;

/**
 * The home button of a navigation bar opens the drawer, or closes it when it is open.
 */
final class NavHomeClickListener implements View.OnClickListener {
    private final NavigationFunctionBaseFragment fragment;

    NavHomeClickListener(NavigationFunctionBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.drawerLayout == null) {
            return;
        }
        if (fragment.drawerLayout.getDrawerOpen()) {
            fragment.drawerLayout.closeWithCallback(null);
        } else {
            fragment.drawerLayout.openWithCallback(null);
        }
    }
}
