package com.cn21.ui.library.searchview.builder;

import android.support.v7.widget.SearchView;

/**
 * Reads the SearchView's inner views, as {@link CN21SearchViewBuilder} does.
 */
final class SearchViewDecorator {

    SearchViewDecorator(SearchView searchView) {
        new CN21SearchViewBuilder.SearchViewFieldAccessor(searchView);
    }
}
