/*
 * Holds a result string and a nested ErrorMsg with message and code strings.
 */
package com.cyrovio.mailapp.mailapi.data;

public class QosTokenData {
    public String result;
    public ErrorMsg error;
    public class ErrorMsg {
        public String message;
        public String code;
    }
}
