package com.albetec.app.data.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.albetec.app.database.Connector;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.ui.widget.AlbeTecWidgetProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Holds the posts shown by the widget and its state: 0 initial, 1 loading, 2 ready, 3 error.
 * The posts are kept in preferences so that they survive a restart of the process. Each change of
 * state redraws the widget through AlbeTecWidgetProvider.createFullRefreshIntent.
 */
public class WidgetStore {
  public static final int STATE_INITIAL = 0;
  public static final int STATE_LOADING = 1;
  public static final int STATE_READY = 2;
  public static final int STATE_ERROR = 3;

  private static final String PREFS = "widget_store";
  private static final String KEY_POSTS = "posts";

  private final Context context;
  private volatile int state = STATE_INITIAL;
  private volatile ArrayList<InitArticleJson> posts = new ArrayList<InitArticleJson>();

  public WidgetStore(Context context) {
    this.context = context.getApplicationContext();
    posts = readPosts();
    if (posts.size() > 0) {
      state = STATE_READY;
    } else {
      // Nothing stored yet: the first load starts here, since the provider never asks for it.
      refresh();
    }
  }

  public int getState() {
    return state;
  }

  public ArrayList<InitArticleJson> getPosts() {
    return posts;
  }

  public synchronized void refresh() {
    if (state == STATE_LOADING) {
      return;
    }
    setState(STATE_LOADING);
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ArrayList<InitArticleJson> list = Connector.loadJsonTitre(1, 15, 0, context, false, 0, null);
          if (list == null || list.size() == 0) {
            finish(null, STATE_ERROR);
            return;
          }
          writePosts(list);
          finish(list, STATE_READY);
        } catch (Exception e) {
          e.printStackTrace();
          finish(null, STATE_ERROR);
        }
      }
    }).start();
  }

  /**
   * Hands the load's result to the main thread, where the provider reads the state (twice per
   * draw): it then changes only between two draws, and each change is followed by its redraw.
   */
  private void finish(final ArrayList<InitArticleJson> list, final int newState) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (list != null) {
          posts = list;
        }
        setState(newState);
      }
    });
  }

  private void setState(int newState) {
    state = newState;
    context.sendBroadcast(AlbeTecWidgetProvider.createFullRefreshIntent(context));
  }

  private ArrayList<InitArticleJson> readPosts() {
    ArrayList<InitArticleJson> list = new ArrayList<InitArticleJson>();
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try {
      JSONArray array = new JSONArray(prefs.getString(KEY_POSTS, "[]"));
      for (int i = 0; i != array.length(); i++) {
        JSONObject o = array.getJSONObject(i);
        InitArticleJson post = new InitArticleJson();
        post.rId = o.getInt("id");
        post.title = o.optString("title", null);
        post.thumbnail = o.optString("thumbnail", null);
        post.thumbnailHD = o.optString("thumbnailHD", null);
        list.add(post);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  private void writePosts(ArrayList<InitArticleJson> list) throws Exception {
    JSONArray array = new JSONArray();
    for (InitArticleJson post : list) {
      JSONObject o = new JSONObject();
      o.put("id", post.rId);
      o.put("title", post.title);
      o.put("thumbnail", post.thumbnail);
      o.put("thumbnailHD", post.thumbnailHD);
      array.put(o);
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_POSTS, array.toString()).commit();
  }
}
