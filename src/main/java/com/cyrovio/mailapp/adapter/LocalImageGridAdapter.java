/*
 * Shows local images in a grid of square cells, each with a checked or unchecked marker. The
 * constructor sizes the cells from the screen width into static fields. getView applies that size,
 * sets the marker from the item's selected flag, and then fills the thumbnail twice. The first
 * fill comes from the in-memory cache or a MediaStore micro-thumbnail task; the second comes from
 * a Glide request on the image path. GridThumbnailTask is registered with the CancelRegistry and
 * runs on the given executor.
 */
package com.cyrovio.mailapp.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.ImageMemoryCache;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.activity.LocalImageListActivity.ImageItem;

import java.util.List;
import java.util.concurrent.Executor;

public class LocalImageGridAdapter extends BaseAdapter {

	private Context context;
	private List<ImageItem> items;
	private ImageMemoryCache cache;
	private Executor executor;
	private CancelRegistry loader;
	private GridView gridView;
	
	/**
	 * Static, so every instance and any other reader see the size from the most recently
	 * constructed adapter.
	 */
	public static int itemWidth, itemHeight;
	
	public LocalImageGridAdapter(Context context, GridView gridView, List<ImageItem> items, Executor executor, CancelRegistry loader) {
		this.context = context;
		this.gridView = gridView;
		this.executor = executor;
		this.loader = loader;
		this.items = items;
		this.cache = new ImageMemoryCache(context);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Four columns across the screen width less 20dp. For example, with a width of 1080 px and
		// 20dp coming to 60 px, (1080 - 60) / 4 = 255 px per cell. Integer division drops any
		// remainder, and height equals width for square cells.
		itemWidth = (metrics.widthPixels - CommonUtils.dpToPx(context, 20.0F)) / 4;
		itemHeight = itemWidth;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(LayoutIds.local_image_grid_item, parent, false);
		}
		GridViewHolder holder = (GridViewHolder) rowView.getTag();
		if (holder == null) {
			holder = new GridViewHolder();
			holder.thumbnailView = (ImageView) rowView.findViewById(IdRes.grid_thumbnail);
			holder.checkIcon = (ImageView) rowView.findViewById(IdRes.grid_check_icon);
			rowView.setTag(holder);
		}
		// RelativeLayout params are used, so the thumbnail's parent in the item layout is expected
		// to be a RelativeLayout.
		holder.thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
		// The marker reflects only the item's selected field; the adapter never changes that
		// field, so callers toggle it and redraw.
		if(items.get(position).selected){
			holder.checkIcon.setImageResource(DrawableRes.grid_checked);
		}else {
			holder.checkIcon.setImageResource(DrawableRes.grid_unchecked);
		}

		loadThumbnail(holder.thumbnailView,items.get(position));
		GlideBuilder builder = new GlideBuilder(context);
		// 1024 * 1024 * 50 = 52,428,800 bytes, a 50 MB disk cache size.
		builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 1024 * 1024 * 50));
		DrawableTypeRequest<String> photoThumb =
				Glide.with(context).load(items.get(position).path);
		photoThumb.centerCrop();
		photoThumb.placeholder(DrawableRes.grid_placeholder);
		photoThumb.crossFade();
		// Both this request and loadThumbnail write into the same ImageView, so the image left
		// showing is whichever finishes last. The placeholder covers the wait, and crossFade
		// animates the arrival of Glide's image.
		photoThumb.into(holder.thumbnailView);

		return rowView;
	}

	private void loadThumbnail(ImageView thumbnailView, ImageItem itemPath) {
		Bitmap cachedThumbnail = getCachedThumbnail(itemPath.path);
		if (cachedThumbnail != null) {
			thumbnailView.setImageBitmap(cachedThumbnail);
		} else {
			new GridThumbnailTask(loader, itemPath).executeOnExecutor(executor);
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
	
	public class GridViewHolder {
		public ImageView thumbnailView;
		//选中状态
		public ImageView checkIcon;
	}
	
	class GridThumbnailTask extends AutoCancelTask<String, Void, Bitmap> {
		
		ImageItem item;
		
		public GridThumbnailTask(CancelRegistry loader, ImageItem item) {
			super(loader);
			loader.add(this);
			this.item = item;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm = null;
	        try {
	        	final ContentResolver localContentResolver = context.getContentResolver();
	        	// Looks up by the item's image id; any exception yields null, which onPostExecute
	        	// ignores.
	        	bm = MediaStore.Images.Thumbnails.getThumbnail(localContentResolver, item.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	        return bm;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				// Only a view in the grid whose tag equals the item's path receives the bitmap,
				// and only then is it cached; otherwise the result is discarded.
				ImageView imageView = (ImageView) gridView.findViewWithTag(item.path);
				if (imageView != null) {
					imageView.setImageBitmap(result);
					cacheThumbnail(item.path, result);
				}
			}
		}

	}
	
}
