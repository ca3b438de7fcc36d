/*
 * A settings screen for choosing a skin from a grid and one of two radio options, both saved
 * together by the action button. loadSettings copies the current static values from Mail189App and
 * builds itemList from parallel arrays; initViews wires the action bar and radios; onCreate then
 * attaches ThemeAdapter to the grid. Grid taps move selectedIndex, and the radio listener keeps
 * the two options exclusive while mirroring the choice into useSecondTheme. Saving writes both
 * back to Mail189App, persists them through savePreferences and returns RESULT_OK. launch starts
 * the screen with request code 3001.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndividuationActivity extends K9Activity
implements View.OnClickListener{

	
	private GridView gridView;
	
	private Context activityContext;
	private NavigationActionBar actionBar = null;
	
	private View firstOptionView;
	private RadioButton firstOptionRadio;
	
	private View secondOptionView;
	private RadioButton secondOptionRadio;
	
	
	/**
	 * Index i here matches itemImageIds[i] and itemTexts[i], so a saved position picks the
	 * background that goes with the thumbnail chosen.
	 */
	private static int[] previewImageIds = {
		DrawableRes.skinBgAnniversary,
		DrawableRes.skinBgWarmWinterNight,
		DrawableRes.skinBgMellowYears,
		DrawableRes.skinBgPomeloCity,
		DrawableRes.skinBgZenBlue,
		DrawableRes.skinBgHarmonyCity,
		DrawableRes.skinBgQuietMountain
	};
	
	/**
	 * Returns the shared static array itself, the same one getSkinBackgroundIds returns, so
	 * writing into it changes it for every caller.
	 */
	public static int[] initTimeFormat() {
		return previewImageIds;
	}

	/** The skin backgrounds, by position (see initTimeFormat). */
	public static int[] getSkinBackgroundIds() {
		return previewImageIds;
	}
	
	/**
	 * Must have the same length and order as itemTexts, because loadSettings indexes both with i
	 * up to this array's length.
	 */
	private int[] itemImageIds = {
		DrawableRes.skinThumbAnniversary,
		DrawableRes.skinThumbWarmWinterNight,
		DrawableRes.skinThumbMellowYears,
		DrawableRes.skinThumbPomeloCity,
		DrawableRes.skinThumbZenBlue,
		DrawableRes.skinThumbHarmonyCity,
		DrawableRes.skinThumbQuietMountain
	};
	private String[] itemTexts = {
		"十周年",
		"暖冬暗夜",
		"温润流年",
		"柚子都市",
		"禅意淡蓝",
		"和熙城市",
		"静谧山风"
	};
	
	private List<Map<String, Object>> itemList;
	private ThemeAdapter adapter;

	private int selectedIndex = 0;
	public boolean useSecondTheme;
	
	private void loadSettings()
	{
		// The saved position is not range-checked; outside 0..6 no item is marked and the grid
		// shows nothing selected.
		selectedIndex = Mail189App.naviSkinBackgroundPosition;
		useSecondTheme = Mail189App.mailModeSimplify;
		
		itemList = new ArrayList<Map<String, Object>>();
		for (int i=0; i<itemImageIds.length; i++)
		{
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("image", itemImageIds[i]);
			item.put("text", itemTexts[i]);
			// "ischeck" is kept up to date, but ThemeAdapter.getView highlights from
			// selectedIndex, not from this flag.
			item.put("ischeck", (selectedIndex == i));
			itemList.add(item);
		}
	}
	
	private void initViews()
	{
		actionBar = (NavigationActionBar)findViewById(IdRes.navigationActionBar);
		actionBar.setTitle("个性化");
		actionBar.setEditMode(false);
		actionBar.setLeftIconResource(DrawableRes.navBackIcon);
		// The title tap finishes without saving or calling setResult, so the caller gets
		// RESULT_CANCELED.
		actionBar.getNormalTitleView().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				IndividuationActivity.this.finish();
			}
		});
		actionBar.setActionText(this.activityContext.getResources().getString(StringRes.saveAction));
		actionBar.getActionButton().setVisibility(View.VISIBLE);
		actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Settings are saved before the result is set and the screen closes.
				IndividuationActivity.this.saveSettings();
				IndividuationActivity.this.setResult(Activity.RESULT_OK);
				IndividuationActivity.this.finish();
			}
		});
		
		firstOptionView = this.findViewById(IdRes.firstOption);
		firstOptionRadio = (RadioButton)this.findViewById(IdRes.firstOptionRadio);
		secondOptionView = this.findViewById(IdRes.secondOption);
		secondOptionRadio = (RadioButton)this.findViewById(IdRes.secondOptionRadio);
		
		firstOptionView.setOnClickListener(this);
		secondOptionView.setOnClickListener(this);
		
		firstOptionRadio.setOnCheckedChangeListener(checkedChangeListener);
		secondOptionRadio.setOnCheckedChangeListener(checkedChangeListener);
		
		// Listeners are attached first so this setChecked call runs checkedChangeListener, which
		// paints the chosen row's background.
		if (useSecondTheme)
		{
			secondOptionRadio.setChecked(true);
		}
		else
		{
			firstOptionRadio.setChecked(true);
		}
		
		gridView = (GridView)this.findViewById(IdRes.skinGrid);
	}
	
	/**
	 * Updates the Mail189App statics first, then hands a fresh editor to
	 * Mail189App.savePreferences to persist them.
	 */
	private void saveSettings()
	{
		SharedPreferences prefs = Preferences.getPreferences(this).getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		Mail189App.naviSkinBackgroundPosition = selectedIndex;
		Mail189App.mailModeSimplify = useSecondTheme;
		Mail189App.savePreferences(editor);
	}
	
	@Override
	public void onClick(View view) 
	{
		// A tap anywhere on an option row checks its radio, which goes through
		// checkedChangeListener.
		if (view == firstOptionView)
		{
			firstOptionRadio.setChecked(true);
		}
		else if (view == secondOptionView)
		{
			secondOptionRadio.setChecked(true);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(LayoutIds.individuationActivity);
		// activityContext must be set before initViews, which reads its resources; loadSettings
		// must run before initViews, which reads useSecondTheme.
		activityContext = this;
		loadSettings();
		initViews();
		adapter = new ThemeAdapter(this, itemList);
		gridView.setAdapter(adapter);
		gridView.setFocusable(false);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The old mark is cleared only when selectedIndex is in range, so an out-of-range
				// saved position is skipped instead of throwing.
				if (selectedIndex >= 0 && selectedIndex < itemList.size())
				{
					itemList.get(selectedIndex).put("ischeck", false);
				}
				itemList.get(position).put("ischeck", true);
				selectedIndex = position;
				adapter.notifyDataSetChanged();
			}
			
		});
		
	}
	
	/**
	 * The context is cast to Activity, so a non-Activity context throws ClassCastException;
	 * results come back under request code 3001.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, IndividuationActivity.class);
		((Activity)context).startActivityForResult(intent, 3001);
    }	
	
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) 
		{
			// Checking one radio unchecks the other, which re-enters this listener with isChecked
			// false. Example: tapping the second row checks secondOptionRadio, then
			// firstOptionRadio.setChecked(false) resets the first row to the normal background.
			// The second row gets the selected background and useSecondTheme becomes true.
			if (buttonView == firstOptionRadio)
			{
				if (isChecked)
				{
					secondOptionRadio.setChecked(false);
					firstOptionView.setBackgroundColor(getResources().getColor(ColorRes.optionSelectedBackground));
					useSecondTheme = false;
				}
				else
				{
					firstOptionView.setBackgroundColor(getResources().getColor(ColorRes.optionNormalBackground));
				}
			}
			else if (buttonView == secondOptionRadio)
			{
				if (isChecked)
				{
					firstOptionRadio.setChecked(false);
					secondOptionView.setBackgroundColor(getResources().getColor(ColorRes.optionSelectedBackground));
					useSecondTheme = true;
				}
				else
				{
					secondOptionView.setBackgroundColor(getResources().getColor(ColorRes.optionNormalBackground));
				}
			}
		}
	};
	
	public class ThemeAdapter extends BaseAdapter {
        private List<Map<String, Object>> items;
        private Context context;
        private LayoutInflater inflater;

        public ThemeAdapter(Context context, List<Map<String, Object>> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds a row's child views so findViewById runs only once for each inflated row.
         */
        public class ViewHolder
        {
        	public TextView title;
        	public RadioButton radio;
        	public ImageView icon;
        	public View background;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
    		if (convertView == null)
    		{
    			convertView = inflater.inflate(LayoutIds.individuationSkinItem, parent, false);
    		}
    		
    		// A recycled row already carries its holder in the tag; a newly inflated one gets a
    		// holder built and attached here.
    		ViewHolder holder = (ViewHolder)convertView.getTag();
    		if (holder == null) {
    			holder = new ViewHolder();
    			holder.title = (TextView)convertView.findViewById(IdRes.skinItemTitle);
    			holder.background = convertView.findViewById(IdRes.skinItemBackground);
    			holder.radio = (RadioButton)convertView.findViewById(IdRes.skinItemRadio);
    			holder.icon = (ImageView)convertView.findViewById(IdRes.skinItemImage);
          		convertView.setTag(holder);
        	}
    		
    		// The radio is display-only; it is disabled so only grid item clicks change the
    		// selection.
    		holder.radio.setEnabled(false);
    		Map<String, Object> item = items.get(position);
            // The map stores a drawable resource id, which Glide loads into the icon.
            com.bumptech.glide.Glide.with(this.context).load(Integer.valueOf((int)(Integer)item.get("image"))).into(holder.icon);
    		holder.title.setText((String)item.get("text"));
    		
    		// The highlight comes from the outer selectedIndex, so notifyDataSetChanged after a
    		// tap redraws the old and new rows correctly.
    		if (position == selectedIndex)
    		{
    			holder.title.setTextColor(context.getResources().getColor(ColorRes.skinTitleSelected));
    			holder.radio.setChecked(true);
    			holder.radio.setVisibility(View.VISIBLE);
    			holder.background.setBackgroundResource(ColorRes.skinItemSelectedBackground);
    		}
    		else
    		{
    			holder.title.setTextColor(context.getResources().getColor(ColorRes.skinTitleNormal));
    			holder.radio.setChecked(false);
    			holder.radio.setVisibility(View.GONE);
    			holder.background.setBackgroundResource(ColorRes.skinItemNormalBackground);
    		}
    		
    		return convertView;
        }
    }
}
