/*
 * Builds an article record from a database cursor row, from an AlaUne item, or from one feed JSON
 * object. The JSON constructor walks every key, fills the matching field and drops any key whose
 * value raises JSONException, so one bad value leaves the others intact. After the loop it stores
 * type and search, clears fields by author and device, then picks a thumbnail: a fixed URL for two
 * authors, otherwise an attachment whose base name matches, or the cleaned original URL.
 */
package com.albetec.app.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;

import com.albetec.app.R;
import com.albetec.app.tools.Tools;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitArticleJson{
	
	private final String KEY_JSON_ARTICLE_ID = "id"; 
	private final String KEY_JSON_ARTICLE_TITLE = "title"; 
	private final String KEY_JSON_ARTICLE_DATE = "date"; 
	private final String KEY_JSON_ARTICLE_AUTHOR = "author"; 
	private final String KEY_JSON_ARTICLE_CATEGORIES = "categories"; 
	private final String KEY_JSON_ARTICLE_THUMBNAIL = "thumbnail";
	private final String KEY_JSON_ARTICLE_THUMBNAILHD = "attachments";
	private final String KEY_JSON_ARTICLE_EXCERPT = "excerpt"; 
	private final String KEY_JSON_ARTICLE_URL = "url"; 
	private final String KEY_JSON_ARTICLE_COMMENTS = "comment_count"; 
	private final String KEY_JSON_ARTICLE_CUSTOM_FIELDS = "custom_fields";
	
	public final static int IS_FAVORI = 1;
	public final static int NO_FAVORI = 0;
	
	public int id;
	public int rId;
	public String title;
	public long date;
	public ArrayList<CategorieWrapper> categories;
	public ArrayList<AttachmentWrapper> attachments;
	public String author;
	public String thumbnail;
	public String thumbnailHD;
	public String excerpt;
	public String url;
	public int comments;
	public int pages;
	public String disqus_id;
	public String search;
	public int type;
	public String published_on_id;
	
	public final static int TYPE_ARTICLE	=	0;
	public final static int TYPE_EVENT		=	1;
	public final static int TYPE_ALAUNE		=	2;
	public final static int TYPE_SEARCH		=	3;
	public final static int TYPE_BRAND		=	4;
	public final static int TYPE_XPERIENCE	=	5;
	public final static int TYPE_FAV		=	6;
	
	public InitArticleJson() {
		
	}
	
	/**
	 * Moves to the first row itself, so only that row is read whatever the cursor position was;
	 * categories, attachments, thumbnailHD and pages are not filled here.
	 */
	public InitArticleJson(Cursor cursor){
		if(cursor != null){
			cursor.moveToFirst();
			this.rId 		= cursor.getInt(cursor.getColumnIndex("rid"));
			this.id 		= cursor.getInt(cursor.getColumnIndex("_id"));
			this.comments 	= cursor.getInt(cursor.getColumnIndex("comments"));
			this.title 		= cursor.getString(cursor.getColumnIndex("title"));
			this.date 		= cursor.getLong(cursor.getColumnIndex("date"));
			this.author 	= cursor.getString(cursor.getColumnIndex("author"));
			this.disqus_id 	= cursor.getString(cursor.getColumnIndex("disqus"));
			this.published_on_id 	= cursor.getString(cursor.getColumnIndex("published_on_id"));
			this.type 	= cursor.getInt(cursor.getColumnIndex("type"));
			this.excerpt 	= cursor.getString(cursor.getColumnIndex("excerpt"));
			this.search 	= cursor.getString(cursor.getColumnIndex("search"));
			this.thumbnail 	= cursor.getString(cursor.getColumnIndex("thumbnail"));
			this.url 		= cursor.getString(cursor.getColumnIndex("url"));
		}
	}
	
	/**
	 * Copies only rId and title; every other field keeps its default.
	 */
	public InitArticleJson(AlaUne une) {
		this.rId 		= une.rid;
		this.title 		= une.title;
	}
	
	@TargetApi(13)
	@SuppressWarnings("deprecation")
	public InitArticleJson(JSONObject jso, Context context, int type, String search){
		Iterator<String> enuKey = jso.keys();
		while(enuKey.hasNext()){
			String keyEntry = enuKey.next();
			try {
				
				if(KEY_JSON_ARTICLE_ID.equals(keyEntry)){
					rId = jso.getInt(keyEntry);
					
				}else if(KEY_JSON_ARTICLE_TITLE.equals(keyEntry)){
					title = Html.fromHtml(jso.getString(keyEntry)).toString();
					
				}else if(KEY_JSON_ARTICLE_DATE.equals(keyEntry)){
					// On ParseException the date becomes 0 rather than leaving the key unhandled.
					try {
						date = stringToDate(jso.getString(keyEntry)).getTime();
					} catch (ParseException e) {
						date = 0;
					}
					
				}else if(KEY_JSON_ARTICLE_EXCERPT.equals(keyEntry)){
					excerpt = jso.getString(keyEntry);
					// The pattern has no DOTALL flag, so it cuts from the more-link anchor to the
					// end of that line only; the remaining HTML is then turned into plain text.
					excerpt = excerpt.replaceAll("<a class=\\\"more-link.*", "");
					excerpt = Html.fromHtml(excerpt).toString();
		                
		        }
				else if(KEY_JSON_ARTICLE_COMMENTS.equals(keyEntry)){
					comments = jso.getInt(keyEntry);
		                
		         }else if(KEY_JSON_ARTICLE_CUSTOM_FIELDS.equals(keyEntry)){
					JSONObject customFields = jso.getJSONObject(keyEntry);
					
					// Each custom field sits in its own try, so a missing entry affects only that
					// field.
					try{
						disqus_id = customFields.getJSONArray("dsq_thread_id").getString(0);
					}catch(Exception e){}
					
					try{
						published_on_id = customFields.getJSONArray("published_on_id").getString(0);
					}catch(Exception e){}
					
					try{
						pages = Integer.parseInt(customFields.getJSONArray("num_pages").getString(0));
					}catch(Exception e){
						// Falls back to 1 when num_pages is absent or not a number, but only when
						// custom_fields exists; otherwise pages stays 0.
						pages = 1;
					}
				}else if(KEY_JSON_ARTICLE_CATEGORIES.equals(keyEntry)){
					// The list is created before the array is read, so a non-array value still
					// leaves an empty list.
					categories = new ArrayList<CategorieWrapper>();
					JSONArray jsoa = jso.getJSONArray(keyEntry);
					if(jsoa != null && jsoa.length() > 0){
						int nb = jsoa.length();
						for(int i = 0; i < nb; ++i){
							categories.add(new CategorieWrapper(jsoa.getJSONObject(i)));
						}
					}
				}else if(KEY_JSON_ARTICLE_AUTHOR.equals(keyEntry)){
					author = jso.getJSONObject(keyEntry).getString("name");

				}else if(KEY_JSON_ARTICLE_THUMBNAIL.equals(keyEntry)){
					thumbnail = jso.getString(keyEntry);
					
				}else if(KEY_JSON_ARTICLE_URL.equals(keyEntry)){
					url = jso.getString(keyEntry);
					
				}else if(KEY_JSON_ARTICLE_THUMBNAILHD.equals(keyEntry)){
					// If the first attachment has no full image URL, the JSONException skips the
					// list below as well, so attachments stays null.
					thumbnailHD = jso.getJSONArray(KEY_JSON_ARTICLE_THUMBNAILHD).getJSONObject(0).getJSONObject("images").getJSONObject("full").getString("url");
					attachments = new ArrayList<AttachmentWrapper>();
					JSONArray array = jso.getJSONArray(keyEntry);
					for(int i = 0; i != array.length(); i++){
						// type here is the constructor argument; the field is only set after the
						// loop.
						attachments.add(new AttachmentWrapper(array.getJSONObject(i), rId, type, null));
					}
				}
				
			} catch (JSONException e) {
			}
		}
		
		this.type = type;
		this.search = search;
		
		if(author != null && author.equals("frawin")){
			disqus_id = null;
		}
		
		// Smartphones never keep an excerpt.
		if(Tools.onSmartphone(context)){
			excerpt = null;
		}
		
		/*
		 *	Choix de la vignette selon l'auteur et les pièces jointes
		 */
		if("frawin".equals(author)){
			thumbnail = context.getString(R.string.url_thumbnail_frawin);
			
		}else if("lesardoises".equals(author)){
			thumbnail = context.getString(R.string.url_thumbnail_lesardoises);
			
		}else if(attachments == null){
			try{
				String[] strs = thumbnail.split("/");
				thumbnail = replaceLast(thumbnail, strs[strs.length-1], URLEncoder.encode(strs[strs.length-1], "UTF-8"));
				thumbnail = replaceLast(thumbnail, "-[0-9]+x[0-9]+", "");
			}catch(Exception e){}
			
		}else if(thumbnail == null && attachments.size() > 0){
			thumbnail = attachments.get(0).attachmentUrl;

		}else{
			boolean replacementSuccessfull = false;
			String currentThumb;
			
			if(attachments != null && attachments.size() != 0){
				currentThumb = thumbnail;
	
				String[] tmp = currentThumb.split("/");
				// Keeps the text before the first dot of the last path segment, then drops "-WxH"
				// size suffixes.
				currentThumb = tmp[tmp.length-1].split("\\.")[0];
				currentThumb = currentThumb.replaceAll("-\\d*x\\d*", "");
	
				for(int i = 0; i != attachments.size(); i++){
					try{
						tmp = attachments.get(i).attachmentUrl.split("/");
						// Attachment names lose their size suffix the same way as the thumbnail.
						// ".../photo-1024x768.jpg" gives "photo" and matches thumbnail
						// ".../photo-300x200.jpg". The last match wins.
						final String currentThumb1 = tmp[tmp.length-1].split("\\.")[0].replaceAll("-\\d*x\\d*", "");
	
						if(currentThumb.equals(currentThumb1)){
							thumbnail = attachments.get(i).attachmentUrl;
							replacementSuccessfull = true;
						}
	
					}catch(Exception e){}
				}
			}
			
			// No attachment matched, so the same cleanup as the no-attachment branch is applied.
			if(replacementSuccessfull == false){
				try{
					String[] strs = thumbnail.split("/");
					thumbnail = replaceLast(thumbnail, strs[strs.length-1], URLEncoder.encode(strs[strs.length-1], "UTF-8"));
					thumbnail = replaceLast(thumbnail, "-[0-9]+x[0-9]+", "");
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Parses in the device default time zone; text that does not start with the pattern throws
	 * ParseException, while trailing text after the seconds is ignored.
	 */
	private Date stringToDate(String str) throws ParseException{
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		return curFormater.parse(str);  
	}
	
	/**
	 * The negative lookahead only accepts a match with no later match, so the last occurrence is
	 * replaced; (?s) lets the lookahead cross newlines. Example: "a-1x1/b-2x2.jpg" with
	 * "-[0-9]+x[0-9]+" gives "a-1x1/b.jpg". regex is used as a pattern, so callers passing a file
	 * name rely on it having no active regex characters.
	 */
	private String replaceLast(String text, String regex, String replacement) {
		return text.replaceFirst("(?s)"+regex+"(?!.*?"+regex+")", replacement);
	}

}
