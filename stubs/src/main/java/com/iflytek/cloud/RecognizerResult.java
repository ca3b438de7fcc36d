// Replacement of the speech SDK's recognition result (no registry serves the SDK), written from
// the app's calls: the result as the SDK's JSON text.
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
