package com.cyrovio.mailapp.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The tiles shown on one side of a row when it is swiped.
 */
public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
