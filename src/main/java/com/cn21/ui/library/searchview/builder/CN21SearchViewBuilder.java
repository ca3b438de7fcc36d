/*
 * Builds an appcompat SearchView for a non-null context and reads its private child views by
 * reflection, using fixed field names.
 */
package com.cn21.ui.library.searchview.builder;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.View;

import java.lang.reflect.Field;

public class CN21SearchViewBuilder {
    private final SearchView searchView;

    public CN21SearchViewBuilder(Context context) {
        if (context == null) {
            // A null context leaves no search view and skips the reflective lookups.
            searchView = null;
        } else {
            searchView = new SearchView(context);
            // All the accessor's work happens in its constructor; the object itself is not kept.
            new SearchViewFieldAccessor(searchView);
        }
    }

    static final class SearchViewFieldAccessor {
        public SearchViewFieldAccessor(SearchView searchView) {
            // A missing field, a denied access or a failed cast stops the lookups at that point,
            // is printed, and is not rethrown.
            try {

                getFieldView(searchView, "mSearchButton");
                getFieldView(searchView, "mSearchEditFrame");
                getFieldView(searchView, "mCollapsedIcon");
                getFieldView(searchView, "mSearchPlate");
                getFieldView(searchView, "mSearchSrcTextView");
                getFieldView(searchView, "mCloseButton");
                getFieldView(searchView, "mSubmitArea");
                getFieldView(searchView, "mGoButton");
                getFieldView(searchView, "mVoiceButton");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static View getFieldView(SearchView searchView, String name) throws NoSuchFieldException, IllegalAccessException {
            // getDeclaredField searches only the exact runtime class, so a subclass of SearchView
            // would not find these fields.
            Field field = searchView.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (View) field.get(searchView);
        }

    }


}
