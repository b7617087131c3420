/*
 * Application object holding state shared by all activities: default preferences, the database
 * manager, a bitmap cache with memory and disk tiers, and the global image loader setup. On start
 * it builds these in order, then starts a worker thread. That thread cleans the database with the
 * bitmap cache, cancels every shown notification and clears the stored notification id list.
 * Activities reach it by casting their application context, as getInstance and
 * BaseActivity.getBaseApplication do.
 */
package com.albetec.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.albetec.app.database.DBManager;
import com.albetec.app.tools.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Classe d'application de base.
 *
 */
public class BaseApplication extends Application {

    /**
     * Preferences.
     */
    public SharedPreferences mPrefs;
    /**
     * ArrayList contenant les articlesID en téléchargement.
     */
    public ArrayList<Integer> articlesDownloading = new ArrayList<Integer>();
    /**
     * Database.
     */
    public DBManager mDb;
    /**
     * Cache LRU.
     */
    private BitmapLruCache mCache;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate() {
        super.onCreate();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mDb = new DBManager(this);

        // The disk tier lives in a "cache" subfolder of the app cache directory; mkdirs creates it
        // when absent and its result is not checked.
        File cacheDir = new File(this.getCacheDir(), "cache");
        cacheDir.mkdirs();
        // The memory tier is sized from the heap. The cache must exist before the cleanup thread
        // starts, because that thread is handed this instance.
        mCache = new BitmapLruCache.Builder().setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize()
                .setDiskCacheEnabled(true).setDiskCacheLocation(cacheDir).build();

        BitmapLruCache.Builder builder = new BitmapLruCache.Builder(this);
        builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
        builder.setDiskCacheEnabled(true).setDiskCacheLocation(cacheDir);

        // Any ImageLoader display without its own options caches in memory and on disc; init has
        // to come before the first display request.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);

        // Cleanup runs off the main thread so startup is not held up. mDb and mCache are assigned
        // before start(), so the thread sees both.
        new Thread(new Runnable() {

            public void run() {
                // Nettoyage de la db au démarrage
                try {
                    // A failing cleanup is only logged, so cancelling notifications and clearing
                    // their id list below still happen.
                    mDb.autoCleanup(mCache);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                Tools.removeArray(PreferenceManager.getDefaultSharedPreferences(BaseApplication.this), "notifications_array", BaseApplication.this);
            }
        }).start();

    }

    /**
     * Renvoie la cache LRU.
     *
     * @return Cache LRU.
     */
    public BitmapLruCache getBitmapCache() {
        return mCache;
    }

    /**
     * Renvoi l'instance de cette application.
     *
     * @param baseContext
     *            Context de base.
     * @return Instance de l'application.
     */
    public static BaseApplication getInstance(final Context baseContext) {
        // Returns the same application object from any context of the app, cast to this class.
        return (BaseApplication) baseContext.getApplicationContext();
    }

}
