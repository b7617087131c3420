/*
 * Stand-in for ViewPagerIndicator's com.viewpagerindicator.UnderlinePageIndicator: a small
 * replacement written for this build (the served library does not compile against SDK 35). Only
 * the members the app calls; it takes no resource.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar under the current page of a ViewPager, as wide as one page's share of the view, that
 * follows the pager's scrolling. With fades on, the bar fades out a while after the pager stops.
 * The indicator is the pager's OnPageChangeListener: set the app's own on the indicator.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private static final int FADE_DELAY = 300;
	private static final int FADE_LENGTH = 400;
	private static final int FADE_STEPS = 10;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mPositionOffset;
	private int mScrollState;
	private boolean mFades = true;
	private int mColor = 0xFF33B5E5;
	/** 255 while shown, down to 0 as the bar fades. */
	private int mFadeAlpha = 255;

	private final Runnable mFadeRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mFades)
				return;
			mFadeAlpha = Math.max(0, mFadeAlpha - 255 / FADE_STEPS);
			invalidate();
			if (mFadeAlpha > 0)
				postDelayed(this, FADE_LENGTH / FADE_STEPS);
		}
	};

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Colour of the bar (its alpha counts). */
	public void setSelectedColor(int selectedColor) {
		mColor = selectedColor;
		invalidate();
	}

	/** Whether the bar fades out once the pager is idle. */
	public void setFades(boolean fades) {
		if (fades != mFades) {
			mFades = fades;
			removeCallbacks(mFadeRunnable);
			mFadeAlpha = 255;
			if (fades)
				postDelayed(mFadeRunnable, FADE_DELAY);
			invalidate();
		}
	}

	/** Shows the bar again and, with fades on, fades it out after a while. */
	private void showThenFade(boolean fadeLater) {
		if (!mFades)
			return;
		removeCallbacks(mFadeRunnable);
		mFadeAlpha = 255;
		if (fadeLater)
			postDelayed(mFadeRunnable, FADE_DELAY);
	}

	public void setViewPager(ViewPager viewPager) {
		if (mViewPager == viewPager)
			return;
		if (mViewPager != null)
			mViewPager.setOnPageChangeListener(null);
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = viewPager.getCurrentItem();
		showThenFade(true);
		invalidate();
	}

	/** The listener that gets the pager's page changes. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null)
			return;
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0 || mCurrentPage >= count)
			return;
		float left = getPaddingLeft();
		float pageWidth = (getWidth() - left - getPaddingRight()) / (float) count;
		mPaint.setColor(mColor);
		mPaint.setAlpha((mColor >>> 24) * mFadeAlpha / 255);
		float start = left + pageWidth * (mCurrentPage + mPositionOffset);
		canvas.drawRect(start, getPaddingTop(), start + pageWidth, getHeight() - getPaddingBottom(),
				mPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPositionOffset = positionOffset;
		showThenFade(mScrollState == ViewPager.SCROLL_STATE_IDLE);
		invalidate();
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mPositionOffset = 0;
			showThenFade(true);
			invalidate();
		}
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (state == ViewPager.SCROLL_STATE_IDLE)
			showThenFade(true);
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
