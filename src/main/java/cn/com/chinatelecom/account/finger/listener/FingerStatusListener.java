/*
 * Callback pair that reports a status outcome as a code and a message.
 */
package cn.com.chinatelecom.account.finger.listener;

public interface FingerStatusListener {

    void onSuccess(int code, String message);

    void onError(int code, String message);

}
