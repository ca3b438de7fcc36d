// Replacement of the speech SDK's error (no registry serves the SDK), written from the app's calls.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    /** The SDK's code for "speech component not installed": there is no recognition engine here. */
    public static final int ERROR_COMPONENT_NOT_INSTALLED = 21001;

    private final int errorCode;

    public SpeechError(int errorCode) {
        super("speech error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
