/*
 * Backs a single-choice ListView in which each ChoiceItem row shows its label and a check icon.
 * The icon is visible only when that row's flag in checkedFlags is set. The starting selection
 * comes from matching item values against the given string, and setSelected moves the mark
 * afterward.
 */
package com.cyrovio.mailapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.activity.setup.ChoiceItem;

import java.util.ArrayList;

public class ChoiceListAdapter extends BaseAdapter {

    /**
     * -1 means no row is selected yet.
     */
    private int selectedIndex = -1;
    private String selectedValue;
    private boolean[] checkedFlags;
    private ArrayList<ChoiceItem> items;
    private Context context;

    public ChoiceListAdapter(Context context, ArrayList<ChoiceItem> items,
                             String selectedValue) {
        this.context = context;
        this.items = items;
        this.selectedValue = selectedValue;
        initSelection();
    }

    /**
     * Flags every item whose value equals selectedValue and keeps the last such index. For
     * example, with values a, b, a and "a" given, rows 0 and 2 are flagged and selectedIndex is 2.
     * A null selectedValue matches nothing and leaves -1.
     */
    private void initSelection() {
        checkedFlags = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getValue().equals(selectedValue)) {
                checkedFlags[i] = true;
                selectedIndex = i;
            } else {
                checkedFlags[i] = false;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChoiceViewHolder holder = null;
        // A row is inflated only when no recycled view is offered. Its holder is stored as the tag
        // so recycled rows skip the view lookups.
        if (convertView == null) {
            holder = new ChoiceViewHolder();
            convertView = View.inflate(this.context, LayoutIds.choice_list_item, null);
            holder.label = ((TextView) convertView.findViewById(IdRes.label));
            holder.checkIcon = ((ImageView) convertView
                    .findViewById(IdRes.check_icon));
            convertView.setTag(holder);
        } else {
            holder = (ChoiceViewHolder) convertView.getTag();
        }
        holder.label.setText(items.get(position).getLabel());
        if (checkedFlags[position]) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Positions outside 0 to count-1 are ignored. The new row is flagged before the old one is
     * cleared, and clearing is skipped when both are the same row. No notifyDataSetChanged is sent
     * here, so visible rows update only when the caller triggers a redraw.
     */
    public void setSelected(int position) {
        if (position < 0 || position >= checkedFlags.length) {
            return;
        }
        checkedFlags[position] = true;
        if (selectedIndex > -1 && selectedIndex != position) {
            checkedFlags[selectedIndex] = false;
        }
        selectedIndex = position;
    }

    static class ChoiceViewHolder {
        private ImageView checkIcon;
        private TextView label;
    }

}
