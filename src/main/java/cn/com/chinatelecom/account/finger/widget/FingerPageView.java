package cn.com.chinatelecom.account.finger.widget;

import android.content.Context;

import cn.com.chinatelecom.account.finger.manager.FingerAuthManager;
import cn.com.chinatelecom.account.finger.manager.FingerManager;
import cn.com.chinatelecom.account.finger.web.AuthWebContainer;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

/** FingerActivity's content: the page container, built once it is in the window and given its manager. */
public class FingerPageView extends AuthWebContainer {

    public FingerPageView(Context context, boolean currentUser, FingerManager manager, AuthResultModel authResult) {
        super(context, currentUser, manager, authResult);
    }

    public void setAuthManager(FingerAuthManager authManager) {
        initView(authManager);
    }
}
