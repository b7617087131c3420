/*
 * Shows an article's comments in one of two fragments that take turns in R.id.content under the
 * shared tag "comments". One is the optimized CommentsFragment; the other is the web-based
 * CommentsClassicalViewFragment. onCreate reads the article id, the Disqus id, the type and the
 * frawin flag from the intent, then picks a view from the saved "classical" flag or the
 * optimized-comments preference. The fragments report loading through onRefresh and onRefreshDone,
 * which rebuild the action bar menu. The refresh item is rate-limited to once every four minutes.
 * Back on a non-forced classical view returns to the optimized fragment.
 */
package com.albetec.app.smartphone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.albetec.app.BaseActivity;
import com.albetec.app.R;
import com.albetec.app.fragment.BaseFragment;
import com.albetec.app.fragment.CommentsClassicalViewFragment;
import com.albetec.app.fragment.CommentsFragment;
import com.albetec.app.tools.Tools;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;
import java.util.Date;

public class CommentActivity extends BaseActivity implements BaseFragment.OnContentChanged, View.OnClickListener {

	/**
	 * Kept from onCreateOptionsMenu so that startLoading and stopLoading can rebuild it; it stays
	 * null until the menu exists, and both methods do nothing until then.
	 */
	private Menu menu;
	/**
	 * Time of the last accepted refresh; null means the next refresh is always allowed.
	 */
	private Date lastRefresh;
	private CommentsFragment comments;
	private CommentsClassicalViewFragment classicalFragment;
	private String disqusId;
	private int mode;

	// #################### LABELS USED TO SEND DATA ####################
	public static final String KEY_TYPE = "type";
	public static final String KEY_ARTICLE_TITLE = "artTitle";
	public static final String KEY_ARTICLE_ID = "artId";
	public static final String FRAWIN = "frawin";
	public static final String KEY_DISQUS_ID = "disqusId";
	// #################### END ####################

	private int type;
	/**
	 * When true, the back key leaves the activity instead of switching from the classical view
	 * back to the optimized fragment.
	 */
	private boolean forceClassicalView = false;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_comments_parent);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(R.drawable.logo);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(Tools.setActionBarTitleWithFont(this, getString(R.string.app_name)));
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Defaults to 0 when the intent has no type extra.
		type = getIntent().getIntExtra(KEY_TYPE, 0);

		// A true frawin extra swaps in the frawin action bar background.
		boolean frawin = getIntent().getBooleanExtra(CommentActivity.FRAWIN, false);
		if (frawin) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_frawin));
		}
		disqusId = getIntent().getStringExtra(CommentActivity.KEY_DISQUS_ID);
		// The article id arrives as a string extra and is parsed here, so a missing or non-numeric
		// value throws before any fragment is shown.
		int articleId = Integer.parseInt(getIntent().getStringExtra(CommentActivity.KEY_ARTICLE_ID));

		// After recreation, the flag written by onSaveInstanceState restores the classical view;
		// the analytics view is sent only on the other branch.
		if (savedInstanceState != null && savedInstanceState.getBoolean("classical")) {
			setClassicalView();
		} else {
			// The optimized view is the default when the preference was never set.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_comments_optimized_key), true)) {
				if (comments == null) {
					// String concatenation turns a null disqusId into the text "null" rather than
					// passing null.
					comments = CommentsFragment.newInstance(getApplication(), "" + disqusId, articleId, frawin,
							getIntent().getIntExtra(CommentActivity.KEY_TYPE, type));
				}
				setFragment();
			} else {
				setClassicalView();
			}
			stopLoading();
			mGaTracker.sendView(getString(R.string.albetec_url1) + "comments/" + articleId);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves true only when a classical fragment exists and is currently visible; otherwise the
		// optimized view is chosen again on recreation.
		if (classicalFragment == null) {
			outState.putBoolean("classical", false);
		} else {
			outState.putBoolean("classical", classicalFragment.isVisible());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu items are filled in by stopLoading, not inflated here.
		this.menu = menu;
		stopLoading();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// The first refresh in this activity's life always goes through.
			if (lastRefresh == null) {
				lastRefresh = new Date();
				if (comments != null && comments.isAdded())
					comments.refresh();
				else
					classicalFragment.refresh();
			} else {
				// Refresh is allowed only if lastRefresh is before now minus 4 minutes. For
				// example, with a last refresh at 10:00, a press at 10:03 compares against 9:59
				// and is refused, while a press at 10:05 compares against 10:01 and refreshes.
				Calendar mCalendar = Calendar.getInstance();
				mCalendar.add(Calendar.MINUTE, -4);
				if (mCalendar.getTimeInMillis() > lastRefresh.getTime()) {
					lastRefresh = new Date();
					// The optimized fragment is refreshed when it is attached; otherwise the
					// classical fragment is.
					if (comments != null && comments.isAdded())
						comments.refresh();
					else
						classicalFragment.refresh();
				} else {
					// Earlier croutons are cancelled first, so repeated presses show only one
					// limit message.
					Crouton.cancelAllCroutons();
					Crouton.makeText(this, getString(R.string.comment_refresh_limit), Style.INFO).show();
				}
			}
			break;
		default:
			// The result of the superclass is ignored; every selection reports true.
			super.onOptionsItemSelected(item);
			break;
		}
		return true;
	}

	/**
	 * Set the comments view to classical
	 * 
	 * @param url
	 */
	public void setClassicalView(String url, boolean forced) {
		// Callers pass forced to decide whether the back key may later switch back to the
		// optimized fragment.
		forceClassicalView = forced;
		FragmentManager fm = getSupportFragmentManager();
		// Both fragments use the tag "comments", so an existing classical fragment is reused only
		// while some fragment is attached under that tag.
		if (classicalFragment == null || fm.findFragmentByTag("comments") == null) {
			classicalFragment = new CommentsClassicalViewFragment();
		}
		// The given url is appended to the classicalView string resource.
		classicalFragment.setUrl(getString(R.string.classicalView) + url);
		fm.beginTransaction().replace(R.id.content, classicalFragment, "comments").commit();
	}

	private void setClassicalView() {
		FragmentManager fm = getSupportFragmentManager();
		// Unlike the public overload, the URL is set only when a new fragment is made, from the
		// context and the article id parsed again from the intent.
		if (classicalFragment == null || fm.findFragmentByTag("comments") == null) {
			classicalFragment = new CommentsClassicalViewFragment();
			classicalFragment.setUrl(getApplicationContext(), Integer.parseInt(CommentActivity.this.getIntent()
					.getStringExtra(CommentActivity.KEY_ARTICLE_ID)));
		}

		fm.beginTransaction().replace(R.id.content, classicalFragment, "comments").commit();
	}

	private void setFragment() {
		// we set the loading status to false
		stopLoading();
		// we get the fragmentManager
		FragmentManager fm = getSupportFragmentManager();
		// if fragments aren't already instanciated
		if (comments == null && fm.findFragmentByTag("comments") == null && classicalFragment == null) {
			comments = new CommentsFragment();
		}
		// we add them to the layout
		fm.beginTransaction().replace(R.id.content, comments, "comments").commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// While the classical fragment is attached and not forced, back returns to the
			// optimized fragment instead of closing the activity; a null classicalFragment throws,
			// is caught, and falls through to the default handling.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && classicalFragment.isAdded() && !forceClassicalView) {
				setFragment();
				return true;
			}
		} catch (NullPointerException e) {
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This method should be called by fragment, when he starts loading to display a loading item in the menu
	 */
	private void startLoading() {
		// Rebuilds the menu with the plain comments menus. On 10-inch tablets, the directLink
		// extra selects the direct variant.
		if (menu != null) {
			MenuInflater inflater = getSupportMenuInflater();
			menu.clear();
			if (Tools.on10InchesTablet(getApplicationContext())) {
				if (getIntent().getBooleanExtra("directLink", false))
					inflater.inflate(R.menu.comments_direct, menu);
				else
					inflater.inflate(R.menu.comments, menu);
			} else {
				inflater.inflate(R.menu.comments, menu);
			}
		}
	}

	/**
	 * This method should be called by fragment, when he finish loading to remove the loading item in the menu
	 */
	private void stopLoading() {
		// Same selection as startLoading, but it inflates the menus that contain the refresh item.
		if (menu != null) {
			MenuInflater inflater = getSupportMenuInflater();
			menu.clear();
			if (Tools.on10InchesTablet(getApplicationContext())) {
				if (getIntent().getBooleanExtra("directLink", false))
					inflater.inflate(R.menu.comments_refresh_direct, menu);
				else
					inflater.inflate(R.menu.comments_refresh, menu);
			} else {
				inflater.inflate(R.menu.comments_refresh, menu);
			}
		}
	}

	/**
	 * Callback from the fragments
	 */
	@Override
	public void onRefresh() {
		startLoading();
	}

	/**
	 * Callback from the fragments
	 */
	@Override
	public void onRefreshDone() {
		stopLoading();
	}

	/**
	 * Callback from the fragments (useless in this context)
	 */
	@Override
	public void onActivityCreated() {
	}

	@Override
	public void onClick(View view) {
		// The settings view opens preferences with request code 100. Any other clicked view id is
		// passed as the "mode" extra to ListArticlesActivity.
		if (view.getId() == R.id.settings) {
			Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
			startActivityForResult(intent, 100);
		} else {
			Intent mIntent = new Intent(getApplicationContext(), ListArticlesActivity.class);
			mIntent.putExtra("mode", view.getId());
			startActivity(mIntent);
		}
	}
}
