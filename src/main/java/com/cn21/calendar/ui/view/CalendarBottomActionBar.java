/*
 * Builds a bottom bar with a row of tappable text items made from a list of ActionItem objects,
 * plus one separate action button. Callers add items with addItem or addAction, then call show.
 * show clears the row and inflates one item view per entry, in list order. Each view hides its
 * divider if it is first, follows the item's visibility flag, takes an enabled or disabled colour,
 * and forwards clicks to the item. The list has no removal method, so items are only ever
 * appended.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class CalendarBottomActionBar extends RelativeLayout {

    private View rootView;
    private LinearLayout itemContainer;
    /**
     * Holds items in insertion order; the row is rebuilt from this list on each show.
     */
    private List<ActionItem> items = new ArrayList<CalendarBottomActionBar.ActionItem>(10);
    private LayoutInflater inflater;
    private Button actionButton;

    public CalendarBottomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void addItem(ActionItem item) {
        items.add(item);
    }
    
    /**
     * Appends views without clearing the row first, so calling it twice shows each item twice.
     * show clears the row before calling it.
     */
    public void populateItems() {
        int index = 0;
        for (final ActionItem item : items) {
            itemContainer.addView(createItemView(item, index));
            index++;
        }
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(LayoutIds.wxcalendar_bottom_action_bar, null);
        addView(rootView);
        itemContainer = (LinearLayout)this.findViewById(IdRes.action_item_container);
        actionButton = (Button)findViewById(IdRes.action_button);
        // The list is still empty at this point, so this call adds no views. Items appear only
        // after a later populateItems or show.
        populateItems();
    }

    private View createItemView(final ActionItem item, int index) {
        View itemView = inflater.inflate(LayoutIds.wxcalendar_bottom_action_item,
                itemContainer, false);
        View divider = itemView.findViewById(IdRes.action_item_divider);
        // Only the first item, index 0, drops its divider, so dividers sit between items and never
        // before the first one.
        if(index == 0){
            divider.setVisibility(View.GONE);
        }
        TextView labelView = (TextView)itemView.findViewById(IdRes.action_item_label);
        labelView.setText(item.label);
        if(item.isVisible()){
            itemView.setVisibility(View.VISIBLE);
        }
        else{
            itemView.setVisibility(View.GONE);
        }
        // A disabled item still gets a click listener below; performAction then does nothing for
        // it.
        updateItemText(labelView, item.isEnabled());
        // register the click handler
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                item.performAction();
            }
        });
        return itemView;
    }

    private void updateItemText(TextView label, boolean enabled) {
        if (enabled) {
            label.setTextColor(Color.parseColor("#3d8fc5"));
        } else {
            label.setTextColor(Color.parseColor("#cacac8"));
        }
        label.setEnabled(enabled);
    }

    public Button getActionButton() {
        return actionButton;
    }

    public static class ActionItem {

        private ActionListener listener;
        private boolean enabled;
        private String label;
        private boolean visible;

        public ActionItem(String label, boolean enabled, boolean visible, ActionListener listener) {
            super();
            this.label = label;
            this.enabled = enabled;
            this.visible = visible;
            this.listener = listener;
        }

        public ActionListener getListener() {
            return listener;
        }

        public boolean isEnabled() {
            return enabled;
        }
        
        public boolean isVisible(){
            return visible;
        }

        public void performAction() {
            // The action runs only when a listener was given and the item is enabled; a null
            // listener is simply skipped.
            if (getListener() != null && isEnabled()) {
                getListener().onAction();
            }
        }
    }

    public static interface ActionListener {
        public void onAction();
    }

    // The event screen's names for the items and calls above.
    public static class BottomAction extends ActionItem {
        public BottomAction(String label, boolean enabled, boolean visible, ActionCallback callback) {
            super(label, enabled, visible, callback);
        }
    }

    public static interface ActionCallback extends ActionListener {
    }

    public void addAction(BottomAction action) {
        addItem(action);
    }

    public Button getCancelButton() {
        return getActionButton();
    }

    /** Lays out the items added so far and shows the bar. */
    public void show() {
        itemContainer.removeAllViews();
        populateItems();
        setVisibility(View.VISIBLE);
    }
}
