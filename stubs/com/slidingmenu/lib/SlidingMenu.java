/*
 * Stand-in for SlidingMenu's com.slidingmenu.lib.SlidingMenu (the app used a fork, with
 * scrollWithBounceInterpolator): a small replacement written for this build (the library is not
 * served). Only the members the app calls; it builds its views in code and takes resources only
 * through the ids given by the app.
 */
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Holds the content above one or two menus ("behind" views). Opening a menu slides the content
 * aside (left menu: to the right; right menu: to the left) so that the menu shows, as wide as
 * the behind width (or the whole view). The content can be dragged open and closed with a finger
 * from its edges, and a tap on the content closes the open menu.
 */
public class SlidingMenu extends ViewGroup {

	/** The menu is on the left. */
	public static final int LEFT = 0;
	/** The menu is on the right. */
	public static final int RIGHT = 1;
	/** A menu on the left and a secondary menu on the right. */
	public static final int LEFT_RIGHT = 2;

	private static final int ANIMATION_DURATION = 250;
	private static final int BOUNCE_DURATION = 1500;
	private static final int MARGIN_DIP = 48;

	private final FrameLayout mMenuFrame;
	private final FrameLayout mSecondaryMenuFrame;
	private final FrameLayout mContentFrame;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMargin;

	private int mMode = LEFT;
	private boolean mSlidingEnabled = true;
	private int mBehindWidth = -1;

	/** Where the content is: > 0 shows the left menu, < 0 the right one. */
	private float mOffset;
	/** The state asked last: 0 closed, 1 left menu open, -1 right menu open. */
	private int mTarget;
	private ValueAnimator mAnimator;

	private boolean mIsBeingDragged;
	private boolean mCloseOnTap;
	private float mDownX, mDownY, mLastX;
	private VelocityTracker mVelocityTracker;

	public SlidingMenu(Context context) {
		super(context);
		mMenuFrame = new FrameLayout(context);
		mSecondaryMenuFrame = new FrameLayout(context);
		mContentFrame = new FrameLayout(context);
		addView(mMenuFrame);
		addView(mSecondaryMenuFrame);
		addView(mContentFrame);
		mMenuFrame.setVisibility(INVISIBLE);
		mSecondaryMenuFrame.setVisibility(INVISIBLE);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMargin = (int) (MARGIN_DIP * getResources().getDisplayMetrics().density);
	}

	// ---------------------------------------------------------------- views

	public void setContent(int res) {
		setContent(LayoutInflater.from(getContext()).inflate(res, mContentFrame, false), null);
	}

	/** Puts view as the content, in place of the one before. */
	public void setContent(View view, ViewGroup.LayoutParams params) {
		mContentFrame.removeAllViews();
		if (params == null)
			params = view.getLayoutParams();
		if (params == null)
			params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mContentFrame.addView(view, params);
	}

	/** Puts view as the (primary) menu, in place of the one before. */
	public void setMenu(View view, ViewGroup.LayoutParams params) {
		setFrameView(mMenuFrame, view, params);
	}

	/** Puts the layout res as the secondary (right) menu of mode LEFT_RIGHT. */
	public void setSecondaryMenu(int res) {
		setFrameView(mSecondaryMenuFrame,
				LayoutInflater.from(getContext()).inflate(res, mSecondaryMenuFrame, false), null);
	}

	private static void setFrameView(FrameLayout frame, View view, ViewGroup.LayoutParams params) {
		frame.removeAllViews();
		if (params == null)
			params = view.getLayoutParams();
		if (params == null)
			params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		frame.addView(view, params);
	}

	// ---------------------------------------------------------------- settings

	/** LEFT, RIGHT or LEFT_RIGHT: where the menus are. */
	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT)
			throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
		mMode = mode;
		showContent(false);
		requestLayout();
	}

	/** Whether the menus can be opened, by touch or by code. */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
		if (!enabled)
			showContent(false);
	}

	/** How wide the menus are: the dimension resID. */
	public void setBehindWidthRes(int resID) {
		mBehindWidth = (int) getResources().getDimension(resID);
		requestLayout();
	}

	private boolean hasLeft() {
		return mMode == LEFT || mMode == LEFT_RIGHT;
	}

	private boolean hasRight() {
		return mMode == RIGHT || mMode == LEFT_RIGHT;
	}

	/** The frame that shows on the left (the menu), or null in mode RIGHT. */
	private View leftFrame() {
		return mMode == RIGHT ? null : mMenuFrame;
	}

	/** The frame that shows on the right: the menu in mode RIGHT, the secondary one in LEFT_RIGHT. */
	private View rightFrame() {
		return mMode == RIGHT ? mMenuFrame : mMode == LEFT_RIGHT ? mSecondaryMenuFrame : null;
	}

	/** How wide an open menu is. */
	private int getBehindWidth() {
		int width = getWidth();
		return mBehindWidth >= 0 ? Math.min(mBehindWidth, width) : width;
	}

	// ---------------------------------------------------------------- opening and closing

	/** Opens the (primary) menu if closed, else closes it. */
	public void toggle() {
		if (isMenuShowing())
			showContent(true);
		else if (mSlidingEnabled)
			moveTo(mMode == RIGHT ? -1 : 1, true);
	}

	/** Closes the menus. */
	public void showContent() {
		showContent(true);
	}

	private void showContent(boolean animate) {
		moveTo(0, animate);
	}

	/** Whether a menu (either one) shows or is opening. */
	public boolean isMenuShowing() {
		return mTarget != 0;
	}

	/**
	 * Shows a menu a little and brings it back, with a damped bounce (CustomBounceInterpolator),
	 * to tell that it is there. With primary, the (primary) menu bounces out; else the secondary
	 * one of LEFT_RIGHT (in mode LEFT or RIGHT, the only menu). Nothing happens while sliding is
	 * off or a menu is open.
	 */
	public void scrollWithBounceInterpolator(boolean primary) {
		if (!mSlidingEnabled || isMenuShowing())
			return;
		final int side = mMode == LEFT ? 1 : mMode == RIGHT ? -1 : primary ? 1 : -1;
		cancelAnimation();
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(BOUNCE_DURATION);
		mAnimator.setInterpolator(new CustomBounceInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The interpolator gives values in [-1, 0].
				float value = (Float) animation.getAnimatedValue();
				setOffset(-value * getBehindWidth() * side);
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (mTarget == 0)
					setOffset(0);
			}
		});
		mAnimator.start();
	}

	private void moveTo(int target, boolean animate) {
		mTarget = target;
		cancelAnimation();
		float to = target * getBehindWidth();
		if (!animate || getWidth() == 0 || to == mOffset) {
			setOffset(to);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOffset, to);
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void cancelAnimation() {
		if (mAnimator != null) {
			ValueAnimator animator = mAnimator;
			mAnimator = null;
			animator.cancel();
		}
	}

	private void setOffset(float offset) {
		mOffset = offset;
		mContentFrame.setTranslationX(offset);
		View left = leftFrame(), right = rightFrame();
		mMenuFrame.setVisibility(INVISIBLE);
		mSecondaryMenuFrame.setVisibility(INVISIBLE);
		if (offset > 0 && left != null)
			left.setVisibility(VISIBLE);
		else if (offset < 0 && right != null)
			right.setVisibility(VISIBLE);
		invalidate();
	}

	// ---------------------------------------------------------------- layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int behind = mBehindWidth >= 0 ? Math.min(mBehindWidth, width) : width;
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mContentFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
		mMenuFrame.measure(MeasureSpec.makeMeasureSpec(behind, MeasureSpec.EXACTLY), h);
		mSecondaryMenuFrame.measure(MeasureSpec.makeMeasureSpec(behind, MeasureSpec.EXACTLY), h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		int behind = mMenuFrame.getMeasuredWidth();
		mContentFrame.layout(0, 0, width, height);
		View left = leftFrame(), right = rightFrame();
		if (left != null)
			left.layout(0, 0, behind, height);
		if (right != null)
			right.layout(width - behind, 0, width, height);
		if (mMode == LEFT)
			mSecondaryMenuFrame.layout(0, 0, 0, 0);
		// An open menu keeps its state through size changes.
		if (mAnimator == null && !mIsBeingDragged)
			setOffset(mTarget * getBehindWidth());
	}

	// ---------------------------------------------------------------- touch

	private boolean isOnContent(float x) {
		float left = mContentFrame.getLeft() + mOffset;
		return x >= left && x < left + mContentFrame.getWidth();
	}

	/** Whether a drag that starts at x may open a menu: from the content's edges (its margin). */
	private boolean canStartDragAt(float x) {
		return x < mMargin || x > getWidth() - mMargin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mIsBeingDragged = false;
			// With a menu open, the content takes no touch: a tap closes, a drag moves it.
			mCloseOnTap = isMenuShowing() && isOnContent(mDownX);
			return mCloseOnTap;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && startsDrag(ev))
				mIsBeingDragged = true;
			return mIsBeingDragged;
		default:
			return false;
		}
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy))
			return false;
		if (isMenuShowing())
			return mCloseOnTap;
		if (!canStartDragAt(mDownX))
			return false;
		return dx > 0 ? hasLeft() : hasRight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled)
			return false;
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mCloseOnTap = isMenuShowing() && isOnContent(mDownX);
			return mCloseOnTap || canStartDragAt(mDownX);
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				if (!startsDrag(ev))
					return true;
				mIsBeingDragged = true;
				cancelAnimation();
			}
			float offset = mOffset + ev.getX() - mLastX;
			int behind = getBehindWidth();
			offset = Math.max(hasRight() ? -behind : 0, Math.min(hasLeft() ? behind : 0, offset));
			setOffset(offset);
			mLastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				int behind2 = getBehindWidth();
				int target;
				if (Math.abs(velocity) > mMinimumVelocity * 4)
					target = mOffset > 0 ? (velocity > 0 ? 1 : 0) : mOffset < 0 ? (velocity < 0 ? -1 : 0) : 0;
				else
					target = Math.abs(mOffset) > behind2 / 2f ? (mOffset > 0 ? 1 : -1) : 0;
				moveTo(target, true);
			} else if (mCloseOnTap && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showContent(true);
			}
			mCloseOnTap = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			return true;
		}
		return true;
	}
}
