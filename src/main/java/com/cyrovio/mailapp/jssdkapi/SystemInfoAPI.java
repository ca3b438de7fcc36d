/*
 * Exposes device and system functions to JavaScript running in a web view. Each
 * @JavascriptInterface method receives the call's argument object, a JSONObject where parameters
 * are read, plus a CompletionHandler, and reports the outcome through JSSDKManager.doSuccess or
 * doFail under the "SystemInfo" namespace. The constructor adds the exposed method names to
 * JSSDKManager's shared registration list. Methods that touch the window, start activities or
 * change settings cast the stored Context to Activity and post their work to the UI thread.
 * scanCode only starts the scanner and keeps its handler in a static field for when the scan
 * activity returns.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.NetworkUtils;
import com.cn21.okjsbridge.CompletionHandler;
import com.cyrovio.mailapp.AnimRes;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.qrcode.activity.CaptureActivity;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoAPI {
    public static final String NAME_SPACE = "SystemInfo";
    private final String CLIP_LABEL = "ClipBoard";//剪切板标签
    private final String TAG = SystemInfoAPI.class.getSimpleName();

    private Context mContext;
    /**
     * Static, so the handler outlives this instance; each scanCode call overwrites it, so only the
     * latest scan request's handler is kept.
     */
    public static CompletionHandler<String> mCompletionHandler;
    /**
     * Read from the scan request's "needResult"; keeps its previous value (0 at start) when the
     * argument lacks it or is not a JSONObject.
     */
    public int scanNeedResult = 0;
    /**
     * Request code given to startActivityForResult for the scan activity, so its result can be
     * matched when it comes back.
     */
    public static final int SCAN_REQUEST_CODE = 100;

    /**
     * Several methods cast this context to Activity, and scanCode casts it to K9Activity, so those
     * calls throw ClassCastException for any other context.
     */
    public SystemInfoAPI(Context context) {
        mContext = context;
        //注册sdk接口至 注册表
        List<String> name_spaces = JSSDKManager.mJsSdkRegisterApiList;
        // When the registry is null nothing is registered; each construction appends the same
        // names again.
        if (name_spaces != null) {
            name_spaces.add("getSystemInfo");
            name_spaces.add("getNetworkType");
            name_spaces.add("getClipboardData");
            name_spaces.add("setClipboardData");
            name_spaces.add("setScreenBrightness");
            name_spaces.add("getScreenBrightness");
            name_spaces.add("setKeepScreenOn");
            name_spaces.add("vibrateLong");
            name_spaces.add("vibrateShort");
            name_spaces.add("scanCode");
            name_spaces.add("sendAction");
        }
    }

    /**
     * SystemInfo.getSystemInfo
     * 获取系统信息同步接口
     * 系统信息：手机型号/应用包名/应用版本/平台/系统版本/SDK版本号/语言
     */
    @JavascriptInterface
    public void getSystemInfo(Object msg, CompletionHandler<String> handler) {
        // getPackageInfo can throw NameNotFoundException, which the broad catch turns into a
        // doFail answer; SDKVersion is stored as an int, the other values as strings.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("appPackage", mContext.getPackageName());
            jsonObject.put("version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            jsonObject.put("platform", "Android");
            jsonObject.put("system", Build.VERSION.RELEASE);
            jsonObject.put("SDKVersion", Build.VERSION.SDK_INT);
            jsonObject.put("language", Locale.getDefault().getLanguage());
            JSSDKManager.doSuccess(NAME_SPACE, "getSystemInfo", jsonObject, handler);
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "getSystemInfo", handler);
        }
    }

    /**
     * SystemInfo.getNetworkType
     * 获取网络状态 同步接口
     * 参数：无
     * 返回：networkType
     */
    @JavascriptInterface
    public void getNetworkType(Object msg, CompletionHandler<String> handler) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("networkType", NetworkUtils.getNetworkType(mContext));
            JSSDKManager.doSuccess(NAME_SPACE, "getNetworkType", jsonObject, handler);
        } catch (JSONException e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "getNetworkType", handler);
        }
    }

    /**
     * getClipboardData
     * 作用：获取剪切板内容
     * 参数:无
     * 返回值，data
     */
    @JavascriptInterface
    public void getClipboardData(Object r, CompletionHandler<String> h) {
        Log.d(TAG, "getClipboardData()");
        try {
            ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // An absent clip or an item without text throws inside the try, so those cases are
            // answered with doFail rather than an empty string.
            ClipData clipData = clipboardManager.getPrimaryClip();
            String content = clipData.getItemAt(0).getText().toString();
            Log.d(TAG, "getClipboardData()，content=" + content);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", content);

            JSSDKManager.doSuccess(NAME_SPACE, "getClipboardData", jsonObject, h);
        } catch (Exception ex) {
            ex.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "getClipboardData", h);
        }
    }

    /**
     * setClipboardData
     * 作用：设置剪切板内容
     * 参数 ：data
     */
    @JavascriptInterface
    public void setClipboardData(Object r, CompletionHandler<String> h) {
        try {
            // The argument must be a JSONObject holding a "data" string; otherwise the cast or
            // getString throws and the call fails.
            JSONObject json = (JSONObject) r;
            String content = json.getString("data");

            ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only plain text is stored, labelled with CLIP_LABEL, and it replaces the current
            // primary clip.
            ClipData clipData = ClipData.newPlainText(CLIP_LABEL, content);
            clipboardManager.setPrimaryClip(clipData);

            JSSDKManager.doSuccess(NAME_SPACE, "setClipboardData", null, h);
        } catch (Exception ex) {
            ex.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "setClipboardData", h);
        }
    }

    /**
     * getScreenBrightness
     * 作用：获取屏幕亮度  同步接口
     * 参数 ：无
     * 返回：value
     */
    @JavascriptInterface
    public void getScreenBrightness(Object r, CompletionHandler<String> h) {
        Log.d(TAG, "getScreenBrightness()");
        try {
            // The system setting is an integer from 0 to 255 read as a float; 0.5f applies only
            // when the setting is missing, giving 0.5/255, which formats as "0.00".
            float brightness = Settings.System.getFloat(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0.5f);
            float p = 255;
            // Scales to the range 0 to 1 and rounds to two decimals as a string, e.g. 128 gives
            // 0.50196, returned as "0.50".
            float scale = brightness / p;
            String value = new DecimalFormat("0.00").format(scale);
            Log.d(TAG, "getScreenBrightness()，brightness=" + brightness + "，scale=" + scale + "，value=" + value);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("value", value);
            JSSDKManager.doSuccess(NAME_SPACE, "getScreenBrightness", jsonObject, h);
        } catch (JSONException ex) {
            ex.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "getScreenBrightness", h);
        }
    }

    /**
     * setScreenBrightness
     * 作用：设置屏幕亮度
     * 参数 ：float
     * 返回：无
     */
    @JavascriptInterface
    public void setScreenBrightness(final Object msg, final CompletionHandler<String> handler) {
        if (!((Activity) mContext).isFinishing()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // WRITE_SETTINGS is a special permission from Android 6.0 (API 23): apps
                        // check it with Settings.System.canWrite, and users grant it on a settings
                        // screen, not through a runtime dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0及以上版本需要判断修改设置的权限
                            if(Settings.System.canWrite(mContext)){//6.0判断数否有edit system settings的权限
                                Log.d(TAG,"setScreenBrightness() -> android.permission.WRITE_SETTINGS权限已授权");
                                // Expects "value" as a string from 0 to 1, the same scale
                                // getScreenBrightness returns; e.g. "0.5" gives (int) 127.5 = 127
                                // written to the setting.
                                Float b = Float.parseFloat(((JSONObject)msg).getString("value"));
                                Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (b * 255));

                                JSSDKManager.doSuccess(NAME_SPACE, "setScreenBrightness", null, handler);

                            }else{
                                Log.d(TAG,"setScreenBrightness() -> android.permission.WRITE_SETTINGS权限未授权");
                                CommonUtils.showShortToast(mContext,"请先授予修改系统设置权限");
                                // The call is failed before the settings screen opens, so the
                                // JavaScript caller must call again after the permission is
                                // granted.
                                JSSDKManager.doFail(NAME_SPACE, "setScreenBrightness", handler);
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" data URI opens the write-settings page for this
                                // app rather than a general list.
                                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        JSSDKManager.doFail(NAME_SPACE, "setScreenBrightness", handler);
                    }
                }
            });
        }
    }

    /**
     * setKeepScreenOn
     * 作用：设置屏幕常亮
     * 参数 ：无
     * 返回：无
     */
    @JavascriptInterface
    public void setKeepScreenOn(Object r, final CompletionHandler<String> h) {
        if (!((Activity) mContext).isFinishing()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        JSSDKManager.doSuccess(NAME_SPACE, "setKeepScreenOn", null, h);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        } else {
            // Only a finishing activity is answered with a failure; an exception inside the posted
            // task is only logged.
            JSSDKManager.doFail(NAME_SPACE, "setKeepScreenOn", h);
        }
    }

    /**
     * vibrateLong
     * 使手机发生较长时间的振动（2000ms）
     * 无参数、返回值，同步方法
     */
    @JavascriptInterface
    public void vibrateLong(Object r, CompletionHandler<String> h) {
        // Success is reported even when no vibrator service is available.
        Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0 (API 26) a VibrationEffect is used: one shot of 2000 ms at
                // amplitude 100 on the 1 to 255 scale; older versions use the duration-only call.
                vibrator.vibrate(VibrationEffect.createOneShot(2000, 100));
            } else {
                vibrator.vibrate(2000);
            }
        }
        JSSDKManager.doSuccess(NAME_SPACE, "vibrateLong", null, h);
    }

    /**
     * vibrateShort
     * 使手机发生较短时间的振动（500ms）
     * 无参数、返回值，同步方法
     */
    @JavascriptInterface
    public void vibrateShort(Object msg, CompletionHandler<String> handler) {
        Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Same scheme as vibrateLong, with a 500 ms one shot at amplitude 100.
                vibrator.vibrate(VibrationEffect.createOneShot(500, 100));
            } else {
                vibrator.vibrate(500);
            }
        }
        JSSDKManager.doSuccess(NAME_SPACE, "vibrateShort", null, handler);
    }

    /**
     * Starts the scan activity once camera and storage permissions pass; this method never answers
     * the handler itself, which is stored first so it is set when the activity returns with
     * SCAN_REQUEST_CODE.
     */
    @JavascriptInterface
    public void scanCode(Object msg, CompletionHandler<String> handler) {
        mCompletionHandler = handler;
        try {
            JSONObject jsonObject = (JSONObject) msg;
            // A missing or invalid flag is only logged, so the scan still starts.
            scanNeedResult = jsonObject.getInt("needResult");//是否需要返回结果
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((K9Activity) mContext).requestPermissionsWithCallback(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionResultHandler() {
            @Override
            public void onPass() {
                // The permission callback can arrive after the activity began finishing, so this
                // is checked again before the scanner starts.
                if (!((Activity) mContext).isFinishing()) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(mContext, CaptureActivity.class);
                            ((Activity) mContext).startActivityForResult(intent, SCAN_REQUEST_CODE);
                            // Applies a custom enter animation through overridePendingTransition,
                            // available from API level 5, while the outgoing screen fades out.
                            if (Build.VERSION.SDK_INT >= 5) {
                                ((Activity) mContext).overridePendingTransition(AnimRes.enterAnim, android.R.anim.fade_out);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens MainActivity with the given "action" string as the intent's data URI, then finishes
     * the current activity.
     */
    @JavascriptInterface
    public void sendAction(Object msg, CompletionHandler<String> handler) {
        try {
            JSONObject json = (JSONObject) msg;
            String action = json.getString("action");
            // getString throws on a missing key, which the catch answers as a failure; a present
            // but empty value is failed here.
            if (TextUtils.isEmpty(action)) {
                JSSDKManager.doFail(NAME_SPACE, "sendAction", handler);
                return;
            }
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setData(Uri.parse(action));
            mContext.startActivity(intent);
            // MainActivity is started before the current activity finishes, and success is
            // reported after both steps.
            if (!((Activity) mContext).isFinishing()) {
                ((Activity) mContext).finish();
            }
            JSSDKManager.doSuccess(NAME_SPACE, "sendAction", null, handler);
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "sendAction", handler);
        }
    }

}
