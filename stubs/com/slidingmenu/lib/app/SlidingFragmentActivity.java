/*
 * Stand-in for SlidingMenu's com.slidingmenu.lib.app.SlidingFragmentActivity: a small
 * replacement written for this build (the library is not served). As the app needs, it extends
 * ActionBarSherlock's SherlockFragmentActivity. Only the members the app calls.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * An activity whose window holds a SlidingMenu: setContentView puts the layout as the
 * SlidingMenu's content, setBehindContentView as its menu (call it in onCreate). The action bar
 * stays in place; only the content slides. Back closes an open menu.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu mSlidingMenu;
	private boolean mInWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	/** Puts the SlidingMenu in the window, once. */
	private void attachSlidingMenu() {
		if (!mInWindow) {
			mInWindow = true;
			super.setContentView(mSlidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		attachSlidingMenu();
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		attachSlidingMenu();
		mSlidingMenu.setContent(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, null);
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		attachSlidingMenu();
		mSlidingMenu.setContent(view, params);
	}

	/** Sets the (primary) menu. */
	public void setBehindContentView(View view) {
		attachSlidingMenu();
		mSlidingMenu.setMenu(view, null);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void onBackPressed() {
		if (mSlidingMenu != null && mSlidingMenu.isMenuShowing())
			mSlidingMenu.showContent();
		else
			super.onBackPressed();
	}
}
