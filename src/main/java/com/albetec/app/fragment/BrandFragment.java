/*
 * Hosts a two-page pager, an article list and a video list, both filtered by the "type" argument
 * (event or brand), which also picks the overflow theme. The pager is built in a posted Runnable
 * after onActivityCreated. Its adapter creates each page once and keeps it in a field, and those
 * fields are written to the saved state and read back through the child fragment manager on
 * recreation. refresh forwards to the page currently shown.
 */
package com.albetec.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albetec.app.R;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.database.YoutubeVideo;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.customui.CustomViewPager;
import com.viewpagerindicator.TabPageIndicator;

public class BrandFragment extends Fragment {

	public static final int TYPE_EVENT = 0;
	public static final int TYPE_BRAND = 1;
	
	private CustomViewPager pager;
	private TabPageIndicator indicator;
	
	private BrandAdapter adapter;
	private ListArticlesFragment listArticles;
	private VideoFragment videosFragment;
	
	private int type;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The arguments bundle must be set before attach; a missing "type" reads as 0, which is
		// TYPE_EVENT.
		type = getArguments().getInt("type");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		// The theme wrapper styles the inflated views; any type other than TYPE_EVENT gets the
		// brand theme.
		Context customTheme = new ContextThemeWrapper(getActivity(), type == TYPE_EVENT ? R.style.Theme_AlbeTec_Overflow_Event : R.style.Theme_AlbeTec_Overflow_Brand);
		LayoutInflater inflate = (LayoutInflater) customTheme.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflate
				.inflate(R.layout.list_brand, container, false);
		
		pager = (CustomViewPager) view.findViewById(R.id.pager);
		indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		
		if(isAdded()){
			Handler mHandler = new Handler();
			// The Runnable runs later from this thread's message queue, after onActivityCreated
			// has returned; savedInstanceState is final so it can be read there.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					adapter = new BrandAdapter();
					// With two pages and a limit of 1, both pages stay alive while either one is
					// shown.
					pager.setOffscreenPageLimit(1);
					pager.setAdapter(adapter);
					if(savedInstanceState != null){
						try{
							// Puts the saved pages back into the fields so getItem reuses them
							// instead of building new ones; a missing or failing entry is ignored.
							listArticles = (ListArticlesFragment) getChildFragmentManager().getFragment(savedInstanceState, ListArticlesFragment.class.getName());
							videosFragment = (VideoFragment) getChildFragmentManager().getFragment(savedInstanceState, VideoFragment.class.getName());
						}catch (Exception e) {
						}
					}
					indicator.setViewPager(pager);
				}
			});
			
			try {
				((ListArticlesActivity) getActivity()).mGaTracker
						.sendView(getString(R.string.albetec_url1) + "brand/");
			} catch (Exception e) {
			}
		}
	}
	
	public class BrandAdapter extends FragmentPagerAdapter {

		public BrandAdapter() {
			super(BrandFragment.this.getChildFragmentManager());
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String s;
			// getString needs an attached fragment, so a detached one gets an empty title.
			if(!isAdded()){
				s = "";
			}else{
				switch (position) {
					case 0:
						s = getString(R.string.articles).toUpperCase();
						break;
					case 1:
						s = getString(R.string.videos).toUpperCase();
						break;
					default:
						s = "";
						break;
				}
			}
			
			return s;
		}

		@Override
		public Fragment getItem(int arg0) {
			// Pages are created lazily and cached in fields, which refresh() and
			// onSaveInstanceState rely on. Example: TYPE_EVENT gives init(activity, 0, 1,
			// false, 2) and videos 1; TYPE_BRAND gives (activity, 0, 4, false, 3) and videos 2.
			BaseArticleFragment fragment;
			switch (arg0) {
				case 0:
					if(listArticles == null){
						listArticles = new ListArticlesFragment();
						listArticles.init(getActivity(), 0, type == TYPE_BRAND ? InitArticleJson.TYPE_BRAND : InitArticleJson.TYPE_EVENT,
								false, type == TYPE_EVENT ? ListArticlesFragment.MODE_EVENT : ListArticlesFragment.MODE_BRAND);
					}
					fragment = listArticles;
					break;
				case 1:
				default:
					if(videosFragment == null){
						videosFragment = new VideoFragment();
						videosFragment.init(getActivity(), type != TYPE_BRAND ? YoutubeVideo.TYPE_EVENT : YoutubeVideo.TYPE_BRAND);
					}
					fragment = videosFragment;
				break;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public int getItemPosition(Object object) {
			// Every data change re-creates the pages.
			return POSITION_NONE;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// putFragment throws for a page that was never created or is not held by the child
		// manager; that page is left out, and getItem creates it again later.
		FragmentManager fm = getChildFragmentManager(); 
		try{
			fm.putFragment(outState, ListArticlesFragment.class.getName(), listArticles);
		}catch (Exception e) {
		}
		
		try{
			fm.putFragment(outState, VideoFragment.class.getName(), videosFragment);
		}catch (Exception e) {
		}
		
		super.onSaveInstanceState(outState);
	}
	
	public void refresh(){
		// Forwards to whichever page the pager shows; any other position does nothing.
		switch(pager.getCurrentItem()){
		case 0:
			listArticles.refresh();
			break;
		case 1:
			videosFragment.refresh();
			break;
		}
	}

}
