// Replacement of the speech SDK's recognizer (no registry serves the SDK), written from the app's
// calls. There is no recognition engine: initialisation reports the SDK's "component not
// installed" error, and so does every attempt to listen (on the main thread, as the SDK does).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecognizerListener listener;

    private SpeechRecognizer(final InitListener initListener) {
        if (initListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(SpeechError.ERROR_COMPONENT_NOT_INSTALLED);
                }
            });
        }
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        return new SpeechRecognizer(initListener);
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    /** Returns the error code; the listener hears the same error unless listening is stopped first. */
    public int startListening(final RecognizerListener recognizerListener) {
        listener = recognizerListener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == recognizerListener && listener != null) {
                    listener = null;
                    recognizerListener.onError(new SpeechError(SpeechError.ERROR_COMPONENT_NOT_INSTALLED));
                }
            }
        });
        return SpeechError.ERROR_COMPONENT_NOT_INSTALLED;
    }

    public void stopListening() {
        listener = null;
    }
}
