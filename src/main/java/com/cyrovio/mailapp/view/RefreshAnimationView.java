/*
 * Hosts the three-ball loading animation outside the list header. It inflates the ball wrapper
 * layout and starts the balls 0, 200 and 400 ms apart. It posts RefreshTask on its own Handler to
 * repeat the cycle every 1100 ms. Detaching removes the pending cycle task and sets
 * stoppedOnDetach, and attaching again restarts the cycle unless hidden is set.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

/**
 * A standalone ball animation that starts as soon as it is constructed and repeats every 1100ms
 * until the view is set GONE. Detaching pauses it until the view is attached again.
 */
public class RefreshAnimationView extends LinearLayout{
    
    private LayoutInflater inflater;
    
    private View contentView;
    
    private PullToRfreshBallView ballOne, ballTwo, ballThree; 
    
    private RefreshTask refreshTask;

    private final Handler handler = new Handler();

    /**
     * Lets onAttachedToWindow tell a re-attach after a detach apart from the first attach, which
     * needs no restart because the constructor already started.
     */
    private boolean stoppedOnDetach = false;

    public RefreshAnimationView(Context context) {
        super(context);
        initViews(context);
    }

    public RefreshAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        initViews(context);
    }
    
    private void initViews(Context context){
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(LayoutIds.pull_to_refresh_ball_wrapper, null);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(contentView, lp); 
        
        ballOne = (PullToRfreshBallView)contentView.findViewById(IdRes.pull_to_refresh_ball_one);
        ballTwo = (PullToRfreshBallView)contentView.findViewById(IdRes.pull_to_refresh_ball_two);
        ballThree = (PullToRfreshBallView)contentView.findViewById(IdRes.pull_to_refresh_ball_three);
        
        postRefresh();
        
    }
    
    /**
     * Each call queues the next one 1100 ms later through the shared RefreshTask.
     */
    private void postRefresh(){
        ballOne.startDelayed(0);
        ballTwo.startDelayed(200);
        ballThree.startDelayed(400);  
        
        if(refreshTask == null){
            refreshTask = new RefreshTask();
        }
        handler.postDelayed(refreshTask, 1100);
    }

    /**
     * Only ever set to true here; setting the view VISIBLE again leaves it true, so the cycle
     * stays stopped.
     */
    boolean hidden = false;
    
    @Override
    public void setVisibility(int visibility) {
        if(visibility == GONE){
            // stops the repeating ball animation
            hidden = true;
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(stoppedOnDetach){
            stoppedOnDetach = false;
            if(!hidden){
                postRefresh();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes only the pending cycle task; ball starts already posted on the ball views still
        // run once.
        handler.removeCallbacks(refreshTask);
        stoppedOnDetach = true;
        super.onDetachedFromWindow();
    }
    
    private class RefreshTask implements Runnable{

        @Override
        public void run() {
            if(hidden){
                return;
            }
            postRefresh();
        }
        
    }
}
