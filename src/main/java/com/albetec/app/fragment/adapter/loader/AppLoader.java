/*
 * Supplies thumbnails for rows of Application items through the smoothie ItemLoader callbacks.
 * getItemParams turns a list position into the item's img string, which serves as the key in the
 * shared BitmapLruCache. loadItemPartFromMemory asks the cache's memory lookup for that key.
 * loadItemPart checks the whole cache and, on a miss, downloads with Tools.loadImage and stores
 * the result under the same key. displayItemPart then puts the drawable on the row's
 * AppAdapter.ViewHolder thumbnail.
 */
package com.albetec.app.fragment.adapter.loader;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Adapter;

import com.albetec.app.database.Application;
import com.albetec.app.fragment.adapter.AppAdapter;
import com.albetec.app.tools.Tools;

import org.lucasr.smoothie.ItemLoader;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class AppLoader extends ItemLoader<String, CacheableBitmapDrawable> {
	/** The cache to store and get the images from. */
	final BitmapLruCache mCache;

	public AppLoader(BitmapLruCache cache) {
		mCache = cache;
	}

	@Override
	public CacheableBitmapDrawable loadItemPartFromMemory(String params, int part) {
		return mCache.getFromMemoryCache(params);
	}

	@Override
	public String getItemParams(Adapter adapter, int position) {
		return ((Application) adapter.getItem(position)).img;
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
		final AppAdapter.ViewHolder holder = (AppAdapter.ViewHolder) view.getTag();
		// Null results and recycled bitmaps are skipped, so the thumbnail keeps whatever drawable
		// it already had.
		if (result != null && !result.getBitmap().isRecycled()) {
			if (fromMemory) {
				holder.thumbnail.setImageDrawable(result);
			} else {
				// Only images that did not come from memory fade in, over 200 ms from an empty
				// BitmapDrawable; memory hits are shown at once.
				BitmapDrawable bg = new BitmapDrawable(view.getResources());
				TransitionDrawable transition = new TransitionDrawable(new Drawable[] { bg, result });
				holder.thumbnail.setImageDrawable(transition);
				transition.startTransition(200);
			}
		}
	}
}
