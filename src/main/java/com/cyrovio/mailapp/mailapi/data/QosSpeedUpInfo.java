/*
 * Holds only an integer error code and a message string.
 */
package com.cyrovio.mailapp.mailapi.data;

public class QosSpeedUpInfo {
    public int errorCode;
    public String message;
}
