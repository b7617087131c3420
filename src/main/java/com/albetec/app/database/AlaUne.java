/*
 * Holds one headline entry, filled either from a database cursor row or from a JSON object plus a
 * caller-supplied type. The JSON path copies the recognised keys into fields, then rewrites the
 * image address into a resized-image request sized to the full screen width and a height of 150
 * converted to pixels.
 */
package com.albetec.app.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.text.Html;
import android.view.Display;
import android.view.WindowManager;

import com.albetec.app.tools.Tools;

import java.util.Iterator;

import org.json.JSONObject;

@TargetApi(13)
public class AlaUne {

	public int id;
	public int rid;
	public String imgUrl;
	public String url;
	public String title;
	public int type;
	
	/**
	 * Values a caller passes as the type argument; nothing in this class checks that type is one
	 * of them.
	 */
	public static final int NEWS = 0;
	public static final int BRAND = 1;
	
	private final String JSON_IMG = "img";
	private final String JSON_POST_ID = "post_id";
	private final String JSON_TITLE = "title";
	private final String JSON_URL = "url";
	
	/**
	 * Reads the cursor's current row without moving it; a null cursor leaves every field at its
	 * default.
	 */
	public AlaUne(Cursor c) {
		if(c != null){
			this.id = c.getInt(c.getColumnIndex("_id"));		
			this.rid = c.getInt(c.getColumnIndex("rid"));
			this.type = c.getInt(c.getColumnIndex("type"));
			this.imgUrl = c.getString(c.getColumnIndex("img"));
			this.url = c.getString(c.getColumnIndex("url"));
			this.title = c.getString(c.getColumnIndex("title"));
		}
	}

	public AlaUne(JSONObject jso,int type,Context context) {

		@SuppressWarnings("unchecked")
		Iterator<String> enuKey = jso.keys();
		// Unrecognised keys are ignored, and a key whose value fails to read is skipped silently,
		// leaving that field unset.
		while(enuKey.hasNext()) {
			String keyEntry = enuKey.next();

			try {

				if(keyEntry.equals(JSON_IMG))
					this.imgUrl = jso.getString(JSON_IMG);

				else if(keyEntry.equals(JSON_POST_ID))
					this.rid = jso.getInt(JSON_POST_ID);

				else if(keyEntry.equals(JSON_TITLE))
					this.title = Html.fromHtml(jso.getString(JSON_TITLE)).toString();

				else if(keyEntry.equals(JSON_URL))
					this.url = jso.getString(JSON_URL);

				else if(keyEntry.equals(JSON_IMG))
					this.imgUrl = jso.getString(JSON_IMG);

			} catch (Exception e) {
			}
		}

		this.type = type;
		
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int width;

		// Display.getSize exists only from API 13, so older devices fall back to the deprecated
		// getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}
		
		// Runs after the key loop so it wraps whatever image address was read; on a
		// 1080-pixel-wide screen the request carries w=1080.
		this.imgUrl = imgUrl = "http://images-cache.news.example/?h="+ Tools.convertToPx(150.0F, context) +"&w="+width+"&q=95&src="+imgUrl;
		
	}

}
