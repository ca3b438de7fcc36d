/*
 * Installs a length-limiting InputFilter on an EditText, and sets text with keyword highlighting
 * when the view supports it.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.view.KeyWordHighlightTextView;

public class TextViewHelper {
    /**
     * Shared by all filters; each setInputLimit call replaces it, so every filter's toast uses the
     * most recent caller's context.
     */
    private static Context appContext;

    private static class LengthInputFilter implements InputFilter {
        private int maxLength;
        public LengthInputFilter(int len, EditText editText) {
            this.maxLength = len;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Warns whenever text arrives while the field is already at or past the limit; the
            // length check below still decides what is kept.
            if(!TextUtils.isEmpty(source) && dest.length() >= maxLength) {
                CommonUtils.showShortToast(appContext, appContext.getResources().getString(StringRes.input_length_limit));
            }

            // Room left once the replaced range is removed; e.g. limit 10 with 8 chars present,
            // inserting "abcde" with nothing replaced gives keep 2, so "ab" is kept.
            int keep = this.maxLength - (dest.length() - (dend - dstart));
            if(keep <= 0)
                return "";
            else if(keep >= end - start)
                return null;
            else {
                char lastChar = source.charAt(start + keep - 1);
                // A cut that would end on a high surrogate drops it too, so half of a surrogate
                // pair is never inserted.
                keep = (Character.isHighSurrogate(lastChar)) ? keep - 1 : keep;
                if(keep == 0)
                    return "";
                else
                    return source.subSequence(start, start + keep);
            }
        }
    }

    public static void setInputLimit(Context context, EditText editText, int maxLength) {
        appContext = context;
        InputFilter filter = new LengthInputFilter(maxLength, editText);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = filter;
        // Replaces any filters already set on the field.
        editText.setFilters(filters);
    }

    public static void setHighlightText(TextView view, String content, String highlight) {
        // Highlighting needs both a KeyWordHighlightTextView and a non-empty keyword; otherwise
        // plain text is set.
        if(view instanceof KeyWordHighlightTextView && !TextUtils.isEmpty(highlight)) {
            KeyWordHighlightTextView keywordView = (KeyWordHighlightTextView) view;
            keywordView.setHighlightText(content, highlight);
        } else {
            view.setText(content);
        }
    }
}
