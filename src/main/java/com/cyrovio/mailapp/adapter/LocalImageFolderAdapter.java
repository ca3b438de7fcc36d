/*
 * Lists image folders with their name, image count and a small thumbnail. A thumbnail comes first
 * from an in-memory cache keyed by folder path. On a miss, a FolderThumbnailTask reads a micro
 * thumbnail from MediaStore on the given executor. When it finishes, it finds the row's ImageView
 * by that same path tag, sets the bitmap and caches it. Tasks are registered with the
 * CancelRegistry so the caller can cancel them together.
 */
package com.cyrovio.mailapp.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import com.cn21.android.utils.ImageMemoryCache;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.activity.LocalImageFolderActivity.ImageFolder;

import java.util.List;
import java.util.concurrent.Executor;

public class LocalImageFolderAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Shared with the caller and only read here, so callers must call notifyDataSetChanged after
	 * changing it.
	 */
	private List<ImageFolder> folders;
	private ImageMemoryCache cache;
	private Executor executor;
	private CancelRegistry loader;
	private ListView listView;
	
	public LocalImageFolderAdapter(Context context, ListView listView, List<ImageFolder> folders, Executor executor, CancelRegistry loader) {
		this.context = context;
		this.listView = listView;
		this.executor = executor;
		this.loader = loader;
		this.folders = folders;
		this.cache = new ImageMemoryCache(context);
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a different folder once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(LayoutIds.local_image_folder_item, parent, false);
		}
		// A holder is made once per inflated row and stored in the row's tag; the thumbnail
		// ImageView's own tag is used separately for the path.
		FolderViewHolder holder = (FolderViewHolder) rowView.getTag();
		if (holder == null) {
			holder = new FolderViewHolder();
			holder.thumbnailView = (ImageView) rowView.findViewById(IdRes.folder_thumbnail);
			holder.nameView = (TextView) rowView.findViewById(IdRes.folder_name);
			holder.countView = (TextView) rowView.findViewById(IdRes.folder_count);
			rowView.setTag(holder);
		}
		ImageFolder folder = folders.get(position);
		holder.nameView.setText(folder.name);
		holder.countView.setText(folder.count + "");
		// Set before loading because the task finds its view by this path; a row recycled to
		// another folder no longer matches, and the late bitmap is dropped.
		holder.thumbnailView.setTag(folder.path);
		loadThumbnail(holder.thumbnailView, folder);
		return rowView;
	}

	private void loadThumbnail(ImageView thumbnailView, ImageFolder folder) {
		Bitmap cachedThumbnail = getCachedThumbnail(folder.path);
		if (cachedThumbnail != null) {
			thumbnailView.setImageBitmap(cachedThumbnail);
		} else {
			// Nothing clears the view here, so a recycled row keeps its previous bitmap until the
			// task delivers.
			new FolderThumbnailTask(loader, folder).executeOnExecutor(executor);
		}
	}

	public void cacheThumbnail(String key, Bitmap bitmap) {
		// The first bitmap stored for a key wins; later ones are ignored.
		if (getCachedThumbnail(key) == null) {
			cache.put(key, bitmap);
		}
	}
	
	public Bitmap getCachedThumbnail(String key) {
		return cache.get(key);
	}
	
	class FolderViewHolder {
		public TextView nameView;
		public TextView countView;
		public ImageView thumbnailView;
	}
	
	class FolderThumbnailTask extends AutoCancelTask<String, Void, Bitmap> {
		
		ImageFolder folder;
		
		public FolderThumbnailTask(CancelRegistry loader, ImageFolder folder) {
			super(loader);
			loader.add(this);
			this.folder = folder;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm = null;
	        try {
	        	final ContentResolver localContentResolver = context.getContentResolver();
	        	// Looks up by the folder's image id, not its path; any exception yields null,
	        	// which onPostExecute ignores.
	        	bm = MediaStore.Images.Thumbnails.getThumbnail(localContentResolver, folder.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	        return bm;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				// Searches the list's current views, so only a row still tagged with this path
				// gets the bitmap, and only then is it cached; a result for a scrolled-away row is
				// neither shown nor kept.
				ImageView imageView = (ImageView) listView.findViewWithTag(folder.path);
				if (imageView != null) {
					imageView.setImageBitmap(result);
					cacheThumbnail(folder.path, result);
				}
			}
		}

	}
	
}
