/*
 * Stand-in for a pull-to-refresh smoothie grid, com.handmark.pulltorefresh.library
 * .PullToRefreshAsyncGridView (no part of the served library): a small replacement written for
 * this build.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import org.lucasr.smoothie.AsyncGridView;

/** Pull to refresh over an AsyncGridView (which gets the element's attributes, numColumns...). */
public class PullToRefreshAsyncGridView extends PullToRefreshAdapterViewBase<AsyncGridView> {

	public PullToRefreshAsyncGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected AsyncGridView createRefreshableView(Context context, AttributeSet attrs) {
		AsyncGridView grid = new AsyncGridView(context, attrs);
		grid.setId(android.R.id.list);
		return grid;
	}
}
