package com.cyrovio.mailapp.swipemenulistview;

/**
 * Fills the left and right menus of the row at a position.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu leftMenu, SwipeMenu rightMenu, int position);
}
