package com.cyrovio.mailapp.widget;

/**
 * com.cyrovio.mailapp.listener.SafeClickListener under the name the main screen uses, where a
 * repeated fast tap is reported to onRepeatedClick.
 */
public abstract class SafeClickListener extends com.cyrovio.mailapp.listener.SafeClickListener {
    protected abstract void onRepeatedClick();

    @Override
    protected void onFastClick() {
        onRepeatedClick();
    }
}
