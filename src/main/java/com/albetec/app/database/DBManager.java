package com.albetec.app.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.senab.bitmapcache.BitmapLruCache;

@TargetApi(Build.VERSION_CODES.FROYO)
public class DBManager {

	/* APPLICATION DATABASE */
	public static final String DBFILE = "albetec_db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Each branch
	 * there must bring that version to this one.
	 */
	private static final int DBVERSION = 18;
	/**
	 * Static and shared by every instance and every static getter. Each constructor reassigns it,
	 * and close() closes it for all callers.
	 */
	public static SQLiteDatabase database;
	public static final String TABLE_ARTICLES = "articles";
	/* TABLE ARTICLES */
	public static final String ARTICLE_COL_ID = "_id";
	public static final String ARTICLE_COL_RID = "rid";
	public static final String ARTICLE_COL_TITRE = "title";
	public static final String ARTICLE_COL_DESC = "description";
	public static final String ARTICLE_COL_EXCERPT = "excerpt";
	public static final String ARTICLE_COL_CONTENU = "content";
	public static final String ARTICLE_COL_CONTENU_FRAWIN = "frawin";
	public static final String ARTICLE_COL_PAGES = "pages";
	public static final String ARTICLE_COL_CATEGORIES = "categories";
	public static final String ARTICLE_COL_TYPE = "type";
	public static final String ARTICLE_COL_DATE = "date";
	public static final String ARTICLE_COL_AUTHOR = "author";
	public static final String ARTICLE_COL_NB_COMMENTS = "comments";
	public static final String ARTICLE_COL_DISQUS = "disqus";
	public static final String ARTICLE_COL_PUBLISHED_ON_ID = "published_on_id";
	public static final String ARTICLE_COL_IMG_HD = "thumbnailHD";
	public static final String ARTICLE_COL_IMG = "thumbnail";
	public static final String ARTICLE_COL_SEARCH = "search";
	public static final String ARTICLE_COL_URL = "url";
	public static final String ARTICLE_COL_FAV = "favori";

	public static final String TABLE_COMMENTS = "comments";

	/* TABLE COMMENTS */
	public static final String COMMENT_COL_ID = "_id";
	public static final String COMMENT_COL_ARTICLE = "article"; // Article
																// associated
																// with comment
	public static final String COMMENT_COL_AUTHOR = "author";
	public static final String COMMENT_COL_CONTENT = "content";
	public static final String COMMENT_COL_AVATAR = "avatar";
	public static final String COMMENT_COL_PARENT = "parent"; // parent comment
	public static final String COMMENT_COL_DATE = "date";
	public static final String COMMENT_COL_RID = "rid";

	public static final String TABLE_APPLICATIONS = "applications";
	/* TABLE APPLICATIONS */
	public static final String APP_COL_ID = "_id";
	public static final String APP_COL_DATE = "date";
	public static final String APP_COL_DL_DIRECT = "dl_direct";
	public static final String APP_COL_CREATOR = "creator";
	public static final String APP_COL_ICON = "iconUrl";
	public static final String APP_COL_DESC = "desc";
	public static final String APP_COL_TITLE = "title";
	public static final String APP_COL_PNAME = "pname"; // package name
	public static final String APP_COL_PRICE = "price";

	public static final String TABLE_VIDEOS = "videos";
	/* TABLE VIDEOS */
	public static final String VIDEO_COL_ID = "_id";
	public static final String VIDEO_COL_RID = "rid";
	public static final String VIDEO_COL_TITLE = "title";
	public static final String VIDEO_COL_DATE = "date"; // publication date
	public static final String VIDEO_COL_IMG = "thumbnail";
	public static final String VIDEO_COL_TYPE = "type";

	public static final String TABLE_CATEGORIES = "categories";
	/* TABLE CATEGORIES */
	public static final String CATEGORIES_COL_NOM = "titre";
	public static final String CATEGORIES_COL_ID = "_id";
	public static final String CATEGORIES_COL_RID = "rid";

	public static final String TABLE_ARTICLES_CATEGORIES = "articles_categories";
	public static final String ARTICLES_CATEGORIES_COL_ARTICLE_ID = "article_id";
	public static final String ARTICLES_CATEGORIES_COL_CATEGORIE_ID = "categorie_id";

	public static final String TABLE_ATTACHMENTS = "attachments";
	public static final String ATTACHMENTS_ID = "_id"; // primary key auto
														// incremented
	public static final String ATTACHMENTS_ARTICLE_ID = "rid"; // article from
																// which the
																// attachments
																// derives
	public static final String ATTACHMENTS_SLUG = "slug"; // attachment slug
															// (file name)
	public static final String ATTACHMENTS_RID = "attachment_id"; // attachment
																	// rid
	public static final String ATTACHMENTS_DATE = "date"; // attachment date
	public static final String ATTACHMENTS_TYPE = "type";
	public static final String ATTACHMENTS_URL = "url";

	public static final String TABLE_MOBS = "mobs";
	public static final String MOBS_COL_ID = "_id";
	public static final String MOBS_COL_CITY = "city";
	public static final String MOBS_COL_EXCERPT = "excerpt";
	public static final String MOBS_COL_JOB_TYPE = "type";
	public static final String MOBS_COL_LOGO = "logo";
	public static final String MOBS_COL_TITLE = "title";
	public static final String MOBS_COL_COMPANY = "company";
	public static final String MOBS_COL_URL = "url";
	public static final String MOBS_COL_RID = "rid";

	public static final String TABLE_ALAUNE = "alaune";
	public static final String ALAUNE_COL_ID = "_id";
	public static final String ALAUNE_COL_RID = "rid";
	public static final String ALAUNE_COL_TITLE = "title";
	public static final String ALAUNE_COL_TYPE = "type";
	public static final String ALAUNE_COL_URL = "url";
	public static final String ALAUNE_COL_IMG = "img";

	/* Database creation sql statement */

	private static final String CREATE_TABLE_ARTICLES = "CREATE TABLE " + TABLE_ARTICLES + " ("
			+ ARTICLE_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + ARTICLE_COL_RID
			+ " INTEGER," + ARTICLE_COL_TYPE + " INTEGER," + ARTICLE_COL_TITRE + " TEXT,"
			+ ARTICLE_COL_DESC + " TEXT," + ARTICLE_COL_EXCERPT + " TEXT," + ARTICLE_COL_CONTENU
			+ " TEXT," + ARTICLE_COL_CONTENU_FRAWIN + " TEXT," + ARTICLE_COL_AUTHOR + " TEXT,"
			+ ARTICLE_COL_CATEGORIES + " TEXT," + ARTICLE_COL_DATE + " NUMERIC,"
			+ ARTICLE_COL_PAGES + " INTEGER," + ARTICLE_COL_NB_COMMENTS + " INTEGER,"
			+ ARTICLE_COL_DISQUS + " TEXT," + ARTICLE_COL_PUBLISHED_ON_ID + " TEXT,"
			+ ARTICLE_COL_IMG_HD + " TEXT," + ARTICLE_COL_IMG + " TEXT," + ARTICLE_COL_SEARCH
			+ " TEXT," + ARTICLE_COL_URL + " TEXT," + ARTICLE_COL_FAV + " INTEGER,UNIQUE ("
			+ ARTICLE_COL_RID + "," + ARTICLE_COL_TYPE + ") ON CONFLICT REPLACE" + ");";

	private static final String CREATE_TABLE_COMMENTS = "CREATE TABLE " + TABLE_COMMENTS + " ("
			+ COMMENT_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COMMENT_COL_RID
			+ " INTEGER," + COMMENT_COL_ARTICLE + " INTEGER," + COMMENT_COL_CONTENT + " TEXT,"
			+ COMMENT_COL_PARENT + " INTEGER," + COMMENT_COL_AVATAR + " TEXT," + COMMENT_COL_AUTHOR
			+ " TEXT," + COMMENT_COL_DATE + " NUMERIC" + ");";

	private static final String CREATE_TABLE_ARTICLES_CATEGORIES = "CREATE TABLE "
			+ TABLE_ARTICLES_CATEGORIES + " (" + ARTICLES_CATEGORIES_COL_ARTICLE_ID
			+ " INTEGER NOT NULL," + ARTICLES_CATEGORIES_COL_CATEGORIE_ID + " INTEGER NOT NULL"
			+ ");";

	private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE " + TABLE_CATEGORIES + " ("
			+ CATEGORIES_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + CATEGORIES_COL_NOM
			+ " TEXT," + CATEGORIES_COL_RID + " INTEGER" + ");";

	private static final String CREATE_TABLE_APPS = "CREATE TABLE " + TABLE_APPLICATIONS + " ("
			+ APP_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + APP_COL_DATE + " NUMERIC,"
			+ APP_COL_DL_DIRECT + " TEXT," + APP_COL_CREATOR + " TEXT," + APP_COL_ICON + " TEXT,"
			+ APP_COL_DESC + " TEXT," + APP_COL_PNAME + " TEXT," + APP_COL_TITLE + " TEXT,"
			+ APP_COL_PRICE + " TEXT" + ");";

	private static final String CREATE_TABLE_MOBS = "CREATE TABLE " + TABLE_MOBS + " ("
			+ MOBS_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + MOBS_COL_RID + " INTEGER,"
			+ MOBS_COL_CITY + " TEXT," + MOBS_COL_EXCERPT + " TEXT," + MOBS_COL_JOB_TYPE + " TEXT,"
			+ MOBS_COL_LOGO + " TEXT," + MOBS_COL_TITLE + " TEXT," + MOBS_COL_COMPANY + " TEXT,"
			+ MOBS_COL_URL + " TEXT" + ");";

	private static final String CREATE_TABLE_ATTACHMENTS = "CREATE TABLE "
			+ TABLE_ATTACHMENTS
			+ " ("
			+ ATTACHMENTS_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ ATTACHMENTS_ARTICLE_ID
			+ " INTEGER,"
			+ ATTACHMENTS_RID
			+ " INTEGER,"
			+ ATTACHMENTS_SLUG
			+ " TEXT,"
			+ // name/slug of the image
			ATTACHMENTS_DATE + " NUMERIC," + ATTACHMENTS_TYPE + " INTEGER," + ATTACHMENTS_URL
			+ " TEXT UNIQUE" + ");";

	private static final String CREATE_TABLE_VIDEOS = "CREATE TABLE " + TABLE_VIDEOS + " ("
			+ VIDEO_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + VIDEO_COL_RID + " TEXT,"
			+ VIDEO_COL_DATE + " NUMERIC," + VIDEO_COL_TITLE + " TEXT," + VIDEO_COL_IMG
			+ " TEXT," + VIDEO_COL_TYPE + " INTEGER,UNIQUE (" + VIDEO_COL_RID + ","
			+ VIDEO_COL_TYPE + ") ON CONFLICT REPLACE" + ");";

	private static final String CREATE_TABLE_ALAUNE = "CREATE TABLE " + TABLE_ALAUNE + " ("
			+ ALAUNE_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + ALAUNE_COL_RID
			+ " INTEGER UNIQUE," + ALAUNE_COL_TITLE + " TEXT," + ALAUNE_COL_URL + " TEXT,"
			+ ALAUNE_COL_IMG + " TEXT," + ALAUNE_COL_TYPE + " INTEGER" + ");";

	/* TABLE END */

	Context mContext;
	SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public DBManager(Context c) {
		DBHelper dbh = new DBHelper(c);

		this.mContext = c;
		// The first call creates the file through onCreate, or runs onUpgrade when the stored
		// version is lower.
		database = dbh.getWritableDatabase();

	}

	public void close() {
		database.close();

	}

	/**
	 * Writes a stub article row of type 2 as well as the alaune row. The result reflects only the
	 * alaune insert.
	 */
	public boolean addAlaUne(AlaUne alaUne) {
		boolean result = false;
		if(alaUne != null) {
			ContentValues cv = new ContentValues();
			cv.put(ALAUNE_COL_RID, alaUne.rid);
			cv.put(ALAUNE_COL_TITLE, alaUne.title);
			// "rid" and "title" are the same column names in both tables, so the alaune keys fill
			// the article row here.
			cv.put(ARTICLE_COL_TYPE, InitArticleJson.TYPE_ALAUNE);
			DBManager.database.insert(DBManager.TABLE_ARTICLES, null, cv);
			ContentValues cvAlaune = new ContentValues();
			cvAlaune.put(ALAUNE_COL_RID, alaUne.rid);
			cvAlaune.put(ALAUNE_COL_IMG, alaUne.imgUrl);
			cvAlaune.put(ALAUNE_COL_TITLE, alaUne.title);
			cvAlaune.put(ALAUNE_COL_TYPE, alaUne.type);
			cvAlaune.put(ALAUNE_COL_URL, alaUne.url);
			long rowId2 = DBManager.database.insert(DBManager.TABLE_ALAUNE, null, cvAlaune);
			if (rowId2 != -1) {
				result = true;
			}
		}
		return result;
	}

	public boolean updateAlaUne(AlaUne alaUne) {
		boolean result = false;
		if (alaUne != null) {
			ContentValues cv = new ContentValues();
			cv.put(ALAUNE_COL_RID, alaUne.rid);
			cv.put(ALAUNE_COL_IMG, alaUne.imgUrl);
			cv.put(ALAUNE_COL_TITLE, alaUne.title);
			cv.put(ALAUNE_COL_TYPE, alaUne.type);
			cv.put(ALAUNE_COL_URL, alaUne.url);
			int rowsUpdated = DBManager.database.update(DBManager.TABLE_ALAUNE, cv, ALAUNE_COL_RID
					+ " =? ", // where
					new String[] { "" + alaUne.rid }); // where args

			if (rowsUpdated > 0) {
				result = true;
			}
		}
		return result;
	}

	public boolean addCategory(CategorieWrapper cat) {
		boolean result = false;

		if (cat != null) {
			ContentValues cv = new ContentValues();
			cv.put(CATEGORIES_COL_NOM, cat.nom);
			cv.put(CATEGORIES_COL_RID, cat.rId);
			long rowId = DBManager.database.insert(DBManager.TABLE_CATEGORIES, null, cv);

			if (rowId != -1) {
				result = true;
			}
		}

		return result;
	}

	public boolean addComment(Comment c) {

		boolean result = false;

		if (c != null) {
			ContentValues cv = new ContentValues();
			cv.put(COMMENT_COL_RID, c.rid);
			cv.put(COMMENT_COL_AUTHOR, c.author);
			cv.put(COMMENT_COL_CONTENT, c.message);
			cv.put(COMMENT_COL_AVATAR, c.avatar_url);
			cv.put(COMMENT_COL_PARENT, c.parent);
			try {
				// A null date throws here and is swallowed, leaving the date NULL. Such comments
				// sort last under getComments' date DESC order.
				cv.put(COMMENT_COL_DATE, c.date.getTime()); // SQLITE
															// NUMERIC
															// type use
															// very
															// long
														// value
			} catch (NullPointerException e) {
			}

			cv.put(COMMENT_COL_ARTICLE, c.articleId);

			long rowId = DBManager.database.insert(DBManager.TABLE_COMMENTS, null, cv);

			if (rowId != -1) {
				result = true;
			}
		}

		return result;
	}

	// we store all the categories an article belongs to
	// if multiple categs, addCategoryArticle called multiple times
	public boolean addCategoryArticle(int categIdLocal, int articleId) {

		ContentValues cv = new ContentValues();
		cv.put(ARTICLES_CATEGORIES_COL_ARTICLE_ID, articleId);
		cv.put(ARTICLES_CATEGORIES_COL_CATEGORIE_ID, categIdLocal);

		long rowId = DBManager.database.insert(DBManager.TABLE_ARTICLES_CATEGORIES, null, cv);

		if (rowId != -1) {
			return true;
		}

		return false;
	}

	public boolean addVideo(YoutubeVideo vid) {
		boolean result = false;

		if (vid != null) {
			ContentValues cv = new ContentValues();
			cv.put(VIDEO_COL_RID, vid.rId);
			cv.put(VIDEO_COL_TITLE, vid.title);
			// date must be non-null, since the exception is not caught here.
			cv.put(VIDEO_COL_DATE, vid.date.getTime());
			cv.put(VIDEO_COL_IMG, vid.img);
			cv.put(VIDEO_COL_TYPE, vid.type);
			long rowId = DBManager.database.insert(DBManager.TABLE_VIDEOS, null, cv);

			if (rowId != -1) {
				result = true;
			}
		}

		return result;
	}

	public boolean addApp(Application app) {
		boolean result = false;

		if (app != null) {
			ContentValues cv = new ContentValues();
			cv.put(APP_COL_CREATOR, app.creator);
			// date must be non-null. The NUMERIC column stores the epoch milliseconds.
			cv.put(APP_COL_DATE, app.date.getTime());
			cv.put(APP_COL_DL_DIRECT, app.dl_direct);
			cv.put(APP_COL_DESC, app.description);
			cv.put(APP_COL_ICON, app.img);
			cv.put(APP_COL_PNAME, app.pname);
			cv.put(APP_COL_PRICE, app.price);
			cv.put(APP_COL_TITLE, app.title);
			long rowId = DBManager.database.insert(DBManager.TABLE_APPLICATIONS, null, cv);

			if (rowId != -1) {
				result = true;
			}
		}

		return result;
	}
	
	public boolean addJob(Job job) {
		boolean result = false;
		
		if(job != null) {
			ContentValues cv = new ContentValues();
			cv.put(MOBS_COL_CITY, job.city);
			cv.put(MOBS_COL_COMPANY, job.company);
			cv.put(MOBS_COL_EXCERPT, job.excerpt);
			cv.put(MOBS_COL_RID, job.rid);
			cv.put(MOBS_COL_JOB_TYPE, job.type);
			cv.put(MOBS_COL_LOGO, job.logo);
			cv.put(MOBS_COL_TITLE, job.title);
			cv.put(MOBS_COL_URL, job.permalink);
			
			long rowId = DBManager.database.insert(DBManager.TABLE_MOBS, null, cv);

			if (rowId != -1) {
				result = true;
			}
			
		}
		
		return result;
	}

	public boolean addArticleMini(InitArticleJson article, String table) {
		boolean result = false;
	
		if (article != null) {
			ContentValues cv = new ContentValues();
			cv.put(ARTICLE_COL_RID, article.rId);
			cv.put(ARTICLE_COL_TITRE, article.title);
			try {
				// A null thumbnail throws and is swallowed, and a value containing "null" is
				// skipped. Either way the column is left unset.
				if (!article.thumbnail.contains("null"))
					cv.put(ARTICLE_COL_IMG, article.thumbnail);
			} catch (NullPointerException e) {
			}
			try {
				if (!article.thumbnailHD.contains("null"))
					cv.put(ARTICLE_COL_IMG_HD, article.thumbnailHD);
			} catch (NullPointerException e) {
			}
			cv.put(ARTICLE_COL_SEARCH, article.search);
			cv.put(ARTICLE_COL_AUTHOR, article.author);

			cv.put(ARTICLE_COL_NB_COMMENTS, article.comments);
			cv.put(ARTICLE_COL_DATE, article.date);
			cv.put(ARTICLE_COL_EXCERPT, article.excerpt);
			cv.put(ARTICLE_COL_FAV, 0);
			cv.put(ARTICLE_COL_PAGES, article.pages);
			cv.put(ARTICLE_COL_DISQUS, article.disqus_id);
			cv.put(ARTICLE_COL_TYPE, article.type);
			cv.put(ARTICLE_COL_URL, article.url);
			cv.put(ARTICLE_COL_PUBLISHED_ON_ID , article.published_on_id);
			try {
				// A null category list throws inside the loop, the exception is swallowed, and the
				// article is stored with no category links.
				for (int i = 0; i != article.categories.size(); i++) {
					addCategoryArticle(article.categories.get(i).rId, article.rId);
				}
			} catch (Exception e) {
			}
			// Attachments are written before the article row and take the article's date, which is
			// what autoCleanup deletes them by.
			if (article.attachments != null) {
				for (int i = 0; i != article.attachments.size(); i++) {
					ContentValues cvc = new ContentValues();
					cvc.put(ATTACHMENTS_ARTICLE_ID, article.attachments.get(i).articleId);
					cvc.put(ATTACHMENTS_TYPE, article.attachments.get(i).type);
					cvc.put(ATTACHMENTS_DATE, article.date);
					cvc.put(ATTACHMENTS_SLUG, article.attachments.get(i).slug);
					cvc.put(ATTACHMENTS_RID, article.attachments.get(i).attachmentId);
					cvc.put(ATTACHMENTS_URL, article.attachments.get(i).attachmentUrl);
					DBManager.database.insert(DBManager.TABLE_ATTACHMENTS, null, cvc);
				}
			}
			long rowId = DBManager.database.insert(table, null, cv);
			if (rowId != -1) {
				result = true;
			}
		}
		return result;
	}
	
	public boolean addArticle(ArticleJson article, String table) {
		boolean result = false;

		if (article != null) {
			ContentValues cv = new ContentValues();
			cv.put(ARTICLE_COL_RID, article.rId);
			cv.put(ARTICLE_COL_TITRE, article.title);
			try {
				if (!article.thumbnail.contains("null"))
					cv.put(ARTICLE_COL_IMG, article.thumbnail);
			} catch (Exception e) {
			}
			try {
				if (!article.thumbnailHD.contains("null"))
					cv.put(ARTICLE_COL_IMG_HD, article.thumbnailHD);
			} catch (NullPointerException e) {
			}
			cv.put(ARTICLE_COL_SEARCH, article.search);
	
			cv.put(ARTICLE_COL_AUTHOR, article.author);
			
			cv.put(ARTICLE_COL_NB_COMMENTS, article.comments);
			cv.put(ARTICLE_COL_DATE, article.date);
			cv.put(ARTICLE_COL_FAV, 0);
			cv.put(ARTICLE_COL_PAGES, article.pages);
			cv.put(ARTICLE_COL_EXCERPT, article.excerpt);
			cv.put(ARTICLE_COL_TYPE, article.type);
			cv.put(ARTICLE_COL_CONTENU, article.content);
			cv.put(ARTICLE_COL_CONTENU_FRAWIN, article.contentFrawin);
			cv.put(ARTICLE_COL_DISQUS, article.disqus_id);
			cv.put(ARTICLE_COL_PUBLISHED_ON_ID , article.published_on_id);
			cv.put(ARTICLE_COL_URL, article.url);

			if (article.attachments != null) {
				for (int i = 0; i != article.attachments.size(); i++) {
					ContentValues cvc = new ContentValues();
					cvc.put(ATTACHMENTS_ARTICLE_ID, article.attachments.get(i).articleId);
					cvc.put(ATTACHMENTS_TYPE, article.attachments.get(i).type);
					cvc.put(ATTACHMENTS_DATE, article.date);
					cvc.put(ATTACHMENTS_SLUG, article.attachments.get(i).slug);
					cvc.put(ATTACHMENTS_RID, article.attachments.get(i).attachmentId);
					cvc.put(ATTACHMENTS_URL, article.attachments.get(i).attachmentUrl);
					DBManager.database.insert(DBManager.TABLE_ATTACHMENTS, null, cvc);
				}
			}
			long rowId = DBManager.database.insert(table, null, cv);
			if (rowId != -1) {
				result = true;
			}
		}
		return result;
	}

	public Cursor addOrUpdateArticle(ArticleJson articleServer, String table, int type) {
		Cursor cPresent = null;

		if (articleServer != null) {
			cPresent = database.query(table, null, ARTICLE_COL_RID + " = " + articleServer.rId
					+ " AND " + ARTICLE_COL_TYPE + " = ?", new String[] { "" + type }, null, null, null);
			if (cPresent.getCount() >= 1) {
				// The returned cursor is the one queried before the update. The caller closes
				// whichever cursor is returned.
				updateArticle(articleServer, cPresent, table);
			} else { 		
				addArticle(articleServer, table);		
				cPresent.close();
				cPresent = database.query(
						table,
						null,
						ARTICLE_COL_RID + " = " + articleServer.rId + " AND " + ARTICLE_COL_TYPE
								+ " = " + type, null, null, null, null);
			}
		}
		return cPresent;
	}

	public void addOrUpdateAlaune(AlaUne une) {

		Cursor cPresent = null;

		if (une != null) {
			// Presence is decided by rid, the key the update matches on.
			cPresent = DBManager.database.query(DBManager.TABLE_ALAUNE, null,
					ALAUNE_COL_RID + " =? ", // where
					new String[] { "" + une.rid }, // where args
					null, // group by
					null, // having
					null); // order by
			if (cPresent.getCount() >= 1) {
				updateAlaUne(une);
			} else {
				addAlaUne(une);
			}
			cPresent.close();
		}
	}

	public Cursor addOrUpdateArticleMini(InitArticleJson articleServer, String table, int type) {
		Cursor cPresent = null;

		if (articleServer != null) {
			// A null or empty search means a normal listing row, matched on rid and type.
			// Otherwise the search term must match too, so each search term is checked separately.
			if (articleServer.search == null || articleServer.search.equals("")) {
				cPresent = database.query(table, null, ARTICLE_COL_RID + " = " + articleServer.rId
						+ " AND " + ARTICLE_COL_TYPE + " = " + type, null, null, null, null);
			} else { // Search, Review
				cPresent = database.query(table, null, ARTICLE_COL_RID
						+ " = "
						+ articleServer.rId
						+ " AND "
						+ ARTICLE_COL_TYPE
						+ " = "
						+ type
						+ " AND "
						+ ARTICLE_COL_SEARCH
						+ " = ?", new String[] { articleServer.search }, null, null, null);
			}
			if (cPresent.getCount() >= 1) {
				// The caller gets back the cursor opened before the update.
				updateArticleMini(articleServer, table);
			} else {
				// we add the stuff then query what we added only
				addArticleMini(articleServer, table);
				cPresent.close();
				if (articleServer.search == null || articleServer.search.equals("")) {
					cPresent = database.query(table, null, ARTICLE_COL_RID + " = "
							+ articleServer.rId + " AND " + ARTICLE_COL_TYPE + " = " + type, null,
							null, null, null);
				} else { // Search, Review
					cPresent = database.query(table, null, ARTICLE_COL_RID
							+ " = "
							+ articleServer.rId
							+ " AND "
							+ ARTICLE_COL_TYPE
							+ " = "
							+ type
							+ " AND "
							+ ARTICLE_COL_SEARCH
							+ " = ?", new String[] { articleServer.search }, null, null, null);
				}
			}
		}
		return cPresent;
	}

	public void updateReview(int articleId, int type, String url, String content) {
		ContentValues cv = new ContentValues();
		cv.put(ARTICLE_COL_PAGES, -1);
		cv.put(ARTICLE_COL_CONTENU, content);
		cv.put(ARTICLE_COL_URL, url);
		DBManager.database.update(DBManager.TABLE_ARTICLES, cv, ARTICLE_COL_RID + " = "
				+ articleId + " AND " + ARTICLE_COL_TYPE + " = " + type, null);
	}

	public void addOrUpdateApp(Application app) {
		if (app != null) {
			Cursor cPresent = null;
			cPresent = DBManager.database.query(DBManager.TABLE_APPLICATIONS, null,
					APP_COL_PNAME + "=?", // where
					new String[] { "" + app.pname }, // where args
					null, // group by
					null, // having
					null); // order by
			// Only exactly one match counts as present. Zero or several rows lead to an insert.
			if (cPresent.getCount() == 1) {
				updateApp(app);
			} else {
				addApp(app);
			}
			cPresent.close();
		}
	}

	public void addOrUpdateVideo(YoutubeVideo video) {
		if (video != null) {
			Cursor cPresent = null;
			cPresent = DBManager.database.query(DBManager.TABLE_VIDEOS, null,
					VIDEO_COL_RID + "=?", // where
					new String[] { "" + video.rId }, // where args
					null, // group by
					null, // having
					null); // order by
			// As with apps, only a single match takes the update path.
			if (cPresent.getCount() == 1) {
				updateVideo(video);
			} else {
				addVideo(video);
			}
			cPresent.close();
		}
	}

	public Cursor addOrUpdateJob(Job job) {
		Cursor cPresent = null;
	
		if(job != null) {
			cPresent = DBManager.database.query(DBManager.TABLE_MOBS, null,
					MOBS_COL_RID + "=?", // where
					new String[] { "" + job.rid }, // where args
					null, // group by
					null, // having
					null); // order by
			
			// Already in DB, update the retrieved result
			if (cPresent.getCount() == 1) {
				updateJob(job);
			} else {
				addJob(job);
				cPresent.close();
				// requery to get the newly added job
				cPresent = DBManager.database.query(DBManager.TABLE_MOBS, null,
						MOBS_COL_RID + "=?", // where
						new String[] { "" + job.rid }, // where args
						null, // group by
						null, // having
						null); 
			}
		}
		return cPresent;
	}
	

	public boolean updateApp(Application app) {
		boolean result = false;

		if (app != null) {
			ContentValues cv = new ContentValues();
			cv.put(APP_COL_CREATOR, app.creator);
			cv.put(APP_COL_DATE, app.date.getTime());
			cv.put(APP_COL_DL_DIRECT, app.dl_direct);
			cv.put(APP_COL_DESC, app.description);
			cv.put(APP_COL_ICON, app.img);
			cv.put(APP_COL_PNAME, app.pname);
			cv.put(APP_COL_PRICE, app.price);
			cv.put(APP_COL_TITLE, app.title);

			int rowsUpdated = DBManager.database.update(
					DBManager.TABLE_APPLICATIONS,
					cv,
					APP_COL_PNAME
							+ " =? ", // where
					new String[] { app.pname }); // where args

			if (rowsUpdated > 0) {
				result = true;
			}
		}
		return result;
	}

	public boolean updateVideo(YoutubeVideo vid) {
		boolean result = false;

		if (vid != null) {
			ContentValues cv = new ContentValues();
			cv.put(VIDEO_COL_RID, vid.rId);
			cv.put(VIDEO_COL_TITLE, vid.title);
			cv.put(VIDEO_COL_DATE, vid.date.getTime());
			cv.put(VIDEO_COL_IMG, vid.img);
			cv.put(VIDEO_COL_TYPE, vid.type);
			int rowsUpdated = DBManager.database.update(DBManager.TABLE_VIDEOS, cv, VIDEO_COL_RID
					+ " =? AND " + VIDEO_COL_TYPE + " =? ", // where
					new String[] { "" + vid.rId, "" + vid.type }); // where args

			if (rowsUpdated > 0) {
				result = true;
			}
		}
		return result;
	}

	
	public boolean updateJob(Job job) {
		boolean result = false;

		if (job != null) {
			ContentValues cv = new ContentValues();
			cv.put(MOBS_COL_CITY, job.city);
			cv.put(MOBS_COL_COMPANY, job.company);
			cv.put(MOBS_COL_EXCERPT, job.excerpt);
			cv.put(MOBS_COL_RID, job.rid);
			cv.put(MOBS_COL_JOB_TYPE, job.type);
			cv.put(MOBS_COL_LOGO, job.logo);
			cv.put(MOBS_COL_TITLE, job.title);
			cv.put(MOBS_COL_URL, job.permalink);
			int rowsUpdated = DBManager.database.update(DBManager.TABLE_MOBS, cv, MOBS_COL_RID
					+ " =? ", // where
					new String[] { "" + job.rid }); // where args

			if (rowsUpdated > 0) {
				result = true;
			}
		}
		
		return result;
	}


	public boolean updateComment(Comment c) {
		boolean result = false;

		if (c != null) {
			ContentValues cv = new ContentValues();
			cv.put(COMMENT_COL_RID, c.rid);
			cv.put(COMMENT_COL_AUTHOR, c.author);
			cv.put(COMMENT_COL_CONTENT, c.message);
			cv.put(COMMENT_COL_AVATAR, c.avatar_url);
			// Unlike addComment, a null date throws out of this method.
			cv.put(COMMENT_COL_DATE, c.date.getTime());
			cv.put(COMMENT_COL_ARTICLE, c.articleId);
			int rowsUpdated = DBManager.database.update(DBManager.TABLE_COMMENTS, cv,
																COMMENT_COL_RID+ " =? ", // where
																		new String[] { "" + c.rid }); // where args

			if (rowsUpdated > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Update only Mini (search or default, no attachments, no content) version
	 * of an article, return boolean result
	 */
	public boolean updateArticleMini(InitArticleJson article, String table) {
		boolean result = false;
		if (article != null) {
			// Zero numbers and null strings are left out, so the stored values for those columns
			// survive a partial payload.
			ContentValues cv = new ContentValues();
			if (article.rId != 0)
				cv.put(ARTICLE_COL_RID, article.rId);
			if (article.title != null)
				cv.put(ARTICLE_COL_TITRE, article.title);
			try {
				if (!article.thumbnail.contains("null"))
					cv.put(ARTICLE_COL_IMG, article.thumbnail);
			} catch (Exception e) {
			}
			try {
				if (!article.thumbnailHD.contains("null"))
					cv.put(ARTICLE_COL_IMG_HD, article.thumbnailHD);
			} catch (NullPointerException e) {
			}
			if (article.author != null)
				cv.put(ARTICLE_COL_AUTHOR, article.author);
			if (article.excerpt != null)
				cv.put(ARTICLE_COL_EXCERPT, article.excerpt);
			if (article.comments != 0)
				cv.put(ARTICLE_COL_NB_COMMENTS, article.comments);
			if (article.date != 0)
				cv.put(ARTICLE_COL_DATE, article.date);
			if (article.search != null)
				cv.put(ARTICLE_COL_SEARCH, article.search);
			if (article.disqus_id != null)
				cv.put(ARTICLE_COL_DISQUS, article.disqus_id);
			if (article.published_on_id != null)
				cv.put(ARTICLE_COL_PUBLISHED_ON_ID, article.published_on_id);
			int rowsUpdated = DBManager.database.update(
					table,
					cv,
					// WHERE clause
					ARTICLE_COL_RID + " = " + article.rId + " AND " + ARTICLE_COL_TYPE + " = "
							+ article.type, null);
			if (rowsUpdated > 0) {
				result = true;
			}
		}
		return result;
	}

	public boolean updateArticle(ArticleJson article, Cursor c, String table) {
		boolean result = false;

		if (article != null && c != null) {

			// The cursor is only positioned here, and the values come from the article argument.
			c.moveToFirst();

			ContentValues cv = new ContentValues();
			cv.put(ARTICLE_COL_RID, article.rId);
			if (article.excerpt != null)
				cv.put(ARTICLE_COL_EXCERPT, article.excerpt);
			if (article.title != null)
				cv.put(ARTICLE_COL_TITRE, article.title);
			if (article.thumbnail != null && !article.thumbnail.contains("null"))
				cv.put(ARTICLE_COL_IMG, article.thumbnail);
			if (article.thumbnailHD != null && !article.thumbnailHD.contains("null"))
				cv.put(ARTICLE_COL_IMG_HD, article.thumbnailHD);
			if (article.author != null)
				cv.put(ARTICLE_COL_AUTHOR, article.author);
			if (article.comments != 0)
				cv.put(ARTICLE_COL_NB_COMMENTS, article.comments);
			// new Date(0).getTime() is 0, so a zero date keeps the stored one.
			if (article.date != new Date(0).getTime())
				cv.put(ARTICLE_COL_DATE, article.date);
			cv.put(ARTICLE_COL_PAGES, article.pages);
			if (article.content != null)
				cv.put(ARTICLE_COL_CONTENU, article.content);
			if (article.disqus_id != null)
				cv.put(ARTICLE_COL_DISQUS, article.disqus_id);
			if (article.published_on_id != null)
				cv.put(ARTICLE_COL_PUBLISHED_ON_ID, article.published_on_id);
			try {
				if (article.contentFrawin != null && article.contentFrawin.length() > 0)
					cv.put(ARTICLE_COL_CONTENU_FRAWIN, article.contentFrawin);
			} catch (NullPointerException e) {
			}
			// The update matches on rid only, so every row with this rid is changed, whatever its
			// type. The favori column is left as stored.
			int rowsUpdated = DBManager.database.update(table, cv,
			// WHERE clause
					ARTICLE_COL_RID + " = " + article.rId, null);

			if (rowsUpdated > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns the attachments for an article
	 * 
	 * @param id
	 *            remote ID of the Article concerned
	 * @return Cursor containing the attachments
	 */
	public Cursor getAttachments(int id, String limit) {
		// A null limit returns every attachment of the article. Otherwise it is a row count such
		// as "10".
		Cursor cAttachments = DBManager.database.query(DBManager.TABLE_ATTACHMENTS, null, // columns
				// to
				// return
				ATTACHMENTS_ARTICLE_ID + " =?", // where
				new String[] { "" + id }, // where args
				null, // group by
				null, // having
				null, // order by
				limit);

		return cAttachments;
	}

	/**
	 * Returns the attachment with remote id
	 * 
	 * @param id
	 *            remote id of the Attachment (on the server)
	 * @return Cursor containing the attachment
	 */
	public Cursor getAttachmentsRemoteId(int id) {
		Cursor cAttachments = DBManager.database.query(DBManager.TABLE_ATTACHMENTS, null, // columns
																							// to
																							// return
				ATTACHMENTS_RID + " =?", // where
				new String[] { "" + id }, // where args
				null, // group by
				null, // having
				null, // order by
				null);

		return cAttachments;
	}

	public Cursor getAttachmentsSlug(String slug) {
		Cursor cAttachments = DBManager.database.query(DBManager.TABLE_ATTACHMENTS, null, // columns
																							// to
																							// return
				ATTACHMENTS_SLUG + " =?", // where
				new String[] { slug }, // where args
				null, // group by
				null, // having
				null, // order by
				null);

		return cAttachments;
	}

	/**
	 * Removes all the attachments of an article
	 */
	public void removeAttachments(int id) {
		DBManager.database.delete(DBManager.TABLE_ATTACHMENTS, ATTACHMENTS_ARTICLE_ID + " =?",
				new String[] { "" + id });
	}

	public void updateFavoriteStatus(long id, int type, int fav) {

		ContentValues cv = new ContentValues();

		// update the value of favori field which tells if an article is a
		// favourite or not
		cv.put(ARTICLE_COL_FAV, fav);

		DBManager.database.update(DBManager.TABLE_ARTICLES, cv, ARTICLE_COL_RID + " = " + id
				+ " AND " + ARTICLE_COL_TYPE + " = " + type, null);
	}

	/**
	 * Set favorite status of article Return: 0 remove favorite status, 1 set
	 * favorite status of article
	 */
	public int updateFavoriteStatus(long id, int type) {

		// get favorite status
		Cursor c = DBManager.database.query(
				DBManager.TABLE_ARTICLES,
				new String[] { ARTICLE_COL_FAV },
				ARTICLE_COL_RID + " = " + id + " AND " + ARTICLE_COL_TYPE + " = " + type, // where
				null, // where args
				null, // group by
				null, // having
				null);
		if (c.getCount() != 0) {
			c.moveToFirst();
			int newFav = c.getInt(c.getColumnIndex(ARTICLE_COL_FAV)) == 0 ? 1 : 0;
			c.close();
			ContentValues cv = new ContentValues();

			// update the value of favori field which tells if an article is a
			// favourite or not
			cv.put(ARTICLE_COL_FAV, newFav);

			DBManager.database.update(DBManager.TABLE_ARTICLES, cv, ARTICLE_COL_RID + " = " + id
					+ " AND " + ARTICLE_COL_TYPE + " = " + type, null);
			// Reads the value fetched before the update, so the result is the new status. For
			// example, a stored 0 returns 1.
			return newFav;
		}
		c.close();
		// No matching row means nothing is changed and 0 is returned.
		return 0;
	}
	
	public static Cursor getFavouriteStatusById(long id, int type) {
		Cursor c = DBManager.database.query(
				DBManager.TABLE_ARTICLES,
				new String[] { ARTICLE_COL_FAV },
				ARTICLE_COL_RID + " = " + id + " AND " + ARTICLE_COL_TYPE + " = " + type, // where
				null, // where args
				null, // group by
				null, // having
				null);	
		return c;
	}

	/** Return an article by its remote ID and type */
	public static Cursor getArticleById(long id, int type) {
		Cursor cArticle = DBManager.database.query(
				DBManager.TABLE_ARTICLES,
				null,
				ARTICLE_COL_RID + " = " + id + " AND " + ARTICLE_COL_TYPE + " = " + type, // where
																							// clause
				null, // where args
				null, // group by
				null, // having
				null);
		return cArticle;
	}

	/** Return an article by its remote ID, return all type (normal, review...) */
	public static Cursor getArticleById(long id, String[] columns) {
		Cursor cArticle = DBManager.database.query(DBManager.TABLE_ARTICLES, columns, // columns
																						// to
																						// return
				ARTICLE_COL_RID + " = " + id, // where
				null, // where args
				null, // group by
				null, // having
				null);
		return cArticle;
	}

	/** Return an article by its remote ID and type */
	public static Cursor getArticleById(long id, int type, String[] columns) {
		Cursor cArticle = DBManager.database.query(DBManager.TABLE_ARTICLES, columns, // columns to return
				ARTICLE_COL_RID + " = " + id + " AND " + ARTICLE_COL_TYPE + " = " + type, // where clause
				null, // where args
				null, // group by
				null, // having
				null);
		return cArticle;
	}
	
	/** Return an article by its remote ID, all types and columns */
	public Cursor getArticleById(long id) {
		// null cannot be an int, so this resolves to the String[] overload: all types and all
		// columns.
		return getArticleById(id, null);
	}

	/** Return the search results (type 3) for a search term */
	public Cursor getSearch(String search) {
		Cursor cArticle = DBManager.database.query(DBManager.TABLE_ARTICLES, null, // columns
																					// to
																					// return
				ARTICLE_COL_SEARCH + " = ? AND " + ARTICLE_COL_TYPE + " = 3", // where
				new String[] { "" + search }, // where args
				null, // group by
				null, // having
				null);
		return cArticle;
	}

	/** Return an article by its local ID and type */
	public static Cursor getArticleByLocalId(long id, int type) {
		Cursor cArticle = DBManager.database.query(
				DBManager.TABLE_ARTICLES,
				null,
				ARTICLE_COL_ID + " = " + id + " AND " + ARTICLE_COL_TYPE + " = " + type, // where
				null, // where args
				null, // group by
				null, // having
				null); // orderby

		return cArticle;
	}

	/** Return an article by its local ID, no type handled */
	public static Cursor getArticleByLocalId(long id, String[] columns) {
		Cursor cArticle = DBManager.database.query(
				DBManager.TABLE_ARTICLES,
				columns,
				ARTICLE_COL_ID + " = " + id, // where
				null, // where args
				null, // group by
				null, // having
				null); // orderby

		return cArticle;
	}

	/** Return a video by its remote ID and type */
	public static Cursor getVideoById(String id, int type) {
		Cursor cVideo = DBManager.database.query(DBManager.TABLE_VIDEOS, null, // columns
				// to
				// return
				VIDEO_COL_RID + " = ? AND " + VIDEO_COL_TYPE + " = " + type, // where
				new String[] { "" + id }, // where args
				null, // group by
				null, // having
				null);
		return cVideo;
	}

	/** Return a comment by its remote ID */
	public static Cursor getCommentById(String id) {
		Cursor cComment = DBManager.database.query(DBManager.TABLE_COMMENTS, null, // columns
																					// to
																					// return
				COMMENT_COL_RID + " = ?", // where
				new String[] { "" + id }, // where args
				null, // group by
				null, // having
				null);
		return cComment;
	}

	/** Return an application by its package name */
	public static Cursor getAppByPname(String pname) {
		Cursor cApp = DBManager.database.query(DBManager.TABLE_APPLICATIONS, null, // columns
																					// to
																					// return
				APP_COL_PNAME + " = ?", // where
				new String[] { "" + pname }, // where args
				null, // group by
				null, // having
				null);

		return cApp;
	}

	/** Returns alaune */
	public static Cursor getAlaune(int type) {
		Cursor cAlaune = DBManager.database.query(DBManager.TABLE_ALAUNE, null, // columns
																				// to
																				// return
				ALAUNE_COL_TYPE + " = " + type, // where
				null, // where args
				null, // group by
				null, // having
				null);

		return cAlaune;
	}

	/** Check if an application is already in the database, return boolean result */
	public boolean isAlreadyInTheDatabase(Application obj) {
		Cursor cPresent = getAppByPname(obj.pname);
		// Any count of one or more means present, so duplicates still report true.
		boolean result = cPresent.getCount() >= 1;
		cPresent.close();
		return result;
	}

	/** Check if a comment is already in the database, return boolean result */
	public boolean isAlreadyInTheDatabase(Comment obj) {
		Cursor cPresent = getCommentById(obj.rid + "");
		boolean result = cPresent.getCount() >= 1;
		cPresent.close();
		return result;
	}

	/** Check if an article is already in the database, return boolean result */
	public boolean isAlreadyInTheDatabase(InitArticleJson obj, int type) {
		Cursor cPresent = getArticleById(obj.rId, type);
		boolean result = cPresent.getCount() >= 1;
		cPresent.close();
		return result;
	}

	/** Check if a video is already in the database, return boolean result */
	public boolean isAlreadyInTheDatabase(YoutubeVideo obj, int type) {
		Cursor cPresent = getVideoById(obj.rId, type);
		boolean result = cPresent.getCount() >= 1;
		cPresent.close();
		return result;
	}

	public Cursor getArticles(String filtre, String limite, String table, int type, String author) {
		return getArticles(filtre, limite, table, type, null, author);
	}
	
	/** Returns articles titles to check for duplicate */
	public Cursor getArticlesTitles(List<Long> ids) {
		String requestTitles = ARTICLE_COL_TYPE + " = 0 AND (";
		for(int i = 0; i != ids.size(); i++) {
			requestTitles = requestTitles + ARTICLE_COL_RID + " = " + ids.get(i) + " OR ";
		}
		requestTitles = requestTitles.subSequence(0, requestTitles.length() - 4).toString();
		requestTitles = requestTitles + ")";
		Cursor titles = DBManager.database.query(DBManager.TABLE_ARTICLES,
				new String[] { ARTICLE_COL_TITRE }, // columns to return
				requestTitles, // where
				null, // where args
				null, // group by
				null, // having
				null, // order by
				null);
		return titles;
	}

	/**
	 * The filtre can be: an id, 0 (default value) to get all contents, -1 to
	 * get Favorites
	 */
	public Cursor getArticles(String filtre, String limite, String table, int type, String[] columns, String author) {
		Cursor cArticle;
		// 0 or empty
		if (filtre.equals("0") || filtre.equals(""))
		// The DB is queried to get ArticlesTable where the type column of the
		// table equals the given type (and the search one equals nothing)
		{
			// limite is concatenated into the SQL in this branch and in the category branch, so it
			// must be a number string there. The query() branches accept null for no limit.
			if (author != null)
				cArticle = DBManager.database
						.rawQuery("SELECT * FROM " + table + " WHERE " + ARTICLE_COL_TYPE + " = \"" + type + "\" AND " + ARTICLE_COL_SEARCH + " = \"\" AND "
								+ ARTICLE_COL_AUTHOR + " = ? COLLATE NOCASE "
								+ " ORDER BY " + ARTICLE_COL_DATE + " DESC LIMIT " + limite, new String[] { author });
			else
				cArticle = DBManager.database.query(table, columns, // columns to return
						ARTICLE_COL_TYPE + " = \"" + type + "\"" + " AND " + ARTICLE_COL_SEARCH
								+ " = \"\"", null, null, null, ARTICLE_COL_DATE + " DESC",
						limite);
		}
		// -1
		else if (filtre.equals("-1"))
		// Get the ArticleTables corresponding to those marked as favourite in
		// the selected table
		{
			// The favourites branch ignores type and author, so favourites of every type are
			// returned.
			cArticle = DBManager.database.query(table, columns, // columns to
																// return
					ARTICLE_COL_FAV + " = 1", // where clause
					null, // where args
					null, // group by
					null, // having
					ARTICLE_COL_DATE + " DESC", // order by
					limite); // limit
		}
		// filtre is a category
		else {
			// Queries the table mentioned in the parameter to get all the ids
			// of the articles that are linked to the given category.
			cArticle = DBManager.database.rawQuery("SELECT * FROM " + table + " WHERE "
					+ ARTICLE_COL_TYPE + " = " + type
					+ " AND rid IN (SELECT article_id FROM " + TABLE_ARTICLES_CATEGORIES + " WHERE "
					+ ARTICLES_CATEGORIES_COL_CATEGORIE_ID + " = ?) "
					+ " ORDER BY " + ARTICLE_COL_DATE + " DESC LIMIT " + limite, new String[] { filtre });
		}

		return cArticle;
	}

	/** Returns all the comments of an article */
	public Cursor getComments(int articleId, String limite) {
		Cursor cComments = DBManager.database.query(DBManager.TABLE_COMMENTS, null, // columns
																					// to
																					// return
				COMMENT_COL_ARTICLE + "=?", // where
				new String[] { "" + articleId }, // where args
				null, // group by
				null, // having
				COMMENT_COL_DATE + " DESC", // order by
				limite);
		return cComments;
	}

	/**
	 * Returns all the videos of the database, ordered by their publication date
	 */
	public Cursor getVideos(String limite, int type) {
		Cursor cVideos = DBManager.database.query(DBManager.TABLE_VIDEOS, null, // columns
				// to
				// return
				VIDEO_COL_TYPE + " =?", // where
				new String[] { "" + type }, // where args
				null, // group by
				null, // having
				VIDEO_COL_DATE + " DESC", // order by
				limite); // limit
		return cVideos;
	}

	/**
	 * Returns all the applications of the database, ordered by their
	 * publication date
	 */
	public Cursor getApps(String limite) {
		Cursor cApps = DBManager.database.query(DBManager.TABLE_APPLICATIONS, null, // columns
																					// to
																					// return
				null, // where
				null, // where args
				null, // group by
				null, // having
				APP_COL_DATE + " DESC", // order by
				limite); // limit
		return cApps;
	}

	/**
	 * Returns the applications, ordered by their publication date
	 */
	public Cursor getAppsMini(String limite) {
		Cursor cApps = DBManager.database.query(DBManager.TABLE_APPLICATIONS, null, // columns to return
				null, // where
				null, // where args
				null, // group by
				null, // having
				APP_COL_DATE + " DESC", // order by
				limite); // limit
		return cApps;
	}
	
	/**
	 * Returns all the jobs of the database, newest first
	 */
	public Cursor getJobs(String limite) {
		Cursor cJobs = DBManager.database.query(DBManager.TABLE_MOBS, null, // columns
																			// to
																			// return
				null, // where
				null, // where args
				null, // group by
				null, // having
				MOBS_COL_ID + " DESC", // order by
				limite); // limit
		return cJobs;
	}

	/** Removes all the comments of an article */
	public void removeComments(int id) {
		DBManager.database
				.delete(DBManager.TABLE_COMMENTS, COMMENT_COL_ARTICLE + "=?", new String[] { ""
						+ id });
	}

	/*************************************************************
	 * 
	 * Removal Operations
	 * 
	 ************************************************************/
	public void removeAllAlaune(int type) {
		DBManager.database.delete(DBManager.TABLE_ALAUNE, ALAUNE_COL_TYPE + " =? ",
				new String[] { "" + type });
		// Search rows (type 3) are cleared on every call, whatever type is passed.
		DBManager.database.delete(DBManager.TABLE_ARTICLES, ARTICLE_COL_TYPE + " =? ",
				new String[] { "3" }); // avoid creating a long method only for
										// searches
										// 3 ~= TYPE_SEARCH
	}

	/**
	 * Deletes every row with this rid, across all types.
	 */
	public void removeArticle(int articleID) {
		// removes the row with the given Remote ID
		DBManager.database.delete(DBManager.TABLE_ARTICLES, ARTICLE_COL_RID + " =? ",
				new String[] { "" + articleID });
	}

	/** Removes the alaune rows and the articles of the given types */
	public void removeAlaUne(int typeAlaune, int typeArticleAlaune) {
		DBManager.database.delete(DBManager.TABLE_ALAUNE, ALAUNE_COL_TYPE + " = " + typeAlaune,
				null);
		// The two types are independent, so the caller chooses which article type goes along with
		// the alaune rows.
		DBManager.database.delete(DBManager.TABLE_ARTICLES, ARTICLE_COL_TYPE + " = "
				+ typeArticleAlaune, null);
	}

	public void removeSearches(BitmapLruCache cache) {
		// The cached thumbnails are evicted first, because the URLs are only readable from the
		// rows deleted below.
		Cursor tmp = DBManager.database.query(DBManager.TABLE_ARTICLES, new String[] { ARTICLE_COL_IMG, ARTICLE_COL_IMG_HD }, // columns
																					// to
																					// return
				ARTICLE_COL_TYPE + " =? ", // where
				new String[] { "3" }, // where args == TYPE_SEARCH
				null, // group by
				null, // having
				null); // order by
		for (int i = 0; i != tmp.getCount(); i++) {
			// A failing row, such as a NULL URL, is skipped so the remaining evictions still run.
			try { 
				tmp.moveToPosition(i);
				cache.remove(tmp.getString(tmp.getColumnIndex(ARTICLE_COL_IMG)));
				cache.remove(tmp.getString(tmp.getColumnIndex(ARTICLE_COL_IMG_HD)));
			}
			catch (Exception e) { }
		}
		tmp.close();
		DBManager.database.delete(DBManager.TABLE_ARTICLES, ARTICLE_COL_TYPE + " ='3'", null); // TYPE_SEARCH
	}

	/** Removes old articles that are not marked as favourite */
	public ArrayList<String> autoCleanup(BitmapLruCache cache) {
		ArrayList<String> thumbnailsToRemove = new ArrayList<String>();
		Cursor cursor = DBManager.database.query(DBManager.TABLE_ARTICLES, null, // columns to
				// return
				ARTICLE_COL_FAV + " =? ", // where
				new String[] { "0" }, // where args
				null, // group by
				null, // having
				ARTICLE_COL_RID + " DESC"); // order by

		long date;
		int count = cursor.getCount();

		// The cursor lists non-favourite rows of every type by rid, newest first, and the 16th
		// row's date becomes the cutoff. Only type 0 rows at or before that date are deleted. For
		// example, with 20 such rows, the date at index 15 is D, and every type 0 non-favourite
		// article dated D or earlier goes, ties on D included.
		if (count > 15) {
			// move to the 16th article (index 15)
			cursor.moveToPosition(15);
			date = cursor.getLong(cursor.getColumnIndex(ARTICLE_COL_DATE));
			// removes all articles that are not newer than this one (not in
			// favourites)
			DBManager.database.delete(DBManager.TABLE_ARTICLES, ARTICLE_COL_DATE + " <= " + date
					+ " AND " + // articles
					ARTICLE_COL_TYPE + " = 0 AND " + ARTICLE_COL_FAV + " = 0", null);

			// then remove the old attachments from the DB
			DBManager.database.delete(DBManager.TABLE_ATTACHMENTS, ATTACHMENTS_DATE + " <= " + date
					+ " AND " + ATTACHMENTS_ARTICLE_ID + " NOT IN (SELECT " + ARTICLE_COL_RID
					+ " FROM " + DBManager.TABLE_ARTICLES + " WHERE " + ARTICLE_COL_RID
					+ " IS NOT NULL)", null);
		}
		cursor.close();

		//always remove the searched result
		removeSearches(cache);

		// ----- Apps -----
		cursor = DBManager.database.query(DBManager.TABLE_APPLICATIONS, null, // columns to
				// return
				null, // where
				null, // where args
				null, // group by
				null, // having
				APP_COL_ID + " DESC"); // order by
		// Keeps the 21 highest app ids. For example, with ids 1 to 30, index 21 holds id 9, so ids
		// 1 to 9 are removed and 10 to 30 stay.
		if (cursor.getCount() > 21) {
			cursor.moveToPosition(21);
			int id = cursor.getInt(cursor.getColumnIndex(APP_COL_ID));
			// Icons are evicted from the bitmap cache before the rows go, because the URLs are
			// only readable from these rows.
			Cursor tmp = DBManager.database.query(DBManager.TABLE_APPLICATIONS,
					new String[] { APP_COL_ICON }, APP_COL_ID + " <= ?", new String[] { "" + id },
					null, null, null);
			for (int i = 0; i != tmp.getCount(); i++) {
				tmp.moveToPosition(i);
				cache.remove(tmp.getString(tmp.getColumnIndex(APP_COL_ICON)));
			}
			tmp.close();
			DBManager.database.delete(DBManager.TABLE_APPLICATIONS, APP_COL_ID + " <= ?",
					new String[] { "" + id });
		}
		cursor.close();

		// ----- Mobs -----
		cursor = DBManager.database.query(DBManager.TABLE_MOBS, new String[] { MOBS_COL_ID }, // columns
																								// to
																								// return
				null, // where
				null, // where args
				null, // group by
				null, // having
				MOBS_COL_ID + " DESC"); // order by
		// Keeps the 15 highest job ids. For example, with ids 1 to 20, index 15 holds id 5, so ids
		// 1 to 5 are removed.
		if (cursor.getCount() > 15) {
			cursor.moveToPosition(15);
			int id = cursor.getInt(cursor.getColumnIndex(MOBS_COL_ID));
			Cursor tmp = DBManager.database.query(DBManager.TABLE_MOBS, new String[] { MOBS_COL_LOGO }, // columns
																											// to
																											// return
					MOBS_COL_ID + " <= ?", // where
					new String[] { "" + id }, // where args
					null, // group by
					null, // having
					null); // order by
			for (int i = 0; i != tmp.getCount(); i++) {
				tmp.moveToPosition(i);
				cache.remove(tmp.getString(tmp.getColumnIndex(MOBS_COL_LOGO)));
			}
			tmp.close();
			DBManager.database.delete(DBManager.TABLE_MOBS, MOBS_COL_ID + " <= ?", new String[] { ""
					+ id });
		}
		cursor.close();

		return thumbnailsToRemove;
	}

	/*************************************************************
	 * 
	 * Helper class
	 * 
	 ************************************************************/

	class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context c) {
			super(c, DBFILE, null, DBVERSION);
		}

		/**
		 * Runs only when the database file does not exist yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create the different tables
			db.execSQL(CREATE_TABLE_ARTICLES);
			db.execSQL(CREATE_TABLE_ARTICLES_CATEGORIES);
			db.execSQL(CREATE_TABLE_CATEGORIES);

			db.execSQL(CREATE_TABLE_ATTACHMENTS);
			db.execSQL(CREATE_TABLE_VIDEOS);
			db.execSQL(CREATE_TABLE_APPS);
			db.execSQL(CREATE_TABLE_COMMENTS);
			db.execSQL(CREATE_TABLE_MOBS);
			db.execSQL(CREATE_TABLE_ALAUNE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// SQLite cannot drop or retype a column, so each table is rebuilt: create the new
			// table, copy the rows, drop the old one, then rename. The url column is not copied
			// and starts as NULL.
			if (oldVersion == 15) {
				// replaceFirst takes a regex, and "articles" has no special characters, so only
				// the table name right after CREATE TABLE changes.
				db.execSQL(CREATE_TABLE_ARTICLES.replaceFirst("articles", "articles2")); // create a new table with new structure
				db.execSQL("INSERT INTO articles2 ( _id, rid, title, description, excerpt, content, frawin, author, categories, date, pages, comments, disqus, published_on_id, thumbnailHD, thumbnail, search, type, favori) SELECT _id, rid, title, description, excerpt, content, frawin, author, categories, date, pages, comments, disqus, published_on_id, thumbnailHD, thumbnail, search, type, favori  "
						+ "FROM articles;"); // copy all rows from the old into the new one
				db.execSQL("DROP TABLE IF EXISTS articles"); // delete old table
				db.execSQL("ALTER TABLE articles2 RENAME TO articles"); // rename table name

				// SQlite don't allow to delete column, so applied same trick
				db.execSQL(CREATE_TABLE_VIDEOS.replaceFirst("videos", "videos2"));

				db.execSQL("INSERT INTO videos2 ( _id, type, date, thumbnail, rid, title) SELECT _id, type, date, thumbnail, rid, title  "
						+ "FROM videos;");

				db.execSQL("DROP TABLE IF EXISTS videos");

				db.execSQL("ALTER TABLE videos2 RENAME TO videos");
				
			} else if (oldVersion == 17) {
				db.execSQL("ALTER TABLE articles ADD COLUMN url char(250);");
				// drop alaune DB table and create it again
				db.execSQL("DROP TABLE IF EXISTS alaune");
				// create alaune table
				db.execSQL(CREATE_TABLE_ALAUNE);
			} else if (oldVersion < 18) {
				db.execSQL("DROP TABLE IF EXISTS articles");
				db.execSQL("DROP TABLE IF EXISTS articles_categories");
				db.execSQL("DROP TABLE IF EXISTS categories");
				db.execSQL("DROP TABLE IF EXISTS alaune");
				db.execSQL("DROP TABLE IF EXISTS attachments");
				db.execSQL("DROP TABLE IF EXISTS videos");
				db.execSQL("DROP TABLE IF EXISTS applications");
				db.execSQL("DROP TABLE IF EXISTS comments");
				db.execSQL("DROP TABLE IF EXISTS mobs");
				onCreate(db);
			}


		}
	}
	// END HELPER CLASS
}
