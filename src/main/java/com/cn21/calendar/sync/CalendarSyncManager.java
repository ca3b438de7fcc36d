/*
 * Keeps one account's calendar in step with a CalDAV server, using one background worker thread.
 * startSync creates the client and the thread. The thread sleeps on a condition variable until
 * requestSync opens it, then syncs labels through the calendar API and calls runSync. runSync
 * pushes local changes first: the queued event ids from queueEventAdd, queueEventModify and
 * queueEventDelete, then every event the provider lists. It then pulls server changes by comparing
 * the ctag and each resource's etag, and repeats for up to three rounds while changes keep
 * appearing. Every provider call carries the run's sync tag, listeners hear about progress and
 * per-event results, and each run ends by scheduling the next automatic sync through
 * AlarmScheduler.
 */
package com.cn21.calendar.sync;

import android.content.ContentValues;
import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Pair;

import app.calendar.CalendarAccount;
import app.calendar.CalendarItem;
import app.calendar.CalendarLabel;
import app.calendar.CalendarManager;
import calendar.service.CalendarApi;
import app.calendar.error.ApiException;
import app.calendar.dav.CalDavClient;
import app.calendar.dav.EventConverter;
import app.calendar.dav.StringPair;
import app.calendar.exception.CalendarException;
import app.calendar.exception.DavStatusException;
import app.calendar.core.provider.SyncProvider;
import app.calendar.cache.CalendarReminder;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.FileLogger;
import com.cn21.calendar.api.data.UserLabelsData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import net.fortuna.ical4j.model.Calendar;

import org.osaf.caldav4j.CalDAVResource;
import org.osaf.caldav4j.ResourceMetadata;
import org.osaf.caldav4j.model.request.CalendarQuery;
import org.osaf.caldav4j.util.GenerateQuery;

public class CalendarSyncManager
{

	/**
	 * Collection URL passed to the CalDavClient constructor each time startSync creates a new
	 * client.
	 */
	private static String CALDAV_URL = "https://calendar.example/caldav/principals/0_col_default/";

	 /**
	  * Listeners registered through addListener; every notify method walks this list while holding
	  * its lock, so adding and notifying never interleave.
	  */
	 private final ArrayList<SyncListener> listeners;

	 /**
	  * While true, startSync, cancelSync and requestSync refuse to act, runSync returns 0 at once,
	  * and the worker loop exits at its next check.
	  */
	 private boolean closed;
	
	 /**
	  * Non-null once startSync has succeeded; this makes later startSync calls return false and
	  * lets requestSync and cancelSync act.
	  */
	 private Thread syncThread;
	 
	 /**
	  * Overwritten by every notifyListenersSyncResult call, so a later successful event sets it
	  * back to null; runSync also clears it when a run starts.
	  */
	 private Exception lastException;
	 
	 /**
	  * 0 is idle, 1 is pending (set by requestSync) and 2 is running (set by runSync); isSyncing
	  * treats any nonzero value as busy.
	  */
	 private int syncState = 0;
	 
	 /**
	  * Row ids of events changed through the queue methods; syncLocalChanges drains it before the
	  * full database scan, so these events go out first. It is cleared whenever requestSync is
	  * rejected.
	  */
	 private EventQueue requestQueue = new EventQueue();
	 
	 /**
	  * Set by cancelSync and checked between events in both directions; the next requestSync
	  * resets it to false.
	  */
	 private boolean cancelRequested;
	 /**
	  * True when the latest requestSync was an automatic one; the worker uses it to skip that run
	  * when auto sync is limited to Wi-Fi.
	  */
	 private boolean autoSyncRequested;
	 
	 /**
	  * requestSync opens it and the worker closes it right after waking, so several requests made
	  * during one run collapse into one further wake-up.
	  */
	 private ConditionVariable syncCondition = new ConditionVariable(false);
	 
	 /**
	  * Frequency used at the last scheduling; scheduleNextSync compares against it to notice a
	  * settings change. Setting it to 0 forces a new alarm whenever the frequency is nonzero.
	  */
	 private long lastAutoSyncInterval;
	 private long lastSyncTime;
	 /**
	  * Base time of the pending alarm, which fires at this value plus the frequency; 0 means no
	  * alarm is set.
	  */
	 private long nextAutoSyncTime;
	 
	 /**
	  * Gates both logDebug and logEventDetails; neither writes anything while it is false.
	  */
	 private boolean debugLogging = false;
	 /**
	  * Replaced by a new client on each successful startSync; the worker sets its credentials
	  * before every run.
	  */
	 private CalDavClient caldavClient;
	/**
	 * 上下文
	 */
	private Context context;
	
	private CalendarAccount account;
	
	/**
	 * Local store for events, alarms, attendees, labels and sync state; nearly every call passes
	 * the current sync tag.
	 */
	private SyncProvider syncProvider;
	
	/**
	 * Re-initialises the fields that already have initialisers and leaves syncThread null, so no
	 * sync can run until startSync is called.
	 */
	public CalendarSyncManager(Context context, CalendarAccount account,SyncProvider provider){
		listeners = new ArrayList<SyncListener>();
		syncState = 0;//0 means neither pending nor syncing
		requestQueue = new EventQueue();
		syncCondition = new ConditionVariable(false);
		lastAutoSyncInterval = 0;
		lastSyncTime = 0;
		nextAutoSyncTime = 0;
		debugLogging = false;
		this.context = context;
		this.account = account;	
		this.syncProvider = provider;
	}
	
	private void logDebug(String message){
		if(debugLogging)
			FileLogger.getInstance().writeLine(message);
	}
	
	 /**
	  * Builds one log line from the key columns of an event row, every attendee address and every
	  * alarm trigger. A null or empty part is skipped, so callers can pass only some of them.
	  */
	 private void logEventDetails(String prefix,ContentValues event,List<ContentValues> alarms,List<ContentValues> attendees)
	    {
	        if(debugLogging) //only in debug mode
	        {
	            StringBuffer eventInfo = new StringBuffer();
	            if(null != event)
	            {
	                eventInfo.append("\nid=");
	                eventInfo.append(event.getAsString("_id"));
	                eventInfo.append("\nresUrl=");
	                eventInfo.append(event.getAsString("resurl"));
	                eventInfo.append("\netag=");
	                eventInfo.append(event.getAsString("etag"));
	                eventInfo.append("\ntitle=");
	                eventInfo.append(event.getAsString("title"));
	                eventInfo.append("\nbegin=");
	                eventInfo.append(event.getAsString("dtstart"));
	                eventInfo.append("\nend=");
	                eventInfo.append(event.getAsString("dtend"));
	                eventInfo.append("\nduration=");
	                eventInfo.append(event.getAsString("duration"));
	                eventInfo.append("\nrrule=");
	                eventInfo.append(event.getAsString("rrule"));
	                eventInfo.append("\nexdate=");
	                eventInfo.append(event.getAsString("exdate"));
	                
	            }
	            
	            if(null != attendees && !attendees.isEmpty())
	            {
	                for(ContentValues attendee : attendees)
	                {
	                    eventInfo.append("\nattendee=");
	                    eventInfo.append(attendee.getAsString("attendeeAddress"));
	                }
	            }
	            
	            if(null != alarms && !alarms.isEmpty())
	            {
	                for(ContentValues alarm : alarms)
	                {
	                    eventInfo.append("\n trigger=" + alarm.getAsString("trigger"));
	                }
	            }
	            
	            FileLogger.getInstance().writeLine(prefix + " event:" + eventInfo.toString());
	        }

	    }
	 
	 /**
	  * Registers this account's alarm, keyed by its uuid, at an absolute time in milliseconds.
	  */
	 private void scheduleSyncAt(long timeStamp){
		 AlarmScheduler.getInstance().schedule(context, account.getUuid(), timeStamp);
	 }
	 
	 /**
	  * Handles three cases of the configured frequency. A frequency of 0 cancels the alarm and
	  * clears nextAutoSyncTime. A frequency that differs from the last one, or the absence of an
	  * alarm, sets one at now plus the frequency. Otherwise the existing alarm is kept. For
	  * example, with frequency 900000 and lastAutoSyncInterval reset to 0, the alarm is set 15
	  * minutes from now. Callers zero lastAutoSyncInterval to force the second case.
	  */
	 private void scheduleNextSync(){
		 long frequency = CalendarManager.getInstance().getSyncFrequency();
		 if(0 == frequency){//never auto sync 
			 AlarmScheduler.getInstance().cancel(context, account.getUuid());
			 nextAutoSyncTime = 0;
		 }else if(frequency != lastAutoSyncInterval  //user changes auto sync settings
				 || 0 == nextAutoSyncTime){ //never sync yet
			 nextAutoSyncTime = System.currentTimeMillis();
			 scheduleSyncAt(nextAutoSyncTime + frequency);
			 logDebug("已设置下次自动同步时间为:" + (nextAutoSyncTime + frequency));
		 }
		 // Recorded after the decision, so a later call with the same frequency and an alarm
		 // already set does nothing.
		 lastAutoSyncInterval = frequency;
	 }
	 
	 /**
	  * Decides whether a failed event lets the loop move on to the next one. Only
	  * CalendarException, including DavStatusException, counts as retryable, and only while a
	  * network is connected; otherwise the caller rethrows and the run ends.
	  */
	 private boolean isRetryableError(Exception ex)
	    {
	        if(null == CommonUtils.getActiveConnectedNetwork(context)) //network not available
	            return false;
	        
	        boolean isRetryable = ex instanceof CalendarException;
	        if(isRetryable)
	        {
	        	if(ex instanceof DavStatusException)
	        		logDebug("此事件同步失败，服务器响应status=" + ((DavStatusException)ex).getStatus());
	        	else
	        		logDebug("此事件同步失败，异常:" + ex.getMessage());
	        }
	        return isRetryable;
	    }

	 /**
	  * Loads an event row, plus its alarms and attendees only when the hasAlarm or hasAttendee
	  * flag is nonzero; otherwise those lists stay null. Returns null when the provider has no
	  * such row, and syncLocalChanges then drops the request.
	  */
	 private EventData buildLocalEventData(long eventId, String syncTagForLocal)
	    {
	        ContentValues values = syncProvider.getEvent(eventId, syncTagForLocal);
	        if(null == values)
	            return null;
	        EventData eventData = new EventData();
	        eventData.values = values;
	        if(values.getAsLong("hasAlarm") != 0L)
	            eventData.alarms = syncProvider.getAlarms(eventId, syncTagForLocal);
	        if(values.getAsLong("hasAttendee") != 0L)
	            eventData.attendees = syncProvider.getAttendees(eventId, syncTagForLocal);
	        return eventData;
	    }

	 /**
	  * Set when a run ends, even after a failure, and when an automatic sync is skipped for lack
	  * of Wi-Fi; it is 0 before the first of these.
	  */
	 public long getLastSyncTime(){
		 return lastSyncTime;
	 }
	 
	  private void notifyListenersSyncStarted(){
		  synchronized(listeners){
			  for(SyncListener listener: listeners){
				  listener.onSyncStart();
			  }
		  }
	  }

	  
	  /**
	   * Sends the label sync outcome to each listener as onSyncStateChanged.
	   */
	  private void notifyListenersSyncFinished(boolean success){
		  synchronized(listeners){
			 for(SyncListener listener : listeners){
				 listener.onSyncStateChanged(success);
			 }
		  }
	  }

	  
	/**
	 * FIFO of event requests shared between the callers of the queue methods and the worker
	 * thread; every operation locks the inner list.
	 */
	private static final class EventQueue{
		private final LinkedList<EventRequest> queue;

		public void enqueue(EventRequest event){
			synchronized(queue){
				queue.add(event);
			}
		}

		/**
		 * Returns the oldest request, or null when the queue is empty; that null ends the priority
		 * loop in syncLocalChanges.
		 */
		public EventRequest dequeue(){
			EventRequest event = null;
			synchronized(queue){
				if(!queue.isEmpty())
					event = queue.remove(0);
			}
			return event;
		}

		public void clear(){
			synchronized(queue){
				queue.clear();
			}
		}

		private EventQueue(){
			queue = new LinkedList<EventRequest>();
		}

	}
	  
	 /**
	  * Fetches the user's labels from the calendar API and stores them as CalendarLabel rows.
	  * Fields are copied across as id to title, name to description, type to color, color to owner
	  * and icon to timeZone. On an ApiException the error is reported, listeners get
	  * onSyncStateChanged(false), and the method returns without throwing, so the worker still
	  * goes on to runSync. A null or empty list leaves the stored labels unchanged but still
	  * reports success.
	  */
	 private void syncLabels(){
		 List<UserLabelsData.UserLabel> labels = null;
		 try {
			 labels = CalendarApi.getInstance().getUserLabels();
		 } catch (ApiException e) {
			 MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(
					account != null ? account.getAccountEmail() : "",
					"SynchronousCalendar",
					"Synchronize Label CalendarApiException ：" + e.getMessage());
			    e.printStackTrace();
			    notifyListenersSyncFinished(false);
	            return;
		 }
	     
		 if(labels != null && !labels.isEmpty()){
			 List<CalendarLabel> localLabels = new ArrayList<CalendarLabel>(labels.size());
			 for(UserLabelsData.UserLabel userLabel : labels){
				 CalendarLabel label = new CalendarLabel();
				 label.title = userLabel.labelId;
				 label.description = userLabel.labelName;
				 label.color = userLabel.labelType;
				 // A missing color is stored as white, so every stored label has a color value.
				 if(TextUtils.isEmpty(userLabel.color))
					 label.owner = "#ffffff";
				 else
					 label.owner = userLabel.color;
				 label.timeZone = userLabel.labelIcon;
				 localLabels.add(label);
			 }
			 syncProvider.updateLabels(localLabels);
		 }
		 notifyListenersSyncFinished(true);
	 }
	 
	  /**
	   * Marks the state as running, then alternates a local push and a server pull under one sync
	   * tag. Rounds repeat while the last round changed something, up to three; if the third still
	   * had changes, a CalendarException is thrown. On any exception, listeners get onSyncFailed
	   * with an empty record and the exception is rethrown to the worker. Returns the total number
	   * of events handled across all rounds.
	   */
	  private int runSync()
			  throws Exception{
		  synchronized(this){
			  if(closed || cancelRequested)
				  return 0;
			  else{
				  syncState = 2;
				  lastException = null;
			  }
		 }
		  notifyListenersSyncStarted();
		 
		  int syncChanges = 0;
	      int retries = 0;
	      int localChanges = 0;
	      int serverChanges = 0;
	  
	      // One tag for the whole run, passed to every provider call in both directions.
	      String syncTag = String.valueOf(System.currentTimeMillis());
	      long timeStamp = 0;
	      // The server is pulled in the first round, and afterwards only when more than two
	      // minutes have passed since the last pull; quick follow-up rounds therefore push local
	      // changes only.
	      boolean needSync = true;
	      try
	        { 
	            do 
	            {
	                retries++;
	                logDebug("开始同步第" + retries + "次同步...");
	                localChanges = syncLocalChanges(syncTag);
	                syncChanges += localChanges;
	                serverChanges = 0;
	                if(!cancelRequested && needSync)
	                {
	                	serverChanges = syncServerChanges(syncTag);
	                    syncChanges += serverChanges;
	                    timeStamp = System.currentTimeMillis();
	                }
	                
	                // timeStamp is reset after each pull, so the duration is near zero right after
	                // one. For example, a pull ending at t with this check at t+5 s gives 5000 ms,
	                // below 120000, so the next round skips the server.
	                long duration = System.currentTimeMillis() - timeStamp;
	                needSync = duration > 1000 * 60 * 2;
	                if(cancelRequested)
	                    break;
	                // A round with no change on either side means both sides match, so the loop
	                // stops before reaching the limit.
	                if(localChanges + serverChanges <= 0)
	                    break;
	            } while(retries < 3);
	            // Reached only when changes were still arriving after three rounds and no cancel
	            // was requested.
	            if(!cancelRequested && localChanges + serverChanges > 0 && retries >= 3)
	                throw new CalendarException("Too many sync loops.");
	        }
	        catch(Exception e)
	        {
	        	MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(
        				account != null ? account.getAccountEmail() : "",
        						"SynchronousCalendar",
        						"unrecoverable error occured exceptoin ：" + e.getMessage());
	            notifyListenersSyncResult(new SyncRecord(), e);
	            throw e;
	        }
	        finally
	        {
	            // Runs after success, cancel and failure alike, so isSyncing never stays true
	            // after an exception; reminders are refreshed each time as well.
	            synchronized(this)
	            {
	                syncState = 0;
	                lastSyncTime = System.currentTimeMillis();
	            }
	            notifyListenersSyncStarted();
	            CalendarReminder.refresh();
	            logDebug("此次同步处理已结束");
	        }
	        return syncChanges;
	  }
	  
	  /**
	   * Starts the worker once; returns false when closed or already started. It resets the
	   * auto-sync bookkeeping so that the trailing scheduleNextSync sets a new alarm, and it
	   * creates the CalDAV client before the thread can use it.
	   */
	  public boolean startSync(){
		  synchronized(this){
			  if(closed || syncThread != null)
				  return false;
			  
			  lastAutoSyncInterval = 0;
			  nextAutoSyncTime = 0;
			  
			  this.caldavClient = new CalDavClient(CALDAV_URL);
			  syncThread = new Thread(new Runnable(){
				@Override
				public void run(){
					 logDebug("CalendarSyncManager thread started for account:" 
							 + account.getAccountEmail() + " and uuid=" + account.getUuid());
					 try {
						 // A failure to prepare the provider is only printed; the wait loop still
						 // starts.
						 syncProvider.prepare(null);
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
					 while(!closed){
						 logDebug("等待同步请求...");
						 // Blocks until requestSync opens the condition. Closing it at once means
						 // the next block waits for a request made after this point.
						 syncCondition.block();
						 syncCondition.close();
						 
						 if(closed)
							 break;
						 try{
							 synchronized (this) {
								 // An automatic request is dropped when auto sync is limited to
								 // Wi-Fi and Wi-Fi is not connected. The state returns to idle,
								 // and the alarm is set again from now, so another attempt follows
								 // one interval later.
								 if(autoSyncRequested){
									 autoSyncRequested = false;
									 logDebug("收到来自自动同步的请求");
									 if(CalendarManager.getInstance().getAutoSyncOnWifi() 
											 && !CommonUtils.isWifiConnected(context)){
										 logDebug("已设置WIFI下自动同步，当前网络不符合，不进行自动同步");
										 syncState = 0;
										 lastSyncTime = System.currentTimeMillis();
										 lastAutoSyncInterval = 0;
										 scheduleNextSync(); //reschedule an auto sync 
										 notifyListenersSyncStarted();
										 continue;
									 }
								}
							}
						}catch(Exception e){
							MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(
				    				account != null ? account.getAccountEmail() : "",
				    						"SynchronousCalendar",
				    						"Check and reschedule auto sync unhandled exceptoin ：" + e.getMessage());
							logDebug("检查自动同步过程中有未被处理的异常发生：" + e.getMessage());
							continue;
						}
						// Labels are synced first. Then the credentials are refreshed from the
						// account on every run, so a changed password takes effect without
						// restarting the thread. Then the event sync runs. Any throwable,
						// including what runSync rethrows, is reported and logged, and the thread
						// keeps running.
						try{
							syncLabels();//sync labels first
							caldavClient.setCredentials(account.getAccountEmail(),account.getPassword());//refresh credentials before each sync
							runSync();
						}catch(Throwable throwable){
							MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(
				    				account != null ? account.getAccountEmail() : "",
				    						"SynchronousCalendar",
				    						"Sync calendar unhandled exceptoin ：" + throwable.getMessage());
							Log.d("Calendar Sync", "Unhandled exceptoin!", throwable);
							logDebug("同步过程中有未被处理的异常发生：" + throwable.getMessage());
						}
						// After every run, successful or not, zeroing lastAutoSyncInterval makes
						// scheduleNextSync set a new alarm one interval from now, unless the
						// frequency is 0.
						synchronized(this){
							 lastAutoSyncInterval = 0;
							 scheduleNextSync();//reschedule the next auto sync after each sync
						}
					 }
					logDebug("同步服务已终止");
				}
			  });

			  syncThread.start();
			  // Schedules the first automatic sync. With both timing fields just reset, this sets
			  // an alarm unless the frequency is 0.
			  scheduleNextSync();
		  }
		  
		  return true;
	  }
	  
	  /**
	   * True while a sync is pending or running.
	   */
	  public boolean isSyncing(){
		  synchronized(this){
			  return 0 != syncState; 
		  }
	  }
	  
	  /**
	   * Sets the flag that both sync directions check between events. A running sync stops at its
	   * next check and keeps state 2 until runSync's finally block resets it, while a pending one
	   * goes back to idle at once. Returns false when the manager is closed or was never started.
	   */
	  public boolean cancelSync(){
		  synchronized(this){
			  if(closed || syncThread == null)
				  return false;
			  else{
				  cancelRequested = true;
				  if(2 != syncState)
					  syncState = 0;
				  return true;
			  }
		  }
	  }
	  
	  /** Get the last exception thrown by the sync manager.
	     *
	     * @return the last exception which was thrown by the sync manager or null if
	     * the sync manager has not reported a sync exception.
	     */
	  public Exception getLastException(){
		  return lastException;
	  }
	  
	  /**
	   * Queues the row id and wakes the worker as a manual sync. What happens to the row is
	   * decided later by syncLocalEvent from its deleted flag and resurl. If the worker was never
	   * started, requestSync clears the queue and this request is lost.
	   */
	  public void queueEventModify(CalendarItem event)
	  {
		  //event id is used as a unique id locally, so if event id is not available, an exception will be thrown
		  if(event.getRowId() < 0L){
			  throw new IllegalStateException("No event id.");
		  }
		  requestQueue.enqueue(new EventRequest(2, event.getRowId()));
		  requestSync(false);
	  }
	  
	  /**
	   * Same flow as queueEventModify; the deletion itself depends on the row's deleted flag,
	   * which syncLocalEvent reads when the request is processed.
	   */
	  public void queueEventDelete(CalendarItem event)
	  {
		  //event id is used as a unique id locally, so if event id is not available, an exception will be thrown
	      if(event.getRowId() < 0L)
	          throw new IllegalStateException("No event id.");
	    
	      requestQueue.enqueue(new EventRequest(3, event.getRowId()));
	      requestSync(false);
    }
	  
	  /**
	   * Same flow as queueEventModify; a row with no resurl yet is uploaded by syncLocalEvent as a
	   * new server resource.
	   */
	  public void queueEventAdd(CalendarItem event)
	    {
		  //event id is used as a unique id locally, so if event id is not available, an exception will be thrown
	       if(event.getRowId() < 0L)
	            throw new IllegalStateException("No event id.");
	       requestQueue.enqueue(new EventRequest(1, event.getRowId()));
	       requestSync(false);
	   }
	  
	  public void clearLastException()
	    {
	        synchronized(this)
	        {
	            lastException = null;
	        }
	    }
	  
	  /**
	   * Returns 0 when the server's ctag equals the stored one. Otherwise it lists the href and
	   * etag of every event in the account's date window. For each batch of 50, events whose
	   * stored etag matches are only marked synced, and the rest are fetched in one multiget and
	   * merged through syncServerEvent. Then finishSync runs and the new ctag is saved. Returns
	   * the number of fetched events processed.
	   */
	  private int syncServerChanges(String syncTag)
		  throws Exception
	   {
	        int loops = 0;
	        String ctag = null;
	        String syncToken = null;
	        SyncRecord record = new SyncRecord();
	        
	        logDebug("开始检查服务器上需要同步的事件");
	        if(!cancelRequested)
	        {
	            logDebug("检查ctag和sync-token是否发生改变");
	            // This local variable shadows the syncState field. It may be null on a first sync,
	            // which leaves both stored values null so the ctag comparison cannot
	            // short-circuit.
	            ContentValues syncState = syncProvider.getSyncState();
	            String lastCtag = null;
	            String lastSyncToken = null;
	            if(null != syncState)
	            {
	                lastCtag = syncState.getAsString("ctag");
	                lastSyncToken = syncState.getAsString("lastSyncToken");
	            }
	            
	            StringPair ctagAndSyncToken = caldavClient.getCollectionState();
	            // A reply without a ctag is treated as a server error and fails the whole run
	            // through runSync's catch.
	            if(ctagAndSyncToken == null || TextUtils.isEmpty(ctagAndSyncToken.first))
	                throw new DavStatusException(0, "No ctag return.");
	            
	            if(!TextUtils.isEmpty(lastCtag) && lastCtag.equals(ctagAndSyncToken.first))
	            {
	                logDebug("ctag没有变化，无需同步");
	                return 0;
	            }
	            // With the token cleared here, syncToken is always empty, so the sync-collection
	            // branch below is skipped and the calendar-query path runs.
	            ctagAndSyncToken.second = null; //sync token is not used yet
	            ctag = ctagAndSyncToken.first;
	            syncToken = ctagAndSyncToken.second;
	            //try sync-collection(RFC 6578) and check if related extension is supported
	            List<ResourceMetadata> metadatas = null;
	            if(!TextUtils.isEmpty(syncToken) && !TextUtils.isEmpty(lastSyncToken)) //both tokens not empty, try sync-collection method
	            {
	                try
	                {
	                    Pair<String, List<ResourceMetadata>> syncResult = caldavClient.getSyncChanges(lastSyncToken);
	                    // A result counts only with a new token and a list; a DavStatusException
	                    // falls through to the calendar query.
	                    if(!TextUtils.isEmpty(syncResult.first) && null != syncResult.second)
	                    {
	                        metadatas = syncResult.second;
	                    }
	                }
	                catch(DavStatusException ex)
	                {
	                    //bad status, ignore exception here and we will try another method
	                }
	            }       
	                
	            //no metadata specified, use calendar query(RFC4791) method to query event metadata instead
	            if(null == metadatas )
	            {
	            	GenerateQuery gq = new GenerateQuery();
	                CalendarQuery query=null;
	                try
	                {
	                	
	                	// The filter selects VEVENTs between the account's low and high boundary
	                	// times, written in RFC 2445 form in the device time zone. No calendar
	                	// data is requested, so only hrefs and etags come back.
	                	Time begin = new Time(TimeZone.getDefault().getID());
	                    begin.set(account.getLowBoundaryMs());
	                    String beginStr = begin.format2445();
	                    begin.set(account.getHighBoundaryMs());
	                    String endStr = begin.format2445();
	                    
	                    gq.setFilter("VEVENT [" + beginStr + ";" +  endStr + "]");
	                    gq.setNoCalendarData(true);
	                    gq.setAllProp(false);
	                    query = gq.generate();
	                }
	                catch(Exception e)
	                {
	                    throw new CalendarException("Failed to set query filter", e);
	                }
	                
	                syncProvider.updateSyncTag(syncTag);
	                logDebug("查询有效日期范围内的所有事件的href及etag");
	                List<CalDAVResource> resources = caldavClient.queryResources(query);
	                // A null result leaves metadatas null, so no event is processed, but
	                // finishSync and the ctag update still run.
	                if(resources != null)
	                {
	                    metadatas = new ArrayList<ResourceMetadata>(resources.size());
	                    for(CalDAVResource resource : resources)
	                    {
	                        metadatas.add(resource.getResourceMetadata());
	                    }
	                }
	                
	                syncProvider.updateSyncTag(syncTag);
	            }
	            
	            logDebug("查询到的事件数量为" + (metadatas != null ? metadatas.size() : 0));
	            
	            //process events in batches
	           if(metadatas != null && !metadatas.isEmpty())
	            {
	                // Batch bounds for 120 items are 0 to 50, 50 to 100 and 100 to 120; the next
	                // start of 120 gives a batch size of 0 and ends the loop.
	                final int BATCH_SIZE = 50;
	                int startIndex = 0;
	                int endIndex = 0;
	                int size = metadatas.size();
	                ArrayList<String> hrefs = new ArrayList<String>(BATCH_SIZE);
	                HashMap<String, ContentValues> mapEventValues = new HashMap<String, ContentValues>(BATCH_SIZE);
	                do
	                {
	                    int batchSize = BATCH_SIZE;
	                    if(startIndex + batchSize >= size)
	                        batchSize = size - startIndex;
	                    if(batchSize <= 0)
	                        break;
	                    endIndex = startIndex + batchSize;
	                    List<ResourceMetadata> subMetadatas = metadatas.subList(startIndex, endIndex);
	                    
	                    logDebug("本次处理的事件范围为：offset=" + startIndex + " batchSize=" + batchSize);
	                   
	                    hrefs.clear();
	                    mapEventValues.clear();

	                    // Looks up the local row by resource name. When its stored etag equals the
	                    // server's, the row is only marked synced and is not fetched. Rows with no
	                    // match (null values) or a different etag are queued by href with their
	                    // local values.
	                    for(ResourceMetadata metadata : subMetadatas)
	                    {
	                        String resUrl = caldavClient.getResourceName(metadata.getHref());
	                        ContentValues values = syncProvider.findEvent(resUrl, syncTag,null);
	                        String etag;
	                        if(null != values && !TextUtils.isEmpty(etag = values.getAsString("etag")) 
	                        		&& etag.equals(metadata.getETag()))
	                        {
	                            //event not changed, so just skip it
	                            logDebug("事件的etag没有发生变化，无需处理 resurl=" + values.getAsString("resurl") + ", etag=" + values.getAsString("etag"));
	                         	syncProvider.markSynced(values.getAsLong("_id"), null, syncTag);
	                            continue;
	                        }
	                        mapEventValues.put(metadata.getHref(), values);
	                        hrefs.add(metadata.getHref());
	                    }
	                    
	                    if(!hrefs.isEmpty())
	                    {
	                        //get event we need process from server
	                        logDebug("批量获取本次需要处理的事件数据，数量为" + hrefs.size());
	                        List<CalDAVResource> responses = caldavClient.getResourcesByHref(hrefs);
	                        // Any count other than one resource per requested href fails the run
	                        // with a DavStatusException.
	                        if(null == responses || responses.size() != hrefs.size())
	                            throw new DavStatusException(0, "Unexpected numbers of return events");
	                        
	                        ContentValues values;
	                        for(CalDAVResource resource : responses)
	                        {
	                            record.reset();
	                            ++loops;
	                            // Replies are matched to local values by href, so their order does
	                            // not matter; an href missing from the map yields null and is
	                            // handled as a new server event.
	                            values = mapEventValues.get(resource.getResourceMetadata().getHref());
	                            try
	                            {
	                                syncServerEvent(resource, values, syncTag, record);
	                            }
	                            catch(Exception ex)
	                            {
	                                // Each failure is reported with that event's record; only a
	                                // non-retryable error ends the run, and otherwise the loop
	                                // goes on to the next resource.
	                                notifyListenersSyncResult(record, ex);
	                                if(!isRetryableError(ex))
	                                    throw ex;
	                            }
	                        }
	                    }
	                    startIndex = endIndex;
	                } while(true);
	            }
			  // Called once after all batches, including when no events were found.
			  syncProvider.finishSync(syncTag);
	        }
	        // Reached only when the ctag changed or a cancel skipped the pull; in the changed case
	        // it stores the new ctag and the cleared token.
	        syncProvider.setSyncTokens(ctag,syncToken);
	        logDebug("更新ctag=" + ctag + ", sync-token=" + syncToken);

			return loops;
	        
	  }
	  
	  /**
	   * Runs two passes. The first drains the priority queue; the second pages through every event
	   * the provider lists for this tag, 50 at a time. A failed event is reported and skipped
	   * unless the error is not retryable, in which case it is rethrown. Returns the number of
	   * events attempted.
	   */
	  private int syncLocalChanges(String syncTagForLocal) throws Exception{
	        int loops = 0;
	        final int BATCH_SIZE = 50;
	        SyncRecord record = new SyncRecord();
	        
	        logDebug("开始检查本地需要同步的事件");
	        while(!cancelRequested)
	        //firstly check all events in the high priority queue
	        {
	            record.reset();
	            EventRequest request = requestQueue.dequeue();
	            if(null == request)
	                break;
	            EventData eventData = buildLocalEventData(request.eventId,syncTagForLocal);
	            // A queued id whose row the provider no longer returns is dropped without
	            // counting.
	            if(null == eventData)
	                continue; //discard this event 
	            
	            logDebug("优先队列中有事件需要检查并处理");
	            loops++;
	            
	            try
	            {
	                syncLocalEvent(eventData, syncTagForLocal,record);
	            }
	            catch(Exception ex)
	            {
	            	MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(
		    				account != null ? account.getAccountEmail() : "",
		    						"SynchronousCalendar",
		    						"Request Queue syncLocalChange exceptoin ：" + ex.getMessage());
	            	ex.printStackTrace();
	                notifyListenersSyncResult(record, ex);
	                if(!isRetryableError(ex))
	                    throw ex;
	             }
	        }
	        
	        //then process all events in database in the same way
	        long startIndex = 0;
	        List<ContentValues> eventValuesList = null;
	        // One EventData is reused for every row in the database pass; each iteration
	        // overwrites all three fields.
	        EventData eventData = new EventData();
	        while(!cancelRequested)
	        {
	            // Pages by id. If a page returns rows with ids 3, 8 and 15, startIndex becomes 15
	            // and then 16 for the next call. An empty page or a cancel ends the loop.
	            eventValuesList = syncProvider.listEvents(startIndex, BATCH_SIZE,syncTagForLocal);
	            logDebug("本批需检查的本地事件，起始id=" + startIndex + " 数量:" + eventValuesList.size());
	            if(eventValuesList.isEmpty())
	                break;
	            
	            for(ContentValues values : eventValuesList)
	            {
	                record.reset();
	                // Cancel is checked for each row, and the count so far is returned.
	                if(cancelRequested)
	                    return loops;
	                startIndex = values.getAsLong("_id");
	                eventData.values = values;
	                // Here, alarms and attendees are loaded for every row, whatever its hasAlarm
	                // and hasAttendee flags say.
	                eventData.alarms = syncProvider.getAlarms(startIndex,syncTagForLocal);
	                eventData.attendees = syncProvider.getAttendees(startIndex,syncTagForLocal);
	                loops++;
	                   
	                try
	                {
	                    syncLocalEvent(eventData,syncTagForLocal, record);
	                }
	                catch(Exception ex)
	                {
	                	MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(
			    				account != null ? account.getAccountEmail() : "",
			    						"SynchronousCalendar",
			    						"Local database syncLocalChange exceptoin ：" + ex.getMessage());
	                	ex.printStackTrace();
	                    notifyListenersSyncResult(record, ex);
	                    if(!isRetryableError(ex))
	                        throw ex;
	                }
	            }
	            startIndex++;
	        }
	        return loops;
	    }
	  
      /**
       * Wakes the worker. Returns false, and drops every queued event id, when the manager was
       * never started or is closed. It clears an earlier cancel, marks the state pending unless a
       * run is in progress, and records whether this is an automatic sync; the last caller before
       * the worker wakes decides that flag.
       */
      public boolean requestSync(boolean autoSync)
	    {
	        //requests are rejected if the sync thread has not been started
	        synchronized(this)
	        {
	            if(closed || syncThread == null)
	            {
	                requestQueue.clear();
	                return false;
	            }
	            if(cancelRequested )
	                cancelRequested = false; //reset so we can restart sync
	            if(2 != syncState) //not syncing, mark as pending
	                syncState = 1;
	            autoSyncRequested = autoSync;//sign that it is a automatic sync
	        }
	        
	        // If the worker is busy, the condition stays open, so its next block returns at once
	        // and another run follows.
	        syncCondition.open();
	        return true;
	    }
	  
	  /**
	   * Detaches a local row from its server resource. It gives the row a new random uid and the
	   * resource name uid.ics, clears the etag and the sync tag, and marks the row dirty, so a
	   * later local pass uploads it as a separate resource. Used after conflicts; returns the
	   * values it wrote.
	   */
	  private ContentValues buildNewEventValues(long oldEventId, String syncTagForLocal)
	    {
	        ContentValues values = new ContentValues();
	        values.put("_id", oldEventId);
	        String uid =UUID.randomUUID().toString();
	        values.put("uid", uid);
	        values.put("resurl", uid + ".ics");
	        values.putNull("etag");
	        values.put("dirty", 1);
	        values.putNull("synctag");
	        syncProvider.updateEvent(values, null, null, syncTagForLocal);
	        return values;
	    }
	    
	  /**
	   * Has three outcomes. A row flagged deleted is deleted on the server, with 404 and 412
	   * tolerated, and then removed locally. Otherwise the converted calendar is PUT with the
	   * stored etag as a precondition, and the returned etag is saved with dirty cleared. A 412 on
	   * that PUT detaches the local row as a new event through buildNewEventValues.
	   */
	  private void syncLocalEvent(EventData eventData,String syncTagForLocal,SyncRecord record)
			  throws CalendarException, IOException {
		  ContentValues eventValues = eventData.values;
	      long eventId = eventValues.getAsLong("_id");
	      if(eventId < 0L)
	          throw new CalendarException("No event id.");
	      
	      logEventDetails("开始检查本地同步事件.", eventValues, eventData.alarms, eventData.attendees); //only in debug mode
	      String etag = eventValues.getAsString("etag");
	      String resUrl = eventValues.getAsString("resurl");
	      String resourcePath = null;
	      if(!TextUtils.isEmpty(resUrl))
	          resourcePath = caldavClient.resolvePath(resUrl);
	      // For local events, record.timestamp carries the local event id and uuid the resource
	      // name.
	      record.timestamp = eventId;
	      record.uuid = resUrl;
	      if(eventValues.getAsLong("deleted") != 0L) //may need delete event
	      {
	          logDebug(">> 本地标记为已删除");
	          if(!TextUtils.isEmpty(resourcePath))
	          {
	              try
	              {
	                  logDebug("  >> 删除服务器上的事件");
	                  caldavClient.deleteResource(resourcePath, etag);
	                  record.pending = true;
	              }
	              catch (DavStatusException ex)
	              {
	            	  MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(
	  	    				account != null ? account.getAccountEmail() : "",
	  	    						"SynchronousCalendar",
	  	    						"deleteResource CalendarResponseException ：" + ex.getMessage());
	                  logDebug("  >> 服务器响应异常 status=" + ex.getStatus());
	                  // A 412 means the server copy has a different etag, and a 404 means it is
	                  // already gone; in both cases the local row is still removed. Any other
	                  // status aborts this event.
	                  if(!ex.isPreconditionFailed() && !ex.isNotFound())
	                      throw ex;  //412 and 404 are ignored
	              }
	          }
	          //fall through here,and all local data will be removed
	          syncProvider.deleteEvent(eventId,syncTagForLocal); //delete any info of this event
	          logDebug(">> 彻底删除本地记录");
	      }
	      else //need update event information
	      {
	          boolean hasResourceConflict = false;
	          try
	          {
	              // A row without a resurl has never been uploaded. A name is built from its uid,
	              // or from a fresh one, and no etag is sent.
	              if(TextUtils.isEmpty(resUrl))  //new insert event 
	              {
	                  etag = null;  //new resource, it should not have resolved etag
	                  String uid = eventValues.getAsString("uid");
	                  if(TextUtils.isEmpty(uid)) //create a new uuid if not have one
	                      uid = UUID.randomUUID().toString();
	                  resUrl = uid + ".ics";
	                  resourcePath = caldavClient.resolvePath(resUrl);
	              }
	              logDebug(">> 本地新增/修改需要同步到服务器");
	              
	              // Alarms and attendees are re-read from the provider rather than taken from
	              // eventData.
	              Calendar calendar = EventConverter.toCalendar(eventValues, syncProvider.getAlarms(eventId,syncTagForLocal), syncProvider.getAttendees(eventId,syncTagForLocal));

	              logDebug("  >> 执行put操作 原etag=" + etag);
	              String newEtag = caldavClient.saveCalendar(calendar, resourcePath, 
	            		  TextUtils.isEmpty(etag) ? null : etag);
	              logDebug("  << 服务器返回新etag=" + newEtag);
	              // A PUT reply without an etag fails this event, because later pulls compare
	              // stored etags against the server's.
	              if(TextUtils.isEmpty(newEtag))
	                  throw new CalendarException("No etag return.");
	              
	              ContentValues newEventValues = new ContentValues(4);
	              newEventValues.put("resurl", resUrl);
	              newEventValues.put("_id", eventId);
	              newEventValues.put("etag", newEtag);
	              newEventValues.put("dirty", 0);
	              // The log treats false as the row having changed during the upload; the event is
	              // then not marked synced and is handled again on a later pass.
	              if(syncProvider.updateEvent(newEventValues, null, null, syncTagForLocal))
	              {
	                  logDebug("此事件同步完成");
	                  record.uuid = resUrl;
	                  record.synced = true;
	              }
	              else
	              {
	                  logDebug("此事件已发生了新的修改，等待下一次继续同步");
	              }
	              
	              
	          }
	          catch (DavStatusException ex)
	          {
	        	  MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(
		    				account != null ? account.getAccountEmail() : "",
		    						"SynchronousCalendar",
		    						"put Calendar CalendarResponseException ："
		    						+ ex.getMessage());
	              if(!ex.isPreconditionFailed())
	              {
	                  throw ex;
	              }
	              else //this is a 412 resource conflict 
	              {
	                  logDebug("  << 发生冲突，服务器返回412，此事件将作为新增日程事件处理");
	                  hasResourceConflict = true;
	              }
	          }
	          
	          // A conflicted local row keeps its edits but gets a new identity, to be uploaded as
	          // a new resource.
	          if(hasResourceConflict)
	          {
	              //keep the local change as a new event
	              buildNewEventValues(eventId,syncTagForLocal);
	              record.synced = true;
	          }
	      }
	      notifyListenersSyncResult(record, null);
	  }
	  
	  /**
	   * Merges one fetched resource with its local row, which is null when none exists. A resource
	   * without a calendar means the event was deleted on the server. Otherwise: with no local row
	   * the event is inserted; a row flagged deleted is overwritten; a dirty row is detached and
	   * the server copy is inserted alongside it; a different etag leads to an update; the same
	   * etag only marks the row synced. An empty href, etag or resource name raises a
	   * DavStatusException.
	   */
	  private void syncServerEvent(CalDAVResource resource, ContentValues orignalEventValues,String syncTag,SyncRecord record)
			  throws CalendarException, IOException {
		  	ResourceMetadata metadata = resource.getResourceMetadata();
		  	Calendar e = resource.getCalendar();
	      String etag = metadata.getETag();
	      String href = metadata.getHref();
	      if(TextUtils.isEmpty(etag) || TextUtils.isEmpty(href)) //both etag and href should not be empty
	          throw new DavStatusException(0, "Bad responed data.");
	      
	      String resUrl = caldavClient.getResourceName(href);
	      if(TextUtils.isEmpty(resUrl))
	          throw new DavStatusException(0, "Bad responed data.");
	      
	      // The timestamp starts at -1 and is set to the local id only when a local delete
	      // completes; every other path reports -1.
	      record.timestamp = -1L;
	      record.uuid = resUrl; 
	      
	      long newEventId = -1L; //default to event-not-synced-yet
	      if(null == e)
	      {
	          //this event need be deleted on local
	          logDebug(">> 在服务器端被删除");
	          // Deleted on the server: the local row is removed only if it is flagged deleted too;
	          // otherwise it is detached and kept as a new local event.
	          if(orignalEventValues != null)
	          {
	              long eventId = orignalEventValues.getAsLong("_id");
	              if(orignalEventValues.getAsLong("deleted") != 0L) // also deleted on local
	              {
	                  logDebug(">> 删除本地事件记录");
	                  syncProvider.deleteEvent(eventId,syncTag); 
	                  record.dirty = true;
	                  logDebug("此事件同步完成");
	                  newEventId = eventId;
	              }
	              else //deleted on server but modified on local, keep the local modification as a new event
	              {
	                  logDebug("发生冲突，本地已发生修改，将作为本地新增日程事件处理！");
	                  buildNewEventValues(eventId,syncTag);
	                  record.synced = true;
	              }
	          }
	          else
	              logDebug("本地相关记录也不存在，无需处理");
	      }
	      else
	      {
	          ContentValues newEventValues = new ContentValues();
	          newEventValues.put("etag", etag);
	          newEventValues.put("resurl", resUrl);
	          ArrayList<ContentValues> alarms = new ArrayList<ContentValues>();
	          ArrayList<ContentValues> attendees = new ArrayList<ContentValues>();
	          EventConverter.eventToValues(e,newEventValues);
	          EventConverter.alarmsToValues(e, alarms);
	          EventConverter.attendeesToValues(e, attendees);
	          
	          logEventDetails("开始处理服务器事件.", newEventValues, alarms, attendees); //only in debug mode
	          if(orignalEventValues == null)
	          {
	        	  logDebug(">> 从服务器上作为新增事件同步");
		          if(syncProvider.insertEvent(newEventValues, alarms, attendees,syncTag))
	              {
	                 record.inserted = true;
	                  logDebug("此事件同步完成");
	              }
	              else
	                  throw new CalendarException("Failed to insert event in sync.");
	          }
	          else
	          {
	              logDebug(">> 检查是否需要更新本地事件");
	              Long deleted = orignalEventValues.getAsLong("deleted");
	              // The row was deleted locally but changed on the server, so the server's version
	              // is written back into the same row by _id instead of deleting it.
	              if(deleted != null && deleted != 0) //delete it
	              {
	                  logDebug(">> 本地记录被标记为删除，直接更新事件");
	                  newEventValues.put("_id", orignalEventValues.getAsLong("_id"));
	                  if(syncProvider.updateEvent(newEventValues, alarms, attendees,syncTag))
		              {
		                  record.synced = true;
		                  logDebug("此事件同步完成");
		              }
		              else
		              {
		                  logDebug("事件没有被更新，因为本地又发生了变化，下一次循环将会再次处理此事件");
		              }
	              }
	              else{
	                  //check if event was modified on local device (etag/dirty field are related to this operation)
	                  String lastEtag = orignalEventValues.getAsString("etag");
	                  // The dirty flag marks local edits not yet uploaded; a null value counts as
	                  // clean.
	                  boolean modfiedOnLocal = orignalEventValues.getAsLong("dirty") != null 
	                		  && orignalEventValues.getAsLong("dirty") != 0;
	                  if(modfiedOnLocal)
	                  {
	                      logDebug(">> 发生冲突，此事件在本地已被修改，将另外新增一个本地事件！");
	                      // The local row is detached first, so after the insert only the new row
	                      // carries this resource name and the server's etag.
	                      buildNewEventValues(orignalEventValues.getAsLong("_id"),syncTag);
	                      record.synced = true;
	                      if(syncProvider.insertEvent(newEventValues, alarms, attendees,syncTag))
	                      {
	                          record.inserted = true;
	                          logDebug("此事件同步完成");
	                      }
	                      else
	                          throw new CalendarException("Failed to insert event in sync.");
	                  }
	                  else if(!etag.equals(lastEtag)) //update local event 
	                  {
	                      logDebug(">> 更新本地事件记录");
	                      newEventValues.put("_id", orignalEventValues.getAsLong("_id"));
	                      if(syncProvider.updateEvent(newEventValues, alarms, attendees,syncTag))
		                  {
		                      record.synced = true;
		                      logDebug("此事件同步完成");
		                  }
		                  else
		                  {
		                      logDebug("事件没有被更新，因为本地又发生了变化，下一次循环将会再次处理此事件");
		                  }
	                  }
	                  else
	                  {
	                      //nothing changed, just mark the record as synced
	                	  syncProvider.markSynced(orignalEventValues.getAsLong("_id"), null,syncTag);
	                      Log.d("Calendar Sync", "Client and server has the same etag.");
	                      logDebug("本地ETAG和服务器一致，不再更新");
	                  }
	              }
	          }
	      }
	      record.timestamp = newEventId;
	      notifyListenersSyncResult(record, null);
	  }
	  /**
	   * A null exception goes to onEventSynchronized, anything else to onSyncFailed. Either way
	   * lastException is overwritten, so it holds only the latest event's outcome.
	   */
	  private void notifyListenersSyncResult(final SyncRecord record ,Exception exception){
		  lastException = exception;
		  if(exception == null){
			  synchronized(listeners){
					for(SyncListener listener : listeners){
						listener.onEventSynchronized(record);
					}
				}
		  }else{
			  synchronized(listeners){
					for(SyncListener listener : listeners){
						listener.onSyncFailed(record,exception);
					}
				}
		  }
	  }
	  
	  /**
	   * A listener already in the list is not added twice.
	   */
	  public void addListener(SyncListener listener){
		  synchronized(listeners){
			  if(!listeners.contains(listener))
				  listeners.add(listener);
		 }
	  }
	  
	  /**
	   * Holds an event row plus its alarm and attendee rows; from buildLocalEventData the lists
	   * are null when the row's flags are zero.
	   */
	  static class EventData{
		  ContentValues values;
		  List<ContentValues> alarms;
		  List<ContentValues> attendees;
		 }
	  
	  /**
	   * Queued work item carrying the event row id, which syncLocalChanges reloads from the
	   * provider.
	   */
	  private static final class EventRequest{
		  public long eventId;
		  public EventRequest(int opType,long eventId){
	        this.eventId = eventId;
		  }
	 }


}
