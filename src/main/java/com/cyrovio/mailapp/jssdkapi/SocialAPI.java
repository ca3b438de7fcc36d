/*
 * Bridges JavaScript calls from a web page to the WeChat and Alipay SDKs. The calls cover
 * launching and sharing mini programs, sharing a page, starting payments, Alipay authorization,
 * and sharing an invoice attachment as an image. Each bridge method parses a JSONObject body and
 * does its work on the UI thread, a new thread or an executor task. Results go back through
 * JSSDKManager.doSuccess or doFail with the caller's CompletionHandler. Payment and authorization
 * keep the handler, pay type and order id in static fields, so the background task that finishes
 * later can still answer the page. Most paths cast mContext to Activity, so the context passed in
 * must be an Activity.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import app.crypto.AesCipher;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.msclib.Helper;
import com.cn21.okjsbridge.CompletionHandler;
import com.cyrovio.mail189.wxapi.WXShareHelper;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.activity.ShareDialog;
import com.cyrovio.mailapp.alipay.AuthResult;
import com.cyrovio.mailapp.fragment.WebPageActivityFragment;
import com.cyrovio.mailapp.mailapi.Mail189StoreAgent;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与微信、支付宝平台交互的jsSDK接口类<br>
 */
public class SocialAPI {

    private static final String TAG = "SocialAPI";

    /**
     * Namespace passed to every JSSDKManager doSuccess and doFail call in this class.
     */
    public static final String NAME_SPACE = "Social";

    private Context mContext;

    /**
     * Holds the handler of the latest startPay or authorizeAliPay call. It is static and
     * overwritten on each of those calls, so a task that finishes later answers whichever of those
     * calls came last.
     */
    public static CompletionHandler<String> mHandler;
    /**
     * Set by each startPay call from the body's type and orderId fields; orderId is echoed back in
     * the Alipay result built by AliPayTask.
     */
    public static String payType;
    public static String orderId;

    /**
     * Key string that invoiceWXShare uses to decrypt the account field; built once per instance
     * from Helper's bytes.
     */
    private String gateWayMasterSecret = new String(Helper.sa31d5());

    /**
     * Registers the six bridge method names with JSSDKManager's shared list, but only when that
     * list exists.
     */
    public SocialAPI(Context context) {
        mContext = context;
        List<String> mJsSdkRegisterApiList = JSSDKManager.mJsSdkRegisterApiList;
        if (mJsSdkRegisterApiList != null) {
            mJsSdkRegisterApiList.add("launchMiniProgram");
            mJsSdkRegisterApiList.add("shareAppMessage");
            mJsSdkRegisterApiList.add("shareMiniProgramMessage");
            mJsSdkRegisterApiList.add("startPay");
            mJsSdkRegisterApiList.add("authorizeAliPay");
            mJsSdkRegisterApiList.add("invoiceWXShare");
        }
    }

    /**
     * 打开小程序
     */
    @JavascriptInterface
    public void launchMiniProgram(final Object body, final CompletionHandler<String> handler) {
        // All three keys must be present: getString and getInt throw JSONException on a missing
        // key, and the catch answers with doFail. A context that is not an Activity also ends
        // here, through the ClassCastException.
        try {
            JSONObject json = (JSONObject) body;
            final String userName = json.getString("userName");
            final String path = json.getString("path");
            final int miniProgramType = json.getInt("miniprogramType");
            // If the activity is finishing, nothing is posted and the handler gets no reply.
            if (!((Activity) mContext).isFinishing()) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The WeChat API object is created and registered with the app id on every
                        // call before it is used.
                        IWXAPI api = WXAPIFactory.createWXAPI(mContext, mContext.getResources().getString(StringRes.wx_app_id));
                        api.registerApp(mContext.getResources().getString(StringRes.wx_app_id));
                        // When WeChat is missing, the page is told of the failure and the user
                        // sees a toast. Otherwise success is reported right after the request is
                        // sent, not when the mini program actually opens.
                        if (!api.isWXAppInstalled()) {
                            JSSDKManager.doFail(NAME_SPACE, "launchMiniProgram", handler);
                            CommonUtils.showShortToast(mContext, mContext.getResources().getString(StringRes.wx_not_installed));
                        } else {
                            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                            req.userName = userName; // 填小程序原始id
                            req.path = path;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                            req.miniprogramType = miniProgramType;// 可选打开 开发版，体验版和正式版
                            api.sendReq(req);
                            JSSDKManager.doSuccess(NAME_SPACE, "launchMiniProgram", null, handler);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "launchMiniProgram", handler);
        }
    }

    /**
     * 分享到微信好友
     */
    @JavascriptInterface
    public void shareAppMessage(final Object body, final CompletionHandler<String> handler) {
        try {
            JSONObject json = (JSONObject) body;
            // All four keys are required even though only title, desc and link reach ShareDialog;
            // a missing one ends in doFail.
            final String title = json.getString("title");
            final String desc = json.getString("desc");
            final String link = json.getString("link");
            //目前没有生效
            final String imgUrl = json.getString("imgUrl");
            if (!((Activity) mContext).isFinishing()) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success is reported as soon as the share dialog is requested, not after
                        // the user finishes sharing.
                        ShareDialog.share((Activity) mContext, link, desc, title, "", 4, 0);
                        JSSDKManager.doSuccess(NAME_SPACE, "shareAppMessage", null, handler);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "shareAppMessage", handler);
        }
    }
    /**
     * 分享小程序到微信好友
     */
    @JavascriptInterface
    public void shareMiniProgramMessage(final Object body, final CompletionHandler<String> handler) {
        try {
            // Every key below is required and miniprogramType must be an int; any missing or
            // mistyped field ends in doFail.
            JSONObject json = (JSONObject) body;
            final String title = json.getString("title");
            final String desc = json.getString("desc");
            final String imgUrl = json.getString("imgUrl");
            final String webpageUrl = json.getString("webpageUrl");
            final int miniprogramType = json.getInt("miniprogramType");
            final String userName = json.getString("userName");
            final String path = json.getString("path");

            if (!((Activity) mContext).isFinishing()) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
                        miniProgram.webpageUrl = webpageUrl; // 兼容低版本的网页链接
                        miniProgram.miniprogramType = miniprogramType;// 正式版:0，测试版:1，体验版:2
                        miniProgram.userName = userName;     // 小程序原始id
                        miniProgram.path = path;            //小程序页面路径
                        WXMediaMessage msg = new WXMediaMessage(miniProgram);
                        msg.title = title;                    // 小程序消息title
                        msg.description = desc;               // 小程序消息desc
                        // The cover image always comes from a bundled drawable, not from imgUrl,
                        // and is turned into JPEG bytes for thumbData.
                        Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), DrawableRes.mini_program_thumb);
                        byte[] thumbData = AvatarUtils.toJpegBytes(thumb, true);
                        msg.thumbData = thumbData;                   // 小程序消息封面图片，小于128k
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = CommonUtils.appendTimestamp("webpage");
                        req.message = msg;
                        // WXSceneSession sends the message to a chat with a friend.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        IWXAPI api = WXAPIFactory.createWXAPI(mContext, mContext.getResources().getString(StringRes.wx_app_id));
                        api.registerApp(mContext.getResources().getString(StringRes.wx_app_id));
                        api.sendReq(req);
                        // Success here only means the request was handed to the SDK.
                        JSSDKManager.doSuccess(NAME_SPACE, "shareMiniProgramMessage", null, handler);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "shareMiniProgramMessage", handler);
        }
    }

    /**
     * Starts a payment of the kind named by type. For "Wechat" (case-insensitive), a PayReq is
     * filled from params and sent on a new thread, and no reply is sent from this method. For
     * "Alipay", the order string goes to AliPayTask, which replies when it completes. Any other
     * type sends nothing. optString yields an empty string and optLong zero for missing fields,
     * but a missing params object throws and ends in doFail.
     */
    @JavascriptInterface
    public void startPay(Object msg, CompletionHandler<String> handler) {
        // The cast here sits before the try, so a body that is not a JSONObject throws out of the
        // method without reaching doFail.
        Log.d(TAG, "startPay() -> msg=" + ((JSONObject) msg).toString());
        // Saved before any parsing so that the Alipay task's completion can reach this handler.
        mHandler = handler;
        try {
            JSONObject jsonMsg = (JSONObject) msg;
            payType = jsonMsg.optString("type");
            orderId = jsonMsg.optString("orderId");
            if ("Wechat".equalsIgnoreCase(payType)) {
                JSONObject params = jsonMsg.getJSONObject("params");
                final String partnerId = params.optString("partnerid");
                final String prepayId = params.optString("prepayid");
                final String nonceStr = params.optString("noncestr");
                final long timestamp = params.optLong("timestamp");
                final String packageValue = params.optString("package");
                final String sign = params.optString("sign");
                // The API is created with a null app id and registered with the real id on the
                // next line.
                final IWXAPI wxApi = WXAPIFactory.createWXAPI(mContext, null);
                wxApi.registerApp(mContext.getResources().getString(StringRes.wx_app_id));
                Thread payThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        PayReq request = new PayReq();
                        request.appId = mContext.getResources().getString(StringRes.wx_app_id);
                        request.partnerId = partnerId;
                        request.prepayId = prepayId;
                        request.nonceStr = nonceStr;
                        // timeStamp is sent as a decimal string; for example, 12345 becomes
                        // "12345".
                        request.timeStamp = "" + timestamp;
                        request.packageValue = packageValue;
                        request.sign = sign;
                        request.extData = "";
                        wxApi.sendReq(request);
                    }
                });
                payThread.start();
            } else if ("Alipay".equalsIgnoreCase(payType)) {
                JSONObject params = jsonMsg.getJSONObject("params");
                String order = params.getString("order");
                // Runs on the app's default executor, with a fresh CancelRegistry for each call.
                new AliPayTask(new CancelRegistry(), order).executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor(), (Void[]) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "startPay", handler);
            Log.d(TAG, "startPay()，Exception=" + e.getMessage());
        }
    }

    /**
     * Runs the blocking Alipay payV2 call off the UI thread and hands its result map to
     * onPostExecute, which converts it to the reply format the page expects.
     */
    class AliPayTask extends AutoCancelTask<Void, Void, Object> {

        private String orderInfo;

        public AliPayTask(CancelRegistry heap, String orderInfo) {
            super(heap);
            this.orderInfo = orderInfo;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground: -> orderInfo :" + orderInfo);
            return new PayTask((Activity) mContext).payV2(orderInfo, true);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The raw result is cast to a String map. authResult.getResult() supplies the result
            // code and the Gson JSON of authResult becomes rawData. The static orderId and
            // mHandler are used, so the reply goes to the latest startPay.
            AuthResult authResult = new AuthResult((Map<String, String>) o, true);
            String strResult = new Gson().toJson(authResult);
            JSSDKManager.doSuccess(NAME_SPACE, "startPay", getPayResult("Alipay", authResult.getResult(), strResult, orderId), mHandler);
            Log.d(TAG, "AliPayTask -> onPostExecute()，strResult=" + strResult);
        }
    }

    /**
     * Builds the reply object {type, result, rawData, orderId}. Only the result "9000" is
     * rewritten to "0"; every other code passes through unchanged. For example, ("Alipay", "9000",
     * raw, "A1") gives result "0", while ("Alipay", "6001", raw, "A1") keeps "6001".
     */
    public static JSONObject getPayResult(String payType, String result, String rawData, String orderId) {
        if ("9000".equals(result)) {
            result = "0";
        }
        JSONObject response = new JSONObject();
        try {
            response.put("type", payType);
            response.put("result", result);
            response.put("rawData", rawData);
            response.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Starts Alipay authorization with authInfo in a background task. The reply comes later from
     * AuthorizeAliPayTask through the stored mHandler, and a missing authInfo ends in doFail.
     */
    @JavascriptInterface
    public void authorizeAliPay(Object jsonBody, CompletionHandler<String> handler) {
        mHandler = handler;
        try {
            JSONObject msg = (JSONObject) jsonBody;
            final String authInfo = msg.getString("authInfo");
            Log.d(TAG, "authorizeAliPay: -> authInfo :" + authInfo);
            new AuthorizeAliPayTask(new CancelRegistry(), authInfo).executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor(), (Void[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "authorizeAliPay", handler);
            Log.d(TAG, "authorizeAliPay()，Exception=" + e.getMessage());
        }
    }

    /**
     * Runs authV2 off the UI thread and replies with the whole SDK result serialized by Gson under
     * rawData, without rewriting any code.
     */
    class AuthorizeAliPayTask extends AutoCancelTask<Void, Void, Object> {
        private String authInfo;

        public AuthorizeAliPayTask(CancelRegistry heap, String authInfo) {
            super(heap);
            this.authInfo = authInfo;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground: -> authInfo :" + authInfo);
            return new AuthTask((Activity) mContext).authV2(authInfo, true);
        }

        @Override
        protected void onPostExecute(Object o) {
            String strResult = new Gson().toJson(o);
            Log.d(TAG, "onPostExecute: strResult :" + strResult);
            JSSDKManager.doSuccess(NAME_SPACE, "authorizeAliPay", getAuthResult(strResult), mHandler);
            Log.d(TAG, "authorizeAliPay -> onPostExecute()，strResult=" + strResult);
        }
    }

    /**
     * Wraps the given string as {"rawData": rawData}.
     */
    public static JSONObject getAuthResult(String rawData) {
        JSONObject response = new JSONObject();
        try {
            response.put("rawData", rawData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Decrypts the account field and acts only when it names the account currently held by
     * WebPageActivityFragment. In that case it saves the given attachment to a temp file and
     * shares it to WeChat as an image. Inside a K9Activity the storage write permission is
     * requested first, and on refusal a settings dialog appears. A mismatched account does nothing
     * and sends no reply; doFail is sent only when something in the try block throws, such as a
     * missing key or a decryption error.
     */
    @JavascriptInterface
    public void invoiceWXShare(Object msg, CompletionHandler<String> handler) {
        try {
            JSONObject jsonMsg = (JSONObject) msg;
            String encryptedAccount = jsonMsg.getString("account");
            String messageId = jsonMsg.getString("messageId");
            String fileName = jsonMsg.getString("fileName");
            int msId = jsonMsg.getInt("msId");
            int partId = jsonMsg.getInt("partId");
            String account = null;
            if (encryptedAccount != null) {
                // The decrypted bytes are read as UTF-8 and given a fixed domain suffix, forming
                // the address that is compared below.
                account = new String(AesCipher.decrypt(encryptedAccount, gateWayMasterSecret, "", "AES/ECB/PKCS7Padding"), "UTF-8") + "@mail.example";
            }
            Log.d(TAG, "invoiceWXShare: -> account :" + account + ",invoiceWXShare: -> messageId :" + messageId +
                    ",invoiceWXShare: -> msId :" + msId + ",invoiceWXShare: -> partId :" + partId);
            // Both values are read from WebPageActivityFragment's static fields.
            Account account1 = WebPageActivityFragment.currentAccount;
            final Activity activity = WebPageActivityFragment.currentActivity;
            if (account != null && account.equals(account1.getEmail())) {
                // Without a K9Activity there is no way to request the permission, so the task
                // starts at once.
                if (activity == null || !(activity instanceof K9Activity)) {
                    new InvoiceWXShareTask(new CancelRegistry(), account1, messageId, fileName, msId, partId)
                            .executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor(), (Void[]) null);
                } else {
                    final Account finalAccount = account1;
                    final String finalMessageId = messageId;
                    ((K9Activity) activity).requestPermissionsWithCallback(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 0, new PermissionResultHandler() {
                        @Override
                        public void onPass() {
                            new InvoiceWXShareTask(new CancelRegistry(), finalAccount, finalMessageId, fileName, msId, partId)
                                    .executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor(), (Void[]) null);
                        }

                        @Override
                        public void onFail() {
                            // After the base handling runs, the user is offered the app's
                            // permission settings.
                            super.onFail();
                            showPermissionSettingDialog(activity);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "invoiceWXShare", handler);
            Log.d(TAG, "invoiceWXShare()，Exception=" + e.getMessage());
        }
    }

    /**
     * Shows a permission dialog that cannot be dismissed by the back key or an outside tap. Its
     * confirm button opens the app's permission settings; cancel does nothing here.
     */
    private void showPermissionSettingDialog(final Activity activity) {
        final Dialog dialog = DialogUtils.showPermissionDialog(activity, false, true, new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView descTextView, Dialog permissionDialog) {
                CommonUtils.openPermissionSettings(activity);
            }

            @Override
            public void cancelClicked(TextView descTextView) {

            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    /**
     * Copies one attachment into the temp dir while a loading dialog is shown, then shares the
     * file as an image through WXShareHelper. A null File from doInBackground means no file was
     * written, and nothing is shared.
     */
    class InvoiceWXShareTask extends AutoCancelTask<Void, Void, File> {
        private Activity mActivity;
        private DialogUtils.LoadingDialog progressDialog = null;
        private String fileName;
        private String messageId;
        private int msId;
        private int partId;
        private Account account;

        InvoiceWXShareTask(CancelRegistry heap, Account account, String messageId, String fileName, int msId, int partId) {
            super(heap);
            this.account = account;
            this.messageId = messageId;
            this.msId = msId;
            this.partId = partId;
            this.fileName = fileName;

            // The task always uses mContext as its activity, not the currentActivity read in
            // invoiceWXShare.
            mActivity = (Activity) mContext;
        }

        /**
         * Reuses an existing dialog if it is hidden, otherwise creates a new one; nothing is shown
         * while the activity is finishing.
         */
        private void showLoadDialog(String text) {
            if (mActivity != null && !mActivity.isFinishing()) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                } else {
                    progressDialog = DialogUtils.showLoadingDialog(mActivity, text);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadDialog(mContext.getResources().getString(StringRes.loading));
        }

        @Override
        protected File doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground: -> account :" + account +
                    ",doInBackground: -> messageId :" + messageId +
                    ",doInBackground: -> msId :" + msId +
                    ",doInBackground: -> partId :" + partId);
            Mail189StoreAgent iStorageHandlerImpl = Mail189StoreAgent.forAccount(account);
            File file1 = null;
            try {
                java.io.InputStream in = iStorageHandlerImpl.openAttachment(messageId, msId, partId);
                File dir = AppStorage.getTempDir();
                // fileName comes from the page, so the resolved path is checked before anything is
                // written. A name like "../x.jpg" lands outside the temp dir and makes the task
                // return null.
                file1 = new File(dir, fileName);
                if (!isInsideDir(dir, file1)) {
                    in.close();
                    return null;
                }
                // The stream is copied in full to the file; any IOException, including
                // FileNotFoundException, makes the result null.
                OutputStream fos = new FileOutputStream(file1);
                IOUtils.copy(in, fos);
                in.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                file1 = null;
            } catch (IOException e) {
                e.printStackTrace();
                file1 = null;
            }
            return file1;
        }

        /**
         * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
         * separator is appended so a sibling directory with a shared prefix is rejected. With dir
         * /cache/tmp, /cache/tmp/a.jpg passes, but /cache/tmp2/a.jpg fails because it does not
         * start with "/cache/tmp/". A null dir falls back to the working directory.
         */
        private boolean isInsideDir(File dir, File file) throws IOException {
            String base = (dir == null ? new File("") : dir).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        }

        @Override
        protected void onPostExecute(File file) {
            Log.d(TAG, "InvoiceWXShareTask onPostExecute: result :" + file);
            // The dialog is dismissed first, so it closes whether or not a file was produced.
            progressDialog.dismiss();
            if (file != null) {
                IWXAPI api = WXAPIFactory.createWXAPI(mContext, mContext.getResources().getString(StringRes.wx_app_id));
                api.registerApp(mContext.getResources().getString(StringRes.wx_app_id));
                // Sharing happens only when WXShareHelper.checkWXInstalled returns true.
                if (WXShareHelper.checkWXInstalled(mContext, api)) {
                    String title = mContext.getResources().getString(StringRes.wx_share_title);
                    WXShareHelper.shareImage(api, mContext, file.getPath(), file.getName(), title, false);
                }
            }
        }
    }
}
