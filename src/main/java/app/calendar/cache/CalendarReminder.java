/*
 * Builds today's calendar reminder and hands it to NotifityService through an Intent, and keeps
 * one static Timer that repeats the refresh every five minutes. refresh reads the active account,
 * loads today's event instances through a ResultCallback and picks the time and title to show.
 * launchService then starts, foreground-starts or stops the service depending on
 * Mail189App.showCalendarNotify. The static context and account fields are shared by refresh, the
 * callback and launchService, so context must be set before any launch.
 */
package app.calendar.cache;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Time;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import app.calendar.EventInstance;
import app.calendar.ResultCallback;
import app.calendar.exception.CalendarException;

import com.cn21.calendar.service.NotifityService;
import com.cyrovio.mailapp.Mail189App;
import com.fsck.k9.K9;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarReminder {
    /**
     * Created once by scheduleRefresh and never replaced, so repeated refresh calls do not stack
     * timers.
     */
    private static Timer timer;
    private static CalendarAccount account;
    /**
     * Taken from K9.appContext on every refresh and scheduleRefresh; launchService relies on it
     * being set first.
     */
    private static Context context;

    public static void refresh(){
        context=K9.appContext;
        account=CalendarManager.getInstance().getActiveAccount();
        // With no active account, null is passed so launchService stops the service; the early
        // return also skips scheduleRefresh.
        if(account==null){
            Intent intent=new Intent(context, NotifityService.class);
            intent.putExtra("datas", "NO_CALENDAR_ACCOUNT");
            launchService(null);
            return;
        }
        CalendarSyncManager status=account.getStatus();
        // Local now, normalized ignoring DST and converted with its GMT offset, gives today's
        // Julian day; using it as both start and end loads only today's instances.
        Time time = new Time(TimeZone.getDefault().getID());
        time.setToNow();
        long day=time.normalize(true);
        day=Time.getJulianDay(day,time.gmtoff);
        status.loadEventInstances(day,day,new ResultCallback<EventInstance>() {
            @Override
            public void onSuccess(List<EventInstance> eventInstances) {
                // An empty day still starts the service, with an Intent that carries no extras.
                if(eventInstances==null ||eventInstances.size()==0){
                    Intent intent=new Intent(context, NotifityService.class);
                    launchService(intent);
                    return;
                }
                Calendar calendar=Calendar.getInstance();
                int hours=calendar.get(Calendar.HOUR_OF_DAY);
                int minute=calendar.get(Calendar.MINUTE);
                // Minutes since local midnight, e.g. 14:35 gives 875, compared against getStatus()
                // below.
                int currentTime=hours*60+minute;
                EventInstance allDay=null;
                List<EventInstance> toMindList=null;
                Intent intent=new Intent(context, NotifityService.class);
                // count is the total number of instances, including type-5 ones and ones already
                // past.
                intent.putExtra("count", eventInstances.size());
                SimpleDateFormat sdt=new SimpleDateFormat("HH:mm");
                for(EventInstance eventInstance:eventInstances){
                    // Type-5 instances go to toMindList and are remembered in allDay without the
                    // time comparison.
                    if(eventInstance.getEvent().getEventType()==5){
                        if(toMindList==null){
                            toMindList=new ArrayList<>();
                        }
                        toMindList.add(eventInstance);
                        allDay=eventInstance;
                        continue;
                    }
                    // A positive difference means getStatus() is later than the current minute;
                    // each such instance overwrites time and title, so the last one in list order
                    // wins.
                    int lastTime=eventInstance.getStatus()-currentTime;
                    if(lastTime>0){
                        eventInstance.getStatus();
                        Calendar dateStart=Calendar.getInstance();
                        // The getEventId() value is read as epoch milliseconds and formatted as
                        // local HH:mm.
                        dateStart.setTimeInMillis(eventInstance.getEventId());
                        intent.putExtra("time",sdt.format(dateStart.getTime()));
                        intent.putExtra("title",eventInstance.getEvent().getDescription());
                    }else{
                        if(toMindList==null){
                            toMindList=new ArrayList<>();
                        }
                        toMindList.add(eventInstance);
                    }
                }
                // 只有一个类型为5的事件时不填充时间和标题
                if((allDay==null || eventInstances.size()!=1) && toMindList!=null && eventInstances.size()==toMindList.size()){
                    // Sorts by getStatus() descending, e.g. statuses 600, 700 and 540 with the
                    // current minute at 720 put 700 first, so that instance supplies time and
                    // title.
                    Collections.sort(toMindList, new Comparator<EventInstance>() {
                        @Override
                        public int compare(EventInstance t0, EventInstance t1) {
                            return t1.getStatus()-t0.getStatus();
                        }
                    });
                    Calendar dateStart=Calendar.getInstance();
                    dateStart.setTimeInMillis(toMindList.get(0).getEventId());
                    intent.putExtra("time",sdt.format(dateStart.getTime()));
                    intent.putExtra("title",toMindList.get(0).getEvent().getDescription());
                }
                launchService(intent);
            }
            @Override
            public void onFailure(CalendarException e) {
                // A load failure still starts the service, marking the Intent with the datas
                // extra.
                Intent intent=new Intent(context, NotifityService.class);
                intent.putExtra("datas", "datas");
                launchService(intent);
            }
        });
        scheduleRefresh();
    }

    public static void scheduleRefresh(){
        context=K9.appContext;
        if(timer==null){
            timer=new Timer();
            // First run after 1 ms, then every 300000 ms (five minutes); a run does nothing while
            // showCalendarNotify is false.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!Mail189App.showCalendarNotify) return;
                    refresh();
                }
            },1,5*60 * 1000l);
        }
    }

    private static void launchService(Intent intent){
        if(intent==null){
            context.stopService(new Intent(context, NotifityService.class));
        }else{
            try {
                if(Mail189App.showCalendarNotify){
                    // From API 26 (Build.VERSION_CODES.O) startForegroundService is used; earlier
                    // versions use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    }else{
                        context.startService(intent);
                    }
                }else{
                    // With notifications turned off, the same Intent is used to stop the running
                    // service.
                    context.stopService(intent);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
