/*
 * Draws badges over a parent view, pairing each BadgeItem with a Rect stored under the same
 * integer key. Badges are added and removed one key at a time, while rects arrive as a whole array
 * through setRects. onDraw walks the rect keys and has each matching badge's style draw it inside
 * its rect. On a changed layout the view sizes its layout params to the parent's size minus
 * padding, so it covers the parent's content area.
 */
package com.elrario.badge.core.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.model.file_descriptor.a;
import com.elrario.badge.core.item.BadgeItem;
import com.elrario.badge.core.style.BadgeStyle;

public final class BadgeOverlay extends View implements a {

    private final SparseArray<BadgeItem> badges;
    private SparseArray<Rect> rects;

    public BadgeOverlay(Context context) {
        super(context);
        setEnabled(false);
        badges = new SparseArray<>();
        rects = new SparseArray<>();
    }

    @Override protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Resizing is checked only when the bounds actually changed.
        if (!changed) return;
        try {
            ViewGroup.LayoutParams lp = getLayoutParams();
            ViewGroup parent = (ViewGroup) getParent();
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            int height = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
            // setLayoutParams triggers a new layout pass, so it is called only when the size
            // differs; otherwise every pass would request another. Example: a parent 400 wide with
            // 16 padding on each side gives a width of 368.
            if (lp.width != width || lp.height != height) {
                lp.width = width;
                lp.height = height;
                setLayoutParams(lp);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public final void addBadge(int key, BadgeItem badge) {
        // Drawn at the rect stored under the same key. A badge already under the key is replaced.
        badges.put(key, badge);
    }

    public final void removeBadge(int key) {
        BadgeItem badge = badges.get(key);
        if (badge != null) {
            // The badge is hidden before it is dropped, so code still holding it sees it as
            // invisible.
            badge.setVisible(false);
            badges.remove(key);
        }
    }

    public final void setRects(SparseArray<Rect> rects) {
        // The caller's array is kept by reference, so later changes to it show up at the next
        // draw; this method does not trigger a redraw.
        this.rects = rects;
    }

    public final SparseArray<BadgeItem> getBadges() {
        SparseArray<BadgeItem> clone;
        // The copy protects the internal map from callers, but the BadgeItem objects are shared.
        // SparseArray.clone is only used from API 14 on; older versions copy entry by entry.
        if (Build.VERSION.SDK_INT >= 14) {
            clone = badges.clone();
        } else {
            clone = new SparseArray<>();
            for (int i = 0; i < badges.size(); i++) clone.put(badges.keyAt(i), badges.valueAt(i));
        }
        return clone;
    }

    @Override protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rects without a badge and badges without a style are skipped, and a badge with no rect
        // is never drawn.
        for (int i = 0, maxi = rects.size(); i < maxi; i++) {
            int k = rects.keyAt(i);
            Rect rect = rects.get(k);
            BadgeItem badge = badges.get(k);
            if (badge == null) continue;
            BadgeStyle style = badge.getStyle();
            if (style != null) {
                style.draw(canvas, rect, badge);
            }
        }
    }
}
