package com.cyrovio.mailapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cn21.android.task.AutoCancelController;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.K9ListActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.listener.MailListener;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;

public class NavigationFunctionBaseFragment extends MailAppFragment {
	public Activity mActivity;
	public Account mAccount = null;	

	protected boolean mIsDestroyed;
	public NavigationActionBar mNavActionBar;
	protected MainDrawerLayout drawerLayout;
	public NavigationListener listener;

	protected AutoCancelController controller;
	public AutoCancelController getController() {return controller;}
	/** The host activity's task registry (null until the view is created). */
	public AutoCancelController getTaskManager() {return controller;}

	public void setDrawerLayout(MainDrawerLayout drawerLayout) {
		this.drawerLayout = drawerLayout;
	}

	public void setListener(NavigationListener listener){
		this.listener = listener;
	}

	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.message_list_fragment_layout, container, false);
	}

	private int navBarButtonId = R.id.nav_home;
	protected void setupNavBar(View view){
		mNavActionBar = (NavigationActionBar) view
				.findViewById(R.id.navigation_bar);
		mNavActionBar.setOnClickListener(new NavBarClickListener(this));
		// navBarButtonId is always nav_home, so the nav bar layout must contain that view.
		View button = mNavActionBar.findViewById(navBarButtonId);
		button.setOnClickListener(new NavHomeClickListener(this));
		// The badge shows when either the mail or the business unread count is positive: counts 0
		// and 3 give 3 and a visible badge.
		if (mActivity instanceof MainFunctionActivity && shouldShowBadge()) {
			int count = ((MainFunctionActivity) mActivity).getUnreadCount();
			int businessCount = ((MainFunctionActivity) mActivity).getBusinessUnreadCount();
			count = count < businessCount ? businessCount : count;
			boolean showBadge = count > 0;
			mNavActionBar.setBadgeVisibility(showBadge ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mActivity and controller are set before createContentView because subclasses use
		// mActivity while building views. controller stays null for hosts that are neither
		// K9Activity nor K9ListActivity.
		mIsDestroyed = false;
		mActivity = getActivity();	
		if( mActivity instanceof K9Activity ) {
			controller = ((K9Activity) mActivity).TE();
		} else if( mActivity instanceof K9ListActivity ){
			controller = ((K9ListActivity) mActivity).TE();
		}

		View view = createContentView(inflater, container, savedInstanceState);
		MessagingController.getInstance(Mail189App.app).addListener(mailListener);
		return view;
	}

	public boolean isDestroyed() {
		return mIsDestroyed;
	}

	@Override
	public void onDestroyView() {
		// Both teardown callbacks set the flag and clean the controller, so clean() can run twice
		// for one fragment.
		mIsDestroyed = true;
		if( controller != null ) {
			controller.clean();
		}

		// Paired with the call on the same mailListener in onCreateView, so both follow the view's
		// lifetime.
		MessagingController.getInstance(Mail189App.app).removeListener(mailListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		mIsDestroyed = true;
		if( controller != null ) {
			controller.clean();
		}
		super.onDestroy();
	}

	//判断是否显示红点提醒
	protected boolean shouldShowBadge() {
		// The base class returns false, so setupNavBar leaves the badge alone unless a subclass
		// overrides this.
		return false;
	}

    public static interface NavigationListener{
		void onFragmentReady();
	}

	private MailListener mailListener = new NavigationMessagingListener(this);

}
