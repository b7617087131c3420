/*
 * Base for screens that show article details in a DetailsArticlesFragment. Subclasses call the
 * three-argument onCreate. When the intent carries the "listArticlesActivity" flag, that call
 * redirects to the list screen. Otherwise it restores type and mode, listens for article-loaded
 * broadcasts and builds the fragment. The receiver, menu handlers and volume-key handling all
 * forward to the shared fragment field. The menu picked depends on type, and for plain articles
 * the star icon is set from the database on a worker thread. Notification ids saved in preferences
 * can seed the article list and are cleared again in onResume.
 */
package com.albetec.app;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.albetec.app.database.DBManager;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.fragment.BaseFragment;
import com.albetec.app.fragment.DetailsArticlesFragment;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.Tools;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe mere des activities details des articles.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BaseDetailsArticlesActivity extends BaseActivity implements BaseFragment.OnContentChanged {

    /**
     * Intent action.
     */
    public static final String KEY_INTENT_ARTICLE_ID = "artId";
    /**
     * Intent key.
     */
    public static final String KEY_INTENT_CATEGORY_ID = "catId";
    /**
     * Broadcast.
     */
    private ArticleContentReceiver myReceiver;
    /**
     * Type d'article.
     */
    public int type;
    /**
     * Mode.
     */
    public int mode;
    /**
     * Fragment correspondant.
     */
    protected DetailsArticlesFragment fragment;

    /**
     * Not an override: subclasses pass their content layout and the container id that will hold
     * the fragment.
     */
    @TargetApi(11)
    public void onCreate(Bundle savedInstanceState, int layout, int articlesLayout) {
        super.onCreate(savedInstanceState);

        // The redirect path sets only mode and never registers the receiver or builds the
        // fragment.
        if (this.getIntent().getBooleanExtra("listArticlesActivity", false)) {
            mode = getIntent().getIntExtra("mode", 0);
            launchListArticles();
        } else {
            setContentView(layout);
            // A saved state wins over the intent, so after rotation type and mode come from
            // onSaveInstanceState rather than the launching extras; missing intent extras default
            // to 0.
            if (savedInstanceState != null) {

                type = savedInstanceState.getInt("type");
                mode = savedInstanceState.getInt("mode");

            } else {
                type = getIntent().getIntExtra("type", 0);
                mode = getIntent().getIntExtra("mode", 0);
            }

            // Registering broadcast to receive new article content
            myReceiver = new ArticleContentReceiver();
            // One receiver instance takes both actions; the single unregister in onDestroy drops
            // it.
            registerReceiver(myReceiver, new IntentFilter("com.albetec.app.ARTICLE_LOADED"));
            registerReceiver(myReceiver, new IntentFilter("com.albetec.app.ARTICLE_NOTLOADED"));

            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

            setFragment(articlesLayout, type);

        }

    }

    /**
     * Lance l'activité des articles liste.
     */
    private void launchListArticles() {
        // CLEAR_TOP together with REORDER_TO_FRONT aims to reuse a list activity already in the
        // task rather than stack a new one, and this screen finishes after handing over mode.
        Intent ListActIntent = new Intent(BaseDetailsArticlesActivity.this, ListArticlesActivity.class);
        ListActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ListActIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ListActIntent.putExtra("mode", mode);
        startActivity(ListActIntent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two values are read back in onCreate when the activity is recreated.
        outState.putInt("type", type);
        outState.putInt("mode", mode);
    }

    /**
     * Creer le fragment.
     * @param articleLayout Le layout.
     * @param type Le type.
     */
    protected void setFragment(final int articleLayout, final int type) {

        // Any failure in this block, such as a missing extras bundle or a commit after state was
        // saved, drops into the fallback in the catch.
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (fragment == null) {
                ArrayList<String> listArticles = new ArrayList<String>();
                try {
                    // Only a "notif" launch without its own list uses the saved notification ids.
                    // onCreate runs before onResume clears that array, so the ids are still there.
                    // A null action throws here and is treated as "no notification".
                    if (getIntent().getAction().equals("notif") && getIntent().getExtras().getStringArrayList("listArticles") == null) {
                        List<Long> oldNotifs = Tools.loadArray(((BaseApplication) getApplication()).mPrefs, "notifications_array", this);
                        // Stored ids are Longs and are turned into strings, because the fragment
                        // takes a string list; for example 1234 becomes "1234".
                        for (int i = 0; i != oldNotifs.size(); i++) {
                            listArticles.add("" + oldNotifs.get(i));
                        }
                    }
                } catch (Exception e) {
                    // No notification
                }
                // A non-empty notification list overrides the intent's "listArticles" extra.
                fragment = (DetailsArticlesFragment) DetailsArticlesFragment.newInstance(getApplicationContext(),
                        listArticles.size() > 0 ? listArticles : getIntent().getExtras().getStringArrayList("listArticles"),
                        getIntent().getStringExtra("currentArticle"), type);
                ft.replace(articleLayout, fragment, "fragment");
            } else {
                ft.replace(articleLayout, fragment, "fragment");
            }

            ft.commit();
        } catch (Exception e) {
            // If the fragment was created above before the failure, it is reused here and not
            // built again.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (fragment == null) {
                fragment = (DetailsArticlesFragment) DetailsArticlesFragment.newInstance(getApplicationContext(),
                        getIntent().getStringArrayListExtra("listArticles"),
                        getIntent().getStringExtra("currentArticle"), type);
                // Replace when a fragment with this tag is already attached, otherwise add.
                // commitAllowingStateLoss lets the transaction go through even after state is
                // saved.
                if (getSupportFragmentManager().findFragmentByTag("fragment") != null) {
                    ft.replace(articleLayout, fragment, "fragment");
                } else {
                    ft.add(articleLayout, fragment, "fragment");
                }
            } else {
                ft.replace(articleLayout, fragment, "fragment");
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Lance l'activite de commentaire.
     * @return Launched ?
     */
    protected abstract boolean launchCommentView();

    /**
     * Classe d'écoute pour les nouveaux contenus.
     *
     */
    class ArticleContentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The two actions never contain each other's string, so the branch order does not
            // matter.
            if (intent.getAction().contains("com.albetec.app.ARTICLE_LOADED")) {
                // The id is read as an int, with -1 when the extra is absent.
                fragment.newContentArrived(intent.getIntExtra("com.albetec.app.CONTENU_ARTICLE_LOADED", -1));
            } else if (intent.getAction().contains("com.albetec.app.ARTICLE_NOTLOADED")) {
                // The not-loaded case reads the same key as a long, also defaulting to -1.
                fragment.useConnectionErrorView(intent.getLongExtra("com.albetec.app.CONTENU_ARTICLE_LOADED", -1));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the saved notification ids each time the screen comes to the front, after
        // onCreate has already used them.
        Tools.removeArray(PreferenceManager.getDefaultSharedPreferences(this), "notifications_array", this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu pMenuM) {
        MenuInflater menuInflaterM = getSupportMenuInflater();
        menu = pMenuM;
        // clear() keeps repeated calls, such as after invalidation, from stacking a second copy of
        // the items.
        menu.clear();
        if (this.type == InitArticleJson.TYPE_ARTICLE) {
            menuInflaterM.inflate(R.menu.article, pMenuM);

            // The favourite lookup queries the database off the UI thread; any failure, such as a
            // null fragment or cursor, leaves the icon as inflated.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        DBManager mDb = ((BaseApplication) getApplication()).mDb;
                        final Cursor c = mDb.getFavouriteStatusById(fragment.getCurrentArticleId(), type);
                        // The cursor is closed exactly once: on the UI thread when it has rows,
                        // otherwise here in the worker.
                        if (c.getCount() > 0) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (c.getCount() > 0) {
                                        c.moveToFirst();
                                        // popup is false, so only the icon changes and no message
                                        // or result is set.
                                        setFav(c.getInt(c.getColumnIndex("favori")), false);
                                    }
                                    c.close();
                                }
                            });

                        } else {
                            c.close();
                        }
                    } catch (Exception e) {
                        // Nothing
                    }
                }

            }).start();
        } else if (this.type == InitArticleJson.TYPE_XPERIENCE) {
            menuInflaterM.inflate(R.menu.article_xperience, pMenuM);
        } else {

            menuInflaterM.inflate(R.menu.articlewithoutstar, pMenuM);

        }
        return true;
    }

    /**
     * Change le status du favoris.
     */
    public void setFav(final int favStatus, final boolean popup) {
        try {
            // Item 0 is taken to be the star. A status of 1 shows the filled star, and any other
            // value shows the empty one.
            if (favStatus == 1) {
                menu.getItem(0).setIcon(R.drawable.ic_menu_star);
                if (popup) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(this, getString(R.string.starOK), Style.CONFIRM).show();
                    // 401 is returned to a caller that started this screen for a result, so it can
                    // tell that a favourite changed. It is set only when the user toggles, never
                    // on the silent load.
                    this.setResult(401);
                }
            } else {
                menu.getItem(0).setIcon(R.drawable.ic_menu_unstar);
                if (popup) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(this, getString(R.string.unstarOK), Style.CONFIRM).show();
                    this.setResult(401);
                }
            }
        } catch (Exception e) {
            // No action needed
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.comment:
                launchCommentView();
                break;
            case R.id.share:
                fragment.launchArticleShareIntent(type);
                break;
            case R.id.star:
                // updateFavs returns the new status, and setFav shows it with a confirmation.
                setFav(fragment.updateFavs(), true);
                break;
            case android.R.id.home:
                // Home goes to the list screen rather than simply finishing as the base class
                // does.
                launchListArticles();
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }

        // Returns true for every item, including ones passed to the superclass, whose answer is
        // ignored.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // myReceiver is still null on the redirect path, and any exception from unregistering
            // is swallowed.
            unregisterReceiver(myReceiver);
        } catch (Exception e) {
            // Nothing
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ret stays true when a volume key is used for font size, so the event is consumed and the
        // system volume does not change.
        boolean ret = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Without the volume key preference, volume keys fall through to the default handling
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (this.getBaseApplication().mPrefs.getBoolean(getString(R.string.pref_vol_key), false)) {
                // With the preference on, volume up acts on key release and volume down on key
                // press. Each key is consumed on both edges but changes the size only once per
                // press.
                if (action == KeyEvent.ACTION_UP) {
                    fragment.fontSizeUp();
                }
                break;
            }
        // Volume up with the preference off reaches here, checks the same preference again, finds
        // it off and falls through to default handling.
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (this.getBaseApplication().mPrefs.getBoolean(getString(R.string.pref_vol_key), false)) {
                if (action == KeyEvent.ACTION_DOWN) {
                    fragment.fontSizeDown();
                }
                break;
            }
        default:
            ret = super.dispatchKeyEvent(event);
            break;
        }
        return ret;
    }


    /**
     * Both OnContentChanged callbacks are empty, so a refresh in the fragment triggers nothing
     * here.
     */
    @Override
    public void onRefresh() {
        // Nothing here.
    }

    @Override
    public void onRefreshDone() {
        // Nothing here.
    }
}
