/*
 * Declares an empty, package-private interface that carries no methods at all.
 */
package com.cn21.calendar.ui.view;

interface ViewMarker {

}
