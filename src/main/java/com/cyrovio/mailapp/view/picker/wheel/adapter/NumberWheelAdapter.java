/*
 * Supplies an inclusive run of integers to a wheel by offsetting each index from minValue.
 */
package com.cyrovio.mailapp.view.picker.wheel.adapter;

public class NumberWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;

    public NumberWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public Object getItem(int index) {
        // With min 5 and max 9, index 2 gives 7, while index 5 or -1 falls outside the range and
        // gives 0.
        if (index >= 0 && index < getItemCount()) {
            return minValue + index;
        }
        return 0;
    }
}
