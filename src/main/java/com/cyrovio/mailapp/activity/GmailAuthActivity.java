/*
 * Runs Google OAuth sign-in for a mail account inside an embedded WebView that goes through a
 * configured proxy, then turns the returned authorization code into IMAP and SMTP settings for the
 * account. onCreate and onNewIntent read the launch extras into an auth mode, prepare the WebView
 * and proxy, and load the consent page. The WebViewClient watches for a redirect to localhost that
 * carries a code or error parameter. The code goes to GmailAuthSetting for token exchange, after
 * which onAuthSuccess builds or updates the account and runs an incoming-server check on the
 * application executor. The check's listener reports back by calling onActivityResult with request
 * code 0, which saves or deletes the account and picks where to go next; proxyCleared tracks
 * whether the system proxy is currently set or reset.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.RelatedEmailLoader;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.setup.AccountSetupCheckSettings;
import com.cyrovio.mailapp.activity.setup.GmailAuthSetting;
import com.cyrovio.mailapp.helper.ProxyHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.LoginGuideInfo;
import com.cyrovio.mailapp.push.PushManager;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.StringHelper;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.service.MailService;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class GmailAuthActivity extends K9Activity {

	
	/**
	 * Set from the isGestureLockLost extra or saved state. It selects relogin mode, turns off the
	 * gesture lock for this screen, and decides whether the reauthorization success path returns
	 * RESULT_OK.
	 */
	private boolean gestureLockLost = false;
	// 重新授权
	private boolean reauthorization = false;
	/**
	 * True when, during new-user sign-in, the address returned by Google already belongs to a
	 * stored account. That account is then reused, and neither the failure path nor the cancel
	 * path deletes it.
	 */
	private boolean accountExisted = false;

	private String uuid;
	private String gmailName;
	
	private ViewGroup webContainer;
	private WebView webView;
	private ProgressBar progressBar;
	private View reloadView;
	private ImageButton backButton;
	private TextView titleView,statusView,hintView;

	/**
	 * Loading dialog shown while the server check runs; it is set to null once dismissed, so a
	 * later dismissal does nothing.
	 */
	private DialogUtils.LoadingDialog progressDialog;
	
	private String proxyUser;
	private String proxyPassword;
	
	/**
	 * True once the current page has reported its own title, so load-state updates leave that
	 * title in place.
	 */
	private boolean titleReceived = false;
	/**
	 * Set by onReceivedError or after too many proxy auth challenges; read and cleared by
	 * updateLoadingState.
	 */
	private boolean loadError = false;
	/**
	 * True while the reload panel is shown; it blocks further load-state updates until retryLoad
	 * clears it.
	 */
	private boolean showingError = false;
	/**
	 * True after the token exchange succeeds, so onResume no longer restores the proxy. Kept
	 * across recreation under isSuccessHavToken.
	 */
	private boolean tokenObtained = false;
	/**
	 * Set only after WebView.onPause was actually invoked, so onResume makes the matching onResume
	 * call only in that case.
	 */
	private boolean webViewPaused = false;
	/**
	 * Records whether the proxy is currently reset, so pause and destroy clear it at most once and
	 * resume restores it only when needed.
	 */
	private boolean proxyCleared = false;
	

	/**
	 * Consent URL last requested; reloadPage falls back to it when the WebView has no current URL.
	 */
	private String authUrl;
	
	private Intent composeIntent;
	private boolean fromMessageCompose;
	private boolean fromLoginGuide;
	private int fromSource;
	
	private MailAccount account;
	private String pageTitle;

	/**
	 * readIntent always overwrites this before the page loads.
	 */
	int authMode = AUTH_MODE_LOGIN;
	
	/**
	 * New-user mode means no uuid was passed, so the account is matched or created from the
	 * returned address. The other three modes need an existing account looked up by uuid.
	 */
	private static final int AUTH_MODE_NEW_USER = 0;
	private static final int AUTH_MODE_NEED_REAUTHOR = 1;
	private static final int AUTH_MODE_LOGIN = 2;
	private static final int AUTH_MODE_RELOGIN = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.a1);
		initViews();
		
		// The first launch reuses the new-intent path, so a fresh launch and a relaunch with new
		// extras read, set up and load the page the same way.
		onNewIntent(getIntent());
	}

	

	/**
	 * With no current URL there is nothing to reload, so the consent URL is requested again.
	 */
	private void reloadPage() {
		if (TextUtils.isEmpty(webView.getUrl())) {
			webView.loadUrl(authUrl);
		} else {
			webView.reload();
		}
	}
	/**
	 * proxyCleared is set only when the reset does not throw, so a failed reset is tried again on
	 * the next pause or destroy.
	 */
	private void clearProxy() {
		try {
			ProxyHelper.resetProxy(getApplicationContext());
			proxyCleared = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private WebViewClient webViewClient = new WebViewClient() {
		// Host and realm of the last HTTP auth challenge on the current page, used to detect
		// identical repeats.
		private String lastHost = null;
		private String lastRealm = null;

		private int retryCount = 0;

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setProgressVisible(false);

			// Skipped while the error panel is up, so a later finish callback cannot hide it.
			// onProgressChanged at 100 uses the same guard, and whichever runs first clears
			// loadError.
			if (!showingError) {
				updateLoadingState();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A new page starts a fresh challenge count, so the retry limit applies to each page
			// load.
			lastHost = null;
			lastRealm = null;
			retryCount = 0;

			// Shows a loading title until onReceivedTitle supplies the real one.
			String pageLoading = getResources().getString(StringRes.m6);
			titleView.setText(pageLoading);
			titleReceived = false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			setProgressVisible(false);
			// Stopping and blanking the view hides the WebView's own error page. The app's reload
			// panel appears instead once loading completes and updateLoadingState sees loadError.
			webView.stopLoading();
			webView.clearView();
			loadError = true;
			
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// Counts repeated challenges for the same host and realm. Credentials are supplied only
			// to the proxy host, for the first three identical challenges; the fourth stops loading
			// and flags an error.
			// onPageStarted resets the count for each page.
			if (lastHost != null && lastHost.equals(host) && lastRealm != null
					&& lastRealm.equals(realm)) {
				retryCount++;
				if (retryCount >= 3) {
					Log.d("GmailAuth", "Too many request auth retry times! host="
							+ lastHost + " realm=" + lastRealm + " times="
							+ retryCount);
					lastHost = null;
					lastRealm = null;
					retryCount = 0;
					loadError = true;
					webView.stopLoading();
					return;
				}
			} else {
				lastHost = host;
				lastRealm = realm;
				retryCount = 0;
			}

			// Credentials go only to the configured proxy host, compared case-insensitively.
			// Challenges from any other host, or when no proxy host is set, are cancelled.
			String proxyHost = GmailAuthSetting.getProxyHost();
			if (host == null || proxyHost == null || !host.equalsIgnoreCase(proxyHost)) {
				handler.cancel();
				return;
			}
			handler.proceed(proxyUser, proxyPassword);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Every certificate error cancels the load.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean flag = super.shouldOverrideUrlLoading(view, url);

			if (TextUtils.isEmpty(url)) {
				return flag;
			}

			URI redirectUri;
			try {
				redirectUri = new URI(url);
				
				// Only a redirect to host localhost is treated as the OAuth callback. Any other
				// host, or a URL that fails to parse, gets the default handling.
				String h = redirectUri.getHost();
				if (h == null)
					return flag;
				if (!h.equalsIgnoreCase("localhost"))
					return flag;

				List<NameValuePair> params = URLEncodedUtils.parse(redirectUri,
						"UTF-8");
				for (NameValuePair param : params) {
					if (param.getName().equals("code")) {
						String code = param.getValue();
						startOAuth(code);
						webView.stopLoading();
						return false;
					} else if (param.getName().equals("error")) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (!isFinishing()) {
									final DialogUtils.LoadingDialog loadingDialog = DialogUtils.showLoadingDialog(GmailAuthActivity.this, getResources().getString(StringRes.ud));

									new Timer().schedule(new TimerTask() {
										@Override
										public void run() {
											if(!isFinishing()){
											loadingDialog.dismiss();
											}
											finish();
										}
									}, 300);
								}
							}
						});
					}
				}
				// A localhost URL that has neither parameter also returns false here.
				return false;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			return flag;
		}
	};

	/**
	 * Picks the failure exit by mode. Reauthorization and relogin close the screen. A new user
	 * whose address matched a stored account also just closes, while a freshly created account
	 * goes through the canceled path, which deletes it. Login mode closes with RESULT_CANCELED.
	 */
	private void onAuthFailed() {
		runIfActive(new Runnable() {
			
			@Override
			public void run() {
				if (authMode == AUTH_MODE_NEED_REAUTHOR || authMode == AUTH_MODE_RELOGIN) {
					CommonUtils.showLongToast(GmailAuthActivity.this, "验证失败!");
					finish();
				}
				else if (authMode == AUTH_MODE_NEW_USER) {
					CommonUtils.showLongToast(GmailAuthActivity.this, "新增用户失败!");
					
					if (accountExisted) {
						finish();
					}
					else {
						onActivityResult(0, RESULT_CANCELED, null);
					}
				}
				else {
					CommonUtils.showLongToast(GmailAuthActivity.this, "重新登录失败!");
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
			
	}
	
	
	
	/**
	 * Receives the outcome of the incoming-server check started in onAuthSuccess and passes it to
	 * onActivityResult with request code 0. It adds extras that say whether a new account was
	 * added or whether to open the inbox.
	 */
	AccountSetupCheckSettings.CheckListener checkListener = new AccountSetupCheckSettings.CheckListener() {
		@Override
		public void onSuccess() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissProgressDialog();

					if (authMode == AUTH_MODE_NEED_REAUTHOR || authMode == AUTH_MODE_RELOGIN) {
						onActivityResult(0, RESULT_OK, null);
					}
					else if (authMode == AUTH_MODE_NEW_USER) {
						// The address already had an account, so the user chooses between opening
						// that mailbox and staying. Cancelling the dialog counts as staying.
						if (accountExisted) {
							if (!isFinishing()) {
								DialogUtils.showCharSequenceConfirmDialog(GmailAuthActivity.this, "", "该账号已存在", "进入邮箱", "取消", new DialogUtils.ConfirmCallback() {
									
									@Override
									public void yesClicked(TextView tv, Dialog dialog) {
										Intent data = new Intent();
										data.putExtra("jumpInbox", true);
										onActivityResult(0, RESULT_OK, data);
									}
									
									@Override
									public void cancelClicked(TextView tv) {
										Intent data = new Intent();
										data.putExtra("jumpInbox", false);
										onActivityResult(0, RESULT_OK, data);
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface smsDialog) {
										Intent data = new Intent();
										data.putExtra("jumpInbox", false);
										onActivityResult(0, RESULT_OK, data);
									}
								});
							}
						}
						else {
							// Marks a newly created account, so onActivityResult opens it or
							// returns to compose.
							Intent data = new Intent();
							data.putExtra("addUser", true);
							onActivityResult(0, RESULT_OK, data);
						}
					}
					else {
						// Login mode passes no extras. Unless the sign-in came from the login
						// guide, onActivityResult then shows a toast and sets RESULT_OK without
						// opening a folder.
						onActivityResult(0, RESULT_OK, null);
					}
				}
			});
		}

		@Override
		public void onFailure() {
			dismissProgressDialog();
			onAuthFailed();
		}
		
		// Dismissal is posted to the UI thread, and the null reset stops a second dismissal.
		public void dismissProgressDialog() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}
	};
	
	/**
	 * Also called directly with request code 0 by the check listener and onAuthFailed; other
	 * request codes are ignored. RESULT_OK finalises the account and navigates, while any other
	 * result deletes the account and closes.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		if (reqCode == 0) {
			if (resCode == RESULT_OK) {
				AppStatistic.trackEvent(this, "MailLogin");
				MailService.actionReschedulePoll(this, null);
				
				// Both report values fall back to an empty string, either when there is no account
				// or when reading the default account throws.
				String accountValue=account!=null?account.getEmail():"";
				String masterValue="";
				try {
					Preferences prefs = Preferences.getPreferences(getApplicationContext());

					Account m = prefs.getDefaultAccount();
					masterValue = m.getEmail();
					
				} catch (Exception e) {
					// do nothing
				}
				
				Mail189App.cloudManager.reportAddUser(accountValue, masterValue, "");

				Mail189App.cloudManager.reportUserStatus(accountValue, masterValue, "");
				// The account is enabled and saved only on this success path.
				if (account!=null) {
					
					AccountUtils.enableAccount(this, account.getEmail());
					account.save(Preferences.getPreferences(this));
				}
				String pushAccountName="";
				if (!TextUtils.isEmpty(pushAccountName)) {
					
					pushAccountName+="@189.cn";
				}
				else {
					pushAccountName =accountValue ;
				}
				// pushAccountName starts empty, so the else branch runs and push is synced with
				// accountValue.
				PushManager.getInstance(this).syncAccount(pushAccountName);
				if (authMode == AUTH_MODE_NEW_USER || authMode == AUTH_MODE_LOGIN) {
					if(fromLoginGuide) {
						// Source 4 looks up related addresses asynchronously and finishes inside
						// the callback, so it returns here instead of reaching the finish below. A
						// successful, non-empty lookup opens the guide; otherwise a toast is
						// shown.
						if(fromSource == 4) {
							// Falls back to this account's address when there are no other account
							// uuids.
							String refAddr = AccountUtils.getOtherAccountUuids(GmailAuthActivity.this);
							if(TextUtils.isEmpty(refAddr)) {
								refAddr = account.getEmail();
							}
							RelatedEmailLoader loader = RelatedEmailLoader.getInstance(GmailAuthActivity.this);
							loader.fetchByAddress(refAddr, new RelatedEmailLoader.RelatedEmailCallback() {
								
								@Override
								public void onRelatedLoaded(int result, ArrayList<LoginGuideInfo> relatedList) {
									if(result == 0 && relatedList != null && relatedList.size() > 0) {
										MailAccountsLoginGuideActivity.start(GmailAuthActivity.this, relatedList);
									} else {
										CommonUtils.showShortToast(GmailAuthActivity.this, getResources().getString(StringRes.x6));
									}
									
									setResult(Activity.RESULT_OK);
									finish();
								}
							});
							return;
						}
						// Source 5 opens the guide with the list the loader already holds.
						if(fromSource == 5) {
							MailAccountsLoginGuideActivity.start(GmailAuthActivity.this, RelatedEmailLoader.guideList);
						}
						setResult(Activity.RESULT_OK);
						finish();
						return;
					} else {
						if (data != null) {
							if (data.getBooleanExtra("addUser", false)) {
								// When sign-in began from compose, the draft's action,
								// attachments, text, subject and recipients are copied into a new
								// compose screen, and the folder screen is skipped.
								if (fromMessageCompose) {
									Intent intent = new Intent(GmailAuthActivity.this, MessageCompose.class);
									
									if (composeIntent != null) {
										String action_extra_str = composeIntent.getStringExtra("action_extra_str");
										if (!TextUtils.isEmpty(action_extra_str)) {
											intent.putExtra("action_extra_str", action_extra_str);
										}
										// Attachments go as a single stream for SEND and as a list
										// for SEND_MULTIPLE.
										if (Intent.ACTION_SEND.equals(action_extra_str)) {
											intent.putExtra(Intent.EXTRA_STREAM, (Parcelable)composeIntent.getParcelableExtra(Intent.EXTRA_STREAM));
										} else if (Intent.ACTION_SEND_MULTIPLE.equals(action_extra_str)) {
											intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, composeIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
										}
										
										intent.putExtra(Intent.EXTRA_TEXT, composeIntent.getCharSequenceExtra(Intent.EXTRA_TEXT));
										intent.putExtra(Intent.EXTRA_SUBJECT, composeIntent.getStringExtra(Intent.EXTRA_SUBJECT));
										intent.putExtra(Intent.EXTRA_EMAIL, composeIntent.getStringArrayExtra(Intent.EXTRA_EMAIL));
										intent.putExtra(Intent.EXTRA_CC, composeIntent.getStringArrayExtra(Intent.EXTRA_CC));
										intent.putExtra(Intent.EXTRA_BCC, composeIntent.getStringArrayExtra(Intent.EXTRA_BCC));
										intent.setData(composeIntent.getData());
										try {
											this.startActivity(intent);
										} catch (Exception e) {
											// A launch failure is only logged, and the activity
											// still finishes.
											Log.i("k9", e.getMessage());
										}
										
										finish();
										return;
									}
								}
								// Opens the account's auto-expand folder, which
								// applyAccountDefaults sets to INBOX for new accounts. This line
								// is also reached from compose when no compose intent was passed.
								MainFunctionActivity.startFolder(GmailAuthActivity.this, account, account.getAutoExpandFolderName());
							}
							else {
								if (data.getBooleanExtra("jumpInbox", false)) {
									MainFunctionActivity.startFolder(GmailAuthActivity.this, account, account.getAutoExpandFolderName());
								}
							}
						}
					}
					
					if (authMode == AUTH_MODE_LOGIN) {
						CommonUtils.showLongToast(GmailAuthActivity.this, "重新登录成功!");
						setResult(RESULT_OK);
					}
				}
				else {

					// Covers reauthorization and relogin modes. Only relogin after a lost gesture
					// lock reports RESULT_OK to the caller.
					CommonUtils.showLongToast(GmailAuthActivity.this, "验证成功!");
					if (gestureLockLost) {
						setResult(RESULT_OK);
					} 
				}
				
				finish();
			}
			else {
				// Removes the account's local store and then the account itself. This path is
				// reached only for accounts created in this run, since the existing-account cases
				// finish instead.
				try {
					if (account!=null) {
						
						account.getLocalStore().delete();
					}
					
					Preferences.getPreferences(GmailAuthActivity.this).deleteAccount(account);
					finish();
					return;
					
				} catch (MessagingException e) {
					
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// Clears the proxy if pause did not already do so.
		if(!proxyCleared){
			clearProxy();
		};
		if (webViewClient != null) {
			webViewClient = null;
		}
		// The WebView is removed from its parent before destroy. If the container is missing, the
		// view is stopped and cleared but not destroyed.
		if (webView != null) {
			webView.stopLoading();
			webView.clearHistory();
			webView.clearCache(true);
			webView.clearSslPreferences();
			webView.clearFormData();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			if (webContainer != null) {
				webContainer.removeView(webView);
				webView.removeAllViews();
				try {
					webView.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
				webView = null;
			}
		}
		
		webViewPaused = false;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls see the latest extras.
		setIntent(intent);
		if (intent != null) {
			readIntent(intent);
		}
		
		// Each arrival re-runs WebView setup, which wipes cookies and saved HTTP auth, and sets
		// the proxy before the page is requested.
		setupWebView();
		restoreProxy();
		titleView.setText("登录-Google账户");
		loadAuthPage();
	}
	
	/**
	 * Applies the configured proxy host and port; a failed set only shows a toast.
	 */
	private void restoreProxy() {
		// restore proxy
		if (!ProxyHelper.setProxy(getApplicationContext(),
				GmailAuthSetting.getProxyHost(), GmailAuthSetting.getProxyPort())) {
			CommonUtils.showLongToast(this, "Failed to set proxy!");
		}
		
		proxyCleared = false;
	}
	/**
	 * On an error, shows the reload panel and, if this page sent no title, an error title.
	 * Otherwise it hides the panel and, if no title arrived, shows the one kept from an earlier
	 * page. loadError is always reset at the end.
	 */
	private void updateLoadingState() {
		if (loadError) {
			showingError = true;
			if (!titleReceived) {
				titleView.setText(getResources().getString(StringRes.zd));
			}
			showStatus();
		} else {
			setReloadVisible(View.GONE);

			if (!titleReceived) {
				titleView.setText(pageTitle);
			}

		}

		loadError = false;
	}

	
	@Override
	protected void onPause() {
		// The proxy is cleared whenever the screen leaves the foreground, and onResume restores it
		// unless a token was already obtained.
		if(!proxyCleared){
			clearProxy();
		}
		try {
			if (webView != null) {
				// WebView.onPause is looked up by reflection. Any failure is printed and leaves
				// webViewPaused false, so onResume makes no matching call.
				Method pauseMethod = webView.getClass().getMethod("onPause");
				pauseMethod.invoke(webView, (Object[])null);
				webViewPaused = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate has already read the launch intent, so these saved values override
		// the ones read there. authMode keeps the value computed from the intent.
		if (savedInstanceState != null) {
			proxyUser = savedInstanceState.getString("proxyAuthUser");
			proxyPassword = savedInstanceState.getString("proxyAuthPwd");

			reauthorization = savedInstanceState.getBoolean("isReauthorization", false);
			uuid = savedInstanceState.getString("uuid");
			gmailName = savedInstanceState.getString("gmailname");

			gestureLockLost = savedInstanceState.getBoolean("isGestureLockLost");
			tokenObtained = savedInstanceState.getBoolean("isSuccessHavToken", false);
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Restores the proxy only while sign-in is still pending; once a token is obtained, the
		// proxy stays cleared.
		if(!tokenObtained && proxyCleared){
			restoreProxy();
		}
		try {
			if (webViewPaused) {
				if (webView != null) {
					Method resumeMethod = webView.getClass().getMethod("onResume");
					resumeMethod.invoke(webView, (Object[])null);
				}
				webViewPaused = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Empty strings are not saved, so a restore yields null for those keys.
		if (!TextUtils.isEmpty(proxyUser)) {
			outState.putString("proxyAuthUser", proxyUser);
		}
		if (!TextUtils.isEmpty(proxyPassword)) {
			outState.putString("proxyAuthPwd", proxyPassword);
		}
		outState.putBoolean("isReauthorization", reauthorization);
		outState.putBoolean("isGestureLockLost", gestureLockLost);
		outState.putBoolean("isSuccessHavToken", tokenObtained);
		if(!TextUtils.isEmpty(uuid)) {
			outState.putString("uuid", uuid);
		}
		if(!TextUtils.isEmpty(gmailName)) {
			outState.putString("gmailname", gmailName);
		}
		super.onSaveInstanceState(outState);
	}


	/**
	 * Finds the views, wires the reload panel to retryLoad and the back button to finish, and
	 * starts with the reload panel hidden.
	 */
	private void initViews() {
		webContainer = (ViewGroup) findViewById(IdRes.va);
		backButton = (ImageButton) findViewById(IdRes.ua);
		titleView = (TextView) findViewById(IdRes.xa);
		webView = (WebView) findViewById(IdRes.ya);
		progressBar = (ProgressBar) findViewById(IdRes.wa);
		
		reloadView = findViewById(IdRes.Ba);
		
		statusView = (TextView) findViewById(IdRes.Aa);
		hintView = (TextView) findViewById(IdRes.za);

		reloadView.setVisibility(View.GONE);
		reloadView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				retryLoad();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		titleView.setText("登录-Google账户");

	}	
		
	private void setupWebView() {
		progressBar.setMax(100);
		progressBar.setProgress(0);
		webView.setWebViewClient(webViewClient);
		// Progress 0 shows the bar. Reaching 100 runs the same load-state update as
		// onPageFinished, under the same showingError guard, whichever comes first.
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				if (0 == progress) {
					setProgressVisible(true);
				} else if (progress >= 100) {
					if (!showingError) {
						updateLoadingState();
					}
					setProgressVisible(false);
				}
				super.onProgressChanged(view, progress);
			}

			// Records that the page supplied a title and keeps it in pageTitle for later pages
			// that send none.
			public void onReceivedTitle(WebView view, String title) {
				titleReceived = true;
				titleView.setText(title);
				pageTitle = title;
				super.onReceivedTitle(view, title);
			}
			
		});

		WebSettings settings = webView.getSettings();
		Log.d("ua_test", "gmail : "+settings.getUserAgentString());
		// A fixed mobile browser user agent replaces the WebView default, which is logged just
		// above.
		String userAgent = "Mozilla/5.0 (Linux; Android 5.1.1; SM-J7109 Build/LMY47V) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/45.0.2454.95 Mobile Safari/537.36";
		settings.setUserAgentString(userAgent);
		// JavaScript is on, while file access and windows opened by script are off. The file-URL
		// options exist only from API 16.
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setAllowFileAccess(false);
		if (Build.VERSION.SDK_INT >= 16) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT >= 11) {
			settings.setDisplayZoomControls(false);
		}
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Wide viewport and overview mode are set only below API 21.
		if (Build.VERSION.SDK_INT < 21) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
		// No caching, together with the cookie and saved HTTP-auth wipes below, means each setup
		// starts with no earlier session cookies or stored proxy credentials.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// clear all cookies
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeSessionCookie();

		// clear http auth
		WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();

	}

	/**
	 * Clears showingError first so the next load-state update can replace or hide the error panel.
	 */
	private void retryLoad() {
		if (webView != null) {
			webView.stopLoading();
			showingError = false;
			reloadPage();
		}
	}
	
	@Override
	protected boolean isGestureLockEnabled() {
		// The gesture lock is not enforced on this screen when the user is signing in again after
		// losing it.
		if (gestureLockLost) return false;
		return super.isGestureLockEnabled();
	}
	
	/**
	 * Exchanges the code through GmailAuthSetting using the proxy credentials. Success marks the
	 * token, clears the proxy and continues in onAuthSuccess with the signed-in address, while an
	 * error or cancel closes the screen.
	 */
	private void startOAuth(String code) {
		GmailAuthSetting.AuthCallback callback = new GmailAuthSetting.AuthCallback() {

			@Override
			public void onSuccess(GmailAuthSetting.AuthInfo info, GmailAuthSetting.UserInfo user) {
				tokenObtained = true;
				clearProxy();
				onAuthSuccess(info, user.email);
			}

			@Override
			public void onError(int resultCode) {
				CommonUtils.showLongToast(GmailAuthActivity.this, "验证失败!");
				finish();
			}

			@Override
			public void onCancel() {	
				finish();
			}
		};
		
		GmailAuthSetting.start(this,
				getLoader(), code, getResources().getString(StringRes.ud), callback,
				GmailAuthSetting.AuthType.CODE, proxyUser, proxyPassword);
		
	}

	/**
	 * Shows the reload panel with one status and hint pair when the network check fails, and a
	 * different pair otherwise.
	 */
	private void showStatus() {
		setReloadVisible(View.VISIBLE);
		if (!CommonUtils.checkNetworkAndNotify(this)) {
			statusView.setText(getResources().getString(StringRes.s4));
			hintView.setText(getResources().getString(StringRes.fa));
		} else {
			statusView.setText(getResources().getString(StringRes.Kb));
			hintView.setText(getResources().getString(StringRes.q4));
		}
	}

	/**
	 * Builds an smtp+ssl+ transport URI with user info email:token:XOAUTH2, for example
	 * user%40gmail.com:tok:XOAUTH2 at smtp.gmail.com port 465, and points the transport tunnel at
	 * the proxy. It returns false when the port is not numeric or the URI cannot be built.
	 */
	private boolean configureSmtp(String email, String token, String host,
			String port, String extra) {
		String userInfo = null;

		userInfo = email + ":" + token + ":XOAUTH2";

		try {
			URI uri = new URI("smtp+ssl+", userInfo, host,
					Integer.parseInt(port), null, extra, null);
			if (account != null) {
				account.setTransportUri(uri.toString());
				account.setTransportTunnelUri("http://"
						+ GmailAuthSetting.getProxyHost() + ":"
						+ GmailAuthSetting.getProxyPort());
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Launches a new sign-in, optionally with the address as a login hint. No uuid is passed, so
	 * the mode is new user.
	 */
	public static void start(Context context, String gmailname, String proxyUser, String proxyPwd) {
		Intent intent = new Intent(context, GmailAuthActivity.class);
		intent.putExtra("gmailname", gmailname);
		intent.putExtra("proxyAuthUser", proxyUser);
		intent.putExtra("proxyAuthPwd", proxyPwd);
		context.startActivity(intent);
	}
	
	/**
	 * Same as start, but also carries the compose intent so a newly added account returns to
	 * compose with its draft.
	 */
	public static void startFromCompose(Context context, String gmailname, String proxyUser, String proxyPwd, Intent composeIntent) {
		Intent intent = new Intent(context, GmailAuthActivity.class);
		intent.putExtra("gmailname", gmailname);
		intent.putExtra("proxyAuthUser", proxyUser);
		intent.putExtra("proxyAuthPwd", proxyPwd);
		intent.putExtra("FromMessageCompose", true);
		intent.putExtra("FromMessageComposeIntent", composeIntent);
		
		context.startActivity(intent);
	}
	
	/**
	 * Uses request code 1000 for a plain login and 1001 for reauthorization; the uuid selects the
	 * existing account.
	 */
	public static void startForResult(Activity activity,
			boolean reauthorization, String uuid, String proxyUser, String proxyPwd) {
		Intent intent = new Intent(activity, GmailAuthActivity.class);
		intent.putExtra("isReauthorization", reauthorization);
		intent.putExtra("uuid", uuid);
		intent.putExtra("proxyAuthUser", proxyUser);
		intent.putExtra("proxyAuthPwd", proxyPwd);
		if (!reauthorization) {
			activity.startActivityForResult(intent, 1000);
		} else {
			activity.startActivityForResult(intent, 1001);
		}
	}
	
	/**
	 * Mode rule: an empty uuid gives NEW_USER. Otherwise a lost gesture lock is checked before
	 * reauthorization, so a uuid with both flags true yields RELOGIN, and a uuid with neither flag
	 * yields LOGIN.
	 */
	private void readIntent(Intent intent) {
		fromSource = intent.getIntExtra("from", 0);
		fromLoginGuide = intent.getBooleanExtra("isFromLoginGuide", false);
		gestureLockLost = intent.getBooleanExtra("isGestureLockLost", false);
		reauthorization = intent.getBooleanExtra("isReauthorization", false);
		uuid = intent.getStringExtra("uuid");
		gmailName = intent.getStringExtra("gmailname");
		proxyUser = intent.getStringExtra("proxyAuthUser");
		proxyPassword = intent.getStringExtra("proxyAuthPwd");
		composeIntent = (Intent) intent.getParcelableExtra("FromMessageComposeIntent");
		fromMessageCompose = intent.getBooleanExtra("FromMessageCompose",
				false);
		
		if (TextUtils.isEmpty(uuid)) {
			authMode = AUTH_MODE_NEW_USER;
		}
		else {
			
			if (gestureLockLost) {
				authMode = AUTH_MODE_RELOGIN;
			}
			else if (reauthorization) {
				authMode = AUTH_MODE_NEED_REAUTHOR;
			}
			else {
				authMode = AUTH_MODE_LOGIN;
			}
		}
	}


	/**
	 * Only switches between GONE and VISIBLE; a bar that is INVISIBLE is left unchanged.
	 */
	private void setProgressVisible(boolean visible) {
		if (visible) {
			if (progressBar.getVisibility() == View.GONE) {
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			if (progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	
	private void setReloadVisible(int visible) {
		if (reloadView.getVisibility() != visible) {
			reloadView.setVisibility(visible);
		}
	}
	
	
	
	/**
	 * New users get the plain consent URL, or a login-hint URL when an address was passed. Other
	 * modes must find their account by uuid and hint its address, closing with a toast if it is
	 * gone; this is also where account is first set for those modes.
	 */
	private void loadAuthPage() {
		authUrl = GmailAuthSetting.buildAuthUrl();
		
		if (authMode != AUTH_MODE_NEW_USER) {
			Preferences preferences = Preferences.getPreferences(this);
			account = (MailAccount) preferences.getAccount(uuid);
			
			if (account == null) {
				CommonUtils.showShortToast(GmailAuthActivity.this, "该用户不存在!");
				finish();
				return;
			}
			
			authUrl = GmailAuthSetting.buildLoginHintUrl(account.getEmail());
		}
		else if (!TextUtils.isEmpty(gmailName)) {
			authUrl = GmailAuthSetting.buildLoginHintUrl(gmailName);
		}
		
		webView.loadUrl(authUrl);
	}

	
	/**
	 * Returns the first stored account whose address matches case-insensitively, or null.
	 */
	public Account findAccount(String address) {
		Preferences preferences = Preferences.getPreferences(this);
		Account[] allAccounts = preferences.getAccounts();
		if (allAccounts != null && allAccounts.length > 0) {
			for (Account account : allAccounts) {
					if (account.getEmail().equalsIgnoreCase(address)) return account;
			}
		}
		return null;
	}
	
	/**
	 * Modes with an existing account require Google to return exactly that address, compared
	 * case-sensitively. New-user mode reuses a matching stored account or creates a blank one. The
	 * account then gets folder names, IMAP and SMTP URIs built from the URL-encoded address and
	 * token, and token fields, and is then checked on its incoming settings only.
	 */
	private void onAuthSuccess(GmailAuthSetting.AuthInfo info, String email) {
		if (isFinishing()) {
			return;
		}
		if (authMode == AUTH_MODE_NEED_REAUTHOR || authMode == AUTH_MODE_RELOGIN || authMode == AUTH_MODE_LOGIN) {
			if (!account.getEmail().equals(email)) {
				CommonUtils.showLongToast(GmailAuthActivity.this, "验证账号与登录账号不一致!");
				finish();
				return;
			}
			
			
		}
		else if (authMode == AUTH_MODE_NEW_USER) {
			MailAccount existedAccount = (MailAccount)findAccount(email);
			if (existedAccount != null) {
				this.account = existedAccount;
				accountExisted = true;
			}
			else {
				Preferences prefs = Preferences.getPreferences(this);
				account = (MailAccount) prefs.newAccount();
				account.setName("");
				account.setEmail(email);
			}
		}
		else {
			CommonUtils.showLongToast(GmailAuthActivity.this, "非法操作来源!");
			finish();
		}
		String imapUserEmail;
		String smtpUserEmail;
		try {
			imapUserEmail = URLEncoder.encode(email, "UTF-8");
			smtpUserEmail = URLEncoder.encode(email,
					"UTF-8");
			String accessToken = URLEncoder.encode(
					info.access_token, "UTF-8");
			

			account.setDraftsFolderName(getString(StringRes.Qc));
			account.setSentFolderName(getString(StringRes.Uc));
			account.setSpamFolderName(getResources().getString(StringRes.Oc));
			account.setTrashFolderName(getResources().getString(StringRes.X3));
			account.setArchiveFolderName(getResources().getString(StringRes.k0));


			if (configureImap(imapUserEmail, accessToken,
					"imap.gmail.com",
					"993", null)) {

				if (configureSmtp(smtpUserEmail, accessToken,
						"smtp.gmail.com",
						"465", null)) {
					applyAccountDefaults(email, info);
					if (this.account.equals(Preferences.getPreferences(this).getDefaultAccount())) {
						Preferences.getPreferences(this).setDefaultAccount(this.account);
					}
					K9.setServicesEnabled(this);
					final AccountSetupCheckSettings checkSettings = new AccountSetupCheckSettings(this,
							this.account, checkListener,
							true, true);	
					// Only incoming settings are checked; the outgoing check is turned off.
					checkSettings.setCheckIncoming(true);
					checkSettings.setCheckOutgoing(false);
					

					if (!isFinishing()) {
						progressDialog = DialogUtils.showLoadingDialog(this,
								getResources().getString(StringRes.m));
						// Cancelling the dialog stops the check and every loader task, deletes the
						// account only if this run created it, and then closes the screen.
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface arg0) {
								checkSettings.cancel();
								getLoader().cancelAll();
								
								try {
									if (authMode == AUTH_MODE_NEW_USER && !accountExisted) {
										account.getLocalStore().delete();
										Preferences.getPreferences(GmailAuthActivity.this).deleteAccount(account);
									}
									
								} catch (MessagingException e) {
									
								}
								finish();
							}
							
						});
					}
					// Registered with the loader so cancel can reach it, then run on the
					// application's default executor.
					getLoader().add(checkSettings);
					((Mail189App) getApplication()).getDefaultExecutor().execute(checkSettings);
				} else onAuthFailed();
			} else onAuthFailed();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			onAuthFailed();
		}
	
	}
	
	/**
	 * Full defaults apply only to accounts created in this run. Reused and existing accounts keep
	 * their settings and only get new tokens.
	 */
	private void applyAccountDefaults(String emailAddress, GmailAuthSetting.AuthInfo info) {
		if (authMode == AUTH_MODE_NEW_USER && !accountExisted) {
			account.setIdleRefreshMinutes(24);
			account.m(true);
			account.j(true);
			account.setDescription(account.getEmail());
			account.setNotifyNewMail(true);
			account.n(true);
			account.setAutomaticCheckIntervalMinutes(-1);
			account.setDisplayCount(Preferences.getPreferences(this).getPreferences().getInt(
					"mailDisplayCount", K9.DEFAULT_DISPLAY_COUNT));
			account.h(true);
			account.d(false);
			account.o(false);
			account.setShowPictures(Account.ShowPictures.ALWAYS);
			account.setExpungePolicy("EXPUNGE_IMMEDIATELY");
			account.setInboxFolderName("INBOX");
			account.setChipColor(0xffd5d5d5);
			account.setSearchableFolders(Account.Searchable.ALL);
			account.setCryptoApp("apg"); // default to APG
			account.setCryptoAutoSignature(true);
			account.setAutoExpandFolderName("INBOX");
			account.setMessageFormat(Account.MessageFormat.HTML);
			account.setDeletePolicy(2);
			account.setPushEnabled(true);
			account.setRemoteSearchMode(1);
			account.setMaxPushFolders(1);
			account.p(true);
			account.setFolderSyncMode(Account.FolderMode.ALL);
			account.setFolderPushMode(Account.FolderMode.ALL);
			account.setSignature(getString(StringRes.R3));

			if (StringHelper.isBlank(account.getName())) {
				account
						.setName(emailAddress
								.substring(
										0,
										emailAddress.contains("@") ? emailAddress
												.indexOf("@")
												: emailAddress
														.length() - 1));
			}
		}
		
		// Tokens and an absolute expiry are stored under named keys. The expiry is now plus
		// expires_in seconds, so expires_in 3600 adds 3,600,000 ms, and 1000L keeps the product in
		// long arithmetic.
		account.b("gmailAccessToken", info.access_token);
		account.b("gmailRefreshToken", info.refresh_token);
		account.b("gmailTokenExpireTimeMs",
				String.valueOf(System.currentTimeMillis() + info.expires_in * 1000L));
	}
	

	protected boolean configureImap(String username, String password,
			String host, String port, String extra) {
		try {
			String userInfo = "XOAUTH2" + ":" + username + ":" + password;
			URI uri = new URI("imap+ssl+", userInfo, host,
					Integer.parseInt(port), "/", extra, null);
			
			if (account != null) {
				account.setStoreUri(uri.toString());
				account.setStoreTunnelUri("http://"
						+ GmailAuthSetting.getProxyHost() + ":"
						+ GmailAuthSetting.getProxyPort());
				// 设置GMAIL默认同步条件
				account.setCompression("MOBILE", true);
				account.setCompression("WIFI", true);
				account.setCompression("OTHER", true);
				account.o(false);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
