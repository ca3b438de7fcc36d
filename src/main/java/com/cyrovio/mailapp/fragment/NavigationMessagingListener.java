package com.cyrovio.mailapp.fragment;

import android.view.View;

import com.cyrovio.mailapp.listener.MailSearchListener;

/**
 * Shows or hides the navigation badge of its fragment when the unread red point changes, as long
 * as the fragment's view lives and the fragment shows a badge at all.
 */
class NavigationMessagingListener extends MailSearchListener {
    private final NavigationFunctionBaseFragment fragment;

    NavigationMessagingListener(NavigationFunctionBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStatusChangedForRedpoint(final boolean hasRedpoint) {
        if (fragment.isDestroyed() || fragment.mActivity == null) {
            return;
        }
        fragment.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!fragment.isDestroyed() && fragment.mNavActionBar != null && fragment.shouldShowBadge()) {
                    fragment.mNavActionBar.setBadgeVisibility(hasRedpoint ? View.VISIBLE : View.GONE);
                }
            }
        });
    }
}
