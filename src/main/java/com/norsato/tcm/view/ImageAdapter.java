/*
 * Backs a MyGallery with item_discount_detail views, one per url, reused through a ViewHolder.
 * Each getView asks this adapter's AsyncImageLoader for the url. A drawable the loader already
 * holds is shown at once with the progress hidden. Otherwise the progress stays visible until the
 * callback runs on the UI thread, finds the ImageView by its url in the gallery and fills it.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norsato.tcm.R;
import com.norsato.tcm.util.AsyncImageLoader;

/**
 * Gallery adapter for the discount detail images. Position i shows urls[i]; its ImageView is
 * tagged with the url, so the gallery can find it by findViewWithTag.
 */
public class ImageAdapter extends BaseAdapter {

	private String[] urls;
	private LayoutInflater mInflater;
	private AsyncImageLoader loader;
	private MyGallery gallery;

	public ImageAdapter(Context context, String[] urls, MyGallery gallery) {
		this.urls = urls;
		this.gallery = gallery;
		mInflater = LayoutInflater.from(context);
		// One loader per adapter, so its memory map is not shared with other adapters.
		loader = new AsyncImageLoader(context);
	}

	@Override
	public int getCount() {
		return urls == null ? 0 : urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_discount_detail, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.item.discount_detail_img);
			holder.progress = convertView.findViewById(R.item.discount_detail_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String url = urls[position];
		// Retagging a recycled view moves it to the new url. A late callback for its old url then
		// no longer finds it and cannot place the wrong image there.
		holder.iv.setTag(url);
		// The progress shows until the image arrives; the callback finds the view by its url.
		Drawable cache = loader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// Null when the view has scrolled away or been retagged; the drawable then waits
				// in the loader's map for the next getView.
				ImageView iv = (ImageView) gallery.findViewWithTag(imageUrl);
				if (iv != null) {
					// The progress is looked up through the image's parent, so the layout must
					// give both views the same parent.
					iv.setImageDrawable(imageDrawable);
					((View) iv.getParent()).findViewById(R.item.discount_detail_progress)
							.setVisibility(View.GONE);
				}
			}
		});
		holder.iv.setImageDrawable(cache);
		// Set on every bind, because a recycled view may still carry the progress state of its
		// previous url.
		holder.progress.setVisibility(cache == null ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private class ViewHolder {
		ImageView iv;
		View progress;
	}
}
