package com.cyrovio.mailapp.view;

import android.content.Context;

/**
 * The app's loading dialog under the view package, for the screens that import it from here.
 */
public class LoadingDialog extends com.cyrovio.mailapp.activity.LoadingDialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }
}
