/*
 * Stand-in for the app's modified copy of ImageViewTouch
 * (it.sephiroth.android.library.imagezoom.ImageViewTouch): a small replacement written for this
 * build (the served library lacks the cache constructor, loadImage and OnImageDownloaded). Only
 * the members the app calls; it takes no resource.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.albetec.app.tools.Tools;

import java.io.InputStream;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * An image view that downloads its image through a BitmapLruCache and lets the user zoom it:
 * pinch to zoom (1x to 4x), double tap to zoom in (2x) or back out, drag to move a zoomed image.
 * The image fits the view, centred, at 1x.
 */
public class ImageViewTouch extends ImageView {
	private static final String TAG = "ImageViewTouch";
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	/** Told when the download of loadImage has ended. */
	public interface OnImageDownloaded {
		void imageDownloaded();
	}

	private final BitmapLruCache mCache;
	private OnImageDownloaded mOnImageDownloaded;
	private CacheableBitmapDrawable mShown;
	private String mUrl;

	/** The user's zoom and move, applied over the fitting of the image. */
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public ImageViewTouch(Context context, BitmapLruCache cache) {
		super(context);
		mCache = cache;
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() > 1.01f)
					zoomBy(1f / getScale(), getWidth() / 2f, getHeight() / 2f);
				else
					zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() <= 1f || mScaleDetector.isInProgress())
					return false;
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	public void setOnImageDownloaded(OnImageDownloaded listener) {
		mOnImageDownloaded = listener;
	}

	/**
	 * Shows the image at url: from the memory cache at once, else from the disk cache or the
	 * network (through the image proxy of Tools.loadImage), in the background. The listener is
	 * told when it is shown or when the download failed. With reset, the zoom goes back to 1x
	 * when the image arrives; else the zoom of the image shown before is kept.
	 */
	public void loadImage(final String url, final boolean reset) {
		mUrl = url;
		CacheableBitmapDrawable inMemory = mCache.getFromMemoryCache(url);
		if (inMemory != null) {
			show(inMemory, reset);
			return;
		}
		new AsyncTask<Void, Void, CacheableBitmapDrawable>() {
			@Override
			protected CacheableBitmapDrawable doInBackground(Void... params) {
				try {
					CacheableBitmapDrawable d = mCache.get(url);
					if (d == null) {
						InputStream in = Tools.loadImage(url);
						if (in != null) {
							try {
								d = mCache.put(url, in);
							} finally {
								in.close();
							}
						}
					}
					return d;
				} catch (Exception e) {
					Log.w(TAG, "loading " + url + " failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(CacheableBitmapDrawable result) {
				if (!url.equals(mUrl))
					return;
				if (result != null)
					show(result, reset);
				else if (mOnImageDownloaded != null)
					mOnImageDownloaded.imageDownloaded();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void show(CacheableBitmapDrawable drawable, boolean reset) {
		setImageDrawable(drawable);
		if (reset)
			mSuppMatrix.reset();
		applyMatrix();
		if (mOnImageDownloaded != null)
			mOnImageDownloaded.imageDownloaded();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// The cache must not recycle the bitmap while it shows here (in a window).
		if (mShown != drawable) {
			if (mShown != null && isAttachedToWindow())
				mShown.setBeingUsed(false);
			mShown = drawable instanceof CacheableBitmapDrawable ? (CacheableBitmapDrawable) drawable : null;
			if (mShown != null && isAttachedToWindow())
				mShown.setBeingUsed(true);
		}
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mShown != null) {
			if (mShown.isBitmapValid()) {
				mShown.setBeingUsed(true);
			} else {
				// The cache dropped the bitmap while this view was away: get it again.
				mShown = null;
				super.setImageDrawable(null);
				loadImage(mUrl, false);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mShown != null)
			mShown.setBeingUsed(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	/** The user's zoom: 1 when the image just fits. */
	private float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float scale = getScale();
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
		applyMatrix();
	}

	/** The fitting of the image, then the user's zoom and move, kept over the view. */
	private void applyMatrix() {
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			setImageMatrix(mSuppMatrix);
			return;
		}
		Matrix base = new Matrix();
		base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		// Keep the zoomed image over the view: no gap at an edge that it could cover.
		mDisplayMatrix.set(base);
		mDisplayMatrix.postConcat(mSuppMatrix);
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDisplayMatrix.mapRect(r);
		float dx = 0, dy = 0;
		if (r.width() <= vw)
			dx = (vw - r.width()) / 2f - r.left;
		else if (r.left > 0)
			dx = -r.left;
		else if (r.right < vw)
			dx = vw - r.right;
		if (r.height() <= vh)
			dy = (vh - r.height()) / 2f - r.top;
		else if (r.top > 0)
			dy = -r.top;
		else if (r.bottom < vh)
			dy = vh - r.bottom;
		mSuppMatrix.postTranslate(dx, dy);
		mDisplayMatrix.postTranslate(dx, dy);
		setImageMatrix(mDisplayMatrix);
	}

	/** A zoomed image takes the horizontal drags it can still move with, before its pager. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		Drawable d = getDrawable();
		if (d == null || getScale() <= 1f)
			return false;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDisplayMatrix.mapRect(r);
		return direction > 0 ? r.right > getWidth() + 0.5f : r.left < -0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
