/*
 * Decides whether to ask the server for a directional-flow order, fetches it in the background,
 * and then opens or closes the flow proxy from the order saved locally. startVipCheck builds a
 * task. The task's shouldExecute runs shouldQueryOrder, which applies the daily, hourly and
 * counter limits and sets needsFetch. doInBackground then resolves the order directly, or first
 * runs the VIP check and then resolves it. The listener finishes with useLocalOrder. All state
 * lives in the "REPORT_INFO" preferences under a prefix plus a key, and this class always passes
 * the key "DirectionalFlowToken". Each read or write is synchronized on the preferences object.
 */
package com.cn21.android.utils.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.reflect.Type;

import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.ExecutorSharableTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.FlowconAccessTokenData;
import com.cyrovio.mailapp.mailapi.data.FlowconOrderDatas;
import com.cyrovio.mailapp.mailapi.data.OrderFlowconCheckInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import app.calendar.cache.DateUtils;
import app.flowcontrol.ProxyFlowControl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * A background task with no input and no result. Its only output is the preference entries written
 * by the static helpers below.
 */
public class DirectionalFlowTask extends ExecutorSharableTask<Void,Void>{

	/**
	 * Only the value 1 changes behaviour, in shouldQueryOrder. Any other value is handled like an
	 * ordinary start.
	 */
	private int fromNewAccount = 0;
	/**
	 * Starts false for each new task and is set true only by shouldQueryOrder. doInBackground
	 * reads it to choose between a direct order lookup and the full VIP check.
	 */
	private boolean needsFetch = false;
	/**
	 * Used to list the accounts and to read the network type. When it is null, the VIP-check
	 * branch of doInBackground does nothing.
	 */
	private Context context;
	
	public DirectionalFlowTask(int fromNewAccount, Context context) {
		super(null);
		this.fromNewAccount = fromNewAccount;
		this.context = context;
	}	
	
	/**
	 * Always runs with the application context K9.app. Whatever the outcome, the listener ends in
	 * useLocalOrder, so the proxy state is brought in line with the saved order after each run
	 * that reports back.
	 */
	public static void startVipCheck(int fromNewAccount){
		new DirectionalFlowTask(fromNewAccount, K9.app).start(new AbstractSharableTask.Listener<Void, Void>(){

				@Override
				public void onStart() {
				}

				@Override
				public void onFailure(Exception e) {
					// With the switch off, useLocalOrder skips preparing a proxy and only closes
					// one that is already open.
					useLocalOrder(false);
				}

				@Override
				public void onSuccess(Void result) {
					// On success the proxy may be opened only when the app-wide free-flow flag is
					// set.
					if(Mail189App.openFreeFlow)
						useLocalOrder(true);
					else
						useLocalOrder(false);
				}
		});
	}
	
	public static void startTask(int fromNewAccount) {
		startVipCheck(fromNewAccount);
	}

	/** Drops the saved access token of the phone key. */
	public static void cancelTask(String phone) {
		removeAccessToken(phone);
	}

	/** Drops the saved order of the phone key. */
	public static void removeTask(String phone) {
		removeOrderInfo(phone);
	}

	/** Drops the request bookkeeping of the phone key: last access time and the counters. */
	public static void clearTaskData(String phone) {
		removeLastAccessTime(phone);
		removeRequestCounter(phone);
		removeVipExceptionCounter(phone);
	}

	/**
	 * Every remove, save and increase helper follows the same pattern: build the key from a fixed
	 * prefix plus the given key, edit, and commit synchronously while holding the lock on the
	 * preferences object.
	 */
	public static void removeOrderInfo(String phone){
		 SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		 synchronized (orderSP) {
			 SharedPreferences.Editor orderEditor = orderSP.edit();
			 orderEditor.remove("FlowconOrder_" + phone);
			 orderEditor.commit();
			 ProxyFlowControl.logDebug("-->删除保存的订单信息");
		 }
	}
	
	public static void removeLastAccessTime(String phone){
		 SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		 synchronized (orderSP) {
			 SharedPreferences.Editor orderEditor = orderSP.edit();
			 orderEditor.remove("FlowconOrder_lastTime_" + phone);
			 orderEditor.commit();
			 ProxyFlowControl.logDebug("-->删除保存的最近一次访问接口的时间");
		 }
	}
	
	public static void removeRequestCounter(String phone){
		SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		synchronized (orderSP) {
			SharedPreferences.Editor orderEditor = orderSP.edit();
			orderEditor.remove("FlowconOrder_Counter_" + phone);
			orderEditor.commit();
			ProxyFlowControl.logDebug("-->删除保存的次数");
		}
	}
	
    
	/**
	 * Returns 0 when nothing has been stored, which shouldQueryOrder treats as no failures yet.
	 */
	public static int getVipExceptionCounter(String phone) {
    	SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		synchronized (orderSP) {
			return orderSP.getInt("FlowconOrder_Is_VIP_Exception_Counter_"
				+ phone, 0);
		}
	}
	
	/**
	 * Returns 0 when no failure time has been stored.
	 */
	public static long getVipExceptionTime(String phone) {
		SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		synchronized (orderSP) {
			return orderSP.getLong("FlowconOrder_Is_VIP_Exception_Time_" + phone,
					0);
		}
	}

	/**
	 * Returns the raw JSON that resolveOrder saved, or null if none is stored.
	 */
	public static String getOrderInfo(String phone){
	    SharedPreferences orderSP = K9.app.getSharedPreferences("REPORT_INFO", 0);
	    synchronized (orderSP) {
	    	return orderSP.getString("FlowconOrder_" + phone,null);
	    }
	}
	
	/**
	 * Returns false when the VIP check has never saved a result.
	 */
	public static boolean isVipAccount(String phone) {
		SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		synchronized (orderSP) {
			return orderSP.getBoolean("FlowconOrder_Is_VIP_Account_" + phone,
					false);
		}
	}
    
	/**
	 * Returns null when nothing is stored, when the stored text is empty, or when it cannot be
	 * parsed.
	 */
	public static FlowconAccessTokenData getAccessTokenData(String phone){
		FlowconAccessTokenData tokenData = null;
	    SharedPreferences orderSP = K9.app.getSharedPreferences("REPORT_INFO", 0);
	    String localTokenInfo;
	    synchronized (orderSP) {
	    	localTokenInfo =  orderSP.getString("OrderToken_" + phone, null);
	    }
    	// The lock is released before parsing, so only the preference read is synchronized.
    	if(!TextUtils.isEmpty(localTokenInfo)){
    		tokenData = parseTokenData(localTokenInfo);
    	}
	    return tokenData;
	}
	
	/**
	 * Returns 0 when no order lookup has been recorded, or after removeLastAccessTime has cleared
	 * it.
	 */
	public static long getLastAccessTime(String phone) {
        SharedPreferences orderSP = K9.app.getSharedPreferences(
                "REPORT_INFO", 0);
        synchronized (orderSP) {
            return orderSP.getLong("FlowconOrder_lastTime_" + phone,0);
        }
    }
	
	public static int getRequestCounter(String phone) {
		SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		synchronized (orderSP) {
			return orderSP.getInt("FlowconOrder_Counter_" + phone, 0);
		}
	}
	
    /**
     * Stamped by doInBackground only when the VIP check returns a non-null answer. Both day tests
     * in shouldQueryOrder depend on it.
     */
    public static long getVipAccountSaveTime(String phone) {
        SharedPreferences orderSP = K9.app.getSharedPreferences("REPORT_INFO", 0);
        synchronized (orderSP) {
            return orderSP.getLong("FlowconOrder_Is_VIP_Account_savetime_" + phone, 0);
        }
        
    }

	/**
	 * Any parse exception is swallowed, so malformed stored JSON gives the same null result as
	 * missing data.
	 */
	private static FlowconAccessTokenData parseTokenData(
			String localTokenInfo) {
		FlowconAccessTokenData tokenData = null;
		
		Gson gson = new Gson(); 
		
        try{
        	Type type = new TypeToken<FlowconAccessTokenData>(){}.getType(); 
        	tokenData =  gson.fromJson(localTokenInfo, type);
        	if(tokenData != null){
        		return tokenData;
        	} 
        }catch (Exception ex){}
		return null;
	}

    /**
     * First asks for the order data with no token. If that response has no effective order, it
     * tries again with an access token for a phone number. The last response obtained is stored,
     * the request counter is increased and the time is stamped. shouldQueryOrder reads this stored
     * response and time to decide the next run.
     */
    private void resolveOrder(String phone) {
        String resultInfo = "";
        String accessToken = null;
        String orderId = null;
        
        String orderDatas = ProxyFlowControl.fetchOrderInfoById(null);
        resultInfo = orderDatas;
        FlowconOrderDatas ordersObj = parseOrderDatas(orderDatas);
        if (ordersObj != null) {
            // The effective order is chosen for this app's package name.
            FlowconOrderDatas.OrderBindData validOrder = ordersObj.getFirstEffectiveOrder(K9.app.getPackageName());
            // An empty order, or a reported exception with an expired or used-up status, ends the
            // lookup at once. The response is still stored, so that shouldQueryOrder stops further
            // requests for the rest of that day.
            if(ordersObj.emptyOrder || (ordersObj.hasexception == FlowconOrderDatas.HAS_EXCEPTION 
                    && (ordersObj.orderStatus == FlowconOrderDatas.ORDER_EXPIRE || ordersObj.orderStatus == FlowconOrderDatas.ORDER_USED_OUT))){
                saveOrderInfo("DirectionalFlowToken", resultInfo);
                increaseRequestCounter("DirectionalFlowToken");
                saveLastAccessTime("DirectionalFlowToken", System.currentTimeMillis());
                return;
            }
            
            // The token route is tried only when the first response has no usable order id.
            if(validOrder == null || TextUtils.isEmpty(validOrder.orderId) ){
            	// A null phone comes from the doInBackground path that skips the VIP check. In
            	// that case the first 189.cn account whose report info is a valid mobile number
            	// supplies the phone.
            	if(TextUtils.isEmpty(phone)){
                	Account accs[] = Preferences.getPreferences(context).getAccounts();
                	if(accs != null && accs.length > 0){
                		for(Account acc : accs){
                			if(acc != null && acc.getEmail().endsWith("@189.cn")){
                				String rePhone = CommonUtils.getReportInfo(context, acc.getEmail());
                				if(CommonUtils.isValidMobile(rePhone)){
                					phone = rePhone;
                					break;
                				}
                			}
                		}
                		
                	}
                	
                }
                if (!TextUtils.isEmpty(phone)) {
                	// The cached token is reused only if it was saved for this same phone and has
                	// not expired. Otherwise a new one is requested.
                	FlowconAccessTokenData tokenData = getAccessTokenData("DirectionalFlowToken");
                	if(isTokenValid(tokenData, phone)){
                		accessToken = tokenData.getAccessToken();
                		orderId = tokenData.getOrderId();
                	}else{
                		// The stale token is removed before the request, so a failed request does
                		// not leave an outdated token behind.
                		if(tokenData != null){
                			removeAccessToken("DirectionalFlowToken");
                		}
                		// A failing token request is printed and swallowed. accessToken then stays
                		// null, and the first response remains the result.
                		try{
                			MailApiClient api = MailApiClient.getInstance(null);
                			ProxyFlowControl.logDebug("-->获取定向流量accessToken...phone = " + phone);
                			tokenData = api.getFlowAccessToken(phone);
                			if(tokenData != null && !TextUtils.isEmpty(tokenData.getAccessToken())){
                				accessToken = tokenData.getAccessToken();
                				orderId = tokenData.getOrderId();
                				// The phone is written into the token before saving, so
                				// isTokenValid can match it on a later call.
                				tokenData.setPhone(phone);
                				saveAccessTokenData("DirectionalFlowToken", toJson(tokenData));
                			}
                		}catch (Exception ex){
                			ex.printStackTrace();
                		}
                	}
                	// token 本身不写入日志
                	ProxyFlowControl.logDebug("-->token = " + (TextUtils.isEmpty(accessToken) ? accessToken : "***") + ", orderId = " + orderId + ", phone = " + phone);

                	// Both a token and an order id are needed. Without them, resultInfo keeps the
                	// response from the first lookup.
                	if(!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(orderId)){
                		resultInfo = ProxyFlowControl.fetchOrderInfo(accessToken, orderId);
                	}
                }
            }
        }
        // Also reached when parsing failed or no phone was found. resultInfo may be null here;
        // passing null to putString clears the saved order.
        saveOrderInfo("DirectionalFlowToken", resultInfo);
        increaseRequestCounter("DirectionalFlowToken");
        saveLastAccessTime("DirectionalFlowToken", System.currentTimeMillis());
    }
    
	/**
	 * The read and the write happen under the same lock, so two increments made through this class
	 * cannot both read the same old value. Example: a stored 2 is written back as 3, and "count =
	 * 3" is logged.
	 */
	public static void increaseVipExceptionCounter(String phone) {
		SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		synchronized (orderSP) {
			SharedPreferences.Editor orderEditor = orderSP.edit();
			int count = orderSP.getInt(
					"FlowconOrder_Is_VIP_Exception_Counter_" + phone, 0);
			orderEditor.putInt("FlowconOrder_Is_VIP_Exception_Counter_" + phone,
					++count);

			orderEditor.commit();
			ProxyFlowControl.logDebug("-->保存访问是否有VIP账号异常次数 count = " + count);
		}
	}
	
	/**
	 * Same read-then-write as above. shouldQueryOrder stops same-day lookups once this counter
	 * reaches 10.
	 */
	public static void increaseRequestCounter(String phone) {
		SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		synchronized (orderSP) {
			SharedPreferences.Editor orderEditor = orderSP.edit();
			int count = orderSP.getInt("FlowconOrder_Counter_" + phone, 0);
			orderEditor.putInt("FlowconOrder_Counter_" + phone, ++count);

			orderEditor.commit();
			ProxyFlowControl.logDebug("-->保存访问定向流量订单信息次数 count = " + count);
		}
	}

	/**
	 * This is not a pure check: shouldQueryOrder may set needsFetch and clear saved preferences
	 * before answering.
	 */
	@Override
	protected boolean shouldExecute() {
		return shouldQueryOrder();
	}

	/**
	 * Produces the JSON that parseTokenData reads back from the "OrderToken_" entry.
	 */
	private String toJson(FlowconAccessTokenData tokenData){
		Gson gson = new Gson();
		return gson.toJson(tokenData);
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		// shouldQueryOrder leaves needsFetch false when a VIP account is already known for today.
		// In that case only the order lookup runs, and the phone is found inside resolveOrder.
		if(!needsFetch){
			resolveOrder(null);
			return null;
		}
		if(context != null){
			MailApiClient api = MailApiClient.getInstance(null);
			Account accs[] = Preferences.getPreferences(context).getAccounts();
	        if (accs != null && accs.length > 0) {
	        	// Collects the valid numbers as "A|B|". mainPhone becomes A, and the check call
	        	// receives "A|B" with the trailing bar removed.
	        	String phoneKey=  "";
	        	for (Account acc : accs) {
					if (acc != null) {
						// 只取本系统账号
						if (((Account) acc).getEmail().endsWith("@189.cn")) {
							String rePhone = CommonUtils.getReportInfo(context, acc
									.getEmail());
							if (CommonUtils.isValidMobile(rePhone))
								phoneKey += rePhone + "|";
						}
					}
				}
	        	ProxyFlowControl.logDebug("--> 当前所有189账号电信号码：phones = " + phoneKey);
	        	if(!TextUtils.isEmpty(phoneKey)){
	        		String mainPhone = phoneKey.substring(0, phoneKey.indexOf("|"));
	        		boolean isVipAccount = false;
	        		try{
	        			OrderFlowconCheckInfo checkInfo = api.checkOrderFlowcon(phoneKey.substring(0, phoneKey.length()-1));
	        			// A null answer saves nothing and leaves the save time unchanged. The next
	        			// shouldQueryOrder therefore still sees a different day and asks again.
	        			if(checkInfo != null){
		        			long currentTime = System.currentTimeMillis();
		        			isVipAccount = checkInfo.existsOrderAccount;
			                saveVipAccount("DirectionalFlowToken", isVipAccount);
			                saveVipAccountSaveTime("DirectionalFlowToken", currentTime);
			                
			                int networkType = CommonUtils.getNetworkType2(context);
			                // The order is fetched only for a VIP result while the network type is
			                // 0, the same network rule that shouldQueryOrder and useLocalOrder
			                // apply.
			                if (isVipAccount && !(networkType != 0)) {
			                	resolveOrder(mainPhone);
			                }
		        		}
	        		}catch (Exception e){
	        			// Any failure is counted and time-stamped. After three failures on the
	        			// same day, shouldQueryOrder refuses to run.
	        			increaseVipExceptionCounter("DirectionalFlowToken");
	                    saveVipExceptionTime("DirectionalFlowToken",System.currentTimeMillis());
	        		}
	        	}
	        }
		}
		
		return null;
	}
	
    /**
     * accessToken 有效期内
     */
	public static boolean isTokenValid(FlowconAccessTokenData tokenData, String phone){
		// A token is valid only if it exists, was saved for the same non-empty phone, carries both
		// an access token and an order id, and is not expired.
		if(tokenData == null)
			return false;

		if( TextUtils.isEmpty(phone) || !phone.equals(tokenData.getPhone()) || TextUtils.isEmpty(tokenData.getAccessToken()) || TextUtils.isEmpty(tokenData.getOrderId()) )
			return false;
		return !tokenData.isExpired();
	}
	
	/**
	 * Stores the token as JSON text. getAccessTokenData parses it back through Gson.
	 */
	public static void saveAccessTokenData(String phone, String tokenInfo) {
		SharedPreferences orderSP = K9.app.getSharedPreferences("REPORT_INFO",
				0);
		synchronized (orderSP) {
			SharedPreferences.Editor orderEditor = orderSP.edit();
			orderEditor.putString("OrderToken_" + phone, tokenInfo);
			orderEditor.commit();
		}
		ProxyFlowControl.logDebug("-->保存定向流量accessToken...");

	}
    
	/**
	 * Returns false while the proxy is open. Otherwise it applies, in order: the cached-order
	 * window, the daily exception limit, the once-a-day VIP check, and the rules for a new
	 * account, a non-VIP account and a VIP account.
	 */
	public boolean shouldQueryOrder() {
	    if(ProxyFlowControl.isProxyOpened2()){
	        return false;
	    }
		// The 15-day baseline below is 1,296,000,000 ms.
		long currentTime = System.currentTimeMillis();
		// 15天
        long validBaseLine = 1296000000L;
		
		long lastAccessTime = getLastAccessTime("DirectionalFlowToken"); // 上次获取订单时间
		
		FlowconOrderDatas ordersObj = null;
		// 订单本地缓存
		String flowconJson = getOrderInfo("DirectionalFlowToken");

		if (!TextUtils.isEmpty(flowconJson)) {
            FlowconOrderDatas parsedOrders = parseOrderDatas(flowconJson);
            if(parsedOrders != null){
                FlowconOrderDatas.OrderBindData order = parsedOrders.getFirstEffectiveOrder(K9.app.getPackageName());
                if (order != null && !TextUtils.isEmpty(order.orderId)) {
                    // A cached effective order blocks new lookups until both 15 days and its
                    // keyEffectiveDuration have passed since the last lookup. Example: with a
                    // duration of 20 days in ms, the 20-day limit governs; with a duration of 5
                    // days, the 15-day limit governs.
                    if(!(currentTime >= lastAccessTime + validBaseLine &&  currentTime >= order.keyEffectiveDuration + lastAccessTime)){
                        return false;
                    }
                    //如果订单有效期过期则删除保存的订单信息，让其重新获取
                    removeOrderInfo("DirectionalFlowToken");
                    // The local lastAccessTime still holds the old stamp, so the later day
                    // comparison sees the old lookup day.
                    removeLastAccessTime("DirectionalFlowToken");
                } else {
                    // 只有没有有效订单时才保留解析结果
                    ordersObj = parsedOrders;
                }
            }
		}

		// 新的一天重置异常次数
		int count = getVipExceptionCounter("DirectionalFlowToken");
		// Only a non-zero counter is removed when the day changes. The stored exception time
		// itself is kept.
		long vipExceptionTime = getVipExceptionTime("DirectionalFlowToken");

		if (DateUtils.isDifferentDay(currentTime,vipExceptionTime)) {
		    if(count != 0){
                removeVipExceptionCounter("DirectionalFlowToken");
		    }
		} else if (count >= 3) {
			ProxyFlowControl.logDebug("--> 当天调用“检查号码中是否有流量控订单”接口出现3次异常,当天不再去访问");
			return false;
		}
		// 是否获取过是否有VIP账号接口
		long savedTime = getVipAccountSaveTime("DirectionalFlowToken");
		
		// A saved time of 0 (never checked) is compared the same way. A fresh VIP check clears the
		// flags, the request counter and the saved order, so the order is looked up anew
		// afterwards.
		if (DateUtils.isDifferentDay(currentTime,savedTime)) {// 一天只获取一次是否有VIP账号
			ProxyFlowControl.logDebug("--> 还未获取过是否有VIP账号接口或者未成功过");
			
			needsFetch = true;
			ProxyFlowControl.clearFlags();
			removeRequestCounter("DirectionalFlowToken");
			removeOrderInfo("DirectionalFlowToken");
			return true;

		} else {
						
			boolean hasVip =  isVipAccount("DirectionalFlowToken");
			ProxyFlowControl.logDebug("--> 今天已获取过VIP，isHavVIP = " + hasVip + ", isFromNewAccount = " + (fromNewAccount == 1));
			// A new account triggers the VIP check again unless a VIP account is already known for
			// today.
			if(fromNewAccount == 1){
				if(hasVip){
					// 新添加帐号
					return false;
				}else{
					needsFetch = true;
					return true;
				}
			}
			
			if (!hasVip) {
				// Whole hours come from integer division. Example: 119 minutes gives 1 and no
				// check; 120 minutes gives 2 and a check.
				if ((currentTime - savedTime) / 3600000L >= 2) {
					
					needsFetch = true;
					return true;
				}
				return false;
			} else {
			    // 为vip账户
                int networkType = CommonUtils.getNetworkType2(context);
			    // A VIP account on any network type other than 0 skips the order lookup.
			    if(networkType != 0){
                    ProxyFlowControl.logDebug("--> 非数据网络下，不用去获取订单");
                    return false;
			    }
			    // 不是当天
                if (DateUtils.isDifferentDay(currentTime, lastAccessTime)) {
                    // 保存的获取订单信息跨天
                    ProxyFlowControl.logDebug("--> 获取保存订单信息跨天");
                    // 当天没获取过订单信息获取订单次数重置
                    ProxyFlowControl.clearFlags();
                    // When the last lookup was on an earlier day, the counter and saved order are
                    // reset, and the method falls through to return true.
                    removeRequestCounter("DirectionalFlowToken");
                    removeOrderInfo("DirectionalFlowToken");
                }else{
                    // On the same day, a stored empty, expired or used-up order ends the lookups,
                    // as does reaching 10 requests.
                    int requestCount = getRequestCounter("DirectionalFlowToken"); // 请求过的订单次数
                    ProxyFlowControl.logDebug("--> 当天已经获取过订单信息， 已经请求次数requestCount：" +  requestCount );
                    // 本地订单为空、过期或流量用完时不再请求
                    if(ordersObj != null && (ordersObj.emptyOrder || (ordersObj.hasexception == FlowconOrderDatas.HAS_EXCEPTION 
                            && (ordersObj.orderStatus == FlowconOrderDatas.ORDER_EXPIRE || ordersObj.orderStatus == FlowconOrderDatas.ORDER_USED_OUT)))){
                        ProxyFlowControl.logDebug("--> 订单为空，或订单过期或订单流量用完， emptyOrder="+ordersObj.emptyOrder + ", orderStatus = " + ordersObj.orderStatus);
                        return false;
                    }
                    if( requestCount >= 10 ){
                        return false;
                    }
                }
			}
		}

		// In the VIP paths that reach this line, needsFetch stays false. doInBackground therefore
		// goes straight to resolveOrder.
		return true;
	}
	
   /**
     * 存储获取全部订单信息
     */
	public static void saveOrderInfo(String phone, String orderInfo){
	    // Stores the raw server JSON, not a parsed form. Readers parse it again with
	    // parseOrderDatas.
	    SharedPreferences orderSP = K9.app.getSharedPreferences("REPORT_INFO", 0);
        synchronized (orderSP) {
            SharedPreferences.Editor orderEditor = orderSP.edit();
            orderEditor.putString("FlowconOrder_" + phone, orderInfo);
            orderEditor.commit();
            ProxyFlowControl.logDebug("-->保存定向流量订单信息");
        }
	}
	
	
	/**
	 * shouldQueryOrder and hasEffectiveOrder measure the 15-day window and the effective duration
	 * from this stamp.
	 */
	public static void saveLastAccessTime(String phone, long currTime){
	    SharedPreferences orderSP = K9.app.getSharedPreferences(
	            "REPORT_INFO", 0);
	    synchronized (orderSP) {
            SharedPreferences.Editor orderEditor = orderSP.edit();
            orderEditor.putLong("FlowconOrder_lastTime_" + phone, currTime);
            orderEditor.commit();
            ProxyFlowControl.logDebug("-->保存的最近一次访问接口的时间");
        }
	}
	
	/**
	 * Applies the same window test as shouldQueryOrder, but removes nothing. It returns false when
	 * there is no cache, the JSON cannot be parsed, or the order has no id.
	 */
	public static boolean hasEffectiveOrder(){
        long currentTime = System.currentTimeMillis();
        // 15天
        long validBaseLine = 1296000000L;
        
        long lastAccessTime = getLastAccessTime("DirectionalFlowToken"); // 上次获取订单时间
        
        // 订单本地缓存
        String flowconJson = getOrderInfo("DirectionalFlowToken");
        if (!TextUtils.isEmpty(flowconJson)) {
            FlowconOrderDatas ordersObj = parseOrderDatas(flowconJson);
            if(ordersObj != null){
                FlowconOrderDatas.OrderBindData order = ordersObj.getFirstEffectiveOrder(K9.app.getPackageName());
                if (order != null && !TextUtils.isEmpty(order.orderId) ) {
                    if(currentTime >= lastAccessTime + validBaseLine &&  currentTime >= order.keyEffectiveDuration + lastAccessTime)
                        return false;
                    else
                        return true;
                }
            }
        }
        return false;
	}
		
	/**
	 * Used both by resolveOrder and by cancelTask.
	 */
	public static void removeAccessToken(final String phone) {
		SharedPreferences orderSP = K9.app.getSharedPreferences("REPORT_INFO",
				0);
        synchronized (orderSP) {
            SharedPreferences.Editor orderEditor = orderSP.edit();
            orderEditor.remove("OrderToken_" + phone);
            orderEditor.commit();
        }
        ProxyFlowControl.logDebug("-->删除本地保存的accessToken");
	}
    
	/**
	 * The value written here is read by isVipAccount and decides which branch shouldQueryOrder
	 * takes later that day.
	 */
	public static void saveVipAccount(String phone, boolean isVipAccount) {
		SharedPreferences orderSP = K9.app
				.getSharedPreferences("REPORT_INFO", 0);
		synchronized (orderSP) {
			SharedPreferences.Editor orderEditor = orderSP.edit();
			orderEditor.putBoolean("FlowconOrder_Is_VIP_Account_" + phone, isVipAccount);
			orderEditor.commit();
			ProxyFlowControl.logDebug("-->保存判断当前是否有VIP账号信息 :" + isVipAccount);
		}
	}    
    
    public static void saveVipAccountSaveTime(String phone, long saveTime){
        SharedPreferences orderSP = K9.app.getSharedPreferences("REPORT_INFO", 0);
        synchronized (orderSP) {
            SharedPreferences.Editor orderEditor = orderSP.edit();
            orderEditor.putLong("FlowconOrder_Is_VIP_Account_savetime_" + phone, saveTime);
            orderEditor.commit();
            ProxyFlowControl.logDebug("-->保存是否有VIP账号信息的时间");
        }
    }
    
    public static void saveVipExceptionTime(String phone, long exceptionTime){
        SharedPreferences orderSP = K9.app.getSharedPreferences("REPORT_INFO", 0);
        synchronized (orderSP) {
            SharedPreferences.Editor orderEditor = orderSP.edit();
            orderEditor.putLong("FlowconOrder_Is_VIP_Exception_Time_" + phone, exceptionTime);
            orderEditor.commit();
            ProxyFlowControl.logDebug("-->保存访问是否有VIP账号异常时间");
        }
    }
    
    /**
     * 解析定向流量订单信息
     */
    public static FlowconOrderDatas parseOrderDatas(String result) {
        // Null input gives null without reporting. A parse failure is reported together with the
        // raw JSON and the exception message, and also returns null.
        if(result == null)
            return null;
        Gson gson = new Gson();
        FlowconOrderDatas orders;
        try {
            Type type = new TypeToken<FlowconOrderDatas>() {
            }.getType();
            orders = gson.fromJson(result, type);
            if (orders != null) {
                return orders;
            }
        } catch (Exception e) {
            ProxyFlowControl.reportError("",
                    "解析获取到的流量订单信息异常",
                    "flowconJosn:" + result + "Exception: "
                            + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public static void removeVipExceptionCounter(String singlePhoneNumber) {
        SharedPreferences orderSP = K9.app.getSharedPreferences("REPORT_INFO", 0);
        synchronized (orderSP) {
            SharedPreferences.Editor orderEditor = orderSP.edit();
            orderEditor.remove("FlowconOrder_Is_VIP_Exception_Counter_" + singlePhoneNumber);
            orderEditor.commit();
            ProxyFlowControl.logDebug("-->删除保存的检测是否有VIP异常次数");
        }
    }	
    
    /**
     * 使用订单
     * 
     * @param isSwitchOpen 定向流量开关是否打开
     */
    public static void useLocalOrder(boolean isSwitchOpen) {
    	
        //定向流量开关为开，才检查
    	int networkType = CommonUtils.getNetworkType2(K9.app);
        // A network type other than 0 forces the switch off, so the proxy can then only be closed.
        if (networkType != 0) {
        	isSwitchOpen = false;
        }
        if (isSwitchOpen) {
            // 代理已开启则不再准备
            if(ProxyFlowControl.isProxyOpened2()){
                // An already open proxy is left as it is, and the closing step below is not
                // reached.
                return;
            }
            
            String flowconJson = getOrderInfo("DirectionalFlowToken");
            ProxyFlowControl.logDebug("--> 获取本地保存的订单信息：" +  flowconJson);
            if (!TextUtils.isEmpty(flowconJson)) {
            	FlowconOrderDatas ordersObj = parseOrderDatas(flowconJson);
            	if (ordersObj != null) {
                    FlowconOrderDatas.OrderBindData order = ordersObj.getFirstEffectiveOrder(K9.app.getPackageName());
                    if (order != null && !TextUtils.isEmpty(order.orderId) ) {
                        // Only a successful prepare opens the proxy: flags are cleared, the order
                        // is recorded, the event is tracked, and then the proxy is opened. A
                        // failed prepare removes the saved order, so the next shouldQueryOrder
                        // cannot reuse it.
                        if( ProxyFlowControl.prepareProxy(flowconJson, order.orderId)){
                            ProxyFlowControl.clearFlags();
                            ProxyFlowControl.updateOrder(order.orderId, order.orderStatus);
                            Account account = AccountUtils.getCurrentAccount(K9.app);
                            Mail189App.cloudManager.trackEvent(account, "freeFlow");
                            ProxyFlowControl.openProxy2();
                            return;
                        }else{
                            // 该单号无法使用时删除本地订单信息
                            removeOrderInfo("DirectionalFlowToken");
                        }
                    }
            	}
            }
        }
        // Reached when the switch is off, when there is no usable saved order, or when prepare
        // failed. In each case an open proxy is closed.
        if(ProxyFlowControl.isProxyOpened2()){
            ProxyFlowControl.closeProxy();
        }
    }

    
}
