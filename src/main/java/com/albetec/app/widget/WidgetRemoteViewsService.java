/*
 * Supplies the rows of the widget's article list. The host binds with the intent from
 * WidgetProvider and gets a factory holding that widget's id, width and type. onDataSetChanged,
 * run after creation and on each forceUpdate, replaces the cursor with the 15 newest type-0
 * articles; getCount and getViewAt serve one row per article plus a trailing "next" footer.
 * Thumbnails come from cache files named by the URL's MD5 hash. A missing file shows a placeholder
 * and is downloaded on a new thread, which then sends IMAGE_LOADED; an empty cursor sends
 * FIRST_LAUNCH.
 */
package com.albetec.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.albetec.app.BaseApplication;
import com.albetec.app.R;
import com.albetec.app.tools.FilesHelper;
import com.albetec.app.tools.Tools;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class WidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(),
                (BaseApplication)getApplication(), intent);
    }
    /**
     * These are the extra keys read by the factory constructor; WidgetProvider fills them in
     * buildLayout.
     */
    public static final String MAX_WIDTH = "maxWidth";
    public static final String TYPE = "type";

    private class StackRemoteViewsFactory implements RemoteViewsFactory {

        private Context mContext;
        private int mAppWidgetId;

        private Cursor mCursor;

        private int mWidth;
        private int mHeight;

        private int type;

        public StackRemoteViewsFactory(Context context, BaseApplication application, Intent intent) {
            mContext = context;
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // The width defaults to 300 when none was sent. The row height comes from
            // Tools.convertToDp(100, context) and drives thumbnail scaling in getViewAt.
            mWidth = intent.getIntExtra(MAX_WIDTH, 300);
            mHeight = Tools.convertToDp(100, context);
            type = intent.getIntExtra(TYPE, 0);
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDestroy() {
            if(mCursor != null) {
                mCursor.close();
            }
        }

        @Override
        public void onDataSetChanged() {
            // The old cursor is closed before it is replaced, so each refresh leaves just one open
            // cursor.
            if(mCursor != null) {
                mCursor.close();
            }

            String[] projection = new String[5];
            projection[0] = "rid";
            projection[1] = "title";
            projection[2] = "type";
            projection[3] = "thumbnailHD";
            projection[4] = "thumbnail";

            // Only rows of type 0
            String selection = "type = 0";

            Uri queryUri = Uri.parse("content://com.albetec.app.contentprovider.LISTARTICLES");
            // The row limit travels as a "limit" query parameter on the provider URI rather than
            // in the sort clause.
            queryUri = queryUri.buildUpon().appendQueryParameter("limit", "15").build();

            mCursor = mContext.getContentResolver().query(queryUri,
                    projection,
                    selection,
                    null,
                    "date DESC");
        }

        @Override
        public int getCount() {
            int rowsCount = 0;
            if(mCursor != null && !mCursor.isClosed()) {
                rowsCount = mCursor.getCount();
                // An empty table sends FIRST_LAUNCH so the provider loads articles, and it ignores
                // repeats while that load runs. Otherwise one extra row is counted for the footer,
                // e.g. 15 rows give 16.
                if (rowsCount == 0) {
                    // No rows so it's the first launch -> refresh
                    Intent intent = new Intent();
                    intent.setAction(WidgetProvider.FIRST_LAUNCH);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    mContext.sendBroadcast(intent);
                } else {
                    // Need to add one row in order to have the "next" button at
                    // the end of the list
                    rowsCount += 1;
                }
            }
            return rowsCount;
        }

        @Override
        public int getViewTypeCount() {
            // One layout is for article rows and one is for the footer.
            return 2;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = null;
            Intent intent = new Intent();
            intent.putExtra("type", type);

            // getCount is re-evaluated here; with 15 rows it returns 16, so position 15 is the
            // footer and positions 0 to 14 map to cursor rows.
            if (position == getCount() - 1) {
                // We create the footer view
                rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_next);

                intent.putExtra("listArticlesActivity", true);
                rv.setOnClickFillInIntent(R.id.widgetNext, intent);
            } else {
                mCursor.moveToPosition(position);
                final String MD5imageNameHD;

                rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
                rv.setTextViewText(R.id.widgetTitle,
                        mCursor.getString(mCursor.getColumnIndex("title")));

                // Prefers the HD thumbnail and falls back to the plain one; a row with neither
                // keeps its title but gets no image and no click fill-in.
                String url = mCursor.getString(mCursor.getColumnIndex("thumbnailHD"));
                if (url == null) {
                    url = mCursor.getString(mCursor.getColumnIndex("thumbnail"));
                }

                if (url != null) {
                    // Hashing the URL gives a fixed-length file name, "widget_" plus 32 hex
                    // digits, shared by every row that uses the same image.
                    MD5imageNameHD = "widget_" + md5(url);
                    final Uri uri = Uri.parse("content://com.albetec.app.files/" + MD5imageNameHD);

                    File f = new File(getCacheDir(), MD5imageNameHD);

                    // The article id is read before generateIds, because that helper walks the
                    // cursor to its end.
                    intent.putExtra("currentArticle", mCursor.getLong(mCursor.getColumnIndex("rid")) + "");
                    if (intent.getIntArrayExtra("ids") == null) {
                        generateIds(intent);
                        intent.putExtra("listArticlesActivity", false);
                    }
                    rv.setOnClickFillInIntent(R.id.widgetItem, intent);

                    if(f.exists()) {
                        // First we try to resize the image according to mHeight
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            // Both axes are scaled by one factor so the height matches mHeight: a
                            // 300 by 200 image with mHeight 100 gets scale 0.5 and becomes 150 by
                            // 100.
                            float desiredScale = mHeight/(float)bitmap.getHeight();

                            Matrix matrix = new Matrix();
                            matrix.postScale(desiredScale, desiredScale);

                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                    bitmap.getHeight(), matrix, true);

                            rv.setImageViewBitmap(R.id.widgetImage, bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If it fails we just print the full size
                            rv.setImageViewUri(R.id.widgetImage, uri);
                        }
                    } else {
                        // We switch the background image
                        try {
                            rv.setInt(R.id.widgetImage, "setBackgroundResource", R.drawable.widget_placeholder);
                        } catch (Exception e) {
                            // Ignore
                        }

                        // Copied into a final local so the anonymous Runnable can read it.
                        final String urlCpy = url;
                        // Download the image and create a cached file
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = Tools.loadImage(urlCpy);
                                    FilesHelper.createCachedFile(mContext, MD5imageNameHD, in);
                                } catch (Exception e) {
                                    // Ignore
                                }

                                // The broadcast is sent even when the download failed, so the
                                // provider's counter still advances.
                                Intent intent = new Intent();
                                intent.setAction(WidgetProvider.IMAGE_LOADED);
                                mContext.sendBroadcast(intent);
                            }
                        }).start();
                    }
                }
            }

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Collects the rid of every cursor row, newest first, as strings under "listArticles". It
         * leaves the cursor past its last row and needs at least one row, which getViewAt
         * guarantees by calling it only for article positions.
         */
        private void generateIds(Intent intent) {
            ArrayList<String> ids = new ArrayList<String>();
            mCursor.moveToFirst();

            do {
                ids.add(mCursor.getInt(mCursor.getColumnIndex("rid")) + "");
            } while(mCursor.moveToNext());

            intent.putExtra("listArticles", ids);
        }

        private String md5(String s) {
            final String MD5 = "MD5";
            String hashword = null;
            try {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest
                        .getInstance(MD5);
                // getBytes uses the platform default charset. The digest is read as a positive
                // BigInteger and zero-padded to 32 lowercase hex digits, so leading zero bytes
                // keep the full length. The result is null if MD5 is unavailable.
                digest.update(s.getBytes());
                BigInteger bigInt = new BigInteger(1, digest.digest());
                hashword = String.format("%1$032x", bigInt);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return hashword;
        }

        /**
         * Scales the source to cover newWidth by newHeight and crops the overflow evenly. Example:
         * a 400 by 200 source into 100 by 100 gives xScale 0.25 and yScale 0.5, so scale 0.5. The
         * scaled image is 200 by 100, with left at -50 and top at 0, so 50 pixels are cut from
         * each side.
         */
        private Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();

            // Compute the scaling factors to fit the new height and width, respectively.
            // To cover the final image, the final scaling will be the bigger
            // of these two.
            float xScale = (float) newWidth / sourceWidth;
            float yScale = (float) newHeight / sourceHeight;
            float scale = Math.max(xScale, yScale);

            // Now get the size of the source bitmap when scaled
            float scaledWidth = scale * sourceWidth;
            float scaledHeight = scale * sourceHeight;

            // Let's find out the upper left coordinates if the scaled bitmap
            // should be centered in the new size give by the parameters
            float left = (newWidth - scaledWidth) / 2;
            float top = (newHeight - scaledHeight) / 2;

            // Finally, we create a new bitmap of the specified size and draw our new,
            // scaled bitmap onto it.
            Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
            Canvas canvas = new Canvas(dest);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(left, top);

            canvas.drawBitmap(source, matrix, null);

            return dest;
        }
    }

}
