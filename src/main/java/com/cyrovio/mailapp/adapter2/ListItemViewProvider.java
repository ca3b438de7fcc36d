/*
 * Supplies a row view and a row ID for each list position.
 */
package com.cyrovio.mailapp.adapter2;

import android.view.View;
import android.view.ViewGroup;

public interface ListItemViewProvider {
    public View getView2(int position, View convertView, ViewGroup parent);

    public long getItemId2(int position);
}
