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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Binds an ItemLoader to the item views of an AsyncListView or AsyncGridView: each time the
 * adapter binds a view to a position, the item's params are asked; a result in memory shows at
 * once, else it loads on a thread pool (once at a time per params) and shows on the UI thread in
 * the views that still show an item with those params. With preloading on, the next items are
 * loaded ahead (into the loader's cache).
 */
public final class ItemManager {
	private static final String TAG = "ItemManager";
	private static final int PART = 0;

	private final ItemLoader<Object, Object> mLoader;
	private final boolean mPreloadEnabled;
	private final int mPreloadCount;
	private final int mThreadPoolSize;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The params of the item each view was last bound to; a load shows where they match. */
	private final Map<View, Object> mBound = new WeakHashMap<View, Object>();
	/** Params being loaded, so that each loads once at a time (UI thread only). */
	private final Set<Object> mLoading = new HashSet<Object>();
	private ExecutorService mExecutor;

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
	void bindView(View view, Adapter adapter, int position) {
		if (view == null)
			return;
		Object params = mLoader.getItemParams(adapter, position);
		mBound.put(view, params);
		if (params != null) {
			Object inMemory = mLoader.loadItemPartFromMemory(params, PART);
			if (inMemory != null)
				mLoader.displayItemPart(view, inMemory, PART, true);
			else
				startLoad(params);
		}
		if (mPreloadEnabled)
			preload(adapter, position);
	}

	private void preload(Adapter adapter, int position) {
		int end = Math.min(adapter.getCount(), position + 1 + mPreloadCount);
		for (int p = position + 1; p < end; p++) {
			Object params;
			try {
				params = mLoader.getItemParams(adapter, p);
			} catch (RuntimeException e) {
				continue;
			}
			if (params != null && mLoader.loadItemPartFromMemory(params, PART) == null)
				startLoad(params);
		}
	}

	/** Loads params on the pool, unless it is loading already; then shows it where it is wanted. */
	private void startLoad(final Object params) {
		if (!mLoading.add(params))
			return;
		executor().execute(new Runnable() {
			@Override
			public void run() {
				final Object result = load(params);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mLoading.remove(params);
						if (result != null)
							display(params, result);
					}
				});
			}
		});
	}

	/** Shows result in the views that still show an item of these params (rows are recycled). */
	private void display(Object params, Object result) {
		List<View> views = new ArrayList<View>();
		for (Map.Entry<View, Object> entry : mBound.entrySet()) {
			if (params.equals(entry.getValue()))
				views.add(entry.getKey());
		}
		for (View view : views)
			mLoader.displayItemPart(view, result, PART, false);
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
