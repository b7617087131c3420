/*
 * Describes one app listing, loaded from a database cursor row, from a JSON object, or left empty
 * by the no-argument constructor. The JSON constructor walks every key, keeps the recognised ones,
 * strips HTML markup from the display texts and parses the publication date. The cursor form fills
 * neither the download link nor the date.
 */
package com.albetec.app.database;

import android.database.Cursor;
import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Application {

	public int id; 
	public String title;  
	public String creator; 
	public String pname;  
	public String img;  
	public String description;  
	public String price;
	public String dl_direct;
	public Date date;
	
	private final String KEY_JSON_APP_PNAME = "pname";
	private final String KEY_JSON_APP_PRICE = "new_price";
	private final String KEY_JSON_APP_CREATOR = "creator";
	private final String KEY_JSON_APP_IMG = "icon_url";
	private final String KEY_JSON_APP_TITLE = "title_fr";
	private final String KEY_JSON_APP_DESC = "additional_content_fr";
	private final String KEY_JSON_APP_DATE = "pub_date";
	private final String KEY_JSON_APP_URL = "dl_direct_url";
	
	/**
	 * Reads the current row without moving the cursor; column names differ from the JSON keys, for
	 * example iconUrl feeds img and desc feeds description.
	 */
	public Application(Cursor c) {
		if(c != null){ 
			this.id = c.getInt(c.getColumnIndex("_id"));
			this.title = c.getString(c.getColumnIndex("title"));
			this.creator = c.getString(c.getColumnIndex("creator"));
			this.pname = c.getString(c.getColumnIndex("pname"));
			this.img = c.getString(c.getColumnIndex("iconUrl"));
			this.description = c.getString(c.getColumnIndex("desc"));
			this.price = c.getString(c.getColumnIndex("price"));
		}
	}
	
	public Application() {
	}
	
	public Application(JSONObject jso) {
		
		@SuppressWarnings("unchecked")
		Iterator<String> enuKey = jso.keys();
		// One formatter serves the whole loop and parses with French locale rules.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
		
		while(enuKey.hasNext()) {
			String keyEntry = enuKey.next();

			try {
				if(KEY_JSON_APP_PNAME.equals(keyEntry))
					this.pname = jso.getString(keyEntry);
				
				else if(KEY_JSON_APP_PRICE.equals(keyEntry))
					this.price = Html.fromHtml(jso.getString(keyEntry)).toString();
				
				else if(KEY_JSON_APP_CREATOR.equals(keyEntry))
					this.creator = Html.fromHtml(jso.getString(keyEntry)).toString();
				
				else if(KEY_JSON_APP_IMG.equals(keyEntry))
					this.img = jso.getString(keyEntry);
				
				else if(KEY_JSON_APP_TITLE.equals(keyEntry))
					this.title = Html.fromHtml(jso.getString(keyEntry)).toString();
				
				else if(KEY_JSON_APP_DESC.equals(keyEntry))
					this.description = Html.fromHtml(jso.getString(keyEntry)).toString();
				
				else if(KEY_JSON_APP_URL.equals(keyEntry))
					this.dl_direct = jso.getString(keyEntry);
				
				else if(KEY_JSON_APP_DATE.equals(keyEntry)) {
					try {
						// A date sent with a T between day and time is rewritten with a space so
						// it matches the formatter's pattern.
						this.date = sdf.parse(jso.getString(keyEntry).replace("T", " "));
					} catch (Exception e) {
						// A date that fails to parse falls back to the current time instead of
						// leaving the field null.
						this.date = new Date();
					}	
				}
				
			} catch (JSONException e) {
				// A failed read on one key only skips that key; the loop carries on with the rest.
				e.printStackTrace();
			}
		}
	}

}
