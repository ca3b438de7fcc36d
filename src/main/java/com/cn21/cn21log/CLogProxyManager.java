/*
 * Process-wide logging front end: a lazily created singleton that, once init has built its
 * ClogManager core, forwards log writes, file uploads, force refreshes and user identity changes
 * to that core. Each method that uses the core throws IllegalArgumentException while the core is
 * still null, so init must come first. setDebugMode has to be called before init, because init
 * copies the flag into the static ClogManager.debug only at the moment it creates the core. On a
 * change of user, setUserId resends dates recorded as failed and makes the core check its logs.
 */
package com.cn21.cn21log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 日志管理类
 */
public class CLogProxyManager implements Observer {

    /**
     * Level codes 1 to 6 for the level argument of log, which passes them unchanged to the core.
     */
    public static  final int DEBUG  =1;
    public static final int INFO  =2;
    public static final int WARN  =3;
    public static final int ERROR  =4;
    public static final int FATAL  =5;
    public static final int CRITIC  =6;

    public static CLogProxyManager instance;
    private ClogManager mCLogManagerCore;
    private boolean debugMode=false;

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * repeat test inside the class lock stops two threads that both saw null from each building
     * one.
     */
    public static CLogProxyManager getInstance(){
        if (instance == null) {
            synchronized (CLogProxyManager.class) {
                if (instance == null) {
                    instance = new CLogProxyManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化日志配置
     * @param context Context
     * @param logConfig 日志配置
     */
    public void init(Context context,LogConfig logConfig){
        // The context is checked first, so a null context throws even when the core already
        // exists.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Only the first successful call builds the core. Later calls do nothing, so a different
        // logConfig, or a debug flag changed afterwards, is not applied.
        if(mCLogManagerCore ==null){
            CLogConfigBuilder builder=new CLogConfigBuilder();
            ClogManager.debug=debugMode;//在此处配置是否开启debug模式
            builder.logConfig = logConfig;
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            // The core receives its own LogHttpClient created from the same context.
            mCLogManagerCore =new ClogManager(context,builder.logConfig,new LogHttpClient(context));
        }

    }

    /**
     * 同步用户组件规定的userId
     * @param userId 当做上报参数时的标识
     */
    public void setUserId(String userId,String ParaUsername){
        if(mCLogManagerCore !=null){
            // When CLogPrefs reports logging disabled, the call returns after an optional debug
            // line, before the arguments are examined.
            if (!CLogPrefs.isLogEnabled(mCLogManagerCore.context)) {
                if (ClogManager.debug) {
                    Log.d("CLOG_DEBUG", mCLogManagerCore.logTag + "stop clog ability");
                }
                return;
            }
            if (ClogManager.debug) {
                Log.d("CLOG_DEBUG", mCLogManagerCore.logTag + "setUserId>>>");
            }
            // Both userId and ParaUsername must be non-empty; if either is null or empty, the
            // stored identity is left unchanged.
            if (!TextUtils.isEmpty(ParaUsername) && !TextUtils.isEmpty(userId)) {
                // Acts only when the pair differs from the stored one, so repeating the same pair
                // changes nothing. After clearUserId both stored values are empty strings, so any
                // valid pair counts as a change.
                if (!userId.equals(mCLogManagerCore.userId) || !ParaUsername.equals(mCLogManagerCore.userName)) {
                    mCLogManagerCore.userId = userId;
                    mCLogManagerCore.userName = ParaUsername;
                    // 上次未上传的文件以逗号分隔
                    String unUploadFiles = CLogPrefs.getFailedDates(mCLogManagerCore.context);
                    // Failed dates are stored as one comma-separated string, so "d1,d2" is resent
                    // as the list [d1, d2] with no callback. That resend is requested before
                    // checkAndHandleLog is called for the new user.
                    if (!TextUtils.isEmpty(unUploadFiles)) {
                        if (ClogManager.debug) {
                            Log.d("CLOG_DEBUG", mCLogManagerCore.logTag + "have lastUnUploadFile | " + unUploadFiles);
                        }
                        mCLogManagerCore.sendLogFile(Arrays.asList(unUploadFiles.split(",")), null);
                    }
                    mCLogManagerCore.checkAndHandleLog();
                    return;
                }
                if (ClogManager.debug) {
                    Log.d("CLOG_DEBUG", mCLogManagerCore.logTag + "phone number userId or un change");
                }
                return;
            }
            if (ClogManager.debug) {
                Log.d("CLOG_DEBUG", mCLogManagerCore.logTag + "phone number userId or null");
            }
        }else {
            throw new IllegalArgumentException("CLogProxyManager is not init!");
        }
    }

    /**
     * Returns this so it can be chained after getInstance; the flag only takes effect if set
     * before the first init.
     */
    public CLogProxyManager setDebugMode(boolean tag){
        debugMode=tag;
        return this;
    }

    public void consoleLog(boolean flag){
        if(mCLogManagerCore !=null){
            mCLogManagerCore.consoleLog = flag;
        }else {
            throw new IllegalArgumentException("CLogProxyManager is not init!");
        }
    }

    /**
     * 清除用户Id
     */
    public void clearUserId(){
        if(mCLogManagerCore !=null){
            if (ClogManager.debug) {
                Log.d("CLOG_DEBUG", mCLogManagerCore.logTag + "clear user info");
            }
            // Clearing to empty strings means the next setUserId with a non-empty pair always
            // differs from the stored one, which triggers the resend and log check.
            mCLogManagerCore.userId = "";
            mCLogManagerCore.userName = "";
        }else {
            throw new IllegalArgumentException("CLogProxyManager is not init!");
        }
    }

    /**
     * 写日志入口
     * @param level  日志等级
     * @param tag Tag
     * @param msg 日志内容
     */
    public void log(final int level, String tag, String msg){
        if(mCLogManagerCore !=null){
            mCLogManagerCore.log(level,tag,msg);
        }else {
            throw new IllegalArgumentException("CLogProxyManager is not init!");
        }
    }

    /**
     *  设置一个标志以强制刷新
     */
    public void onForceRefresh(){
        if(mCLogManagerCore !=null){
            // The event is queued before wakeUp, so it is already present when the log thread
            // resumes.
            ForceRefreshEvent event = new ForceRefreshEvent();
            mCLogManagerCore.logThread.add(event);
            mCLogManagerCore.logThread.wakeUp();
        }else {
            throw new IllegalArgumentException("CLogProxyManager is not init!");
        }
    }

    /**
     * 发送某个文件
     * @param filePath 文件路径
     */
    public void sendLogFile(List<String> filePath, CLogCallback<Boolean> callback) {
        if(mCLogManagerCore !=null){
            mCLogManagerCore.sendLogFile(filePath,callback);
        }else {
            throw new IllegalArgumentException("CLogProxyManager is not init!");
        }
    }

    public Map<String,Long> getAllFilesInfo(){
        if(mCLogManagerCore !=null){
            return mCLogManagerCore.getLocalLogDates();
        }else {
            throw new IllegalArgumentException("CLogProxyManager is not init!");
        }
    }
    @Override
    public void update(Observable o, Object arg) {

    }
}
