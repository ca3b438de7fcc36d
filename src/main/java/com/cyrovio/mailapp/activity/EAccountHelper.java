/*
 * Wraps the e-account sign-in and fingerprint SDK calls behind two small callbacks, turning the
 * SDK's listeners and thrown exceptions into plain result codes or reports. initSdk must run
 * before the sign-in calls; it builds the app id and key from Helper and reports a failed init
 * instead of throwing. The instance methods use authClient, a static field filled by the
 * constructor, so an instance must be built first and all instances share that client. The static
 * fingerprint helpers forward the SDK codes unchanged and substitute a fixed code when the SDK
 * hands back no model. logout and clearLogin only touch stored preferences.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.chinatelecom.account.finger.listener.FingerCommonListener;
import cn.com.chinatelecom.account.finger.manager.FingerApi;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.cache.CacheHelper;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.AccountUtils;
import com.cn21.msclib.Helper;
import com.fsck.k9.Account;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * eAccount 帮助类，对eAccount相关功能进行封装
 */
public class EAccountHelper {
	
    //日志头
    private static final String LOGTAG = "Login";

    /**
     * On any failure the token, openId and mode are null and the time is -1. Only a validated
     * success carries the SDK's own values.
     */
    public interface LoginCallback{
        /**
         * 登陆回调
         * @param result 状态码
         * @param ssoToken sso 用户令牌
         * @param time 时间戳
         * @param openId openId 登陆成功返回正常值
         * @param loginMode 登陆模式
         */
        void onLoginResult(int result, String ssoToken, long time, String openId, String loginMode);
    }

    /**
     * Receives the SDK code as it is. Success and failure listeners both end here, so callers can
     * tell them apart only by the code.
     */
    public interface ResultCallback{
        void onResult(int result);
    }

    private static CtAuth authClient;

    public static String encodedValue = "BSEduEUbCAeE+vWcZemHGfxqCJXqrRhzRNrWjuilXpAehfsx7wgVEw==";
    
    public EAccountHelper(){
        // Sets the static client shared by every instance. openAuthLogin and openQrCodeLogin
        // depend on it being set.
        authClient = CtAuth.getInstance();
    }

    public static void initSdk(Context context){
        try {
            // Any failure, whether in building the id and key or in init, is reported and
            // swallowed, so callers get no signal.
            String appId = new String(Helper.sa4569());
            String key = new String(Helper.sa5478());
            CtAuth.getInstance().init(context, appId, key);

        }catch (Exception e){
            MailComponents.getInstance().getServiceFactory().getReportProvider().report("", "Login","Eaccount init Exception:" + e.getMessage());
        }

    }

    /**
     * 打开 eAccount 授权登录页面
     * @param activity host activity
     * @param scopes 授权范围
     * @param tokenAccount 登录账号
     * @param tokenOpenid 登录账号的 openId
     * @param loginMode 登录方式（1、2、3）
     * @param callback 授权结果回调
     */
    public void openAuthLogin(final Activity activity, ArrayList scopes, String tokenAccount, String tokenOpenid, final int loginMode, final LoginCallback callback){

        AuthResultListener authResultListener = new AuthResultListener(){

            @Override
            public void onCustomDeal(int errorCode, String successMsg) {
                // Any custom-deal event is treated as a failure with the generic code -7999.
                callback.onLoginResult(-7999, null,-1, null,null);
            }

            @Override
            public void onFail(AuthResultModel authResultModel) {
                if (null != authResultModel){
                    // The code -7002 is passed to the callback but not reported, while every other
                    // code is reported. A null model reports nothing and yields -7999.
                    if(authResultModel.result != -7002){
                        MailComponents.getInstance().getServiceFactory().getReportProvider().report("", LOGTAG,"eaccount sdk exception code:" + authResultModel.result);
                    }
                }
                int errCode = -7999;
                if (null != authResultModel){
                    errCode = authResultModel.result;
                }

                callback.onLoginResult(errCode, null, -1, null,null);
            }

            @Override
            public void onSuccess(AuthResultModel authResultModel) {
                // A success still counts as a failure unless the model exists, its result is 0, it
                // carries a token and its timestamp is positive. Otherwise the callback gets
                // -7999, whatever result the model held.
                if (null == authResultModel || authResultModel.result != 0 || TextUtils.isEmpty(authResultModel.accessToken) || authResultModel.timeStamp <= 0){
                    MailComponents.getInstance().getServiceFactory().getReportProvider().report("", LOGTAG,"eaccount sdk exception code : "+(null != authResultModel ? authResultModel.result : -7999));

                    callback.onLoginResult(-7999, null, -1, null,null);
                    return;
                }
                callback.onLoginResult(authResultModel.result, authResultModel.accessToken, authResultModel.timeStamp, authResultModel.openId,authResultModel.loginMode);
            }
        };

        try {
            // Mode 1 sends no extra parameters. Modes 2 and 3 send the same map with loginMode "2"
            // and "1" respectively. Any other value opens nothing, and the callback is never
            // called.
            if(loginMode == 1){//不附加登录参数
                authClient.openAuthActivity(activity,String.valueOf(true),scopes,null,authResultListener);
            }else if(loginMode == 2){//loginMode 参数为 "2"
                HashMap<String,String> loginParams = new HashMap<>();
                loginParams.put("loginMode", "2");
                loginParams.put("modifyAccount", "false");
                loginParams.put("tokenAccount", tokenAccount);
                loginParams.put("tokenOpenid", tokenOpenid);
                authClient.openAuthActivity(activity, String.valueOf(true), scopes, loginParams, authResultListener);
            }else if(loginMode == 3){//loginMode 参数为 "1"
                HashMap<String,String> loginParams = new HashMap<>();
                loginParams.put("loginMode", "1");
                loginParams.put("modifyAccount", "false");
                loginParams.put("tokenAccount", tokenAccount);
                loginParams.put("tokenOpenid", tokenOpenid);
                authClient.openAuthActivity(activity, String.valueOf(true), scopes, loginParams, authResultListener);
            }
        }catch (Exception e){
            MailComponents.getInstance().getServiceFactory().getReportProvider().report("", LOGTAG,"eaccount sdk invoke exception:" + e.getMessage());
            // When the call throws, the host activity is finished and the callback is not called.
            activity.finish();
        }

    }

    // 打开二维码授权页面
    public void openQrCodeLogin(Activity activity, Account account, String openId) {

        // The token is taken from the account. The listener does nothing with the JSON it
        // receives, so the caller gets no result.
        String ctToken = AccountUtils.getWgtkToken(account);
        authClient.openQrCodeLoginActivity(activity, ctToken, openId, new CtListener() {
            @Override
            public void onCallBack(JSONObject jsonObject) {

            }
        });
    }

    /** openQrCodeLogin under the name the mail list calls: content is the scanned code. */
    public void open(Activity activity, Account account, String content) {
        openQrCodeLogin(activity, account, content);
    }

    /**
     * 设备是否支持指纹
     * 封装 FingerApi 的 isSupportIFAA 接口
     */
    public static boolean isFingerprintSupported(Activity activity){
        try {
            // Any exception is reported and treated as unsupported.
            return FingerApi.isSupportIFAA(activity);
        }catch (Exception e){
            MailComponents.getInstance().getServiceFactory().getReportProvider().report("", LOGTAG,"eaccount sdk invoke isSupportIFAA exception:" + e.getMessage());
            return false;
        }
    }

    /**
     * 查询openId是否注册指纹
     * 封装 FingerApi 的接口
     * @param openId
     */
    public static void queryRegStatus(Activity activity, String openId, final ResultCallback callback){
        try{
            // Both branches forward the SDK's int. If the call throws, the exception is reported
            // and the callback never fires.
            FingerApi.getRegStatus(activity, openId, new FingerCommonListener() {
                @Override
                public void onFail(int i, String s) {
                    callback.onResult(i);
                }

                @Override
                public void onSuccess(int i, String s) {
                    callback.onResult(i);
                }
            });
        }catch (Exception e){
            MailComponents.getInstance().getServiceFactory().getReportProvider().report("openId :" + openId, LOGTAG, "eaccount sdk invoke getRegStatus exception:" + e.getMessage());
        }
    }

    /**
     * 注册指纹
     * 封装 FingerApi 的接口
     */
    public static void registerFingerprint(Activity activity, String openId, boolean isLoop, final ResultCallback callback){
        try {
            // isLoop is passed through to the SDK. A null model maps to -7002, and onCustomDeal
            // never reaches the callback.
            FingerApi.registerFinger(activity, openId, String.valueOf(true), isLoop, new AuthResultListener() {
                @Override
                public void onCustomDeal(int i, String s) {

                }

                @Override
                public void onSuccess(AuthResultModel model) {
                    if(model == null){
                        callback.onResult(-7002);
                    }else{
                        callback.onResult(model.result);
                    }
                }

                @Override
                public void onFail(AuthResultModel model) {
                    if(model == null){
                        callback.onResult(-7002);
                    }else{
                        callback.onResult(model.result);
                    }
                }
            });
        }catch (Exception e){
            MailComponents.getInstance().getServiceFactory().getReportProvider().report("openId :" + openId, LOGTAG, "eaccount sdk invoke registerFinger exception:" + e.getMessage());
        }

    }

    /**
     * 指纹授权
     * 封装 FingerApi 的接口
     *
     * @param account
     * @param authType 指纹授权类型
     */
    public static void authFingerprint(Activity activity,Account account, int authType, final ResultCallback callback){
        try {
            // Returns without calling back when the account, its token or getOpenId() is empty. Callers
            // must not wait on the callback in that case.
            if(null == account || TextUtils.isEmpty(AccountUtils.getWgtkToken(account)) || TextUtils.isEmpty(account.getOpenId())){
                return;
            }
            // The token is read from the account again here. A null model maps to -600007, and
            // onCustomDeal never reaches the callback.
            FingerApi.fingerAuth(activity, AccountUtils.getWgtkToken(account), false, account.getOpenId(), String.valueOf(true), authType,
                    new AuthResultListener() {
                        @Override
                        public void onCustomDeal(int i, String s) {

                        }

                        @Override
                        public void onSuccess(AuthResultModel model) {
                            if(model == null){
                                callback.onResult(-600007);
                            }else{
                                callback.onResult(model.result);
                            }
                        }

                        @Override
                        public void onFail(AuthResultModel model) {
                            if(model == null){
                                callback.onResult(-600007);
                            }else{
                                callback.onResult(model.result);
                            }
                        }
                    }
            );
        }catch (Exception e){
            MailComponents.getInstance().getServiceFactory().getReportProvider().report((account!=null ? account.getEmail() : ""), LOGTAG, "eaccount sdk invoke fingerAuth exception:" + e.getMessage());
        }

    }

    /**
     * 关闭指纹
     * 封装 FingerApi 的接口
     * @param openId
     */
    public static void closeFingerprint(Context context, String openId, final ResultCallback callback){
        try {
            // Both branches forward the SDK's int. If the call throws, the exception is reported
            // and the callback never fires.
            FingerApi.closeFinger(context, openId, new FingerCommonListener() {
                @Override
                public void onFail(int i, String s) {
                    callback.onResult(i);
                }

                @Override
                public void onSuccess(int i, String s) {
                    callback.onResult(i);
                }
            });
        }catch (Exception e){
            MailComponents.getInstance().getServiceFactory().getReportProvider().report("openId : " + openId, LOGTAG, "eaccount sdk invoke closeFinger exception:" + e.getMessage());
        }

    }

    /** Whether the current mail account signed in through the e-account sign-in. */
    public static boolean isLoggedIn(Context context) {
        Account account = AccountUtils.getCurrentAccount(context);
        // Returns false when there is no current account.
        return account != null && account.isEAccountLogin();
    }

    /**
     * Signs the e-account out on this device: the sign-in SDK's kept sign-in (its time and
     * accounts, as the sign-in page clears them) is dropped. Result 0, or -1 when it cannot be written.
     */
    public static void logout(Context context, String accountName, ResultCallback callback) {
        SharedPreferences.Editor editor = CacheHelper.getSharedPreferencePrivateEditor(context);
        // commit writes synchronously and returns whether it succeeded, which gives 0. A null
        // editor or a failed commit gives -1.
        int result = editor != null && editor.putLong("aati", 0L).putString("aamis", "").commit() ? 0 : -1;
        callback.onResult(result);
    }

    /** Forgets the app's kept sign-in when it belongs to accountName. Result 0. */
    public static void clearLogin(Context context, String accountName, ResultCallback callback) {
        SharedPreferences login = context.getSharedPreferences("LOGIN_INFO", Context.MODE_PRIVATE);
        // Clears the whole LOGIN_INFO file, not only the name, and only when the stored name
        // equals accountName. A null or different name leaves the file as it is, and the result is
        // 0 either way.
        if (accountName != null && accountName.equals(login.getString("name", null))) {
            login.edit().clear().commit();
        }
        callback.onResult(0);
    }
}
