/*
 * Receives a DataProvider of T items through its single setter.
 */
package com.cn21.calendar.ui.view;

public interface ResultListener<T,LocType> {
    void setDataProvider(DataProvider<T,LocType> dp);
}
