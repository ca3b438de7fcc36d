/*
 * Callback for an auth step: success carries a code and an AuthResponeModel, failure a code and a
 * message.
 */
package cn.com.chinatelecom.account.finger.listener;

import cn.com.chinatelecom.account.finger.model.AuthResponeModel;

public interface FingerAuthListener {

    void onSuccess(int code, AuthResponeModel model);

    void onError(int code, String message);
}
