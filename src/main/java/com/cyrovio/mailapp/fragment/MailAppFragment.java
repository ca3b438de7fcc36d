package com.cyrovio.mailapp.fragment;

import android.support.v4.app.Fragment;
import com.cn21.android.task.AutoCancelController;
import com.cn21.app.AppEventBus;
import com.cyrovio.mailapp.analytics.AnalyticsLogger;

/**
 * Base fragment that reports lifecycle and visibility changes to AnalyticsLogger and can stay on
 * the app bus from resume to pause.
 */
public class MailAppFragment extends Fragment {
    private AutoCancelController mAutoCancelController;

    /**
     * Created on first call, then reused by this fragment.
     */
    public AutoCancelController getAutoCancelController() {
        if(mAutoCancelController == null) {
            mAutoCancelController = new AutoCancelController();        
        }
        return mAutoCancelController;
    }

    @Override
    public void onResume() {
    	AnalyticsLogger.onFragmentResume(this);
        super.onResume();
        if(shouldRegisterOnResume()) {
            registerWithAppBus();
        }
    }
    
    @Override
    public void onPause() {
    	AnalyticsLogger.onFragmentPause(this);
        super.onPause();
        // Same check as onResume, so each registration gets a matching unregister;
        // shouldRegisterOnResume must return the same value at both calls.
        if(shouldRegisterOnResume()) {
            unregisterFromAppBus();
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
    	AnalyticsLogger.onFragmentHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	AnalyticsLogger.setUserVisibleHint(this, isVisibleToUser);
    }
    
    protected void registerWithAppBus() {
        AppEventBus.getInstance().register(this);
    }
    
    protected void unregisterFromAppBus() {
        AppEventBus.getInstance().unregister(this);
    }
    
    // Subclasses return true to be registered on the app bus while resumed.
    protected boolean shouldRegisterOnResume() {
        return false;
    }

}
