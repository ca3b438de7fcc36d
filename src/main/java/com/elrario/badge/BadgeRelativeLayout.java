/*
 * RelativeLayout counterpart of the badge frame layout. It binds a BadgeLifecycle helper in its
 * constructor and passes on window attach and detach events after the framework has handled them.
 * The child-access overrides only call RelativeLayout and are final, so subclasses cannot change
 * how children are counted, found or reordered.
 */
package com.elrario.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class BadgeRelativeLayout extends RelativeLayout {

    private BadgeLifecycle attacher = new BadgeLifecycle();

    public BadgeRelativeLayout(Context context) {
        // Every constructor ends in the three-argument one, which is the only place bind is
        // called.
        this(context, null);
    }

    public BadgeRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attacher.bind(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attacher.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach is passed on after super, matching the order used for attach.
        attacher.onDetachedFromWindow();
    }

    @Override public final int getChildCount() {
        return super.getChildCount();
    }

    @Override public final View getChildAt(int index) {
        return super.getChildAt(index);
    }

    @Override public final int indexOfChild(View child) {
        return super.indexOfChild(child);
    }

    @Override public final void bringChildToFront(View child) {
        super.bringChildToFront(child);
    }
}
