/*
 * Extends the base article with body content, built from a cursor, from a blog-post JSON object,
 * or from an article JSON object whose content is then wrapped into an HTML fragment. The
 * base-class constructors fill shared fields such as title, author and date; formatContent then
 * prepends a coloured centred title and an author-and-date line and passes the body through
 * Tools.reformatFlash.
 */
package com.albetec.app.database;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;

import com.albetec.app.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleJson extends InitArticleJson {

	public String contentFrawin;
	public String content;
	
	private final String KEY_JSON_ARTICLE_CONTENT = "content";
	private final String KEY_JSON_ARTICLE_PAGES = "num_pages";
	
	private final String KEY_JSON_XPERIENCE_ID = "post_id";
	private final String KEY_JSON_XPERIENCE_DATE = "post_date";
	private final String KEY_JSON_XPERIENCE_AUTHOR = "blog_name";
	private final String KEY_JSON_XPERIENCE_URL = "post_url";
	private final String KEY_JSON_XPERIENCE_THUMBNAIL = "thumbnail";
	private final String KEY_JSON_XPERIENCE_TITLE = "post_title";
	private final String KEY_JSON_XPERIENCE_EXCERPT = "post_excerpt";
	private final String KEY_JSON_XPERIENCE_COMMENTS = "comment_count";
	
	public ArticleJson() {
	}
	
	/**
	 * The base constructor reads before moveToFirst runs here, and the cursor is closed at the
	 * end, so callers must not reuse it.
	 */
	public ArticleJson(Cursor c){
		super(c);
		if(c != null){
			c.moveToFirst();
			this.content = c.getString(c.getColumnIndex("content"));
			this.contentFrawin = c.getString(c.getColumnIndex("frawin"));
			this.pages = c.getInt(c.getColumnIndex("pages"));
			c.close();
		}
	}
	
	/**
	 * Maps blog-post keys straight onto inherited fields without a base JSON constructor, then
	 * forces the type and an empty search string; a key that fails to read or parse is logged and
	 * skipped.
	 */
	public  ArticleJson(JSONObject jso) {

		@SuppressWarnings("unchecked")
		Iterator<String> enuKey = jso.keys();

		while(enuKey.hasNext()) {
			String keyEntry = enuKey.next();

			try {
				if(keyEntry.equals(KEY_JSON_XPERIENCE_AUTHOR))
					this.author = jso.getString(KEY_JSON_XPERIENCE_AUTHOR);
				
	
				else if(keyEntry.equals(KEY_JSON_XPERIENCE_DATE)) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Stored as epoch milliseconds, parsed in the device's default locale and time
					// zone.
					this.date = sdf.parse(jso.getString(keyEntry)).getTime();
				}

			    else if(keyEntry.equals(KEY_JSON_XPERIENCE_ID))
					this.rId = jso.getInt(KEY_JSON_XPERIENCE_ID);
				
				else if(keyEntry.equals(KEY_JSON_XPERIENCE_THUMBNAIL))
					this.thumbnailHD = jso.getString(KEY_JSON_XPERIENCE_THUMBNAIL);
				
				else if(keyEntry.equals(KEY_JSON_XPERIENCE_URL))
					this.url = jso.getString(KEY_JSON_XPERIENCE_URL);
				
				else if(keyEntry.equals(KEY_JSON_XPERIENCE_TITLE))
					this.title = jso.getString(KEY_JSON_XPERIENCE_TITLE);
				
				else if(keyEntry.equals(KEY_JSON_XPERIENCE_EXCERPT))
					this.excerpt = Html.fromHtml(jso.getString(KEY_JSON_XPERIENCE_EXCERPT)).toString();
				
				else if(keyEntry.equals(KEY_JSON_XPERIENCE_COMMENTS))
					this.comments = jso.getInt(KEY_JSON_XPERIENCE_COMMENTS);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.type = TYPE_XPERIENCE;
		this.search = "";
	}

	public  ArticleJson(JSONObject jso, long date, String author, Context context, int type, String search) {
		super(jso, context, type, search);

		@SuppressWarnings("unchecked")
		Iterator<String> enuKey = jso.keys();

		while(enuKey.hasNext()) {
			String keyEntry = enuKey.next();

			try {

				// num_pages is passed over here, so pages keeps whatever the base constructor set.
				if(KEY_JSON_ARTICLE_PAGES.equals(keyEntry))
					continue;

				else if(KEY_JSON_ARTICLE_CONTENT.equals(keyEntry))
					this.content = jso.getString(keyEntry);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			// Values the base constructor read win over the arguments: the caller's date is used
			// only when this.date is 0, and the caller's author only when this.author is null. A
			// failure inside formatting is logged and leaves content as read.
			formatContent((this.date != 0) ? this.date : date, (this.author != null) ? this.author : author);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArticleJson(JSONObject jso, Context context,int type, String search) {
		// With date 0 and an empty author, a JSON object lacking both shows an empty author and
		// the time of date 0 in the header.
		this(jso, 0, "", context, type, search);
	}

	/**
	 * Returns the text after the last slash, so a/b/c.jpg gives c.jpg; with no slash lastIndexOf
	 * gives -1, the increment makes 0 and the whole path comes back; null gives an empty string.
	 */
	public static String getInternalPath(String path) {

		String internalPath = "";

		if(path != null){
			int lastIndex = path.lastIndexOf("/");
			lastIndex++;
			internalPath = path.substring(lastIndex);
		}

		return internalPath;
	}

	/**
	 * Replaces content with the built fragment; the body comes from contentFrawin when set,
	 * otherwise from content, so a second call without contentFrawin wraps the already wrapped
	 * text again.
	 */
	public void formatContent(long date, String author) {

		StringBuilder htmlContent = new StringBuilder();
		// The fragment opens by closing style and head elements, so it forms valid HTML only after
		// text that leaves them open.
		htmlContent.append("</style></head><body><p style=\"font-size:20px;text-align:center;color:#");
		// lesardoises and frawin each get their own title colour; any other author name gets the
		// last one.
		htmlContent.append(
				(author.equals("lesardoises")) 	? "FF6E00" :
					(author.equals("frawin")) 		? "7F0092" :
						"729100"
				);

		htmlContent.append(";font-weight:bold\">");
		htmlContent.append(this.title);
		// Formats as French abbreviated weekday, day, abbreviated month and 24-hour time.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM HH:mm", Locale.FRANCE);

		htmlContent.append(
				"</p>" +
						"<div style=\"text-align: center;\">" +
						"<span class=\"date\">" + author + " - " + sdf.format(date) + "</span>" +
						"</div>" +
						"<p>");
		
		htmlContent.append(Tools.reformatFlash(((contentFrawin != null) ? contentFrawin : content), false));

		htmlContent.append("</p>");

		content = htmlContent.toString();
	}
}
