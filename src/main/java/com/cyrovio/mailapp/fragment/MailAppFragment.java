package com.cyrovio.mailapp.fragment;

import android.support.v4.app.Fragment;
import com.cn21.android.task.AutoCancelController;
import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.log.AppStatistic;

/**
 * Base fragment that reports lifecycle and visibility changes to AppStatistic and can stay on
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
    	AppStatistic.onFragmentResume(this);
        super.onResume();
        if(shouldRegisterOnResume()) {
            registerWithAppBus();
        }
    }
    
    @Override
    public void onPause() {
    	AppStatistic.onFragmentPause(this);
        super.onPause();
        // Same check as onResume, so each registration gets a matching unregister;
        // shouldRegisterOnResume must return the same value at both calls.
        if(shouldRegisterOnResume()) {
            unregisterFromAppBus();
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
    	AppStatistic.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	AppStatistic.setUserVisibleHint(this, isVisibleToUser);
    }
    
    protected void registerWithAppBus() {
        SdkProvider.get().register(this);
    }
    
    protected void unregisterFromAppBus() {
        SdkProvider.get().unregister(this);
    }
    
    // Subclasses return true to be registered on the app bus while resumed.
    protected boolean shouldRegisterOnResume() {
        return false;
    }

}
