/*
 * Shows one calendar event instance taken from the launching intent, filling date, time, reminder,
 * repeat, location, color label and attendee views, and lets the user open the editor or delete
 * the event. onCreate reads the instance and sets repeatMode, then calls initViews, bindEvent,
 * setupNavigation and setupBottomActions in that order: bindEvent needs the views and the
 * EventHelper that initViews creates. Reminders, attendees and labels not already on the item are
 * loaded asynchronously through the sync manager, and their view updates are posted through
 * runIfActive. Delete requests report back through operationListener to onOperationDone, which
 * sets the result and closes the screen.
 */
package com.cn21.calendar.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calendar.CalendarCallback;
import app.calendar.CalendarInfo;
import app.calendar.CalendarItem;
import app.calendar.CalendarLabel;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import app.calendar.EventInstance;
import app.calendar.ResultCallback;
import app.calendar.SyncFolder;
import app.calendar.cache.DateUtils;
import app.calendar.cache.EventHelper;
import app.calendar.cache.EventIntents;
import app.calendar.cache.EventListenerAdapter;
import app.calendar.exception.CalendarException;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.Base64Util;
import com.cn21.android.utils.CommonUtils;
import com.cn21.calendar.ui.view.CalendarBottomActionBar;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.util.List;
import java.util.TimeZone;

/**
 * The Class EventViewActivity.
 */
public class EventViewActivity extends CalendarAppActivity implements View.OnClickListener {

	/** The manager. */
	private CalendarSyncManager manager;

	/** The detail. */
	private EventInstance detail;

	/** The event provider. */
	private EventHelper eventProvider;

	/** The bottom action bar. */
	private CalendarBottomActionBar bottomActionBar;

	/** The navigation bar. */
	private NavigationActionBar navigationBar;

	/** The title view. */
	private TextView titleView;

	/** The left button. */
	private Button leftButton;

	/** The delete button. */
	private Button deleteButton;

	/** The layout color. */
	private RelativeLayout colorLayout;

	/** The contacts layout. */
	private RelativeLayout contactsLayout;

	/** The color label view. */
	private TextView colorLabelView;

	/** The location view */
	private TextView locationView ; 
	
	/** The color view. */
	private ImageView colorView;

	/** The contacts view. */
	private TextView contactsView;

	/** The repeat mode. */
	private int repeatMode = 0;

	/** The start date view. */
	private TextView startDateView;

	/** The start time view. */
	private TextView startTimeView;

	/** The end date view. */
	private TextView endDateView;

	/** The end time view. */
	private TextView endTimeView;
	
	/**
	 * Filled with the EventHelper's repeat description in bindEvent.
	 */
	private TextView calendarNameView;
	
	/**
	 * Holds the reminder text or the no-reminder string, chosen in bindEvent.
	 */
	private TextView repeatView;
	
	/** The operation listener. */
	CalendarCallback operationListener = new EventListenerAdapter() {
		// Deletion and sync failure share one path, so a failed sync also ends the screen, but
		// without a result.
		@Override
		public void onItemDeleted(CalendarItem item, CalendarException ex) {
			onOperationDone(item, ex);
		}

		@Override
		public void onSyncFailed(CalendarItem item, CalendarException ex) {
			onOperationDone(item, ex);
		}
	};

	/**
	 * Hide edit state.
	 */
	private void hideEditState() {
		// Hiding the bottom bar makes isBottomBarHidden true, so the next back press leaves the
		// activity.
		titleView.setEnabled(true);

		bottomActionBar.setVisibility(View.GONE);
	}

	/**
	 * Show delete dialog.
	 */
	private void showDeleteDialog() {
		// Only the positive button deletes; cancel leaves the screen unchanged.
		DialogUtils.showCharSequenceConfirmDialog(this, "删除事件", (CharSequence) "确定删除该事件？", "确定", "取消", new DialogUtils.ConfirmCallback() {
			@Override
			public void yesClicked(TextView textView, Dialog dialog) {
				dialog.dismiss();
				AppStatistic.trackEvent(EventViewActivity.this, "DeleteCalendar");
				// The outcome returns asynchronously through operationListener, which finishes the
				// activity.
				manager.deleteEvent(detail.getEvent(), operationListener);
			}

			@Override
			public void cancelClicked(TextView textView) {
			}
		});
	}

	/**
	 * Setup navigation.
	 */
	private void setupNavigation() {
		if (null != navigationBar) {
			navigationBar.setTitle("事件详情");
			navigationBar.getActionButton().setVisibility(View.VISIBLE);
			navigationBar.setActionText("编辑");
			navigationBar.getActionButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppStatistic.trackEvent(EventViewActivity.this, "EditCalendar");
					// Request code 2; if the editor returns RESULT_OK, onActivityResult passes
					// that result on and closes this view.
					EventEditActivity.launchFromView(EventViewActivity.this, 2, detail);
				}
			});

			// Any status other than 0 keeps the edit action visible but disabled.
			if (detail.getEvent().getStatus() != 0) {
				navigationBar.setActionEnabled(false);
			}
			navigationBar.setEditMode(true);
			navigationBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The title in edit mode acts as a back press, so it first closes an open
					// bottom bar.
					EventViewActivity.this.onBackPressed();
				}
			});
		}
	}

	/**
	 * On delete requested.
	 */
	private void onDeleteRequested() {
		// onCreate sets only 0 or 1, and both open the same confirm dialog; any other value would
		// do nothing.
		switch (this.repeatMode) {
		case 0:
			showDeleteDialog();
			return;
		case 1:
			showDeleteDialog();
			return;
		}
	}

	/**
	 * Called on back press while the bottom bar is visible.
	 */
	protected void initTimeFormat() {
		hideEditState();
	}

	public void initViews() {
		// Built before bindEvent runs, since it supplies the reminder and repeat description
		// there.
		eventProvider = new EventHelper(detail.getEvent());
		// Each lookup only works after setContentView in onCreate; calling earlier would return
		// null views.
		bottomActionBar = findViewByIdCompat(IdRes.action_bottom_bar_view);
		navigationBar = findViewByIdCompat(IdRes.mail_navigation_view);
		titleView = findViewByIdCompat(IdRes.tv_title);
		leftButton = findViewByIdCompat(IdRes.titlebar_left_button);
		leftButton.setOnClickListener(this);
		deleteButton = findViewByIdCompat(IdRes.tv_delete);
		deleteButton.setOnClickListener(this);
		startDateView = findViewByIdCompat(IdRes.tv_date_start);
		startTimeView = findViewByIdCompat(IdRes.tv_time_start);
		endDateView = findViewByIdCompat(IdRes.tv_date_end);
		endTimeView = findViewByIdCompat(IdRes.tv_time_end);
		repeatView = findViewByIdCompat(IdRes.tv_repeat);
		calendarNameView = findViewByIdCompat(IdRes.tv_calendar_name);
		colorLabelView = findViewByIdCompat(IdRes.tv_label_txt);
		locationView = findViewByIdCompat(IdRes.tv_location_txt);
		colorLayout = findViewByIdCompat(IdRes.layout_label);
		contactsLayout = findViewByIdCompat(IdRes.layout_contacts);
		contactsView = findViewByIdCompat(IdRes.tv_contacts_txt);
		contactsLayout.setOnClickListener(this);
		colorView = findViewByIdCompat(IdRes.iv_label_img);
	}

	protected boolean isBottomBarHidden() {
		// A missing bar counts as hidden, so back then behaves normally.
		return bottomActionBar == null || bottomActionBar.getVisibility() != View.VISIBLE;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, including a cancelled edit, keeps this view open.
		if (resultCode == Activity.RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// With the bottom bar showing, the first back press only hides it; the second one leaves.
		if (isBottomBarHidden()) {
			super.onBackPressed();
		} else {
			initTimeFormat();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (view == leftButton) {
		} else if (view == deleteButton) {
			onDeleteRequested();
		} else if (view == contactsLayout) {
			EventContactDetailActivity.start(this, detail.getEvent().getFolders());
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources r = this.getApplicationContext().getResources();
		r.getIntArray(ArrayIds.event_view_int_values);
		r.getStringArray(ArrayIds.event_view_string_values);
		setContentView(LayoutIds.activity_event_view);
		// The instance must be present in the intent; start() only adds it when the event is
		// non-null.
		detail = EventIntents.getInstanceFromIntent(getIntent());
		manager = CalendarManager.getInstance().getActiveAccount().getSyncManager();
		// A non-null summary or uid selects mode 1, which adds the recurrence delete actions in
		// setupBottomActions.
		if ((detail.getEvent().getSummary() != null) || (detail.getEvent().getUid() != null)) {
			repeatMode = 1;
		} else {
			repeatMode = 0;
		}
		initViews();
		bindEvent(detail);

		setupNavigation();
		setupBottomActions(bottomActionBar);
	}

	/**
	 * Start
	 * 
	 * @param ctx
	 *            the ctx
	 * @param event
	 *            the event
	 */
	public static void start(Context ctx, EventInstance event) {
		Intent i = new Intent(ctx, EventViewActivity.class);
		// The context must be an Activity, or this cast throws ClassCastException; the caller
		// receives the result under request code 1001.
		Activity act = (Activity) ctx;
		if (event != null) {
			EventIntents.putInstance(event, i);
		}
		act.startActivityForResult(i, 1001);
	}

	/**
	 * Show contacts.
	 * 
	 * @param show
	 *            the show
	 * @param syncFolders
	 *            the sync folders
	 */
	private void showContacts(boolean show, List<SyncFolder> syncFolders) {
		if (show) {
			contactsLayout.setVisibility(View.VISIBLE);
			contactsView.setVisibility(View.VISIBLE);
			// The text is built from the same folder list that EventContactDetailActivity later
			// gets on tap.
			contactsView.setText(EventIntents.getAttendeeSummary(syncFolders));
		} else {
			contactsLayout.setVisibility(View.GONE);
			contactsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Find view by id compat.
	 * 
	 * @param <T>
	 *            the generic type
	 * @param id
	 *            the id
	 * @return the t
	 */
	@SuppressWarnings("unchecked")
	private <T> T findViewByIdCompat(int id) {
		// The cast is unchecked; a wrong target type fails only when the returned value is used.
		return (T) findViewById(id);
	}

	/**
	 * Bind event.
	 * 
	 * @param instance
	 *            the instance
	 */
	public void bindEvent(final EventInstance instance) {
		titleView.setText(instance.getEvent().getDescription());
		String tz = TimeZone.getDefault().getID();
		final CalendarItem evt = instance.getEvent();
		// An item with attachments is read in UTC and shown as whole days; otherwise the device's
		// default zone is used.
		Time s = new Time(evt.hasAttachments() ? "UTC" : tz);
		Time e = new Time(s.timezone);
		// The start comes from the instance's event id value and the end from its start time, both
		// in the zone chosen above.
		s.set(instance.getEventId());
		e.set(instance.getStartTime());
		long endInMs = e.toMillis(false);
		// Dates are shown as year/month/day; substring(2) keeps the last two digits of a
		// four-digit year, and month is 0-based, so 0 is printed as 1.
		startDateView.setText(String.valueOf(s.year).substring(2) + "/" + String.valueOf(s.month + 1) + "/" + s.monthDay);
		if (evt.hasAttachments()) {
			// Both times switch to the local zone after being set in UTC; later s.toMillis calls
			// use the new zone.
			s.timezone = tz;
			e.timezone = tz;
			Time d = new Time(e.timezone);
			// One second before the end gives the last day covered, so an end at 00:00 shows the
			// previous day's date.
			d.set(e.toMillis(false) - 1000L);
			startTimeView.setVisibility(View.GONE);
			endTimeView.setVisibility(View.GONE);
			endDateView.setText(String.valueOf(d.year).substring(2) + "/" + (d.month + 1) + "/" + String.valueOf(d.monthDay));
		} else {
			startTimeView.setVisibility(View.VISIBLE);
			endTimeView.setVisibility(View.VISIBLE);
			startTimeView.setText(DateUtils.formatTime(s.toMillis(false)));
			endTimeView.setText(DateUtils.formatTime(endInMs));
			endDateView.setText(String.valueOf(e.year).substring(2) + "/" + String.valueOf(e.month + 1) + "/" + e.monthDay);
		}
		
	
		// Reminders are looked up only for all-day items; other items show the no-reminder text.
		if(evt.isAllDay()){
			evt.getInstanceId();
			// A non-null attendee list on the item means reminder data is already cached, so no
			// load is needed.
			if (evt.getAttendees() != null) {

				CalendarInfo info = eventProvider.getDisplayReminder();
				if (info != null) {
					// The reminder text uses the start in milliseconds plus the info's
					// last-sync-time value as the trigger time.
					String howLong = EventIntents.describeReminder(2, s, s.toMillis(false) + info.getLastSyncTime());
					repeatView.setText(howLong);
				} else {
					repeatView.setText(getResources().getString(StringRes.ev_no_reminder));
				}
			} else {
				// reminders not loaded yet, fetch them
				ResultCallback<CalendarInfo> callback = new ResultCallback<CalendarInfo>() {
					@Override
					public void onSuccess(final List<CalendarInfo> result) {
						if (result != null && !result.isEmpty()) {
							// Cached on the item so that a later bindEvent for the same instance
							// takes the synchronous branch.
							instance.getEvent().setAttendees(result);
							CalendarInfo my = result.get(0);
							// Computed on the callback's thread; only the setText is posted
							// through runIfActive.
							final String howLong = EventIntents.describeReminder(2, s, s.toMillis(false) + my.getLastSyncTime());
							runIfActive(new Runnable() {
								@Override
								public void run() {
									repeatView.setText(howLong);
								}
							});

						} else {
							runIfActive(new Runnable() {
								@Override
								public void run() {
									repeatView.setText(getResources().getString(StringRes.ev_no_reminder));
								}
							});

						}
					}

					@Override
					public void onFailure(final CalendarException ex) {
						runIfActive(new Runnable() {
							@Override
							public void run() {
								repeatView.setText(getResources().getString(StringRes.ev_no_reminder));
							}
						});
					}
				};
				// Loads by row id; empty results and failures both show the no-reminder text.
				manager.loadReminders(evt.getRowId(), callback);
			}
		}else{
			repeatView.setText(getResources().getString(StringRes.ev_no_reminder));
		}
		calendarNameView.setText(eventProvider.getRepeatDescription(this));
		loadColorLabel(instance.getEvent().getSyncKey());
		// The location view is shown only for a non-empty etag; otherwise its visibility stays as
		// the layout defines it.
		if(!Base64Util.isEmpty(instance.getEvent().getEtag())){
			locationView.setVisibility(View.VISIBLE);
			locationView.setText(instance.getEvent().getEtag());
		}
		// Unsynced items never show contacts; synced ones use cached folders or load attendees.
		if (evt.isSynced()) {
			if (evt.getFolders() != null) {
				showContacts(true, evt.getFolders());
			} else {
				// Hidden until the load returns, so an empty result or a failure leaves the
				// section hidden.
				showContacts(false, null);

				ResultCallback<SyncFolder> callback = new ResultCallback<SyncFolder>() {
					@Override
					public void onSuccess(final List<SyncFolder> result) {
						runIfActive(new Runnable() {
							@Override
							public void run() {
								if (result != null && !result.isEmpty()) {
									// Stored on the item so that later binds and the contacts
									// screen can use the list without reloading.
									instance.getEvent().setFolders(result);
									showContacts(true, result);
								}

							}
						});
					}

					@Override
					public void onFailure(CalendarException ex) {
					}
				};
				manager.loadAttendees(evt.getRowId(), callback);
			}
		} else {
			showContacts(false, null);
		}
	}

	@SuppressWarnings("incomplete-switch")
	protected void setupBottomActions(CalendarBottomActionBar bar) {
		// Only mode 1 adds actions; mode 0 leaves the bar empty and not shown.
		switch (repeatMode) {
		case 1:
			// Deletes the whole series through the same listener as the dialog delete.
			bar.addAction(new CalendarBottomActionBar.BottomAction("删除所有重复事件", true, true, new CalendarBottomActionBar.ActionCallback() {
				@Override
				public void onAction() {
					AppStatistic.trackEvent(EventViewActivity.this, "DeleteCalendar");
					manager.deleteEvent(detail.getEvent(), operationListener);
				}
			}));
			bar.addAction(new CalendarBottomActionBar.BottomAction("删除此事件与将来所有事件", false, false, new CalendarBottomActionBar.ActionCallback() {
				@Override
				public void onAction() {
					// The instance's event id value marks where the following recurrences begin.
					manager.deleteFollowingRecurrence(detail.getEvent(), detail.getEventId(), operationListener);
				}
			}));
			bar.getCancelButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Because the bar is visible, this back press only hides the bar.
					onBackPressed();
				}
			});
			// Shown at once, so in mode 1 the screen opens with the delete options visible.
			bar.show();
			return;
		}
	}

	/**
	 * On operation done.
	 * 
	 * @param evt
	 *            the evt
	 * @param ex
	 *            the ex
	 */
	private void onOperationDone(CalendarItem evt, CalendarException ex) {
		// On failure no result is set, so the caller gets the default cancelled result; the
		// activity finishes either way.
		if (ex == null) {
			Intent intent = new Intent();
			// The caller gets the deleted item's start time and row id, plus a flag that marks it
			// as a delete.
			intent.putExtra("event_edit_save_time", evt.getStartTime());
			intent.putExtra("event_id", evt.getRowId());
			intent.putExtra("event_delete", true);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
	
	private void loadColorLabel(final String title) {
		ResultCallback<CalendarLabel> callback = new ResultCallback<CalendarLabel>() {
			@Override
			public void onSuccess(final List<CalendarLabel> result) {
				runIfActive(new Runnable() {
					@Override
					public void run() {
						if (result != null && !result.isEmpty()) {
							for (CalendarLabel label : result) {
								// Labels are matched by title against the event's sync key; if
								// several match, the last one wins.
								if (label.title.equals(title)&&EventViewActivity.this.colorLabelView!=null) {
									EventViewActivity.this.colorLabelView.setText(CommonUtils.normalizeAddress(label.description, true));
									// The label's owner string is read as a color;
									// Color.parseColor throws IllegalArgumentException for a
									// string it can't read.
									int solidColor = Color.parseColor(label.owner);
									EventViewActivity.this.colorView.setImageBitmap(AvatarUtils.createSolidAvatar(
											EventViewActivity.this, solidColor, CommonUtils.dpToPx(EventViewActivity.this, 10f)));
								}
							}
						} else {
							// Hidden only when the label list is null or empty; a list with no
							// match leaves the layout showing its default text.
							EventViewActivity.this.colorLayout
									.setVisibility(View.GONE);
						}
					}
				});
			}

			@Override
			public void onFailure(CalendarException ex) {
			}
		};
		// On failure nothing changes, so the label row keeps its layout defaults.
		CalendarManager.getInstance().getActiveAccount().getSyncManager().loadLabels(callback);
	}
}
