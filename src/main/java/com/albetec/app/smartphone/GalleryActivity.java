/*
 * Shows a full-screen, swipeable gallery of the image URLs passed in the "urls" extra, starting at
 * the "current" index. GalleryAdapter builds each page on demand as a centred spinner under a
 * zoomable ImageViewTouch. The image view loads its URL through the application's bitmap cache and
 * hides the spinner once the download finishes. The page indicator follows the pager, the current
 * page is saved across recreation, and slide animations play on entry and pause.
 */
package com.albetec.app.smartphone;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.albetec.app.BaseApplication;
import com.albetec.app.R;
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.HackyViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;

public class GalleryActivity extends SherlockActivity {

	private ArrayList<String> urls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_gallery);
		urls = getIntent().getStringArrayListExtra("urls");

		// mViewPager setup
		mViewPager = (HackyViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new GalleryAdapter());
		mViewPager.setPageMargin(Tools.convertToDp(5, getApplicationContext()));
		// Both the pager and the indicator start at the "current" extra, which defaults to 0.
		mViewPager.setCurrentItem(getIntent().getIntExtra("current", 0));

		// Indicator setup
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager, getIntent().getIntExtra("current", 0));

		// A saved page from onSaveInstanceState replaces the starting index after recreation.
		if (savedInstanceState != null)
			indicator.setCurrentItem(savedInstanceState.getInt("currentPage"));

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the pager's position, which onCreate hands back to the indicator.
		savedInstanceState.putInt("currentPage", mViewPager.getCurrentItem());
	}

	private HackyViewPager mViewPager;
	private CirclePageIndicator indicator;

	private class GalleryAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// One page per URL, so the list from the intent must be present before the pager asks
			// for a count.
			return urls.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// The spinner is added first so that the image, added after it, is drawn on top at
			// full size.
			RelativeLayout rlParent = new RelativeLayout(GalleryActivity.this);
			final ProgressBar progressBar = new ProgressBar(GalleryActivity.this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressBar.setLayoutParams(layoutParams);
			rlParent.addView(progressBar);
			ImageViewTouch image = new ImageViewTouch(GalleryActivity.this, BaseApplication.getInstance(
					GalleryActivity.this).getBitmapCache());
			image.setOnImageDownloaded(new ImageViewTouch.OnImageDownloaded() {

				@Override
				public void imageDownloaded() {
					// Hides the spinner once the image download reports completion.
					progressBar.setVisibility(View.GONE);
				}
			});
			image.loadImage(urls.get(position), true);

			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			image.setLayoutParams(layoutParams1);
			rlParent.addView(image);

			((HackyViewPager) container).addView(rlParent, 0);
			return rlParent;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	@Override
	protected void onPause() {
		// Sets the reverse slide animation for leaving the gallery.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onPause();
	}

}
