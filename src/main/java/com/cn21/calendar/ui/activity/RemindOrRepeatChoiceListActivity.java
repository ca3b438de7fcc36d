/*
 * Shows a single-choice list for picking a reminder offset, a repeat rule or a calendar label,
 * chosen by the integer "tpye" intent extra, and returns the pick to the caller through setResult.
 * The static start methods pack the current value into the intent. onCreate reads it back, fills
 * the matching String array, marks the current entry in selectedIndex and hands the array to
 * ChoiceAdapter. A row click updates selectedIndex and the per-mode fields, builds the result
 * intent and finishes. For labels the array arrives later from an asynchronous load, so the
 * adapter starts empty and is refilled on the UI thread.
 */
package com.cn21.calendar.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.view.NavigationActionBar;

import app.calendar.CalendarLabel;
import app.calendar.CalendarManager;
import app.calendar.ResultCallback;
import app.calendar.exception.CalendarException;

import java.util.List;

public class RemindOrRepeatChoiceListActivity extends CalendarAppActivity {

	private NavigationActionBar navigationBar;
	private ListView listView;
	private ChoiceAdapter adapter;
	private LayoutInflater inflater;

	private int type;
	private boolean hasRemind;
	private long remindTime;
	private int remindType;

	/**
	 * Position of the checked row. -1 means no row is checked, and it stays -1 when the incoming
	 * value matches no entry.
	 */
	private int selectedIndex = -1;
	private String[] remindLabels = new String[0];
	/**
	 * In both reminder modes, list position p stands for remindValues[p-1] and position 0 means no
	 * reminder; for example, a click on position 2 stores remindValues[1].
	 */
	private int[] remindValues = new int[0];
	private String[] repeatLabels = new String[0];

	private String repeatValue;
	/**
	 * 点击列表至之后返回
	 */
	private String labelId;
	private String labelName;
	/**
	 * Parallel arrays indexed by list position and filled together from the loaded labels, so the
	 * adapter's position also indexes ids and colors.
	 */
	private String[] labelIds = new String[0];
	private String[] labelNames = new String[0];
	private String[] labelColors = new String[0];
	private Context context;

	/**
	 * Finishes without calling setResult, so the caller receives RESULT_CANCELED; a click on the
	 * title view also routes here.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.remindOrRepeatChoiceList);
		// The mode: 0 and 1 are reminder lists built from two different resource arrays, 2 is
		// repeat and 3 is labels; any other value leaves the list empty.
		type = getIntent().getIntExtra("tpye", 1);
		context = RemindOrRepeatChoiceListActivity.this;
		inflater = LayoutInflater.from(RemindOrRepeatChoiceListActivity.this);
		navigationBar = (NavigationActionBar) findViewById(IdRes.navigationBar);
		navigationBar.setEditMode(true);
		navigationBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		listView = (ListView) findViewById(IdRes.choiceList);
		adapter = new ChoiceAdapter();
		listView.setAdapter(adapter);

		if(type==0){
			hasRemind = getIntent().getBooleanExtra("has_remind", false);
			if(hasRemind){
				remindTime = getIntent().getLongExtra("remind_time", 0l);
				remindType = getIntent().getIntExtra("remind_type", 0);
			}

			navigationBar.setTitle(getResources().getString(StringRes.remindTitle));
			remindLabels = getApplicationContext().getResources().getStringArray(ArrayIds.remindLabels);
			remindValues = getApplicationContext().getResources().getIntArray(ArrayIds.remindValues);

			if(hasRemind){
				// Searches for the incoming offset. If several entries match, the last one wins;
				// with no match, selectedIndex stays -1.
				for(int i = 0 ; i < remindValues.length ;i++){
					if(remindValues[i] == remindTime){
						selectedIndex = i+1;
					}
				}
			}else{
				// No reminder maps to the first row.
				selectedIndex = 0;
			}

			adapter.setItems(remindLabels);
			adapter.notifyDataSetChanged();
		}else if(type == 1){

			hasRemind = getIntent().getBooleanExtra("has_remind", false);
			if(hasRemind){
				remindTime = getIntent().getLongExtra("remind_time", 0l);
				remindType = getIntent().getIntExtra("remind_type", 0);
			}

			navigationBar.setTitle(getResources().getString(StringRes.remindTitle));
			remindLabels = getApplicationContext().getResources().getStringArray(ArrayIds.alternateRemindLabels);
			remindValues = getApplicationContext().getResources().getIntArray(ArrayIds.alternateRemindValues);
			if(hasRemind){
				for(int i = 0 ; i < remindValues.length ;i++){
					if(remindValues[i] == remindTime){
						selectedIndex = i+1;
					}
				}
			}else{
				selectedIndex = 0;
			}
			adapter.setItems(remindLabels);
			adapter.notifyDataSetChanged();
		}else if(type==2){//重复提醒
			repeatValue = getIntent().getStringExtra("repeat");
			navigationBar.setTitle(getResources().getString(StringRes.repeatTitle));
			repeatLabels = getApplicationContext().getResources().getStringArray(ArrayIds.repeatLabels);
			// Repeat rules are matched and returned by their display text, so the caller's value
			// must equal a label string exactly for its row to be checked.
			for(int i = 0; i < repeatLabels.length ; i++){
				if(repeatLabels[i].equals(repeatValue)){
					selectedIndex = i;
				}
			}
			adapter.setItems(repeatLabels);
			adapter.notifyDataSetChanged();
		}else if(type == 3){//label 列表
			navigationBar.setTitle(getResources().getString(StringRes.labelTitle));
			labelId = getIntent().getStringExtra("labelid");
			// Labels load asynchronously; until onSuccess runs, the adapter keeps its initial
			// empty array.
			initTimeFormat();
		}



		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Tapping the already checked row closes without a result, so the caller keeps its
				// current value.
				if(selectedIndex == position){
					finish();
					return;
				}

				selectedIndex = position;
				if(type == 1 || type == 0){
					// Cleared first so that choosing row 0 yields no reminder; remindType is reset
					// to 0 for any chosen offset.
					hasRemind = false;
					if(selectedIndex > 0){
						hasRemind = true;
						remindTime = remindValues[selectedIndex-1];
						remindType = 0;
					}
				}else if(type==2){
					repeatValue = repeatLabels[selectedIndex];
				}else if(type == 3){
					labelId = labelIds[selectedIndex];
					labelName = labelNames[selectedIndex];
				}
				adapter.notifyDataSetChanged();
				{//Transfer Data
					Intent intent = new Intent();
					intent.putExtra("tpye", type);
					// With no reminder the result carries only the mode, so the caller must treat
					// missing remind extras as no reminder.
					if(type == 1 || type == 0){
						if(hasRemind){
							intent.putExtra("remind_time", remindTime);
							intent.putExtra("remind_type", remindType);
						}
					}else if(type==2){
						intent.putExtra("repeat", repeatValue);
					}else if(type == 3){
						intent.putExtra("labelid", labelId);
						intent.putExtra("labelName", labelName);
					}
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}	
		});
	}

	private void initTimeFormat(){
		ResultCallback<CalendarLabel> getViewSettingCallback = new ResultCallback<CalendarLabel>() {

			@Override
			public void onSuccess(List<CalendarLabel> result) {
				// Names come from description, ids from title and colors from owner. The row whose
				// title equals the incoming labelId is checked.
				if(result!=null&&!result.isEmpty()){
					labelNames = new String[result.size()];
					labelIds = new String[result.size()];
					labelColors = new String[result.size()];
					for (int i = 0; i < result.size(); i++) {
						labelNames[i] = result.get(i).description;
						labelIds[i] = result.get(i).title;
						labelColors[i] = result.get(i).owner;
						if(result.get(i).title.equals(labelId)){
							selectedIndex = i;
						}
					}
				}else{
					// With no labels, a single fallback row is shown so the list is never empty.
					labelNames = new String[]{"所有"};
					labelIds = new String[]{"-1"};
					labelColors = new String[]{"#000000"};
				}
				// The arrays are assigned on the callback's thread; only the adapter update is
				// posted to the UI thread.
				runOnUi(new Runnable() {
					@Override
					public void run() {
						adapter.setItems(labelNames);
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onFailure(CalendarException arg0) {

			}
		};

		CalendarManager.getInstance().getActiveAccount().getLabelManager().loadLabels(getViewSettingCallback);
	}


	public static void startForRepeat(final Activity activity, int type,String repeatValue){
		Intent intent = new Intent(activity, RemindOrRepeatChoiceListActivity.class);
		intent.putExtra("tpye", type);
		intent.putExtra("repeat", repeatValue);
		// Every starter uses request code 99, so the caller tells the modes apart by the tpye
		// extra echoed in the result.
		activity.startActivityForResult(intent, 99);
	}

	public static void startForResult(final Activity activity, int type,long remindTime,int remindType,boolean hasRemind){
		// Same as startForRemind with identical arguments.
		startForRemind(activity, type, remindTime, remindType, hasRemind);
	}

	public static void startForRemind(final Activity activity, int type,long remindTime,int remindType,boolean hasRemind){
		Intent intent = new Intent(activity, RemindOrRepeatChoiceListActivity.class);
		intent.putExtra("tpye", type);
		intent.putExtra("remind_time", remindTime);
		intent.putExtra("remind_type", remindType);
		intent.putExtra("has_remind", hasRemind);
		activity.startActivityForResult(intent, 99);
	}

	public static void startForLabel(final Activity activity, int type,String labelId){
		Intent intent = new Intent(activity, RemindOrRepeatChoiceListActivity.class);
		intent.putExtra("tpye", type);
		intent.putExtra("labelid", labelId);
		activity.startActivityForResult(intent, 99);
	}

	/**
	 * Renders the current string array as rows with a title, a check mark on the selectedIndex row
	 * and, in label mode, a colored dot.
	 */
	private class ChoiceAdapter extends BaseAdapter{
		private String[] items = new String[0];
		public void setItems(String[] items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items != null ? items.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds.remindOrRepeatChoiceItem, parent, false);
			}
			String item = (String) getItem(position);
			// The ViewHolder is cached in the view's tag so recycled rows skip the findViewById
			// lookups.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if(holder==null){
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(IdRes.choiceItemTitle);
				holder.checkIcon = (ImageView) convertView.findViewById(IdRes.choiceItemCheck);
				holder.colorIcon = (ImageView) convertView.findViewById(IdRes.choiceItemColor);
				convertView.setTag(holder);
			}

			if(type == 3){
				holder.colorIcon.setVisibility(View.VISIBLE);
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse,
				// so every labelColors entry must be a valid color string such as #000000.
				int color = Color.parseColor(labelColors[position]);
				holder.colorIcon.setImageBitmap(AvatarUtils.createSolidAvatar(context, color, CommonUtils.dpToPx(context, 10.0F)));
			}else{
				holder.colorIcon.setVisibility(View.GONE);
			}
			holder.titleView.setText(item);
			// Only the row at selectedIndex shows the check mark; the notifyDataSetChanged call
			// after a click redraws it.
			holder.checkIcon.setVisibility(position != selectedIndex ? View.GONE : View.VISIBLE);
			return convertView;
		}

		class ViewHolder {
			private TextView titleView;
			private ImageView checkIcon;
			private ImageView colorIcon;
		}
	}
}
