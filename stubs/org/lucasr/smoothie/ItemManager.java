/*
 * Stand-in for smoothie's org.lucasr.smoothie.ItemManager: a small replacement written for this
 * build (the library is not served). Only the members the app calls.
 */
package org.lucasr.smoothie;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Binds an ItemLoader to the item views of an AsyncListView or AsyncGridView: each time the
 * adapter binds a view to a position, the item's params are asked; a result in memory shows at
 * once, else it loads on a thread pool and shows on the UI thread if the view still shows that
 * position. With preloading on, the next items are loaded ahead (into the loader's cache).
 */
public final class ItemManager {
	private static final String TAG = "ItemManager";
	private static final int PART = 0;

	private final ItemLoader<Object, Object> mLoader;
	private final boolean mPreloadEnabled;
	private final int mPreloadCount;
	private final int mThreadPoolSize;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** What each item view was last bound to; a load shows only if it is still the same. */
	private final Map<View, Request> mBound = new WeakHashMap<View, Request>();
	/** Params being preloaded, so that each is preloaded once at a time. */
	private final Set<Object> mPreloading = Collections.synchronizedSet(new HashSet<Object>());
	private ExecutorService mExecutor;

	private static final class Request {
		final int position;
		final Object params;

		Request(int position, Object params) {
			this.position = position;
			this.params = params;
		}
	}

	@SuppressWarnings("unchecked")
	private ItemManager(Builder builder) {
		mLoader = (ItemLoader<Object, Object>) builder.mLoader;
		mPreloadEnabled = builder.mPreloadEnabled;
		mPreloadCount = builder.mPreloadCount;
		mThreadPoolSize = builder.mThreadPoolSize;
	}

	private synchronized ExecutorService executor() {
		if (mExecutor == null) {
			mExecutor = Executors.newFixedThreadPool(mThreadPoolSize, new ThreadFactory() {
				private int count;

				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ItemManager-" + (++count));
					t.setDaemon(true);
					t.setPriority(Thread.MIN_PRIORITY);
					return t;
				}
			});
		}
		return mExecutor;
	}

	/** Called on the UI thread when the adapter has bound view to position. */
	void bindView(final View view, Adapter adapter, final int position) {
		if (view == null)
			return;
		final Object params = mLoader.getItemParams(adapter, position);
		final Request request = new Request(position, params);
		mBound.put(view, request);
		if (params != null) {
			Object inMemory = mLoader.loadItemPartFromMemory(params, PART);
			if (inMemory != null) {
				mLoader.displayItemPart(view, inMemory, PART, true);
			} else {
				executor().execute(new Runnable() {
					@Override
					public void run() {
						final Object result = load(params);
						if (result == null)
							return;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The view may show another item by now (recycled rows).
								if (mBound.get(view) == request)
									mLoader.displayItemPart(view, result, PART, false);
							}
						});
					}
				});
			}
		}
		if (mPreloadEnabled)
			preload(adapter, position);
	}

	private void preload(Adapter adapter, int position) {
		int end = Math.min(adapter.getCount(), position + 1 + mPreloadCount);
		for (int p = position + 1; p < end; p++) {
			final Object params;
			try {
				params = mLoader.getItemParams(adapter, p);
			} catch (RuntimeException e) {
				continue;
			}
			if (params == null || mLoader.loadItemPartFromMemory(params, PART) != null
					|| !mPreloading.add(params))
				continue;
			executor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						load(params);
					} finally {
						mPreloading.remove(params);
					}
				}
			});
		}
	}

	private Object load(Object params) {
		try {
			return mLoader.loadItemPart(params, PART);
		} catch (RuntimeException e) {
			Log.w(TAG, "loading " + params + " failed", e);
			return null;
		}
	}

	/** Builds an ItemManager for a loader. */
	public static final class Builder {
		private final ItemLoader<?, ?> mLoader;
		private boolean mPreloadEnabled = false;
		private int mPreloadCount = 4;
		private int mThreadPoolSize = 2;

		public Builder(ItemLoader<?, ?> loader) {
			mLoader = loader;
		}

		/** Whether the items after the bound ones are loaded ahead. */
		public Builder setPreloadItemsEnabled(boolean enabled) {
			mPreloadEnabled = enabled;
			return this;
		}

		/** How many items after a bound one are loaded ahead. */
		public Builder setPreloadItemsCount(int count) {
			mPreloadCount = count;
			return this;
		}

		/** Number of worker threads that load. */
		public Builder setThreadPoolSize(int size) {
			mThreadPoolSize = Math.max(1, size);
			return this;
		}

		public ItemManager build() {
			return new ItemManager(this);
		}
	}
}
