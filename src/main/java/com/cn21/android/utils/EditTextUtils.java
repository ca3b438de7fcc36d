/*
 * Sets a text field's character limit by rebuilding its filter list: each LengthFilter is dropped,
 * the other filters keep their order, and one new LengthFilter goes last.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * Length limits of text fields.
 */
public final class EditTextUtils {
    private EditTextUtils() {
    }

    /** The field takes at most maxLength characters (other input filters are kept). */
    public static void setMaxLength(Context context, EditText editText, int maxLength) {
        InputFilter[] old = editText.getFilters();
        // There is room for every old filter plus the new one; with 2 old filters, one a
        // LengthFilter, 3 slots are made but n ends at 2.
        InputFilter[] filters = new InputFilter[old.length + 1];
        int n = 0;
        for (InputFilter f : old) {
            if (!(f instanceof InputFilter.LengthFilter)) {
                filters[n++] = f;
            }
        }
        // A negative maxLength becomes 0, which gives a field that accepts no characters.
        filters[n++] = new InputFilter.LengthFilter(Math.max(0, maxLength));
        InputFilter[] result = new InputFilter[n];
        System.arraycopy(filters, 0, result, 0, n);
        editText.setFilters(result);
    }

    public static void applyCharLimit(Context context, EditText editText, int maxLength) {
        setMaxLength(context, editText, maxLength);
    }
}
