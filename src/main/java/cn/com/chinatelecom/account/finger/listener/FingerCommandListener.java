/*
 * Callback pair for server command requests; FingerServerRequests passes the server_response text
 * on success.
 */
package cn.com.chinatelecom.account.finger.listener;

public interface FingerCommandListener {

    void onSuccess(int code, String message);

    void onError(int code, String message);

}
