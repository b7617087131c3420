/*
 * Supplies the remote views factory behind the widget list. The provider builds the bind intent
 * with createIntent, and onGetViewFactory reads the widget id and minimum width back from it.
 */
package com.albetec.app.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class AlbeTecWidgetRemoteViewsService extends RemoteViewsService {
  public static Intent createIntent(Context context, int appWidgetId, int minWidth) {
    Intent intent = new Intent(context, AlbeTecWidgetRemoteViewsService.class);
    intent.putExtra("widget_id", appWidgetId);
    intent.putExtra("widget_min_width", minWidth);
    return intent;
  }

  private int getMinWidth(Intent intent) {
    // Both extras default to 0 when the intent lacks them.
    return intent.getIntExtra("widget_min_width", 0);
  }

  private int getWidgetId(Intent intent) {
    return intent.getIntExtra("widget_id", 0);
  }

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new AlbeTecWidgetRemoteViewsFactory(getApplicationContext(), getWidgetId(intent), getMinWidth(intent));
  }
}
