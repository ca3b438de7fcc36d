/*
 * A vertical LinearLayout that shows every item of an Adapter at once, with no scrolling or
 * recycling. setAdapter only stores the adapter. Views are built in onAttachedToWindow, which also
 * registers a DataSetObserver that rebuilds them on each data change until onDetachedFromWindow
 * unregisters it. An adapter set while the view is attached is bound on the next attach. Clicks
 * are passed to the item listener with the item's position.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;

public class AttachmentListView extends LinearLayout {

	/**
	 * Only the initial capacity of the cache.
	 */
	private int initialCacheSize = 20;

	private Adapter adapter;

	/**
	 * Views keyed by position and handed back to getView as convertView on the next rebuild.
	 * Entries past the current count remain in the cache.
	 */
	private SparseArray<View> viewCache;

	private AdapterDataObserver observer;

	private AdapterView.OnItemClickListener itemClickListener;

	public AttachmentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AttachmentListView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		Log.e("MailDebug", "onAttachedToWindow");

		try {
			// The observer == null check prevents a second registration if attach happens twice
			// without a detach in between.
			if (adapter != null && observer == null) {

				observer = new AdapterDataObserver();
				adapter.registerDataSetObserver(observer);
				bindViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			if (adapter != null && observer != null) {
				adapter.unregisterDataSetObserver(observer);
				// allow the observer to be registered again on the next attach
				observer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setItemClickListener(AdapterView.OnItemClickListener l) {
		this.itemClickListener = l;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}

	private void bindViews() {
		setOrientation(VERTICAL);
		int count = adapter.getCount();
		// All children are removed first, so a cached view no longer has a parent when it is added
		// again below.
		removeAllViews();

		Log.e("MailDebug", "bindView count :" + count);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		if (viewCache == null) {
			viewCache = new SparseArray<View>(initialCacheSize);
		}
		for (int i = 0; i < count; i++) {
			// Passes the cached view for position i, or null, as convertView, with a null parent.
			View v = adapter.getView(i, viewCache.get(i, null), null);
			viewCache.put(i, v);
			// Each rebuild attaches a new handler fixed to this position.
			v.setOnClickListener(new ItemClickHandler(i));
			addView(v, lp);
		}
		requestLayout();
	}

	class ItemClickHandler implements OnClickListener {
		int position;

		public ItemClickHandler(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				// The parent is null and the id is 0, so listeners have only the position and the
				// view to work with.
				itemClickListener.onItemClick(null, v, position, 0);
			}
		}

	}

	private class AdapterDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			Log.e("MailDebug", "DataSetObserver:");
			bindViews();
		}
	}

}
