package com.cyrovio.mailapp.swipeexpandablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An expandable list that asks its listener for more data when it is scrolled to the last row.
 */
public class SwipeExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
    public interface OnGetMoreDataListener {
        void onGetMoreData();
    }

    private OnGetMoreDataListener onGetMoreDataListener;

    public SwipeExpandableListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public SwipeExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public SwipeExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setOnGetMoreDataListener(OnGetMoreDataListener listener) {
        onGetMoreDataListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && onGetMoreDataListener != null && getCount() > 0
                && getLastVisiblePosition() >= getCount() - 1) {
            onGetMoreDataListener.onGetMoreData();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // more data is asked for only when scrolling stops at the end
    }
}
