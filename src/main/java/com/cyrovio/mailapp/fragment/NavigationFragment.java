/*
 * Base fragment for screens with a NavigationActionBar. onCreateView clears the destroyed flag,
 * takes the task loader from a K9Activity or K9ListActivity host, builds the view through
 * createContentView and registers a red-point listener with MessageController. onDestroyView and
 * onDestroy set the flag and cancel the loader's tasks, and onDestroyView also removes that
 * listener. setupActionBar wires the bar's navigation button to the action listener and sets the
 * initial red point, which the listener then updates on the UI thread.
 */
package com.cyrovio.mailapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.task.CancelRegistry;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.K9ListActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.listener.MailSearchListener;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.controller.MessageController;

public class NavigationFragment extends EventBusFragment{

    public static interface NavigationActionListener {
        public void onActionClick();
    }

    protected Activity activity;

    /**
     * Comes from the host activity's getLoader, yet cancelAll runs on it when this fragment is
     * destroyed; it stays null for any other host.
     */
    protected CancelRegistry taskManager2;
    
    protected MainDrawerLayout drawerLayout;
    
    protected Account account = null;

    protected NavigationActionBar actionBar;

    protected NavigationActionListener actionListener;
    
    private int navButtonId = IdRes.navigation_button;
    
    /**
     * Cleared in onCreateView and set in onDestroyView or onDestroy; callbacks check it before
     * touching the UI.
     */
    public boolean destroyed;
    
    /**
     * Returns early once destroyed, and posts the change with runOnUiThread so the action bar is
     * only touched on the UI thread.
     */
    private MailSearchListener redpointListener = new MailSearchListener(){
		@Override
		public void onStatusChangedForRedpoint(final boolean hasRedpoint) {
			if (destroyed)
				return;
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
		            // Checked again on the UI thread; actionBar stays null until setupActionBar
		            // has run.
		            if (activity instanceof MainFunctionActivity && shouldShowRedpoint()) {
		                if(actionBar!=null){
		                	// Passes 0 when there is a red point and 8 otherwise, the same values
		                	// setupActionBar uses.
		                	actionBar.setRedpointVisibility(hasRedpoint?0:8);
		                }
		            }
				}});
		}
    };
    
    /**
     * onCreateView calls this, and its result becomes the fragment's view.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// subclasses supply the content view
    	throw null;
    }

    public void setDrawerLayout(MainDrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public CancelRegistry getTaskManager2() {
        return taskManager2;
    }

    /** A destroyed fragment cannot take a back press, so its screen just closes. */
    public boolean shouldFinishOnBack() {
        return isDestroyed();
    }

    /** True when the back press may close the screen; a fragment that uses it returns false. */
    public boolean handleBackPressed() {
        return true;
    }

    public boolean isDestroyed() {
		return destroyed;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	destroyed = false;
        activity = getActivity();
        if (activity instanceof K9Activity) {
            // For any other host both branches are skipped and taskManager2 stays null, which the
            // destroy methods check.
            taskManager2 = ((K9Activity)activity).getLoader();
        } else if (activity instanceof K9ListActivity) {
            taskManager2 = ((K9ListActivity)activity).getLoader();
        }
        View view = createContentView(inflater, container, savedInstanceState);
        // Added once per view creation and removed in onDestroyView, so each addition has one
        // matching removal.
        MessageController.getInstance(K9.app).addListener(redpointListener);
        return view;
    }

    @Override
    public void onDestroy() {
    	// Also runs after onDestroyView, so cancelAll may be called a second time on the same
    	// registry.
    	destroyed = true;
        if (taskManager2 != null) {
            taskManager2.cancelAll();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
    	destroyed = true;
        if (taskManager2 != null) {
            taskManager2.cancelAll();
        }
        MessageController.getInstance(K9.app).removeListener(redpointListener);
        super.onDestroyView();
    }
    
    public void setActionListener(NavigationActionListener listener) {
        actionListener = listener;
    }

    protected void setupActionBar(View view) {
        // The view must contain this id. This method must also run after onCreateView has set
        // activity, because the red-point check below reads it.
        actionBar = (NavigationActionBar)view.findViewById(IdRes.navigation_action_bar);
        // A clickable bar consumes its taps, so they do not reach views behind it.
        actionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clicks on the bar itself are ignored
            }
        });
        actionBar.findViewById(navButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an action listener, the button does nothing.
                if(actionListener != null){
                    actionListener.onActionClick();
                }
            }
        });
        if (activity instanceof MainFunctionActivity && shouldShowRedpoint()) {
            int timeFormatCount = ((MainFunctionActivity)activity).initTimeFormat();
            int smallMode = ((MainFunctionActivity)activity).getToolbarMode();
            // The larger count decides, so 0 and 3 give 3 and the red point shows; only a count
            // above 0 shows it.
            int count = timeFormatCount > smallMode ? timeFormatCount : smallMode;
            boolean showRedpoint = count > 0;
            actionBar.setRedpointVisibility(showRedpoint ? 0 : 8);
        }
    }
    
    /**
     * Off by default, which skips both the initial red point and the listener's updates;
     * subclasses return true to enable them.
     */
    protected boolean shouldShowRedpoint() {
    	return false;
    }
}
