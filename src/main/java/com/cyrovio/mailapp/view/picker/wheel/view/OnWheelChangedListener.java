package com.cyrovio.mailapp.view.picker.wheel.view;

/**
 * Told when a wheel of the picker settles on another item.
 */
public interface OnWheelChangedListener {
    void onChanged();
}
