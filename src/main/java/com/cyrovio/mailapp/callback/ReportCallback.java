/*
 * Marker interface with no methods, so implementing it requires nothing.
 */
package com.cyrovio.mailapp.callback;

public interface ReportCallback {
}
