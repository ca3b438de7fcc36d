/*
 * Adds one child per adapter item and then the adapter's fold view as the last child. One walk,
 * arrange, serves both measuring and placing. That walk wraps tags into rows, hides tags past the
 * folded limit, and records whether folding would hide anything. Clicking the fold view flips
 * folded and asks the adapter for a new fold view. A measure pass that changes foldUseable
 * schedules the same rebuild.
 */
package com.cyrovio.mailapp.view.CN21.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its adapter's tags out left to right in rows. While folded only the first rows are shown;
 * the adapter's fold view, placed after the last shown tag, switches between folded and unfolded.
 */
public class TagFlowLayout extends ViewGroup {
    /**
     * While folded, arrange hides every tag that would start a row after this one.
     */
    private static final int FOLDED_ROWS = 2;

    /** Return true when the click was handled. */
    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, TagFlowLayout parent);
    }

    private TagAdapter<?> adapter;
    private OnTagClickListener tagClickListener;
    private View foldView;
    /**
     * The number of leading children that are tags; arrange reaches the fold view only through its
     * field.
     */
    private int tagCount;
    private boolean folded = true;
    /**
     * Set by each arrange call: true when the tags need more than FOLDED_ROWS rows at that width.
     */
    private boolean foldUseable;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        reload();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.tagClickListener = listener;
    }

    void reload() {
        removeAllViews();
        tagCount = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < tagCount; i++) {
            final int position = i;
            final View tag = tagView(adapter, i);
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tagClickListener != null) {
                        tagClickListener.onTagClick(tag, position, TagFlowLayout.this);
                    }
                }
            });
            addView(tag);
        }
        // removeAllViews has already dropped the old fold view, so clearing the field keeps
        // replaceFoldView from removing it again.
        foldView = null;
        replaceFoldView();
    }

    private <T> View tagView(TagAdapter<T> a, int position) {
        return a.getView(this, position, a.getItem(position));
    }

    /**
     * Only the fold view is swapped, and it stays the last child. The requested layout then shows
     * or hides the surplus rows for the new folded value.
     */
    private void replaceFoldView() {
        if (foldView != null) {
            removeView(foldView);
        }
        foldView = adapter == null ? null : adapter.getFoldView(this, folded, foldUseable);
        if (foldView != null) {
            foldView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    folded = !folded;
                    replaceFoldView();
                }
            });
            addView(foldView);
        }
        requestLayout();
    }

    private static int widthOf(View v) {
        // The cast holds because checkLayoutParams and the generateLayoutParams overrides give
        // every child MarginLayoutParams.
        MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        return v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int heightOf(View v) {
        MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        return v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    /** Places the children (when layout is true) and returns the height they take. */
    private int arrange(int width, boolean layout) {
        int x = 0, y = 0, lineHeight = 0, row = 1, rows = 1;
        boolean hiding = false;
        for (int i = 0; i < tagCount; i++) {
            View child = getChildAt(i);
            int w = widthOf(child), h = heightOf(child);
            // Example: width 300 and five tags 120 wide. The third tag starts row 2 at x 0. The
            // fifth finds 240 + 120 > 300, so rows becomes 3 and, while folded, it is hidden.
            // foldUseable turns true, and a 60-wide fold view fits at x 240 on row 2.
            if (x > 0 && x + w > width) {
                rows++;
                // Once hiding starts, x stays frozen and rows may keep growing; only whether it
                // passed FOLDED_ROWS is used.
                if (!hiding) {
                    if (folded && rows > FOLDED_ROWS) {
                        hiding = true;
                    } else {
                        row++;
                        y += lineHeight;
                        x = 0;
                        lineHeight = 0;
                    }
                }
            }
            if (hiding) {
                if (layout) {
                    // Empty bounds, so hidden tags draw nothing but remain children.
                    child.layout(0, 0, 0, 0);
                }
                continue;
            }
            if (layout) {
                place(child, x, y);
            }
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
        foldUseable = rows > FOLDED_ROWS;
        // The fold view follows the last shown tag, wraps when it doesn't fit, and its height
        // counts in the result.
        if (foldView != null && foldView.getVisibility() != GONE) {
            int w = widthOf(foldView);
            if (x > 0 && x + w > width) {
                y += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            if (layout) {
                place(foldView, x, y);
            }
            lineHeight = Math.max(lineHeight, heightOf(foldView));
        }
        return y + lineHeight;
    }

    private void place(View child, int x, int y) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int left = getPaddingLeft() + x + lp.leftMargin, top = getPaddingTop() + y + lp.topMargin;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A change means the current fold view was built with an outdated isUseable.
        boolean wasUseable = foldUseable;
        int height = arrange(width - getPaddingLeft() - getPaddingRight(), false) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        if (wasUseable != foldUseable && foldView != null) {
            // The toggle shows whether folding does anything; it is made again after this pass.
            post(new Runnable() {
                @Override
                public void run() {
                    replaceFoldView();
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Repeats the measuring walk with placement on, so positions match the measured height.
        arrange(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
