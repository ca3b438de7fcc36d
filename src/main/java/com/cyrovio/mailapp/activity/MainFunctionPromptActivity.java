/*
 * Shows a one-off overlay hint for a main-screen feature, chosen by the "prompt" extra, fading it
 * in after a short delay. Tapping the hint or pressing back calls advancePrompt, which saves a
 * preference flag for whichever hint is visible and closes the overlay. The message-polymerization
 * hint instead fades into the item-slide hint when the item-slide flag is not yet set. show sets
 * Mail189App.reservedFlagD before launching, and dismissPrompt clears it on close.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;

public class MainFunctionPromptActivity extends K9Activity {

	private String promptType;
	/**
	 * Each flag lets its layout act on only the first tap, so repeated taps during a fade cannot
	 * advance twice from the same hint; back presses are not guarded this way.
	 */
	private boolean itemSlideClicked = false;
	private boolean smsClicked = false;
	private boolean polymerClicked = false;
	private boolean quickReplyClicked = false;
	private boolean businessClicked = false;

	private RelativeLayout itemSlideLayout;
	private ImageView itemSlideAnchor;
	private RelativeLayout smsLayout;
	private ImageView smsAnchor;
	private RelativeLayout polymerLayout;
	private ImageView polymerAnchor;
	private RelativeLayout quickReplyLayout;
	private ImageView quickReplyAnchor;
	private RelativeLayout businessLayout;
	private ImageView businessAnchor;
	
	@Override
	public void onBackPressed() {
		// Back does not close directly. Within the first 500 ms, before any hint is visible,
		// advancePrompt finds nothing to act on and the press is ignored.
		advancePrompt();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.main_function_prompt);
		
		promptType = getIntent().getStringExtra("prompt");

		polymerLayout = (RelativeLayout) findViewById(IdRes.polymer_prompt_layout);
		polymerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (polymerClicked == true) {
					return;
				}

				polymerClicked = true;
				advancePrompt();
			}

		});
		polymerAnchor = (ImageView) findViewById(IdRes.polymer_prompt_anchor);

		itemSlideLayout = (RelativeLayout) findViewById(IdRes.item_slide_prompt_layout);
		itemSlideLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (itemSlideClicked == true) {
					return;
				}

				itemSlideClicked = true;
				advancePrompt();
			}

		});
		itemSlideAnchor = (ImageView) findViewById(IdRes.item_slide_prompt_anchor);

		smsLayout = (RelativeLayout) findViewById(IdRes.sms_prompt_layout);
		smsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (smsClicked == true) {
					return;
				}

				smsClicked = true;
				advancePrompt();
			}

		});
		smsAnchor = (ImageView) findViewById(IdRes.sms_prompt_anchor);

		quickReplyLayout = (RelativeLayout) findViewById(IdRes.quick_reply_prompt_layout);
		quickReplyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (quickReplyClicked == true) {
					return;
				}

				quickReplyClicked = true;
				advancePrompt();
			}

		});
		quickReplyAnchor = (ImageView) findViewById(IdRes.quick_reply_prompt_anchor);
		
		businessLayout = (RelativeLayout) findViewById(IdRes.business_prompt_layout);
		businessLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (businessClicked == true) {
					return;
				}

				businessClicked = true;
				
				advancePrompt();
			}

		});
		businessAnchor = (ImageView) findViewById(IdRes.business_prompt_anchor);

		// An unrecognised type shows no hint, so later taps and back presses find no visible
		// layout and do nothing.
		if (promptType.equals("MessagePolymerzation")) {
			// Waits 500 ms, then fades the hint from 0.2 to full opacity over 300 ms; the other
			// hint types use the same timing.
			polymerAnchor.postDelayed(new Runnable() {

				@Override
				public void run() {
					AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1);
					alphaAnimation.setDuration(300);

					polymerLayout.setVisibility(View.VISIBLE);
					polymerLayout.startAnimation(alphaAnimation);
				}

			}, 500);
		} else if (promptType.equals("ItemSlide")) {
			itemSlideAnchor.postDelayed(new Runnable() {

				@Override
				public void run() {
					AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1);
					alphaAnimation.setDuration(300);

					itemSlideLayout.setVisibility(View.VISIBLE);
					itemSlideLayout.startAnimation(alphaAnimation);
				}

			}, 500);
		} else if (promptType.equals("SmsNotification")) {
			ArrayList<String> disabledAccounts = AccountUtils
					.getDisabledAccounts(this);
			Account[] accounts = Preferences.getPreferences(this).getAccounts();
			final int totalAccounts = disabledAccounts.size() + accounts.length;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) smsAnchor
					.getLayoutParams();
			// The SMS anchor sits 79 dp down plus 53 dp per account, counting disabled and
			// configured accounts. For example, two accounts plus one disabled give 79 + 3 × 53 =
			// 238 dp.
			layoutParams.topMargin = CommonUtils.dpToPx(
					MainFunctionPromptActivity.this, 79)
					+ totalAccounts
					* CommonUtils.dpToPx(MainFunctionPromptActivity.this, 53);
			smsAnchor.setLayoutParams(layoutParams);

			smsAnchor.postDelayed(new Runnable() {

				@Override
				public void run() {
					AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1);
					alphaAnimation.setDuration(300);

					smsLayout.setVisibility(View.VISIBLE);
					smsLayout.startAnimation(alphaAnimation);
				}

			}, 500);
		} else if (promptType.equals("QuickReply")) {
			quickReplyAnchor.postDelayed(new Runnable() {

				@Override
				public void run() {
					AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1);
					alphaAnimation.setDuration(300);

					quickReplyLayout.setVisibility(View.VISIBLE);
					quickReplyLayout.startAnimation(alphaAnimation);
				}

			}, 500);
		} else if (promptType.equals("BusinessPolymerzation")) {
			businessAnchor.postDelayed(new Runnable() {

				@Override
				public void run() {
					AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1);
					alphaAnimation.setDuration(300);

					businessLayout.setVisibility(View.VISIBLE);
					businessLayout.startAnimation(alphaAnimation);
				}

			}, 500);
		}
	}

	public void advancePrompt() {
		// Checks run in this order, so the polymerization hint wins if more than one layout is
		// visible.
		if (polymerLayout.getVisibility() == View.VISIBLE) {
			CommonUtils.markPrefFlag(this,
					"message_polymerzation_used_prompt");

			// If the item-slide hint was already seen, the overlay closes instead of chaining to
			// it.
			if (CommonUtils.getPrefBoolean(this,
					"item_slide_cal_used_prompt") == true) {
				dismissPrompt();
				return;
			}

			// Fades polymerization out, then shows item-slide; itemSlideClicked is still false, so
			// the next tap records the item-slide flag and closes.
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.2f);
			alphaAnimation.setDuration(300);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					polymerLayout.setVisibility(View.GONE);

					AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1);
					alphaAnimation.setDuration(300);

					itemSlideLayout.startAnimation(alphaAnimation);
					itemSlideLayout.setVisibility(View.VISIBLE);
				}

			});

			polymerLayout.startAnimation(alphaAnimation);
		} else if (itemSlideLayout.getVisibility() == View.VISIBLE) {
			CommonUtils.markPrefFlag(this,
					"item_slide_cal_used_prompt");

			dismissPrompt();
		} else if (smsLayout.getVisibility() == View.VISIBLE) {
			CommonUtils.markPrefFlag(this,
					"sms_notification_used_prompt");

			dismissPrompt();
		} else if (quickReplyLayout.getVisibility() == View.VISIBLE) {
			CommonUtils.markPrefFlag(this,
					"quick_reply_used_prompt");

			dismissPrompt();
		} else if (businessLayout.getVisibility() == View.VISIBLE) {
			CommonUtils.markPrefFlag(this,
					"business_list_used_prompt");

			dismissPrompt();
		}
	}

	public void dismissPrompt() {
		finish();
		// The fade transition is applied right after finish so the overlay fades out instead of
		// using the default animation.
		if (android.os.Build.VERSION.SDK_INT >= 5) {
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
		Mail189App.reservedFlagD = false;
	}
	
	public static void show(Activity activity, String promptType) {
		// Set before the overlay starts and cleared only in dismissPrompt, so it stays true while
		// a hint is open.
		Mail189App.reservedFlagD = true;
		
		Intent intent = new Intent(activity, MainFunctionPromptActivity.class);
		intent.putExtra("prompt", promptType);
		activity.startActivity(intent);
	}

}
