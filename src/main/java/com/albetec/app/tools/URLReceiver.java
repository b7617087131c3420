/*
 * An Activity receives a link, maps it to an in-app screen and finishes itself. Feedproxy links
 * are first resolved off the main thread by reading the Location header of an unfollowed redirect;
 * the result then takes the same path as a direct link through handleLinks.
 */
package com.albetec.app.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.albetec.app.R;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.ListArticlesActivity;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class URLReceiver extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get the intent that started this activity
		Intent intent = getIntent();
		String s = intent.getDataString();
		// Feedproxy addresses are resolved asynchronously, and UnFeedproxy calls handleLinks with
		// the target when done.
		if (s.contains("feedproxy.google.com")){
			new UnFeedproxy().execute(s);
		}else{
			handleLinks(s);
		}
	}
	
	protected void handleLinks(String s){
		/* Strip the site prefix */
		s = s.replace(getString(R.string.albetec_url), "");
		s = s.replace(getString(R.string.albetec_url1), "");
		// A link that is exactly the site root opens the article list.
		if (s.length()==0){
			startActivity(new Intent(getApplicationContext(),ListArticlesActivity.class));
			finish();
		}else{
			/* Split */
			String[] split = s.split("/");		

			/* Check if android link app */
			try {
				// A first segment of exactly "m" means a store link whose package is the second
				// segment; a missing second segment is caught and ignored.
				if (split[0].contains("m") && split[0].length()==1){
					Tools.openPlayStore(getApplicationContext(), split[1]);
					finish();
					return;
				}
			} catch (Exception e) {}

			try {
				/* Bare blogs path: open the blog list */
				if (split[0].equals("blogs") && split.length==1){
					Intent i = new Intent(getApplicationContext(),ListArticlesActivity.class);
					i.putExtra("mode", R.id.xperience);
					startActivity(i);
					finish();
				}else{
					if (split[0].contains("?p=")){
						s = split[0].replace("?p=", "");
						// parseLong only validates the id. A non-numeric id throws, and the catch
						// below takes over; for 2013/12345_some-title the id is 12345.
						Long.parseLong(s);
					}else{
						/* Otherwise the id is the second segment up to its first '_' */
						s = split[1].replace("?p=", "").replaceAll("_.*", "");
						Long.parseLong(s);
					}
					
					Intent intent = new Intent(getApplicationContext(), DetailsArticlesActivity.class);
					intent.putExtra("currentArticle", s);
					startActivity(intent);
					finish();
				}
			}
			catch (Exception e){
				// Any failure above, including a missing segment or a bad id, ends here: contact
				// links open the mail chooser, and anything else shows a toast and opens the
				// rebuilt address in a browser.
				if (split[0].equals("contact")){
					startActivity(Tools.contactUs(getApplicationContext()));
					finish();
				} else {
					/* Impossible to support this link, open a browser */
					Toast.makeText(getBaseContext(), 
							R.string.url_not_supported_message,
							Toast.LENGTH_LONG).show();
					Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.albetec_url1)+android.text.TextUtils.join("/", split)));
					startActivity(urlIntent);
					finish();
				}
			}
		}
	}
	
	private class UnFeedproxy extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... sUrl) {
			String s = null;
			try {
				HttpResponse response = Tools.loadRemoteFeedWithHTTPResponse(sUrl[0]);
				// A missing Location header throws inside the try, so the result is null and the
				// activity just finishes.
				Header h = response.getFirstHeader("Location");
				s = h.getValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result!=null){
				handleLinks(result);
			}else{
				finish();
			}
		}
	}
		
}
