/*
 * Shows a full-screen prompt for a user grade passed as an int extra, with a grade icon and a
 * badge taken from a typed-array resource, faded in over one second. start() sets the app-wide
 * reservedFlagD, and both exits, closeWithFade and the early finish in onCreate, clear it. Back or
 * the dismiss button closes the screen with a fade transition.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.cyrovio.mailapp.Mail189App;

public class UserGradePromptActivity extends K9Activity implements View.OnClickListener {
	private int grade;

	private View root;

	private ImageView gradeIcon;

	private ImageView badgeImage;

	private View dismissButton;

	private TypedArray gradeDrawables;

	public static void start(Activity activity, int grade) {
		Mail189App.reservedFlagD = true;
		Intent intent = new Intent(activity, UserGradePromptActivity.class);
		intent.putExtra("grade", grade);
		activity.startActivity(intent);
	}

	public void closeWithFade() {
		finish();
		// overridePendingTransition after finish replaces the default exit animation with a fade.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		Mail189App.reservedFlagD = false;
	}

	@Override
	public void onBackPressed() {
		this.closeWithFade();
		return;
	}

	@Override
	public void onClick(View v) {
		// Only the dismiss button closes the screen; taps on the badge do nothing.
		if (v != badgeImage && v == dismissButton) {
			this.closeWithFade();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.cyrovio.mailapp.LayoutRes.userGradePrompt);
		Intent intent = getIntent();
		grade = intent.getIntExtra("grade", 0);

		// A missing extra gives 0, so a grade of zero or below closes at once.
		if (grade <= 0) {
			this.finish();
			Mail189App.reservedFlagD = false;
			return;
		}

		gradeDrawables = getResources().obtainTypedArray(
				com.cyrovio.mailapp.ArrayRes.userGradeIcons);
		root = findViewById(com.cyrovio.mailapp.IdRes.gradePromptRoot);
		gradeIcon = (ImageView) findViewById(com.cyrovio.mailapp.IdRes.gradeIcon);
		// Grade n uses array entry n - 1, e.g. grade 9 uses entry 8.
		gradeIcon.setImageDrawable(gradeDrawables.getDrawable(grade - 1));

		badgeImage = (ImageView) findViewById(com.cyrovio.mailapp.IdRes.gradeBadge);
		badgeImage.setVisibility(View.GONE);
		// Badge entries 21 to 23 cover grades 1-7, 8-14 and 15-21; grade 9 gets entry 22, and
		// above 21 no badge image is set.
		if (grade > 0 && grade <= 7) {
			badgeImage.setImageDrawable(gradeDrawables.getDrawable(21));
		} else if (grade > 7 && grade <= 14) {
			badgeImage.setImageDrawable(gradeDrawables.getDrawable(22));
		} else if (grade > 14 && grade <= 21) {
			badgeImage.setImageDrawable(gradeDrawables.getDrawable(23));
		}
		badgeImage.setOnClickListener(this);

		dismissButton = findViewById(com.cyrovio.mailapp.IdRes.gradeDismissButton);
		dismissButton.setOnClickListener(this);

		// Fades the root from 10% to full opacity over 1000 ms.
		AlphaAnimation aa = new AlphaAnimation((float) 0.1, 1.0f);
		aa.setDuration(1000);
		root.startAnimation(aa);
	}

}
