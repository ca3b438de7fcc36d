package com.cyrovio.mailapp.fragment;

import android.view.View;

/**
 * A tap on the navigation bar itself closes the drawer when it is open.
 */
final class NavBarClickListener implements View.OnClickListener {
    private final NavigationFunctionBaseFragment fragment;

    NavBarClickListener(NavigationFunctionBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.drawerLayout != null && fragment.drawerLayout.getDrawerOpen()) {
            fragment.drawerLayout.closeWithCallback(null);
        }
    }
}
