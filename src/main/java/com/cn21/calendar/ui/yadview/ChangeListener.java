/*
 * Declares no methods, so it serves only as a type.
 */
package com.cn21.calendar.ui.yadview;

public interface ChangeListener {

}
