package com.cyrovio.mailapp.swipemenulistview;

import android.content.Context;
import android.view.View;

/**
 * One tile of a swipe menu: a view whose id is reported when it is tapped. A delete-style tile
 * marks the destructive action.
 */
public class SwipeMenuItem {
    private final Context context;
    private View view;
    private boolean deleteStyle;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public boolean isDeleteStyle() {
        return deleteStyle;
    }

    public void setDeleteStyle(boolean deleteStyle) {
        this.deleteStyle = deleteStyle;
    }
}
