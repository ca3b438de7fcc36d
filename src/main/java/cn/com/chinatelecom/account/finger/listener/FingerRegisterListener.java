/*
 * Callback pair that reports a registration outcome as a code and a message.
 */
package cn.com.chinatelecom.account.finger.listener;

public interface FingerRegisterListener {

    void onSuccess(int code, String message);

    void onError(int code, String message);
}
