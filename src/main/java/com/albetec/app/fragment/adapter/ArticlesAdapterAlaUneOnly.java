/*
 * Shows the same header-plus-articles list as ArticlesAdapterAlaUneAndAd, but the front-page pager
 * is always at position 0 and there are no ad slots. Every other position is shifted down by one
 * and bound by the wrapped ArticlesAdapter. The header view is built once and cached, and the
 * indicator feeds page changes back through onPageSelected.
 */
package com.albetec.app.fragment.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetec.app.R;
import com.albetec.app.fragment.ListArticlesFragment;
import com.albetec.app.tools.customui.NetworkedCacheableImageView;
import com.viewpagerindicator.UnderlinePageIndicator;

public class ArticlesAdapterAlaUneOnly extends android.widget.BaseAdapter implements
		ViewPager.OnPageChangeListener {

	private int page;
	private Activity context;
	private ArticlesAdapter delegate;
	private ListArticlesFragment.AlauneAdapter alauneAdapter;
	private final int ARTICLE = 0;
	private final int ALAUNE = 1;
	private RelativeLayout alaune;
	public ViewPager mPager;
	private boolean full;

	public ArticlesAdapterAlaUneOnly(Activity context,
			ArticlesAdapter delegate, PagerAdapter alauneAdapter) {
		super();

		this.context = context;
		this.delegate = delegate;
		this.alauneAdapter = (ListArticlesFragment.AlauneAdapter) alauneAdapter;

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		full = mPrefs.getBoolean(
				context.getString(R.string.pref_listArticles_full_key), true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		switch (getItemViewType(position)) {

		case ALAUNE: {
			if (alaune == null) {
				alaune = (RelativeLayout) LayoutInflater.from(context).inflate(
						R.layout.layout_alaune, null);

				mPager = (ViewPager) alaune.findViewById(R.id.pager);
				mPager.setAdapter(alauneAdapter);

				UnderlinePageIndicator cpi = (UnderlinePageIndicator) alaune
						.findViewById(R.id.indicator);
				cpi.setViewPager(mPager);
				cpi.setOnPageChangeListener(this);
				cpi.setSelectedColor(0xFF8ABD00);
				cpi.setBackgroundColor(0xFFCCCCCC);
				cpi.setFades(false);

				mPager.setCurrentItem(page, true);
				// Keeps every header page alive instead of rebuilding pages while swiping.
				mPager.setOffscreenPageLimit(alauneAdapter.getCount());
			}

			v = alaune;
			break;
		}

		default:

			v = convertView;

			// Reuses any recycled view except the header, which is identified by R.id.alaune;
			// other cases get a new row and holder. The holder's date view is left null, so
			// bindView appends the relative date to the author text.
			if (v == null || v.getId() == R.id.alaune) {
				v = LayoutInflater.from(context).inflate(
						full ? R.layout.list_item_content_full : R.layout.list_item_content, null);

				ArticlesAdapterAlaUneAndAd.ViewHolder holder = new ArticlesAdapterAlaUneAndAd.ViewHolder();

				holder.thumbnail = (NetworkedCacheableImageView) v
						.findViewById(R.id.articleThumbnail);
				holder.author = (TextView) v.findViewById(R.id.author);
				holder.title = (TextView) v.findViewById(R.id.title);
				holder.commentCount = (TextView) v
						.findViewById(R.id.commentCount);
				holder.excerpt = (TextView) v.findViewById(R.id.excerpt);

				v.setTag(holder);
			}

			// Position 1 reads cursor row 0; because v is non-null, CursorAdapter binds it rather
			// than building a new view.
			v = delegate.getView(position - 1, v, parent);

		}
		return v;
	}

	@Override
	public int getCount() {

		// One extra slot holds the header, so an empty cursor still gives a list of one row.
		return delegate.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * After the delegate swaps cursors, this adapter's observers are notified so the list redraws
	 * with the new count.
	 */
	public void changeCursor(Cursor cursor) {
		this.delegate.changeCursor(cursor);
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {

		return (position == 0) ? ALAUNE : ARTICLE;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Stored so a header built later starts on this page.
		page = arg0;
	}

	public void changeLayout() {
		// Only rows inflated after this call use the other layout.
		full = !full;
		delegate.changeLayout();
	}

}
