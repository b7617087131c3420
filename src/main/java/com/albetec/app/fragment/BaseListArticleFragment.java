/*
 * Base for article list screens: inflates the shared list layout and keeps its progress wheel,
 * loading text, pull-to-refresh list and inner ListView in protected fields for subclasses to
 * fill.
 */
package com.albetec.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.albetec.app.R;
import com.albetec.app.tools.customui.ProgressWheel;
import com.albetec.app.tools.customui.fonts.CustomTextView;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncListView;

public abstract class BaseListArticleFragment extends BaseArticleFragment {
	
	protected ProgressWheel pg;
	protected CustomTextView loadingText;
	protected ListView mInternalListView;
	protected PullToRefreshAsyncListView mListView;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_content, container, false);
        
        pg = (ProgressWheel) view.findViewById(R.id.pgBar1);
        loadingText = (CustomTextView) view.findViewById(R.id.loadingText);
        
		mListView = (PullToRefreshAsyncListView) view
				.findViewById(R.id.list);
		
		// The inner ListView is kept so subclasses can set adapters and listeners on it directly.
		mInternalListView = mListView.getRefreshableView();
        
		// Restores the page counters and loading flag saved by the base classes, then tells the
		// host whether a load was running so its refresh indicator matches after recreation.
		// listener is already set by onAttach, which runs first.
		if(savedInstanceState != null){
			currentPage = savedInstanceState.getInt("currentPage");
			oldCurrentPage = savedInstanceState.getInt("oldCurrentPage");
			isLoading = savedInstanceState.getBoolean("isLoading");
			
			if(isLoading){
				listener.onRefresh();
			}else{
				listener.onRefreshDone();
			}
		}
		return view;
	}
}
