package com.albetec.app.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read access to the "articles" table for the widget, under the authority
 * com.albetec.app.contentprovider.LISTARTICLES. The "limit" query parameter caps the row count.
 */
public class ArticlesContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The database is opened by BaseApplication.onCreate (DBManager.database)
		return DBManager.database.query(DBManager.TABLE_ARTICLES, projection, selection, selectionArgs,
				null, null, sortOrder, uri.getQueryParameter("limit"));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
