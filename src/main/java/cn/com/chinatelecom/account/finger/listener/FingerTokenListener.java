/*
 * Callback pair whose success also carries an access token and its expiry value.
 */
package cn.com.chinatelecom.account.finger.listener;

public interface FingerTokenListener {

    void onError(int code, String message);

    void onSuccess(int code, String message, String accessToken, long expiresIn);

}
