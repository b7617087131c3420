package com.albetec.app.database;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.albetec.app.R;
import com.albetec.app.fragment.CommentsFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Comparable<Comment>, Parcelable{
	
	public int			id;
	public int 			rid;
	public int 			articleId;
	public String		author;
	public String		message;
	public String 		avatar_url;
	public Date 		date;
	public int			from = 0;
	
	public int			parent; // id du parent
	public int			level; // niveau
	public int			rootParent; //  Si Niveau est = 0, identifiant est = la valeur du parent du parent si un parent existe
	
	private String 		KEY_JSON_COMMENT_ID = "id";
	private String 		KEY_JSON_COMMENT_DATE = "createdAt";
	private String 		KEY_JSON_COMMENT_CONTENT = "message";
	private String 		KEY_JSON_COMMENT_PARENT = "parent";
	private String 		KEY_JSON_COMMENT_AUTHOR = "author";

	
	public Comment(int articleId){
		this.articleId = articleId;
		this.rid = -1;
	}
	
	/**
	 * The cursor must already point at a row. parent, level and rootParent are not stored and stay
	 * 0. A null cursor leaves every field at its default.
	 */
	public Comment(Cursor cursor){
		if(cursor != null){
			this.id 		= cursor.getInt(cursor.getColumnIndex("_id"));
			this.rid 		= cursor.getInt(cursor.getColumnIndex("rid"));
			this.articleId 	= cursor.getInt(cursor.getColumnIndex("article"));
			this.author 	= cursor.getString(cursor.getColumnIndex("author"));
			this.message 	= cursor.getString(cursor.getColumnIndex("content"));
			this.avatar_url = cursor.getString(cursor.getColumnIndex("avatar"));
			this.date 		= new Date(cursor.getLong(cursor.getColumnIndex("date")));
		}
	}
	/*
	 * Definition des attributs pour le parcelable
	 */
	  public int describeContents() { return 0; }
	  /**
	   * Field order must match Comment(Parcel) exactly. from is not written, so it comes back as
	   * 0. date must be non-null here.
	   */
	  public void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(id);
	    dest.writeInt(rid);
	    dest.writeInt(articleId);
	    dest.writeInt(parent);
		dest.writeInt(level);
		dest.writeInt(rootParent);
	    dest.writeString(author);
	    dest.writeString(avatar_url);
	    dest.writeString(message);
	    dest.writeLong(date.getTime());
	  }
	public static final Parcelable.Creator<Comment> CREATOR
	          = new Parcelable.Creator<Comment>() {
	      public Comment createFromParcel(Parcel in) {
	          return new Comment(in); 
	      }
	      public Comment[] newArray(int size) {
	          return new Comment[size];
	      }
      };

      /**
       * Reads in the same order writeToParcel writes.
       */
      public Comment(Parcel in) {
    	    id 				= in.readInt();
    	    rid 			= in.readInt();
    	    articleId 		= in.readInt();
    	    parent 			= in.readInt();
    		level 			= in.readInt();
    		rootParent 		= in.readInt();
    	    author 			= in.readString();
    	    avatar_url 		= in.readString();
    	    message 		= in.readString();
    	    date 			= new Date(in.readLong());
      }
	  

	public Comment(JSONObject jso, Context context){
		Iterator<String> enuKey = jso.keys();
		while(enuKey.hasNext()){
			String keyEntry = enuKey.next();
			// Each key is read in its own try, so one bad field only leaves that field unset.
			try {
				
				if(KEY_JSON_COMMENT_ID.equals(keyEntry)){
					rid = jso.getInt(keyEntry);
					
				}else if(KEY_JSON_COMMENT_AUTHOR.equals(keyEntry)){
					JSONObject obj = jso.getJSONObject(KEY_JSON_COMMENT_AUTHOR);
					author = obj.getString("name");
					
					obj = obj.getJSONObject("avatar");
					avatar_url = obj.getString("cache");
						
				}else if(KEY_JSON_COMMENT_DATE.equals(keyEntry)){
					String str = jso.getString(keyEntry);
					// Turns "2013-05-04T10:20:30" into "2013-05-04 10:20:30" to fit the pattern.
					// parse ignores trailing text after the seconds, such as a zone suffix.
					// The text is read as UTC, so date holds the right instant in any zone.
					str = str.replace("T", " ");
					SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
					curFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		        	try {
		        		date = curFormater.parse(str);
		        	} catch (ParseException e) {
		        		date = new Date();
		        	}

				}else if(KEY_JSON_COMMENT_CONTENT.equals(keyEntry)){
					message = jso.getString(keyEntry);
		            
		        }else if(KEY_JSON_COMMENT_PARENT.equals(keyEntry)){
		        	try{
		        		// A missing or non-numeric parent leaves 0, which the ordering treats as a
		        		// root comment.
		        		parent = jso.getInt(keyEntry);
		        	}catch(Exception e){}	                
					
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
		}
		String msg1;
		String msg2;
		msg2 = "Envoyé depuis l'application AlbeTec pour tablette";
        msg1 = "Envoyé depuis l'application AlbeTec pour smartphone";
        // Requires a "message" key; without it message is null and contains throws
        // NullPointerException. from becomes 1 for smartphone and 2 for tablet, and a later match
        // overrides an earlier one.
        if(message.contains(msg1)){
        	message = message.replace(msg1, "");
        	from = 1;
        }if(message.contains(msg2)){
        	message = message.replace(msg2, "");
        	from = 2;
        }
        
		msg2 = "Envoyé depuis l'application Humanoid pour tablette";
        msg1 = "Envoyé depuis l'application Humanoid pour smartphone";
        if(message.contains(msg1)){
        	message = message.replace(msg1, "");
        	from = 1;
        }if(message.contains(msg2)){
        	message = message.replace(msg2, "");
        	from = 2;
        }
        
		// Drops a run of seven dashes and the rest of that line, since . does not match a line
		// break.
		message = message.replaceAll("-------.*", "");
	}

	@Override
	public int compareTo(Comment o) {
		int res=-1;
		
		if(o.parent == this.parent && this.parent == o.parent){					//Si on a un même parent
			if(this.rid <= o.rid) {
				res = 1; 
			}else{
				res = -1;
			}
		}else if(o.parent == 0){												// Si o est un root de ce niveau
			if(o.rid == this.rootParent){										// ET si o est independent à this
				res = 1; 
			}else if(o.rid > this.rootParent){									// ET si this < o
				res = 1; 
			}else{																// ET si this > o
				res = -1;
			}
			
		}else if(this.parent == 0){												// Si this est un root et pas o
			if(this.rid == o.rootParent){										// ET si o est independent à this
				res = -1; 
			}else if(this.rid <= o.rootParent){									// ET si this < o
				res = 1; 
			}else{																// ET si this > o
				res = -1;
			}
			
		}else if(this.rootParent == o.rootParent && this.level == o.level){		// Si o et this sont au même niveau mais sous deux parents différents
			if(this.parent <= o.parent) {										// Si this < o
				res = 1; 
			}else{																// Si this > o
				res = -1;
			}
			
		}else if(this.rootParent == o.rootParent){								// Si o et this sont sous le même root mais pas au même niveau
			ArrayList<Integer> l1 = CommentsFragment.getParents(this);
			
			if(contains(l1, o.rid)){											// Si o est un parent de this
				
			}
			l1 = CommentsFragment.getParents(o);
			if(contains(l1, this.rid)){										// Si this est un parent de o
				res = -1;
			}else{
				ArrayList<Integer> l2 = CommentsFragment.getParents(this);

				l2.retainAll(l1);
				Collections.reverse(l2);
				
				// Uses the last element of the reversed list of shared ancestors, so at least one
				// is needed or get(-1) throws IndexOutOfBoundsException. A comment hanging
				// directly under that ancestor is ranked by its own rid, otherwise by its
				// parent's.
				int p1 = (this.parent == l2.get(l2.size()-1))?this.rid:this.parent;
						
				int p2 = (o.parent == l2.get(l2.size()-1))?o.rid:o.parent;
				
				if(p1 > p2){														// Si this > o
					res = -1;
				}else{																// Si this < o
					res = 1;
				}
			}
		}else{					
			ArrayList<Integer> l1 = CommentsFragment.getParents(this);
			ArrayList<Integer> l2 = CommentsFragment.getParents(o);
			
			l2.retainAll(l1);
			
			
			if(this.rootParent <= o.rootParent){							// Si this < o
				res = 1; 
			}else{																		// Si this > o
				res = -1;
			}
		}
		return res;
	}
	 
	/**
	 * Entries are unboxed for the comparison, so a null entry throws NullPointerException.
	 */
	private boolean contains(ArrayList<Integer> list, int elem){
		 boolean res = false;
		 
		 for(int i=0; i != list.size(); i++){
			 if(list.get(i) == elem){
				 res = true;
				 break;
			 }
		 }
		 
		 return res;
	 }

	 public void fromAlbeTec(JSONObject jso, Context context){
		Iterator<String> enuKey = jso.keys();
		while(enuKey.hasNext()){
			String keyEntry = enuKey.next();
			try {
				if(keyEntry.equals("content")){
				    // fromHtml strips the markup, leaving plain text.
				    message = Html.fromHtml(jso.getString(keyEntry)).toString();
				}else if(keyEntry.equals("date")){
					String str = jso.getString(keyEntry);
					str = str.replace("T", " ");
					SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		        	try {
		        		date = curFormater.parse(str);
		        	} catch (ParseException e) {
		        		date = new Date();
		        	}
				}else if(keyEntry.equals("name")){
					author = jso.getString(keyEntry);
				}
			} catch (Exception e) {}
		}
			// Everything below runs once after the loop. message must therefore be non-null,
			// so a "content" key is required.
			avatar_url = "";
			rid = -4;
			message = message.replaceAll("——", "--");
			
			// Signatures built from the resource text with the store URL plus package name, one
			// per device kind.
			String msg2 = context.getString(R.string.signature_app, context.getString(R.string.marketUrl)+context.getPackageName(), "tablette");
			String msg1 = context.getString(R.string.signature_app, context.getString(R.string.marketUrl)+context.getPackageName(), "smartphone");
			if(message.contains(msg1)){
				message = message.replace(msg1, "");
				from = 1;
			}if(message.contains(msg2)){
				message = message.replace(msg2, "");
				from = 2;
			}
			msg1 = "---"+"Envoyé depuis l’application AlbeTec pour smartphone\n\n";
			msg2 = "---"+"Envoyé depuis l’application AlbeTec pour tablette\n\n";
			if(message.contains(msg1)){
				message = message.replace(msg1, "");
				from = 1;
			}else if(message.contains(msg2)){
				message = message.replace(msg2, "");
				from = 2;
			}
			if(from == 1 && from == 2){

			}else{
				msg1 = "---"+"Envoyé depuis l’application Humanoid pour smartphone\n";
				msg2 = "---"+"Envoyé depuis l’application Humanoid pour tablette\n";
				
				if(message.contains(msg1)){
					message = message.replace(msg1, "");
					from = 1;
				}else if(message.contains(msg2)){
					message = message.replace(msg2, "");
					from = 2;
				}
			}
	}

}
