/*
 * Wraps an ArticlesAdapter to show a list whose first row, when withAlaune is set, is a front-page
 * ViewPager header, with optional ad slots counted among the articles. getItemViewType decides the
 * kind of each position, and getCount adds the header and ad slots to the cursor count. getView
 * either returns the single cached header view or prepares an article row and has the delegate
 * bind it. The header's page indicator reports page changes back here through the
 * OnPageChangeListener methods.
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
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.NetworkedCacheableImageView;
import com.viewpagerindicator.UnderlinePageIndicator;

public class ArticlesAdapterAlaUneAndAd extends android.widget.BaseAdapter implements
        ViewPager.OnPageChangeListener {

    /**
     * Last page selected in the header pager, applied when the header view is built.
     */
    private int page;
    private Activity context;
    private ArticlesAdapter delegate;
    private ListArticlesFragment.AlauneAdapter alauneAdapter;
    private boolean withAlaune;
    private boolean withAd = false;
    private final int ARTICLE = 0;
    private final int AD = 1;
    private final int ALAUNE = 2;
    /**
     * Header view, inflated once and returned for position 0 on every later call.
     */
    private RelativeLayout alaune;
    public ViewPager mPager;
    public boolean hasAd1;
    private boolean full;
    /**
     * Article slots per ad: 4 in the full layout, 5 otherwise, fixed when the adapter is built.
     */
    private int smAdd;

    public ArticlesAdapterAlaUneAndAd(Activity context,
                                      ArticlesAdapter delegate, PagerAdapter alauneAdapter,
                                      boolean withAlaune) {
        super();

        this.context = context;
        this.delegate = delegate;
        this.alauneAdapter = (ListArticlesFragment.AlauneAdapter) alauneAdapter;
        this.withAlaune = withAlaune;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Tools.convertToDp(320, context), Tools.convertToDp(50, context));
        params.addRule(RelativeLayout.BELOW, R.id.title);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hasAd1 = false;
        SharedPreferences mPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        full = mPrefs.getBoolean(
                context.getString(R.string.pref_listArticles_full_key), true);

        smAdd = full ? 4 : 5;

    }

    public void setAdState(boolean state) {
        this.withAd = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        switch (getItemViewType(position)) {
            case ALAUNE: {
                if (alaune == null) {
                    alaune = (RelativeLayout) LayoutInflater.from(context)
                            .inflate(R.layout.layout_alaune, null);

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
                    // The offscreen limit equals the page count, so every header page stays alive
                    // instead of being rebuilt while swiping.
                    mPager.setOffscreenPageLimit(alauneAdapter.getCount());
                    alaune.setId(R.id.alaune);
                }

                v = alaune;
                break;
            }

            default:

                v = convertView;

                // Only a recycled view whose id is R.id.articleItem is reused; any other view,
                // such as the cached header, is replaced by a new row with its own holder.
                if (v == null || v.getId() != R.id.articleItem) {
                    v = LayoutInflater.from(context).inflate(
                            full ? R.layout.list_item_content_full : R.layout.list_item_content, null);

                    ViewHolder holder = new ViewHolder();

                    holder.thumbnail = (NetworkedCacheableImageView) v
                            .findViewById(R.id.articleThumbnail);
                    holder.author = (TextView) v.findViewById(R.id.author);
                    holder.date = (TextView) v.findViewById(R.id.date);
                    holder.title = (TextView) v.findViewById(R.id.title);
                    holder.commentCount = (TextView) v
                            .findViewById(R.id.commentCount);
                    holder.excerpt = (TextView) v.findViewById(R.id.excerpt);

                    v.setTag(holder);
                }

                // Only the header slot is subtracted: with the header, list position 3 reads
                // cursor row 2, and position 0 reaches here only without the header, mapping to
                // row 0. Because v is never null, CursorAdapter.getView binds it through bindView
                // rather than calling newView.
                v = delegate
                        .getView(position != 0 ? position
                                - (withAlaune ? 1 : 0) : position, v,
                                parent);

        }
        return v;
    }

    @Override
    public int getCount() {

        // With ads, one extra slot is added per full group of smAdd articles. For example, 20
        // articles and smAdd 4 give 25. The front page pager takes one more slot.
        return (withAd ? delegate.getCount() / smAdd : 0)
                + delegate.getCount() + (withAlaune ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // Only article positions return data, the delegate's thumbnail URL, using the same
        // position mapping as getView; header and ad slots give null.
        if (getItemViewType(position) == ARTICLE)
            return delegate.getItem(position != 0 ? position - (withAlaune ? 1 : 0)
                    : position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void changeCursor(Cursor cursor, boolean withAlaune) {
        this.delegate.changeCursor(cursor);
        this.withAlaune = withAlaune;
    }

    @Override
    public int getItemViewType(int position) {

        // With ads enabled, every non-zero position divisible by smAdd is an ad slot, for example
        // 4, 8 and 12 when smAdd is 4; position 0 is never an ad.
        return (position == 0 && withAlaune) ? ALAUNE : (withAd && position != 0
                && position % smAdd == 0) ? AD : ARTICLE;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Remembered so the header pager can start on this page when it is built.
        page = arg0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Toggles the layout flag here and in the delegate and refreshes the delegate; smAdd keeps its
     * value.
     */
    public void changeLayout() {
        full = !full;
        delegate.changeLayout();
        delegate.notifyDataSetChanged();
    }

    /**
     * Row holder also used by ArticlesAdapter and ArticlesAdapterAlaUneOnly; its text fields are
     * protected, so code in this package fills them, and rId holds the row's rid column.
     */
    public static class ViewHolder {
        public NetworkedCacheableImageView thumbnail;
        protected TextView author;
        protected TextView date;
        protected TextView title;
        protected TextView commentCount;
        protected TextView excerpt;
        public int rId;
    }
}
