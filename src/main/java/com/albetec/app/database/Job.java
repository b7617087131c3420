/*
 * Builds a job record from either a database cursor row or a JSON object, filling the same public
 * fields; the no-argument constructor leaves every field at its default. The two sources map ids
 * differently, as noted below.
 */
package com.albetec.app.database;

import android.database.Cursor;
import android.text.Html;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Job {
	
	/**
	 * Only these keys are read from the JSON; other keys are ignored, and an absent key leaves its
	 * field null or zero.
	 */
	private final String	KEY_JSON_MOBS_ID = "id";
	private final String	KEY_JSON_MOBS_CITY = "city";
	private final String	KEY_JSON_MOBS_COMPANY = "company";
	private final String	KEY_JSON_MOBS_EXCERPT = "excerpt";
	private final String	KEY_JSON_MOBS_JOB_TYPE = "job_type";
	private final String	KEY_JSON_MOBS_LOGO = "logo";
	private final String	KEY_JSON_MOBS_LINK = "permalink";
	private final String	KEY_JSON_MOBS_TITLE = "title";
	
	public int id, rid;
	public String city, company, excerpt, type, logo, permalink, title;
	
	/**
	 * Reads the cursor's current row without moving it, so the caller must position it first; a
	 * null cursor leaves all fields at defaults. The "url" column fills permalink.
	 */
	public Job(Cursor c) {
		if(c != null) {
			this.id = c.getInt(c.getColumnIndex("_id"));
			this.rid = c.getInt(c.getColumnIndex("rid"));
			this.city = c.getString(c.getColumnIndex("city"));
			this.company = c.getString(c.getColumnIndex("company"));
			this.excerpt = c.getString(c.getColumnIndex("excerpt"));
			this.type = c.getString(c.getColumnIndex("type"));
			this.logo = c.getString(c.getColumnIndex("logo"));
			this.permalink = c.getString(c.getColumnIndex("url"));
			this.title = c.getString(c.getColumnIndex("title"));
		}
	}
	
	public Job(JSONObject jso) {
		@SuppressWarnings("unchecked")
		Iterator<String> enuKey = jso.keys();
		while(enuKey.hasNext()) {
			String keyEntry = enuKey.next();
			// Each key is read inside its own try, so a value of the wrong type is logged and the
			// remaining keys still fill their fields.
			try {
				if(KEY_JSON_MOBS_ID.equals(keyEntry)) {
					// The JSON id goes to rid; id stays 0 unless set from a database row's "_id".
					this.rid = jso.getInt(keyEntry);
				} else if(KEY_JSON_MOBS_CITY.equals(keyEntry)) {
					this.city = Html.fromHtml(jso.getString(keyEntry)).toString();
				} else if(KEY_JSON_MOBS_COMPANY.equals(keyEntry)) {
					this.company = Html.fromHtml(jso.getString(keyEntry)).toString();
				} else if(KEY_JSON_MOBS_EXCERPT.equals(keyEntry)) {
					this.excerpt = Html.fromHtml(jso.getString(keyEntry)).toString();
				} else if(KEY_JSON_MOBS_JOB_TYPE.equals(keyEntry)) {
					// job_type is a nested object, and only its name is kept, turned from HTML to
					// plain text like city, company and excerpt; permalink, logo and title are
					// stored as given.
					this.type = Html.fromHtml(jso.getJSONObject(keyEntry).getString("name")).toString();
				} else if(KEY_JSON_MOBS_LINK.equals(keyEntry)) {
					this.permalink = jso.getString(keyEntry);
				} else if(KEY_JSON_MOBS_LOGO.equals(keyEntry)) {
					this.logo = jso.getString(keyEntry);
				} else if(KEY_JSON_MOBS_TITLE.equals(keyEntry)) {
					this.title = jso.getString(keyEntry);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Job() {}

}
