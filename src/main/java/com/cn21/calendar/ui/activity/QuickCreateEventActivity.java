/*
 * A quick event-creation screen: the user types a title and picks a start time, and the screen
 * builds a calendar event, shows it beside other events in a two-hour day view, and saves it
 * through the event store when done is tapped. Each title change posts a TimeoutRunnable, which
 * disables the done button, spins the loading icon and starts a five-second timer. When the timer
 * ends, the button is enabled again if an event still exists. Start-time changes go through
 * setStartTime, which rounds the time, picks a default reminder and sets an end one hour later.
 * refreshEventList then queries the store and reloads the day view, and store callbacks are posted
 * back through runOnUi.
 */
package com.cn21.calendar.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudapm.agent.android.instrumentation.UiEventCollector;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.MailNotifier;
import com.cn21.calendar.CalendarEvent;
import com.cn21.calendar.CalendarHolder;
import com.cn21.calendar.CalendarItem;
import com.cn21.calendar.EventCallback;
import com.cn21.calendar.EventService;
import com.cn21.calendar.reminder.ReminderScheduler;
import com.cn21.calendar.ui.view.TypePickerDialog;
import com.cn21.calendar.ui.yadview.DayEvent;
import com.cn21.calendar.ui.yadview.DayView;
import com.cn21.timer.TaskTimer;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.DialogButtonListener;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.LoadingDialog;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fortuna.ical4j.model.TimeZone;

public class QuickCreateEventActivity extends CalendarAppActivity implements
		View.OnClickListener, TypePickerDialog.TypePickerListener {
	/**
	 * Created with the activity, so each posted TimeoutRunnable runs on the looper of the thread
	 * that built the activity.
	 */
	Handler mHandler = new Handler();
	/**
	 * Request codes compared in onActivityResult to route results from the remind page and the
	 * detail page.
	 */
	private static final int REQ_REMIND = 99;
	private static final int REQ_CREATE_DETAIL = 1001;

	/**
	 * Values for setState: INITIAL shows the initial panel and resets the start to now, BEGIN
	 * shows the edit panel after the first title, and FINISHED only keeps the edit panel visible.
	 */
	private static final int STATE_UNKNOWN = -1;
	private static final int STATE_QUICK_CREATE_INITIAL = 0;
	private static final int STATE_QUICK_CREATE_BEGIN = 1;
	private static final int STATE_QUICK_CREATE_FINISHED = 2;
	private int state = STATE_UNKNOWN;

	EventService eventService;

	ReminderScheduler reminderScheduler;

	/**
	 * Read in the default time zone; setStartTime overwrites it with a rounded instant.
	 */
	Time startTime = new Time(TimeZone.getDefault().getID());

	private View repeatRow;

	private Time endTime = new Time(TimeZone.getDefault().getID());

	/**
	 * Offset in milliseconds from the start, where negative means before it: -15 min, -5 min or 0
	 * from setStartTime, or a value from the remind page.
	 */
	private long remindTime;

	private int remindType;

	private boolean remindEnabled;

	// 进度界面
	LoadingDialog progressDialog = null;
	Dialog alertDialog = null;

	/**
	 * True once a non-empty title exists; it gates the remind and detail rows, reminder syncing
	 * and saving.
	 */
	boolean hasEvent = false;

	CalendarEvent editingEvent;

	ArrayList<DayEvent> eventList = new ArrayList<DayEvent>();

	String unusedText;

	private TextView dateText;

	private TextView weekText;

	private TextView remindText;

	private String[] weekNames;
	private String weekName;

	// is initial page
	private View initialPanel;
	private View editPanel;
	private View typeRow;

	DayView dayView;

	private View remindRow;

	private View detailRow;

	ImageView loadingIcon;

	EditText editTitle;

	private NavigationActionBar actionBar;

	/**
	 * Set in onDestroy; dialogs and query results check it so nothing is shown after the activity
	 * is gone.
	 */
	boolean finished;

	private TextWatcher titleWatcher = new TitleTextWatcher(this);

	private ResultListener resultListener = new ResultListener();

	/**
	 * Drives the five-second wait; its tick and done callbacks are installed by TimeoutRunnable on
	 * each run.
	 */
	TaskTimer timeoutTimer = new TaskTimer<>();

	/**
	 * The most recently posted wait; the title watcher marks it cancelled before posting a newer
	 * one.
	 */
	TimeoutRunnable timeoutTask;

	/**
	 * Static helpers let the static nested listeners reach the activity's private members.
	 */
	static void openTypePicker(QuickCreateEventActivity activity, int type, long time) {
		activity.showTypePicker(type, time);
	}

	static void refreshDayView(QuickCreateEventActivity activity) {
		activity.dayView.reload();
	}

	/**
	 * Only acts when an event exists. The progress dialog is shown unless the activity is
	 * finished, and a fresh random UID is assigned on every call, so a retry from the failure
	 * dialog stores the event under a new UID.
	 */
	static void saveEvent(QuickCreateEventActivity activity) {
		if (activity.hasEvent) {
			String message = activity.getResources().getString(2131231258);
			if (!activity.finished) {
				// A hidden existing dialog is reused; otherwise a new one is created, and that
				// includes the case where one is already showing.
				if (activity.progressDialog != null && !activity.progressDialog.isShowing()) {
					activity.progressDialog.show();
				} else {
					activity.progressDialog = DialogUtils.showLoadingDialog(activity, message);
				}
			}
			activity.editingEvent.setUid(UUID.randomUUID().toString());
			CreateEventCallback callback = new CreateEventCallback(activity);
			activity.eventService.getEventStore().addEvent(activity.editingEvent, callback);
		}
	}

	static void startLoadingAnimation(QuickCreateEventActivity activity) {
		activity.loadingIcon.setVisibility(View.VISIBLE);
		Animation anim = activity.loadingIcon.getAnimation();
		// The animation is started only when none is attached or it has not started, so repeated
		// timer ticks do not restart the spin.
		if (anim == null || !anim.hasStarted()) {
			Animation loadingAnimation = AnimationUtils.loadAnimation(activity,
					R.anim.pull_to_refresh_loading);
			loadingAnimation.setInterpolator(new LinearInterpolator());
			activity.loadingIcon.startAnimation(loadingAnimation);
		}
	}

	static void stopLoadingAnimation(QuickCreateEventActivity activity) {
		activity.loadingIcon.clearAnimation();
		activity.loadingIcon.setVisibility(View.INVISIBLE);
	}

	static void showAlertDialog(QuickCreateEventActivity activity) {
		// The dialog is shown only while the activity lives and no alert is visible; a hidden
		// earlier dialog is reshown instead of being rebuilt.
		if (!activity.finished
				&& (activity.alertDialog == null || !activity.alertDialog.isShowing())) {
			if (activity.alertDialog != null && !activity.alertDialog.isShowing()) {
				activity.alertDialog.show();
			} else {
				activity.alertDialog = DialogUtils.showConfirmDialog((Context) activity, "",
						(CharSequence) activity.getResources().getString(2131232469),
						activity.getResources().getString(2131232239),
						activity.getResources().getString(2131231321),
						(DialogButtonListener) new AlertButtonListener(activity));
			}
		}
	}

	static void dismissProgressDialog(QuickCreateEventActivity activity) {
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_create_event_page);

		eventService = CalendarHolder.getInstance().getEventService();
		// Without an event service there is no store to query or save to, so the activity closes
		// before touching any views.
		if (eventService == null) {
			finish();
			return;
		}

		initialPanel = findViewById(R.id.initial_panel);
		editPanel = findViewById(R.id.edit_panel);
		initialPanel.setOnClickListener(this);
		editPanel.setOnClickListener(this);

		actionBar = (NavigationActionBar) findViewById(R.id.action_bar);
		actionBar.setOnClickListener(this);
		findViewById(R.id.tv_nav_left);

		editTitle = (EditText) findViewById(R.id.title);

		editTitle.addTextChangedListener(titleWatcher);

		findViewById(R.id.time_panel);
		repeatRow = findViewById(R.id.row_repeat);
		repeatRow.setOnClickListener(this);
		loadingIcon = (ImageView) findViewById(R.id.iv_loading);
		typeRow = findViewById(R.id.row_type);
		typeRow.setOnClickListener(this);
		dateText = (TextView) findViewById(R.id.quick_create_date);
		weekText = (TextView) findViewById(R.id.quick_create_week);

		dayView = (DayView) findViewById(R.id.day_view);
		dayView.setListener(new QuickCreateDayViewListener(this));
		dayView.setCallback(new QuickCreateDayViewCallback(this));

		remindRow = findViewById(R.id.row_remind);
		remindRow.setOnClickListener(this);

		remindText = (TextView) findViewById(R.id.quick_create_notice);
		detailRow = findViewById(R.id.row_create_detail);
		detailRow.setOnClickListener(this);

		weekNames = getApplicationContext().getResources().getStringArray(
				R.array.quick_create_event_render_week_names);
		weekName = weekNames[startTime.weekDay];

		// Entering the initial state sets the start to now, disables done and runs the first
		// query.
		setState(STATE_QUICK_CREATE_INITIAL);

		if (actionBar != null) {
			actionBar.setTitleText("");
			actionBar.getRightButton().setVisibility(View.VISIBLE);
			actionBar.setRightText("完成");
			// Done stays disabled until setEventState(true), which runs after a title exists and
			// its wait finishes.
			actionBar.getRightButton().setOnClickListener(new DoneClickListener(this));
			actionBar.setLeftButtonVisible(true);
			actionBar.getLeftButton().setOnClickListener(new BackClickListener(this));
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finished = true;
	}

	final void setState(int state) {
		this.state = state;
		// The edit panel replaces the initial one, and the texts are redrawn for the current start
		// without resetting it.
		if (state == STATE_QUICK_CREATE_BEGIN) {
			initialPanel.setVisibility(View.GONE);
			editPanel.setVisibility(View.VISIBLE);
			refreshRemindText();
			weekName = weekNames[startTime.weekDay];
			dateText.setText(getResources().getString(
					R.string.quick_create_render_date, startTime.month + 1,
					startTime.monthDay));
			weekText.setText(getResources().getString(
					R.string.quick_create_render_date_week, weekName));
			refreshEventList();

		} else if (state == STATE_QUICK_CREATE_INITIAL) {
			initialPanel.setVisibility(View.VISIBLE);
			editPanel.setVisibility(View.GONE);
			setEventState(false);
			setStartTime(System.currentTimeMillis());
			refreshRemindText();
			weekName = weekNames[startTime.weekDay];
			dateText.setText(getResources().getString(
					R.string.quick_create_render_date, startTime.month + 1,
					startTime.monthDay));
			weekText.setText(getResources().getString(
					R.string.quick_create_render_date_week, weekName));
			refreshEventList();

		} else if (state == STATE_QUICK_CREATE_FINISHED) {
			initialPanel.setVisibility(View.GONE);
			if (editPanel.getVisibility() == View.GONE) {
				editPanel.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Besides the flag, this toggles the done button, so the two always match.
	 */
	public final void setEventState(boolean has) {
		hasEvent = has;
		this.actionBar.setRightButtonEnabled(has);
	}

	/**
	 * Builds eventList with the editing event first; stored events in the two-hour window are
	 * appended later, when the query result arrives on the UI thread.
	 */
	private void refreshEventList() {
		Time beginDay = new Time(TimeZone.getDefault().getID());
		int beginHour;
		// Clamped so the two-hour window ends by midnight: a start at 23:30 shows 22:00 to 24:00.
		if (startTime.hour > 22) {
			beginHour = 22;
		} else {
			beginHour = startTime.hour;
		}

		eventList.clear();

		if (hasEvent) {
			CalendarEvent event = editingEvent;
			DayEvent dayEvent;
			if (event == null) {
				dayEvent = null;
			} else {
				dayEvent = new DayEvent();
				dayEvent.setTitle(event.getTitle());
				dayEvent.setUid(event.getUid());
				String timezone = TimeZone.getDefault().getID();
				// all-day events are read in UTC
				Time start = new Time(event.isAllDay() ? "UTC" : timezone);
				Time end = new Time(start.timezone);
				start.set(event.getStartTime());
				end.set(event.getEndTime());
				if (event.isAllDay()) {
					dayEvent.setAllDay(true);
					start.timezone = timezone;
					end.timezone = timezone;
					// step the end back one minute
					long lastMills = end.toMillis(false) - 60000L;
					Time last = new Time(end.timezone);
					last.set(lastMills);
					dayEvent.setStartMillis(start.toMillis(false));
					dayEvent.setEndMillis(last.toMillis(false));
					int startDay = Time.getJulianDay(start.toMillis(false), start.gmtoff);
					int endDay = Time.getJulianDay(last.toMillis(false), last.gmtoff);
					dayEvent.setStartDay(startDay);
					dayEvent.setEndDay(endDay);
				} else {
					dayEvent.setAllDay(false);
					dayEvent.setStartMillis(start.toMillis(false));
					dayEvent.setEndMillis(end.toMillis(false));
					int startDay = Time.getJulianDay(start.toMillis(false), start.gmtoff);
					int endDay = Time.getJulianDay(end.toMillis(false), end.gmtoff);
					dayEvent.setStartDay(startDay);
					dayEvent.setEndDay(endDay);
					// Minute of day, for example 14:30 gives 870.
					dayEvent.setStartMinute(start.hour * 60 + start.minute);
					dayEvent.setEndMinute(end.hour * 60 + end.minute);
				}
			}
			dayEvent.setBackgroundResource(R.drawable.event_explorer_background_);
			eventList.add(dayEvent);
		}

		beginDay.year = startTime.year;
		beginDay.month = startTime.month;
		beginDay.monthDay = startTime.monthDay;
		beginDay.hour = beginHour;
		beginDay.minute = 0;
		beginDay.second = 0;
		// The query covers two hours from the window start, which is 7,200,000 ms.
		long beginDayMills = beginDay.toMillis(true);
		eventService.getEventStore().queryEvents(beginDayMills,
				beginDayMills + 2 * 60 * 60 * 1000, resultListener);

		// showDay receives the start day, while the visible hours are passed separately as
		// beginHour and beginHour + 2.
		beginDay.set(startTime.toMillis(true));
		dayView.showDay(beginDay, beginHour, beginHour + 2, false, false);
	}

	private void refreshRemindText() {
		if (remindEnabled) {
			remindText.setText(MailNotifier.formatReminder(remindType, startTime,
					remindTime));
		} else {
			remindText.setText(getResources().getString(R.string.edit_event_remind_off));
		}
	}

	/**
	 * One wait cycle. isCancel is set when the title changes again, so a stale cycle neither
	 * starts the timer nor enables done.
	 */
	final class TimeoutRunnable implements Runnable {
		boolean isCancel = false;

		QuickCreateEventActivity activity() {
			return QuickCreateEventActivity.this;
		}

		@Override
		public final void run() {
			if (!isCancel) {
				if (timeoutTimer != null) {
					// Any running timer is stopped before the done button is disabled and the
					// five-second wait restarts.
					timeoutTimer.cancel();
				}
				setEventState(false);
				// 正在刷新，转圈
				loadingIcon.setVisibility(View.VISIBLE);

				boolean startAnimations = false;
				Animation anim = loadingIcon.getAnimation();
				if (anim != null) {
					startAnimations = !anim.hasStarted(); // 动画正在播放，不需要重新设置动画
				} else {
					startAnimations = true; // 首次启动动画
				}

				if (startAnimations) {
					Animation loadingAnimation = AnimationUtils.loadAnimation(
							QuickCreateEventActivity.this,
							R.anim.pull_to_refresh_loading);
					LinearInterpolator lin = new LinearInterpolator();
					loadingAnimation.setInterpolator(lin);
					loadingIcon.startAnimation(loadingAnimation);
				}
				timeoutTimer.setCallbacks(new TimerTickRunnable(this), new TimerDoneRunnable(this));
				timeoutTimer.start(5 * 1000);
			}
		}
	}

	/**
	 * Store query callbacks; both outcomes are posted to the UI thread before touching views or
	 * eventList.
	 */
	final class ResultListener implements EventCallback<CalendarItem> {
		private boolean mCancel = false;

		QuickCreateEventActivity activity() {
			return QuickCreateEventActivity.this;
		}

		boolean isCancelled() {
			return mCancel;
		}

		@Override
		public final void onResult(final List<CalendarItem> result) {
			runOnUi(new QueryResultRunnable(this, result));
		}

		@Override
		public final void onFailed() {
			runOnUi(new QueryFailedRunnable(this));
		}
	}

	@Override
	public void onClick(View v) {
		UiEventCollector.callOnClick(v);
		if (!(v instanceof EditText)) // EditText但不出现键盘
			AccountUtils.hideSoftInput(this); // 自定义键盘隐藏
		if (v == remindRow) {
			if (hasEvent) {
				// remind page
				RemindOrRepeatChoiceListActivity.startForResult(this, 1, remindTime, remindType, remindEnabled);
			}
		} else if (v == typeRow) {
			// type page
			showTypePicker(TypePickerDialog.TYPE_DEFAULT, startTime.toMillis(true));
		} else if (v == detailRow) {
			// detail page
			if (hasEvent) {
				// Hands the current start, title and reminder settings to the full editor.
				EventEditActivity.startForResult(this, 4, editingEvent.getStartTime(), editingEvent.getTitle(), remindEnabled, remindType, remindTime);
			}
		}
	}

	private void showTypePicker(int type, long time) {
		TypePickerDialog typePicker = new TypePickerDialog(this,
				R.style.dialogBlackDimmed);
		typePicker.setCanceledOnTouchOutside(true);
		typePicker.setListener(this);
		typePicker.show();
		// Type, time and the non-editable mode are applied after show().
		typePicker.setType(type);
		typePicker.setTime(time);
		typePicker.setEditable(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_REMIND:
				// A remind_time extra means a reminder was chosen; its absence turns reminders
				// off.
				if (data.hasExtra("remind_time")) {
					remindTime = data.getLongExtra("remind_time", 0);
					remindType = data.getIntExtra("remind_type", 0);
					remindEnabled = true;
				} else {
					remindEnabled = false;
				}

				// The scheduler is updated before the text, so both reflect the new choice.
				syncReminder();
				refreshRemindText();
				break;
			case REQ_CREATE_DETAIL:
				// The detail editor's result is passed straight to this screen's caller; a
				// cancelled detail page also closes this screen.
				setResult(RESULT_OK, data);
				finish();
				break;
			}

		} else {
			if (requestCode == REQ_CREATE_DETAIL) {
				finish();
			}
		}

	}

	@Override
	public final void onTimePicked(int type, long mills) {
		setStartTime(mills);
		dateText.setText(getResources().getString(
				R.string.quick_create_render_date, startTime.month + 1,
				startTime.monthDay));
		weekName = weekNames[startTime.weekDay];
		weekText.setText(getResources().getString(
				R.string.quick_create_render_date_week, weekName));
		refreshRemindText();
		refreshEventList();
	}

	private void syncReminder() {
		// The scheduler exists only after the title watcher creates the event, hence the hasEvent
		// guard.
		if (hasEvent) {
			if (remindEnabled) {
				reminderScheduler.setReminder(remindType, remindTime);
			} else {
				reminderScheduler.clearReminder();
			}
		}
	}

	final void setStartTime(long mills) {
		// Default reminder is 15 minutes before the start. A non-positive input means now, and the
		// result is rounded by MailNotifier.roundTime.
		long reminder = -15 * 60 * 1000;
		// set time
		if (mills > 0) {
			startTime.set(mills);
		} else {
			startTime.setToNow();
		}
		startTime.set(MailNotifier.roundTime(startTime.toMillis(true)));
		remindEnabled = true;
		// set reminder
		long start = startTime.toMillis(true);
		long now = System.currentTimeMillis();

		// A start on another day, in the past, or 15 or more minutes away keeps -15 min. A start 5
		// to 15 minutes away uses -5 min, and a nearer start reminds at the start itself. For
		// example, with now at 10:00 and the start at 10:10 the gap is 10 min, so the reminder is
		// at 10:05.
		if (!MailNotifier.formatDate(start).equals(
				MailNotifier.formatDate(now))) {
			Log.e("zmy", "not same day");
		} else if (start < now) {
			Log.e("zmy", "begin < current");
		} else if (start - now >= 15 * 60 * 1000) {
			Log.e("zmy", "begin - current >= 15");
		} else if (start - now >= 5 * 60 * 1000) {
			Log.e("zmy", "begin - current >= 5");
			reminder = -5 * 60 * 1000;
		} else {
			reminder = 0;
		}
		remindTime = reminder;
		// Every start change re-enables the reminder with type 0 and overrides any earlier choice
		// from the remind page.
		remindType = 0;
		syncReminder();
		// set end;
		endTime.set(startTime.toMillis(true) + 60 * 60 * 1000);

		// The event's time range is pushed only when an event and its scheduler exist.
		if (hasEvent) {
			reminderScheduler.setTimeRange(startTime.toMillis(true),
					endTime.toMillis(true));
		}// has remind, need update it.

	}

	/**
	 * Typing a title makes the editing event (with the chosen times and reminder); clearing it
	 * drops the event. Each change restarts the 5 s wait before the done button is enabled.
	 */
	static final class TitleTextWatcher implements TextWatcher {
		private final QuickCreateEventActivity activity;

		TitleTextWatcher(QuickCreateEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Trimmed, so a title of only spaces counts as empty.
			String title = s.toString().trim();
			if (activity.timeoutTask != null) {
				activity.timeoutTask.isCancel = true;
			}
			// An empty title cancels the wait, stops the spinner, drops the event, disables done
			// and redraws without it.
			if (title.length() == 0) {
				activity.timeoutTimer.cancel();
				stopLoadingAnimation(activity);
				activity.editingEvent = null;
				activity.setEventState(false);
				activity.refreshEventList();
				return;
			}
			// The first non-empty title builds the event from the current start and end, attaches
			// its scheduler and switches to the edit panel.
			if (activity.editingEvent == null) {
				activity.editingEvent = new CalendarEvent();
				activity.reminderScheduler = new ReminderScheduler(activity.editingEvent);
				activity.editingEvent.setStartTime(activity.startTime.toMillis(true));
				activity.editingEvent.setEndTime(activity.endTime.toMillis(true));
				activity.hasEvent = true;
				activity.syncReminder();
				activity.setState(STATE_QUICK_CREATE_BEGIN);
			}
			activity.editingEvent.setTitle(title);
			// Every change posts a new wait, which disables done again until the five seconds
			// pass.
			activity.timeoutTask = activity.new TimeoutRunnable();
			activity.mHandler.post(activity.timeoutTask);
			refreshDayView(activity);
		}
	}

	/** While the wait runs the spinner turns. */
	static final class TimerTickRunnable implements Runnable {
		private final TimeoutRunnable task;

		TimerTickRunnable(TimeoutRunnable task) {
			this.task = task;
		}

		@Override
		public void run() {
			// Ticks from a cancelled wait leave the spinner alone.
			if (!task.isCancel) {
				startLoadingAnimation(task.activity());
			}
		}
	}

	/** At the end of the wait the done button is enabled again if there is still an event. */
	static final class TimerDoneRunnable implements Runnable {
		private final TimeoutRunnable task;

		TimerDoneRunnable(TimeoutRunnable task) {
			this.task = task;
		}

		@Override
		public void run() {
			QuickCreateEventActivity activity = task.activity();
			// The spinner stops even for a cancelled wait; done is enabled only if the wait is
			// current and the event still exists.
			stopLoadingAnimation(activity);
			if (!task.isCancel && activity.editingEvent != null) {
				activity.setEventState(true);
				activity.refreshEventList();
			}
		}
	}

	/** Save result: closes with the saved start time, or offers to try again. */
	static final class CreateEventCallback implements EventCallback<CalendarEvent> {
		private final QuickCreateEventActivity activity;

		CreateEventCallback(QuickCreateEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onResult(final List<CalendarEvent> result) {
			activity.runOnUi(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog(activity);
					Intent intent = new Intent();
					// The first returned event's start time goes back to the caller under
					// event_edit_save_time.
					intent.putExtra("event_edit_save_time", result.get(0).getStartTime());
					activity.setResult(RESULT_OK, intent);
					activity.finish();
				}
			});
		}

		@Override
		public void onFailed() {
			activity.runOnUi(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog(activity);
					showAlertDialog(activity);
				}
			});
		}
	}

	/** The save-failed dialog: confirm tries again. */
	static final class AlertButtonListener implements DialogButtonListener {
		private final QuickCreateEventActivity activity;

		AlertButtonListener(QuickCreateEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void yesClicked(TextView input, Dialog dialog) {
			// Confirm retries the save, which shows the progress dialog again and uses a new UID.
			dialog.dismiss();
			saveEvent(activity);
		}

		@Override
		public void cancelClicked(TextView input) {
		}
	}

	/** A tap on the day view picks that time. */
	static final class QuickCreateDayViewListener implements DayView.DayViewListener {
		private final QuickCreateEventActivity activity;

		QuickCreateDayViewListener(QuickCreateEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onTimeClicked(long millis) {
			openTypePicker(activity, TypePickerDialog.TYPE_DEFAULT, millis);
		}
	}

	/**
	 * The day view reads the shared eventList directly, so each change shows on its next reload.
	 */
	static final class QuickCreateDayViewCallback implements DayView.DayViewCallback {
		private final QuickCreateEventActivity activity;

		QuickCreateDayViewCallback(QuickCreateEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public List<DayEvent> getEvents() {
			return activity.eventList;
		}
	}

	static final class DoneClickListener implements View.OnClickListener {
		private final QuickCreateEventActivity activity;

		DoneClickListener(QuickCreateEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			saveEvent(activity);
		}
	}

	static final class BackClickListener implements View.OnClickListener {
		private final QuickCreateEventActivity activity;

		BackClickListener(QuickCreateEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Leaves without saving and without setting a result.
			activity.finish();
		}
	}

	/** The other events of the shown hours join the list after the editing event. */
	static final class QueryResultRunnable implements Runnable {
		private final ResultListener listener;
		private final List<CalendarItem> result;

		QueryResultRunnable(ResultListener listener, List<CalendarItem> result) {
			this.listener = listener;
			this.result = result;
		}

		@Override
		public void run() {
			QuickCreateEventActivity activity = listener.activity();
			// Results for a finished activity are dropped.
			if (listener.isCancelled() || activity.finished) {
				return;
			}
			for (CalendarItem item : result) {
				DayEvent e = new DayEvent();
				e.setTitle(item.getEvent().getDescription());
				e.setUid(item.getEvent().getExtra());
				e.setAllDay(item.getEvent().hasAttachments());
				e.setStartMillis(item.getEventId());
				e.setEndMillis(item.getStartTime());
				e.setStartDay((int) item.getStartDay());
				e.setEndDay((int) item.getEndDay());
				e.setStartMinute(item.getStatus());
				e.setEndMinute(item.getFlags());
				activity.eventList.add(e);
			}
			// Reloads only after every stored event has been appended.
			refreshDayView(activity);
		}
	}

	static final class QueryFailedRunnable implements Runnable {
		private final ResultListener listener;

		QueryFailedRunnable(ResultListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			// On failure the view is reloaded with whatever eventList already holds, such as the
			// editing event.
			if (!listener.isCancelled()) {
				refreshDayView(listener.activity());
			}
		}
	}
}
