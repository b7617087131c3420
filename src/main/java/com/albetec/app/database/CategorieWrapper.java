/*
 * Holds a category's local id, remote id and name, built from a cursor row, a bare remote id, or a
 * JSON object whose id and title keys map to rId and nom.
 */
package com.albetec.app.database;

import android.database.Cursor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CategorieWrapper {

	public int id;
	public int rId;
	public String nom;
	
	private final String KEY_JSON_RID = "id";
	private final String KEY_JSON_TITLE = "title";
	
	public  CategorieWrapper(Cursor c) {
		if(c != null){
			this.id = c.getInt(c.getColumnIndex("_id"));
			this.rId = c.getInt(c.getColumnIndex("rid"));
			this.nom = c.getString(c.getColumnIndex("titre"));
		}
	}
	
	public CategorieWrapper() {
	}

	public CategorieWrapper(int rId) {
		this.rId = rId;
	}

	/**
	 * Other keys are ignored; a value that fails to read is logged and that field stays at its
	 * default.
	 */
	public CategorieWrapper(JSONObject jso) {
		@SuppressWarnings("unchecked")
		Iterator<String> enuKey = jso.keys();
		while(enuKey.hasNext()) {
			String keyEntry = enuKey.next();
			try {
				if(KEY_JSON_RID.equals(keyEntry))
					this.rId = jso.getInt(keyEntry);
				else if(KEY_JSON_TITLE.equals(keyEntry))
					this.nom = jso.getString(keyEntry);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
}
