/*
 * Part of the stand-in for smoothie (org.lucasr.smoothie), a small replacement written for this
 * build: the adapter wrapper through which AsyncListView/AsyncGridView see their items bound.
 */
package org.lucasr.smoothie;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/** Passes everything to the app's adapter and tells the view's ItemManager of each bound row. */
final class ManagedAdapter implements WrapperListAdapter {
	interface Host {
		ItemManager getItemManager();
	}

	final ListAdapter mAdapter;
	private final Host mHost;

	ManagedAdapter(ListAdapter adapter, Host host) {
		mAdapter = adapter;
		mHost = host;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return mAdapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = mAdapter.getView(position, convertView, parent);
		ItemManager manager = mHost.getItemManager();
		if (manager != null)
			manager.bindView(view, mAdapter, position);
		return view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mAdapter.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mAdapter.isEmpty();
	}
}
