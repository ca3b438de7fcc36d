/*
 * Static entry points for fingerprint payment. Registration and authentication both go through
 * startAuth, which validates its input and reports early failures through AuthResultDispatcher. If
 * every check passes, it stores an AuthConfig.FingerStateListener and then starts the finger
 * activity by class name. Closing and status queries instead check their input and the network,
 * build a FingerManager from AuthConfig's app id and key, and report through a
 * FingerCommonListener. Error codes are turned into messages by FingerStateCodeDescription.
 */
package cn.com.chinatelecom.account.finger.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.finger.listener.FingerCommonListener;
import cn.com.chinatelecom.account.finger.utils.FingerAuthHelper;
import cn.com.chinatelecom.account.finger.utils.FingerStateCodeDescription;
import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.helper.result.AuthResultDispatcher;
import cn.com.chinatelecom.account.lib.app.utils.ActivityUtils;
import cn.com.chinatelecom.account.lib.app.utils.NetworkStateUtil;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

public class FingerApi {

    /**
     * Declared volatile so that double-checked locking in getInstance cannot publish a partly
     * constructed object.
     */
    private static volatile FingerApi instance = null;
    public static int mGetMobileResult = -1;

    private FingerApi() {
    }

    // 门面方法
    private static void startAuth(Context context, String accessToken, boolean exitAuth, String appId, String appKey, int mode, boolean needRegister, AuthResultListener listener) {
        // Checks run in order and the first failure wins: fingerprint support (7), missing appId
        // (-600401), missing token outside mode 0 (-600401), skipped registration (3), then
        // isIfaaSupported (7). The listener is registered on both branches before any
        // notifyResult, because notifyResult dispatches through AuthResultDispatcher rather than
        // calling the listener directly.
        if (!FingerAuthHelper.isFingerprintSupported()) {
            AuthResultDispatcher.setListener(listener);
            notifyResult(7, accessToken);
        } else {
            AuthResultDispatcher.setListener(listener);
            if (TextUtils.isEmpty(appId)) {
                notifyResult(-600401, accessToken);
            } else if (TextUtils.isEmpty(accessToken) && mode != 0) {
                notifyResult(-600401, accessToken);
            } else {
                // The skip short-circuit with code 3 applies only in mode 0 with needRegister set.
                // For example, registerFinger with openFinger true after the user skipped gets 3,
                // and the activity is not started.
                if (0 == mode
                        && needRegister
                        && FingerAuthHelper.isFingerprintSkipped(context)) {
                    notifyResult(3, accessToken);
                } else {
                    if (!FingerManager.isIfaaSupported(context)) {
                        notifyResult(7, accessToken);
                    } else {
                        // All launch parameters reach the activity through AuthConfig, and they
                        // are stored before startActivity so the state is already set when it
                        // starts.
                        AuthConfig.FingerStateListener stateListener = new AuthConfig.FingerStateListener();
                        stateListener.accessToken = accessToken;
                        stateListener.exitAuth = exitAuth;
                        stateListener.appId = appId;
                        stateListener.appKey = appKey;
                        stateListener.mode = mode;
                        // Outside mode 0, needRegister keeps the listener's default.
                        if (0 == mode) {
                            stateListener.needRegister = needRegister;
                        }
                        AuthConfig.setFingerState(stateListener);
                        ActivityUtils.startActivity(context, "cn.com.chinatelecom.account.finger.ui.FingerActivity");
                    }
                }
            }
        }
    }

    /**
     * 功能描述: 关闭指纹支付功能
     *
     * @params [context, accessToken, commonListener]
     * @return void
     */
    public static void closeFinger(Context context, String accessToken, FingerCommonListener commonListener) {
        // With a null listener there is nowhere to report, so the call returns without any
        // callback.
        if (commonListener == null) {
            return;
        }
        if (context == null || TextUtils.isEmpty(accessToken)) {
            commonListener.onFail(-600401,
                    FingerStateCodeDescription.getCodeDescription(-600401));
            return;
        }

        // Lost network is reported as 9 with a fixed message instead of a description lookup.
        if (!NetworkStateUtil.isNetworkAvailable(context)) {
            commonListener.onFail(9, "网络不可用");
            return;
        }
        try {
            // Any exception from building the manager or from cancelling becomes -600400, carrying
            // the exception's message.
            FingerManager manager = new FingerManager(context, AuthConfig.getAppId(), AuthConfig.getAppKey());
            manager.cancelFinger(context, accessToken, commonListener);
        } catch (Exception e) {
            e.printStackTrace();
            commonListener.onFail(-600400, e.getMessage());
        }
    }

    /**
     * 功能描述: 指纹免密支付
     */
    public static void fingerAuth(Context context, String accessToken, boolean exitAuth, String appId, String appKey, int mode, AuthResultListener listener) {
        // Always passes needRegister as false, so the skip check in startAuth never applies to
        // authentication.
        startAuth(context, accessToken, exitAuth, appId, appKey, mode, false, listener);
    }


    /**
     * The code drives both result and msg; the message comes from FingerStateCodeDescription, and
     * the model is dispatched with false as the second argument.
     */
    private static void notifyResult(int code, String accessToken) {
        AuthResultModel authResultModel = new AuthResultModel();
        authResultModel.result = code;
        authResultModel.accessToken = accessToken;
        authResultModel.msg = FingerStateCodeDescription.getCodeDescription(code);
        AuthResultDispatcher.dispatch(authResultModel, false);
    }

    /**
     * 单例
     */
    public static FingerApi getInstance() {
        // The first check avoids locking once the instance exists; the second check, inside the
        // lock, stops two threads from both creating one.
        if (null == instance) {
            synchronized (FingerApi.class) {
                if (null == instance) {
                    instance = new FingerApi();
                }
            }
        }
        return instance;
    }

    /**
     * 获取是否本地注册信息，该接口不联网同步服务端
     *
     * @return true：表示本地已注册。false 表示本地未注册
     */
    public static boolean localGetRegStatus(Context context, String accessToken) {
        // A missing context or token and any exception all yield false, so false does not tell
        // "not registered" apart from an error.
        if (null == context || TextUtils.isEmpty(accessToken)) {
            return false;
        } else {
            try {
                FingerManager manager = new FingerManager(context, AuthConfig.getAppId(), AuthConfig.getAppKey());
                return manager.isRegisteredLocally(context, accessToken);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * 获取指纹支付状态
     *
     * @param commonListener 获取指纹支付状态的回调
     */
    public static void getRegStatus(Context context, String accessToken, FingerCommonListener commonListener) {
        // Uses the same guard order as closeFinger: null listener, bad input (-600401), no network
        // (9), then queryRegisterStatus, whose outcome arrives on commonListener.
        if (commonListener == null) {
            return;
        }
        if (context == null || TextUtils.isEmpty(accessToken)) {
            commonListener.onFail(
                    -600401,
                    FingerStateCodeDescription.getCodeDescription(-600401));
            return;
        }

        if (!NetworkStateUtil.isNetworkAvailable(context)) {
            commonListener.onFail(9, "网络不可用");
            return;
        }
        try {
            FingerManager manager = new FingerManager(context, AuthConfig.getAppId(), AuthConfig.getAppKey());
            manager.queryRegisterStatus(context, commonListener, accessToken);
        } catch (Exception e) {
            e.printStackTrace();
            commonListener.onFail(-600400, e.getMessage());
        }
    }

    /**
     * 功能描述: 判断当前设备是否支持天翼指纹支付能力
     *
     * @params [context]上下文
     * @return boolean
     */
    public static boolean isSupportIFAA(Context context) {
        return FingerManager.isIfaaSupported(context);
    }

    /**
     * 功能描述: 启动指纹支付的注册功能
     *
     * @params [context：上下文参数, appId：开发者ID, appKey：开发者密钥, openFinger, listener]
     * @return void
     */

    public static void registerFinger(Context context, String appId, String appKey, boolean openFinger, AuthResultListener listener) {
        // Uses mode 0, where startAuth does not require an access token, so the literal token
        // string only travels into the config and the result models; openFinger becomes
        // needRegister.
        startAuth(context, "null", false, appId, appKey, 0, openFinger, listener);
    }
}
