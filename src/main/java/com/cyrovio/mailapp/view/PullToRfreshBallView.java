/*
 * Animates a single loading ball. When its start task runs, the ball rises, grows to 1.2x and
 * fades out over 400 ms, then scales back from 0.7x and fades in over 300 ms. startDelayed posts
 * the start task on the view. cancelStart flags any pending task as cancelled and clears the
 * running animation, which is how the refresh views stop a ball cycle.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.cn21.android.utils.CommonUtils;

public class PullToRfreshBallView extends View {
    
    private Context context;
    private AnimationSet bounceAnimation, fadeAnimation;

    public PullToRfreshBallView(Context context) {
        super(context); 
        initAnimations(context);
    }

    public PullToRfreshBallView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        initAnimations(context);
    }

    public PullToRfreshBallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); 
        initAnimations(context);
    }
    
    private void initAnimations(Context context) {
        this.context = context; 
        // Negative so the ball moves upward by the converted 10 units.
        float toYPixels = CommonUtils.dpToPx(this.context, 10.0f) * -1.0f;
        TranslateAnimation bounceUp = new TranslateAnimation(0, 0, 0, toYPixels);
        // Uses the default pivot at the top-left corner, unlike the centred scale in the second
        // stage.
        ScaleAnimation scaleBigger = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f);
        
        AlphaAnimation fadeAway = new AlphaAnimation(1.0f, 0.0f);
        
        // The sets share one interpolator, and the duration set on each set applies to all its
        // children.
        bounceAnimation = new AnimationSet(true);
          
        bounceAnimation.addAnimation(bounceUp);
        bounceAnimation.addAnimation(scaleBigger);
        bounceAnimation.addAnimation(fadeAway);
        bounceAnimation.setDuration(400L);
        // Chains the stages: when the bounce ends, the fade-back stage starts on the same view.
        bounceAnimation.setAnimationListener(new BallAnimationListener() {
            
            @Override
            public void onAnimationEnd(Animation animation) {
                PullToRfreshBallView.this.clearAnimation();
                PullToRfreshBallView.this.startAnimation(fadeAnimation);
            }
        });
        
        ScaleAnimation scaleDown = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation fadeBack = new AlphaAnimation(0.1f, 1.0f);
        
        fadeAnimation = new AnimationSet(true);
          
        fadeAnimation.addAnimation(scaleDown);
        fadeAnimation.addAnimation(fadeBack);
        fadeAnimation.setDuration(300L);
    }
    
    /**
     * Reuses one task; calling twice before it runs posts it twice, so the bounce starts twice.
     */
    public void startDelayed(long delay){
        if(startTask == null){
            startTask = new StartAnimationTask();
        }         
        postDelayed(startTask, delay);
    }
    
    private StartAnimationTask startTask;
    
    /**
     * The posted task is flagged rather than removed, so it returns early if it runs later; a new
     * task is made on the next start.
     */
    public void cancelStart(){
        if(startTask != null){
            startTask.setCancelled(true);
            startTask = null;
        }
        clearAnimation();
    }

    abstract class BallAnimationListener implements Animation.AnimationListener{

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
    }
    
    class StartAnimationTask implements Runnable{

        boolean cancelled = false;
        
        public void setCancelled(boolean cancelled){
            this.cancelled = cancelled;
        }
        
        @Override
        public void run() {
            if(cancelled){
                return;
            }
            PullToRfreshBallView.this.startAnimation(bounceAnimation); 
        }
        
    }

}
