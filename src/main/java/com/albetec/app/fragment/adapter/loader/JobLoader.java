/*
 * Supplies logo images for rows of Job items through the smoothie ItemLoader callbacks, keyed by
 * URL in the shared BitmapLruCache. getItemParams picks the key, and loadItemPartFromMemory tries
 * the cache's memory lookup. loadItemPart checks the whole cache and, on a miss, downloads with
 * Tools.loadImage and caches the result. displayItemPart sets the drawable on the
 * JobAdapter.ViewHolder thumbnail, fading it in when it was not found in memory.
 */
package com.albetec.app.fragment.adapter.loader;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Adapter;

import com.albetec.app.database.Job;
import com.albetec.app.fragment.adapter.JobAdapter;
import com.albetec.app.tools.Tools;

import org.lucasr.smoothie.ItemLoader;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class JobLoader extends ItemLoader<String, CacheableBitmapDrawable> {
	/** The cache to store and get the images from. */
	final BitmapLruCache mCache;

	public JobLoader(BitmapLruCache cache) {
		mCache = cache;
	}

	@Override
	public CacheableBitmapDrawable loadItemPartFromMemory(String params, int part) {
		return mCache.getFromMemoryCache(params);
	}

	@Override
	public String getItemParams(Adapter adapter, int position) {
		// The fixed URL stays as the key whenever the cast to Job or the read of its logo throws,
		// so such rows still request an image.
		String url = "http://images.example/wp-content/uploads/2013/01/logo_mobs.png";
		try {
			url = ((Job) adapter.getItem(position)).logo;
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
		final JobAdapter.ViewHolder holder = (JobAdapter.ViewHolder) view.getTag();
		// Null or recycled bitmaps leave the thumbnail unchanged.
		if (result != null && !result.getBitmap().isRecycled()) {
			if (fromMemory) {
				holder.thumbnail.setImageDrawable(result);
			} else {
				// Fresh loads cross-fade over 200 ms from an empty drawable to the loaded image.
				BitmapDrawable bg = new BitmapDrawable(view.getResources());
				TransitionDrawable transition = new TransitionDrawable(new Drawable[] { bg, result });
				holder.thumbnail.setImageDrawable(transition);
				transition.startTransition(200);
			}
		}
	}
}
