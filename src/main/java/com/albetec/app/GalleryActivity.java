/*
 * Full-screen swipeable image gallery. The intent's urls list feeds a pager adapter that builds
 * one zoomable image page per URL, and the current extra picks the starting page for the pager and
 * its circle indicator. The visible page is saved on recreation and restored through the
 * indicator. The activity slides in and out with paired transitions.
 */
package com.albetec.app;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.HackyViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;

public class GalleryActivity extends SherlockActivity{

    private  HackyViewPager mViewPager;
    private ArrayList<String> urls;
    private CirclePageIndicator indicator;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getSupportActionBar().hide();

      setContentView(R.layout.activity_gallery);

      urls=getIntent().getStringArrayListExtra("urls");
      mViewPager = (HackyViewPager) findViewById(R.id.pager);
      mViewPager.setAdapter(new GalleryAdapter());
      // Five units are converted by Tools.convertToDp to set the gap between pages.
      mViewPager.setPageMargin(Tools.convertToDp(5,getApplicationContext()));
      mViewPager.setCurrentItem(getIntent().getIntExtra("current", 0));

      indicator = (CirclePageIndicator)findViewById(R.id.indicator);
      indicator.setViewPager(mViewPager,getIntent().getIntExtra("current", 0));

      // A saved page is only present after recreation, and it overrides the starting index taken
      // from the intent.
      if(savedInstanceState!=null)
    	indicator.setCurrentItem(savedInstanceState.getInt("currentPage"));
      overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
    	  super.onSaveInstanceState(bundle);
          bundle.putInt("currentPage", mViewPager.getCurrentItem());
    }

	private class GalleryAdapter extends PagerAdapter {
		@Override
        public int getCount() {
            return urls.size();
        }


		/**
		 * Each page is a frame with a centred spinner under the image view. The spinner is hidden
		 * once the image is downloaded, and all pages share the application's bitmap cache.
		 */
		public View instantiateItem(ViewGroup container, int position) {
            RelativeLayout frame = new RelativeLayout(GalleryActivity.this);

            final ProgressBar progressBar = new ProgressBar(GalleryActivity.this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(lp);
            frame.addView(progressBar);

            ImageViewTouch mImageView =  new ImageViewTouch(GalleryActivity.this,BaseApplication.getInstance(GalleryActivity.this).getBitmapCache());
            mImageView.setOnImageDownloaded(new ImageViewTouch.OnImageDownloaded() {
				
				@Override
				public void imageDownloaded() {
					progressBar.setVisibility(View.GONE);
				}
			});
            mImageView.loadImage(urls.get(position), true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            mImageView.setLayoutParams(params);
            frame.addView(mImageView);
            ((HackyViewPager)container).addView(frame, 0);
            // The frame itself is returned as the page key, which isViewFromObject compares by
            // identity and destroyItem removes.
            return frame;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
           container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
	
	@Override
	protected void onPause() {
		// The reverse slide pair runs when the screen is left, mirroring the entry transition set
		// in onCreate.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onPause();
	}

}
