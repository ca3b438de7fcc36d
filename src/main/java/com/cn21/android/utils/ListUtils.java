/*
 * Returns a new list of the elements the filter accepts, in input order and trimmed to size; a
 * null list throws NullPointerException.
 */
package com.cn21.android.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    public static <T> List<T> filter(List<T> list, Filter<T> filter) {
        ArrayList<T> results = new ArrayList<T>();
        for( T t : list) {
            if( filter.matches(t) ) {
                results.add(t);
            }
        }
        results.trimToSize();
        return results;
    }

}
