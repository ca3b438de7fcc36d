/*
 * Predicate deciding whether ListUtils.filter keeps an element.
 */
package com.cn21.android.utils;

public interface Filter<T> {

    public boolean matches(T object);

}
