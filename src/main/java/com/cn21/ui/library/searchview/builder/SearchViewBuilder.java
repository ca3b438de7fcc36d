/*
 * Makes a support-library SearchView for the given context and passes it to SearchViewDecorator. A
 * null context leaves searchView null.
 */
package com.cn21.ui.library.searchview.builder;

import android.content.Context;
import android.support.v7.widget.SearchView;

public class SearchViewBuilder {
	private final SearchView searchView;

	public SearchViewBuilder(Context context) {
		if(null == context){
			searchView = null;
		}else{
			searchView = new SearchView(context);
			new SearchViewDecorator(searchView);
		}
	}
}
