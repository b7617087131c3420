/*
 * Intercepts each OneSignal remote notification before it is displayed and reads id and url from
 * its additional data. It attaches a NotificationStyler carrying both, records the url in
 * NotificationStore, and hands the modified copy back for display.
 */
package com.albetec.app.notifications;

import android.content.Context;

import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationExtender implements OneSignal.OSRemoteNotificationReceivedHandler {
  @Override public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
    if (notificationReceivedEvent != null) {
      if (context != null) {
        OSNotification notification = notificationReceivedEvent.getNotification();

        JSONObject data = notification.getAdditionalData();
        // The payload's additional data holds "id" and "url"; optString gives "" for an absent one.
        String id = data.optString("id");
        String url = data.optString("url");

        OSMutableNotification mutableNotification = notification.mutableCopy();
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
          // The styler and the store keep a context beyond this callback, so a missing application
          // context is treated as fatal.
          throw new IllegalStateException();
        }

        mutableNotification.setExtender(new NotificationStyler(applicationContext, id, url));
        NotificationStore.instance.track(applicationContext, url);
        // This call must come last, because the copy handed over here is the one OneSignal goes on
        // with, so the extender has to be set on it first.
        notificationReceivedEvent.complete(mutableNotification);
      }
    }
  }
}
