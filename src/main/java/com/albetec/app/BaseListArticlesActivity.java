/*
 * Shows a first-launch loading screen when no articles are stored, and the normal content
 * otherwise. On first launch, initializeApp locks the orientation, starts a spinner and three
 * background tasks: a rotating-quote loop, a download of "à la une" items, and a download of
 * headlines followed by full articles, all written to the local database. The download tasks
 * report through sendMessage, which records each task's latest status in threads and posts it to
 * handler. The handler reveals the content once the headline task is at least three quarters done,
 * or shows the error screen when a headline task fails. When articles already exist, content
 * appears at once and "à la une" items are refreshed if they are at least a day old.
 */
package com.albetec.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.MenuItem;
import com.albetec.app.database.AlaUne;
import com.albetec.app.database.ArticleJson;
import com.albetec.app.database.Connector;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.ProgressWheel;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

@SuppressLint({ "ParserError", "ParserError" })
public class BaseListArticlesActivity extends BaseSlidingActivity implements
		ViewSwitcher.ViewFactory {

	// Cycles the quotes through the text switcher until cancelled, waiting 2 s before the first
	// one and 7 s between each.
	public class DisplayRandomQuotes extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			final String[] array = getResources().getStringArray(
					R.array.random_quotes);
			// Arrays.asList is backed by the array, so shuffling the list reorders array itself.
			Collections.shuffle(Arrays.asList(array));
			int dd = 0;
			final TextSwitcher ts = (TextSwitcher) findViewById(R.id.textSwitcher);
			ts.setInAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.right_to_left));
			ts.setOutAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.quick_fade));
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			// cancel(true) interrupts the sleep, the exception is swallowed, and this check then
			// ends the loop.
			while (!isCancelled()) {
				final int i = dd;
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ts.setText(Html.fromHtml("<i>" + array[i]
									+ "</i>"));
						}
					});
					Thread.sleep(7000);
					// Wraps to the first quote after the last: with 4 quotes the indices shown are
					// 0, 1, 2, 3, 0, and so on.
					dd++;
					if (dd == array.length)
						dd = 0;

				} catch (Exception e) {
				}
			}

			return null;
		}
	}

	// Downloads headlines of one type and stores them; for article and brand types it also
	// downloads and stores each full article. It reports on slot 0 for TYPE_ARTICLE and on slot 1
	// for any other type.
	public class InitializeArticles extends AsyncTask<Void, Void, Void> {

		private int type;
		private int threadId;

		public InitializeArticles(int type) {
			this.type = type;
			if(type == InitArticleJson.TYPE_ARTICLE)
				threadId = 0;
			else
				threadId = 1;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Intent intent = null;
				// Marks the slot as in progress before any network work; the handler checks slot 0
				// against the states that follow.
				threads[threadId] = MSG_FIRST_LOADING_PROGRESS;
				// The number of headlines to fetch comes from preferences, and is 15 when unset.
				int nb_articles = getBaseApplication().mPrefs
						.getInt(getString(R.string.pref_cache_articlesDown), 15);
				ArrayList<InitArticleJson> base_articles = Connector.loadJsonTitre(
						0, nb_articles, 0, getApplicationContext(),
						!Tools.onSmartphone(getApplicationContext()), type, null);
				// An empty result counts as a failure and ends the task without storing anything.
				if (base_articles.size() == 0) {
					sendMessage(MSG_ERROR_LOADING, threadId);
				} else {
					for (int i = 0; i != base_articles.size(); i++) {
						getBaseApplication().mDb.addOrUpdateArticleMini(
								base_articles.get(i),
								"articles",
								type);
						// Fires once, at index (int)(size * 0.75): with 15 headlines that is index
						// 11, after the twelfth is stored; with one headline it is index 0. The
						// timestamp and SEMI_DONE go out then, so the handler can show content
						// before all headlines and full articles are in.
						if (i == (int) (base_articles.size() * 0.75)) {
							getBaseApplication().mPrefs.edit()
									.putLong("articles_lastUpdate_0_" + type, new Date().getTime())
									.commit();
							sendMessage(MSG_FIRST_LOADING_SEMI_DONE, threadId);
						}
					}
					// Only these two types fetch full articles and send DONE; for other types
					// SEMI_DONE is the last message.
					if(type == InitArticleJson.TYPE_ARTICLE || type == InitArticleJson.TYPE_BRAND){
						intent = new Intent();
						// Walks from the last headline down to index 0, and broadcasts each stored
						// article's rId.
						for (int i = base_articles.size() - 1; i >= 0; i--) {
							ArticleJson ajs = Connector.loadArticleJsonComplet(
									base_articles.get(i).rId,
									base_articles.get(i).date,
									base_articles.get(i).author, false, false,
									getApplicationContext(), type);
							getBaseApplication().mDb.addOrUpdateArticle(ajs,
									"articles", type);
							// The same Intent is reused, so each broadcast carries only the
							// current rId in its extra.
							intent.setAction("com.albetec.app.ARTICLE_LOADED");
							intent.putExtra(
									"com.albetec.app.CONTENU_ARTICLE_LOADED",
									base_articles.get(i).rId);
							getApplicationContext().sendBroadcast(intent);
						}
						sendMessage(MSG_FIRST_LOADING_DONE, threadId);
					}
				}
			} catch (Exception e) {
				// Any failure, including one after SEMI_DONE was sent, reports an error on this
				// slot.
				e.printStackTrace();
				sendMessage(MSG_ERROR_LOADING, threadId);
			}
			return null;
		}

	}

	// Downloads the "à la une" items of one type and replaces the stored ones. It marks slot type
	// + 1 as in progress but reports on slot type + 2, so type 0 writes slot 1 and then reports on
	// slot 2.
	public class LoadAlaUne extends AsyncTask<Void, Void, Void> {

		private int type;

		public LoadAlaUne(int type) {
			this.type = type;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				threads[type + 1] = MSG_FIRST_LOADING_PROGRESS;
				ArrayList<AlaUne> base_alaune = Connector.loadAlaune(type,
						getApplicationContext());
				if (base_alaune.size() > 0) {
					// Cleared only once new items have arrived, so a failed download keeps the stored ones.
					getBaseApplication().mDb.removeAllAlaune(type);
					// Each item is stored twice: as an à la une entry and as a headline of
					// TYPE_ALAUNE in the articles table.
					for (int i = 0; i != base_alaune.size(); i++) {
						getBaseApplication().mDb.addAlaUne(base_alaune.get(i));
						getBaseApplication().mDb.addOrUpdateArticleMini(
								new InitArticleJson(base_alaune.get(i)),
								"articles", InitArticleJson.TYPE_ALAUNE);
					}
					// Sent before the timestamp is saved; an empty download sends nothing and
					// leaves the timestamp unchanged.
					sendMessage(MSG_FIRST_LOADING_DONE, type + 2);
					// Enregistre la date d'actualisation des à la une
					getBaseApplication().mPrefs
							.edit()
							.putLong("alaune_lastUpdate", new Date().getTime())
							.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(MSG_ERROR_LOADING, type + 2);
			}
			return null;
		}
	}

	private static final int MSG_ERROR_LOADING = 0;
	private static final int MSG_FIRST_LOADING_DONE = 1;
	private static final int MSG_FIRST_LOADING_SEMI_DONE = 2;
	private static final int MSG_FIRST_LOADING_PROGRESS = 3;

	// Static, so once set in initializeApp it stays true for the whole process, across activity
	// instances.
	private static boolean alreadyDisplayed = false;

	protected DisplayRandomQuotes drq;
	public SlidingMenu mSlidingMenu;
	private ProgressWheel pWheel;
	protected TextSwitcher textSwitcher;
	// Last status message per task slot: 0 and 1 for headline tasks, 2 for the à la une task.
	private int[] threads = new int[3];

	// One-shot guard so the content is revealed only once per loading run; initializeApp resets
	// it.
	private boolean done = false;

	// Built in a field initializer with the no-argument Handler constructor, so it is bound to the
	// looper of the thread that creates the activity and handles messages there.
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FIRST_LOADING_DONE: {
				// Reads threads[0] at handling time, not the state carried by msg. Because
				// sendMessage overwrites the slot first, a DONE from slot 0 itself finds
				// threads[0] already at DONE and does nothing; this branch acts on a DONE from
				// another slot while slot 0 is at SEMI_DONE.
				if (threads[0] == MSG_FIRST_LOADING_SEMI_DONE && done == false) {
					if (drq != null)
						drq.cancel(true);
					drq = null;
					done = true;
					// Releases the orientation lock set in initializeApp.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					getBaseApplication().mPrefs.edit()
							.putBoolean("firstLaunch", true).commit();
					// The content view sits inside the firstlaunch layout, so the loading widgets
					// are removed in place and setupContent(false) keeps the current layout.
					findViewById(R.id.content).setVisibility(View.VISIBLE);
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.firstlaunch);
					rl.removeView(findViewById(R.id.titleLoading));
					rl.removeView(findViewById(R.id.pgBar1));
					rl.removeView(findViewById(R.id.textSwitcher));
					setupContent(false);
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					if (mSlidingMenu != null) {
						mSlidingMenu.setSlidingEnabled(true);
						mSlidingMenu.scrollWithBounceInterpolator(true);
					}
				}
				break;
			}
			case MSG_FIRST_LOADING_SEMI_DONE: {
				// Also accepts DONE, since threads[0] may already have moved past SEMI_DONE by the
				// time this message is handled.
				if ((threads[0] == MSG_FIRST_LOADING_SEMI_DONE || threads[0] == MSG_FIRST_LOADING_DONE) && done == false) {
					if (drq != null)
						drq.cancel(true);
					if (drq != null)
						drq.cancel(true);
					drq = null;
					done = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					getBaseApplication().mPrefs.edit()
							.putBoolean("firstLaunch", true).commit();
					findViewById(R.id.content).setVisibility(View.VISIBLE);
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.firstlaunch);
					rl.removeView(findViewById(R.id.titleLoading));
					rl.removeView(findViewById(R.id.pgBar1));
					rl.removeView(findViewById(R.id.textSwitcher));
					setupContent(false);
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					if (mSlidingMenu != null) {
						mSlidingMenu.setSlidingEnabled(true);
						// The menu bounce runs 2 s later on the UI thread, from a separate thread,
						// rather than at once as in the DONE branch.
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(2000);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mSlidingMenu
													.scrollWithBounceInterpolator(true);
										}
									});
								} catch (Exception e) {
								}
							}
						});
						t.start();
					}
				}
				break;
			}
			case MSG_ERROR_LOADING: {
				// Compares boxed objects by reference, which matches because Integer.valueOf
				// returns cached instances for small values and the autoboxing in sendMessage uses
				// the same cache. Only failures on slots 0 and 1 show the error screen, so an à la
				// une failure on slot 2 is ignored.
				if (msg.obj == Integer.valueOf(0)
						|| msg.obj == Integer.valueOf(1)) {
					setError();
					stopLoading();
				}
				break;
			}
			}
		}
	};

	@SuppressLint("NewApi")
	protected void initializeApp(Bundle savedInstanceState) {
		// An empty cursor means no stored articles, which selects the first-launch path.
		Cursor c = getBaseApplication().mDb.getArticles("", "1", "articles", 0,
				null);
		if (c.getCount() == 0) {
			setLoading();
			findViewById(R.id.content).setVisibility(View.GONE);
			if (mSlidingMenu != null)
				mSlidingMenu.setSlidingEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			if (menu != null)
				menu.clear();
			textSwitcher = (TextSwitcher) findViewById(R.id.textSwitcher);
			textSwitcher.setFactory(this);
			textSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			textSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			// Locks the current orientation for the loading screen until the handler unlocks it.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			pWheel = (ProgressWheel) findViewById(R.id.pgBar1);
			pWheel.spin();
			done = false;
			drq = new DisplayRandomQuotes();
			// From API 11 onward, execute runs tasks one at a time, and the quote loop runs until
			// cancelled, so the thread pool executor lets the downloads run alongside it.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				drq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				new LoadAlaUne(0).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				new InitializeArticles(0).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				drq.execute(new Void[0]);
				new LoadAlaUne(0).execute(new Void[0]);
				new InitializeArticles(0).execute(new Void[0]);
			}
		} else {
			setupContent(true);
			if (savedInstanceState == null && !alreadyDisplayed) {
				alreadyDisplayed = true;
				Calendar maMiniLimite = Calendar.getInstance();
				maMiniLimite.add(Calendar.MINUTE, -30);

			}
			// Refreshes à la une when its last update is at least a day old. With no saved
			// timestamp, the default equals the limit itself, so the comparison holds and a
			// refresh runs.
			Calendar maLimite = Calendar.getInstance();
			maLimite.add(Calendar.DAY_OF_MONTH, -1);
			Date lastUpdate = new Date(getBaseApplication().mPrefs.getLong(
					"alaune_lastUpdate", maLimite.getTimeInMillis()));
			if (maLimite.getTimeInMillis() >= lastUpdate.getTime()) {
				if (android.os.Build.VERSION.SDK_INT >= 11)
					new LoadAlaUne(0).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				else
					new LoadAlaUne(0).execute(new Void[0]);
			}
			// Counts a launch toward the rate dialog only on this path, not on first launch.
			launchRateDialog(this);
		}
		c.close();
	}

	// loadLayout true inflates main; false keeps the current layout, as when the first-launch
	// screen is turned into content in place.
	protected void setupContent(boolean loadLayout) {
		if (loadLayout)
			setContentView(R.layout.main);
		if (pWheel != null)
			pWheel.stopSpinning();
		stopLoading();
	}

	// Replaces the whole layout with the error screen; retry reruns initializeApp(null), which
	// checks the database again and restarts the downloads if it is still empty.
	protected void setError() {
		setContentView(R.layout.errorlaunch);
		findViewById(R.id.retryButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						initializeApp(null);
					}
				});
		if (pWheel != null)
			pWheel.stopSpinning();
	}

	protected void setLoading() {
		startLoading();
		setContentView(R.layout.firstlaunch);
	}

	protected void startLoading() {
		invalidateOptionsMenu();
	}

	protected void stopLoading() {
		// Cancels the quote loop with interruption and drops the reference; invalidateOptionsMenu
		// then rebuilds the menu that was cleared while loading.
		if (drq != null) {
			drq.cancel(true);
			drq = null;
		}
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case R.id.share:
			super.launchShareIntent();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	protected void sendMessage(int id, int idThreads) {
		Message m = Message.obtain();
		// Writes the status into the slot before posting, so the handler sees each slot's newest
		// state, which may be later than the message it is handling. The slot index travels in
		// msg.obj, autoboxed.
		threads[idThreads] = id;
		m.what = id;
		m.obj = idThreads;
		handler.sendMessage(m);
	}

	@Override
	public View makeView() {
		TextView t = new TextView(this);
		t.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf"));
		t.setGravity(Gravity.CENTER);
		t.setTextSize(15);
		return t;
	}
}
