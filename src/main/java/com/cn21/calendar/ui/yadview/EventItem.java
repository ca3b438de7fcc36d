/*
 * Holds one event's data item, index, column and bounding edges. EventLayout.distanceToItem reads
 * those edges through the getters. layoutItems returns at once on a null list; otherwise it runs
 * layoutColumn twice, first with movable false and then true. The four on-layout and on-move hooks
 * have empty bodies.
 */
package com.cn21.calendar.ui.yadview;

import java.util.ArrayList;
import java.util.Iterator;

public class EventItem {

    private int index;
    private DataItem item;
    private int columnIndex;
    /**
     * Bounding edges of the event; distanceToItem treats left/right as x limits and top/bottom as
     * y limits.
     */
    private float left;
    private float top;
    private float right;
    private float bottom;

    /**
     * Lays out the items twice: first unselected, then selected.
     */
    public static void layoutItems(ArrayList<EventItem> items, long innerGap) {
        if (items == null) {
            return;
        }
        layoutColumn(items, innerGap, false);
        layoutColumn(items, innerGap, true);
    }

    private static void layoutColumn(ArrayList<EventItem> items, long innerGap,
            boolean movable) {
        new ArrayList<EventItem>();
        ArrayList<EventItem> dayEvents = new ArrayList<EventItem>();
        // Reduces innerGap to its sign: -1, 0 or 1.
        int flag = (innerGap < 0) ? -1 : (innerGap == 0) ? 0 : 1;
        Iterator<EventItem> iterator = items.iterator();
        if (iterator.hasNext()) {
            iterator.next().getItem().isSelected();
            throw null;
        }

        for (EventItem cur : dayEvents) {
            cur.setIndex(0);
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return the columnIndex
     */
    public int getColumnIndex() {
        return columnIndex;
    }

    public DataItem getItem() {
        return item;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    /**
     * Empty hook; a subclass can override it, like the three below.
     */
    public void onLayoutStart(EventItem item) {
    }

    public void onLayoutEnd(EventItem item) {
    }

    public void onMoveStart(EventItem item) {
    }

    public void onMoveEnd(EventItem item) {
    }

}
