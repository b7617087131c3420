package com.albetec.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.app.database.AlaUne;
import com.albetec.app.database.Connector;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests of the list screens share: waiting, a stored first page, the launcher's list. */
public final class Launch {

	private Launch() {
	}

	/** Runs the main looper until the condition holds; false when the time is out. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public static BaseApplication app() {
		return (BaseApplication) RuntimeEnvironment.getApplication();
	}

	/** What a past first launch leaves: the first 15 headlines, the front page, fresh dates. */
	public static void storeFirstPage() throws Exception {
		BaseApplication app = app();
		for (InitArticleJson a : Connector.loadJsonTitre(0, 15, 0, app, false, 0, null))
			app.mDb.addOrUpdateArticleMini(a, "articles", 0).close();
		for (AlaUne u : Connector.loadAlaune(0, app))
			app.mDb.addAlaUne(u);
		long now = System.currentTimeMillis();
		app.mPrefs.edit().putLong("articles_lastUpdate_0_0", now).putLong("alaune_lastUpdate", now).commit();
	}

	/** Starts the launcher (with a stored first page, the list shows at once). */
	public static ListArticlesActivity start(Intent intent) {
		ListArticlesActivity a = Robolectric.buildActivity(ListArticlesActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The list of the list fragment shown in view (null while there is none). */
	public static ListView list(View view) {
		PullToRefreshAsyncListView p = view == null ? null : (PullToRefreshAsyncListView) view.findViewById(R.id.list);
		return p == null ? null : p.getRefreshableView();
	}

	/** The titles of the article rows the list binds, front page pager and headers left out. */
	public static List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView title = row == null ? null : (TextView) row.findViewById(R.id.title);
			if (title != null && row.getId() == R.id.articleItem)
				titles.add(title.getText().toString());
		}
		return titles;
	}

	/** True when a view under root shows this text (a Crouton shows in the activity's window). */
	public static boolean shows(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
				&& root.isShown())
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}
}
