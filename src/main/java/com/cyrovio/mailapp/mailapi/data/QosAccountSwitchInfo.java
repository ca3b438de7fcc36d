/*
 * Holds an error code, a message and a nested SwitchInfo with two int flags.
 */
package com.cyrovio.mailapp.mailapi.data;

public class QosAccountSwitchInfo {
    public int errorCode;
    public String message;
    public SwitchInfo data;
    public class SwitchInfo {
        public int turnOn;
        public int visible;
    }
}
