/*
 * Wraps the support DrawerLayout so callers can open or close the drawer view and get a one-shot
 * callback when the move finishes. openWithCallback and closeWithCallback start the move and store
 * a pending listener. The DrawerListenerWrapper, installed through setDrawerListener, then updates
 * drawerOpen, fires that pending listener on the next opened or closed event and clears it.
 * drawerOpen and the pending callback are updated only by the wrapper, so setDrawerListener must
 * have been called, with any listener or null, before either takes effect.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

import com.cyrovio.mailapp.IdRes;

public class MainDrawerLayout extends DrawerLayout {
	private boolean drawerOpen = false;//抽屉状态（打开or关闭）
	private DrawerViewGroup.DrawerListener defaultCallback = new DrawerViewGroup.DrawerListener() {//回调，关闭或打开时调用

		@Override
		public void onOpened() {}
		
		@Override
		public void onClosed() {}
	};
	/**
	 * Set and cleared as a pair with hasPendingCallback; a null value is allowed and later
	 * resolves to defaultCallback.
	 */
	private DrawerViewGroup.DrawerListener pendingCallback;
	private boolean hasPendingCallback = false;
	View drawerView;

	public MainDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindDrawerView();
	}

	public MainDrawerLayout(Context context) {
		super(context);
		bindDrawerView();
	}

	public MainDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bindDrawerView();
	}

	/** 是否开定动画 */
	public void setAnimationEnabled(boolean enable) {
		// do nothing
	}

	/** 获取抽屉状态 */
	public boolean getDrawerOpen() {
		return drawerOpen;
	}

	
	private DrawerViewGroup.DrawerListener resolveCallback(DrawerViewGroup.DrawerListener callBack) {
		if (null == callBack) {
			return defaultCallback;
		} else {
			return callBack;
		}
	}

	private synchronized void setPendingCallback(DrawerViewGroup.DrawerListener callBack) {
		this.pendingCallback = callBack;
		hasPendingCallback = true;
	}
	
	/**
	 * 设置打开或关闭抽屉后的回调事件
	 */
	public void setDefaultCallback(DrawerViewGroup.DrawerListener callBack) {
		if (null == callBack) {
			return;
		}
		this.defaultCallback = callBack;
	}

	@Override
	public void setDrawerListener(DrawerLayout.DrawerListener listener) {
		super.setDrawerListener(new DrawerListenerWrapper(listener));
	}
	
	public void openWithCallback(DrawerViewGroup.DrawerListener callback) {
		openDrawer(drawerView);
		// A second call before the drawer settles replaces the earlier callback, so only the
		// latest one fires.
		setPendingCallback(callback);
	}
	
	public void closeWithCallback(DrawerViewGroup.DrawerListener callback) {
		closeDrawer(drawerView);
		setPendingCallback(callback);
	}
	
	public void bindDrawerView() {
		drawerView = findViewById(IdRes.drawer_view);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children declared in XML are added after the constructors run, so the lookup there may
		// find nothing; looking again here binds the inflated drawer view.
		bindDrawerView();
	}
	
	public void setDrawerView(View drawerView) {
		this.drawerView = drawerView;
	}
	
	public class DrawerListenerWrapper implements DrawerLayout.DrawerListener {
		private DrawerLayout.DrawerListener delegate;

		public DrawerListenerWrapper(DrawerLayout.DrawerListener delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			if (null != delegate) {
				delegate.onDrawerSlide(drawerView, slideOffset);
			}
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			if (null != delegate) {
				delegate.onDrawerOpened(drawerView);
			}
			drawerOpen = true;
			// The pending callback fires on whichever event comes first, so a callback given to
			// openWithCallback gets onClosed if the drawer ends up closed instead.
			if (hasPendingCallback) {
				resolveCallback(pendingCallback).onOpened();
			}
			hasPendingCallback = false;
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			if (null != delegate) {
				delegate.onDrawerClosed(drawerView);
			}
			drawerOpen = false;
			if (hasPendingCallback) {
				resolveCallback(pendingCallback).onClosed();
			}
			hasPendingCallback = false;
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			if (null != delegate) {
				delegate.onDrawerStateChanged(newState);
			}
		}

	}
}
