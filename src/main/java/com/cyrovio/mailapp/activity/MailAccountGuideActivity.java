/*
 * Shows a first-run guide of four swipeable image pages with dot indicators, plus buttons to set
 * up a mailbox or pick an account type. onCreate must run createPages before setupViewPager and
 * addPageIndicators, because both read pages. PageChangeListener relies on the indicators array
 * that addPageIndicators builds. On resume, if any account already exists the guide closes and
 * opens the main screen unless the app is suspended. Back logs out the application.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.List;

public class MailAccountGuideActivity extends K9Activity {

	private Button startButton;
	private TextView skipView;
	private ViewPager viewPager;
	
	private GuidePagerAdapter guidePagerAdapter;
	
	private List<View> pages;
	private LayoutInflater inflater;
	private ViewGroup indicatorContainer;
	private ImageView indicatorView;
	private ImageView[] indicators;
	
	/**
	 * Both buttons record a statistics event before opening the next screen. They pass their
	 * argument values as given.
	 */
	public void initButtons() {
		startButton = (Button) findViewById(IdRes.start_now);
		startButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(MailAccountGuideActivity.this, "LoginGuideEAccount");
				MailSetCustomActivity.openMailbox(MailAccountGuideActivity.this, 0);
			}
		});
		
		skipView = (TextView) findViewById(IdRes.skip_account);
		skipView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(MailAccountGuideActivity.this, "LoginGuideAddAccount");
				MailSetSelectActivity.start(MailAccountGuideActivity.this, true, true);
			}
		});
	}
	
	/**
	 * Adds one 10dp dot per page, each with a 7dp left margin. Dot 0 starts highlighted, matching
	 * setCurrentItem(0) in setupViewPager.
	 */
	public void addPageIndicators() {
		indicatorContainer = (ViewGroup) findViewById(IdRes.indicator_container);
		indicators = new ImageView[pages.size()];
		for (int i=0; i<pages.size(); i++) {
			indicatorView = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtils.dpToPx(this, 10.0F), CommonUtils.dpToPx(this, 10.0F));
			params.setMargins(CommonUtils.dpToPx(this, 7.0F), 0, 0, 0);
			indicatorView.setLayoutParams(params);
			indicators[i] = indicatorView;
			if (i == 0) {
				indicators[i].setBackgroundResource(DrawableRes.guidepage_point_chosed_picpress);
			} else {
				indicators[i].setBackgroundResource(DrawableRes.guidepage_point_base_picpress);
			}
			indicatorContainer.addView(indicators[i]);
		}
	}
	
	/**
	 * All four pages inflate the same layout, each with a different bitmap decoded through
	 * AvatarUtils. They are inflated with no parent because the pager attaches them later.
	 */
	public void createPages() {
		pages = new ArrayList<View>();
		
		inflater = getLayoutInflater();
		
		View guidePage1 = inflater.inflate(LayoutIds.mail_account_guidepage_layout, null);
		((ImageView) guidePage1.findViewById(IdRes.guidepage_imageview)).setImageBitmap(AvatarUtils.decodeRawResource(this, DrawableRes.guidepagefirst));

		View guidePage2 = inflater.inflate(LayoutIds.mail_account_guidepage_layout, null);
		((ImageView) guidePage2.findViewById(IdRes.guidepage_imageview)).setImageBitmap(AvatarUtils.decodeRawResource(this, DrawableRes.guidepagesecond));
		
		View guidePage3 = inflater.inflate(LayoutIds.mail_account_guidepage_layout, null);
		((ImageView) guidePage3.findViewById(IdRes.guidepage_imageview)).setImageBitmap(AvatarUtils.decodeRawResource(this, DrawableRes.guidepagethird));
		
		View guidePage4 = inflater.inflate(LayoutIds.mail_account_guidepage_layout, null);
		((ImageView) guidePage4.findViewById(IdRes.guidepage_imageview)).setImageBitmap(AvatarUtils.decodeRawResource(this, DrawableRes.guidepagefourth));
		
		pages.add(guidePage1);
		pages.add(guidePage2);
		pages.add(guidePage3);
		pages.add(guidePage4);
	}
	
	public void setupViewPager() {
		viewPager = (ViewPager) findViewById(IdRes.mail_guide_viewpager);
		guidePagerAdapter = new GuidePagerAdapter(pages);
		viewPager.setAdapter(guidePagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(new PageChangeListener());
	}
	
	/**
	 * Leaving the guide with back logs the application out, then finishes.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Mail189App app = (Mail189App) getApplicationContext();
		app.logout();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.mail_account_guide_layout);
		createPages();
		setupViewPager();
		addPageIndicators();
		initButtons();
	}

	@Override
	public void onResume() {
		super.onResume();
		Preferences prefs = Preferences.getPreferences(MailAccountGuideActivity.this);
		// Once accounts exist the guide is no longer needed. It closes, and the main screen opens
		// only when the app is not suspended.
		if (prefs.getAccounts().length > 0) { // 已登录有账户
			if (!((Mail189App) K9.app).isSuspended()) {
				MainActivity.start3(MailAccountGuideActivity.this, false);
			}
			finish();
		}
	}
	
	public static void start(Context context) {
		Intent intent = new Intent(context, MailAccountGuideActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Serves prebuilt page views. Each view is its own key object, so isViewFromObject is an
	 * identity check.
	 */
	private class GuidePagerAdapter extends PagerAdapter {
		
		private List<View> pages;

		public GuidePagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
        	// The key is normally the view itself. Otherwise the view is looked up by position in
        	// the activity's page list, and only when that index is in range.
        	if (object instanceof View) {
            	((ViewPager) container).removeView((View) object);
            } else {
            	if (null != MailAccountGuideActivity.this.pages) {
                	if (position < MailAccountGuideActivity.this.pages.size()) {
                    	((ViewPager) container).removeView(MailAccountGuideActivity.this.pages.get(position));
                    }
                }
            }
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No pager state is saved, and restoreState ignores its input.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View container) {
		}
	}
	
	private class PageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		/**
		 * Highlights only the selected dot. For example, position 2 sets indicators[2] to the
		 * chosen image and resets the other three to the base image.
		 */
		@Override
		public void onPageSelected(int position) {
			for (int i=0; i<indicators.length; i++) {
				if (i == position) {
					indicators[i].setBackgroundResource(DrawableRes.guidepage_point_chosed_picpress);
				} else {
					indicators[i].setBackgroundResource(DrawableRes.guidepage_point_base_picpress);
				}
			}
		}
	}
}
