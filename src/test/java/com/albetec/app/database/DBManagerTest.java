/*
 * Robolectric tests that drive the application's DBManager directly: each test writes rows through
 * the calls the app itself uses, then reads them back through a DBManager query or a raw cursor
 * and checks counts and column values. The first seeds twenty dated articles and one favourite
 * before the start cleanup. The second replays the store-or-update path for one video saved under
 * two listing types. The third round-trips a single category.
 */
package com.albetec.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.albetec.app.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	@Test
	public void theStartCleanupKeepsTheFifteenNewestNewsAndTheFavourites() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		// Article i is dated (20 - i) days before now, so article 20 is the newest and article 1
		// the oldest; article 2 is 18 days old.
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		for (int i = 1; i <= 20; i++) {
			InitArticleJson a = new InitArticleJson();
			a.rId = i;
			a.title = "Article " + i;
			a.date = now - (20 - i) * day;
			a.search = "";
			app.mDb.addArticleMini(a, "articles");
		}
		// Article 2 falls outside the fifteen newest, so it survives the cleanup only by being a
		// favourite.
		app.mDb.updateFavoriteStatus(2, 0, 1);

		app.mDb.autoCleanup(app.getBitmapCache());

		Cursor left = app.mDb.getArticles("", "100", "articles", 0, null);
		// The fifteen newest are articles 6 to 20; of articles 1 to 5 only the favourite 2 stays,
		// so 15 + 1 = 16 rows remain.
		assertEquals(16, left.getCount());
		left.moveToLast();
		// The favourite is the oldest row kept, so it is expected last; the check relies on
		// getArticles returning rows newest first.
		assertEquals(2, left.getInt(left.getColumnIndex("rid")));
		left.close();
	}

	@Test
	public void aVideoOfTheChannelAndOfAPlaylistKeepsOneRowForEach() {
		DBManager db = ((BaseApplication) RuntimeEnvironment.getApplication()).mDb;
		// The second TYPE_BRAND pass finds the row already stored and takes the update branch, so
		// a repeated save must not add a row.
		for (int type : new int[] { YoutubeVideo.TYPE_ALL, YoutubeVideo.TYPE_BRAND, YoutubeVideo.TYPE_BRAND }) {
			YoutubeVideo v = new YoutubeVideo();
			v.rId = "MBcsmnGmXXv";
			v.title = "Prise en main";
			v.date = new java.util.Date();
			v.type = type;
			// as VideoFragment stores a loaded page
			if (db.isAlreadyInTheDatabase(v, type))
				db.updateVideo(v);
			else
				db.addVideo(v);
		}

		for (int type : new int[] { YoutubeVideo.TYPE_ALL, YoutubeVideo.TYPE_BRAND }) {
			Cursor c = db.getVideos("10", type);
			assertEquals(1, c.getCount());
			c.close();
		}
	}

	@Test
	public void aCategoryIsStoredAndReadBack() {
		CategorieWrapper cat = new CategorieWrapper(12);
		cat.nom = "Tests";
		assertTrue(((BaseApplication) RuntimeEnvironment.getApplication()).mDb.addCategory(cat));

		// Reads the table through the static database handle, bypassing DBManager's readers, so
		// the CategorieWrapper(Cursor) constructor is checked against the stored columns.
		Cursor c = DBManager.database.query(DBManager.TABLE_CATEGORIES, null, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		CategorieWrapper stored = new CategorieWrapper(c);
		assertEquals(12, stored.rId);
		assertEquals("Tests", stored.nom);
		c.close();
	}
}
