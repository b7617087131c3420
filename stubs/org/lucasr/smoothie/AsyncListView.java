/*
 * Stand-in for smoothie's org.lucasr.smoothie.AsyncListView: a small replacement written for this
 * build (the library is not served). Only the members the app calls.
 */
package org.lucasr.smoothie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A ListView whose rows get their slow parts (images) through an ItemManager. */
public class AsyncListView extends ListView implements ManagedAdapter.Host {
	private ItemManager mItemManager;

	public AsyncListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemManager(ItemManager itemManager) {
		mItemManager = itemManager;
		// Rows already shown were bound without a manager: load them now.
		ListAdapter adapter = getAdapter();
		if (itemManager == null || adapter == null)
			return;
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		for (int i = 0; i < getChildCount(); i++) {
			int position = first + i;
			if (position >= 0 && position < adapter.getCount())
				itemManager.bindView(getChildAt(i), adapter, position);
		}
	}

	@Override
	public ItemManager getItemManager() {
		return mItemManager;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new ManagedAdapter(adapter, this));
	}

	/** The adapter given to setAdapter (wrapped with the headers and footers if there are any). */
	@Override
	public ListAdapter getAdapter() {
		ListAdapter adapter = super.getAdapter();
		if (adapter instanceof ManagedAdapter)
			return ((ManagedAdapter) adapter).mAdapter;
		return adapter;
	}
}
