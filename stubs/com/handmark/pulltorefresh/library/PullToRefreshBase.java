/*
 * Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshBase: a
 * small replacement written for this build (the served library does not fit the app). Only the
 * members the app calls. Its texts come from com.albetec.app.R (strings_uikit.xml).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical layout holding a header and the refreshable view. Pulling the refreshable view down
 * while it shows its top opens the header; released beyond the header's height it starts a
 * refresh: the header shows a spinner and the OnRefreshListener is called, until
 * onRefreshComplete(). setRefreshing() starts the same refresh from code.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which pulls start a refresh. */
	public enum Mode {
		/** No pull; setRefreshing() still shows the refreshing state. */
		DISABLED,
		/** Pull down from the top of the refreshable view. */
		PULL_FROM_START;

		/** The older name of PULL_FROM_START. */
		public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;
	}

	/** Told when a refresh starts (pulled or set by setRefreshing). */
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private enum State {
		RESET, PULLING, RELEASE_TO_REFRESH, REFRESHING
	}

	private static final float FRICTION = 2f;

	private final T mRefreshableView;
	private final FrameLayout mRefreshableViewWrapper;
	private final LinearLayout mHeader;
	private final ProgressBar mHeaderProgress;
	private final TextView mHeaderText;
	private final int mHeaderHeight;
	private final int mTouchSlop;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Mode mMode = Mode.PULL_FROM_START;
	private State mState = State.RESET;
	private boolean mShowIndicator = true;
	private boolean mOverScrollEnabled = true;
	private OnRefreshListener<T> mOnRefreshListener;

	private boolean mIsBeingDragged;
	private float mInitialX, mInitialY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
				getResources().getDisplayMetrics());

		mHeader = new LinearLayout(context);
		mHeader.setOrientation(HORIZONTAL);
		mHeader.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeader.addView(mHeaderProgress);
		mHeaderText = new TextView(context);
		mHeaderText.setPadding(mHeaderHeight / 4, 0, 0, 0);
		mHeader.addView(mHeaderText);
		mHeader.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));

		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(mRefreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		mIndicatorPaint.setColor(0x99888888);
		setWillNotDraw(false);
	}

	/** Makes the view that refreshes; attrs are those of the layout's element. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its very top, so that a pull down may start. */
	protected abstract boolean isReadyForPullStart();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** The frame the refreshable view (and its empty view) sit in. */
	protected FrameLayout getRefreshableViewWrapper() {
		return mRefreshableViewWrapper;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	/** Whether a small arrow at the top tells that the view can be pulled. */
	public void setShowIndicator(boolean showIndicator) {
		mShowIndicator = showIndicator;
		invalidate();
	}

	/**
	 * Whether an over-scroll of the refreshable view may show the header. Over-scrolling never
	 * shows it here; the flag is only kept.
	 */
	public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
		mOverScrollEnabled = enabled;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	private boolean isRefreshing() {
		return mState == State.REFRESHING;
	}

	/** Shows the refreshing state and calls the listener (posted, as after a pull). */
	public final void setRefreshing() {
		if (!isRefreshing())
			setState(State.REFRESHING, 0);
	}

	/** Ends the refreshing state: the header goes away. */
	public final void onRefreshComplete() {
		if (isRefreshing())
			setState(State.RESET, 0);
	}

	private boolean isPullEnabled() {
		return mMode == Mode.PULL_FROM_START && isEnabled();
	}

	private void setState(State state, int pull) {
		State old = mState;
		mState = state;
		switch (state) {
		case RESET:
			mHeader.setVisibility(GONE);
			break;
		case PULLING:
		case RELEASE_TO_REFRESH:
			setHeaderHeight(Math.max(1, pull));
			mHeaderProgress.setVisibility(GONE);
			mHeaderText.setText(state == State.PULLING
					? com.albetec.app.R.string.pull_to_refresh_pull_label
					: com.albetec.app.R.string.pull_to_refresh_release_label);
			mHeader.setVisibility(VISIBLE);
			break;
		case REFRESHING:
			setHeaderHeight(mHeaderHeight);
			mHeaderProgress.setVisibility(VISIBLE);
			mHeaderText.setText(com.albetec.app.R.string.pull_to_refresh_refreshing_label);
			mHeader.setVisibility(VISIBLE);
			if (old != State.REFRESHING)
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mState == State.REFRESHING && mOnRefreshListener != null)
							mOnRefreshListener.onRefresh(PullToRefreshBase.this);
					}
				});
			break;
		}
		invalidate();
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			mHeader.setLayoutParams(lp);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isPullEnabled() || isRefreshing()) {
			mIsBeingDragged = false;
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mIsBeingDragged = false;
			mInitialX = event.getX();
			mInitialY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				if (isReadyForPullStart()) {
					float dy = event.getY() - mInitialY;
					float dx = event.getX() - mInitialX;
					if (dy > mTouchSlop && dy > Math.abs(dx)) {
						mIsBeingDragged = true;
						mInitialY += mTouchSlop;
					}
				} else {
					// The view scrolls: a pull counts from where it reaches its top.
					mInitialX = event.getX();
					mInitialY = event.getY();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isPullEnabled() || isRefreshing())
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Nothing under the finger took the touch (e.g. an empty list): follow it.
			mInitialX = event.getX();
			mInitialY = event.getY();
			mIsBeingDragged = false;
			return isReadyForPullStart();
		case MotionEvent.ACTION_MOVE: {
			float dy = event.getY() - mInitialY;
			if (!mIsBeingDragged) {
				if (dy > mTouchSlop && dy > Math.abs(event.getX() - mInitialX)
						&& isReadyForPullStart()) {
					mIsBeingDragged = true;
					mInitialY += mTouchSlop;
					dy -= mTouchSlop;
				} else {
					return true;
				}
			}
			int pull = Math.round(Math.max(0, dy) / FRICTION);
			if (pull == 0)
				setState(State.RESET, 0);
			else
				setState(pull >= mHeaderHeight ? State.RELEASE_TO_REFRESH : State.PULLING, pull);
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				if (mState == State.RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP)
					setState(State.REFRESHING, 0);
				else
					setState(State.RESET, 0);
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The indicator: a small arrow at the top right while a pull may start.
		if (mShowIndicator && isPullEnabled() && mState == State.RESET && isReadyForPullStart()) {
			float size = mHeaderHeight / 4f;
			float right = getWidth() - size;
			float top = mRefreshableViewWrapper.getTop() + size / 2;
			Path arrow = new Path();
			arrow.moveTo(right - size, top);
			arrow.lineTo(right, top);
			arrow.lineTo(right - size / 2, top + size);
			arrow.close();
			canvas.drawPath(arrow, mIndicatorPaint);
		}
	}
}
