/*
 * Stand-in for Android-PullToRefresh's PullToRefreshAdapterViewBase: a small replacement written
 * for this build (the served library does not fit the app). Only the members the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;

/** PullToRefreshBase over a list or grid: ready to pull when the first row shows whole. */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean isReadyForPullStart() {
		T view = getRefreshableView();
		Adapter adapter = view.getAdapter();
		if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0)
			return true;
		return view.getFirstVisiblePosition() == 0
				&& view.getChildAt(0).getTop() >= view.getListPaddingTop();
	}

	/**
	 * Shows emptyView in place of the refreshable view while its adapter is empty (and hides it
	 * otherwise). A view that is in no layout yet is put over the refreshable view; one that is
	 * already in a layout stays where it is.
	 */
	public final void setEmptyView(View emptyView) {
		if (emptyView != null && emptyView.getParent() == null)
			getRefreshableViewWrapper().addView(emptyView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
		getRefreshableView().setEmptyView(emptyView);
	}
}
