/*
 * Lists notification ringtones so one can be picked, and returns the chosen uri. onCreate shows a
 * loading spinner, reads the current uri from the "system_ring_selected" extra, and starts
 * RingtoneLoadTask, which builds the list in doInBackground. Tapping an entry marks it, stores its
 * uri and plays it. Leaving by the edit title or the back key hands the uri back with RESULT_OK,
 * and onStop stops playback.
 */
package com.cyrovio.mailapp.activity.setup;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cn21.sdk.android.util.AsyncFramework;
import com.cyrovio.mailapp.AnimRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.adapter.ChoiceListAdapter;
import com.cyrovio.mailapp.media.MediaPlayerHelper;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.util.ArrayList;

public class RemindRingSetting extends K9Activity {
	private NavigationActionBar actionBar;
	private ListView ringList;
	private LinearLayout loadingLayout;
	private ImageView loadingImage;

	/**
	 * Starts as the uri passed in, changes on each tap, and is the value initTimeFormat returns.
	 */
	private String selectedRingUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.remindRingSetting);
		initViews();
		loadRingtones();
	}


	/**
	 * Always returns RESULT_OK, even when nothing was tapped; in that case the caller gets back
	 * the uri it passed in.
	 */
	private void initTimeFormat() {
		Intent intent = new Intent();
		intent.putExtra("system_ring_selected", selectedRingUri);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before super, which closes the activity.
		initTimeFormat();
		super.onBackPressed();
	}

	private void loadRingtones() {
		// Read before the task starts so showRingtones can mark the current choice.
		selectedRingUri = getIntent().getStringExtra("system_ring_selected");
		new RingtoneLoadTask().execute();
	}

	private void initViews() {
		ringList = (ListView) findViewById(IdRes.ringList);
		actionBar = (NavigationActionBar) findViewById(IdRes.navigationBar);
		actionBar.setTitle(getResources().getString(StringRes.remindRingTitle));
		actionBar.setEditMode(true);
		actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initTimeFormat();
			}
		});
		loadingLayout = (LinearLayout) findViewById(IdRes.loadingLayout);
		loadingImage = (ImageView) findViewById(IdRes.loadingImage);
		showLoading(true);
	}

	private void showLoading(boolean isLoading) {
		if (isLoading) {
			loadingLayout.setVisibility(View.VISIBLE);
			Animation rotateTheta = AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.rotateLoading);
			// Clearing first restarts the rotation from the beginning if it was already running.
			loadingImage.clearAnimation();
			loadingImage.startAnimation(rotateTheta);
		} else {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	private class RingtoneLoadTask extends AsyncFramework<Void, Void, ArrayList<RingtoneItem>> {

		@Override
		protected ArrayList<RingtoneItem> doInBackground(Void... params) {
			ArrayList<RingtoneItem> ringtones = new ArrayList<RingtoneItem>();
			
			RingtoneItem followSystemItem = new RingtoneItem();
			followSystemItem.setTitle("跟随系统");
			// The first entry is the system default notification uri, so for every later entry
			// list position p maps to cursor position p - 1.
			followSystemItem.setUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
			ringtones.add(followSystemItem);
			
			RingtoneManager manager = new RingtoneManager(getApplicationContext());
			manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = manager.getCursor();
			
			while (cursor.moveToNext()) {
				RingtoneItem item = new RingtoneItem();
				// The cursor position doubles as the RingtoneManager index for both the title and
				// the uri.
				item.setTitle(manager.getRingtone(cursor.getPosition()).getTitle(getApplicationContext()));
				item.setUri(manager.getRingtoneUri(cursor.getPosition()).toString());
				ringtones.add(item);
			}
			return ringtones;
		}

		@Override
		protected void onPostExecute(ArrayList<RingtoneItem> result) {
			super.onPostExecute(result);
			showLoading(false);
			showRingtones(result);
		}
	}

	private void showRingtones(final ArrayList<RingtoneItem> ringtones) {
		// With a null or empty result no adapter is set and the list stays empty.
		if(ringtones != null && ringtones.size() > 0) {
			// RingtoneItem entries are handed to the adapter as ChoiceItem, with selectedRingUri
			// as the initial selection.
			final ChoiceListAdapter adapter = new ChoiceListAdapter(getApplicationContext(), new ArrayList<ChoiceItem>(ringtones), selectedRingUri);
			ringList.setAdapter(adapter);
			ringList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapter.setSelected(position);
					adapter.notifyDataSetChanged();
					selectedRingUri = ringtones.get(position).getUri();
					// Each tap starts a preview through MediaPlayerHelper, which onStop stops.
					MediaPlayerHelper.play(getApplicationContext(), ringtones.get(position).getUri());
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MediaPlayerHelper.stop();
	}
}
