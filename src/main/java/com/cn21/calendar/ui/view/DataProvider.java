/*
 * Declares one method that returns a list of items of type T.
 */
package com.cn21.calendar.ui.view;

import java.util.List;

public interface DataProvider<T, LocT> {

    List<T> provide();

}
