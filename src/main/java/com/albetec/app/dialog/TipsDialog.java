/*
 * Shows a three-page swipeable tips dialog with one button below the pager. Each page is inflated
 * in instantiateItem with explanation text chosen by its position. setPrimaryItem rewires the
 * shared button for the page on screen: it moves to the next page, or dismisses the dialog on the
 * last one.
 */
package com.albetec.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.albetec.app.R;

public class TipsDialog extends Dialog {
	
	private PagerAdapter adapter;
	private ViewPager pager;
	private Context context;
	
	public TipsDialog(Context context) {
		super(context);
		this.context = context;
		// The window feature has to be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_tips);
		adapter = new MyPagerAdapter();
		pager = (ViewPager) findViewById(R.id.content);
		pager.setAdapter(adapter);
	}
	
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Fixed at three pages: 0 shows the swipe tip, 1 the volume tip and 2 the theme tip.
			return 3;
		}

		/**
		 * The page view itself is returned as the key, which isViewFromObject matches by identity.
		 */
		public Object instantiateItem(View collection, int position) {
			View v = new View(context);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.content_tips, null, false);
			// The button is looked up on the dialog, not the page, so all pages share one button.
			// Whichever page is instantiated last sets its label and action, until setPrimaryItem
			// sets them for the page shown.
			Button b = (Button) findViewById(R.id.buttonTips);
			ImageView view = (ImageView) v.findViewById(R.id.imgAstuce);
			TextView txt = (TextView) v.findViewById(R.id.explications);
			if (position == 0) {
				b.setText(context.getString(R.string.nextAstuce));
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pager.setCurrentItem(1);
					}
				});
				txt.setText(R.string.astuceSwipe);
			} else if (position == 1) {
				b.setText(context.getString(R.string.nextAstuce));
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pager.setCurrentItem(2);
					}
				});
				txt.setText(R.string.astuceVolume);
			} else {
				b.setText(context.getString(R.string.okAstuce));
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				txt.setText(R.string.astuceTheme);
			}
			((ViewPager) collection).addView(v, 0);
			return v;
		}

		@Override
		public void setPrimaryItem(View container, final int position, Object object) {
			Button b = (Button) findViewById(R.id.buttonTips);
			// Example: on position 1 the check 1 < 2 holds, so the label is "next" and a click
			// moves to page 2; on position 2 the label is "ok" and a click dismisses.
			b.setText(context.getString(position < getCount() - 1 ? R.string.nextAstuce : R.string.okAstuce));
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position < getCount() - 1) pager.setCurrentItem(position + 1); else dismiss();
				}
			});
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);

		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is kept; pages are rebuilt from their position alone.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page whenever the data set is reported
			// as changed.
			return POSITION_NONE;
		}

	}

}
