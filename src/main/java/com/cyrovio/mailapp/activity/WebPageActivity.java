/*
 * A full-screen activity holds one WebPageActivityFragment. The static start helpers pack a URL, a
 * back-button flag, and optionally a title, an account string or a navigation-bar flag into the
 * intent. onCreate reads them back to build the fragment and put it in the fragment container.
 * Back presses and activity results go to the fragment first. The account is looked up in
 * Preferences, and its uuid is saved and restored when the activity is recreated.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.fragment.WebPageActivityFragment;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

/**
 * Webview容器页面
 * */
public class WebPageActivity extends K9Activity{
	
	/**
	 * Assigned in onCreate, so it is null before that.
	 */
	WebPageActivityFragment fragment;
	Account account =null;
	
	/**
	 * 启动时添加的参数
	 * */
	public static final String EXTRA_ACCOUNT = "account";//账号字段
	public static final String EXTRA_URL = "url2beOpened";//显示的URL
	/**
	 * Read with a default of false in onCreate.
	 */
	public static final String EXTRA_SHOWBACK = "isShowBackBtn";//是否显示返回按钮,如果没传默认不显示
	public static final String EXTRA_TITLE = "title";//显示Tile
	/**
	 * Read with a default of true in onCreate.
	 */
	public static final String EXTRA_IS_SHOWNAVIGATIONBAR = "isShowNavigationBar";//是否显示导航栏,如果没传默认显示
    public static final String EXTRA_FROM_PUSH = "extra_from_push";

	/**
	 * A null or empty URL opens nothing.
	 */
	public static void start(Context context,String url,boolean showBackBtn){
		if(TextUtils.isEmpty(url)){
			return;
		}
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_SHOWBACK, showBackBtn);
		context.startActivity(intent);
	}
	
	public static void startWithNavigationBar(Context context,String url,boolean showBackBtn, boolean isShowNavigationBar){
		if(TextUtils.isEmpty(url)){
			return;
		}
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_SHOWBACK, showBackBtn);
		intent.putExtra(EXTRA_IS_SHOWNAVIGATIONBAR, isShowNavigationBar);
		context.startActivity(intent);
	}
	
	public static void startWithTitle(Context context,String url,boolean showBackBtn,String title){
		if(TextUtils.isEmpty(url)){
			return;
		}
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_SHOWBACK, showBackBtn);
		intent.putExtra(EXTRA_TITLE, title);
		context.startActivity(intent);
	}
	/**
	 * Unlike the other helpers, this one starts the activity without checking the URL.
	 */
	public static void startWithAccount(Context context,String account,String url,boolean showBackBtn){
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_ACCOUNT, account);
		intent.putExtra(EXTRA_SHOWBACK, showBackBtn);
		context.startActivity(intent);
	}
	
	/**
	 * The context is cast to Activity for startActivityForResult, so any other Context throws
	 * ClassCastException.
	 */
	public static void startForResult(Context context,String url,boolean showBackBtn,int requestCode){
		if(TextUtils.isEmpty(url)){
			return;
		}
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_SHOWBACK, showBackBtn);
		((Activity)context).startActivityForResult(intent,requestCode);
	}
	
	public static void startForResultWithAccount(Activity context,String account,String url,boolean showBackBtn,int requestCode){
		if(TextUtils.isEmpty(url)){
			return;
		}
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_ACCOUNT, account);
		intent.putExtra(EXTRA_SHOWBACK, showBackBtn);
		context.startActivityForResult(intent,requestCode);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only while the fragment exists and does not report itself
        // destroyed.
        if(fragment != null && !fragment.isDestroyed()){
        	fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	@Override
    public void onBackPressed() {
        // A false return from the fragment keeps the activity open. Otherwise, or with no
        // fragment, the default back handling runs.
        if(fragment != null && !fragment.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Mail189App app = (Mail189App) getApplication();
		if (app != null) {
			app.setAppSuspended(false);
		}
		// Must be requested before setContentView, or Android rejects the feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(LayoutIds.web_page_activity);
		Intent intent = getIntent();

		String url = intent.getStringExtra(EXTRA_URL);
		String accountAddr = intent.getStringExtra(EXTRA_ACCOUNT);
		String title = intent.getStringExtra(EXTRA_TITLE);
		
		// Looked up by the account extra. When no matching account exists, the field may stay
		// null.
		account = Preferences.getPreferences(this).getAccount(accountAddr); 
		boolean showBack = intent.getBooleanExtra(EXTRA_SHOWBACK, false);
		boolean isShowNavigationBar = intent.getBooleanExtra(EXTRA_IS_SHOWNAVIGATIONBAR, true);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so a recreated activity does not stack a second fragment in the
        // container.
        fragment = WebPageActivityFragment.newInstance(accountAddr, url, showBack,title,isShowNavigationBar);
        transaction.replace(IdRes.fragment_container, fragment);
        transaction.commit();

        // Opens that came from a push log two analytics events.
        if (intent.getBooleanExtra(EXTRA_FROM_PUSH, false)) {
            AppStatistic.trackEvent(K9.app, "PushClick");
            AppStatistic.trackEvent(getApplicationContext(), "push_OpenURL");
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    if(savedInstanceState != null) {
	        // Looks the account up again by the uuid saved in onSaveInstanceState. When nothing
	        // was saved, the value from onCreate is kept.
	        String acctUuid = savedInstanceState.getString(EXTRA_ACCOUNT);
	        if(!TextUtils.isEmpty(acctUuid))
	        	account = Preferences.getPreferences(this).getAccount(acctUuid);
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Only the uuid is stored, under the same key as the intent extra, and it is written
	    // before super saves the rest of the state.
	    if(account != null) {
	        outState.putString(EXTRA_ACCOUNT, account.getUuid());
	    }
	    super.onSaveInstanceState(outState);
	}
}
