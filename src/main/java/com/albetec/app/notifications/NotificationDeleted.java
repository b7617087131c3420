/*
 * Runs when a posted notification is dismissed and removes its url from NotificationStore; the url
 * arrives as an extra set on the delete intent.
 */
package com.albetec.app.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class NotificationDeleted extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (context != null) {
      if (intent != null) {
        intent.getStringExtra("id");
        String url = intent.getStringExtra("url");
        // A broadcast without a url extra throws here instead of passing null to the store.
        Objects.requireNonNull(url);
        NotificationStore.instance.remove(context, url);
      }
    }
  }
}
