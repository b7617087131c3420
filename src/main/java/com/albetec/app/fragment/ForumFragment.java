/*
 * Shows the forum web page in a web view, reopening the last visited address after recreation and
 * otherwise the forum address from resources. onSaveInstanceState stores the current address under
 * "url", and onActivityCreated reads it back. After loading, onActivityCreated notifies the host
 * activity and records a page view through the host's tracker, ignoring any failure.
 */
package com.albetec.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.albetec.app.R;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.WebViewFragment;

public class ForumFragment extends WebViewFragment {

	protected BaseFragment.OnContentChanged listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnContentChanged; any other host makes this cast throw.
		listener = (BaseFragment.OnContentChanged) activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceStateBundle) {
		super.onActivityCreated(savedInstanceStateBundle);
		if (savedInstanceStateBundle != null) {
			loadUrl(savedInstanceStateBundle.getString("url"));
		} else {
			loadUrl(getActivity().getString(R.string.urlForum));
		}
		
		listener.onActivityCreated();
		
		if (getActivity() != null) {
			try {
				((ListArticlesActivity) getActivity())
						.mGaTracker
						.sendView(getString(R.string.albetec_url1) + "forum/");
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// No address is saved when the web view was never created, so recreation falls back to the
		// forum address.
		if (mWebView != null)
			outState.putString("url", mWebView.getUrl());
	}

	public String getTitle(Context c) {
		return c.getString(R.string.forum);
	}
}
