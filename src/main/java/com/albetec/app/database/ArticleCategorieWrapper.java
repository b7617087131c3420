/*
 * Pairs an article id with a category id, read from the cursor's current row or left at zero by
 * the empty constructor.
 */
package com.albetec.app.database;

import android.database.Cursor;

public class ArticleCategorieWrapper {
	
	public int articleId;
	public int categoryId;
	
	public ArticleCategorieWrapper(Cursor c) {
		if(c != null){
			this.articleId = c.getInt(c.getColumnIndex("article_id"));
			this.categoryId = c.getInt(c.getColumnIndex("categorie_id"));
		}
	}
	
	public ArticleCategorieWrapper() {
	}
	
}
