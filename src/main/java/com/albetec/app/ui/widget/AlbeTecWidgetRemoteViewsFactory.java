package com.albetec.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.albetec.app.R;
import com.albetec.app.data.widget.WidgetStore;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.tools.Tools;

import java.util.ArrayList;

/**
 * Rows of the widget list: one row per post of the store (title and thumbnail), then a "read more"
 * row. Row taps come back to AlbeTecWidgetProvider through the template set on the list.
 */
public class AlbeTecWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
  private final Context context;
  private final int widgetId;
  private final int minWidth;
  private ArrayList<InitArticleJson> posts = new ArrayList<InitArticleJson>();

  public AlbeTecWidgetRemoteViewsFactory(Context context, int widgetId, int minWidth) {
    this.context = context;
    this.widgetId = widgetId;
    this.minWidth = minWidth;
  }

  @Override
  public void onCreate() {
  }

  @Override
  public void onDataSetChanged() {
    if (AlbeTecWidgetProvider.store == null) {
      AlbeTecWidgetProvider.store = new WidgetStore(context);
    }
    if (AlbeTecWidgetProvider.glide == null) {
      AlbeTecWidgetProvider.glide = Glide.with(context);
    }
    posts = new ArrayList<InitArticleJson>(AlbeTecWidgetProvider.store.getPosts());
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public int getCount() {
    // The last row is "read more".
    return posts.size() + 1;
  }

  @Override
  public RemoteViews getViewAt(int position) {
    if (position >= posts.size()) {
      RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_read_more);
      rv.setOnClickFillInIntent(R.id.widget_read_more, AlbeTecWidgetProvider.createReadMoreIntent(context));
      return rv;
    }
    InitArticleJson post = posts.get(position);
    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_post);
    rv.setTextViewText(R.id.widget_post_title, post.title);
    int[] ids = new int[posts.size()];
    for (int i = 0; i != ids.length; i++) {
      ids[i] = posts.get(i).rId;
    }
    rv.setOnClickFillInIntent(R.id.widget_post, AlbeTecWidgetProvider.createReadPostsIntent(context, ids, position));

    String url = post.thumbnailHD != null ? post.thumbnailHD : post.thumbnail;
    if (url != null) {
      // The host calls this off the main thread, so the image is loaded synchronously.
      int size = Tools.convertToDp(Math.max(minWidth / 4, 48), context);
      try {
        Bitmap bitmap = AlbeTecWidgetProvider.glide.load(url).asBitmap().into(size, size).get();
        rv.setImageViewBitmap(R.id.widget_post_image, bitmap);
      } catch (Exception e) {
        // The placeholder of the layout stays.
      }
    }
    return rv;
  }

  @Override
  public RemoteViews getLoadingView() {
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }
}
