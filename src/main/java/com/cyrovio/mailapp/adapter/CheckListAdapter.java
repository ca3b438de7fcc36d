/*
 * Shows a RecyclerView list of named checkboxes whose states live in ItemState entries of the
 * shared items list. Callers fill the list from a name-to-checked map with addItems, may overwrite
 * states with updateChecked, and read the result back as a new map with getCheckedMap. Taps in
 * between flip a state in place. The list object itself is the lock for those three methods.
 */
package com.cyrovio.mailapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.ItemViewHolder> {

    /**
     * Besides holding the rows, this list is the monitor for the synchronized blocks, so outside
     * edits share the lock only if they synchronize on this same object.
     */
    public List<ItemState> items = new ArrayList<>();
    private LayoutInflater inflater;
    private int layoutRes;

    public CheckListAdapter(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Appends one entry per map pair without clearing, so a second call adds duplicates. Row order
     * follows HashMap iteration, which has no fixed order. A null or empty map changes nothing,
     * and the adapter is not notified here.
     */
    public void addItems(HashMap<String, Boolean> checkedMap) {
        if (checkedMap == null || checkedMap.isEmpty()) {
            return;
        }

        synchronized (items) {
            for (Map.Entry<String, Boolean> entry : checkedMap.entrySet()) {
                ItemState state = new ItemState();
                state.key = entry.getKey();
                state.checked = entry.getValue();
                items.add(state);
            }
        }
    }

    /**
     * Copies the map's value for each existing key onto its entry. Keys the list lacks are
     * ignored, and no entry is added or removed.
     */
    public void updateChecked(HashMap<String, Boolean> checkedMap) {
        synchronized (items) {
            for (ItemState item : items) {
                item.checked = checkedMap.get(item.key);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutRes, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        holder.indicator = view.findViewById(IdRes.indicator);
        holder.titleText = (TextView) view.findViewById(IdRes.title_text);
        return holder;
    }

    /**
     * Builds a fresh map from the current states, so later taps do not change a map already
     * returned. Duplicate keys collapse to the state of the last entry.
     */
    public HashMap<String, Boolean> getCheckedMap() {
        HashMap<String, Boolean> result = new HashMap<>();
        synchronized (items) {
            for (ItemState item : items) {
                result.put(item.key, item.checked);
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        ItemState item = items.get(position);
        holder.titleText.setText(item.key);

        int background = item.checked ? DrawableRes.checkbox_checked : DrawableRes.checkbox_unchecked;
        holder.indicator.setBackgroundResource(background);

        // The listener toggles the model and redraws only the indicator, so the change shows
        // without any notify call.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemState item = items.get(position);
                item.checked = !item.checked;

                int background = item.checked ? DrawableRes.checkbox_checked : DrawableRes.checkbox_unchecked;
                holder.indicator.setBackgroundResource(background);
            }
        });
    }

    public class ItemState {

        public String key;

        public boolean checked;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;

        View indicator;

        public ItemViewHolder(View view) {
            super(view);
        }
    }
}
