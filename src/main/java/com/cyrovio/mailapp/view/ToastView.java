/*
 * Shows a message by sliding the inflated content in from above, holding it, then sliding it back
 * out and hiding the view. showMessage cancels any pending hide, sets the text and starts a 200 ms
 * slide from minus the slide distance to zero. When that slide ends it calls hideAfterDelay. That
 * method posts a task which, after 3000 ms, slides the view back to the same offset over 200 ms
 * and then sets it GONE. The slideOffset field and the hideHandler queue are the state the two
 * steps share.
 */
package com.cyrovio.mailapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

public class ToastView extends LinearLayout {

    /**
     * Label written by showMessage; inflateViews finds it once.
     */
    private TextView messageView;
    private LayoutInflater inflater;
    private View contentView;
    /**
     * Reloaded from a dimension resource on every showMessage, so the animations never use this
     * initial value.
     */
    private float slideDistance = 100;
    private float slideOffset = 0;
    private final Handler hideHandler = new Handler();

    public ToastView(Context context) {
        super(context);
        inflateViews(context);
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews(context);
    }

    @SuppressLint("NewApi")
    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews(context);
    }

    /**
     * All three constructors call this, so the message view exists however the view is created.
     */
    private void inflateViews(Context context) {
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(LayoutIds.toastView, null);
        // The inflated layout fills this view in both directions.
        addView(contentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageView toastIcon = (ImageView) contentView.findViewById(IdRes.toastIcon);
        messageView = (TextView) contentView.findViewById(IdRes.toastText);
    }

    public void showMessage(String message) {
        // Clearing every queued message cancels a hide scheduled for an earlier message, so the
        // new one stays up for its full time.
        hideHandler.removeCallbacksAndMessages(null);
        this.setVisibility(View.VISIBLE);
        messageView.setText(message);
        ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, ScaleAnimation.RELATIVE_TO_SELF, 0);
        scaleAnim.setDuration(200);
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(200);
        slideDistance = getResources().getDimension(DimenRes.toastSlideDistance);
        // slideOffset is set afresh on each call, and the hide animation reuses it as its end
        // point.
        slideOffset = -slideDistance;
        TranslateAnimation transAnim = new TranslateAnimation(0, 0, slideOffset, 0);
        transAnim.setDuration(200);
        // Fill-after holds the content at offset 0 once the slide-in ends.
        transAnim.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(transAnim);
        this.startAnimation(animationSet);

        // The hide countdown starts only when the slide-in ends, so about 3.4 s pass from this
        // call to GONE: 200 ms in, 3000 ms wait and 200 ms out.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideAfterDelay();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void hideAfterDelay() {
        // The Handler binds to the looper of the thread that constructed the view. Each call
        // schedules a hide after 3000 ms, and showMessage cancels any earlier pending one.
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 1, 0,
                        ScaleAnimation.RELATIVE_TO_SELF, 1,
                        ScaleAnimation.RELATIVE_TO_SELF, 0);
                scaleAnim.setDuration(200);
                // Slides from 0 back to slideOffset, the same negative offset the entry started
                // from; fill-after holds it there until the view is hidden.
                TranslateAnimation transAnim = new TranslateAnimation(0,0,0,slideOffset);
                transAnim.setDuration(200);
                transAnim.setFillAfter(true);
                AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
                alphaAnim.setDuration(200);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(transAnim);
                ToastView.this
                        .startAnimation(animationSet);

                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding only after the slide-out ends keeps the view visible for the
                        // whole exit; the next showMessage makes it visible again.
                        ToastView.this.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }, 3000);
    }
}
