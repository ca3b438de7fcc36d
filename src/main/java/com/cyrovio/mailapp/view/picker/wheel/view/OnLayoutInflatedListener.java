package com.cyrovio.mailapp.view.picker.wheel.view;

import android.view.View;

/**
 * Gets the picker's custom layout once it is inflated, to bind its own buttons.
 */
public interface OnLayoutInflatedListener {
    void onLayoutInflated(View v);
}
