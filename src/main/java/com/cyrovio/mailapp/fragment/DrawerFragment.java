/*
 * Base fragment for a drawer's contents that keeps the host activity and a DrawerCallback for
 * subclasses to notify.
 */
package com.cyrovio.mailapp.fragment;

import android.app.Activity;

import com.cyrovio.mailapp.view.DrawerViewGroup;
import com.cyrovio.mailapp.view.MainDrawerLayout;

public class DrawerFragment extends EventBusFragment {

	public interface DrawerCallback {
		void onItemSelected(DrawerViewGroup.DrawerListener layout);

		/** Closes the drawer, then calls the listener: the name the calendar drawer uses. */
		default void closeDrawer(DrawerViewGroup.DrawerListener listener) {
			// The default only forwards the listener to onItemSelected and adds no step of its
			// own.
			onItemSelected(listener);
		}
	}

	protected DrawerCallback callback;
	
	protected Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void setCallback(DrawerCallback callback) {
		this.callback = callback;
	}

	/**
	 * Empty here, so attaching a layout has no effect unless a subclass overrides this.
	 */
	public void attachDrawerLayout(MainDrawerLayout layout) {

	}

}
