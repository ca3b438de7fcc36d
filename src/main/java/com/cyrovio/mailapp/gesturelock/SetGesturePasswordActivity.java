/*
 * Shows a 3x3 lock-pattern screen whose Intent extras pick one of four jobs: record a new pattern,
 * check the stored pattern before unlocking, check it and then record a replacement, or check it
 * and then clear it. onCreate reads the extras and the stored pattern from GesturePasswordStore,
 * and initPatternListener then installs the listener for the chosen job. A new pattern passes
 * through handlePattern twice, once when drawn and once when confirmed, and is saved only if both
 * draws match. Wrong entries raise the persisted attempt counter in onWrongPattern; at five,
 * control is handed to MailSetCustomActivity, whose OK result comes back through onActivityResult.
 * Most exits go through closeGesture, which clears Mail189App.gestureLocked and finishes the
 * static activeInstance.
 */
package com.cyrovio.mailapp.gesturelock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.HashUtils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetGesturePasswordActivity extends Activity
{
    /**
     * Set from the "isResetPwd" extra: the stored pattern must be drawn first, and then the
     * listener switches to recording a new one.
     */
    private boolean resetMode = false;
    /**
     * Set from the "isCloseGesturePwd" extra: a correct pattern removes the stored one and returns
     * RESULT_OK to the caller.
     */
    private boolean closeGestureMode = false;
    /**
     * Copy of the first valid pattern, painted in the preview grid by highlightCells; null makes
     * highlightCells reset every preview cell.
     */
    protected List<LockPatternView.Cell> recordedPattern = null;
    /**
     * Set from the "isLaunch" extra, which defaults to true. Together with maximizedMode it shows
     * the account header and the switch link, hides the hint and the preview, and makes Back need
     * a double press.
     */
    private boolean launchMode = true;
	/**
	 * When true, finishWithAccount only closes this screen and does not open the default account's
	 * folder.
	 */
	private boolean maximizedMode = false;
	/**
	 * Time of the last Back press in milliseconds, compared against a 2000 ms window to detect a
	 * double press.
	 */
	private long lastBackPressTime;
	
	
	/**
	 * When true, selected cells use the normal drawable, so the drawn path is not shown.
	 */
	private boolean hidePath = false;

    private TextView hintView;
    private LockPatternView lockPatternView;
    private View pathContainerView;
    private TextView switchView;
    private LinearLayout accountLayout;
    private TextView accountNameView;
    private ImageView avatarView;
    /**
     * Set in onCreate and used as the Context for store calls and as the activity finished by
     * closeGesture; a newer instance overwrites it.
     */
    public static Activity activeInstance = null;

    /**
     * Preview views indexed [row][column], matching Cell.getRow() and getColumn(); the array is
     * replaced in initGridCells.
     */
    private View[][] gridCells = new View[3][3];
    private Context context;

    /**
     * toString() form of the first valid pattern, compared with the toString() of the confirming
     * draw.
     */
    private String firstPattern = "";
    /**
     * A first draw with fewer cells, for example 3, is rejected in handlePattern.
     */
    private int minPatternSize = 4;// 最小密码长度
    /**
     * True between an accepted first draw and the confirming draw; it chooses the branch taken in
     * handlePattern.
     */
    private boolean confirmingPattern = false;
    /**
     * Lets onWrongPattern open the settings screen only once per instance; later misses only show
     * the error toast.
     */
    private boolean attemptLimitReached = false;
    /**
     * Decoded stored pattern, compared directly with pattern.toString().
     */
    private String savedPassword = null;
    /**
     * True when the stored value is null or blank. It selects recording mode and lets Back close
     * the screen.
     */
    private boolean noPasswordSet = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode == 10 && resultCode == Activity.RESULT_OK){
    		GesturePasswordStore.clearPassword(this);
    		GesturePasswordStore.resetAttemptCount(this);
    		// A missing result Intent counts as false, so the flow continues to finishWithAccount.
    		boolean comeBackSelf = data != null ? data.getBooleanExtra("gesture_lock_comeback_setting", false) : false;
    		if(comeBackSelf) {
                closeGesture();
    		}
    		else {
    			finishWithAccount();
    		}
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        // Set before anything else, because the store calls and helpers below use activeInstance
        // as their Context.
        activeInstance = this;
        Intent theIntent = getIntent();
        resetMode = theIntent.getBooleanExtra("isResetPwd", false);
        closeGestureMode = theIntent.getBooleanExtra("isCloseGesturePwd", false);
        
		// The window feature has to be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activity_set_gesture_password);
		
		maximizedMode = getIntent().getBooleanExtra("maximization", false);
		
		switchView = (TextView) findViewById(IdRes.gesture_switch_text);

		launchMode = theIntent.getBooleanExtra("isLaunch", true);
		hidePath = getIntent().getBooleanExtra("isHidePath", false);
		// The switch link is visible only on the launch or maximized lock screen, and it opens the
		// settings screen without reset.
		if (maximizedMode || launchMode) {
			switchView.setVisibility(View.VISIBLE);
		} else {
			switchView.setVisibility(View.GONE);
		}
		switchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCustomSettings(false);
			}
		});

		lockPatternView = (LockPatternView) findViewById(IdRes.gesture_lock_view);
		
		// In hide mode every drawable except the last one is the normal node, so a drawn path
		// looks unchanged; only the last drawable differs from the normal node.
		if (hidePath){
			lockPatternView.setCellDrawables(DrawableRes.gesture_node_normal, DrawableRes.gesture_node_normal, DrawableRes.gesture_node_normal, DrawableRes.gesture_node_normal,DrawableRes.gesture_node_wrong);
			lockPatternView.setHidePath(hidePath);		
		}else{
			lockPatternView.setCellDrawables(DrawableRes.gesture_node_normal, DrawableRes.gesture_node_selected, DrawableRes.gesture_node_normal, DrawableRes.gesture_node_selected,DrawableRes.gesture_node_wrong);
		}
		
		lockPatternView.setWrongPathColor(Color.RED);
		lockPatternView.setPathColor(0x16bcaa);
		lockPatternView.setTactileFeedbackEnabled(false);

		hintView = (TextView) findViewById(IdRes.gesture_hint_text);
		
		// loadPassword returns "" when nothing is stored; text that is only whitespace also counts
		// as no password.
		savedPassword = GesturePasswordStore.loadPassword(activeInstance);
		if (savedPassword == null || "".equals(savedPassword.trim())) {
			noPasswordSet = true;
		}
		
		// This must run before the visibility block below, because it is what assigns
		// pathContainerView.
		initGridCells();

		// The account header is shown only on the launch or maximized screen; with no default
		// account, showAccountAvatar clears the pattern and closes.
		if(maximizedMode || launchMode){
			showAccountAvatar();
		}
		
		if (maximizedMode || launchMode) {
			hintView.setVisibility(View.GONE);
			pathContainerView.setVisibility(View.GONE);
		} else {
			hintView.setVisibility(View.VISIBLE);
			pathContainerView.setVisibility(View.VISIBLE);
		}
		
        initPatternListener();
        // The counter survives restarts, so an instance opened with five or more recorded misses
        // goes straight to the settings screen.
        int attempt = GesturePasswordStore.getAttemptCount(activeInstance);
        if (attempt >= 5){
        	openCustomSettings(false);
        }
    }
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (maximizedMode || launchMode) {
				long now = System.currentTimeMillis();
				if (now - lastBackPressTime > 2 * 1000) {
					CommonUtils.showShortToast(activeInstance,
							getResources().getString(StringRes.exit_now_press_back_again));
					lastBackPressTime = now;
				} else {
					((Mail189App) getApplication()).logout();
					closeGesture();
				}
				// Returning false consumes the press, so the first Back press does not finish the
				// lock screen.
				return false;
			} else if (noPasswordSet) {
				// With no pattern stored, Back clears gestureLocked through closeGesture and then
				// falls through to the default Back handling.
				closeGesture();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
    
    @Override
    protected void onPause()
    {
        super.onPause();
        AppStatistic.onCustom(this, "189Activity");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppStatistic.onStop(this);
    }

    /**
     * Called only in launch or maximized mode. It fills in the account name and avatar from the
     * default account.
     */
    private void showAccountAvatar() {
        accountLayout = (LinearLayout) findViewById(IdRes.gesture_account_layout);
        accountLayout.setVisibility(View.VISIBLE);

        accountNameView = (TextView) findViewById(IdRes.gesture_account_name);
        avatarView = (ImageView) findViewById(IdRes.gesture_account_avatar);

        final Account account = Preferences.getPreferences(SetGesturePasswordActivity.activeInstance).getDefaultAccount();
        if(account == null) {
        	// Without a default account there is nothing to unlock into, so the stored pattern is
        	// removed and the screen closes.
        	GesturePasswordStore.clearPassword(this);
            closeGesture();
            return;
        }
        String accountName = account.getEmail();
        accountNameView.setText(accountName);

        AvatarLoader2 avatarLoader = new AvatarLoader2();
        // The loader is set up with the email and the account token, and its cache is limited to
        // 20 entries.
        avatarLoader.init(accountName, CommonUtils.getAccountToken(account), ((Mail189App)K9.app).getAvatarLoaderConfig());
        avatarLoader.setMaxCacheSize(20);

        loadAvatar(account, avatarLoader);

    }

    /**
     * Maps each preview view ID onto its [row][column] slot, so a Cell's coordinates index the
     * matching view directly.
     */
    private void initGridCells() {
        pathContainerView = findViewById(IdRes.gesture_path_preview);
        gridCells = new View[3][3];
        gridCells[0][0] = findViewById(IdRes.gesture_cell_0_0);
        gridCells[0][1] = findViewById(IdRes.gesture_cell_0_1);
        gridCells[0][2] = findViewById(IdRes.gesture_cell_0_2);
        gridCells[1][0] = findViewById(IdRes.gesture_cell_1_0);
        gridCells[1][1] = findViewById(IdRes.gesture_cell_1_1);
        gridCells[1][2] = findViewById(IdRes.gesture_cell_1_2);
        gridCells[2][0] = findViewById(IdRes.gesture_cell_2_0);
        gridCells[2][1] = findViewById(IdRes.gesture_cell_2_1);
        gridCells[2][2] = findViewById(IdRes.gesture_cell_2_2);
    }

    /**
     * Installs exactly one OnPatternListener, chosen in this order: no stored pattern, then
     * resetMode, then closeGestureMode, then plain unlock. Only onPatternDetected does any work.
     */
    private void initPatternListener() {
    	if (noPasswordSet) {// 未保存密码，启动设置密码
    		hintView.setText(context.getResources().getString(StringRes.set_gesture_password_hint));
    		lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
    			@Override
    			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
    				handlePattern(pattern);
    			}

    			@Override
    			public void onPatternStart() {}

    			@Override
    			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}

    			@Override
    			public void onPatternCleared() {}

    		});
    	} else {// 已保存密码
    		hintView.setText(context.getResources().getString(StringRes.input_gesture_password_hint));
    		if (resetMode) {// 重置密码，启动验证密码
    			lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
    				@Override
    				public void onPatternDetected(List<LockPatternView.Cell> pattern) {
    					// The stored value is compared with the List.toString() of the drawn
    					// cells, which is the same form that handlePattern saves.
    					if (savedPassword.equals(pattern.toString())) {
    						// On a match the counter is reset, the view clears after 200 ms, the
    						// preview is wiped because recordedPattern is still null, and the
    						// listener is replaced so that later draws go through handlePattern.
    						GesturePasswordStore.resetAttemptCount(SetGesturePasswordActivity.activeInstance);
    						lockPatternView.clearPattern(200L);
    						hintView.setText(context.getResources().getString(StringRes.set_gesture_password_hint));
    						highlightCells();
    						lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

    							@Override
    							public void onPatternDetected(List<LockPatternView.Cell> pattern) {
    								handlePattern(pattern);
    							}

    							@Override
    							public void onPatternStart() { }

    							@Override
    							public void onPatternCellAdded(List<LockPatternView.Cell> pattern) { }

    							@Override
    							public void onPatternCleared() { }

    						});
    					} else {
    						// The true flag tells the settings screen, if the limit is reached,
    						// that this was a reset flow.
    						onWrongPattern(true);
    					}
    				}

    				@Override
    				public void onPatternStart() {}

    				@Override
    				public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}

    				@Override
    				public void onPatternCleared() {}

    			});
    		} else {
    			if (closeGestureMode) { // 校验密码后，关闭密码
    				lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
    					@Override
    					public void onPatternDetected(List<LockPatternView.Cell> pattern) {
    						if (savedPassword.equals(pattern.toString())) {
    							// The pattern and the counter are both removed before the result
    							// is set, so the caller sees RESULT_OK only after the lock has
    							// been cleared.
    							GesturePasswordStore.clearPassword(SetGesturePasswordActivity.activeInstance);
    							GesturePasswordStore.resetAttemptCount(SetGesturePasswordActivity.activeInstance);
    							setResult(Activity.RESULT_OK);
    							closeGesture();
    						} else {
    							onWrongPattern(true);
    						}
    					}

    					@Override
    					public void onPatternStart() {}

    					@Override
    					public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}

    					@Override
    					public void onPatternCleared() {}

    				});
    			} else { // 启动前验证密码
    				lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
    					@Override
    					public void onPatternDetected(List<LockPatternView.Cell> pattern) {
    						if (savedPassword.equals(pattern.toString())) {
    							GesturePasswordStore.resetAttemptCount(SetGesturePasswordActivity.activeInstance);
    							// A correct unlock resets the counter, opens the default account
    							// unless in maximized mode, and closes.
    							finishWithAccount();
    						} else {
    							onWrongPattern(false);
    						}
    					}

    					@Override
    					public void onPatternStart() {}

    					@Override
    					public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}

    					@Override
    					public void onPatternCleared() {}

    				});
    			}
    		}
    	}
    }

    /**
     * With recordedPattern set, this paints only the recorded cells and leaves the others
     * unchanged. Callers therefore run it with null after a mismatch, so that stale cells are
     * reset.
     */
    private void highlightCells() {
        if (recordedPattern == null) {
            gridCells[0][0].setBackgroundColor(getResources().getColor(ColorRes.gesture_preview_cell_normal));
            gridCells[0][1].setBackgroundColor(getResources().getColor(ColorRes.gesture_preview_cell_normal));
            gridCells[0][2].setBackgroundColor(getResources().getColor(ColorRes.gesture_preview_cell_normal));

            gridCells[1][0].setBackgroundColor(getResources().getColor(ColorRes.gesture_preview_cell_normal));
            gridCells[1][1].setBackgroundColor(getResources().getColor(ColorRes.gesture_preview_cell_normal));
            gridCells[1][2].setBackgroundColor(getResources().getColor(ColorRes.gesture_preview_cell_normal));

            gridCells[2][0].setBackgroundColor(getResources().getColor(ColorRes.gesture_preview_cell_normal));
            gridCells[2][1].setBackgroundColor(getResources().getColor(ColorRes.gesture_preview_cell_normal));
            gridCells[2][2].setBackgroundColor(getResources().getColor(ColorRes.gesture_preview_cell_normal));
            return;
        }
        for (LockPatternView.Cell b : recordedPattern) {
            gridCells[b.getRow()][b.getColumn()].setBackgroundResource(DrawableRes.gesture_preview_cell_selected);
        }
    }

    /**
     * Takes the stored count, adds one both locally and in the store, and compares the local
     * value. For example, a stored 4 becomes 5, which shows the no-attempts-left toast and opens
     * settings with isReset; a stored 2 becomes 3 and only shows the error toast.
     */
    private void onWrongPattern(boolean isReset) {
    	int attempt = GesturePasswordStore.getAttemptCount(activeInstance);
        lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        lockPatternView.clearPattern(300L);

        attempt++;
        GesturePasswordStore.incrementAttemptCount(activeInstance);
        Log.i("MyTest", "attempt:" + attempt);

        if (attempt >= 5 && !attemptLimitReached) {
            attemptLimitReached = true;
            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.remain_attemps_0_hint));
            openCustomSettings(isReset);
        } else {
            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.password_error_hint));
        }
    }

    /**
     * Packs the flags as extras. In close mode the screen is started for a result with request
     * code 0, so that the caller receives the RESULT_OK set on success; that path casts context to
     * Activity.
     */
    public static void start(Context context, boolean isResetPwd, boolean isClosePwd, boolean isLaunch, boolean maximization, boolean isHidePath){
    	Intent intent = new Intent(context, SetGesturePasswordActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("isResetPwd", isResetPwd);
    	bundle.putBoolean("isCloseGesturePwd", isClosePwd);
    	bundle.putBoolean("isLaunch", isLaunch);
    	bundle.putBoolean("maximization", maximization);
    	bundle.putBoolean("isHidePath", isHidePath);
    	intent.putExtras(bundle);
    	if(isClosePwd) {
    		((Activity)context).startActivityForResult(intent, 0);
    	}
    	else {
    		context.startActivity(intent);
    	}
    }

    /**
     * Unless in maximized mode, opens the default account's auto-expand folder before closing the
     * lock screen.
     */
    private void finishWithAccount (){
		if (!maximizedMode){
			Account account = Preferences.getPreferences(activeInstance).getDefaultAccount();
			MainFunctionActivity.startMessageDetail(activeInstance, account, account.getAutoExpandFolderName(), null, null, null);
		}
		closeGesture();
    }
    
    /**
     * Finishes activeInstance, which is the most recently created lock screen and not necessarily
     * the receiver.
     */
    private void closeGesture(){
    	Mail189App.gestureLocked = false;
		activeInstance.finish();
    }
    
    /**
     * Picks the avatar name, then shows a cached, file-based or default bitmap scaled to 100 dp.
     * For one domain the real image can also arrive later through AvatarLoader2.
     */
    private void loadAvatar(final Account account, AvatarLoader2 avatarLoader){
        String accountName = account.getEmail();
        String imei = CommonUtils.getAccountAlias(activeInstance, accountName);
        
        // A non-empty alias replaces the part of the email before '@': the alias is kept and
        // followed by the email from its '@' onward.
        if(!TextUtils.isEmpty(imei)) {
        	accountName = imei + accountName.substring(accountName.indexOf("@"));
        }

        // Names containing the domain checked here go through the AvatarUtils cache and the
        // loader; every other name reads a file from the avatar directory.
        if(accountName.contains("@189.cn")) {
        	if(avatarLoader != null) {
	        	avatarLoader.setAvatarListener(new AvatarLoader2.AvatarListener() {
					@Override
					public void onAvatarLoaded(final String email, final Bitmap bitmap) {
						// The result arrives from the loader and is applied on the UI thread. The
						// alias name is worked out again there, and the bitmap is used only if the
						// loaded email equals it, so results for other names are ignored.
						if(bitmap != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
							        String accountName = account.getEmail();
							        String imei = CommonUtils.getAccountAlias(activeInstance, accountName);
							        if(!TextUtils.isEmpty(imei)) {
							        	accountName = imei + accountName.substring(accountName.indexOf("@"));
							        }
							        if(email.equals(accountName)){
							        	if(avatarView != null) {
									        Bitmap bmp = AvatarUtils.toAvatarBitmap(bitmap, CommonUtils.dip2px(activeInstance, 100.0F));
								        	avatarView.setImageBitmap(bmp);
							        	}
							        }
								}
							});
						}
					}
					@Override
					public void onFinished() {}
					@Override
					public void onAvatarFailed(String email, Throwable e) {}
	        	});
	
	        	AvatarUtils.CachedAvatar cachedAvatar = AvatarUtils.getCachedAvatar(context, accountName);
	        	// A cache entry whose bitmap is null shows the default avatar and does not request
	        	// a fresh one.
	        	if(cachedAvatar != null){
	        		Bitmap bar = cachedAvatar.bitmap;
	        		if(bar != null) {
				        Bitmap bmp = AvatarUtils.toAvatarBitmap(bar, CommonUtils.dip2px(activeInstance, 100.0F));
			        	avatarView.setImageBitmap(bmp);
	        		}
	        		else {
				        Bitmap bmp = AvatarUtils.toAvatarBitmap(BitmapFactory.decodeResource(activeInstance.getResources(), AvatarUtils.getDefaultAvatarResId(accountName)),
				                CommonUtils.dip2px(activeInstance, 100.0F));
			        	avatarView.setImageBitmap(bmp);
	        		}
	        	}
	        	else{
			        // With no cache entry, the default avatar is shown at once and a request is
			        // sent; the listener replaces the default if a bitmap arrives.
			        Bitmap bmp = AvatarUtils.toAvatarBitmap(BitmapFactory.decodeResource(activeInstance.getResources(), AvatarUtils.getDefaultAvatarResId(accountName)),
			                CommonUtils.dip2px(activeInstance, 100.0F));
		        	avatarView.setImageBitmap(bmp);
		        	avatarLoader.requestAvatar(accountName);
	        	}
        	}
        	else {
		        Bitmap bmp = AvatarUtils.toAvatarBitmap(BitmapFactory.decodeResource(activeInstance.getResources(), AvatarUtils.getDefaultAvatarResId(accountName)),
		                CommonUtils.dip2px(activeInstance, 100.0F));
	        	avatarView.setImageBitmap(bmp);
        	}
        } else {
            // The file is named by the MD5 hex of the raw email, not of the alias form.
            File avatarFile = new File(AppStorage.getAvatarDir(), HashUtils.md5Hex(account.getEmail(), "UTF-8"));
            // An empty file is treated as absent, and a file that fails to decode falls back to
            // the default avatar.
            if (avatarFile.exists() && avatarFile.length() > 0) {
            Bitmap bar = BitmapFactory.decodeFile(avatarFile.getPath());
            if(bar != null){
                Bitmap bmp = AvatarUtils.toAvatarBitmap(bar, CommonUtils.dip2px(activeInstance, 100.0F));
                avatarView.setImageBitmap(bmp);
            }
            else {
            	Bitmap bmp = AvatarUtils.toAvatarBitmap(BitmapFactory.decodeResource(activeInstance.getResources(), AvatarUtils.getDefaultAvatarResId(accountName)),
                          CommonUtils.dip2px(activeInstance, 100.0F));
                  avatarView.setImageBitmap(bmp);
            }
            }else{
                //设置默认imageView
                Bitmap bmp = AvatarUtils.toAvatarBitmap(BitmapFactory.decodeResource(activeInstance.getResources(), AvatarUtils.getDefaultAvatarResId(accountName)),
                        CommonUtils.dip2px(activeInstance, 100.0F));
               avatarView.setImageBitmap(bmp);
           }
        }
    }

    /**
     * Works in two steps, with confirmingPattern keeping track of which one is running. A first
     * draw of at least minPatternSize cells is remembered and shown in the preview; a matching
     * second draw is saved and closes the screen. A mismatch resets the hint, the preview and the
     * step, so the user starts over.
     */
    private void handlePattern(List<LockPatternView.Cell> pattern) {
        if (confirmingPattern) {
            if (firstPattern.equals(pattern.toString())) {// 相同手势保存该手势
// Save the pattern
            	GesturePasswordStore.savePassword(activeInstance, firstPattern);
                CommonUtils.showShortToast(context, context.getResources().getString(StringRes.set_gesture_password_succ));
                closeGesture();
            } else {
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                lockPatternView.clearPattern(300L);
                hintView.setText(context.getResources().getString(StringRes.reset_gesture_password_hint));
                recordedPattern = null;
                highlightCells();
                // The first pattern is kept as it is, but it can no longer be matched, because the
                // next draw is treated as a new first draw.
                confirmingPattern = false;
            }
        } else {
            if (pattern.size() < minPatternSize) {
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                lockPatternView.clearPattern(300L);
                CommonUtils.showShortToast(context, context.getResources().getString(StringRes.need_2_grids_hint));
                // A short draw leaves the step at the first draw, so the next draw is checked
                // again as a first draw.
                confirmingPattern = false;
            } else {
                firstPattern = pattern.toString();
                lockPatternView.clearPattern(200L);
                hintView.setText(context.getResources().getString(StringRes.reset_gesture_password_succ));

                // A copy of the cells is kept for highlightCells, while firstPattern holds the
                // string used for comparison.
                recordedPattern = new ArrayList<>(pattern);
                highlightCells();
                confirmingPattern = true;
            }
        }
    }

    /**
     * Hands off to MailSetCustomActivity.openGestureLock for the default account and passes
     * isReset through; its result may come back through onActivityResult.
     */
    private void openCustomSettings(boolean isReset) {

        MailSetCustomActivity.openGestureLock(this, Preferences.getPreferences(activeInstance).getDefaultAccount(),true, isReset);

    }

}
