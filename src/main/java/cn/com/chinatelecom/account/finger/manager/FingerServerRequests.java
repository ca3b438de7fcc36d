/*
 * Wraps FingerServerApi calls for registration, cancellation, status, authentication and result
 * reporting behind FingerCommandListener or FingerAuthListener callbacks. Each public request
 * method returns silently on a null listener and reports -60401 with an empty message on missing
 * input. Otherwise it hands a Runnable to the inherited execute, which later calls a private
 * worker. Workers call FingerServerApi synchronously, map a failed or non-zero result to -60400
 * with a fixed message, and report success with code 0, or 60000 for status. Listeners are
 * therefore called from whatever thread execute runs the task on.
 */
package cn.com.chinatelecom.account.finger.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.finger.listener.FingerAuthListener;
import cn.com.chinatelecom.account.finger.listener.FingerCommandListener;
import cn.com.chinatelecom.account.finger.model.AuthResponeModel;
import cn.com.chinatelecom.account.finger.model.CheckStatusModel;
import cn.com.chinatelecom.account.finger.model.DeRegModel;
import cn.com.chinatelecom.account.finger.model.GetOrderModel;
import cn.com.chinatelecom.account.finger.model.ResponseModel;
import cn.com.chinatelecom.account.finger.request.FingerServerApi;
import cn.com.chinatelecom.account.finger.utils.FingerAuthHelper;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtils;
import cn.com.chinatelecom.account.lib.base.manager.BaseAsyncManager;

public class FingerServerRequests extends BaseAsyncManager {

    /**
     * 获取注册指令，并且回调
     */
    private static void fetchRegisterOrder(Context context, String accessToken, FingerCommandListener commandListener, String signExtra, String appId, String appKey, String interFaceNo) {
        // Success needs only result 0, and the server_response string is forwarded as the message.
        GetOrderModel orderModel = FingerServerApi.getRegisterOrder(context, accessToken, signExtra, appId, appKey, interFaceNo);
        if (commandListener != null) {
            if (orderModel.result != 0) {
                commandListener.onError(-60400, "获取注册指令失败");
            } else {
                commandListener.onSuccess(0, orderModel.server_response);
            }

        }
    }

    /**
     * 获取注销指令，并且回调
     */
    private static void fetchCancelOrder(Context context, String accessToken, String signextra, FingerCommandListener commandListener, String appId, String appKey, String interFaceNo, String idmode) {
        DeRegModel orderModel = FingerServerApi.cancelOrder(context, accessToken, signextra, appId, appKey, interFaceNo, idmode);
        // A cancel order counts only if all four hold: a model came back, result is 0,
        // server_response is non-empty and cancleState is 1. Every other case gives the same
        // -60400 error.
        if (orderModel == null || orderModel.result != 0 || TextUtils.isEmpty(orderModel.server_response) || 1 != orderModel.cancleState) {
            if (commandListener != null) {
                commandListener.onError(-60400, "获取注销指令失败");
            }
        } else {
            if (commandListener != null) {
                commandListener.onSuccess(0, orderModel.server_response);
            }
        }
    }


    /**
     * 发送获取注册请求的任务
     *
     * @param context         执行的上下文
     * @param accessToken     AccessToken
     * @param commandListener 执行的回调
     */
    public static void requestRegisterOrder(final Context context, final String signExtra, final String appId, final String accessToken, FingerCommandListener commandListener, final String appKey, final String interFaceNo) {
        // A null listener ends the call with no callback, since there is nowhere to report.
        if (commandListener == null) {
            return;
        }
        // All six inputs are required; if any one is missing, onError(-60401, "") fires without
        // contacting the server.
        if (TextUtils.isEmpty(accessToken)
                || context == null
                || TextUtils.isEmpty(signExtra)
                || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(interFaceNo)) {
            commandListener.onError(-60401, "");
            return;
        }

        // The parameter is copied into a final local so that the anonymous Runnable can capture
        // it.
        final FingerCommandListener finalCommandListener = commandListener;
        execute(new Runnable() {
            @Override
            public void run() {
                fetchRegisterOrder(context, accessToken, finalCommandListener, signExtra, appId, appKey, interFaceNo);
            }
        });
    }

    /**
     * 功能描述: 发送获取注销指令请求
     *
     * @params [context, appId, appKey, accessToken, signextra, interFaceNo, idmode, commandListener]
     * @return void
     */

    public static void requestCancelOrder(final Context context, final String appId, final String appKey, final String accessToken,
                                          final String signextra, final String interFaceNo, final String idmode,
                                          FingerCommandListener commandListener) {
        if (commandListener == null) {
            return;
        }
        // Here idmode is also required, making seven checks in all.
        if (TextUtils.isEmpty(accessToken)
                || context == null
                || TextUtils.isEmpty(signextra)
                || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(appKey)
                || TextUtils.isEmpty(interFaceNo)
                || TextUtils.isEmpty(idmode)) {
            commandListener.onError(-60401, "");
            return;
        }

        final FingerCommandListener finalCmdListener = commandListener;
        execute(new Runnable() {
            @Override
            public void run() {
                fetchCancelOrder(context, accessToken, signextra, finalCmdListener, appId, appKey, interFaceNo, idmode);
            }
        });
    }

    /**
     * 功能描述: 发送指纹开通状态请求状态
     *
     * @params [context, appId, appKey, accessToken, listener, interFaceNo, signExtra]
     * @return void
     */
    public static void requestRegisterStatus(final Context context, final String appId, final String appKey, final String accessToken,
                                             final FingerCommandListener listener, final String interFaceNo, String signExtra) {
        // accessToken is not checked here, so a status query can be sent without one.
        if (listener == null) {
            return;
        }
        if (context == null
                || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(appKey)
                || TextUtils.isEmpty(interFaceNo) || TextUtils.isEmpty(signExtra)) {
            listener.onError(-60401, "");
            return;
        }
        // No network is reported with the same -60401 as bad input, so callers cannot tell the two
        // apart by code.
        if (!NetworkUtils.hasNetwork(context)) {
            listener.onError(-60401, "");
            return;
        }
        final FingerCommandListener finalKjlistener = listener;
        execute(new Runnable() {
            @Override
            public void run() {
                // 调用回调接口
                checkRegisterStatus(context, accessToken, finalKjlistener, appId, appKey, interFaceNo, signExtra);
            }
        });

    }

    /**
     * 功能描述: 上报注册结果给服务，并回调接口
     *
     * @params [context, appId, appKey, accessToken, resultBase64, commandListener, idMode, interFaceNo]
     * @return void
     */

    public static void requestReportRegister(final Context context, String appId, String appKey, final String accessToken, final String resultBase64,
                                             FingerCommandListener commandListener, String idMode, String interFaceNo) {
        if (commandListener == null) {
            return;
        }
        // accessToken is not among the required inputs; resultBase64, context, appId, appKey,
        // idMode and interFaceNo are.
        if (TextUtils.isEmpty(resultBase64)
                || context == null
                || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(idMode) || TextUtils.isEmpty(interFaceNo)) {
            commandListener.onError(-60401, "");
            return;
        }

        final FingerCommandListener finalCmdListener = commandListener;
        execute(new Runnable() {
            @Override
            public void run() {
                // 调用注册注销接口，执行注册
                reportRegisterResult(context, accessToken, resultBase64, finalCmdListener, appId, appKey, idMode, interFaceNo);
            }
        });
    }

    /**
     * 功能描述: 获取认证指令，并回调接口
     *
     * @params [context, appId, appKey, accessToken, signextra, signextra1, commandListener, interFaceNo]
     * @return void
     */

    public static void requestAuthOrder(final Context context, final String appId, final String appKey, final String accessToken, final String signextra, final String signextra1, FingerCommandListener commandListener, final String interFaceNo) {
        if (commandListener == null) {
            return;
        }
        // signextra and signextra1 are not validated and may be empty when passed on.
        if (TextUtils.isEmpty(accessToken)
                || context == null
                || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(appKey)
                || TextUtils.isEmpty(interFaceNo)) {
            commandListener.onError(-60401, "");
            return;
        }

        final FingerCommandListener finalCmdListener = commandListener;
        execute(new Runnable() {
            @Override
            public void run() {
                fetchAuthOrder(context, accessToken, signextra, signextra1, finalCmdListener, appId, appKey, interFaceNo);
            }
        });
    }

    /**
     * 功能描述: 上报认证结果给服务，并回调接口
     *
     * @params [context, appId, appKey, accessToken, authRslt, authListener, isReAuth, interFaceNumber, idMode]
     * @return void
     */
    public static void requestReportAuth(final Context context, String appId, String appKey, final String accessToken, final String authRslt,
                                         FingerAuthListener authListener, String isReAuth, String interFaceNumber, String idMode) {
        if (authListener == null) {
            return;
        }

        // Only authRslt, accessToken, context, appId and appKey are required; isReAuth,
        // interFaceNumber and idMode pass through unchecked.
        if (TextUtils.isEmpty(authRslt)
                || TextUtils.isEmpty(accessToken)
                || context == null
                || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(appKey)) {
            authListener.onError(-60401, "");
            return;
        }

        final FingerAuthListener finalAuthlistener = authListener;
        execute(new Runnable() {
            @Override
            public void run() {
                reportAuthResult(context, accessToken, authRslt, finalAuthlistener, appId, appKey, isReAuth, interFaceNumber, idMode);
            }
        });

    }

    // 获取认证指令
    private static void fetchAuthOrder(final Context context, final String accessToken, final String appId, final String appKey, FingerCommandListener commandListener, String extra, String extra1, String secondSign) {
        // 获取指令
        GetOrderModel orderModel = FingerServerApi.getAuthOrder(context, accessToken, appId, appKey, extra, extra1, secondSign);
        // A null model and a non-zero result share one error, -60400.
        if ((orderModel == null) || (orderModel.result != 0)) {
            if (commandListener != null) {
                commandListener.onError(-60400, "获取认证指令失败");
            }
        } else {
            if (commandListener != null) {
                commandListener.onSuccess(0, orderModel.server_response);
            }
        }
    }

    /**
     * 功能描述: 上报注册结果并保存token，通知回调方
     *
     * @params [context, accessToken, regRsltBase64, registerListener, appId, appKey, signExtra, signExtra1]
     * @return void
     */
    private static void reportRegisterResult(Context context, String accessToken, String regRsltBase64, FingerCommandListener registerListener, String appId, String appKey, String signExtra, String signExtra1) {
        ResponseModel responseModel = FingerServerApi.reportRegister(context, regRsltBase64, accessToken, appId, appKey, signExtra, signExtra1);
        if ((responseModel == null)
                || (responseModel.result != 0)) {
            if (registerListener != null) {
                registerListener.onError(-60400, "上报注册结果失败");
            }
        } else {
            // The listener hears of success, with a null message, before the token is written
            // locally.
            if (registerListener != null) {
                registerListener.onSuccess(0, null);
            }
            // 将token保存到本地
            if (context != null && !TextUtils.isEmpty(responseModel.token)) {
                // The token is stored only when the server returned a non-empty one; otherwise
                // success is still reported and nothing is saved.
                FingerAuthHelper.saveIfaaToken(context, responseModel.token, signExtra);
            }
        }
    }

    /**
     * 功能描述: 上报认证结果
     *
     * @params [context, accessToken, authRestltBase64, fingerAuthListener, extra, extra1, isReAuth, extra2, extra3]
     * @return void
     */
    private static void reportAuthResult(Context context, String accessToken, String authRestltBase64, FingerAuthListener fingerAuthListener, String extra, String extra1, String isReAuth, String extra2, String extra3) {
        // The first report passes false as the sixth argument; only the -40004 retry below passes
        // true.
        AuthResponeModel responseModel = FingerServerApi.reportAuth(context, authRestltBase64, accessToken, extra, extra1, false, isReAuth, extra2, extra3);
        if ((responseModel == null)) {
            if (fingerAuthListener != null) {
                fingerAuthListener.onError(-60400, "上报认证结果失败");
            }
            return;
        }
        // Success needs both result 0 and authResult true; result 0 with authResult false falls to
        // the final else and fails.
        if ((0 == responseModel.result) && (responseModel.authResult)) {
            if (fingerAuthListener != null) {
                fingerAuthListener.onSuccess(0, responseModel);
            }
        } else if (responseModel.result == -40004) {
            // 返回 -40004 时将标记置为 true 再上报一次
            AuthResponeModel responseModel2 = FingerServerApi.reportAuth(context, authRestltBase64, accessToken, extra, extra1, true, isReAuth, extra2, extra3);
            // The retry happens at most once. If the first reply is -40004 and the second has
            // result 0 with authResult true, onSuccess(0, responseModel2) fires; any other second
            // reply, null included, gives -60400.
            if ((responseModel2 != null) && (0 == responseModel2.result) && (responseModel2.authResult)) {
                if (fingerAuthListener != null) {
                    fingerAuthListener.onSuccess(0, responseModel2);
                }
            } else {
                if (fingerAuthListener != null) {
                    fingerAuthListener.onError(-60400, "上报认证结果失败");
                }
            }
        } else {
            if (fingerAuthListener != null) {
                fingerAuthListener.onError(-60400, "上报认证结果失败");
            }
        }
    }


    /**
     * 功能描述: 查询指纹开通状态，并回调接口
     *
     * @params [context, accessToken, statusListener, extra, extra1, interFaceNo, signExtra]
     * @return void
     */
    private static void checkRegisterStatus(Context context, String accessToken,
                                            FingerCommandListener statusListener, String extra, String extra1, String interFaceNo, String signExtra) {
        CheckStatusModel statusModel = FingerServerApi.checkStatus(context, accessToken, extra, extra1, interFaceNo, signExtra);

        // A null statusListener is folded into this check, so it falls to the else branch, where
        // it is checked again and nothing is called.
        if ((statusModel != null) && (statusModel.result == 0) && (statusListener != null)) {
            // applyState decides the outcome: 1 gives onSuccess(60000, ifaaToken), 0 gives -60003,
            // and any other value gives -60004.
            int status = statusModel.applyState;
            // 服务器端已注册
            if (status == 1) {
                statusListener.onSuccess(60000, statusModel.ifaaToken);
            } else if (status == 0) {
                statusListener.onError(-60003, "已经注册（本地注册，服务端没有注册）");
            } else {
                statusListener.onError(-60004, "查询结果异常");
            }
        } else {
            if (statusListener != null) {
                statusListener.onError(-60400, "访问查询结果失败");
            }
        }
    }
}
