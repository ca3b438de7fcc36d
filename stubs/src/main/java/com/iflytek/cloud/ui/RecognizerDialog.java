// Replacement of the speech SDK's dictation dialog (no registry serves the SDK), written from the
// app's calls. There is no recognition engine: initialisation reports the SDK's "component not
// installed" error on the main thread.
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;

public class RecognizerDialog extends Dialog {

    public RecognizerDialog(Context context, final InitListener initListener) {
        super(context);
        if (initListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(SpeechError.ERROR_COMPONENT_NOT_INSTALLED);
                }
            });
        }
    }

    public void setListener(RecognizerDialogListener listener) {
    }
}
