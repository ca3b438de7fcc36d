package cn.com.chinatelecom.account.finger.listener;

/** Outcome of a fingerprint call made without a page: a code and its message. */
public interface FingerCommonListener {

    void onSuccess(int code, String message);

    void onFail(int code, String message);
}
