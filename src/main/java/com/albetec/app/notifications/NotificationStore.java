package com.albetec.app.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the urls of the OneSignal notifications that were shown and not yet dismissed, in the
 * order they came, in preferences so the list outlives the process.
 */
public final class NotificationStore {
  public static final NotificationStore instance = new NotificationStore();

  private static final String PREFERENCES = "notification_store";
  private static final String KEY_PENDING = "pending";

  private NotificationStore() {
  }

  public synchronized void track(Context context, String url) {
    List<String> pending = listPending(context);
    if (!pending.contains(url)) {
      pending.add(url);
      save(context, pending);
    }
  }

  public synchronized void remove(Context context, String url) {
    List<String> pending = listPending(context);
    if (pending.remove(url)) {
      save(context, pending);
    }
  }

  public synchronized void removeAll(Context context) {
    prefs(context).edit().remove(KEY_PENDING).commit();
  }

  public synchronized List<String> listPending(Context context) {
    List<String> pending = new ArrayList<String>();
    try {
      JSONArray array = new JSONArray(prefs(context).getString(KEY_PENDING, "[]"));
      for (int i = 0; i < array.length(); i++) {
        pending.add(array.getString(i));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return pending;
  }

  private void save(Context context, List<String> pending) {
    prefs(context).edit().putString(KEY_PENDING, new JSONArray(pending).toString()).commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
