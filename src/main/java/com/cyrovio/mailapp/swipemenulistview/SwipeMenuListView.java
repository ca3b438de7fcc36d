/*
 * Lets list rows slide sideways to uncover per-row menus. setMenuAdapter wraps the caller's
 * adapter in MenuAdapter, which puts each row view into a SwipeRow holding left and right menu
 * strips that are rebuilt from the SwipeMenuCreator on every bind. onTouchEvent hands each event
 * to handleSwipeTouch first; that method moves the touched row's content and, on release, settles
 * the row open or closed. openRow is the single row left open, and it is shared by touch handling,
 * closeMenu, the tile click handlers and getView. animateItem and dismissItem animate a visible
 * row's content directly and report back through their listeners.
 */
package com.cyrovio.mailapp.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list whose rows can be swiped sideways to uncover menus: swiping right uncovers the left
 * menu, swiping left the right one. One row is open at a time; a touch elsewhere closes it.
 * Tapping a tile reports the tile view's id; unless the listener returns true the row closes.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Duration of settle and dismissItem, and of each leg of the default animateItem.
     */
    private static final int ANIMATION_MS = 250;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * Distance in pixels a finger must travel sideways before a drag counts as a swipe, read once
     * from the platform configuration.
     */
    private final int touchSlop;
    /**
     * The row left open after a swipe, or null when none is open; cleared when that view is
     * closed, rebound in getView or dismissed.
     */
    private SwipeRow openRow;
    /**
     * The row under the current gesture's down event; null when the down missed a row or was spent
     * closing another row.
     */
    private SwipeRow touchRow;
    private float downX;
    private float downY;
    /**
     * The touched row's offset at the down event, so a drag continues from where an open row sits:
     * a row open at 120 dragged by -50 moves to 70.
     */
    private float startOffset;
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /** Shows the adapter's rows with swipe menus around them. */
    public void setMenuAdapter(BaseAdapter adapter) {
        // A null adapter is passed on as null instead of being wrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public boolean isMenuOpen() {
        // Because settle stores its target at once, this is true as soon as a row starts opening
        // and false as soon as it starts closing.
        return openRow != null && openRow.offset != 0;
    }

    public void closeMenu() {
        if (openRow != null) {
            // openRow is cleared before the close animation ends, so the next gesture already sees
            // no open row.
            openRow.settle(0);
            openRow = null;
        }
    }

    public void closeOpenedMenu() {
        closeMenu();
    }

    /**
     * Follows a sideways swipe on a row. Returns true when the event was used for the swipe (or
     * to close an open row), so the list must not handle it.
     */
    protected boolean handleSwipeTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                // Null when the touch is outside every row or lands on a child that is not a
                // SwipeRow.
                touchRow = rowAt((int) ev.getX(), (int) ev.getY());
                // A down on any other row, or on no row, while a row is open only closes it;
                // consuming the event keeps the list from treating it as a click, and the null
                // touchRow makes the rest of the gesture fall through.
                if (openRow != null && openRow != touchRow) {
                    closeMenu();
                    touchRow = null;
                    return true;
                }
                startOffset = touchRow == null ? 0 : touchRow.offset;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchRow == null) {
                    return false;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Horizontal travel must beat both the slop and the vertical travel. With a slop
                // of 8, dx 12 and dy 5 start a swipe, while dx 12 and dy 15 are left to the list
                // to scroll; once started, the swipe lasts until the gesture ends.
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    // Clearing the pressed state and the pending long press keeps a swiped row
                    // from also being clicked or long-pressed, and stopping parents from
                    // intercepting keeps a scrolling parent from taking the gesture.
                    touchRow.setPressed(false);
                    touchRow.cancelLongPress();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    touchRow.setOffset(startOffset + dx);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Taps and vertical drags are not consumed, so the list handles them as usual.
                if (!swiping || touchRow == null) {
                    return false;
                }
                swiping = false;
                SwipeRow row = touchRow;
                float off = row.offset;
                // Releasing past half a menu's width opens that menu fully. With a 200-pixel left
                // menu, a release at 120 settles the row at 200 and records it as openRow; a
                // release at 80 settles it back at 0.
                if (off > 0 && off > row.left.getWidth() / 2f) {
                    row.settle(row.left.getWidth());
                    openRow = row;
                } else if (off < 0 && -off > row.right.getWidth() / 2f) {
                    row.settle(-row.right.getWidth());
                    openRow = row;
                } else {
                    // openRow is cleared only when it was this row, so another open row stays
                    // recorded.
                    row.settle(0);
                    if (openRow == row) {
                        openRow = null;
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The list scrolls and clicks only on events the swipe handling did not consume.
        return handleSwipeTouch(ev) || super.onTouchEvent(ev);
    }

    /** Nudges the row at position sideways and back, then tells the listener. */
    public void animateItem(int position, final OnAnimationEndListener listener) {
        animateItem(position, listener, ANIMATION_MS);
    }

    /** As animateItem(position, listener), each way taking duration ms. */
    public void animateItem(int position, final OnAnimationEndListener listener, final int duration) {
        // Only visible rows can be found, so for an off-screen position the listener is told at
        // once without any animation.
        final SwipeRow row = rowAtPosition(position);
        if (row == null) {
            if (listener != null) {
                listener.onAnimationEnd();
            }
            return;
        }
        // Slides the content left by a quarter of the row's width and back again; a row 400 pixels
        // wide moves to -100. offset returns to 0 afterwards.
        row.content.animate().translationX(-row.getWidth() / 4f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                row.content.animate().translationX(0).setDuration(duration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        row.offset = 0;
                        if (listener != null) {
                            listener.onAnimationEnd();
                        }
                    }
                });
            }
        });
    }

    /** Slides the row at position out of the list, then tells the listener (which removes it). */
    public void dismissItem(int position, final OnDismissListener listener) {
        final SwipeRow row = rowAtPosition(position);
        if (row == null) {
            if (listener != null) {
                listener.onDismiss();
            }
            return;
        }
        // openRow is cleared first so that a later closeMenu does not try to animate a row that is
        // being dismissed.
        if (openRow == row) {
            openRow = null;
        }
        row.content.animate().translationX(-row.getWidth()).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The translation is reset after the slide so that, when the view is recycled, its
                // content starts in place.
                row.content.setTranslationX(0);
                row.offset = 0;
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    private SwipeRow rowAt(int x, int y) {
        int position = pointToPosition(x, y);
        // pointToPosition gives INVALID_POSITION when no row lies under the point.
        return position == INVALID_POSITION ? null : rowAtPosition(position);
    }

    private SwipeRow rowAtPosition(int position) {
        // Children are indexed from the first visible position, so position 12 with row 10 at the
        // top is child 2; anything that is not a SwipeRow gives null.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeRow ? (SwipeRow) child : null;
    }

    /** A row: the adapter's view over its two menus. */
    final class SwipeRow extends FrameLayout {
        final LinearLayout left;
        final LinearLayout right;
        View content;
        /**
         * Target translation of the content: positive reveals the left menu, negative the right,
         * kept between minus the right menu's width and the left menu's width.
         */
        float offset;
        /**
         * Adapter position of the last bind, which the tile click handlers report to the listener.
         */
        int position;

        SwipeRow(Context context) {
            super(context);
            left = new LinearLayout(context);
            right = new LinearLayout(context);
            addView(left, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.START));
            addView(right, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.END));
        }

        void bind(View newContent, int position) {
            this.position = position;
            // The content view is kept when the inner adapter handed back the same view it was
            // given, and swapped otherwise; the new view keeps its own height, or wraps its
            // content when it has no layout params.
            if (content != newContent) {
                if (content != null) {
                    removeView(content);
                }
                content = newContent;
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                int h = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
                addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
            }
            // A recycled row may have been open, so it is shown closed for its new position.
            setOffset(0);
            // The menus are rebuilt on every bind because the creator may fill them differently
            // for each position.
            SwipeMenu leftMenu = new SwipeMenu(getContext());
            SwipeMenu rightMenu = new SwipeMenu(getContext());
            if (menuCreator != null) {
                menuCreator.create(leftMenu, rightMenu, position);
            }
            fill(left, leftMenu);
            fill(right, rightMenu);
        }

        private void fill(LinearLayout side, final SwipeMenu menu) {
            side.removeAllViews();
            for (SwipeMenuItem item : menu.getMenuItems()) {
                View v = item.getView();
                if (v == null) {
                    continue;
                }
                // A view can have only one parent, so a tile still attached elsewhere is detached
                // before it is added here.
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View tile) {
                        // The tile view's id is passed as the index. The row closes unless a
                        // listener exists and returns true.
                        boolean keepOpen = menuItemClickListener != null
                                && menuItemClickListener.onMenuItemClick(position, menu, tile.getId());
                        if (!keepOpen) {
                            closeMenu();
                        }
                    }
                });
                side.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        /** Moves the content sideways, no further than the menu on that side is wide. */
        void setOffset(float x) {
            // Clamps to the menu widths: with a 200-pixel left menu and a 150-pixel right menu,
            // 250 becomes 200 and -300 becomes -150. Before layout both widths are 0, so the
            // offset stays 0.
            float max = left.getWidth();
            float min = -right.getWidth();
            offset = Math.max(min, Math.min(max, x));
            if (content != null) {
                content.setTranslationX(offset);
            }
        }

        /**
         * offset takes the target at once rather than at the end of the animation, so isMenuOpen
         * and the next drag's start offset already see the final position.
         */
        void settle(final float target) {
            if (content == null) {
                offset = target;
                return;
            }
            offset = target;
            content.animate().translationX(target).setDuration(ANIMATION_MS);
        }
    }

    /** Wraps the caller's adapter: each of its views is put in a swipe row. */
    private final class MenuAdapter extends BaseAdapter {
        private final BaseAdapter inner;

        MenuAdapter(BaseAdapter inner) {
            this.inner = inner;
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the inner adapter, so its data-change notices reach the
            // list directly.
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a SwipeRow convertView is reused. Passing its current content as the inner
            // convertView lets the inner adapter recycle its own view, and the view types stay
            // consistent because getViewTypeCount and getItemViewType are delegated.
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow(getContext());
            // A row rebound for another position is no longer open, and bind resets its offset to
            // 0.
            if (row == openRow) {
                openRow = null;
            }
            row.bind(inner.getView(position, row.content, row), position);
            return row;
        }
    }
}
