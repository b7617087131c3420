package com.albetec.app.database;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

public class YoutubeVideo {
	
	public static final int TYPE_ALL = 0;
	public static final int TYPE_EVENT = 1;
	public static final int TYPE_BRAND = 2;
	
	private final String KEY_JSON_YOUTUBE_CONTENT = "content";
	private final String KEY_JSON_YOUTUBE_ID = "id";
	private final String KEY_JSON_YOUTUBE_MEDIA_GROUP = "media$group";
	private final String KEY_JSON_YOUTUBE_TITLE = "media$title";
	private final String KEY_JSON_YOUTUBE_IMG = "media$thumbnail";
	private final String KEY_JSON_YOUTUBE_DATE = "published";
	
	public int id, type;
	public String img, title, rId;
	public Date date;
	
	/**
	 * The type argument decides where rId comes from. TYPE_BRAND and TYPE_EVENT read it from
	 * content, TYPE_ALL reads it from id. Any failure on one key is logged and the other keys are
	 * still read.
	 */
	public YoutubeVideo(JSONObject json, boolean highVersion, int type) {
		@SuppressWarnings("unchecked")
		Iterator<String> enuKey = json.keys();
		while (enuKey.hasNext()) {
			String keyEntry = enuKey.next();
			try {
				if(KEY_JSON_YOUTUBE_CONTENT.equals(keyEntry)) {
					if(type != YoutubeVideo.TYPE_ALL) {
						rId = json.getJSONObject(keyEntry).getString("src").split("/")[4].replaceAll("\\?.*", "");
					}
				} else if(KEY_JSON_YOUTUBE_ID.equals(keyEntry)) {
					if(type == YoutubeVideo.TYPE_ALL) {
						rId = json.getJSONObject(keyEntry).getString("$t").replace("http://gdata.youtube.com/feeds/videos/", "");
					}
				} else if(KEY_JSON_YOUTUBE_MEDIA_GROUP.equals(keyEntry)) {
					title = json.getJSONObject(keyEntry).getJSONObject(KEY_JSON_YOUTUBE_TITLE).getString("$t");
					// Thumbnail index: high version uses 0 for TYPE_ALL, else 2. Low version uses
					// 1 for TYPE_ALL, else 0.
					img = json.getJSONObject(keyEntry).getJSONArray(KEY_JSON_YOUTUBE_IMG).getJSONObject(highVersion ? (type == YoutubeVideo.TYPE_ALL ? 0 : 2) : (type == YoutubeVideo.TYPE_ALL ? 1 : 0)).getString("url");
				} else if(KEY_JSON_YOUTUBE_DATE.equals(keyEntry)) {
					date = stringToDate(json.getJSONObject(keyEntry).getString("$t"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.type = type;
	}
	public YoutubeVideo() {}
	/**
	 * Moves to the first row and closes the cursor, so the caller must not reuse it. The img and
	 * date fields stay null.
	 */
	public YoutubeVideo(Cursor c) {
		if(c != null) {
			c.moveToFirst();
			rId = c.getString(c.getColumnIndex("rid"));
			id = c.getInt(c.getColumnIndex("_id"));
			type = c.getInt(c.getColumnIndex("type"));
			title = c.getString(c.getColumnIndex("title"));
			c.close();
		}
	}
	
	/**
	 * Converti String to Date format
	 * @return Date
	 */
	private Date stringToDate(String str) throws ParseException {
		// "yyyy-MM-ddTHH:mm:ss.000Z" becomes "yyyy-MM-dd HH:mm:ss". Because the Z is dropped, the
		// formatter is set to UTC explicitly.
		String newStr = str.replace("T", " ").replace(".000Z", "");
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		curFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = curFormater.parse(newStr);
		return date;
	}

	
}
