/*
 * Describes one file attached to an article, read either from the first row of a cursor, which is
 * then closed, or from a JSON media object. Both JSON constructors do the same work; the extra
 * String argument of one is never read.
 */
package com.albetec.app.database;

import android.database.Cursor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentWrapper {
	
	public int id;
	public int articleId;
	public Date date;
	public int type;
	public String attachmentUrl;
	public String slug;
	public int attachmentId;
	
	public AttachmentWrapper(Cursor c){
		if(c != null){
			// finally closes the cursor even when a column read throws.
			try {
				c.moveToFirst();
				this.id = c.getInt(c.getColumnIndex("_id"));
				this.articleId = c.getInt(c.getColumnIndex("rid"));
				this.type = c.getInt(c.getColumnIndex("type"));
				this.attachmentUrl = c.getString(c.getColumnIndex("url"));
			} finally {
				c.close();
			}
		}
	}
	
	public AttachmentWrapper(JSONObject jSO, int articleId, int type, String dummy){
		this.articleId = articleId;
		this.type = type;
		try {
			// Reads images.full.url first; a failure at any later step still resets attachmentUrl
			// to empty, while an id read before a slug failure is kept.
			this.attachmentUrl = jSO.getJSONObject("images").getJSONObject("full").getString("url");
			this.attachmentId = jSO.getInt("id");
			this.slug = jSO.getString("slug");
		} catch (JSONException e) {
			this.attachmentUrl = "";
		}
	}
	
	public AttachmentWrapper(JSONObject jSO, int articleId, int type){
		this.articleId = articleId;
		this.type = type;
		try {
			this.attachmentUrl = jSO.getJSONObject("images").getJSONObject("full").getString("url");
			this.attachmentId = jSO.getInt("id");
			this.slug = jSO.getString("slug");
		} catch (JSONException e) {
			this.attachmentUrl = "";
		}
	}
	
}
