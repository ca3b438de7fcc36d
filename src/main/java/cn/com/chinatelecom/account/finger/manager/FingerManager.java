/*
 * Drives fingerprint registration, sign-in, status checks and deregistration for one app id and
 * key. Each flow checks local state, runs one sensor scan through scan(), then chains asynchronous
 * server requests whose callbacks end in the caller's listener. All scans share the single signal
 * field, so starting one stops the previous one, and cancel() can stop it from any thread. Local
 * registration state is two preference values per openId, the ifaa token and the device key:
 * isRegisteredLocally needs both, and forget() blanks both.
 */
package cn.com.chinatelecom.account.finger.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.chinatelecom.account.finger.listener.FingerAuthListener;
import cn.com.chinatelecom.account.finger.listener.FingerCancelListener;
import cn.com.chinatelecom.account.finger.listener.FingerCommandListener;
import cn.com.chinatelecom.account.finger.listener.FingerCommonListener;
import cn.com.chinatelecom.account.finger.listener.FingerRegisterListener;
import cn.com.chinatelecom.account.finger.listener.FingerStatusListener;
import cn.com.chinatelecom.account.finger.listener.FingerTokenListener;
import cn.com.chinatelecom.account.finger.model.AuthResponeModel;
import cn.com.chinatelecom.account.finger.utils.FingerAuthHelper;
import cn.com.chinatelecom.account.finger.utils.FingerStateCodeDescription;
import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.storage.PreferenceStore;
import cn.com.chinatelecom.account.lib.mulutils.StringUtil;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The device side of fingerprint sign-in. The sensor is Android's FingerprintManager (under
 * Robolectric its ShadowFingerprintManager stands in for the device). Registering an account
 * (openId) scans a finger, then gives the server a fresh device key in answer to its order; the
 * key and the registration's token (ifaa token) stay in the SDK's preferences. Signing in scans a
 * finger and answers the server's challenge with HMAC-SHA256 of that key; the server then issues a
 * new access token.
 */
public class FingerManager {

    /**
     * Prefix of the preference name: each account's key is stored under this followed by its
     * openId, so keys of different accounts never share a name.
     */
    private static final String DEVICE_KEY = "fingerKey";
    /**
     * Scan outcomes handed to Scan.done. They also serve as indexes into the two code tables
     * below, which is why they run from 0 to 4 in this order.
     */
    private static final int OK = 0, MISMATCH = 1, LOCKOUT = 2, LOCKED = 3, ERROR = 4;
    /**
     * Registration error codes indexed by outcome: MISMATCH (1) gives -60103, LOCKOUT (2) -60104,
     * LOCKED (3) -60101 and ERROR (4) -60113. Index 0 is never read because OK is handled before
     * the lookup.
     */
    private static final int[] REGISTER_CODES = {60199, -60103, -60104, -60101, -60113};
    /**
     * Sign-in counterparts of REGISTER_CODES in the same index order; for example, a lockout
     * during authenticate reports -60204.
     */
    private static final int[] AUTH_CODES = {60299, -60203, -60204, -60201, -60213};

    /**
     * Receives one scan's outcome on the main thread, because scan() hands the sensor a
     * main-looper Handler.
     */
    private interface Scan {
        void done(int outcome);
    }

    private final String appId, appKey;
    /**
     * Cancellation handle of the scan in progress, or null when none is running; cancel() and
     * scan() touch it under this object's lock.
     */
    private CancellationSignal signal;

    public FingerManager(Context context, String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * Returns null below API 23, where FingerprintManager does not exist, so every caller must
     * test for null before using it.
     */
    private static FingerprintManager sensor(Context context) {
        return Build.VERSION.SDK_INT >= 23 ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }

    /** The device has a fingerprint sensor. */
    public static boolean isSupported(Context context) {
        FingerprintManager fm = sensor(context);
        // A SecurityException from the sensor, as when the app lacks the fingerprint permission,
        // counts as no support instead of reaching the caller.
        try {
            return fm != null && fm.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean isIfaaSupported(Context context) {
        return isSupported(context);
    }

    /** Fingerprints are enrolled in the system, so registration can start at once. */
    public static boolean isRegisterMode(Context context) {
        FingerprintManager fm = sensor(context);
        try {
            // All three conditions must hold: a device that has the hardware but no enrolled
            // finger gives false.
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean hasEnrolledFingerprints(Context context) {
        return isRegisterMode(context);
    }

    public boolean isEnrolled(Context context) {
        return isRegisterMode(context);
    }

    public boolean isRegisteredLocally(Context context, String openId) {
        // Needs a non-empty openId plus both stored values; either value alone, as after an
        // incomplete registration, counts as not registered.
        return !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(FingerAuthHelper.getIfaaToken(context, openId))
                && !TextUtils.isEmpty(PreferenceStore.getString(context, DEVICE_KEY + openId, ""));
    }

    public boolean isRegistered(Context context, String openId) {
        return isRegisteredLocally(context, openId);
    }

    private static void forget(Context context, String openId) {
        // Empty strings, not removal, mark the account as forgotten; isRegisteredLocally treats an
        // empty value the same as a missing one.
        FingerAuthHelper.saveIfaaToken(context, "", openId);
        PreferenceStore.putString(context, DEVICE_KEY + openId, "");
    }

    private static String tokenFor(String openId) {
        // The SDK-wide access token, when set, is sent for every account; openId stands in only
        // when no token is set.
        String token = AuthConfig.getAccessToken();
        return TextUtils.isEmpty(token) ? openId : token;
    }

    private static String desc(int code) {
        return FingerStateCodeDescription.getCodeDescription(code);
    }

    /** Stops a running scan. */
    public synchronized void cancel() {
        // Set back to null after cancelling, so a second cancel(), or one with no scan running,
        // does nothing.
        if (signal != null) {
            signal.cancel();
            signal = null;
        }
    }

    /** Scans a finger: a mismatch is reported and the scan goes on; success or an error ends it. */
    private void scan(Context context, final Scan scan) {
        // Stops any scan still running so the new flow replaces the old one. The old scan then
        // ends with FINGERPRINT_ERROR_CANCELED, which the callback below ignores, so the old
        // listener hears nothing more.
        cancel();
        CancellationSignal s = new CancellationSignal();
        // Assigned under the lock, so a concurrent cancel() sees either the old signal or this
        // one.
        synchronized (this) {
            signal = s;
        }
        // A null crypto object means the scan only checks the finger and binds no key to it; the
        // Handler puts every callback on the main thread.
        sensor(context).authenticate(null, s, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                scan.done(OK);
            }

            @Override
            public void onAuthenticationFailed() {
                // The system keeps scanning after a mismatch, so done may be called again for the
                // same scan.
                scan.done(MISMATCH);
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
                // A cancellation, including the one caused by a later scan(), produces no outcome.
                if (code != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    // Temporary lockout, permanent lockout and any other error map to LOCKOUT,
                    // LOCKED and ERROR respectively.
                    scan.done(code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT ? LOCKOUT
                            : code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT ? LOCKED : ERROR);
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /** Registers openId: scan, the server's order, the device key in answer. Success: 60199. */
    public void register(final Context context, final FingerRegisterListener listener, final String openId) {
        // Nothing is scanned without an openId or an enrolled finger; both cases report -60100 at
        // once.
        if (TextUtils.isEmpty(openId) || !isRegisterMode(context)) {
            listener.onError(-60100, "");
            return;
        }
        scan(context, new Scan() {
            public void done(int outcome) {
                if (outcome != OK) {
                    listener.onError(REGISTER_CODES[outcome], "");
                    return;
                }
                // Resolved once, so the order request and the report that follows it carry the
                // same token.
                final String token = tokenFor(openId);
                FingerServerRequests.requestRegisterOrder(context, openId, appId, token, new FingerCommandListener() {
                    public void onSuccess(int code, String order) {
                        try {
                            // Sixteen random bytes, turned into hex text, form the new device key;
                            // a fresh key is made for each registration.
                            byte[] seed = new byte[16];
                            new SecureRandom().nextBytes(seed);
                            final String key = StringUtil.toHex(seed);
                            // The answer pairs the server's order with the key as
                            // {"challenge":order,"key":key} and is sent as UTF-8 Base64 without
                            // line breaks.
                            String answer = new JSONObject().put("challenge", order).put("key", key).toString();
                            FingerServerRequests.requestReportRegister(context, appId, appKey, token,
                                    Base64.encodeToString(answer.getBytes("UTF-8"), Base64.NO_WRAP), new FingerCommandListener() {
                                        public void onSuccess(int code, String message) {
                                            // The key is stored only after the server accepts the
                                            // report, so a failed report leaves any earlier key in
                                            // place.
                                            PreferenceStore.putString(context, DEVICE_KEY + openId, key);
                                            listener.onSuccess(60199, "");
                                        }

                                        public void onError(int code, String message) {
                                            listener.onError(code, message);
                                        }
                                    }, openId, "register");
                        } catch (Exception e) {
                            // JSON or encoding failures while building the answer end the flow as
                            // -60113, the same code as a scan error.
                            listener.onError(-60113, String.valueOf(e));
                        }
                    }

                    public void onError(int code, String message) {
                        listener.onError(code, message);
                    }
                }, appKey, "register");
            }
        });
    }

    /**
     * Signs openId in with the fingerprint: scan, the server's challenge, its answer signed with the
     * device key. Success: 60299 with the new access token and its lifetime.
     */
    public void authenticate(final Context context, final FingerTokenListener listener, final String accessToken,
                             final String openId) {
        // Without both stored values there is no key to sign with, so the flow stops before any
        // scan.
        if (!isRegisteredLocally(context, openId)) {
            listener.onError(-60205, desc(-600005));
            return;
        }
        scan(context, new Scan() {
            public void done(int outcome) {
                if (outcome != OK) {
                    listener.onError(AUTH_CODES[outcome], "");
                    return;
                }
                // Unlike tokenFor, this uses the caller's token, with openId in its place when
                // that token is empty.
                final String token = TextUtils.isEmpty(accessToken) ? openId : accessToken;
                FingerServerRequests.requestAuthOrder(context, appId, appKey, token, openId,
                        FingerAuthHelper.getIfaaToken(context, openId), new FingerCommandListener() {
                            public void onSuccess(int code, String challenge) {
                                try {
                                    // The MAC key is the UTF-8 bytes of the stored hex text
                                    // itself, not the bytes that text encodes, so the server's
                                    // check must key the MAC the same way.
                                    Mac mac = Mac.getInstance("HmacSHA256");
                                    mac.init(new SecretKeySpec(PreferenceStore.getString(context, DEVICE_KEY + openId, "")
                                            .getBytes("UTF-8"), "HmacSHA256"));
                                    String sign = StringUtil.toHex(mac.doFinal(challenge.getBytes("UTF-8")));
                                    String answer = new JSONObject().put("challenge", challenge).put("sign", sign).toString();
                                    // The challenge and its hex signature are Base64-encoded like
                                    // the registration answer, and the server's model supplies the
                                    // new token and expiresIn.
                                    FingerServerRequests.requestReportAuth(context, appId, appKey, token,
                                            Base64.encodeToString(answer.getBytes("UTF-8"), Base64.NO_WRAP), new FingerAuthListener() {
                                                public void onSuccess(int code, AuthResponeModel model) {
                                                    listener.onSuccess(60299, model.msg, model.accessToken, model.expiresIn);
                                                }

                                                public void onError(int code, String message) {
                                                    listener.onError(code, message);
                                                }
                                            }, "false", "auth", openId);
                                } catch (Exception e) {
                                    // Any failure while signing, including a missing HMAC
                                    // algorithm, reports -60213.
                                    listener.onError(-60213, String.valueOf(e));
                                }
                            }

                            public void onError(int code, String message) {
                                listener.onError(code, message);
                            }
                        }, "auth");
            }
        });
    }

    /**
     * openId's state: 60000 registered here and on the server; -60005 registered on the server but
     * not on this device; -60003 not registered (a local leftover is dropped); else the failure.
     */
    public void checkStatus(final Context context, final FingerStatusListener listener, final String openId) {
        // Success from the server means the account is registered there; the local check then
        // decides between 60000 and -60005.
        FingerServerRequests.requestRegisterStatus(context, appId, appKey, tokenFor(openId), new FingerCommandListener() {
            public void onSuccess(int code, String ifaaToken) {
                if (isRegisteredLocally(context, openId)) {
                    listener.onSuccess(60000, ifaaToken);
                } else {
                    listener.onError(-60005, desc(-600001));
                }
            }

            public void onError(int code, String message) {
                // -60003 means the server holds no registration, so local leftovers are blanked
                // and the next isRegisteredLocally gives false.
                if (code == -60003) {
                    forget(context, openId);
                }
                listener.onError(code, message);
            }
        }, "status", openId);
    }

    /** Status for callers without a page: 0 on, -600005 off, -600001 on the server only, -600007 no sensor. */
    public void queryRegisterStatus(final Context context, final FingerCommonListener listener, final String openId) {
        // Without a sensor, no server call is made.
        if (!isSupported(context)) {
            listener.onFail(-600007, desc(-600007));
            return;
        }
        checkStatus(context, new FingerStatusListener() {
            public void onSuccess(int code, String message) {
                listener.onSuccess(0, desc(0));
            }

            public void onError(int code, String message) {
                // Maps the page codes to these callers' codes: -60005 becomes -600001, -60003
                // becomes -600005, and any other code is passed on unchanged. The server's message
                // is used when the resulting code has no description.
                int result = code == -60005 ? -600001 : code == -60003 ? -600005 : code;
                listener.onFail(result, TextUtils.isEmpty(desc(result)) ? message : desc(result));
            }
        }, openId);
    }

    /** Cancels openId's registration on the server and drops the device's key. Success: 60398. */
    public void deregister(final Context context, final FingerCancelListener listener, final String openId) {
        FingerServerRequests.requestCancelOrder(context, appId, appKey, tokenFor(openId), openId, "dereg", openId,
                new FingerCommandListener() {
                    public void onSuccess(int code, String order) {
                        // Local values are blanked only after the server confirms, so a failed
                        // call leaves the device still registered.
                        forget(context, openId);
                        listener.onSuccess(60398, "");
                    }

                    public void onError(int code, String message) {
                        listener.onError(code, message);
                    }
                });
    }

    /** deregister for callers without a page: 0 on success. */
    public void cancelFinger(Context context, String openId, final FingerCommonListener listener) {
        deregister(context, new FingerCancelListener() {
            public void onSuccess(int code, String message) {
                // The page flow's success code 60398 is replaced by 0.
                listener.onSuccess(0, desc(0));
            }

            public void onError(int code, String message) {
                listener.onFail(code, message);
            }
        }, openId);
    }

    /** Opens the system settings where fingerprints are enrolled. */
    public void openFingerprintSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the launch.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
