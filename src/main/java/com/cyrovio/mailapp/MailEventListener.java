/*
 * Declares an empty listener interface that has no methods to implement.
 */
package com.cyrovio.mailapp;

public interface MailEventListener {
}
