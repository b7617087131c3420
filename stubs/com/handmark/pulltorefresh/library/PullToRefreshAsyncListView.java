/*
 * Stand-in for a pull-to-refresh smoothie list, com.handmark.pulltorefresh.library
 * .PullToRefreshAsyncListView (no part of the served library): a small replacement written for
 * this build.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import org.lucasr.smoothie.AsyncListView;

/** Pull to refresh over an AsyncListView (which gets the element's attributes). */
public class PullToRefreshAsyncListView extends PullToRefreshAdapterViewBase<AsyncListView> {

	public PullToRefreshAsyncListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected AsyncListView createRefreshableView(Context context, AttributeSet attrs) {
		AsyncListView list = new AsyncListView(context, attrs);
		list.setId(android.R.id.list);
		return list;
	}
}
