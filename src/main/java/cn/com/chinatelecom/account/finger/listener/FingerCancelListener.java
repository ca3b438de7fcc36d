/*
 * Callback pair that reports a cancel outcome as a code and a message.
 */
package cn.com.chinatelecom.account.finger.listener;

public interface FingerCancelListener {

    void onSuccess(int code, String message);

    void onError(int code, String message);

}
