/*
 * Binds rows of an article cursor into list items and builds resized thumbnail URLs for them. The
 * constructor reads the "list_articles_full" preference, which selects both the item layout that
 * newView inflates and the thumbnail width and height. getItem returns a URL built from those
 * sizes rather than a row. newView stores an ArticlesAdapterAlaUneAndAd.ViewHolder as the row's
 * tag. bindView, which CursorAdapter calls after moving the cursor, reads that holder back and
 * fills it from the title, author, comments, date, excerpt and rid columns.
 */
package com.albetec.app.fragment.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.albetec.app.R;
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.NetworkedCacheableImageView;

import java.net.URLEncoder;

public class ArticlesAdapter extends CursorAdapter {

    /**
     * Thumbnail width and height placed in the URL built by getItem; because they are floats they
     * appear with a decimal part, for example "720.0".
     */
    private float realSizeW;
    private float realSizeH;
    private boolean full;

    public ArticlesAdapter(Context context, Cursor c) {
        // The true flag asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, c, true);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored value, the full layout is the default only when Tools.onSmartphone
        // reports a phone.
        full = mPrefs.getBoolean("list_articles_full", Tools.onSmartphone(context));

        if (full) {
            realSizeH = Tools.convertToPx(110, context);
            if (Tools.on10InchesTablet(context)) {
                realSizeW = Tools.convertToDp(50, context);
            } else {
                Display display = ((WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();

                if (Build.VERSION.SDK_INT >= 13) {
                    Point size = new Point();
                    display.getSize(size);
                    realSizeW = size.x;
                } else {
                    realSizeW = display.getWidth();
                }
            }
            // Both sizes are divided by 1.5 and truncated; a 1080-pixel-wide screen, for example,
            // gives a width of 720.
            realSizeH = (int) (realSizeH / 1.5);
            realSizeW = (int) (realSizeW / 1.5);
        } else {
            // In the compact layout the thumbnail is square, using the thumbnail_size dimension
            // for both sides.
            realSizeH = realSizeW = context.getResources()
                    .getDimension(R.dimen.thumbnail_size);
        }
    }

    @TargetApi(16)
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The row must carry the holder set by newView or by a wrapping adapter; depending on who
        // built it, its date and excerpt views may be null.
        ArticlesAdapterAlaUneAndAd.ViewHolder holder = (ArticlesAdapterAlaUneAndAd.ViewHolder) view.getTag();

        // Extract properties from cursor
        final String author = cursor.getString(cursor
                .getColumnIndex("author"));
        int number;
        try {
            holder.title.setText(cursor
                    .getString(cursor
                            .getColumnIndex("title")));
        } catch (NullPointerException e) {
            holder.title.setText("");
        }

        number = cursor.getInt(cursor
                .getColumnIndex("comments"));
        holder.commentCount.setText(number + "");
        Drawable d = null;

        // The comment count picks the icon by range: under 25 uses monolog1, under 50 monolog2,
        // under 75 monolog3, under 100 monolog4, under 250 monolog5, and 250 or more monolog6; 60
        // comments, for example, gives monolog3. The two named authors hide the count and leave d
        // null.
        if (!author.equals("lesardoises") && !author.equals("frawin")) {
            holder.commentCount.setVisibility(View.VISIBLE);
            if (number < 25) {
                d = mContext.getResources().getDrawable(
                        R.drawable.ic_action_monolog1);
            } else if (number < 50) {
                d = mContext.getResources().getDrawable(
                        R.drawable.ic_action_monolog2);
            } else if (number < 75) {
                d = mContext.getResources().getDrawable(
                        R.drawable.ic_action_monolog3);
            } else if (number < 100) {
                d = mContext.getResources().getDrawable(
                        R.drawable.ic_action_monolog4);
            } else if (number < 250) {
                d = mContext.getResources().getDrawable(
                        R.drawable.ic_action_monolog5);
            } else {
                d = mContext.getResources().getDrawable(
                        R.drawable.ic_action_monolog6);
            }
        } else {
            holder.commentCount.setVisibility(View.INVISIBLE);
        }

        // setBackground exists only from API 16, so older releases use setBackgroundDrawable; a
        // null d clears the background.
        if (Build.VERSION.SDK_INT < 16) {
            holder.commentCount.setBackgroundDrawable(d);
        } else {
            holder.commentCount.setBackground(d);
        }

        // When the layout has its own date view, the relative time goes there; otherwise it is
        // appended to the author, giving text like "name, 5 minutes ago".
        if (holder.date != null) {

            holder.date.setText(DateUtils.getRelativeTimeSpanString(cursor
                    .getLong(cursor
                            .getColumnIndex("date")), System
                    .currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));

            holder.author.setText(author);
        } else {

            holder.author.setText(author
                    + ", "
                    + DateUtils.getRelativeTimeSpanString(cursor
                    .getLong(cursor
                            .getColumnIndex("date")), System
                    .currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
        }

        if (holder.excerpt != null) {
            holder.excerpt
                    .setText(cursor.getString(cursor
                            .getColumnIndex("excerpt")));
        }

        // The two named authors get a bundled logo, center-cropped; for any other author the image
        // is cleared and set to FIT_XY, so a recycled row does not show the previous thumbnail.
        if (author.equals("lesardoises")) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.thumbnail.setImageResource(R.drawable.logo_lesardoises);
        } else if (author.equals("frawin")) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.thumbnail.setImageResource(R.drawable.logo_frawin);
        } else {
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.thumbnail.setImageDrawable(null);
        }

        holder.rId = cursor.getInt(cursor.getColumnIndex("rid"));


    }

    // Returns the resized thumbnail URL of the article, falling back to the
    // plain thumbnail when the HD one is missing.
    @Override
    public String getItem(int position) {
        Cursor c = getCursor();
        // Moving the adapter's cursor here also changes its position for any other code reading
        // the same cursor.
        c.moveToPosition(position);

        String thumbnailUrl;
        try {
            // The HD thumbnail is URL-encoded as the src parameter; if reading or encoding it
            // throws, the plain thumbnail column is appended as it is, without encoding.
            thumbnailUrl = "http://thumbs.example/?w="
                    + realSizeW
                    + "&h="
                    + realSizeH
                    + "&q=90&src="
                    + URLEncoder.encode(c.getString(c.getColumnIndex("thumbnailHD")), "UTF-8");
        } catch (Exception e) {
            thumbnailUrl = "http://thumbs.example/?w="
                    + realSizeW
                    + "&h="
                    + realSizeH
                    + "&q=90&src="
                    + c.getString(c.getColumnIndex("thumbnail"));
        }

        return thumbnailUrl;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // The layout depends on full at the moment the row is built, so after changeLayout only
        // newly inflated rows change.
        View v = LayoutInflater.from(mContext).inflate(
                full ? R.layout.list_item_content_full : R.layout.list_item_content, null);

        ArticlesAdapterAlaUneAndAd.ViewHolder holder = new ArticlesAdapterAlaUneAndAd.ViewHolder();

        holder.thumbnail = (NetworkedCacheableImageView) v
                .findViewById(R.id.articleThumbnail);
        holder.author = (TextView) v.findViewById(R.id.author);
        holder.date = (TextView) v.findViewById(R.id.date);

        holder.title = (TextView) v.findViewById(R.id.title);
        holder.commentCount = (TextView) v.findViewById(R.id.commentCount);
        holder.excerpt = (TextView) v.findViewById(R.id.excerpt);

        v.setTag(holder);
        return v;
    }

    public void changeLayout() {
        // Only newView reads this flag; the thumbnail sizes keep the values set in the
        // constructor.
        full = !full;
    }
}
