/*
 * Turns the end of a flow into an AuthResultModel and delivers it. Each onFinish overload that
 * carries a message or model fills in what it lacks and funnels into deliverResult. deliverResult
 * supplies a default message, finishes the hosting activity and passes the model to
 * AuthResultDispatcher. Subclasses implement onResult, which only the status-only onFinish calls,
 * so that overload reaches deliverResult only if the subclass does so.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.helper.result.AuthResultDispatcher;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.utils.Logger;
import cn.com.chinatelecom.account.lib.utils.StateCodeDescription;

/**
 * Ends a flow hosted in an activity: the activity closes and the result goes to the caller's
 * listener (AuthResultDispatcher).
 */
public abstract class BaseManager {

    /**
     * When this is an Activity, deliverResult finishes it; any other context is left as it is.
     */
    protected final Context context;

    public BaseManager(Context context) {
        this.context = context;
    }

    public abstract void onResult(int status, String message);

    /** The page started loading url. */
    public void onUrlLoading(String url) {
        Logger.d("BaseManager", "page " + url);
    }

    public void onFinish(int status) {
        onResult(status, null);
    }

    public void onFinish(int status, String message, String accessToken) {
        // Passes -1 as the token lifetime when the caller gives none.
        onFinish(status, message, accessToken, -1);
    }

    public void onFinish(int status, String message, String accessToken, long expiresIn) {
        AuthResultModel model = new AuthResultModel();
        model.accessToken = accessToken;
        model.atExpiresIn = expiresIn;
        onFinish(status, message, model);
    }

    public void onFinish(int status, String message, AuthResultModel model) {
        // A null model is replaced so that status and message still reach the listener. A given
        // model keeps its token fields, but its result and msg are overwritten, even with a null
        // message.
        if (model == null) {
            model = new AuthResultModel();
        }
        model.result = status;
        model.msg = message;
        deliverResult(model);
    }

    public void onFinish(AuthResultModel model) {
        // Delivers the model as it stands; unlike the overload above it must not be null, since
        // deliverResult reads model.msg.
        deliverResult(model);
    }

    /** Closes the hosting activity and hands the result over; an empty message gets the code's. */
    protected void deliverResult(AuthResultModel model) {
        if (TextUtils.isEmpty(model.msg)) {
            model.msg = StateCodeDescription.getCodeDescription(model.result);
        }
        // The finish is requested before dispatch, so the listener runs after the activity has
        // been asked to close.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        AuthResultDispatcher.dispatch(model, false);
    }
}
