package com.albetec.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	
	/**
	 * Saved across recreation and replayed to the listener when the view is recreated.
	 */
	public boolean isLoading = false;
	protected OnContentChanged listener;
	/**
	 * Holds the activity this fragment is currently attached to.
	 */
	protected Context context;
	
	public void refresh(){
		// Signals a refresh only while attached and when no load is already running.
		if(listener != null && isAdded() && !isLoading){
			listener.onRefresh();
		}
	}
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnContentChanged; otherwise this cast throws
		// ClassCastException.
		listener = (OnContentChanged) activity;
		context = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("isLoading", isLoading);
	}

	public interface OnContentChanged {
    	public void onRefreshDone();
    	public void onRefresh();
    	public void onActivityCreated();
    }
}
