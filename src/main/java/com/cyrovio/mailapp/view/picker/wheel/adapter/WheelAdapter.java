package com.cyrovio.mailapp.view.picker.wheel.adapter;

public interface WheelAdapter<T> {

    /**
     * @return the item count
     */
    int getItemCount();

    /**
     * @param index the item index
     * @return the item value
     */
    T getItem(int index);
}
