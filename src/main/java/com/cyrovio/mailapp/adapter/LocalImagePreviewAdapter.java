/*
 * Shows image paths as thumbnails in a RecyclerView, each of which toggles a checked state on tap.
 * Checked flags are kept per adapter position in checkedStates, and a running selectedCount
 * follows each toggle. Every toggle reports the new count and the tapped path's state to the
 * listener. getSelectedImages walks the positions in order and returns the paths whose flag is
 * set.
 */
package com.cyrovio.mailapp.adapter;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class LocalImagePreviewAdapter extends RecyclerView.Adapter<LocalImagePreviewAdapter.ImageViewHolder> {
	
	private Context context;
	/**
	 * Set directly by the caller. States are keyed by index into this list, so reordering or
	 * replacing it leaves old flags on whichever path now sits at each index.
	 */
	public List<String> images;
	private OnSelectionChangeListener listener;
	/**
	 * Never recomputed from checkedStates; it only moves by one per tap.
	 */
	private int selectedCount = 0;
	
	private LayoutInflater inflater;
	
	/**
	 * A missing entry means unchecked; Boolean values let an unset position be told apart from
	 * false.
	 */
	private SparseArrayCompat<Boolean> checkedStates = new SparseArrayCompat<Boolean>();

	public LocalImagePreviewAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemCount() {
		return images != null ? images.size() : 0;
	}
	
	public static class ImageViewHolder extends RecyclerView.ViewHolder {
		ImageView thumbnail;
		CheckBox checkBox;
		ImageView checkIcon;
		
		public ImageViewHolder(View itemView) {
			super(itemView);
		}
	}
	
	public interface OnSelectionChangeListener {
		void onSelectionCountChanged(int count);
		void onImageChecked(String path, boolean checked);
	}
	
	@Override
	public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View rowView = inflater.inflate(LayoutIds.local_image_preview_item, parent, false);
		final ImageViewHolder viewHolder = new ImageViewHolder(rowView);
		viewHolder.thumbnail = (ImageView) rowView.findViewById(IdRes.preview_image);
		viewHolder.checkBox = (CheckBox) rowView.findViewById(IdRes.preview_check_box);
		viewHolder.checkIcon = (ImageView) rowView.findViewById(IdRes.preview_check_icon);
		return viewHolder;
	}
	
	public void setOnSelectionChangeListener(OnSelectionChangeListener l) {
		listener = l;
	}
	
	@Override
	public void onBindViewHolder(final ImageViewHolder holder, final int position) {
		DrawableTypeRequest<String> builder = Glide.with(context).load(images.get(position));
		builder.placeholder(DrawableRes.preview_image_placeholder);
		builder.into(holder.thumbnail);
		Boolean checked = checkedStates.get(position);
		// Restored from stored state on every bind because holders are recycled and would
		// otherwise keep another row's check.
		holder.checkBox.setChecked(checked != null ? checked : false);
		holder.checkIcon.setImageResource(holder.checkBox.isChecked() ? DrawableRes.preview_checked : DrawableRes.preview_unchecked);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the checkbox first, then derives the icon and the stored flag from it. For
				// example, with 2 selected, tapping an unchecked row stores true and reports 3;
				// tapping it again stores false and reports 2. A listener must be set before the
				// first tap.
				synchronized(checkedStates) {
					boolean currentlyChecked = holder.checkBox.isChecked();
					holder.checkBox.setChecked(!currentlyChecked);
					holder.checkIcon.setImageResource(holder.checkBox.isChecked() ? DrawableRes.preview_checked : DrawableRes.preview_unchecked);
					checkedStates.put(position, !currentlyChecked);
					selectedCount = !currentlyChecked ? selectedCount + 1 : selectedCount - 1;
					listener.onSelectionCountChanged(selectedCount);
					// The path is read at the position captured when this row was bound.
					listener.onImageChecked(images.get(position), holder.checkBox.isChecked());
				}
			}
		});
	}

	public List<String> getSelectedImages() {
		List<String> result = new ArrayList<String>();
		synchronized(checkedStates) {
			// Result order follows images, not the order of the taps.
			for (int i = 0; i < images.size(); i++) {
				Boolean checked = checkedStates.get(i);
				if (checked != null && checked) {
					result.add(images.get(i));
				}
			}
		}
		return result;
	}
}
