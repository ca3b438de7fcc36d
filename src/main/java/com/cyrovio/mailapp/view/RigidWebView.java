/*
 * Keeps WebView's size-change handling from running in quick bursts. A size change within 200 ms
 * of the last one passed to WebView is not forwarded; it schedules the debouncer instead, which
 * later forwards the current size. A flag set by that delayed forward drops the next size change
 * if it also falls inside the 200 ms window. It also records whether the view has been touched,
 * for MessageScrollView.ScrollStateProvider.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.cn21.android.utils.BackoffRunner;

/**
 * We're trying to avoid OVER-sizing. As the name suggests, it's rigid.
 */
public class RigidWebView extends WebView implements MessageScrollView.ScrollStateProvider {
    private int mLastWidth;
    private int mLastHeight;

    /**
     * Created lazily on the main looper and shared by every instance.
     */
    private static Handler mainHandler = null;
    private boolean pendingResize;
    private boolean touching;

    private long lastResizeTime = -1;

    private final BackoffRunner debouncer = new BackoffRunner("MessageWebView", new Runnable() {
        @Override
        public void run() {
            refreshSize();
        }
    }, getMainHandler(), 200, 300);

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private void refreshSize() {
        pendingResize = true;
        callSuperOnSizeChanged(getWidth(), getHeight());
    }


    public RigidWebView(Context c) {
        this(c, null);
    }

    public RigidWebView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public RigidWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isTouching() {
        return touching;
    }

    @Override
    public void clearTouching() {
        touching = false;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        mLastWidth = width;
        mLastHeight = height;

        // E.g. a last forward at 1000 ms and a change at 1150 ms count as recent and get
        // rescheduled; a change at 1300 ms is forwarded at once.
        boolean recentlyResized = System.currentTimeMillis() - lastResizeTime < 200;
        // A size change caused by the delayed refresh is not passed on again
        if (pendingResize) {
            pendingResize = false;
            if (recentlyResized) {
                return;
            }
        }

        if (recentlyResized) {
            debouncer.schedule();
        } else {
            callSuperOnSizeChanged(oldWidth, oldHeight);
        }
    }

    /**
     * Always forwards the latest recorded size, then restarts the 200 ms window from now.
     */
    private void callSuperOnSizeChanged(int oldWidth, int oldHeight) {
        super.onSizeChanged(mLastWidth, mLastHeight, oldWidth, oldHeight);
        lastResizeTime = System.currentTimeMillis();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Set on any touch and only cleared by clearTouching.
        touching = true;
        return super.onTouchEvent(ev);
    }
}
