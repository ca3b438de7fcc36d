/*
 * Drives a calendar screen that either creates a new item (types 1, 3 and 4) or edits one passed
 * in the intent (type 2). onCreate reads the intent or the saved state into the time, reminder,
 * repeat and label fields, then initViews renders them, and the pickers, choice activities and
 * voice input change them and redraw the labels. The repeat choice lives only as displayed text
 * and is turned into a rule string by buildRepeatRule whenever it is saved or compared. Voice
 * input records speech, sends the text to an AnalyseScheduleTask and applies the returned title
 * and start time. saveEvent validates the form, copies every field onto the item through
 * EventHelper and hands it to the account's sync manager, whose listener sets the result and
 * finishes.
 */
package com.cn21.calendar.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calendar.base.task.AutoCancelController;
import app.calendar.base.task.AutoCancelTaskHolder;
import app.calendar.CalendarAccount;
import app.calendar.CalendarInfo;
import app.calendar.CalendarItem;
import app.calendar.CalendarLabel;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import app.calendar.EventInstance;
import app.calendar.ResultCallback;
import app.calendar.SyncFolder;
import app.calendar.core.api.ScheduleApi;
import app.calendar.error.ApiException;
import app.calendar.cache.DateUtils;
import app.calendar.cache.EventHelper;
import app.calendar.cache.EventIntents;
import app.calendar.core.cache.EventListener;
import app.calendar.exception.CalendarException;
import app.calendar.core.rrule.RRuleParser;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.TextViewHelper;
import com.cn21.calendar.api.data.AnalyseScheduleReturnData;
import com.cn21.calendar.sync.LocalEventSyncTask;
import com.cn21.calendar.ui.view.CalendarPickerDialog;
import com.cn21.calendar.ui.view.CalendarPickerDialog.OnDateTimeSetListener;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.StatusBarUtils;
import com.cyrovio.mailapp.view.WaterWave;
import com.fsck.k9.K9;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class EventEditActivity extends CalendarAppActivity implements OnDateTimeSetListener, OnClickListener {
	private LinearLayout progressLayout;
	private LinearLayout mainLayout;
	private Context appContext;
	private RelativeLayout reminderLayout;
	private RelativeLayout repeatLayout;
	private RelativeLayout labelLayout;
	private TextView labelText;
	protected DialogUtils.LoadingDialog progressDialog = null;

	private CalendarPickerDialog pickerDialog;
	private LinearLayout startTimeLayout;
	private LinearLayout endTimeLayout;
	/**
	 * Working start and end of the form; every picker, all-day toggle and recognized result writes
	 * here, and saveEvent reads them.
	 */
	private Time startTime = new Time(TimeZone.getDefault().getID());
	private Time endTime = new Time(TimeZone.getDefault().getID());
	/**
	 * Snapshot of the times taken when all-day is switched on, so switching it off can bring the
	 * hours back.
	 */
	private Time originalStart = new Time(TimeZone.getDefault().getID());
	private Time originalEnd = new Time(TimeZone.getDefault().getID());
	private Time tempTime = new Time(TimeZone.getDefault().getID());
	private boolean allDay = false;
	private TextView repeatText;
	/**
	 * Rule string last built from the repeat text; buildRepeatRule can set it to null, and it is
	 * only current right after saveEvent or onSaveInstanceState rebuild it.
	 */
	private String repeatRule = "";
	private TextView remindText;
	/**
	 * remindTime and remindType only mean something while hasRemind is true.
	 */
	private long remindTime;
	private int remindType;
	/**
	 * The labels array sits one slot ahead of the values array: value i is shown with label i + 1,
	 * as updateRemindText reads them.
	 */
	private int[] remindValues;
	private String[] remindLabels;
	public boolean mailInvite;
	private EditText titleEdit;
	private com.cyrovio.mailapp.helper.SpeechInput voiceHelper;
	private EditText noteEdit;
	private ImageButton recognizeButton;
	private NavigationActionBar actionBar;
	private boolean hasRemind = false;
	private CheckBox allDayBox;
	private TextView hintText;
	private View overlayView;
	private FrameLayout recognizeLayout;
	private TextView startDateText;
	private TextView startWeekText;
	private TextView startTimeText;
	private TextView endDateText;
	private TextView endWeekText;
	private TextView endTimeText;
	private String[] weekDays;
	/**
	 * Scratch values reused by every label update; minuteText holds the minute padded to two
	 * digits.
	 */
	private String weekDay ;
	private String minuteText;
	private EventHelper eventSaver;
	private CalendarAccount account;
	private RelativeLayout attendeeLayout;
	private TextView attendeeText;
	List<SyncFolder> attendees;
	private WaterWave waveView;
	public String subject;
	private String labelId;
	private List<CalendarLabel> labels;
	private String labelName;
	private boolean voiceActive = false;
	/**
	 * Set in onDestroy and checked by the voice and analysis callbacks so they stop touching views
	 * after the screen is gone.
	 */
	protected boolean destroyed2;
	private EventInstance eventBundle;
	private CalendarItem event;
	public String remark;
	private ImageView micButton;
	/**
	 * 1, 3 and 4 create a new item; 2 edits the instance carried in the launch intent.
	 */
	private int editType;
	/**
	 * Set when an analysis task starts; back press and the overlay call it to cancel that task.
	 */
	private OnCancelCallback cancelCallback;
	/**
	 * Set by hasChanges when start, end or the all-day flag differ; saveEvent then resets attendee
	 * and summary data.
	 */
	private boolean timeChanged = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen leaves every field as it was.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Code 99 comes from the choice list, whose "tpye" extra says which value was picked: 0 or
		// 1 reminder, 2 repeat, 3 label.
		if (requestCode == 99) {
			int tpye = data.getIntExtra("tpye", 0);
			if (tpye == 1 || tpye == 0) {
				// A result without a time means the user chose no reminder.
				if (data.hasExtra("remind_time")) {
					remindTime = data.getLongExtra("remind_time", 0);
					remindType = data.getIntExtra("remind_type", 0);
					hasRemind = true;
				} else {
					hasRemind = false;
				}
				updateRemindText();

			} else if (tpye == 2) {
				String repeat = data.getStringExtra("repeat");
				// Only the text changes; the rule is derived from this text later by
				// buildRepeatRule.
				repeatText.setText(repeat);
			} else if (tpye == 3) {
				labelId = data.getStringExtra("labelid");
				labelName = data.getStringExtra("labelName");
				labelText.setText(CommonUtils.normalizeAddress(labelName, true));
			}
		} else if (requestCode == 100) {
			attendees = EventIntents.getAttendeesFromIntent(data);
			attendeeText.setText(EventIntents.getAttendeeSummary(attendees));
		}
	}

	@Override
	public void onBackPressed() {
		// A hidden main layout means the voice screen is showing, so back cancels any analysis
		// task and returns to the form.
		if (mainLayout.getVisibility() == View.GONE) {
			if (cancelCallback != null) {
				cancelCallback.onCancel();
			}
			setRecognizeMode(false);
		} else {
			if (pickerDialog.getVisibility() == View.VISIBLE) {
				pickerDialog.setVisibility(View.GONE);
				StatusBarUtils.setStatusBarColor2(this, getResources().getColor(ColorRes.i0));
			} else {
				// && binds tighter than ||: a new item with a non-blank title, or an edited item
				// with any change, asks before leaving.
				if (editType == 1 && !TextUtils.isEmpty(titleEdit.getText().toString().trim())
						|| event != null && editType == 2 && hasChanges()) {
					showDiscardDialog();
				} else {
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Hides the keyboard before any row opens its own UI.
		CommonUtils.hideSoftInput(getApplicationContext(), titleEdit);
		if (v == startTimeLayout) {
			// The picker opens 50 ms later, not in this call, starting from the current start time
			// and the all-day mode.
			startTimeLayout.postDelayed(new Runnable() {
				public void run() {
					CalendarPickerDialog.showPicker(pickerDialog, EventEditActivity.this,
							CalendarPickerDialog.PICK_START, startTime.toMillis(true),
							allDay);
					StatusBarUtils.setStatusBarColor2(EventEditActivity.this, getResources().getColor(
							ColorRes.t0));
				}
			}, 50);
			

		} else if (v == endTimeLayout) {

			endTimeLayout.postDelayed(new Runnable() {
				public void run() {
					CalendarPickerDialog.showPicker(pickerDialog, EventEditActivity.this,
							CalendarPickerDialog.PICK_END, endTime.toMillis(true),
							allDay);
					StatusBarUtils.setStatusBarColor2(EventEditActivity.this, getResources().getColor(
							ColorRes.t0));
				}
			}, 50);
			

		} else if (v == pickerDialog) {
			pickerDialog.setVisibility(View.GONE);
			StatusBarUtils.setStatusBarColor2(this, getResources().getColor(ColorRes.i0));
		} else if (v == reminderLayout) {
			// Passes allDay ? 0 : 1 twice, with the current reminder and whether one is set.
			RemindOrRepeatChoiceListActivity.startForRemind(this, allDay ? 0 : 1, remindTime, allDay ? 0 : 1, hasRemind);
		} else if (v == repeatLayout) {
			// 如果日程开始与结束时间不是同一天，则不能设置周期
			if(DateUtils.isDifferentDay(startTime.toMillis(true), endTime.toMillis(true))){
				CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.q1));
				return;
			}
			// Repeat and attendees exclude each other: repeat is refused while attendees exist,
			// and the attendee row below is refused while a repeat rule exists.
			if(attendees != null && attendees.size()>0){
				CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.d1));
				return;
			}
			RemindOrRepeatChoiceListActivity.startForRepeat(this, 2, repeatText.getText().toString());
		} else if (v == labelLayout) {
			RemindOrRepeatChoiceListActivity.startForLabel(this, 3, labelId);

		} else if (v == attendeeLayout) {
			// A repeat text of StringRes.s1 builds a null rule, so only that choice lets attendees
			// be picked.
			if(!TextUtils.isEmpty(buildRepeatRule(repeatText.getText().toString()))){
				CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.d1));
				return;
			}
			CalendarAddContactActivity.start(this, true, attendees);
		} else if (v == recognizeButton) {
			setRecognizeMode(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.T);
		appContext = this;
		account = CalendarManager.getInstance().getActiveAccount();
		// Loaded before the account check, so they exist even if the screen closes at once.
		remindValues = getApplicationContext().getResources().getIntArray(ArrayIds.l);
		remindLabels = getApplicationContext().getResources().getStringArray(ArrayIds.k);
		// Without an active account nothing can be saved, so the screen closes.
		if (account == null) {
			finish();
			return;
		}
		Intent i = getIntent();
		// Defaults to 1, a new item.
		editType = i.getIntExtra("extra_type", 1);
		subject = i.getStringExtra("extra_subject");
		mailInvite = i.getBooleanExtra("extra_mail_invite", false);
		allDay = i.getBooleanExtra("extra_isallday", false);
		if(!TextUtils.isEmpty(i.getStringExtra("comde_from")) && "go_add_cal".equals(i.getStringExtra("comde_from"))){
			AppStatistic.trackEvent(this, "PushNewAgenda");
		}
		if (savedInstanceState != null) {
			// Called directly so the saved fields exist before the item and the views are built;
			// the framework calls it again after onStart with the same bundle.
			onRestoreInstanceState(savedInstanceState);
			if (editType == 1 || editType == 3 || editType == 4) {
				event = new CalendarItem();
				// For a new item the restored rule is stored on the fresh item through
				// setLocation.
				if(!TextUtils.isEmpty(repeatRule)){
					event.setLocation(repeatRule);
				}
				eventSaver = new EventHelper(event);
			} else if (editType == 2) {
				// The original instance is read again from the intent and its fields are
				// overwritten with the restored values, so the form keeps the user's edits.
				eventBundle = EventIntents.getInstanceFromIntent(getIntent());
				event = eventBundle.getEvent();
				event.setDescription(subject);
				event.setStartTime(startTime.toMillis(true));
				event.setEndTime(endTime.toMillis(true));
				event.setLocation(repeatRule);
				// The item's hasAttachments flag carries the all-day state, as initViews and
				// hasChanges read it.
				event.setHasAttachments(allDay);
				eventSaver = new EventHelper(event);
				if (hasRemind) {
					eventSaver.setReminder(remindType, remindTime);
				} else {
					eventSaver.clearReminders();
				}
				event.setAllDay(hasRemind);
			}

		} else {
			if (editType == 1 || editType == 3 || editType == 4) {
				initTimes(editType);
				// A label id of "-1" is looked up like any other; loadLabel shows a name only if a
				// label with that title exists.
				labelId = "-1";
				loadLabel(labelId);
				// Type 4 takes the reminder from the launch extras (see startForResult),
				// defaulting to -900000 ms when none is given.
				if (editType == 4) {
					hasRemind = i.getBooleanExtra("event_has_remind", false);
					if (hasRemind) {
						remindTime = i.getLongExtra("event_remind_tmie", -900000L);
						remindType = i.getIntExtra("event_remind_type", 0);
					}
				} else {
					// Other new items start with the account-wide default reminder.
					hasRemind = CalendarManager.getInstance().isReminders();
					if (hasRemind) {
						remindTime = CalendarManager.getInstance().getDefaultRemindTime();
						remindType = 0;
					}
				}
				event = new CalendarItem();
				eventSaver = new EventHelper(event);
				
			} else if (editType == 2) {
				eventBundle = EventIntents.getInstanceFromIntent(getIntent());
				event = eventBundle.getEvent();
				eventSaver = new EventHelper(event);
				// Without an item there is nothing to edit, so the screen closes.
				if (event == null) {
					Log.w("", "Not event.");
					finish();
					return;
				}
				// For type 2 initTimes copies the times out of eventSaver, so eventSaver must
				// exist first.
				initTimes(editType);
			}else{
				finish();
			}

		}
		// Attendees start empty here; for an edited item initViews may later replace the list
		// through loadAttendees.
		attendees = new ArrayList<SyncFolder>();
		initViews();
		initVoice();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// From here on the voice and analysis callbacks leave the views alone.
		destroyed2 = true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			editType = savedInstanceState.getInt("event_type");
			subject = savedInstanceState.getString("event_title");
			labelName = savedInstanceState.getString("event_label");
			labelId = savedInstanceState.getString("event_label_id");
			remark = savedInstanceState.getString("extra_remark");
			allDay = savedInstanceState.getBoolean("event_allday");
			startTime.set(savedInstanceState.getLong("event_begintime"));
			endTime.set(savedInstanceState.getLong("event_endtime"));
			repeatRule = savedInstanceState.getString("event_repeat");
			hasRemind = savedInstanceState.getBoolean("event_has_remind", false);
			if (hasRemind) {
				remindType = savedInstanceState.getInt("event_remind_type");
				remindTime = savedInstanceState.getLong("event_remind_tmie");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each key here must match the one read in onRestoreInstanceState, including the reminder
		// time key spelled as it is.
		outState.putInt("event_type", editType);
		outState.putString("event_title", titleEdit.getText().toString());
		outState.putString("event_label", labelName);
		outState.putString("event_label_id", labelId);
		outState.putString("extra_remark", noteEdit.getText().toString());
		outState.putBoolean("event_allday", allDay);
		outState.putLong("event_begintime", startTime.toMillis(true));
		outState.putLong("event_endtime", endTime.toMillis(true));
		// Reminder type and time are only written when a reminder is set; restore reads them under
		// the same condition.
		if (!hasRemind) {
			outState.putBoolean("event_has_remind", false);
		} else {
			outState.putBoolean("event_has_remind", true);
			outState.putInt("event_remind_type", remindType);
			outState.putLong("event_remind_tmie", remindTime);
		}
		// The displayed repeat text is the source of truth, so the rule is rebuilt before it is
		// saved.
		repeatRule = buildRepeatRule(repeatText.getText().toString());
		outState.putString("event_repeat", repeatRule);
	}

	private void resetVoice() {
		// Stops the recognizer as well, unlike initTimeFormat, which only resets the wave and the
		// flag.
		voiceHelper.stopRecognition();
		waveView.reset();
		voiceActive = false;
		waveView.setVisibility(View.VISIBLE);
		micButton.setVisibility(View.VISIBLE);
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void initViews() {

		mainLayout = ((LinearLayout) findViewById(IdRes.Tb));
		actionBar = ((NavigationActionBar) findViewById(IdRes.Q4));
		actionBar.getActionButton().setVisibility(View.VISIBLE);
		actionBar.setActionText(getResources().getString(StringRes.j1));
		// A fresh type 1 item starts with Save disabled; titleWatcher turns it on once the title
		// has text.
		actionBar.setActionEnabled(editType != 1);
		actionBar.getActionButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEvent();
			}
		});
		actionBar.setEditMode(true);
		actionBar.getEditTitleView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventEditActivity.this.onBackPressed();
			}
		});

		reminderLayout = ((RelativeLayout) findViewById(IdRes.o5));
		reminderLayout.setOnClickListener(this);

		repeatLayout = ((RelativeLayout) findViewById(IdRes.r5));
		repeatLayout.setOnClickListener(this);

		labelLayout = ((RelativeLayout) findViewById(IdRes.g5));
		labelLayout.setOnClickListener(this);

		labelText = ((TextView) findViewById(IdRes.h5));
		startTimeLayout = ((LinearLayout) findViewById(IdRes.D4));
		startTimeLayout.setOnClickListener(this);

		endTimeLayout = ((LinearLayout) findViewById(IdRes.S4));
		endTimeLayout.setOnClickListener(this);

		pickerDialog = ((CalendarPickerDialog) findViewById(IdRes.w5));
		pickerDialog.setOnClickListener(this);

		titleEdit = ((EditText) findViewById(IdRes.V4));
		titleEdit.addTextChangedListener(titleWatcher);

		noteEdit = ((EditText) findViewById(IdRes.k5));
		// Passes 100 to TextViewHelper.setInputLimit for both the title and the note fields.
		applyFontSize(100);
		recognizeButton = ((ImageButton) findViewById(IdRes.j5));
		recognizeButton.setOnClickListener(this);

		allDayBox = ((CheckBox) findViewById(IdRes.B4));
		allDayBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				allDayBox.setBackgroundResource(isChecked ? DrawableRes.v6 : DrawableRes.u6);
				setAllDay(isChecked);
			}
		});
		startDateText = ((TextView) findViewById(IdRes.C4));
		startWeekText = ((TextView) findViewById(IdRes.F4));
		startTimeText = ((TextView) findViewById(IdRes.E4));
		endDateText = ((TextView) findViewById(IdRes.R4));
		endWeekText = ((TextView) findViewById(IdRes.U4));
		endTimeText = ((TextView) findViewById(IdRes.T4));
		remindText = ((TextView) findViewById(IdRes.n5));
		repeatText = ((TextView) findViewById(IdRes.q5));
		weekDays = getApplicationContext().getResources().getStringArray(ArrayIds.r);
		// Time.month is 0-based, hence the + 1; a minute of 5 is shown as "05", a minute of 30 as
		// "30".
		weekDay = weekDays[startTime.weekDay];
		minuteText = startTime.minute<10? "0"+String.valueOf(startTime.minute):  String.valueOf(startTime.minute);
		startDateText.setText(getResources().getString(StringRes.l1, (startTime.month + 1),startTime.monthDay));
		startWeekText.setText(getResources().getString(StringRes.B1, weekDay));
		startTimeText.setText(getResources().getString(StringRes.y1, startTime.hour,minuteText));
		weekDay = weekDays[endTime.weekDay];
		minuteText = endTime.minute<10?"0"+String.valueOf(endTime.minute):String.valueOf(endTime.minute);
		endDateText.setText(getResources().getString(StringRes.l1, endTime.month+1,endTime.monthDay));
		endWeekText.setText(getResources().getString(StringRes.B1, weekDay));
		endTimeText.setText(getResources().getString(StringRes.y1,endTime.hour, minuteText));
		attendeeLayout = ((RelativeLayout) findViewById(IdRes.v4));
		attendeeText = ((TextView) findViewById(IdRes.x4));
		attendeeLayout.setOnClickListener(this);
		// When opened for a mail invite the attendee row is disabled.
		attendeeLayout.setEnabled(!mailInvite);

		if (editType == 1 || editType == 3 || editType == 4) {
			actionBar.setTitle(getResources().getString(StringRes.h1));
			if (hasRemind) {
				remindText.setText(EventIntents.describeReminder(remindType, startTime,remindTime));
			} else {
				remindText.setText(getResources().getString(StringRes.n1));
			}

			if (!TextUtils.isEmpty(subject)) {
				titleEdit.setText(subject);
			}
			if (!TextUtils.isEmpty(remark)) {
				noteEdit.setText(remark);
			}
			if (!TextUtils.isEmpty(labelName)) {
				labelText.setText(CommonUtils.normalizeAddress(labelName, true));
			}
			repeatText.setText(eventSaver.getRepeatDescription(this));
			// Checking the box also fires its listener, and setAllDay then switches the times to
			// whole days.
			if(allDay){
				allDayBox.setChecked(allDay);
				allDayBox.setBackgroundResource(allDay?DrawableRes.v6:DrawableRes.u6);
				setAllDay(allDay);
			}

		} else if (editType == 2 && event != null) {
			actionBar.setTitle(getResources().getString(StringRes.z1));
			titleEdit.setText(event.getDescription());
			// The cursor goes to the end of the title, capped at 100 characters, the input limit
			// set above.
			titleEdit.setSelection(event.getDescription().length()<=100?event.getDescription().length():100);
			// The note is stored in the item's etag field.
			if (event.getEtag() != null) {
				noteEdit.setText(event.getEtag());
				noteEdit.setSelection(event.getEtag().length()<=100?event.getEtag().length():100);
			} else {
				noteEdit.setText("");
			}
			// The label id is stored in the item's sync key.
			labelId = event.getSyncKey();
			loadLabel(labelId);
			if (event != null && event.hasAttachments()) {
				allDayBox.setChecked(event.hasAttachments());
				allDayBox.setBackgroundResource(event.hasAttachments()?DrawableRes.v6:DrawableRes.u6);
				// For an all-day item the end is pulled back one second so the last day shows: an
				// end at 00:00:00 of the following day becomes 23:59:59 of the last day.
				startTime = eventSaver.getBeginTime(true);
				endTime = eventSaver.getEndTime(true);
				long endTimeMillis = endTime.toMillis(false);
				endTimeMillis -= 1000L;
				endTime = new Time(endTime.timezone);
				endTime.set(endTimeMillis);
				originalStart.set(startTime.toMillis(true));
				originalEnd.set(endTime.toMillis(true));
				startWeekText.setVisibility(View.GONE);
				endWeekText.setVisibility(View.GONE);
				allDay = true;
				minuteText = startTime.minute<10?"0"+String.valueOf(startTime.minute):String.valueOf(startTime.minute);
				// In all-day mode the date field shows the weekday and the time field shows month
				// and day, as setAllDay also does.
				startDateText.setText(getApplicationContext().getResources().getString(StringRes.B1, weekDays[startTime.weekDay]));
				startTimeText.setText(getApplicationContext().getResources().getString(StringRes.l1, startTime.month+1,startTime.monthDay));
				endDateText.setText(getApplicationContext().getResources().getString(StringRes.B1, weekDays[endTime.weekDay]));
				endTimeText.setText(getApplicationContext().getResources().getString(StringRes.l1, endTime.month+1,endTime.monthDay));
			}
			initReminder();
			repeatText.setText(eventSaver.getRepeatDescription(this));
			// 编辑时，如果是本地日程或自己创建的cal日程，则可删除添加参与人，不能则隐藏添加布局
			if (isLocalOrOwned()) {
				loadAttendees();

			} else {
				attendeeLayout.setVisibility(View.GONE);
			}
		}
		if (editType == 1) {
			titleEdit.requestFocus();
		}

	}

	private boolean isLocalOrOwned() {
		// True when the recurrence field is empty or equals the account address, ignoring case;
		// only then can attendees be edited and synced.
		return TextUtils.isEmpty(event.getRecurrence()) || event.getRecurrence().equalsIgnoreCase(account.getAccountEmail());
	}

	private boolean isToday() {
		Time rightNow = new Time(TimeZone.getDefault().getID());
		rightNow.setToNow();
		// Compares Julian day numbers, each with its own GMT offset, so only the calendar day of
		// now and of the start count.
		return Time.getJulianDay(rightNow.toMillis(true), rightNow.gmtoff) == Time.getJulianDay(startTime.toMillis(true), startTime.gmtoff);
	}

	private void saveEvent() {
		// A blank or whitespace-only title is refused, although titleWatcher enables Save for any
		// non-empty text.
		if (titleEdit.getText().toString().trim().equals("")) {
			CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.A1));
			return;
		}
		// The start must be strictly before the end; equal times are refused too.
		if (startTime.toMillis(true) >= endTime.toMillis(true)) {
			CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.i1));
			return;
		}
		// Rebuilt from the displayed text so hasChanges and the time setters below see the current
		// choice.
		repeatRule = buildRepeatRule(repeatText.getText().toString());
		showProgress(getResources().getString(StringRes.k1));
		// An edit with no changes skips the sync and still returns RESULT_OK; hasChanges also sets
		// timeChanged, which the attendee sync just below reads.
		if(event != null && editType==2 && !hasChanges()){
			dismissProgress();
			setResult(Activity.RESULT_OK);
			finish();
			return;
		}
		if (isLocalOrOwned()) {
			if (event != null && editType == 2) {
				// After a time change null is passed as the previous attendee list, otherwise the
				// item's current folders.
				if(timeChanged){
					eventSaver.syncAttendees(null, attendees);
				}else{
					eventSaver.syncAttendees(event.getFolders(), attendees);
				}
			} else {
				eventSaver.syncAttendees(null, attendees);
			}
		}
		if(editType == 1 || editType == 3 || editType == 4){
			if(event != null){
				// Every new item gets a fresh random UUID through setExtra before it is sent.
				event.setExtra(UUID.randomUUID().toString());
			}
		}
		if (allDay) {
			eventSaver.setAllDayTime(startTime, endTime,buildRepeatRule(repeatText.getText().toString()));
		} else {
			// normalize(true) returns the millis; a repeating item is stored as its first start
			// plus a length, e.g. 09:00 to 10:00 gives 3600000 ms.
			long first = startTime.normalize(true);
			long last = endTime.normalize(true);
			if (!TextUtils.isEmpty(repeatRule)) {
				eventSaver.setRepeatDuration(first, last - first, buildRepeatRule(repeatText.getText().toString()));
			} else {
				eventSaver.setTimeRange(first, last);
			}
		}
		// Title, note and label go into the description, etag and sync key fields; status is set
		// to 0 and color to an empty string.
		if (event != null) {
			event.setDescription(titleEdit.getText().toString());
			event.setEtag(noteEdit.getText().toString());
			event.setSyncKey(labelId);
			event.setStatus(0);
			event.setColor("");
		}
		if (hasRemind) {
			eventSaver.setReminder(remindType, remindTime);
		} else {
			eventSaver.clearReminders();
		}
		EventListener listener = new EventListener() {

			@Override
			public void onItemAdded(final CalendarItem item, final CalendarException error) {
				runIfActive(new Runnable() {
					@Override
					public void run() {
						boolean success = error == null;
						if (success) {
							Intent intent = new Intent();
							intent.putExtra("event_edit_save_time", item.getStartTime());
							intent.putExtra("event_id", item.getRowId());
							setResult(Activity.RESULT_OK, intent);
						} else {
							CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.g1));
						}
						dismissProgress();
						finish();
					}
				});
			}

			@Override
			public void onItemUpdated(final CalendarItem item, final CalendarException error) {
				runIfActive(new Runnable() {
					@Override
					public void run() {

						boolean success = error == null;
						if (success) {
							Intent intent = new Intent();
							intent.putExtra("event_edit_save_time", item.getStartTime());
							intent.putExtra("event_id", item.getRowId());
							setResult(Activity.RESULT_OK, intent);
							CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.x1));
						} else {
							CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.m1));
						}
						dismissProgress();
						finish();
					}
				});
			}
		};
		CalendarSyncManager syncManager = account.getStatus();
		if (event!= null && 2 == editType) {

			// A repeating item whose times changed gets its summary cleared before the update.
			if (!TextUtils.isEmpty(repeatRule)) {
				if(timeChanged){
					event.setSummary(null);
				}
			}

			syncManager.updateEvent(event, listener);
		} else {
			syncManager.saveEvent(event, listener);
			// When this setting is on, a LocalEventSyncTask for the same item starts right away,
			// without waiting for the save callback.
			if (Mail189App.calSynMailToTel) {
				AppStatistic.trackEvent(appContext, "SynchronizationToSystem");
				new LocalEventSyncTask(appContext, event).execute();
			}

			
		}

	}

	private void loadAttendees() {
		// Only synced items have attendees to load: cached folders are used directly, otherwise
		// they are fetched and attached to the instance's item.
		if (event.isSynced()) {
			if (event.getFolders() != null) {
				attendees = event.getFolders();
				attendeeText.setText(EventIntents.getAttendeeSummary(attendees));
			} else {
				ResultCallback<SyncFolder> attendeeCallback = new ResultCallback<SyncFolder>() {
					public void onSuccess(final List<SyncFolder> attendees) {
						// The field is replaced even with an empty list; the label only changes
						// when the list has entries. Failures leave the row blank.
						EventEditActivity.this.attendees = attendees;
						runIfActive(new Runnable() {
							@Override
							public void run() {
								if (attendees != null && !attendees.isEmpty()) {
									eventBundle.getEvent().setFolders(attendees);
									attendeeText.setText(EventIntents.getAttendeeSummary(EventEditActivity.this.attendees));
								}
							}
						});
					}

					public void onFailure(CalendarException error) {
					}
				};
				account.getStatus().loadAttendees(event.getRowId(), attendeeCallback);
			}
		}
	}

	private void updateRemindText() {
		if (!hasRemind) {
			remindText.setText(getResources().getString(StringRes.n1));
		} else {
			// For all-day items a matching preset gets its fixed label: a remindTime equal to
			// remindValues[2] shows remindLabels[3]; any other value falls back to
			// describeReminder.
			if (allDay) {
				String label = null;
				for (int i = 0; i < remindValues.length; i++) {
					if (remindValues[i] == remindTime) {
						label = remindLabels[i + 1];
						break;
					}
				}
				if (label != null) {
					remindText.setText(label);
					return;
				}
				remindText.setText(EventIntents.describeReminder(remindType, startTime, remindTime));
				return;
			}
			remindText.setText(EventIntents.describeReminder(remindType, startTime, remindTime));
		}
	}

	private void initReminder() {
		// A reminder already held by eventSaver is used at once; for all-day items without one the
		// reminders are fetched; otherwise the item has no reminder.
		if (eventSaver.getDisplayReminder() != null) {
			hasRemind = true;
			remindType = eventSaver.getDisplayReminder().getStatus();
			remindTime = eventSaver.getDisplayReminder().getLastSyncTime();
			updateRemindText();
		} else if (event.isAllDay()) {
			ResultCallback<CalendarInfo> reminderCallback = new ResultCallback<CalendarInfo>() {
				public void onSuccess(final List<CalendarInfo> reminders) {
					runIfActive(new Runnable() {
						@Override
						public void run() {
							// Cleared first so the item counts as reminder-free unless the fetched
							// list yields a display reminder.
							hasRemind = false;
							if (reminders != null && !reminders.isEmpty()) {
								// The fetched reminders are stored on the item through
								// setAttendees, which is where getDisplayReminder reads them from.
								eventBundle.getEvent().setAttendees(reminders);
								CalendarInfo reminder = eventSaver.getDisplayReminder();
								if (reminder != null) {
									remindType = reminder.getStatus();
									remindTime = reminder.getLastSyncTime();
									hasRemind = true;
								}
							}
							updateRemindText();
						}
					});
				}

				public void onFailure(CalendarException error) {
					runIfActive(new Runnable() {
						@Override
						public void run() {
							hasRemind = false;
							remindText.setText(getResources().getString(StringRes.n1));
						}
					});
				}
			};
			account.getStatus().loadReminders(event.getRowId(), reminderCallback);
		} else {
			hasRemind = false;
			remindText.setText(getResources().getString(StringRes.n1));
		}
	}

	private void showDiscardDialog() {
			// The cancel callback leaves without saving; the yes callback only closes the dialog,
			// so editing goes on.
			DialogUtils.showCharSequenceConfirmDialog(appContext, "", (CharSequence) "退出编辑无法保存日程", "继续编辑", "放弃",new DialogUtils.ConfirmCallback(){

				@Override
				public void cancelClicked(TextView btn) {
					finish();
				}

				@Override
				public void yesClicked(TextView btn, Dialog dialog) {
					dialog.dismiss();
				}});
	}

	public void initTimeFormat() {
		// Resets the wave and the flag without stopping the recognizer.
		waveView.reset();
		voiceActive = false;
	}

	public void initVoice() {
		recognizeLayout = (FrameLayout) findViewById(IdRes.nn);
		hintText = (TextView) findViewById(IdRes.on);
		progressLayout = (LinearLayout) findViewById(IdRes.pn);
		overlayView = findViewById(IdRes.mn);
		// Tapping outside the panel stops any recording, cancels any analysis task and returns to
		// the form.
		overlayView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (voiceActive) {
					resetVoice();
				}
				if (cancelCallback != null) {
					cancelCallback.onCancel();
				}
				setRecognizeMode(false);
			}
		});
		waveView = ((WaterWave) findViewById(IdRes.qn));
		micButton = ((ImageView) findViewById(IdRes.rn));
		micButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Vibrates for 300 ms, then refuses to record without a connected network.
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(300L);
				if (CommonUtils.getActiveConnectedNetwork(EventEditActivity.this) == null) {
					CommonUtils.showShortToast(appContext,appContext.getResources().getString(StringRes.e0));
					return true;
				}
				if (!voiceActive) {
					startVoiceInput();
				}
				return true;
			}
		});
		micButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Action 1 is a finger lift: recording stops and the progress view replaces the
				// hint while the text is analysed. Returning false keeps the long press working.
				if (event.getAction() == 1 && voiceActive) {
					resetVoice();
					progressLayout.setVisibility(View.VISIBLE);
					hintText.setVisibility(View.GONE);
				}
				return false;
			}
		});
		voiceHelper = new com.cyrovio.mailapp.helper.SpeechInput(this, new com.cyrovio.mailapp.helper.SpeechInput.RecognizerCallback() {

			@Override
			public void onResult2(String str) {
				// Blank results and a lone "。" are treated as nothing heard.
				if (!TextUtils.isEmpty(str.trim()) && !str.equals("。")) {
					// Longer texts are cut to their first 79 characters, so an 85-character result
					// keeps 79.
					if (str.length() > 80) {
						str = str.substring(0, 79);
					}
					// The result is dropped if the screen is gone or the user has already left the
					// voice panel.
					if (destroyed2 || recognizeLayout.getVisibility() != View.VISIBLE) {
						return;
					}
					final AnalyseScheduleTask task = new AnalyseScheduleTask(getLoader(), str);
					task.executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor());
					// Replaced on every result, so back or the overlay cancels only the newest
					// task and clears the loader.
					cancelCallback = new OnCancelCallback() {
						public void onCancel() {
							if (task != null) {
								task.cancel();
								getLoader().cancelAll();
								hintText.setVisibility(View.VISIBLE);
								progressLayout.setVisibility(View.GONE);
							}
						}
					};
					if (voiceActive) {
						initTimeFormat();
					}
				} else {
					if (!destroyed2) {
						if (voiceActive) {
							initTimeFormat();
						}
						hintText.setVisibility(View.VISIBLE);
						progressLayout.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void onVolumeChanged2(int volume) {
				waveView.pulse(volume);
			}

			@Override
			public void onError2(int error) {
				hintText.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				// Error code 10114 gets its own message; every other code gets the general one.
				if (error == 10114) {
					CommonUtils.showShortToast(appContext,appContext.getResources().getString(StringRes.vd));
				} else {
					CommonUtils.showShortToast(appContext,appContext.getResources().getString(StringRes.wd));
				}
				if (voiceActive) {
					initTimeFormat();
				}
			}
		},true);
	}

	/**
	 * Returns on the first difference, checking title, label, note, start, end, reminder, repeat,
	 * all-day flag and attendees in that order; timeChanged is only set when one of the time
	 * checks is reached and differs.
	 */
	public boolean hasChanges() {
		// Check properties from CalendarItem

		if (!event.getDescription().equals(titleEdit.getText().toString())) {
			return true;
		}
		// A null stored label counts as unchanged whatever is picked now.
		if(event.getSyncKey() != null && !event.getSyncKey().equals(labelId)){
			return true;
		}
		String notes = event.getEtag();
		if (notes != null && !notes.equals(noteEdit.getText().toString())) {
			return true;
		}

		if (Time.compare(eventSaver.getBeginTime(true), startTime) != 0) {
			timeChanged = true;
			return true;
		}
		if (allDay) {
			// An all-day end is compared as 00:00 UTC of the next day: 23:59:59 on the 10th
			// becomes 00:00:00 on the 11th.
			final Time end = new Time(endTime);
			end.timezone = Time.TIMEZONE_UTC;
			end.monthDay++;
			end.hour = end.minute = end.second = 0;
			end.allDay = true;
			end.normalize(false);
			if (Time.compare(eventSaver.getEndTime(false), end) != 0) {
				timeChanged = true;
				return true;
			}
		} else if (Time.compare(eventSaver.getEndTime(true), endTime) != 0) {
			timeChanged = true;
			return true;
		}
		// A stored reminder list means a reminder existed, so a different time or turning it off
		// counts as a change; with no list, adding one does.
		if (event.getAttendees() != null) {
			if (eventSaver.getDisplayReminder() != null && eventSaver.getDisplayReminder().getLastSyncTime() != remindTime) {
				return true;
			}
			if (!hasRemind) {
				return true;
			}
		} else {
			if (hasRemind) {
				return true;
			}
		}
		// repeatRule is compared as last built; saveEvent rebuilds it from the text before calling
		// here.
		if (event.getLocation() != null) {
			String repeat = event.getLocation();
			if (!repeat.equals(repeatRule)) {
				return true;
			}
		} else {
			if (repeatRule != null) {
				return true;
			}
		}
		if (event.hasAttachments() != allDay) {
			timeChanged = true;
			return true;
		}
		List<SyncFolder> folders = event.getFolders();
		if (folders == null || !(folders.size() > 0)) {
			if (attendees != null && attendees.size() > 0) {
				return true;
			}

		} else {
			if (attendees == null) {
				return true;
			}
			if (folders.size() != attendees.size()) {
				return true;
			}
			// Each current attendee is searched for by path; reaching the last folder without a
			// match means a change. With folders [a, b] and attendees [b, c], b matches at index 1
			// and c misses both, so true. Duplicates count once: [a, a] against [a, b] gives
			// false.
			for (SyncFolder ats : attendees) {
				for (int i = 0; i < folders.size(); i++) {
					if (!folders.get(i).getPath().equals(ats.getPath())) {
						if (i == folders.size() - 1) {
							return true;
						}
					} else {
						break;
					}
				}
			}
		}
		return false;
	}

	public void startVoiceInput() {
		// Asks for recording and storage with request code 0; nothing starts unless both are
		// granted.
		requestPermissionsWithCallback(new String[] { "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE" }, 0, new PermissionResultHandler() {
			public void onPass() {
				try {
					// Asks music players to pause before recording.
					pauseMusic(EventEditActivity.this);
					waveView.setVisibility(View.VISIBLE);
					micButton.setVisibility(View.VISIBLE);
					hintText.setVisibility(View.GONE);
					waveView.start();
					voiceHelper.startRecognition();
					// Set only after recognition started without throwing.
					voiceActive = true;
				} catch (Exception e) {
					e.printStackTrace();
					// An IOException gets its own message; any other failure gets the general one.
					if(e instanceof IOException){
						CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.m7));
					}else{
						CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.n7));
					}
					if (voiceActive) {
						initTimeFormat();
					}
				}
			}
		});
	}


	private void setRecognizeMode(boolean isRecognizing) {
		if (isRecognizing) {
			// onBackPressed treats a hidden main layout as voice mode, so the two layouts are
			// always swapped together.
			mainLayout.setVisibility(View.GONE);
			recognizeLayout.setVisibility(View.VISIBLE);
		CommonUtils.hideSoftInput(this, titleEdit);
		} else {
			titleEdit.requestFocus();
			recognizeLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showProgress(String msg) {
		if (!destroyed2) {
			// An existing hidden dialog is shown again with its old text; msg is only used when a
			// new one is created.
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			} else {
				progressDialog = DialogUtils.showLoadingDialog(EventEditActivity.this, msg);
			}
		}
	}

	/**
	 * Opens the editor for a new item of the given type with a start time, a title and the
	 * reminder chosen so far; the result comes back under request code 1001.
	 */
	public static void startForResult(Activity activity, int eventType, long time, String subject,
			boolean hasRemind, int remindType, long remindTime) {
		Intent i = new Intent(activity, EventEditActivity.class);
		i.putExtra("extra_type", eventType);
		i.putExtra("extra_time", time);
		i.putExtra("extra_subject", subject);
		// The reminder extras are only read back for type 4 in onCreate.
		i.putExtra("event_has_remind", hasRemind);
		i.putExtra("event_remind_type", remindType);
		i.putExtra("event_remind_tmie", remindTime);
		activity.startActivityForResult(i, 1001);
	}

	/**
	 * Opens the editor for an existing instance; without one the intent carries only the type.
	 */
	public static void launchFromView(EventViewActivity activity, int eventType, EventInstance instance) {
		Intent i = new Intent(activity, EventEditActivity.class);
		i.putExtra("extra_type", eventType);
		if (instance != null) {
			EventIntents.putInstance(instance, i);
		}
		activity.startActivityForResult(i, 1001);
	}

	public static void start(Activity activity, int eventType, long time, boolean allday, String subject, boolean invite) {
		launch(activity, eventType, time, allday, subject, invite);
	}

	public static void launch(Context context, int eventType, long time,boolean allday, String subject,boolean invite) {
		Intent i = new Intent(context, EventEditActivity.class);
		i.putExtra("extra_type", eventType);
		i.putExtra("extra_time", time);
		i.putExtra("extra_isallday", allday);
		i.putExtra("extra_subject", subject);
		i.putExtra("extra_mail_invite", invite);
		((Activity) context).startActivityForResult(i, 1001);

	}

	private void applyFontSize(int size) {
		TextViewHelper.setInputLimit(this, titleEdit, size);
		TextViewHelper.setInputLimit(this, noteEdit, size);

	}

	private String buildRepeatRule(String repeatName) {
		RRuleParser rule = new RRuleParser();
		String repeatRule;
		// The StringRes.s1 text gives a null rule, which callers see as empty; every other text
		// fills an RRuleParser.
		if (repeatName.equals(getResources().getString(StringRes.s1))) {

			repeatRule = null;
		} else {
			// Each known label sets the frequency; the weekday option also fixes five day masks
			// with zero offsets.
			if (repeatName.equals(getResources().getString(StringRes.p1))) {
				rule.frequency = 4;

			} else if (repeatName.equals(getResources().getString(StringRes.u1))) {
				rule.frequency = 5;

			} else if (repeatName.equals(getResources().getString(StringRes.v1))) {
				rule.frequency = 6;
				rule.dayCount = 5;
				rule.dayMasks = new int[] { 131072, 262144, 524288, 1048576, 2097152 };
				rule.dayOffsets = new int[] { 0, 0, 0, 0, 0 };
			} else if (repeatName.equals(getResources().getString(StringRes.r1))) {
				rule.frequency = 6;

			} else if (repeatName.equals(getResources().getString(StringRes.w1))) {
				rule.frequency = 7;
			}
			
			// A text that matches none of the labels still returns the string of an unset parser.
			repeatRule = rule.toString();
		}
		return repeatRule;
	}


	public static void pauseMusic(Context context) {
		Intent intent = new Intent("com.android.music.musicservicecommand");
		// Sent as a broadcast with a "pause" command; no reply is awaited.
		intent.putExtra("command", "pause");
		context.sendBroadcast(intent);
	}


	private void initTimes(int type) {
		if (type == 1 || type == 3) {
			// A missing time reads as 0.
			long time = getIntent().getLongExtra("extra_time", 0);
			startTime.set(time);
			if (type == 1) {
				// A type 1 launch without a time can pass explicit start and end; both must be
				// non-zero, and they are used as given without the one-hour default.
				if (time == 0) {
					long mStartTime = getIntent().getLongExtra("extra_starttime", 0);
					long mEndTime = getIntent().getLongExtra("extra_endtime", 0);
					if (mStartTime != 0 && mEndTime != 0) {
						startTime.set(mStartTime);
						endTime.set(mEndTime);
						return;
					}
				}
				// Today starts at the current time rounded by DateUtils; another day starts
				// 28800000 ms, eight hours, after the passed time.
				if (isToday()) {
					startTime.setToNow();
					startTime.set(DateUtils.roundUpToFiveMinutes(startTime.toMillis(true)));
				} else {
					startTime.set(startTime.toMillis(true) + 28800000L);
				}
			} else {
				startTime.set(DateUtils.roundUpToFiveMinutes(startTime.toMillis(true)));
			}
			// The default length is one hour: 14:00 ends at 15:00.
			endTime.set(startTime.toMillis(true) + 3600000L);
		} else if (type == 2) {
			// An edited item takes its times from eventSaver, replacing the Time objects rather
			// than copying into them.
			startTime = eventSaver.getBeginTime(true);
			endTime = eventSaver.getEndTime(true);
		} else if (type == 4) {
			// Type 4 uses the passed time as is, without rounding.
			startTime.set(getIntent().getLongExtra("extra_time", 0));
			endTime.set(startTime.toMillis(true)+3600000L);
		}
	}

	private void onDatePicked(int type,long time){
		// Holds the picked time in the start's timezone; in all-day mode the end is copied from
		// it.
		Time t = new Time(startTime.timezone);
		t.set(time);
		if (type == (CalendarPickerDialog.PICK_START)) {
			startTime.set(time);
			// In all-day mode the end follows the new start to that same day at 23:59:59, so a
			// multi-day span becomes one day.
			if (allDay) {
				startWeekText.setVisibility(View.GONE);
				weekDay = weekDays[startTime.weekDay];
				startDateText.setText(getApplicationContext().getResources().getString(StringRes.B1, weekDay));
				startTimeText.setText(getApplicationContext().getResources().getString(StringRes.l1, (startTime.month + 1),startTime.monthDay));
				endTime.set(t);
				endTime.hour = 23;
				endTime.minute = 59;
				endTime.second = 59;
				endTime.allDay = false;
				endTime.normalize(false);
				endDateText.setText(getApplicationContext().getResources().getString(StringRes.B1, weekDay));
				endTimeText.setText(getApplicationContext().getResources().getString(StringRes.l1, endTime.month+1,endTime.monthDay));
			} else {
				minuteText = startTime.minute<10?"0"+String.valueOf(startTime.minute):String.valueOf(startTime.minute);
				startDateText.setText(getResources().getString(StringRes.l1, (startTime.month + 1),startTime.monthDay));
				weekDay = weekDays[startTime.weekDay];
				startWeekText.setText(getResources().getString(StringRes.B1, weekDay));
				startTimeText.setText(getResources().getString(StringRes.y1, startTime.hour,minuteText));
				// A timed start always moves the end to one hour later, dropping any longer span.
				endTime.set(startTime.toMillis(true) + 3600000L);
				minuteText = endTime.minute<10?"0"+String.valueOf(endTime.minute):String.valueOf(endTime.minute);
				endDateText.setText(getResources().getString(StringRes.l1, endTime.month+1,endTime.monthDay));
				weekDay = weekDays[endTime.weekDay];
				endWeekText.setText(getResources().getString(StringRes.B1, weekDay));
				endTimeText.setText(getResources().getString(StringRes.y1,endTime.hour,minuteText));
			}
		} else if (type == CalendarPickerDialog.PICK_END) {
			// An end not after the start is refused with a toast, but the old end is still redrawn
			// below.
			if (startTime.toMillis(true) >= time) {
				CommonUtils.showLongToast(appContext,appContext.getResources().getString(StringRes.i1));
			} else {
				endTime.set(time);
			}
			if (allDay) {
				endWeekText.setVisibility(View.GONE);
				// All-day ends are pinned to 23:59:59 of their day; normalize(false) refreshes
				// weekDay before the label is built.
				endTime.hour = 23;
				endTime.minute = 59;
				endTime.second = 59;
				endTime.allDay = false;
				endTime.normalize(false);
				weekDay = weekDays[endTime.weekDay];
				endDateText.setText(getApplicationContext().getResources().getString(StringRes.B1, weekDay));
				endTimeText.setText(getApplicationContext().getResources().getString(StringRes.l1, (endTime.month + 1),endTime.monthDay));
			} else {
				minuteText = endTime.minute<10?"0"+String.valueOf(endTime.minute):String.valueOf(endTime.minute);
				endDateText.setText(getResources().getString(StringRes.l1, (endTime.month + 1),endTime.monthDay));
				weekDay = weekDays[endTime.weekDay];
				endWeekText.setText(getResources().getString(StringRes.B1, weekDay));
				endTimeText.setText(getResources().getString(StringRes.y1, endTime.hour,minuteText));
			}
		}
	

	}

	private void applyRecognized(String subject,long startTimeValue){
		// Recognized events are always timed, so all-day is switched off first.
		if (allDay) {
			allDay = false;
			allDayBox.setChecked(allDay);
			allDayBox.setBackgroundResource(allDay?DrawableRes.v6:DrawableRes.u6);
		}
		if (!TextUtils.isEmpty(subject)){
			titleEdit.setText(subject);
		}
			// Selects up to 100 characters of the recognized subject, the same cap as the title
			// limit.
			titleEdit.setSelection(subject.length()<=100?subject.length():100);
			startTime.set(startTimeValue);
			minuteText = startTime.minute<10?"0"+String.valueOf(startTime.minute):String.valueOf(startTime.minute);
			startDateText.setText(getResources().getString(StringRes.l1, (startTime.month + 1), startTime.monthDay));
			weekDay = weekDays[startTime.weekDay];
			startWeekText.setText(getResources().getString(StringRes.B1, weekDay));
			startTimeText.setText(getResources().getString(StringRes.y1, startTime.hour,minuteText));
			// The end is one hour after the recognized start.
			endTime.set(startTimeValue + 3600000L);
			minuteText = endTime.minute<10?"0"+String.valueOf(endTime.minute):String.valueOf(endTime.minute);
			endDateText.setText(getResources().getString(StringRes.l1, endTime.month+1,endTime.monthDay));
			weekDay = weekDays[endTime.weekDay];
			endWeekText.setText(getResources().getString(StringRes.B1, weekDay));
			endTimeText.setText(getResources().getString(StringRes.y1, endTime.hour,minuteText));
	}
	private void setAllDay(boolean isChecked){
		// The current times are saved first so unchecking can restore them; the start goes to
		// 00:00:00 and the end to 23:59:59 of its own day.
		if (isChecked) {
			startWeekText.setVisibility(View.GONE);
			endWeekText.setVisibility(View.GONE);
			originalStart.set(startTime.toMillis(true));
			originalEnd.set(endTime.toMillis(true));
			startTime.hour = 0;
			startTime.minute = 0;
			startTime.second = 0;
			allDay = true;
			// Switching mode replaces the reminder with the account defaults for that mode.
			hasRemind = CalendarManager.getInstance().isAllDayReminders();
			remindTime = CalendarManager.getInstance().getAllDayRemindTime();
			weekDay = weekDays[startTime.weekDay];
			startDateText.setText(getApplicationContext().getResources().getString(StringRes.B1, weekDay));
			startTimeText.setText(getApplicationContext().getResources().getString(StringRes.l1, startTime.month+1,startTime.monthDay));
			endTime.hour = 23;
			endTime.minute = 59;
			endTime.second = 59;
			endTime.allDay = false;
			endTime.normalize(false);
			weekDay = weekDays[endTime.weekDay];
			endDateText.setText(getApplicationContext().getResources().getString(StringRes.B1, weekDay));
			endTimeText.setText(getApplicationContext().getResources().getString(StringRes.l1, endTime.month+1,endTime.monthDay));
		} else {
			endTimeLayout.setClickable(true);
			startWeekText.setVisibility(View.VISIBLE);
			endWeekText.setVisibility(View.VISIBLE);
			allDay = false;
			hasRemind = CalendarManager.getInstance().isReminders();
			remindTime = CalendarManager.getInstance().getDefaultRemindTime();
			// The saved times are only restored when they differ from each other and the saved end
			// differs from tempTime, which is only read here.
			if(originalStart.toMillis(true) != originalEnd.toMillis(true) && originalEnd.toMillis(true) != tempTime.toMillis(true)){
				startTime.set(originalStart.toMillis(false));
				endTime.set(originalEnd.toMillis(false));
			}
			minuteText = startTime.minute<10?"0"+String.valueOf(startTime.minute):String.valueOf(startTime.minute);
			weekDay = weekDays[startTime.weekDay];
			startDateText.setText(getApplicationContext().getResources().getString(StringRes.l1, (startTime.month + 1),startTime.monthDay));
			startTimeText.setText(getApplicationContext().getResources().getString(StringRes.y1, startTime.hour,minuteText));
			startWeekText.setText(getApplicationContext().getResources().getString(StringRes.B1, weekDay));
			minuteText = endTime.minute<10?"0"+String.valueOf(endTime.minute):String.valueOf(endTime.minute);
			weekDay = weekDays[endTime.weekDay];
			endDateText.setText(getApplicationContext().getResources().getString(StringRes.l1, endTime.month+1,endTime.monthDay));
			endTimeText.setText(getApplicationContext().getResources().getString(StringRes.y1,endTime.hour, minuteText));
			endWeekText.setText(getApplicationContext().getResources().getString(StringRes.B1, weekDay));
		}
		updateRemindText();
		// A multi-day span cannot repeat, so the repeat text goes back to the StringRes.s1 choice,
		// which builds a null rule.
		if(DateUtils.isDifferentDay(startTime.toMillis(true), endTime.toMillis(true))){
			repeatText.setText(getResources().getString(StringRes.s1));
		}
	}


	@Override
	public void onResult(int type,long time) {
		if (type == CalendarPickerDialog.PICK_START) {
			onDatePicked(type,time);
		} else if (type == CalendarPickerDialog.PICK_END) {
			onDatePicked(type,time);
		}
		// After either pick, a span over several days loses both its reminder and its repeat
		// choice.
		if(DateUtils.isDifferentDay(startTime.toMillis(true), endTime.toMillis(true))){
			hasRemind = false;
			repeatText.setText(getResources().getString(StringRes.s1));
		}
		updateRemindText();
		StatusBarUtils.setStatusBarColor2(this, getResources().getColor(ColorRes.i0));;
	}

	private void loadLabel(final String id) {
		ResultCallback<CalendarLabel> callback = new ResultCallback<CalendarLabel>() {
			@Override
			public void onSuccess(final List<CalendarLabel> labels) {
				runIfActive(new Runnable() {
					@Override
					public void run() {
						if (labels != null && !labels.isEmpty()) {
							EventEditActivity.this.labels = labels;
							for (CalendarLabel label : EventEditActivity.this.labels) {
								// Labels are matched by title against the id; the last match wins
								// and its description becomes the name. Failures leave the label
								// text unchanged.
								if (label.title.equals(id)) {
									labelName = label.description;
									if (labelText != null) {
										labelText.setText(CommonUtils.normalizeAddress(labelName, true));
									}
								}
							}
						}
					}
				});
			}

			@Override
			public void onFailure(CalendarException error) {
			}
		};

		account.getStatus().loadLabels(callback);

	}

	
	TextWatcher titleWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only new items tie Save to the title: any character, even a space, enables it, and
			// an empty field disables it.
			if(editType != 2){
				if(editType == 1 || editType == 3 || editType == 4){
					if(s.toString().length()>0){
						actionBar.setActionEnabled(true);
					}else{
						actionBar.setActionEnabled(false);
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
	};

	/**
	 * Analyses recognized speech off the main thread and fills the form from the answer.
	 */
	public class AnalyseScheduleTask extends AutoCancelTaskHolder<Void, Void, AnalyseScheduleReturnData.AnalyseScheduleReturn> {
		private boolean cancelled;
		protected AutoCancelController controller;
		protected String text;

		public AnalyseScheduleTask(AutoCancelController controller, String text) {
			super(controller);
			this.controller = controller;
			this.text = text;
			// Registers itself on creation and unregisters only when a result arrives uncancelled.
			this.controller.register(this);
		}

		@Override
		protected void onPostExecute(AnalyseScheduleReturnData.AnalyseScheduleReturn result) {
			super.onPostExecute(result);
			// A cancelled task leaves the panel untouched; otherwise the form is filled and the
			// voice panel closes.
			if (!isCancelled()) {
				controller.unregister(this);
				if (!destroyed2) {
					progressLayout.setVisibility(View.GONE);
					hintText.setVisibility(View.VISIBLE);
					// A usable answer needs a title and a positive timestamp; otherwise the raw
					// text becomes the title and now becomes the start.
					if (result != null && result.extractTitle != null && result.extractTimeStamp > 0L) {
						applyRecognized(result.extractTitle, result.extractTimeStamp);
					} else {
						applyRecognized(text, System.currentTimeMillis());
					}
					setRecognizeMode(false);
				}
			}
		}

		@Override
		public void cancel() {
			// Cancelling only sets the flag; the background call still runs to the end and its
			// result is then ignored.
			synchronized (this) {
				cancelled = true;
			}
		}

		@Override
		public boolean isCancelled() {
			synchronized (this) {
				return cancelled;
			}
		}

		@Override
		protected AnalyseScheduleReturnData.AnalyseScheduleReturn doInBackground(Void... params) {
			AnalyseScheduleReturnData.AnalyseScheduleReturn result;
			try {
				result = ScheduleApi.getInstance().analyseSchedule(text);
			} catch (ApiException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}
	}

	/**
	 * Lets back press and the overlay cancel the analysis task that is current at that moment.
	 */
	public interface OnCancelCallback {
		void onCancel();
	}

	private AutoCancelController taskController;

	/**
	 * This screen's task registry, of the kind its analysis task takes. It is kept in the
	 * activity's own registry, so it is cancelled together with it.
	 */
	@Override
	public AutoCancelController getLoader() {
		if (taskController == null) {
			taskController = new AutoCancelController();
		}
		// Adds the controller to the activity's registry on every call, not only when it is first
		// created.
		super.getLoader().add(taskController);
		return taskController;
	}
}
