package com.cyrovio.mailapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scroll view around a message (header and body). While the body web view is handling a
 * gesture itself, the scroll view leaves it the touch events.
 */
public class MessageScrollView extends ScrollView {

    /** A child that tells whether it is handling the current gesture. */
    public interface ScrollStateProvider {
        boolean isTouching();

        void clearTouching();
    }

    private SingleMessageView messageView;
    private ScrollStateProvider webView;

    public MessageScrollView(Context context) {
        super(context);
    }

    public MessageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMessageView(SingleMessageView messageView) {
        this.messageView = messageView;
    }

    public SingleMessageView getMessageView() {
        return messageView;
    }

    public void setWebView(MessageWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (webView != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                webView.clearTouching();
            } else if (webView.isTouching() && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                    && !canScrollVertically(1) && !canScrollVertically(-1)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
