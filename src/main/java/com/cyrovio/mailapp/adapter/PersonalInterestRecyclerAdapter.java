/*
 * Shows a list of named interests as toggleable chips whose background reflects each item's
 * selected flag. Items are filled from a name-to-flag map with addItems, read back as a map with
 * getSelectionMap and overwritten from a map with updateSelection; all three lock on items.
 * Tapping a row flips that item's flag and redraws every row. The layout to inflate is chosen by
 * the caller, but it must contain the two ids looked up in createItemViewHolder.
 */
package com.cyrovio.mailapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrovio.mailapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonalInterestRecyclerAdapter extends RecyclerView.Adapter{
    private LayoutInflater mInflater;
    private Context mContext;
    private int layoutResId;
    public List<InterestItem> items = new ArrayList<InterestItem>();

    public class InterestItem {
        public String name;
        public boolean selected;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView itemText;

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    public PersonalInterestRecyclerAdapter(Context context, int layoutResId) {
        this.mContext = context;
        this.layoutResId = layoutResId;
        mInflater = LayoutInflater.from(context);

    }


    /**
     * Appends one item per entry in HashMap iteration order, which is unspecified, and does not
     * call notifyDataSetChanged; calling it again adds duplicates rather than merging by name.
     */
    public void addItems(HashMap<String, Boolean> interests) {
        if (null == interests || interests.isEmpty()) {
            return;
        }
        synchronized (items) {
            Set<Map.Entry<String, Boolean>> entries = interests.entrySet();
            for (Map.Entry<String, Boolean> entry: entries) {
                InterestItem item = new InterestItem();
                item.name = entry.getKey();
                // The Boolean value is unboxed, so a null value in the map throws
                // NullPointerException.
                item.selected = entry.getValue();
                items.add(item);
            }
        }
    }

    public HashMap<String, Boolean> getSelectionMap() {
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        synchronized (items) {
            for (InterestItem item: items) {
                // Names that occur more than once collapse to one key, the last such item's flag
                // winning.
                map.put(item.name, item.selected);
            }
        }
        return map;
    }

    public void updateSelection(HashMap<String, Boolean> interests) {
        synchronized (items) {
            for (InterestItem item: items) {
                // Each stored name is looked up and its Boolean unboxed, so interests must be
                // non-null and hold a value for every name in items; names only in the map are
                // ignored, and nothing is redrawn here.
                item.selected = interests.get(item.name);
            }
        }
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder)holder, position);
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(layoutResId, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.itemLayout = view.findViewById(R.id.personal_interest_item_ll);
        holder.itemText = (TextView)view.findViewById(R.id.personal_interest_item_tv);
        return holder;
    }

    public void bindViewHolder(ViewHolder holder, final int position) {
        InterestItem msg = items.get(position);
        holder.itemText.setText(msg.name);
        int bg_id = msg.selected ? R.drawable.corners_interest_item_select_bg : R.drawable.corners_interest_item_unselect_bg;
        holder.itemLayout.setBackgroundResource(bg_id);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag at the position captured when the row was bound, then redraws all
                // rows so the background follows.
                items.get(position).selected = !items.get(position).selected;
                notifyDataSetChanged();
            }
        });
    }



}
