package com.cn21.ui.library.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A relative layout that draws badges over its children. A badge is anything that can paint
 * itself inside the layout's bounds.
 */
public class CN21BadgeRelativeLayout extends RelativeLayout {

    /** Something drawn over the layout's children. */
    public interface BadgePainter {
        void paint(Canvas canvas, Rect bounds);
    }

    private final List<BadgePainter> badges = new ArrayList<BadgePainter>();
    private final Rect bounds = new Rect();

    public CN21BadgeRelativeLayout(Context context) {
        this(context, null);
    }

    public CN21BadgeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void addBadge(BadgePainter badge) {
        if (!badges.contains(badge)) {
            badges.add(badge);
            invalidate();
        }
    }

    public void removeBadge(BadgePainter badge) {
        if (badges.remove(badge)) {
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        bounds.set(0, 0, getWidth(), getHeight());
        for (BadgePainter b : badges) {
            b.paint(canvas, bounds);
        }
    }
}
