/*
 * Supplies thumbnails for the video list, where each adapter item is itself the image URL string
 * used as the cache key. Memory hits come from the shared BitmapLruCache. Misses go through the
 * full cache and then a download via Tools.loadImage, and the result is stored under the same key.
 * displayItemPart shows the result in the VideoAdapter.ViewHolder iv image, fading it in when it
 * did not come from memory.
 */
package com.albetec.app.fragment.adapter.loader;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Adapter;

import com.albetec.app.fragment.adapter.VideoAdapter;
import com.albetec.app.tools.Tools;

import org.lucasr.smoothie.ItemLoader;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class VideoLoader extends ItemLoader<String, CacheableBitmapDrawable> {
	final BitmapLruCache mCache;

	public VideoLoader(BitmapLruCache cache) {
		mCache = cache;
	}

	@Override
	public CacheableBitmapDrawable loadItemPartFromMemory(String params, int part) {
		return mCache.getFromMemoryCache(params);
	}

	@Override
	public String getItemParams(Adapter adapter, int position) {
		String url = "";
		try {
			// If the item is not a String, the cast throws and the initial value declared above is
			// returned instead.
			url = (String) adapter.getItem(position);
		} catch (Exception e) {
		}
		return url;
	}

	@Override
	public CacheableBitmapDrawable loadItemPart(String params, int part) {
		CacheableBitmapDrawable wrapper = mCache.get(params);
		if (wrapper == null) {
			wrapper = mCache.put(params, Tools.loadImage(params));
		}
		return wrapper;
	}

	@Override
	public void displayItemPart(View view, CacheableBitmapDrawable result, int part, boolean fromMemory) {
		final VideoAdapter.ViewHolder holder = (VideoAdapter.ViewHolder) view.getTag();
		// Nothing is set for a null result or a recycled bitmap.
		if (result != null && !result.getBitmap().isRecycled()) {
			if (fromMemory) {
				holder.iv.setImageDrawable(result);
			} else {
				// Non-memory results fade in over 200 ms from an empty BitmapDrawable.
				BitmapDrawable bg = new BitmapDrawable(view.getResources());
				TransitionDrawable transition = new TransitionDrawable(new Drawable[] { bg, result });
				holder.iv.setImageDrawable(transition);
				transition.startTransition(200);
			}
		}
	}
}
