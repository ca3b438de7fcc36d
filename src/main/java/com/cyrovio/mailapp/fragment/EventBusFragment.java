/*
 * Base support fragment that reports pause, resume, hidden and visibility changes to AppStatistic.
 * For subclasses whose needsEventBus returns true, it registers with the SdkProvider event bus on
 * resume and unregisters on pause, so events arrive only while resumed. It also creates a
 * CancelRegistry on first request.
 */
package com.cyrovio.mailapp.fragment;

import android.support.v4.app.Fragment;

import app.task.CancelRegistry;
import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.log.AppStatistic;

public class EventBusFragment extends Fragment {

    private CancelRegistry taskManager;

    public CancelRegistry getTaskManager() {
        if (taskManager == null) {
            taskManager = new CancelRegistry();
        }

        return taskManager;
    }

    protected void registerEventBus() {
        SdkProvider.get().register(this);
    }

    protected void unregisterEventBus() {
        SdkProvider.get().unregister(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    	AppStatistic.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
    	AppStatistic.onFragmentPause(this);
        super.onPause();
        if (needsEventBus()) {
            unregisterEventBus();
        }
    }
    
    @Override
    public void onResume() {
    	AppStatistic.onFragmentResume(this);
        super.onResume();
        if (needsEventBus()) {
            registerEventBus();
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	AppStatistic.setUserVisibleHint(this, isVisibleToUser);
    }
    
    /**
     * Defaults to false, so plain subclasses never touch the event bus. An override must give the
     * same answer at resume and at pause, or registration and unregistration fall out of step.
     */
    protected boolean needsEventBus() {
        return false;
    }
}
