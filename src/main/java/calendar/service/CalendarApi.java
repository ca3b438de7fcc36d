/*
 * Gives the app one shared entry point for three calendar service calls, and each call builds a
 * fresh CalendarRequestClient. Schedule receiving uses a client with no account and sends no token
 * headers. Label and title requests use the account that CalendarManager reports as active and are
 * signed with its access token.
 */
package calendar.service;

import app.calendar.CalendarManager;

import com.cn21.calendar.api.data.AnalyseScheduleReturnData;
import com.cn21.calendar.api.data.ReceiveScheduleData;
import com.cn21.calendar.api.data.UserLabelsData;

import java.util.List;

import app.calendar.CalendarAccount;
import app.calendar.error.ApiException;
import calendar.service.http.CalendarRequestClient;

/**
 * 日程Api
 */
public class CalendarApi {
    private static CalendarApi instance;
    
    public static synchronized CalendarApi getInstance(){
        if(instance == null){
            instance = new CalendarApi();
        }
        return instance;
    }
    
    private CalendarApi(){
        
    }
    
    public ReceiveScheduleData receiveSchedule(String url) throws ApiException{
        CalendarRequestClient scheduleManagerClient = new CalendarRequestClient();
        return scheduleManagerClient.receiveSchedule(url);
    }
    
    public List<UserLabelsData.UserLabel> getUserLabels() throws ApiException{
        CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
        // If no account is active, the client constructor throws ApiException -108 before any
        // request is made.
        CalendarRequestClient scheduleManagerClient = new CalendarRequestClient(account);
        return scheduleManagerClient.getUserLabels();
    }
    
    public AnalyseScheduleReturnData.AnalyseScheduleReturn analyseTitle(String query) throws ApiException {
    	CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
        CalendarRequestClient scheduleManagerClient = new CalendarRequestClient(account);
        return scheduleManagerClient.analyseTitle(query);
    }
}
