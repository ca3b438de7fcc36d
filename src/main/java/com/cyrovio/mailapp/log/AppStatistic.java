/*
 * Static bridge from the mail app to the UEDAgent analytics agent and CLogProxyManager. Lifecycle
 * hooks forward activity and fragment events, and account and send helpers turn account lists,
 * sync counters and exceptions into user ids, error codes and JSON reports. A group of
 * UxNetworkPerformance helpers times one network request from its start to success or failure.
 * Every call into the agent sits in its own try/catch, so a failure there is logged or printed and
 * never reaches the caller. The instance side implements ReportListener callbacks, and
 * onAccountResult reads the sync counters held in static fields of MailSynData.
 */
package com.cyrovio.mailapp.log;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.cn21.android.k9ext.report.MailSendData;
import com.cn21.android.k9ext.report.MailSynData;
import com.cn21.android.k9ext.socket.ReportListener;
import com.cn21.android.k9ext.auth.CnAuthenticationException;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.JsonUtils;
import com.cn21.android.utils.NetworkUtils;
import com.cn21.cn21log.CLogProxyManager;
import com.cn21.ued.apm.event.UxNetworkPerformance;
import com.cn21.ued.apm.util.UEDAgent;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.AppFlavor;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.AuthenticationFailedException;

import java.net.URI;
import java.util.HashMap;

public class AppStatistic implements ReportListener{
	
	/**
	 * Starts the agent with the given context; any exception is logged under the k9 tag instead of
	 * thrown, so startup goes on.
	 */
	public static void startAgent(Context context) {
		try{
			UEDAgent.uxStartAgent(context);
		}catch(Exception e){
			Log.e("k9", "AppStatistic applicationOnCreate:", e);
		}
	}
	
	public static void releaseAgent() {
		try{
			UEDAgent.uxReleaseAgent();
		}catch(Exception e){
			Log.e("k9", "AppStatistic onTerminate:", e);
		}
	}
	
	public static String getUserIds(Context context) {
		try{
		    String userIds="";
		    Account[] accounts = Preferences.getPreferences(context).getAccounts();
			StringBuilder sb = new StringBuilder();
			if(accounts != null && accounts.length > 0) {
				boolean has189Account = false;
				for(Account account : accounts) {
					if(!TextUtils.isEmpty(account.getEmail()) && account.getEmail().endsWith("@189.cn")) {
						has189Account = true;
					}
				}
				
				if(has189Account) {
					for (int i = 0; i < accounts.length; i++) {
						if(!TextUtils.isEmpty(accounts[i].getEmail())) {
							if (accounts[i].getEmail().endsWith("@189.cn")) {
								String str = accounts[i].getEmail().substring(0, accounts[i].getEmail().indexOf("@189.cn"));
								sb.append(str + ",");
							} else {
								sb.append(accounts[i].getEmail() + ",");
							}
						}
					} 
					// Drops the trailing comma; sb is never empty here because the matching
					// account has a non-empty address.
					userIds = sb.substring(0, sb.length() - 1);
				} else {
					sb.append("-,");
					for (int i = 0; i < accounts.length; i++) {
						if(!TextUtils.isEmpty(accounts[i].getEmail())) {
							sb.append(accounts[i].getEmail() + ",");
						}
					} 
					// In this branch sb always starts with "-,", so the cut is safe even with no
					// usable addresses, which leaves just "-".
					userIds = sb.substring(0, sb.length() - 1);
				}
			}
			
			return userIds;
		}catch(Exception e){
			Log.e("k9", "AppStatistic setUserId:", e);
		}
		
		return "";
	}
	
	/**
	 * Sets the sync flag only when it is not already set; exitApp clears it unconditionally.
	 */
	public static void initApp(Context context) {
		try{
		    if(!Mail189App.isSyncActive()) {
		        Mail189App.setSyncActive(true);
		    }
		}catch(Exception e){
			Log.e("k9", "AppStatistic init:", e);
		}		
	}
	
	
	/**
	 * Builds the same id list as getUserIds under the same two rules and hands it to
	 * UEDAgent.setUserId; with null or no accounts nothing is sent.
	 */
	public static void reportUserId(Context context) {
		try{
		    Account[] accounts = Preferences.getPreferences(context).getAccounts();
			StringBuilder sb = new StringBuilder();
			if(accounts != null && accounts.length > 0) {
				boolean has189Account = false;
				for(Account account : accounts) {
					if(!TextUtils.isEmpty(account.getEmail()) && account.getEmail().endsWith("@189.cn")) {
						has189Account = true;
					}
				}
				
				if(has189Account) {
					for (int i = 0; i < accounts.length; i++) {
						if(!TextUtils.isEmpty(accounts[i].getEmail())) {
							if (accounts[i].getEmail().endsWith("@189.cn")) {
								String str = accounts[i].getEmail().substring(0, accounts[i].getEmail().indexOf("@189.cn"));
								sb.append(str + ",");
							} else {
								sb.append(accounts[i].getEmail() + ",");
							}
						}
					} 
					// logDebug has an empty body, so these trace lines produce no output.
					logDebug("upload_test", "userid : " + sb.substring(0, sb.length() - 1));
					
					UEDAgent.setUserId(sb.substring(0, sb.length() - 1));
				} else {
					sb.append("-,");
					for (int i = 0; i < accounts.length; i++) {
						if(!TextUtils.isEmpty(accounts[i].getEmail())) {
							sb.append(accounts[i].getEmail() + ",");
						}
					} 
					logDebug("upload_test", "userid : " + sb.substring(0, sb.length() - 1));
					
					UEDAgent.setUserId(sb.substring(0, sb.length() - 1));
				}
			}
		}catch(Exception e){
			Log.e("k9", "AppStatistic setUserId:", e);
		}		
	}
	
	public static void exitApp() {
		try{
		    Mail189App.setSyncActive(false);
		}catch(Exception e){
			Log.e("k9", "AppStatistic appEixt:", e);
		}		
	}
		
	public static void onPause(Context context) {
	}
	
	/**
	 * The fragment hooks forward straight to the matching UEDAgent method, logging any failure
	 * instead of throwing it.
	 */
	public static void onFragmentPause(Fragment fragment) {
		try{
			UEDAgent.uxOnFragmentPause(fragment);
		}catch(Exception e){
			Log.e("k9", "AppStatistic onPauseFragment:", e);
		}
	}

	public static void onFragmentResume(Fragment fragment) {
		try{
			UEDAgent.uxOnFragmentResume(fragment);
		}catch(Exception e){
			Log.e("k9", "AppStatistic onFragmentResume:", e);
		}
	}
	
	public static void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser) {
		try{
			UEDAgent.setUserVisibleHint(fragment, isVisibleToUser);
		}catch(Exception e){
			Log.e("k9", "AppStatistic setUserVisibleHint:", e);
		}
	}
	
	public static void onHiddenChanged(Fragment fragment, boolean hidden) {
		try{
			UEDAgent.uxOnHiddenChanged(fragment, hidden);
		}catch(Exception e){
			Log.e("k9", "AppStatistic onHiddenChanged:", e);
		}
	}

	/**
	 * Prefixes the message id with "flowcon_" to form the key-path description, sending the stack
	 * trace as the parameter and extraData as the payload.
	 */
	@Override
	public void onMailError(String messageId, String stackTrace, String extraData) {
		String desc = "flowcon_" + messageId;
		uploadInfo(desc, stackTrace, extraData);
	}

	/**
	 * Sends only the event name to trackCustomKVEvent; both parameter arguments passed are null.
	 */
	public static void trackEvent(Context context, String event) {
		try{
			HashMap<String, String> strParams = new HashMap<>();
			strParams.put("strKey1", "strValue1");
			strParams.put("strKey2", "strValue2");
			HashMap<String, Double> numParams = new HashMap<>();
			numParams.put("douKey1", 1.1);
			numParams.put("douKey2", 2.2);
			UEDAgent.trackCustomKVEvent(context, event, null, null);
		}catch(Exception e){
			Log.e("k9", "AppStatistic onEvent:", e);
		}
	}

	/** Name some screens use for trackEvent. */
	public static void onEvent(Context context, String event) {
		trackEvent(context, event);
	}

	/** Called from the screens' onResume; like onPause, it records nothing. */
	public static void onStop(Context context) {
		onPause(context);
	}

	/**
	 * Empty, so custom events are not forwarded anywhere.
	 */
	public static void onCustom(Context context, String event) {
	}
	
	/**
	 * Empty, so account checks produce no report here.
	 */
	@Override
    public void onAccountCheck(Account account, boolean success, Exception e) {
	}

	/**
	 * Shared key-path upload used by onMailError and onMailReport; agent errors are logged under
	 * the k9 tag.
	 */
	public static void uploadInfo(String desc, String param, String uploadInfo) {
		try{
			UEDAgent.trackKeyPathLog(desc, param, uploadInfo);
		}catch(Exception e){
			Log.e("k9", "AppStatistic infoUpLoad:", e);
		}
	}

	/**
	 * When AppFlavor enables reporting, param is cut to its first 500 characters (a 620-character
	 * param sends characters 0 to 499) and an empty userId is replaced by a fixed fallback before
	 * upload. The untruncated param then goes to CLogProxyManager whatever the flavor says. Any
	 * exception, including one from the flavor check, is printed and swallowed.
	 */
	@Override
	public void onMailReport(String userId, String eventType, String param) {
		try{
			if(AppFlavor.isReportEnabled()) {
				String desc = "";
				if(!TextUtils.isEmpty(param)) {
					desc = param.substring(0, param.length() > 500 ? 500 : param.length());
				}
				String u = TextUtils.isEmpty(userId) ? "18912345678@189.cn" : userId;
				uploadInfo(u, eventType, desc);
			}
			
			CLogProxyManager.getInstance().log(1, eventType, param);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void logDebug(String tag, String info) {
	}
	
	/**
	 * Marks when the first response byte arrived on the given measurement; recordStatusCode calls
	 * this once the status line is read.
	 */
	public static void markFirstByteReceived(UxNetworkPerformance networkPerformance) {
	    try {
	        networkPerformance.hitRecievedFirstByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a MailSynData record for one sync of an account and reports it through a new
     * UxNetworkPerformance. A null account returns at once, and the address test is a plain
     * endsWith on "189.cn", so any address ending in that text is reported and every other address
     * is skipped.
     */
    @Override
    public void onAccountResult(Account account, String reportParam, boolean error, Exception e) {
		if(account == null) {
			return;
		}
		String userName = account.getEmail();
		if(TextUtils.isEmpty(userName) || !userName.endsWith("189.cn")) {
			logDebug("upload_test", "非189账号不执行个性化数据上报 account : " + account);
			return;
		}
		
        logDebug("upload_test", "uploadMailFetchLog account : " + account + "  folder : " + reportParam);
		
		MailSynData mailSynData = new MailSynData();
		mailSynData.at = 1;
		mailSynData.ct = 1;
		mailSynData.ve = CommonUtils.getVersionName(K9.AppContext);
		mailSynData.de = CommonUtils.getDeviceModel(K9.AppContext);
		int netWorkType = getNetworkType(K9.AppContext);
		mailSynData.nt = netWorkType;
		mailSynData.acc = userName;
		mailSynData.pt = 1;
		// If the store URI does not parse, host stays null and port -1, reported as "" and "-1"; a
		// URI without an explicit port also yields -1.
		String host = null;
		int port = -1;
		try {
			URI uri = new URI(account.getStoreUri());
			host = uri.getHost();
			port = uri.getPort();
		} catch (Exception e1) {
		}
		mailSynData.ho = host != null ? host : "";
		mailSynData.po = String.valueOf(port);
		mailSynData.sip = account.getServerIp() == null ? "" : account.getServerIp();
		mailSynData.fo = reportParam;
		mailSynData.ip = "";
		// These values are read from static fields of MailSynData, so the report carries whatever
		// those fields hold at this moment.
		mailSynData.com = MailSynData.command;
		mailSynData.dts = MailSynData.dnsTimes;
		mailSynData.cts = MailSynData.connectTimes;
		mailSynData.us = MailSynData.uidSize;
		mailSynData.hms = MailSynData.headerMailSize;
		// Step timings keyed by stage: keys 1, 2 and 7 always, 3 from step 3, 4 from step 4, and 5
		// and 6 from step 5. Example: a mailFetchStep of 4 gives keys 1, 2, 3, 4 and 7.
		mailSynData.stm = new HashMap<>();
		mailSynData.stm.put("1", MailSynData.selectTimes);
		mailSynData.stm.put("2", MailSynData.uidSearchTimes);
		if(MailSynData.mailFetchStep >= 3) {
			mailSynData.stm.put("3", MailSynData.headerFetchTimes);
		}
		if(MailSynData.mailFetchStep >= 4) {
			mailSynData.stm.put("4", MailSynData.structureFetchTimes);
		}
		if(MailSynData.mailFetchStep >= 5) {
			mailSynData.stm.put("5", MailSynData.contentFetchTimes);
			mailSynData.stm.put("6", MailSynData.attachmentFetchTimes);
		}
		mailSynData.stm.put("7", MailSynData.synsTimes);

        // A failure takes its code from getErrorCodeOf; a success fixes ec to "0", which
        // Integer.valueOf later turns into the status code 0.
        if (error) {
            mailSynData.em = e != null ? e.getMessage() : "";
            mailSynData.ec = getErrorCodeOf(e);
        } else {
            mailSynData.ec = "0";
            mailSynData.em = "";
        }
		

		// Built with the raw host, which is null when parsing failed, unlike mailSynData.ho. The
		// request id, start mark and JSON payload are reported before the end mark, and the error
		// flag picks the success or failure end.
		UxNetworkPerformance net=new UxNetworkPerformance(host, "");
		try {
			logDebug("upload_test", "uploadMailFetchLog setRequestId : " + account.getRequestId());
			net.reportAppRequestId(account.getRequestId() == null ? "" : account.getRequestId());
			
			net.hitRequestStart();
			
			String json = JsonUtils.toJson(mailSynData);
			logDebug("upload_test", "uploadMailFetchLog setExtraData : " + json);
			net.reportPersonalityLog(json);
			
			if (!error) {
				logDebug("upload_test", "uploadMailFetchLog "
						+ "endTimeWithStatusCodeAndReceivedBytes errorCode : " + mailSynData.ec);
				net.hitRequestSuccessEnd(Integer.valueOf(mailSynData.ec), 0L);
			} else {
				logDebug("upload_test", "uploadMailFetchLog "
						+ "endTimeWithNetError err : " + ((e != null) ? e.getMessage() : ""));
				net.hitRequestFailedEnd(e);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
	}

    /**
     * Maps an exception to the report's error code string, with null giving "99". An
     * AuthenticationFailedException is rewrapped as a CnAuthenticationException carrying its
     * message, and auth errors then map by their code: 1 to "5", 3 to "14", anything else to "6".
     */
    public static String getErrorCodeOf(Exception exp) {
        if(exp == null) {
            return "99";
        }

        if(exp instanceof AuthenticationFailedException) {
            exp = new CnAuthenticationException(exp.getMessage());
        }

        if(exp instanceof CnAuthenticationException) {
            CnAuthenticationException cz = (CnAuthenticationException) exp;
            if(cz.getErrorCode() == 1) {
                return "5";
            }else if(cz.getErrorCode() == 3) {
                return "14";
            } else {
                return "6";
            }
        }else {
            // Other exceptions are judged first by message text and then by the current
            // MailSynData.mailFetchStep: step 2 gives "16", 3 gives "17", 4 gives "9" and 5 gives
            // "8". Example: the message "IO Error reading" gives "1" whatever the step, while an
            // empty message or a step outside 2 to 5 gives "99".
            String message = exp.getMessage();
            if(TextUtils.isEmpty(message)) {
                return "99";
            }

            if(message.contains("no mailbox named")) {
                return "10";
            } else if(message.contains("IO Error")) {
                return "1";
            }else {
                int step = MailSynData.mailFetchStep;
                if(step == 2) {
                    return "16";
                }

                if(step == 3) {
                    return "17";
                }
                if(step == 4) {
                    return "9";
                }
                if(step == 5) {
                    return "8";
                }
            }

            return "99";
        }
    }

	public static String buildSendData(String name, boolean send, int code, String errorMsg) {
		MailSendData mailSendData = new MailSendData();
		String userName = name + "@189.cn";
		mailSendData.at = 2;
		mailSendData.ct = 1;
		mailSendData.ve = CommonUtils.getVersionName(K9.AppContext);
		mailSendData.de = CommonUtils.getDeviceModel(K9.AppContext);
		int netWorkType = getNetworkType(K9.AppContext);
		mailSendData.nt = netWorkType;
		mailSendData.acc = userName;
		mailSendData.pt = 3;
		mailSendData.ho = "api.mail.189.cn";
		mailSendData.po = "";
		mailSendData.ip = "";
		mailSendData.sip = "";
		mailSendData.as = MailSendData.attSize;
		mailSendData.atl = MailSendData.attLength;
		mailSendData.stm = new HashMap<>();
		// When send is true, only the attachment timing goes under key 1; when it is false, the
		// send timing is added under key 2.
		if(send) {
			mailSendData.stm.put("1", MailSendData.attTimes);
		} else {
			mailSendData.stm.put("1", MailSendData.attTimes);
			mailSendData.stm.put("2", MailSendData.sendTimes);
		}
		mailSendData.ec = String.valueOf(code);
		mailSendData.em = errorMsg;
		
		return JsonUtils.toJson(mailSendData);
	}

    /**
     * Opens a request measurement by reporting the timeout, empty request parameters, the request
     * id and zero sent bytes before the start mark. On one instance the usual order is this call,
     * then recordResponse, recordStatusCode and recordContentType, and finally responseEnd or
     * responseError.
     */
    public static void startRequest(UxNetworkPerformance networkPerformance, String requestId, int connectTimeout) {
        try {
            networkPerformance.reportConnectTimeout(connectTimeout);
            networkPerformance.reportRequestParameters("");
            networkPerformance.reportAppRequestId(requestId);
            networkPerformance.reportSendDataBytes(0L);
            networkPerformance.hitRequestStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void connectFinished(UxNetworkPerformance networkPerformance) {
        try {
            networkPerformance.hitConnectFinished();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null content type is reported as an empty string.
     */
    public static void reportContentType(UxNetworkPerformance networkPerformance, String contentType) {
        try {
            networkPerformance.reportContentType(contentType != null ? contentType : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The request came back from the client (HttpClientProxyAgent): the connection is done. */
    public static void recordResponse(UxNetworkPerformance networkPerformance) {
        connectFinished(networkPerformance);
    }

    /** The status line was read: the first byte of the answer arrived. */
    public static void recordStatusCode(UxNetworkPerformance networkPerformance) {
        markFirstByteReceived(networkPerformance);
    }

    /** Name the HTTP clients use for reportContentType. */
    public static void recordContentType(UxNetworkPerformance networkPerformance, String contentType) {
        reportContentType(networkPerformance, contentType);
    }

    /** Name the MailAPI client uses for responseEndByException. */
    public static void responseError(UxNetworkPerformance networkPerformance, Exception exp, String logInfo) {
        responseEndByException(networkPerformance, exp, logInfo);
    }

    /**
     * Closes a measurement as successful: first the server error code and message, then
     * requestInfo as the payload, then the end mark with the HTTP status and received byte count.
     * Exceptions are printed, so the caller is never interrupted.
     */
    public static void responseEnd(UxNetworkPerformance networkPerformance, int httpCode, long reveivedLength
            , String requestInfo, String errorCode, String errorMsg) {
        logDebug("upload_test", "responseEnd");

        try {
            networkPerformance.reportServerCustomError(errorCode, errorMsg);
            logDebug("upload_test", "responseEnd extraData : " + requestInfo);
            networkPerformance.reportPersonalityLog(requestInfo);
            networkPerformance.hitRequestSuccessEnd(httpCode, reveivedLength);
            logDebug("upload_test", "networkPerformance endTimeWithStatusCodeAndReceivedBytes : " + reveivedLength);
        } catch (Exception e) {
            logDebug("upload_test", "responseEnd Exception");
            e.printStackTrace();
        }

    }

    /**
     * Closes a measurement as failed, sending logInfo as the payload before the end mark; exp may
     * be null, and the trace message then uses an empty string.
     */
    public static void responseEndByException(UxNetworkPerformance networkPerformance, Exception exp, String logInfo) {
        try {
            logDebug("upload_test", "responseEndByException extraData : " + logInfo);
            networkPerformance.reportPersonalityLog(logInfo);
            logDebug("upload_test", "responseEndByException endTimeWithNetError : " + (exp != null?exp.getMessage():""));
            networkPerformance.hitRequestFailedEnd(exp);
        } catch (Exception e) {
            logDebug("upload_test", "responseEndByException Exception");
            e.printStackTrace();
        }
    }

	/**
	 * Maps the network name to the report's code: wifi is 1, 2G 2, 3G 3 and 4G 4, and anything
	 * else, including null, is 5. The comparison is case-sensitive, so "WIFI" gives 5.
	 */
	private static int getNetworkType(Context context) {
		String net = NetworkUtils.getNetworkTypeName(context);
		if("wifi".equals(net)) {
			return 1; //Wifi
		} else if("4G".equals(net)) {
			return 4; //4G
		} else if("3G".equals(net)) {
			return 3; //3G
		} else if("2G".equals(net)) {
			return 2; //2G
		}
		
		return 5;
	}

    /**
     * Window focus and touch events are forwarded to the agent; failures here are logged at info
     * level rather than the error level used above.
     */
    public static void onWindowFocusChanged(Context context, boolean hasFocus) {
	    try {
	        UEDAgent.uxOnWindowFocusChanged(context, hasFocus);
        }catch(Exception e) {
	        Log.i("k9", "AppStatistic onWindowFocusChanged:", e);
        }
    }

    public static void dispatchTouchEvent(Context context, MotionEvent ev) {
        try{
            UEDAgent.uxDispatchTouchEvent(context, ev);
        }catch(Exception e){
            Log.i("k9", "AppStatistic dispatchTouchEvent:", e);
        }
    }
}
