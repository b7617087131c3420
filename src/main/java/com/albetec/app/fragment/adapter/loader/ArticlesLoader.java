package com.albetec.app.fragment.adapter.loader;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Adapter;

import com.albetec.app.fragment.adapter.ArticlesAdapterAlaUneAndAd;
import com.albetec.app.tools.Tools;

import org.lucasr.smoothie.ItemLoader;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Loads the article thumbnails by the resized URL the adapter gives for a row, checking the shared
 * bitmap cache before downloading.
 */
public class ArticlesLoader extends ItemLoader<String, CacheableBitmapDrawable> {
	/** The cache to store and get the images from. */
	final BitmapLruCache mCache;

	public ArticlesLoader(BitmapLruCache cache) {
		mCache = cache;
	}

	@Override
	public CacheableBitmapDrawable loadItemPartFromMemory(String params, int part) {
		return mCache.getFromMemoryCache(params);
	}

	@Override
	public String getItemParams(Adapter adapter, int position) {
		// The header rows (front page pager, list headers) have no URL.
		try {
			return (String) adapter.getItem(position);
		} catch (Exception e) {
			return null;
		}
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
		// The front page pager row carries no ViewHolder.
		if (!(view.getTag() instanceof ArticlesAdapterAlaUneAndAd.ViewHolder))
			return;
		final ArticlesAdapterAlaUneAndAd.ViewHolder holder = (ArticlesAdapterAlaUneAndAd.ViewHolder) view.getTag();
		if (result != null && !result.getBitmap().isRecycled()) {
			if (fromMemory) {
				holder.thumbnail.setImageDrawable(result);
			} else {
				BitmapDrawable bg = new BitmapDrawable(view.getResources());
				TransitionDrawable transition = new TransitionDrawable(new Drawable[] { bg, result });
				holder.thumbnail.setImageDrawable(transition);
				transition.startTransition(200);
			}
		}
	}
}
