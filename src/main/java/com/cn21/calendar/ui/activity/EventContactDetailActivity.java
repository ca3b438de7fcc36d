/*
 * Lists a calendar event's attendees in up to three sections, grouped by status. start packs the
 * attendee list into the intent through EventIntents, and onCreate reads it back. If that list is
 * null or empty, onCreate leaves with a toast. Otherwise it binds the action bar and section
 * views, and showGroups buckets attendees by getItemCount. Each non-empty group becomes a visible
 * section, and fillSection fills it with rows and dividers. Each row is a status icon chosen from
 * the same codes, plus the attendee's getPath text.
 */
package com.cn21.calendar.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.calendar.SyncFolder;
import app.calendar.cache.EventIntents;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventContactDetailActivity extends CalendarAppActivity {

	private LinearLayout completeSection, refuseSection, waitingSection;
	private LinearLayout completeList, refuseList,waitingList;
	private NavigationActionBar actionBar;

	public static void start(Activity activity, List<SyncFolder> attendees) {
		Intent intent = new Intent(activity,EventContactDetailActivity.class);
		EventIntents.putAttendees(attendees, intent);
		activity.startActivity(intent);
	}

	/**
	 * Builds one full-width row, 44dp high: the status icon, then the name beside it.
	 */
	private LinearLayout createRow(SyncFolder attendee){
		LinearLayout layout = new LinearLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,CommonUtils.dpToPx(this, 44));
		layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(params);
        
		ImageView iconView = addTouchInterceptor(attendee);
		TextView nameView = createNameView(attendee);

		layout.addView(iconView);
		layout.addView(nameView);
		return layout;
	}
	
	/**
	 * The name is black 16sp text, capped at two lines and cut with an ellipsis at the end. The
	 * 10dp left margin keeps it clear of the icon.
	 */
	private TextView createNameView(SyncFolder attendee){
		TextView view = new TextView(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params.setMargins(CommonUtils.dpToPx(this, 10), 0, 0, 0);
		params.gravity = Gravity.CENTER_VERTICAL;
		view.setTextColor(Color.parseColor("#000000"));
        view.setTextSize(16);
        view.setMaxLines(2);
        view.setText(attendee.getPath());
        view.setEllipsize(TruncateAt.END);
        view.setLayoutParams(params);
        return view;
	}
	
	/**
	 * Binds the action bar, the three list containers and their section wrappers, so it must run
	 * after setContentView. The title tap acts as back.
	 */
	private void initTimeFormat() {
		actionBar = (NavigationActionBar)findViewById(R.id.event_list_actionbar);
        actionBar.setEditMode(true);
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBar.setTitle(getResources().getString(R.string.event_contact_detail_actionbar_title));
		
		completeList = (LinearLayout)findViewById(R.id.complete_list_group);
		refuseList = (LinearLayout)findViewById(R.id.refuse_list_group);
		waitingList = (LinearLayout)findViewById(R.id.waiting_list_group);
		
		completeSection = (LinearLayout)findViewById(R.id.complete_section);
		refuseSection = (LinearLayout)findViewById(R.id.refuse_section);
		waitingSection = (LinearLayout)findViewById(R.id.waiting_section);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_contact_detail);

		List<SyncFolder> attendees = EventIntents.getAttendeesFromIntent(getIntent());
		// Returning right after onBackPressed keeps initTimeFormat and showGroups from running
		// with nothing to show.
		if(attendees == null || attendees.isEmpty()){
			CommonUtils.showShortToast(this, "没有被邀请人");
			onBackPressed();
			return;
		}
		
		initTimeFormat();
		showGroups(attendees);
	}

	/**
	 * Groups attendees by status: 1 and 3 complete, 2 refused, 0 and 4 waiting.
	 */
	private void showGroups(List<SyncFolder> attendees){
		// Keys are "waiting", "complete" and "refuse", and each list is created when its first
		// attendee arrives. An attendee whose status is not 0 to 4 lands in no group and is not
		// shown.
		HashMap<String,List<SyncFolder>> groups = new HashMap<String, List<SyncFolder>>();
		for (SyncFolder attendee : attendees) {
			if(attendee.getItemCount() == 0
				|| attendee.getItemCount() == 4){
				List<SyncFolder> group = groups.get("waiting");
				if(group == null)
					group = new ArrayList<SyncFolder>();
				group.add(attendee);
				groups.put("waiting", group);
			}else if(attendee.getItemCount() == 1
					|| attendee.getItemCount() == 3){
				List<SyncFolder> group = groups.get("complete");
				if(group == null)
					group = new ArrayList<SyncFolder>();
				group.add(attendee);
				groups.put("complete", group);
			}else if(attendee.getItemCount() == 2){
				List<SyncFolder> group = groups.get("refuse");
				if(group == null)
					group = new ArrayList<SyncFolder>();
				group.add(attendee);
				groups.put("refuse", group);
			}
		}
		
		// This local list shadows the field of the same name; the field is reached as
		// this.completeList. A section is set visible only when its group is non-empty. Otherwise
		// its visibility is left as the layout defines it.
		List<SyncFolder> completeList = groups.get("complete");
		if(completeList != null && !completeList.isEmpty()){
			completeSection.setVisibility(View.VISIBLE);
			fillSection(completeList,this.completeList);
		}
		
		List<SyncFolder> refuseList = groups.get("refuse");
		if(refuseList != null && !refuseList.isEmpty()){
			refuseSection.setVisibility(View.VISIBLE);
			fillSection(refuseList,this.refuseList);
		}
		
		List<SyncFolder> waitingList = groups.get("waiting");
		if(waitingList != null && !waitingList.isEmpty()){
			waitingSection.setVisibility(View.VISIBLE);
			fillSection(waitingList,this.waitingList);
		}
	}
	
	/**
	 * The container parameter is the target for whichever section is being filled. A full-width
	 * divider goes before the first row. After each row comes a divider, indented 13dp between
	 * rows and full width after the last. For example, three attendees give: full, row, indented,
	 * row, indented, row, full.
	 */
	private void fillSection(List<SyncFolder> list,LinearLayout completeList){
		for (int i = 0,len = list.size(); i < len; i++) {
			SyncFolder attendee = list.get(i);
			if(i == 0){
				View divider = createDivider(false);
				completeList.addView(divider);
			}
			LinearLayout row = createRow(attendee);
			completeList.addView(row);
			View divider = createDivider(i != len - 1);
			completeList.addView(divider);
		}
	}
	
	/**
	 * Builds the row's status icon with a 15dp left margin, using the same status codes as
	 * showGroups. A code outside 0 to 4 leaves the ImageView with no image.
	 */
	private ImageView addTouchInterceptor(SyncFolder attendee){
		final ImageView view = new ImageView(this);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.setMargins(CommonUtils.dpToPx(this, 15), 0, 0, 0);
		params.gravity = Gravity.CENTER_VERTICAL;

        view.setLayoutParams(params);
        view.setScaleType(ScaleType.CENTER_CROP);
        
        if(attendee.getItemCount() == 1 || attendee.getItemCount() == 3)
        	view.setImageResource(R.drawable.event_contact_complete);
        else if(attendee.getItemCount() == 0 || attendee.getItemCount() == 4)
        	view.setImageResource(R.drawable.event_contact_waiting);
        else if(attendee.getItemCount() == 2)
        	view.setImageResource(R.drawable.event_contact_refuse);

        return view;
	}
	
	
	/**
	 * Builds a 0.5dp line in the split-line colour. When showLeftSpace is true it gets a 13dp left
	 * margin, so the line starts indented from the edge.
	 */
	private View createDivider(boolean showLeftSpace){
		View divider = new View(this);
		LayoutParams dividerParam = new LayoutParams(LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(this, 0.5f));
		divider.setBackgroundColor(getResources().getColor(R.color.common_show_menu_split_line));
		if(showLeftSpace)
			dividerParam.setMargins(CommonUtils.dpToPx(this, 13), 0, 0, 0);
		divider.setLayoutParams(dividerParam);
		return divider;
	}
	
}
