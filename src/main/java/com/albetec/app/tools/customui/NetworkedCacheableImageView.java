package com.albetec.app.tools.customui;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * Vignette des listes : une CacheableImageView, qui garde en usage dans le cache le bitmap
 * qu'elle affiche (les loaders y posent les images du BitmapLruCache).
 */
public class NetworkedCacheableImageView extends CacheableImageView {

	public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
