package com.albetec.app.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

/**
 * Adds the colour and a delete intent; the intent carries id and url so NotificationDeleted can
 * untrack the entry.
 */
final class NotificationStyler implements NotificationCompat.Extender {
  final Context context;
  final String id;
  final String url;

  NotificationStyler(Context context, String id, String url) {
    this.context = context;
    this.id = id;
    this.url = url;
  }

  @Override
  public final NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
    builder.setColor(Color.parseColor("#415EFF"));
    builder.setGroup("albetec");
    Intent intent = new Intent(this.context, NotificationDeleted.class);
    intent.putExtra("id", this.id);
    intent.putExtra("url", this.url);
    // Extras do not make intents distinct, so the request code comes from the url: a later
    // notification then cancels only the delete intent of the same url.
    builder.setDeleteIntent(PendingIntent.getBroadcast(context, this.url.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT));
    return builder;
  }
}
