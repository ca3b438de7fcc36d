/*
 * Runs as a foreground service that shows a custom calendar notification built from RemoteViews.
 * On Android O and later, onCreate makes a channel and goes foreground at once with a blank
 * notification. Each onStartCommand rebuilds the view from the intent extras count, title, time
 * and datas, adds today's and tomorrow's date, weekday and hints from CalendarData2 and Day, and
 * wires the click targets. It then posts the result under one fixed id, which is also used for
 * startForeground and for cancel in onDestroy. Clicks open the calendar screen or the event
 * editor, or the intro page when no account exists.
 */
package com.cn21.calendar.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import app.calendar.cache.CalendarData2;

import com.cn21.android.utils.AccountUtils;
import com.cn21.calendar.ui.activity.EventEditActivity;
import com.cn21.calendar.ui.view.Day;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.activity.ClientIntroducePage;
import com.cyrovio.mailapp.activity.MainFunctionActivity;

import java.lang.reflect.Field;
import java.util.Calendar;

public class NotifityService extends Service {

	private static final String TAG = NotifityService.class.getSimpleName();

	/**
	 * Binding is not supported: any bind request ends with this throw.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Any failure while going foreground is printed and ignored, so the service keeps running even
	 * if it did not go foreground.
	 */
	public void onCreate() {
		super.onCreate();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelId = "mailServiceId";
				String channelName = "mailService";
				int importance = NotificationManager.IMPORTANCE_HIGH;
				createNotificationChannel(channelId, channelName, importance);
				Notification notification = new Notification.Builder(getApplicationContext(),channelId).build();
				// A service started with startForegroundService on Android O and later must call
				// startForeground soon. This blank notification under id 1 meets that rule until
				// onStartCommand calls startForeground again with the calendar notification.
				startForeground(1, notification);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

	/**
	 * 获取系统通知栏高度
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		try {
			// Reads the resource id from the internal R$dimen class through reflection. If the
			// class or field is missing, or anything else fails, 0 is returned.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			result = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void onDestroy() {
		Log.i(TAG, "-> onDestroy");
		try {
			NotificationManager nm = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			// Cancels the same id that onStartCommand posts under; errors are ignored so that
			// super.onDestroy still runs.
			nm.cancel(-5201311);
		} catch (Exception ex) {

		}
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "CalendarService -> onStartCommand");
		// The height is only logged and does not affect the layout.
		int high = getStatusBarHeight(this);
		Log.i(TAG, "CalendarService -> onStartCommand-high:"+high);
		try {

			RemoteViews rv = new RemoteViews(this.getPackageName(),
					LayoutIds.calendar_notification);

			String time = "";
			int count = 0;
			String title = "";
			boolean isNoAccount = false;// 是否无账号 true 无账号，false 有账号

			// With a null intent, count stays 0 and title and time stay empty, so the view falls
			// back to the day hint.
			if (intent != null) {
				count = intent.getIntExtra("count", 0);
				title = intent.getStringExtra("title");
				time = intent.getStringExtra("time");
				
				String data = intent.getStringExtra("datas");
				// No-account mode is switched on only when datas is exactly "NO_CALENDAR_ACCOUNT".
				if (!TextUtils.isEmpty(data) && "NO_CALENDAR_ACCOUNT".equals(data)) {
					isNoAccount = true;
				}
				
			}

			Calendar mNow = Calendar.getInstance();
			int date = mNow.get(Calendar.DATE); // 当前日
			// Here month holds the year, and day holds the month counted from 1.
			int month = mNow.get(Calendar.YEAR); // 当前年
			int day = mNow.get(Calendar.MONTH) + 1;
			int week = mNow.get(Calendar.DAY_OF_WEEK); // 当前星期几
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so week - 1 indexes this array; Sunday gives
			// "周日".
			String[] arr = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

			// Builds the lookup key: year, then month and day each padded to two digits. Month 3,
			// day 7 gives the year followed by "0307".
			String dayStr = month + (day < 10 ? "0" + day : "" + day)
					+ (date < 10 ? "0" + date : "" + date);
			// The hint becomes the title when the intent gave none, and it also decides the time
			// line below.
			String hint = CalendarData2.getDayHint(dayStr);

			if(TextUtils.isEmpty(title)){
				title = hint;
			}

			rv.setTextViewText(IdRes.today_date, "" + date);
			rv.setTextViewText(IdRes.today_week, arr[week - 1 < 0 ? 0 : week - 1]);
			rv.setTextViewText(IdRes.today_title,
					TextUtils.isEmpty(title) ? "今天没有日程安排" : title);
			// With a non-zero count and a time, the line shows the prefix plus that time.
			// Otherwise a non-empty hint gives "00:00-24:00", and with neither the line is empty.
			rv.setTextViewText(IdRes.today_time, (count != 0 && !TextUtils.isEmpty(time)) ? "您最近的安排" + time : (!TextUtils.isEmpty(hint) ? "00:00-24:00" : ""));

			// 明天
			mNow.add(Calendar.DATE, 1);
			// day2 holds tomorrow's year and month2 holds its month counted from 1; they form the
			// same eight-character key as dayStr.
			int day2 = mNow.get(Calendar.YEAR);
			int month2 = mNow.get(Calendar.MONTH) + 1;
			int date2 = mNow.get(Calendar.DATE); // 明天的日
			int week2 = mNow.get(Calendar.DAY_OF_WEEK); // 明天星期几

			// 明天星期
			rv.setTextViewText(IdRes.tomorrow_week, arr[week2 - 1 < 0 ? 0 : week2 - 1]);
			rv.setTextViewText(IdRes.tomorrow_date, "" + date2);

			String dayStr2 = day2 + ""
					+ (month2 < 10 ? "0" + month2 : "" + month2)
					+ (date2 < 10 ? "0" + date2 : "" + date2);
			String festivalName = CalendarData2.getFestivalName(dayStr2);

			// Day is built from the calendar after it moved forward, so its hint is tomorrow's. A
			// festival name, when present, replaces that hint.
			Day dt = new Day(mNow);
			rv.setTextViewText(IdRes.tomorrow_hint,
					TextUtils.isEmpty(festivalName) ? dt.getHint() : festivalName);

			// Points the today and tomorrow areas at the calendar screen, and returns that intent
			// so the add button can reuse it.
			Intent intent3 = buildMainIntent(rv);

			// 添加日程
			if (!isNoAccount) {
				Intent intent2 = new Intent(this, EventEditActivity.class);
				intent2.putExtra("extra_type", 1);
				intent2.putExtra("extra_time",
						System.currentTimeMillis());
				intent2.putExtra("extra_isallday",
						false);
				intent2.putExtra("extra_subject", "");
				intent2.putExtra("comde_from", "go_add_cal");
				intent2.addFlags(67108864);
				// Every PendingIntent here uses request code 11. With FLAG_UPDATE_CURRENT, a
				// matching existing one gets its extras replaced, so extra_time reflects the
				// latest rebuild.
				PendingIntent pi = PendingIntent.getActivity(this, 11, intent2,
						PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(IdRes.add_event, pi);
			} else {
				if (AccountUtils.hasAccounts()) {
					PendingIntent pi = PendingIntent.getActivity(this, 11, intent3,
							PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setOnClickPendingIntent(IdRes.add_event, pi);
				} else {
					// 无账号
					handleNoAccount(rv, true);
				}
			}

			NotificationManager notificationManager;
			Notification.Builder mBuilder;
			// Android O and later require a channel on the notification. This channel is separate
			// from the one onCreate creates.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelId = "pushdata";
				String channelName = "通知消息";
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				createNotificationChannelA(channelId, channelName, importance);
				notificationManager = (NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
				mBuilder = new Notification.Builder(NotifityService.this,
						channelId);
			} else {
				/**android 8.0 以下*/
				notificationManager = (NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
				mBuilder = new Notification.Builder(NotifityService.this);
			}
			mBuilder.setSmallIcon(getApplicationInfo().icon);
			mBuilder.setContent(rv);
			// Auto-cancel is off, so tapping a target does not remove the notification.
			mBuilder.setAutoCancel(false);
			mBuilder.setVibrate(null);
			Notification noti = mBuilder.getNotification();
			// notify and startForeground use the same id. The foreground notification therefore
			// takes the place of the posted one and of the id-1 one from onCreate, and the cancel
			// in onDestroy targets it.
			notificationManager.notify(-5201311, noti);
			noti.contentView = rv;
			startForeground(-5201311, noti);

		} catch (RuntimeException ex) {
			Log.i(TAG, new StringBuilder().append("RuntimeException-->")
					.append("" + ex).toString());
		}

		// The return value comes from the base Service implementation, which decides the restart
		// behaviour.
		return super.onStartCommand(intent, flags, startId);
	}

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannelA(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

	/**
	 * Points all five today and tomorrow click areas at the calendar screen for the current time.
	 * The add_event button is left for the caller to set.
	 */
	private Intent buildMainIntent(RemoteViews rv) {
		Intent intent3 = MainFunctionActivity.calendarIntent(this,
				System.currentTimeMillis(), "");
		intent3.putExtra("go_calendlar", "go_calendlar");
		rv.setOnClickPendingIntent(IdRes.today_date_area,
				PendingIntent.getActivity(this, 11, intent3,
						PendingIntent.FLAG_UPDATE_CURRENT));
		rv.setOnClickPendingIntent(IdRes.today_event_area,
				PendingIntent.getActivity(this, 11, intent3,
						PendingIntent.FLAG_UPDATE_CURRENT));

		// 明天星期
        

        rv.setOnClickPendingIntent(IdRes.tomorrow_week,
                PendingIntent.getActivity(this, 11, intent3,
                        PendingIntent.FLAG_UPDATE_CURRENT));

		// 明天
        

        rv.setOnClickPendingIntent(IdRes.tomorrow_date,
                PendingIntent.getActivity(this, 11, intent3,
                        PendingIntent.FLAG_UPDATE_CURRENT));
		
		// 节日
        

        rv.setOnClickPendingIntent(IdRes.tomorrow_hint,
                PendingIntent.getActivity(this, 11, intent3,
                        PendingIntent.FLAG_UPDATE_CURRENT));
		return intent3;
	}

	/**
	 * 无账号时的点击处理
	 * 
	 * @param rv
	 * @param isRun
	 *            仅用于日志
	 */
	private void handleNoAccount(RemoteViews rv, boolean isRun) {
		Log.i(TAG, "handleNoAccount -> isRun" + isRun);
		Intent intent = new Intent(this, ClientIntroducePage.class);

		Bundle bundle = new Bundle();
		// The bundle is stored under the same key it contains, so readers unwrap it as a Bundle
		// extra.
		bundle.putString("goEventEditActivity", "goEventEditActivity");
		intent.putExtra("goEventEditActivity", bundle);

		intent.addFlags(67108864);
		rv.setOnClickPendingIntent(IdRes.today_date_area,
				PendingIntent.getActivity(this, 11, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		rv.setOnClickPendingIntent(IdRes.today_event_area,
				PendingIntent.getActivity(this, 11, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		// 明天星期
		rv.setOnClickPendingIntent(IdRes.tomorrow_week,
				PendingIntent.getActivity(this, 11, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		// 明天
		rv.setOnClickPendingIntent(IdRes.tomorrow_date,
				PendingIntent.getActivity(this, 11, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		rv.setOnClickPendingIntent(IdRes.tomorrow_hint,
				PendingIntent.getActivity(this, 11, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		// 添加日程
		rv.setOnClickPendingIntent(IdRes.add_event,
				PendingIntent.getActivity(this, 11, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
